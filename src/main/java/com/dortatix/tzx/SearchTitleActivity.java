/*
 * Runs the title search screen. Pressing Go in the edit box sends the text to
 * TZXWrapper.getTitleInfos together with m_Handler, starts a PopTimer aimed at the same handler
 * and shows a progress dialog. Whichever message reaches m_Handler first (error, result or
 * timeout) cancels the timer and dialog. The titles result copies the returned array into the
 * static m_TitleInfolist, which the list adapter wraps. m_isInProgress blocks a second search
 * until that cleanup runs or until no request could be started. Tapping a row opens
 * TitleFoundActivity with the row's position.
 */
package com.dortatix.tzx;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dortatix.tzx.data.AlertData;
import com.dortatix.tzx.data.TitleInfo;
import com.dortatix.tzx.data.TitleInfos;
import com.dortatix.tzx.util.DialogBuilder;
import com.dortatix.tzx.util.PopTimer;
import com.dortatix.tzx.util.UtilMethod;
import com.dortatix.tzx.wrapper.TZXWrapper;

import java.util.ArrayList;
import java.util.List;

public class SearchTitleActivity extends ListActivity {

    private static final String TAG = "SearchTitleActivity";

    /**
     * Public and static, so it outlives the activity instance. getModel refills this same object
     * in place and the adapter wraps it, so clearing it and calling notifyDataSetChanged is enough
     * to update the list on screen.
     */
    public static List<TitleInfo> m_TitleInfolist = new ArrayList<TitleInfo>();

    private ImageButton             m_BtnSearch = null;
    private EditText                m_EditSearch = null;
    ArrayAdapter<TitleInfo>         m_adapter = null;
    private TitleInfos              m_TitleInfos = null;
    private ProgressDialog          m_ProgressDialog = null;
    private PopTimer                m_TimerRequest = null;
    Context                         m_Context = null;
    /**
     * Set when Go starts a search. It is cleared by removeTimer, but only when a timer existed, or
     * directly in the editor listener when no request was started.
     */
    private boolean                 m_isInProgress = false;

    Handler m_Handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle      bundle = msg.getData();
            boolean     isRes = false;

            // Any message, whatever its what, first cancels the timer and dismisses the progress
            // dialog, which also allows a new search. The timeout code given to PopTimer has no case
            // below, so only this cleanup runs for it.
            removeTimer();
            removeProgressDialog();

            switch(msg.what)
            {
                case TZXWrapper.K_TZX_ONERROR_CALLBACK:
                {
                    AlertData   alertData = new AlertData();

                    alertData.context = SearchTitleActivity.this;
                    alertData.nType = PreferencesActivity.K_TZX_DIALOG_SINGLE_BUTTON;
                    alertData.nRessource = PreferencesActivity.K_TZX_DIALOG_ICON_NOK;
                    alertData.szTitle = getResources().getString(R.string.Process_Dialog_Back_Title);
                    alertData.szMessage = getResources().getString(R.string.Process_Dialog_Back_Msg);
                    alertData.szPositiveBtnTxt = getResources().getString(R.string.Process_Dialog_Btn_OK);
                    DialogBuilder.createDialog(alertData);
                }
                break;

                // Result of the title search request
                case TZXWrapper.K_TZX_ONTITLES_CALLBACK:
                {
                    isRes = bundle.getBoolean("isTitlesValid");
                    // Replaced even when isTitlesValid is false, but getModel reads it only on the
                    // valid branch.
                    m_TitleInfos = (TitleInfos)bundle.getSerializable("titles");
                    if (isRes == true)
                    {
                        // The first valid result creates and binds the adapter around the static
                        // list. Later results refill that same list object, so the assignment
                        // leaves the adapter's reference unchanged.
                        if (m_adapter == null)
                        {
                            m_adapter = new TZXTitleArrayAdapter(SearchTitleActivity.this, getModel());
                            setListAdapter(m_adapter);
                        }
                        else
                            m_TitleInfolist = getModel();
                    }
                    if (m_adapter != null)
                        m_adapter.notifyDataSetChanged();
                }
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Logs any uncaught exception, then hands it to the handler that was the default before
     * onCreate, if there was one.
     */
    private Thread.UncaughtExceptionHandler onBigCrash = new Thread.UncaughtExceptionHandler() {

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Log.e(TAG,"Uncaught exception",ex);
            ex.printStackTrace();
            if (m_EarlierCrashHandler != null)
                m_EarlierCrashHandler.uncaughtException(thread, ex);
        }
    };

