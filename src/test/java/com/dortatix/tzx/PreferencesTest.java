/*
 * Follows the settings path from the tab host's options menu into PreferencesActivity and back
 * out. The screen is built from the intent that the menu click records. Three preferences are
 * fetched by their key strings. Their default values and summaries are checked, then each is
 * changed, and each summary must follow its change at once. Pressing back must finish the screen
 * and leave the new values in PreferencesActivity's static fields.
 */
package com.dortatix.tzx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest
{
    @Test
    public void menuOpensPreferencesWhoseSummariesFollowAndBackLoadsThem()
    {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        TZXTabActivity tabs = Robolectric.buildActivity(TZXTabActivity.class).setup().get();

        // clickMenuItem runs the menu handler for menu_param. The activity it starts is only
        // recorded, so it is built from that intent below.
        shadowOf((Activity) tabs).clickMenuItem(R.id.menu_param);
        Intent intent = shadowOf((Activity) tabs).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());

        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        EditTextPreference timeout = (EditTextPreference) preferences.findPreference(preferences.getString(R.string.Preference_Request_Timeout_Key));
        CheckBoxPreference delete = (CheckBoxPreference) preferences.findPreference(preferences.getString(R.string.Preference_General_Delete_File_Key));
        CheckBoxPreference api = (CheckBoxPreference) preferences.findPreference(preferences.getString(R.string.Preference_General_Infoseek_Api_Key));

        // The defaults before any change: a 60 s timeout, the API off, and deletion after
        // conversion on.
        assertEquals("Actual requests timeout is 60s", timeout.getSummary().toString());
        assertEquals("Check to use database Api", api.getSummary().toString());
        assertTrue(delete.isChecked());
        assertEquals("Uncheck to keep downloaded files", delete.getSummary().toString());
        // Changing the values through the preference objects fires their change handling, so each
        // summary text flips right away with no save step.
        timeout.setText("25");
        api.setChecked(true);
        delete.setChecked(false);
        assertEquals("Actual requests timeout is 25s", timeout.getSummary().toString());
        assertEquals("Uncheck to use built-in parser", api.getSummary().toString());
        assertEquals("Check to delete downloaded files", delete.getSummary().toString());

        // After back, the static fields hold the new values. The timeout is the number 25, read
        // from the text "25", the API flag is true and deletion is false.
        preferences.onBackPressed();
        assertTrue(preferences.isFinishing());
        assertEquals(25, PreferencesActivity.nRequestTimeOut);
        assertTrue(PreferencesActivity.isInfoSeekApi);
        assertFalse(PreferencesActivity.isDeleteFileAfterConversion);
    }
}
