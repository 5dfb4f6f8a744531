/*
 * Loads the native libraries and shows the app and native library versions. It then opens
 * TZXTabActivity after TZXWrapper.K_TZX_SPLASHTIME_IN_MS. A single delayed K_TZX_SPLASH_STOP
 * message drives the switch: onCreate posts it, onPause removes it, and onResume posts it again
 * only when none is pending.
 */
package com.dortatix.tzx;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.dortatix.tzx.wrapper.TZXWrapper;

public class SplashScreenActivity extends Activity
{
	private static final String TAG = "SplashScreenActivity";
	private static final int K_TZX_SPLASH_STOP = 0;
	
	public TextView m_TextViewDortatix;
	public TextView m_TextViewVersionNumber;
	public TextView m_TextViewLibVersionNumber;	
	private String m_szAppVersion;
	private String m_szLibVersion;
	
	/**
	 * Runs once when the class is loaded, before any wrapper call. Each library has its own try,
	 * so one failing to load is only logged and the rest are still attempted.
	 */
	static 
	{
		try
		{
			System.loadLibrary("stlport_shared");	
		}
		catch (UnsatisfiedLinkError exc)
		{
			Log.e(TAG, "ERROR: Could not load a library");
		}

		try
		{
		    System.loadLibrary("MOSAIC52");
		}
		catch (UnsatisfiedLinkError exc)
		{
			Log.e(TAG, "ERROR: Could not load a library");
		}
		
		try
		{
		    System.loadLibrary("JNITZXWRAPPER");
		}
		catch (UnsatisfiedLinkError exc)
		{
			Log.e(TAG, "ERROR: Could not load a library");
		}		
	}

	private Handler splashHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				// Starts the tab screen and finishes the splash, so Back from the tabs does not
				// return here.
				case K_TZX_SPLASH_STOP:
				{
					Intent      intentParent = new Intent(SplashScreenActivity.this, TZXTabActivity.class);

					startActivity(intentParent);
					finish();					
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.splash_screen);
		
		m_TextViewVersionNumber = (TextView) findViewById(R.id.splashscreen_text_version);
		m_TextViewLibVersionNumber = (TextView) findViewById(R.id.splashscreen_text_lib_version);
		m_TextViewDortatix = (TextView) findViewById(R.id.splashscreen_text_dortatix);
		
		PackageInfo             pInfo = null;
		
		try
		{
			// If the package is not found, the app version text is left unset.
			pInfo = getPackageManager().getPackageInfo("com.dortatix.tzx", PackageManager.GET_META_DATA);
		}
		catch (PackageManager.NameNotFoundException e) 
		{
			pInfo = null;
		}	
		
		if (pInfo != null)
		{
			m_szAppVersion = "APPLICATION VERSION ";
			m_szAppVersion +=pInfo.versionName;
			m_TextViewVersionNumber.setText(m_szAppVersion);
		}

		TZXWrapper.getInstance(this);
		TZXWrapper.getInstance().setupModuleTZX();
		
		m_szLibVersion = "LIBRARY VERSION ";
		// Queried after setupModuleTZX on the same wrapper instance.
		m_szLibVersion +=  TZXWrapper.getInstance().getVersion();
		m_TextViewLibVersionNumber.setText(m_szLibVersion);
		
		Animation an1 = new RotateAnimation(0, 360, 120, 30);
		an1.setDuration(2000L);
		an1.setRepeatCount(0);
		an1.setRepeatMode(Animation.REVERSE);
		an1.setFillAfter(true);
		
		Message     msg = new Message();
		
		msg.what = K_TZX_SPLASH_STOP;
		// onResume runs right after onCreate and finds this message pending, so it posts no second
		// one.
		splashHandler.sendMessageDelayed(msg, TZXWrapper.K_TZX_SPLASHTIME_IN_MS);
	}
	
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
		// onPause drops the pending message, so a splash shown again waits its full time anew.
		if (!splashHandler.hasMessages(K_TZX_SPLASH_STOP))
		{
			splashHandler.sendEmptyMessageDelayed(K_TZX_SPLASH_STOP, TZXWrapper.K_TZX_SPLASHTIME_IN_MS);
		}
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		// A splash that is left opens nothing.
		splashHandler.removeMessages(K_TZX_SPLASH_STOP);
	}

	@Override
	protected void onDestroy() 
	{	
		super.onDestroy();
	}
}
