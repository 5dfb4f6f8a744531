/*
 * Shows one title chosen on the search screen, asks TZXWrapper for its details and lists its
 * downloads; picking a row downloads that file, converts it into the app folder and then offers to
 * play the result. The title comes from SearchTitleActivity.m_TitleInfolist by the position passed
 * in the intent. Each request names a message code, and every reply comes back to m_Handler, which
 * advances the chain: title data, then file downloaded, then file converted, then the player
 * dialog. The progress dialog and timeout timer are shared across these steps, and the handler
 * clears both on each message.
 */
package com.dortatix.tzx;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortatix.tzx.data.AlertData;
import com.dortatix.tzx.data.TitleData;
import com.dortatix.tzx.data.TitleDownload;
import com.dortatix.tzx.data.TitleInfo;
import com.dortatix.tzx.util.DialogBuilder;
import com.dortatix.tzx.util.PopTimer;
import com.dortatix.tzx.wrapper.TZXWrapper;

import java.util.ArrayList;
import java.util.List;

public class TitleFoundActivity extends ListActivity  {
	
	private static final String TAG = "TitleFoundActivity";
	
	private ImageView m_ImageViewPic;
	private TextView m_TextViewName;
	private TextView m_TextViewYear;
	private TextView m_TextViewPublisher;
	private TextView m_TextViewType;
	private TextView m_TextViewAuthor;
	private TextView m_TextViewAvailability;
	private TextView m_TextViewMachineType;
	
	/**
	 * Entry taken from the search screen's shared list; the header views are filled from it in
	 * onCreate.
	 */
	private TitleInfo m_MainTitle;
	
	/**
	 * App folder on external storage, ending in a slash; converted files are written here.
	 */
	private String m_szOutputDir;
	
	//data
	ArrayAdapter<TitleDownload> m_adapter = null;
	/**
	 * getModel clears and refills this same object rather than replacing it, and the adapter is
	 * built from the list getModel returns, which is this object.
	 */
	private List<TitleDownload> m_list = new ArrayList<TitleDownload>();
	private TitleData m_TitleData;
	/**
	 * At most one dialog and one timer are held at a time; the set and remove helpers keep these
	 * fields null when nothing is pending.
	 */
	private ProgressDialog m_ProgressDialog = null;
	private PopTimer m_TimerRequest = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
	
		super.onCreate(savedInstanceState);
		
		// This replaces the handler for every thread in the process. It logs, then passes an
		// uncaught exception on to the earlier handler, which ends the process.
		m_EarlierCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(onBigCrash);
		
		setContentView(R.layout.found);
		
		m_ImageViewPic = (ImageView)findViewById(R.id.title_found_snapshot);
		m_TextViewName = (TextView)findViewById(R.id.title_found_name);
		m_TextViewYear = (TextView)findViewById(R.id.title_found_year);
		m_TextViewPublisher = (TextView)findViewById(R.id.title_found_publisher);
		m_TextViewType = (TextView)findViewById(R.id.title_found_type);
		m_TextViewAuthor = (TextView)findViewById(R.id.title_found_author);
		m_TextViewAvailability = (TextView)findViewById(R.id.title_found_availability);
		m_TextViewMachineType = (TextView)findViewById(R.id.title_found_machinetype);
		
		m_szOutputDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getPackageName() + "/";
		
		Bundle extra = getIntent().getExtras();
		// The position must be a valid index into SearchTitleActivity.m_TitleInfolist, so that
		// list must still hold the searched titles when this screen opens.
		int nPosition = extra.getInt("titleInfoPosition");
		m_MainTitle = SearchTitleActivity.m_TitleInfolist.get(nPosition);
		
		Drawable imgBackground;
		// Titles without a downloaded picture show the app logo instead.
		if(m_MainTitle.imageBitmap == null)
	    {
			imgBackground = getResources().getDrawable(R.drawable.tzxlogo);
	    }
	    else
	    {
	    	imgBackground = new BitmapDrawable(getResources(), m_MainTitle.imageBitmap);
	    }
		m_ImageViewPic.setBackgroundDrawable(imgBackground);
		
