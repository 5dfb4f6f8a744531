/*
 * Shows the preference screen defined in R.xml.preferences, locked to portrait, and keeps the
 * summary lines of three preferences in step with their stored values. onResume writes the
 * starting summaries and registers this activity as the change listener, and onPause unregisters
 * it. Edits made while the screen is visible are therefore reflected at once through
 * onSharedPreferenceChanged. The back key hands the activity to UtilMethod.getPreferences and then
 * finishes it.
 */
package com.dortatix.tzx;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dortatix.tzx.util.UtilMethod;

public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener 
{
	//=> UI
	public static final int K_TZX_DIALOG_SINGLE_BUTTON		= 0;
	public static final int K_TZX_DIALOG_DOUBLE_BUTTON		= 1;
	
	public static final int K_TZX_DIALOG_ICON_OK			= 0;
	public static final int K_TZX_DIALOG_ICON_FLAG_OK		= 1;
	public static final int K_TZX_DIALOG_ICON_NOK			= 2;
	public static final int K_TZX_DIALOG_ICON_EXCL			= 3;
	
	private CheckBoxPreference 	m_CheckBoxPreferenceGeneralDeleteFile 	= null;
	private CheckBoxPreference 	m_CheckBoxPreferenceGeneralInfoSeekApi	= null;
	private EditTextPreference	m_EditTextPreferenceRequestTimeout		= null;
	//<= UI
	
	//=> Test
	private static final String TAG = "PreferencesActivity";  
	//<= Test
	
	// Options read from the shared preferences
	public static boolean 	isInfoSeekApi;
	public static int		nRequestTimeOut;
	public static boolean	isDeleteFileAfterConversion;

	@Override
    protected void onCreate( Bundle savedInstanceState ) 
    {
		super.onCreate(savedInstanceState);       
		// Locking orientation avoids the rotation restart, so the preference fields looked up
		// below are not rebuilt mid-edit.
		this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		//=> Load preferences
		this.addPreferencesFromResource(R.xml.preferences);		
				
		// Get the checkbox preference
    	m_CheckBoxPreferenceGeneralDeleteFile = (CheckBoxPreference)getPreferenceScreen().findPreference( getString( R.string.Preference_General_Delete_File_Key) );
    	// Each preference is found by the key string held in resources, so these keys must match
    	// the keys used in the XML screen.
    	m_CheckBoxPreferenceGeneralInfoSeekApi = (CheckBoxPreference)getPreferenceScreen().findPreference(getString( R.string.Preference_General_Infoseek_Api_Key )  );    	
    	m_EditTextPreferenceRequestTimeout = (EditTextPreference)getPreferenceScreen().findPreference(getString( R.string.Preference_Request_Timeout_Key )  );
		//<= Load preferences
    }
	
    // On preference change we change summary view 
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{		
		// The incoming key is compared against the same resource strings used in onCreate. A key
		// matching none of them changes no summary.
		if (key.equals( getString( R.string.Preference_General_Delete_File_Key ) ) ) 
		{
			// Checked means downloaded files are deleted after conversion, so the summary names the
			// action that would change that.
			m_CheckBoxPreferenceGeneralDeleteFile.setSummary( (sharedPreferences.getBoolean( key , false) ? "Uncheck to keep downloaded files" : "Check to delete downloaded files"));
		}
		else if (key.equals( getString( R.string.Preference_General_Infoseek_Api_Key ) ) ) 
		{
			// Skips the update when findPreference found no preference for this key.
			if( m_CheckBoxPreferenceGeneralInfoSeekApi != null )
			{
				m_CheckBoxPreferenceGeneralInfoSeekApi.setSummary( (sharedPreferences.getBoolean( key , false) ? "Uncheck to use built-in parser" : "Check to use database Api"));
			}
		}
		else if (key.equals( getString( R.string.Preference_Request_Timeout_Key ) ) ) 
		{
			// The value is read as a string, with "60" when nothing is stored. A stored value of
			// "30" gives "Actual requests timeout is 30s".
			m_EditTextPreferenceRequestTimeout.setSummary( "Actual requests timeout is " + sharedPreferences.getString(key,"60") + "s");
		}
	} 
	
	/**
	 * The superclass is not called, so finish() is what closes the screen.
	 * UtilMethod.getPreferences runs before it, while the edited values are already saved.
	 */
	public void onBackPressed () 
	{
		UtilMethod.getPreferences( this );
		finish();
		return;
	}
	
	@Override
	protected void onResume ()
	{
		super.onResume();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Set start summary for checkbox
		m_CheckBoxPreferenceGeneralDeleteFile.setSummary( (sharedPreferences.getBoolean( this.getString(R.string.Preference_General_Delete_File_Key) , false) ? "Uncheck to keep downloaded files" : "Check to delete downloaded files"));
		
		// Set start summary for timeout edittext
		m_EditTextPreferenceRequestTimeout.setSummary( "Actual requests timeout is " + sharedPreferences.getString( this.getString(R.string.Preference_Request_Timeout_Key) ,"60") + "s");
		
		// Register for preference change event
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause ()
	{
		super.onPause();
		// Unregistering here pairs with the registration in onResume. The listener is then
		// registered only while the screen is in the foreground, and a paused activity gets no
		// callbacks.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() 
	{
		Log.i(TAG,"onDestroy");
		super.onDestroy();		
	}

	
}
