/*
 * Builds one block of about text and shows it in the screen's single text view. The text is the
 * installed package's version name, then the aboutPlay, site and contact string resources, then a
 * fixed credit line. All of it is assembled once in onCreate, and the other lifecycle methods only
 * call through to the superclass.
 */
package com.dortatix.tzx;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.dortatix.tzx.wrapper.TZXWrapper;

public class AboutActivity extends Activity {

	private static final String TAG = "AboutActivity";

	// UI
	public TextView m_TextViewVersionNumber;

	// APP
	private String m_szAppVersion;
	private String m_szLibVersion;
	
	private String m_szAbout;

	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		PackageInfo pInfo = null;
		setContentView(R.layout.about_screen);
				
		// setContentView must run first, or findViewById finds no view and the setText call at the
		// end fails.
		this.m_TextViewVersionNumber = (TextView) findViewById( R.id.aboutscreen_text_version );		
		
		// Get app package info
		try 
		{
			// The package is looked up by a fixed name. If it is not found, the exception is
			// dropped and pInfo stays null, so the concatenation below writes the word null where
			// the version would be.
			pInfo = getPackageManager().getPackageInfo("com.dortatix.tzx", PackageManager.GET_META_DATA);
		} 
		catch (PackageManager.NameNotFoundException e) { }
    	if( null != pInfo )
    	{
			m_szAppVersion = pInfo.versionName;
    	}
    	
    	// Get library version
    	m_szLibVersion = TZXWrapper.getInstance().getVersion();
    	
		m_szAbout = "playTZX by Jordan Marlowe\n";
		m_szAbout += "Version ";
		m_szAbout += m_szAppVersion;
		m_szAbout += "\n\n";
		m_szAbout += getString( R.string.aboutPlay );
		m_szAbout += "\n\n";
		m_szAbout += getString( R.string.site );
		m_szAbout += "\n";
		m_szAbout += getString( R.string.contact );
		m_szAbout += "\n\n";
		m_szAbout += "Sinclair Infoseek (v13.1) Sam Keller and \u00a9 1999-2013 ThunderWare Research Center";
		m_TextViewVersionNumber.setText(m_szAbout);
		
	}
	
	//---- Managed lifetime routines ----
	@Override
	protected void onStart() 
	{
		super.onStart();
	}
	@Override
	protected void onStop() 
	{
		super.onStop();		
	}
	@Override
	protected void onResume() 
	{		
		super.onResume();		
	}
	@Override
	protected void onPause() 
	{	
		super.onPause();
	}
	@Override
    protected void onDestroy() 
	{
        super.onDestroy();
	}
	
}
