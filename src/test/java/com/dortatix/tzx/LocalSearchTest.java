/*
 * Tests the local file browser, which FileExploreActivity shows as an alert dialog listing the
 * app's folder on external storage. Each step reads ShadowAlertDialog's latest dialog, because
 * picking an item, answering the player offer or resuming the activity puts up a new dialog. The
 * first test fills the folder and checks four things: only .wav files and folders are listed; No
 * on the player offer brings the list back; Yes starts an audio view intent; and a pause and
 * resume reads the folder again from its top. The second test blocks the folder with a plain file.
 */
package com.dortatix.tzx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LocalSearchTest
{
    @Test
    public void listsOnlyWavFilesAndOffersThePlayer() throws Exception
    {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.dortatix.tzx");
        dir.mkdirs();
        new File(dir, "Game.wav").createNewFile();
        // Game.tzx and notes.txt are there to be left out: the count of 1 shows only the .wav file
        // passes the filter.
        new File(dir, "Game.tzx").createNewFile();
        new File(dir, "notes.txt").createNewFile();

        ActivityController<FileExploreActivity> controller = Robolectric.buildActivity(FileExploreActivity.class).setup();
        FileExploreActivity explorer = controller.get();
        // By the end of setup the list dialog is already showing, so no looper idling is needed
        // before reading it.
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter adapter = list.getListView().getAdapter();
        assertEquals(1, adapter.getCount());
        assertEquals("Game.wav", adapter.getItem(0).toString());

        // Picking the file offers the player; No shows the list again
        shadowOf(list).clickOnItem(0);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(explorer.getString(R.string.MediaPlayer_Dialog_Launch_Msg), shadowOf(offer).getMessage().toString());
        // The looper is idled so anything the No button posted runs. The latest dialog is then
        // expected to be the showing list, not the offer.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        list = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(list.isShowing());
        assertEquals("Game.wav", list.getListView().getAdapter().getItem(0).toString());

        // A file added meanwhile is listed on resume, and Yes starts the player on it
        new File(dir, "Added.wav").createNewFile();
        // Pausing and resuming makes the folder be read again. Added.wav was made after the first
        // listing, so the count goes from 1 to 2.
        controller.pause().resume();
        list = ShadowAlertDialog.getLatestAlertDialog();
        adapter = list.getListView().getAdapter();
        assertEquals(2, adapter.getCount());
        // The row is found by name rather than by position, so the test does not depend on the
        // listing order.
        shadowOf(list).clickOnItem(row(adapter, "Added.wav"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent play = shadowOf(explorer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        assertEquals(Uri.fromFile(new File(dir, "Added.wav")), play.getData());

        // A folder opens with Up first; the listing shown again on resume is the data folder's
        new File(dir, "Sub").mkdir();
        new File(dir, "Sub/Inner.wav").createNewFile();
        // Sub and Inner.wav exist before this resume, so the new listing includes the folder.
        controller.pause().resume();
        list = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list).clickOnItem(row(list.getListView().getAdapter(), "Sub"));
        adapter = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        assertEquals("Up", adapter.getItem(0).toString());
        assertEquals("Inner.wav", adapter.getItem(1).toString());
        // Resuming while inside Sub lists the data folder again, with three rows (Game.wav,
        // Added.wav and Sub) and no Up row, for which row returns -1.
        controller.pause().resume();
        adapter = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        assertEquals(3, adapter.getCount());
        assertEquals(-1, row(adapter, "Up"));
    }

    @Test
    public void aDataFolderThatCannotBeMadeListsNothing() throws Exception
    {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.dortatix.tzx");
        dir.getParentFile().mkdirs();
        // A plain file takes the folder's name, so mkdirs cannot make the folder. The dialog is
        // still shown, but getListView is null, meaning it was given no items.
        dir.createNewFile();

        Robolectric.buildActivity(FileExploreActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog().getListView());
    }

    /**
     * A linear search over each item's toString. It returns -1 when no row matches, which the last
     * assertion relies on.
     */
    static int row(ListAdapter adapter, String szName)
    {
        for (int nIndex = 0; nIndex < adapter.getCount(); nIndex++)
            if (szName.equals(adapter.getItem(nIndex).toString()))
                return nIndex;
        return -1;
    }
}
