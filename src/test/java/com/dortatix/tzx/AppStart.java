/*
 * A smoke run with no assertions: it fails only if a step throws, such as a cast on a view of the
 * wrong type. The steps must run in order. The local title server is started first. The splash is
 * built, and the main looper is advanced so that its delayed start is recorded. The tab activity
 * is built by hand from the recorded intent, because Robolectric records a started activity but
 * does not launch it. Last, the decor view is laid out and drawn into a bitmap.
 */
package com.dortatix.tzx;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's start under Robolectric (README): the launcher activity, then after its 2 s the tab
 * host with its three tabs, against the title database stand-in. Prints what the screens show and
 * writes the tab host's screen to target/tabhost.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        StubServer.start();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().visible().get();

        System.out.println("Splash: " + ((TextView) splash.findViewById(R.id.splashscreen_text_dortatix)).getText());
        System.out.println("Splash: " + splash.m_TextViewVersionNumber.getText());
        System.out.println("Splash: " + splash.m_TextViewLibVersionNumber.getText());
        // Moves the main looper's clock on by 2000 ms so the splash's delayed start of the tab
        // host runs. StartTest shows that 1900 ms is not enough.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);

        Intent next = shadowOf(splash).getNextStartedActivity();
        TZXTabActivity tabs = Robolectric.buildActivity(TZXTabActivity.class, next).setup().visible().get();
        TabHost host = tabs.getTabHost();

        // StartTest expects three tabs here. Each label is the title text view inside the tab's
        // indicator view.
        for (int nIndex = 0; nIndex < host.getTabWidget().getTabCount(); nIndex++)
        {
            TextView label = (TextView) host.getTabWidget().getChildTabViewAt(nIndex).findViewById(android.R.id.title);
            System.out.println("Tab " + nIndex + ": " + label.getText());
        }
        host.setCurrentTabByTag("About");
        System.out.println("About:\n" + ((TextView) tabs.getCurrentActivity().findViewById(R.id.aboutscreen_text_version)).getText());
        host.setCurrentTabByTag("Web Search");
        // Lets any work posted by the tab switch run before the screen is measured and drawn.
        ShadowLooper.idleMainLooper();

        View screen = tabs.getWindow().getDecorView();
        // The view is measured and laid out at exactly the bitmap's 480 by 800 size, so the whole
        // screen fits the bitmap that draw fills.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so target must already exist.
        try (FileOutputStream output = new FileOutputStream("target/tabhost.png"))
        {
            // The quality value 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Tab host screen written to target/tabhost.png");
    }
}