    private Thread.UncaughtExceptionHandler m_EarlierCrashHandler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        m_Context = this;
        // Replaces the default handler for every thread in the process; exceptions are logged and
        // then passed on to the earlier handler, which ends the process.
        m_EarlierCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(onBigCrash);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.search);
        // Preferences are loaded before their static PreferencesActivity values are passed to
        // setConfiguration below.
        UtilMethod.getPreferences(this); 
        // The first call passes this activity as context; the calls after it use the no-argument
        // form.
        TZXWrapper.getInstance(this);
        TZXWrapper.getInstance().setupModuleTZX();
        TZXWrapper.getInstance().setConfiguration(PreferencesActivity.nRequestTimeOut, PreferencesActivity.isDeleteFileAfterConversion, PreferencesActivity.isInfoSeekApi);

        this.m_EditSearch = (EditText) this.findViewById(R.id.searchTitleEdit);
        this.m_EditSearch.setRawInputType(InputType.TYPE_CLASS_TEXT);
        this.m_EditSearch.setImeOptions(EditorInfo.IME_ACTION_GO);
        this.m_EditSearch.setOnEditorActionListener(
                new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView v, int nActionId, KeyEvent event)
                    {
                        boolean     isHandled = false;

                        // Only the Go action is consumed, and only while no search is running. Any
                        // other action returns false, so default editor handling still runs.
                        if ((nActionId == EditorInfo.IME_ACTION_GO) && (m_isInProgress == false))
                        {
                            String  szTitle = null;

                            isHandled = true;
                            m_isInProgress = true;
                            hideKeyboard();

                            szTitle = m_EditSearch.getText().toString();

                            // Empty text sends no request. The old results stay on screen and the
                            // busy flag is reset below.
                            if (szTitle.length() != 0)
                            {
                                // Old results are cleared before the request, so the list stays
                                // empty while waiting.
                                m_TitleInfolist.clear();
                                if (m_adapter != null)
                                    m_adapter.notifyDataSetChanged();

                                boolean isRes = TZXWrapper.getInstance().getTitleInfos(m_Handler, szTitle, TZXWrapper.K_TZX_ONTITLES_CALLBACK);
                                if (isRes == true)
                                {
                                    // If no reply arrives within nRequestTimeOut, the timer posts
                                    // K_TZX_REQUEST_TIMEOUT_CALLBACK to m_Handler, whose common
                                    // cleanup ends the wait.
                                    m_TimerRequest = new PopTimer(PreferencesActivity.nRequestTimeOut, m_Handler, TZXWrapper.K_TZX_REQUEST_TIMEOUT_CALLBACK);
                                    setProgressDialog(m_Context, m_Context.getResources().getString(R.string.Progress_Search_Msg));
                                }
                            }

                            // No request was started, allow a new search
                            if (m_TimerRequest == null)
                                m_isInProgress = false;
                        }
                        else
                            isHandled = false;

                        return isHandled;
                    }
                });
    }

    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) 
                getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(this.m_EditSearch.getWindowToken(), 0);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
        super.onListItemClick(l, v, position, id);

        try
        {   
            Bundle bundle = new Bundle();

            // The position indexes m_TitleInfolist, which is in the same order as
            // m_TitleInfos.titles.
            bundle.putInt("titleInfoPosition", position);

            // Any Throwable from building or starting the intent is caught and ignored, so a
            // failed tap does nothing.
            startActivity(new Intent(this, TitleFoundActivity.class).putExtras(bundle));
        }
        catch(Throwable t)
        {
        }
    }

    /**
     * Copies m_TitleInfos.titles into the static list in array order and returns that same list.
     * m_TitleInfos must be non-null. An empty array gives an empty list.
     */
    public List<TitleInfo> getModel()
    {
        TitleInfo   title;

        m_TitleInfolist.clear();

        for(int nIndex = 0; nIndex < m_TitleInfos.titles.length; nIndex++)
        {
            title = m_TitleInfos.titles[nIndex];
            m_TitleInfolist.add(title);
        }
        return m_TitleInfolist;
    }
    
    @Override
    public void onBackPressed()
    {
        // Closes this screen directly.
        finish();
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
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Keeps the soft keyboard from staying up after the screen is left.
        hideKeyboard();
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling here stops a later timeout message from reaching the handler, and dismissing
        // the dialog keeps it from outliving the activity.
        removeTimer();
        removeProgressDialog();
        super.onDestroy();
    }

    /**
     * Can be called repeatedly; after the first call the field is null and later calls do nothing.
     */
    private void removeProgressDialog()
    {
            if (m_ProgressDialog != null)
            {
                    if (m_ProgressDialog.isShowing() == true)
                            m_ProgressDialog.dismiss();
                    m_ProgressDialog = null;
            }
    }

    private void setProgressDialog(Context ctx, String szMessage)
    {
            // Any dialog already showing is dismissed first, so at most one is referenced at a
            // time.
            removeProgressDialog();
            m_ProgressDialog = new ProgressDialog(ctx);
            m_ProgressDialog.setMessage(szMessage);
            m_ProgressDialog.setCanceledOnTouchOutside(false);
            m_ProgressDialog.show();
    }

    private void removeTimer()
    {
            if (m_TimerRequest != null)
            {
                    m_TimerRequest.cancel();
                    m_TimerRequest = null;
                    // The busy flag is cleared here only when a timer was running. Clearing it is
                    // what allows the next Go to start a search.
                    m_isInProgress = false;
            }
    }    
}
