/*
 * Runs the web title search end to end against the local title server that StubServer runs. All
 * waiting goes through StubServer.waitFor, which idles the main looper until the app's network
 * work has posted its results. The helpers type into the search field and send Go, tap a row, and
 * build the next activity from the intent the tap records, so one call can go from a search to a
 * title's download list. The tests cover the HTML and API result paths, which a preference
 * selects. They also cover the no-server and no-network alerts, the request timer closing a
 * progress dialog, and the chain of uncaught exception handlers.
 */
package com.dortatix.tzx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;


import com.dortatix.tzx.util.PopTimer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebSearchTest
{
    /** The search tab, after the splash that loads the native library, as the app starts it. */
    static SearchTitleActivity searchActivity()
    {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        return Robolectric.buildActivity(SearchTitleActivity.class).setup().get();
    }

    static void go(SearchTitleActivity search, String szText)
    {
        EditText edit = (EditText) search.findViewById(R.id.searchTitleEdit);

        // The search is started by setting the text and sending IME_ACTION_GO to the field, not by
        // pressing a button.
        edit.setText(szText);
        edit.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    static boolean isProgressShowing()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();

        // Only the newest dialog is checked, so an alert shown over a progress dialog makes this
        // false.
        return dialog instanceof ProgressDialog && dialog.isShowing();
    }

    static String text(View parent, int nId)
    {
        return ((TextView) parent.findViewById(nId)).getText().toString();
    }

    /** Searches, waits for nCount rows, then taps row nRow and opens the title screen it starts. */
    static TitleFoundActivity openTitle(String szText, int nCount, int nRow) throws Exception
    {
        SearchTitleActivity search = searchActivity();
        go(search, szText);
        // The adapter is null until the first results arrive, so it is checked before its count,
        // which must match exactly.
        assertTrue(StubServer.waitFor(() -> search.getListAdapter() != null && search.getListAdapter().getCount() == nCount, 20000));
        ListView list = search.getListView();
        // performItemClick needs a row view, which getView builds fresh. The row number is also
        // passed as the id.
        list.performItemClick(list.getAdapter().getView(nRow, null, list), nRow, nRow);
        Intent intent = shadowOf(search).getNextStartedActivity();
        // The tapped row's activity is only recorded, so it is built here from the intent. Its
        // list adapter appears only once the title's data has loaded.
        TitleFoundActivity found = Robolectric.buildActivity(TitleFoundActivity.class, intent).setup().get();
        assertTrue(StubServer.waitFor(() -> found.getListAdapter() != null, 20000));
        return found;
    }

    @Test
    public void htmlSearchListsTheMatchesAndATapShowsTheTitle() throws Exception
    {
        StubServer.start();
        // Exceptions that reach the handler set here are collected instead of ending the run. The
        // earlier handler is kept so it can be put back.
        List<Throwable> handedOn = new java.util.ArrayList<>();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // Set before any screen is built, because each screen's handler hands on to the default
        // handler it found. That makes this one the end of the chain.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        SearchTitleActivity search = searchActivity();
        go(search, "crystal");
        // The progress dialog shows as soon as the search starts, before any answer is read.
        assertTrue(isProgressShowing());
        assertTrue(StubServer.waitFor(() -> search.getListAdapter() != null && search.getListAdapter().getCount() == 2, 20000));
        assertTrue(!isProgressShowing());
        // The server's log shows the HTML search path with the typed query.
        assertTrue(StubServer.log().contains("GET /search?title=crystal"));

        ListView list = search.getListView();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Crystal Caverns", text(row, R.id.title_name));
        assertEquals("1984", text(row, R.id.title_year));
        assertEquals("Orbit Soft", text(row, R.id.title_publisher));
        assertEquals("Arcade: Platform", text(row, R.id.title_type));
        // The rating bar shows the parsed rating, compared within 0.01.
        assertEquals(4.2f, ((RatingBar) row.findViewById(R.id.title_ratingBar)).getRating(), 0.01f);
        // The first match's image has already been fetched by the time the two rows are counted.
        assertNotNull(SearchTitleActivity.m_TitleInfolist.get(0).imageBitmap);
        assertEquals("Crystal Quest", text(list.getAdapter().getView(1, null, list), R.id.title_name));

        // Title details of the second match
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        TitleFoundActivity found = Robolectric.buildActivity(TitleFoundActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
        View header = found.getWindow().getDecorView();
        assertEquals("Crystal Quest", text(header, R.id.title_found_name));
        // Year, publisher and type are shown at once. Author, availability and machine are checked
        // only after the wait for the title's own data.
        assertEquals("Year : 1985", text(header, R.id.title_found_year));
        assertEquals("Publisher : Harbour Games", text(header, R.id.title_found_publisher));
        assertEquals("Type : Adventure: Text", text(header, R.id.title_found_type));
        assertTrue(StubServer.waitFor(() -> found.getListAdapter() != null, 20000));
        assertEquals("Author : Ben Okafor", text(header, R.id.title_found_author));
        TextView availability = (TextView) found.findViewById(R.id.title_found_availability);
        assertEquals("Availability : Distribution denied", availability.getText().toString());
        // Distribution denied is shown in red, while the API test below expects blue for Missing
        // in action.
        assertEquals(Color.RED, availability.getCurrentTextColor());
        assertEquals("Machine : ZX-Spectrum 48K/128K", text(header, R.id.title_found_machinetype));

        assertEquals(1, found.getListAdapter().getCount());
        View download = found.getListAdapter().getView(0, null, found.getListView());
        // The single download row is filled from the title data: its type, year, origin and
        // protection.
        assertEquals("Tape image", text(download, R.id.title_data_type));
        assertEquals("1985", text(download, R.id.title_data_year));
        assertEquals("Original release", text(download, R.id.title_data_origin));
        assertEquals("Protection : None", text(download, R.id.title_data_protection));

        // An uncaught exception goes through both screens' handlers on to the earlier handler
        RuntimeException crash = new RuntimeException("crash");
        // The crash goes to whatever default handler is now set, which is the last one a screen
        // installed.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // Restored before the assertion, so that a failing assertion does not leave the collecting
        // handler in place.
        Thread.setDefaultUncaughtExceptionHandler(original);
        // Exactly one entry, and the same object: each handler in the chain passed it on once
        // without wrapping it.
        assertEquals(List.of(crash), handedOn);
    }

    @Test
    public void apiSearchAndTitleDataAreReadWhenThePreferenceIsSet() throws Exception
    {
        StubServer.start();
        Context app = RuntimeEnvironment.getApplication();
        // commit writes at once, so the API choice is already set when openTitle builds the splash
        // and the search screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.Preference_General_Infoseek_Api_Key), true).commit();

        TitleFoundActivity found = openTitle("LUNAR", 1, 0);
        // The API result's rating string is empty.
        assertEquals("", SearchTitleActivity.m_TitleInfolist.get(0).szRating);
        TextView availability = (TextView) found.findViewById(R.id.title_found_availability);
        assertEquals("Availability : Missing in action", availability.getText().toString());
        assertEquals(Color.BLUE, availability.getCurrentTextColor());
        assertEquals("Machine : ZX-Spectrum 16K", text(found.getWindow().getDecorView(), R.id.title_found_machinetype));
        // The two log lines show that both API paths were used: the search, then the title by its
        // id.
        assertTrue(StubServer.log().contains("GET /api/search?title=LUNAR"));
        assertTrue(StubServer.log().contains("GET /api/title?id=0003"));
    }

    @Test
    public void emptyTextNoServerAndSilentServer() throws Exception
    {
        // Frees the port for the no-server case. Later tests call StubServer.start again.
        StubServer.stop();
        SearchTitleActivity search = searchActivity();

        // Empty text sends nothing
        go(search, "");
        ShadowLooper.idleMainLooper();
        // Empty text brings up no dialog at all, not even the progress dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // No server: the error dialog
        go(search, "crystal");
        assertTrue(isProgressShowing());
        // A refused connection ends in the alert with the back title and message.
        assertTrue(StubServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(search.getString(R.string.Process_Dialog_Back_Title), shadowOf(error).getTitle().toString());
        assertEquals(search.getString(R.string.Process_Dialog_Back_Msg), shadowOf(error).getMessage().toString());

        // No network up: the no-network message
        ConnectivityManager cm = (ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With both wifi and mobile marked disconnected, the search shows the no-network message.
        for (int nType : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE })
            shadowOf(cm).setNetworkInfo(nType, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, nType, 0, true, NetworkInfo.State.DISCONNECTED));
        go(search, "crystal");
        // The check compares with the earlier alert object, because the latest alert is no longer
        // null.
        assertTrue(StubServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != error, 20000));
        assertEquals(search.getString(R.string.Process_Dialog_Back_Network_Msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A device with no wifi radio has no wifi NetworkInfo
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        // Passing null removes the wifi entry altogether, and the same no-network message is still
        // expected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        go(search, "crystal");
        assertTrue(StubServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != offline, 20000));
        assertEquals(search.getString(R.string.Process_Dialog_Back_Network_Msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A server that accepts and never answers: the request timer closes the progress dialog
        List<Socket> accepted = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Binds the now free server port on loopback only, with a backlog of 50. Connections are
        // accepted and held open, and nothing is ever sent back.
        try (ServerSocket silent = new ServerSocket(StubServer.PORT, 50, java.net.InetAddress.getByName("127.0.0.1")))
        {
            // The accept loop ends when closing the server socket at the end of the try block
            // makes accept throw.
            new Thread(() -> {
                try
                {
                    while (true)
                        accepted.add(silent.accept());
                }
                catch (Exception e)
                {
                }
            }).start();
            // The timeout preference is set to 1 second, then getPreferences is called so the new
            // value takes effect for the next search.
            PreferenceManager.getDefaultSharedPreferences(search).edit()
                    .putString(search.getString(R.string.Preference_Request_Timeout_Key), "1").commit();
            com.dortatix.tzx.util.UtilMethod.getPreferences(search);
            go(search, "crystal");
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(isProgressShowing());
            // At 500 ms, half the timeout, the progress dialog must still be showing. Within the
            // next 5 s the timer closes it.
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
            assertTrue(progress.isShowing());
            assertTrue(StubServer.waitFor(() -> !progress.isShowing(), 5000));

            // The request timer can be started again
            List<Integer> fired = new java.util.concurrent.CopyOnWriteArrayList<>();
            // The handler records each message's what. The equality check needs exactly one firing
            // carrying the what value 512 given to PopTimer.
            PopTimer timer = new PopTimer(1, new Handler(Looper.getMainLooper())
            {
                @Override
                public void handleMessage(Message msg)
                {
                    fired.add(msg.what);
                }
            }, 512);
            timer.startTimer();
            assertTrue(StubServer.waitFor(() -> fired.equals(List.of(512)), 5000));

            // A new search can start
            go(search, "crystal");
            // A new progress dialog object appears, so the timed-out request did not block a new
            // search.
            assertTrue(ShadowDialog.getLatestDialog() != progress && isProgressShowing());

            // Dropped connections end both pending requests in the error dialog
            AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
            // Closing the sockets from this side makes each pending read fail, which the app turns
            // into the error alert.
            for (Socket socket : accepted)
                socket.close();
            assertTrue(StubServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != last, 5000));
            // A further 300 ms and an idle let the second failure be handled too, before the try
            // block closes the port.
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
        }
    }
}
