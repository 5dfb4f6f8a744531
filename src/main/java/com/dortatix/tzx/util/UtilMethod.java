package com.dortatix.tzx.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dortatix.tzx.PreferencesActivity;
import com.dortatix.tzx.R;

/**
 * UtilMethod contains useful methods
 */
public class UtilMethod
{
 /**
     * TAG
     */
    private static final String TAG = "UtilMethod";

    /**
     * Request timeout read from the preferences
     */
    private static String szRequestTimeOut;

/**
 * Loads the stored preferences into PreferencesActivity
 *
 * @param context
 */
public static void getPreferences(Context context) {
    // Fills the static fields in PreferencesActivity. It does not push them to TZXWrapper.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    // Retrieve Preferences/Settings here
    // Request timeout
    szRequestTimeOut = prefs.getString(context.getString(R.string.Preference_Request_Timeout_Key), "60");
    // Convert the String szRequestTimeOut into an integer
    PreferencesActivity.nRequestTimeOut = Integer.parseInt(szRequestTimeOut);
    PreferencesActivity.isDeleteFileAfterConversion = prefs.getBoolean(context.getString(
                R.string.Preference_General_Delete_File_Key), true);
    PreferencesActivity.isInfoSeekApi = prefs.getBoolean(context.getString(
                R.string.Preference_General_Infoseek_Api_Key), false);
}

}
