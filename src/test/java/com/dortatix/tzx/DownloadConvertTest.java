package com.dortatix.tzx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dortatix.tzx.wrapper.TZXWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadConvertTest
{
    static AlertDialog tapDownload(TitleFoundActivity found, int nRow) throws Exception
    {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = found.getListView();

        list.performItemClick(list.getAdapter().getView(nRow, null, list), nRow, nRow);
        assertTrue(StubServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 30000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aTappedDownloadIsConvertedAndOfferedToThePlayer() throws Exception
    {
        StubServer.start();
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.dortatix.tzx");
        TitleFoundActivity found = WebSearchTest.openTitle("caverns", 1, 0);
        assertEquals(2, found.getListAdapter().getCount());

        // Deleting after conversion is the default
        AlertDialog offer = tapDownload(found, 0);
        File wav = new File(dir, "CrystalCaverns.wav");
        assertTrue(wav.length() > 44);
        assertFalse(new File(dir, "CrystalCaverns.tzx").exists());
        assertEquals(found.getString(R.string.MediaPlayer_Dialog_Launch_Msg), shadowOf(offer).getMessage().toString());
        CheckBox delete = (CheckBox) offer.findViewById(R.id.check_alertview);
        assertTrue(delete.isChecked());
        delete.performClick();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent play = shadowOf(found).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        assertEquals(Uri.fromFile(wav), play.getData());

        // The unchecked box keeps the next downloaded tape
        tapDownload(found, 1);
        assertTrue(new File(dir, "CrystalCaverns-Turbo.wav").length() > 44);
        assertTrue(new File(dir, "CrystalCaverns-Turbo.tzx").exists());
    }

    static Message convert(File tape) throws Exception
    {
        Message[] result = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                result[0] = Message.obtain(msg);
            }
        };
        assertTrue(TZXWrapper.getInstance().convertFile(handler, tape.getPath(), tape.getParent() + "/", "", 0, 0, 0, 260));
        assertTrue(StubServer.waitFor(() -> result[0] != null, 20000));
        return result[0];
    }

    static void word(ByteArrayOutputStream out, int... values)
    {
        for (int nValue : values)
            out.writeBytes(new byte[] { (byte) nValue, (byte) (nValue >> 8) });
    }

    @Test
    public void conversionRules() throws Exception
    {
        new SplashScreenActivity();
        TZXWrapper.getInstance(RuntimeEnvironment.getApplication()).setupModuleTZX();
        TZXWrapper.getInstance().setConfiguration(60, false, false);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();

        // A tape of known blocks: the WAV holds as many samples as its pulses and pauses last
        ByteArrayOutputStream tape = new ByteArrayOutputStream();
        tape.writeBytes("ZXTape!\u001a\u0001\u0014".getBytes("ISO-8859-1"));
        tape.writeBytes(new byte[] { 0x30, 2, 'h', 'i', 0x21, 1, 'g' });         // text, group start: silent
        tape.write(0x10);                                                      // standard: 1 byte 0x00, pause 5 ms
        word(tape, 5, 1);
        tape.write(0x00);
        tape.write(0x11);                                                      // turbo: 3 bits of 0xA0, pause 0
        word(tape, 1000, 300, 400, 500, 900, 10);
        tape.writeBytes(new byte[] { 3, 0, 0, 1, 0, 0, (byte) 0xA0 });
        tape.write(0x12);                                                      // pure tone: 4 x 700
        word(tape, 700, 4);
        tape.writeBytes(new byte[] { 0x13, 2 });                               // pulse sequence: 100, 200
        word(tape, 100, 200);
        tape.write(0x14);                                                      // pure data: 2 bits of 0x40, pause 2 ms
        word(tape, 600, 1200);
        tape.write(2);
        word(tape, 2);
        tape.writeBytes(new byte[] { 1, 0, 0, 0x40 });
        tape.writeBytes(new byte[] { 0x22, 0x20, 10, 0, 0x32, 1, 0, 'x' });    // group end, pause 10 ms, archive info
        File file = new File(dir, "known.tzx");
        Files.write(file.toPath(), tape.toByteArray());

        long nStandard = 8063L * 2168 + 667 + 735 + 8 * 2 * 855 + 5 * 3500;   // first byte below 128: long pilot
        long nTurbo = 10L * 1000 + 300 + 400 + 2 * (900 + 500 + 900);
        long nPure = 2 * (600 + 1200) + 2 * 3500;
        long nTStates = nStandard + nTurbo + 4 * 700 + 300 + nPure + 10 * 3500;
        Message msg = convert(file);
        assertTrue(msg.getData().getBoolean("isConvertValid"));
        File wav = new File(msg.getData().getString("szConvertedFileName"));
        assertEquals(new File(dir, "known.wav"), wav);
        assertEquals(44 + nTStates * 44100 / 3500000, wav.length());
        assertTrue(file.exists());

        // A file that is not a TZX tape, and a block the reader does not know
        Files.write(file.toPath(), "RIFF0000WAVE".getBytes("ISO-8859-1"));
        assertFalse(convert(file).getData().getBoolean("isConvertValid"));
        Files.write(file.toPath(), new byte[] { 'Z', 'X', 'T', 'a', 'p', 'e', '!', 0x1a, 1, 20, 0x5A, 0 });
        assertFalse(convert(file).getData().getBoolean("isConvertValid"));
    }
}
