/*
 * Hosts three tabs, each running its own activity: web search, local file browsing and about. The
 * options menu opens preferences. The shared TZXWrapper is released when this host is destroyed.
 */
package com.dortatix.tzx;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;

import com.dortatix.tzx.wrapper.TZXWrapper;

public class TZXTabActivity extends TabActivity
{
    private static final String TAG = "TZXTabActivity";

    private TabHost             tabHost;
    private TabHost.TabSpec     tabSpec;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.tzx_tabhost);

            Intent  intenSearch = new Intent(this, SearchTitleActivity.class);

            //Web Search
            tabHost = getTabHost();
            // The tag and indicator text are both "Web Search". The tab's content is
            // SearchTitleActivity, started from the intent.
            tabSpec = tabHost.newTabSpec("Web Search").setIndicator("Web Search", getResources().getDrawable(R.drawable.ic_search)).setContent(intenSearch);
            tabHost.addTab(tabSpec);

            //Local Search
            Intent      intentLocalSearch = new Intent(this, FileExploreActivity.class);

            tabSpec = tabHost.newTabSpec("Local Search").setIndicator("Local Search", getResources().getDrawable(R.drawable.ic_save)).setContent(intentLocalSearch);
            tabHost.addTab(tabSpec);

            //About
            Intent      intentAbout = new Intent(this, AboutActivity.class);

            tabSpec = tabHost.newTabSpec("About").setIndicator("About", getResources().getDrawable(R.drawable.ic_menu_info_details)).setContent(intentAbout);
            tabHost.addTab(tabSpec);
    }
    
    @Override
    public boolean onCreateOptionsMenu (Menu  objMenu)
    {
            MenuInflater        objInflater = getMenuInflater();

            objInflater.inflate(R.menu.menuapp, objMenu);
            return super.onCreateOptionsMenu(objMenu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
            switch (item.getItemId())
            {
                // Only the preferences item is acted on; the superclass result is returned for
                // every item.
                case R.id.menu_param:
                            startActivity(new Intent(this, PreferencesActivity.class));
                            break;
            }
            return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
            super.onResume();
    }

    @Override
    protected void onDestroy()
    {
            // Released before super.onDestroy.
            TZXWrapper.getInstance().release();
            super.onDestroy();
    }    
}
