package com.dortatix.tzx.shadows;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Pass-through shadows: Robolectric's defaults for the tab classes host no child activity, so
 * these let the real framework code run and the tabs host their activities.
 */
public class HostingShadows
{
    @Implements(TabHost.class)
    public static class PassTabHost extends ShadowViewGroup
    {
    }

    @Implements(TabHost.TabSpec.class)
    public static class PassTabSpec
    {
    }

    @Implements(TabActivity.class)
    public static class PassTabActivity extends ShadowActivity
    {
    }

    @Implements(ActivityGroup.class)
    public static class PassActivityGroup extends ShadowActivity
    {
    }

    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSandboxActivity
    {
        @Implementation
        public static boolean isSdkSandboxActivityIntent(Context context, Intent intent)
        {
            return false;
        }
    }
}
