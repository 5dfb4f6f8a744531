/*
 * Checks the start sequence by moving the main looper's clock by hand. The splash shows the two
 * version strings and starts the tab host only when 2000 ms of looper time have passed. Pausing
 * and stopping the splash before then keeps it from starting the tabs, and after restart and
 * resume it starts them within 2000 ms. The tab host holds three tabs whose content is each a
 * separate activity. The about screen shows the version, site and contact strings.
 */
package com.dortatix.tzx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void splashShowsVersionsThenTheTabsHostTheirActivities()
    {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        assertEquals("APPLICATION VERSION 1.0", splash.m_TextViewVersionNumber.getText().toString());
        assertEquals("LIBRARY VERSION 1.0.0", splash.m_TextViewLibVersionNumber.getText().toString());
        // 1900 ms in all: nothing has started yet. The next 100 ms reaches 2000 and the delayed
        // start runs.
        ShadowLooper.idleMainLooper(1900, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());

        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(TZXTabActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself once it has started the tab host.
        assertTrue(splash.isFinishing());

        TZXTabActivity tabs = Robolectric.buildActivity(TZXTabActivity.class, next).setup().get();
        TabHost host = tabs.getTabHost();
        assertEquals(3, host.getTabWidget().getTabCount());
        // The first tab, shown before any tag is set, holds SearchTitleActivity.
        // getCurrentActivity follows each setCurrentTabByTag, and the Local Search and About tags
        // select the other two.
        assertTrue(tabs.getCurrentActivity() instanceof SearchTitleActivity);
        host.setCurrentTabByTag("Local Search");
        assertTrue(tabs.getCurrentActivity() instanceof FileExploreActivity);
        host.setCurrentTabByTag("About");
        assertTrue(tabs.getCurrentActivity() instanceof AboutActivity);
    }

    @Test
    public void aSplashThatIsLeftOpensTheTabsOnlyWhenShownAgain()
    {
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();

        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        // At 1000 ms the splash is paused and stopped. Another 2000 ms passes the 2 s point, yet
        // nothing starts while it is stopped.
        controller.pause().stop();
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // After restart and resume, 2000 ms of looper time is enough for the tab host to be
        // started.
        controller.restart().resume();
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(TZXTabActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsVersionSiteAndContact()
    {
        // The splash is built first, as the other tests do, before a later screen is opened on its
        // own.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String szText = ((TextView) about.findViewById(R.id.aboutscreen_text_version)).getText().toString();

        // The text is passed as the assertion message so a failure prints the whole screen text.
        // The newline requires "Version 1.0" to end its line.
        assertTrue(szText, szText.contains("Version 1.0\n"));
        assertTrue(szText.contains(about.getString(R.string.site) + "\n" + about.getString(R.string.contact)));
    }
}