		m_TextViewName.setText(m_MainTitle.szName);
		// Each label is a resource string with the value appended directly, with no separator
		// added here.
		m_TextViewYear.setText(getResources().getString(R.string.Title_Data_Year) + m_MainTitle.szYear);
		m_TextViewPublisher.setText(getResources().getString(R.string.Title_Data_Publisher) + m_MainTitle.szPublisher);
		m_TextViewType.setText(getResources().getString(R.string.Title_Data_Type) + m_MainTitle.szType);
		// The reply arrives on m_Handler as K_TZX_ONTITLE_DATA_CALLBACK. The timeout timer and
		// dialog start only when the request was accepted.
		boolean isRes = TZXWrapper.getInstance().getTitleData(m_Handler, m_MainTitle.szName, m_MainTitle.szID, TZXWrapper.K_TZX_ONTITLE_DATA_CALLBACK);
		if(isRes == true)
		{
			// When the timer fires it posts K_TZX_REQUEST_TIMEOUT_CALLBACK, which the handler ignores
			// apart from clearing the timer and dialog. That is how a timeout closes the dialog.
			m_TimerRequest = new PopTimer(PreferencesActivity.nRequestTimeOut, m_Handler, TZXWrapper.K_TZX_REQUEST_TIMEOUT_CALLBACK);
			setProgressDialog(TitleFoundActivity.this, getResources().getString(R.string.Progress_Found_Msg));
		}
    }
    
    Handler m_Handler = new Handler() {
    	public void handleMessage(Message msg) {
    		
    		Bundle msgData = msg.getData();
    		
    		// Every message, including the timeout, first cancels the timer and closes the
    		// dialog, so only one request can be pending.
    		removeTimer();
    		removeProgressDialog();
    		
    		switch(msg.what)
    		{	
    			case TZXWrapper.K_TZX_ONERROR_CALLBACK:
    			{
    				AlertData alertData = new AlertData();
    			
    				alertData.context = TitleFoundActivity.this;
    				alertData.nType = PreferencesActivity.K_TZX_DIALOG_SINGLE_BUTTON;
    				alertData.nRessource = PreferencesActivity.K_TZX_DIALOG_ICON_NOK;
    				alertData.szTitle = getResources().getString(R.string.Process_Dialog_Back_Title);
    				alertData.szMessage = getResources().getString(R.string.Process_Dialog_Back_Msg);
    				alertData.szPositiveBtnTxt = getResources().getString(R.string.Process_Dialog_Btn_OK);
    				
    				DialogBuilder.createDialog(alertData);
    				break;
    			}
    			case TZXWrapper.K_TZX_ONTITLE_DATA_CALLBACK:
    			{
    				// m_TitleData is stored even when the flag is false, but the list and header
    				// are only updated for a valid reply.
    				boolean isRes = msgData.getBoolean("isTitleDataValid");
    				m_TitleData = (TitleData)msgData.getSerializable("titleData");
    				if(isRes == true)
    				{
    					// The first valid reply builds the adapter and fills the author,
    					// availability and machine fields; later valid replies only refill the
    					// list from the new data.
    					if(m_adapter == null)
    					{
    						m_adapter = new TZXTitleDataArrayAdapter(TitleFoundActivity.this, getModel());
    						setListAdapter(m_adapter);
    						
    						m_TextViewAuthor.setText(getResources().getString(R.string.Title_Data_Author) + m_TitleData.szAuthor);
    						
    						// Text containing "denied" turns red, text containing "issing" turns
    						// blue, and anything else keeps its layout colour. For example,
    						// "Distribution denied" turns red.
    						if(m_TitleData.szAvailability.contains("denied") == true)
    						{
    							m_TextViewAvailability.setTextColor(Color.RED);
    						}
    						else if(m_TitleData.szAvailability.contains("issing") == true)
    						{
    							m_TextViewAvailability.setTextColor(Color.BLUE);
    						}
    						
    						m_TextViewAvailability.setText(getResources().getString(R.string.Title_Data_Avail) + m_TitleData.szAvailability);
    						
    						m_TextViewMachineType.setText(getResources().getString(R.string.Title_Data_Hard) + m_TitleData.szMachineType);
    					}
    					else
    					{
    						getModel();
    					}
    				}
    				// the adapter only exists once valid title data has arrived
    				if(m_adapter != null)
    				{
    					m_adapter.notifyDataSetChanged();
    				}
    				break;
    			}
    			case TZXWrapper.K_TZX_ONFILE_DOWNLOADED_CALLBACK:
    			{
    				// A failed download ends the chain here, after the handler has already closed
    				// the dialog.
    				boolean isRes = msgData.getBoolean("isFileValid");
    				String szFileName = msgData.getString("szFileName");
    				if(isRes == true)
    				{
    					// The converted file goes to the same output directory, and the result
    					// comes back as K_TZX_ONFILE_CONVERTED_CALLBACK.
    					TZXWrapper.getInstance().convertFile(m_Handler, szFileName, m_szOutputDir, "", 0, 0, 0, TZXWrapper.K_TZX_ONFILE_CONVERTED_CALLBACK);
    					setProgressDialog(TitleFoundActivity.this, getResources().getString(R.string.Progress_Convert_Msg));
    				}
    				break;
    			}
    			case TZXWrapper.K_TZX_ONFILE_CONVERTED_CALLBACK:
    			{
    				boolean isRes = msgData.getBoolean("isConvertValid");
    				String szFileName = msgData.getString("szConvertedFileName");
    				if(isRes == true)
    				{
    					// The converted file's name is handed to the player dialog. A failed
    					// conversion shows nothing further.
    					DialogBuilder.createLauchMediaPlayerDialog(TitleFoundActivity.this, szFileName, true, null);
    				}
    				break;
    			}
    			default:
    			{
    				break;
    			}	
    		}
    		super.handleMessage(msg);
    	}
    };
	
	/**
	 * The earlier handler is read when an exception arrives, so it must be stored before this one
	 * is installed, as onCreate does.
	 */
	private Thread.UncaughtExceptionHandler onBigCrash = new Thread.UncaughtExceptionHandler() {
		
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			Log.e(TAG,"Uncaught exception", e);
			e.printStackTrace();
			if(m_EarlierCrashHandler != null)
			{
				m_EarlierCrashHandler.uncaughtException(t, e);
			}
		}
	
	};
	
	/**
	 * Holds whatever default handler existed before onCreate; if there was none, uncaught
	 * exceptions are only logged.
	 */
	private Thread.UncaughtExceptionHandler m_EarlierCrashHandler = null;
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	
    	// Any failure while starting the download, such as a position outside m_list, is logged,
    	// and the click is otherwise ignored.
    	try
    	{
	    	// The row position indexes m_list directly because the adapter was built from that
	    	// list in the same order.
	    	String szUrl = m_list.get(position).szLink;
	    	String szOutputDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getPackageName() + "/";
			boolean isRes = TZXWrapper.getInstance().getFileData(m_Handler, szUrl, szOutputDir, TZXWrapper.K_TZX_ONFILE_DOWNLOADED_CALLBACK);
			if(isRes == true)
			{
				m_TimerRequest = new PopTimer(PreferencesActivity.nRequestTimeOut, m_Handler, TZXWrapper.K_TZX_REQUEST_TIMEOUT_CALLBACK);
				setProgressDialog(TitleFoundActivity.this, getResources().getString(R.string.Progress_Load_Msg));
			}
    	}
    	catch(Throwable th)
    	{
    		Log.e(TAG, "Could not start the download", th);
    	}
    }
    
	/**
	 * Copies m_TitleData.downloads into m_list in order, so three downloads give a three-row list.
	 * It needs m_TitleData to be set first, which the title data reply does.
	 */
	public List<TitleDownload> getModel() 
	{
		m_list.clear();
		
		for(int nIndex = 0; nIndex < m_TitleData.downloads.length; nIndex++)
		{
			m_list.add(m_TitleData.downloads[nIndex]);
		}
		return m_list;
	}
	
	@Override
	public void onBackPressed()
	{
		// Finishes straight away, with no confirmation.
		finish();
	}
	
	@Override 
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override 
	protected void onDestroy() {	
		// The timer is cancelled and the dialog dismissed so that neither outlives the activity.
		removeTimer();
		removeProgressDialog();
		super.onDestroy();
	}
	
	/**
	 * Does nothing when no dialog is held; otherwise it dismisses the dialog if it is showing and
	 * drops the reference.
	 */
	private void removeProgressDialog()
    {
    	if(m_ProgressDialog != null)
    	{
    		if(m_ProgressDialog.isShowing() == true)
    		{
    			m_ProgressDialog.dismiss();
    		}
    		
    		m_ProgressDialog = null;
    	}
    }
	
	/**
	 * Closes any earlier dialog first, so a new step replaces the old message. A touch outside the
	 * dialog does not dismiss it.
	 */
	private void setProgressDialog(Context ctx, String szMessage)
    {
    	removeProgressDialog();
    	
    	m_ProgressDialog = new ProgressDialog(ctx);
		
		m_ProgressDialog.setMessage(szMessage);
		m_ProgressDialog.setCanceledOnTouchOutside(false);
		
		m_ProgressDialog.show();
    }
	
	/**
	 * Cancels a pending timeout so it cannot post its message after the reply has already arrived.
	 */
	private void removeTimer()
	{
		if(m_TimerRequest != null)
		{
			m_TimerRequest.cancel();
			m_TimerRequest = null;
		}
	}
}
