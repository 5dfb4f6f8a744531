package com.dortatix.tzx.wrapper;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dortatix.tzx.data.TitleData;
import com.dortatix.tzx.data.TitleInfo;
import com.dortatix.tzx.data.TitleInfos;

/**
 * TZXWrapper wraps the JNI callback methods, to provide TZX
 */
public class TZXWrapper
{
    // Declare maximum of splash screen duration
    public static final int K_TZX_SPLASHTIME_IN_MS = 2000;

    // Declare the output callbacks
    public static final int K_TZX_ONERROR_CALLBACK = 0x100;
    /**
     * The codes are consecutive from 0x100. The request timeout code is 0x100 + 256 = 0x200, well
     * apart from the rest.
     */
    public static final int K_TZX_ONTITLES_CALLBACK = K_TZX_ONERROR_CALLBACK + 1;
    public static final int K_TZX_ONTITLE_DATA_CALLBACK = K_TZX_ONERROR_CALLBACK + 2;
    public static final int K_TZX_ONFILE_DOWNLOADED_CALLBACK = K_TZX_ONERROR_CALLBACK + 3;
    public static final int K_TZX_ONFILE_CONVERTED_CALLBACK = K_TZX_ONERROR_CALLBACK + 4;
    public static final int K_TZX_REQUEST_TIMEOUT_CALLBACK = K_TZX_ONERROR_CALLBACK + 256;

    /**
     * TAG tag used in logs
     */
    private static final String TAG = "TZXWrapper";

    // TZX Object that is unique in the application
    private static TZXWrapper m_TZX = null;

    // Attributes
    // Context handler
    Context m_Context = null;

    // Package name
    String m_szPackageName = "";

    // Debug level from the application
    int m_nDebugLevel = 0;

    // Time out for the server request
    int m_nTimeOut = 50;

    // Handler to be notified by the outcome of processes
    Handler m_Handler = null;

/**
 *  TZXWrapper()
 *
 * @param ctx
 *
 * @return N/A
 */
public TZXWrapper(Context ctx) {
    // The constructor is public, so this class alone does not enforce a single instance.
    m_Context = ctx;
    m_szPackageName = m_Context.getPackageName();
}

/**
 * getInstance
 *
 * @param ctx
 *
 * @return TZXWrapper
 */
public static synchronized TZXWrapper getInstance(Context ctx) {
    // The context is used only on the first call. Later calls return the existing object whatever
    // ctx they pass.
    if (m_TZX == null) {
        m_TZX = new TZXWrapper(ctx);
    }

    return m_TZX;
}

/**
 * getInstance
 *
 * @return TZXWrapper
 */
public static synchronized TZXWrapper getInstance() {
    // Returns null until getInstance(Context) has run, and again after release().
    return m_TZX;
}

@Override
public Object clone() throws CloneNotSupportedException {
    // Copies are refused so the shared instance stays the only one.
    throw new CloneNotSupportedException();
}

/**
 * setTimeOut
 *
 * @param nTimeOut
 *
 * @return N/A
 */
public void setTimeOut(int nTimeOut) {
    m_nTimeOut = nTimeOut;
}

public String getVersion() {
    return JNIGetVersion();
}

public boolean setupModuleTZX() {
    boolean isRes = false;

    try {
        // Passing this lets the native side call back the private on*Event methods, which nothing
        // in Java calls. Catching Throwable also covers UnsatisfiedLinkError when the native
        // library is absent, and false is returned then.
        isRes = JNILoadModule(this);
    } catch (Throwable e) {
        Log.i(TAG, "Loading MOSAIC Modules Failed");
    }

    return isRes;
}

public boolean setConfiguration(int nRequestTimeout, boolean isDeleteAfterConvert, boolean isInfoSeekApi) {
    return JNISetConfiguration(nRequestTimeout, isDeleteAfterConvert, isInfoSeekApi);
}

public boolean release() {
    boolean isRes = false;

    // Once m_TZX is null, every request method returns false without reaching native code until
    // getInstance(Context) creates a new instance.
    if (m_TZX != null) {
        isRes = JNIReleaseTZX();

        // set m_TZX to null: object has been released
        m_TZX = null;
    }

    return isRes;
}

public boolean getTitleInfos(Handler handler, String szTitleName, int nMessageID) {
    boolean isRes = false;

    // update the handler from the Activity/Service that has called TZXWrapper
    m_Handler = handler;

    if (m_TZX != null) {
        isRes = JNIGetTitleInfos(szTitleName, nMessageID);
    }

    return isRes;
}

public boolean getTitleData(Handler handler, String szName, String szTitleID, int nMessageID) {
    boolean isRes = false;

    // update the handler from the Activity/Service that has called TZXWrapper
    m_Handler = handler;

    if (m_TZX != null) {
        isRes = JNIGetTitleData(szName, szTitleID, nMessageID);
    }

    return isRes;
}

public boolean getFileData(Handler handler, String szUrl, String szOutputDir, int nMessageID) {
    boolean isRes = false;

    // update the handler from the Activity/Service that has called TZXWrapper
    m_Handler = handler;

    if (m_TZX != null) {
        isRes = JNIGetFileData(szUrl, szOutputDir, nMessageID);
    }

    return isRes;
}

public boolean convertFile(Handler handler, String szInputFileFullName, String szOutputDir, String szOutputFileName,
    int nConvertFormat, int nStart, int nEnd, int nMessageID) {
    boolean isRes = false;

    // update the handler from the Activity/Service that has called TZXWrapper
    m_Handler = handler;

    if (m_TZX != null) {
        isRes = JNIConvertFile(szInputFileFullName, szOutputDir, szOutputFileName, nConvertFormat, nStart, nEnd,
                nMessageID);
    }

    return isRes;
}

private void getImageBitmap(TitleInfo title) {
    try {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds only: this first decode gives sizes and no pixels.
        options.inJustDecodeBounds = true;

        // First decode only reads the real sizes of the image
        BitmapFactory.decodeByteArray(title.imageByte, 0, title.imageByte.length, options);

        // Calculate inSampleSize
        // Raw height and width of image
        int width_tmp = options.outWidth;
        int height_tmp = options.outHeight;
        int scale = 1;

        // don't scale images below 100 x 100
        while (true) {
            // Halving stops before either side drops below 100. For example, 800x600 becomes
            // 400x300 (scale 2), then 200x150 (scale 4). The next halving would give a height of
            // 75, so the scale is 4. If the bounds decode fails, the sizes are -1 and the scale
            // stays 1.
            if ((width_tmp / 2 < 100) || (height_tmp / 2 < 100)) {
                break;
            }

            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode bitmap with inSampleSize set
        BitmapFactory.Options options2 = new BitmapFactory.Options();
        // The scale is always a power of two, as inSampleSize expects.
        options2.inSampleSize = scale;

        // Fill the bitmap
        title.imageBitmap = BitmapFactory.decodeByteArray(title.imageByte, 0, title.imageByte.length, options2);
    } catch (Throwable e) {
        // catch all
    }
}

/**
 * onErrorEvent
 *
 * @param nCommandID
 * @param nMessageID
 *
 * @return N/A
 */
private void onErrorEvent(int nCommandID, int nMessageID) {
    // Only this callback uses a fixed code. The success callbacks use the nMessageID the caller
    // passed in. The Bundle keys here are what the handlers read.
    Message m = new Message();

    Bundle data = new Bundle();

    m.what = K_TZX_ONERROR_CALLBACK;
    data.putInt("commandInError", nCommandID);
    data.putInt("messageInError", nMessageID);
    m.setData(data);

    if (m_Handler != null) {
        // send the message to the handler
        m_Handler.sendMessage(m);
    }
}

/**
 * onTitlesEvent if titles are valid, make Bitmap for display
 *
 * @param isRes
 *
 * @return N/A
 */
private void onTitlesEvent(boolean isRes, int nMessageID, TitleInfos titleInfos) {
    // If response is OK make bitmaps from converted Bytes
    if (titleInfos != null) {
        // Get bitmaps
        for (int nIndex = 0; nIndex < titleInfos.titles.length; nIndex++) {
            // Bitmaps are built on the calling thread before the message is sent, so receivers get
            // titles with images ready.
            getImageBitmap(titleInfos.titles[nIndex]);
        }
    }

    Message m = new Message();

    Bundle data = new Bundle();

    // The message code is the caller's nMessageID, not the K_TZX_ON* constants.
    m.what = nMessageID;
    data.putBoolean("isTitlesValid", isRes);
    data.putSerializable("titles", titleInfos);
    m.setData(data);

    if (m_Handler != null) {
        // send the message to the handler
        m_Handler.sendMessage(m);
    }
}

/**
 * onTitleDataEvent sends the title data to the handler
 *
 * @return N/A
 */
private void onTitleDataEvent(boolean isRes, int nMessageID, TitleData titleData) {
    Message m = new Message();

    Bundle data = new Bundle();

    m.what = nMessageID;
    data.putBoolean("isTitleDataValid", isRes);
    data.putSerializable("titleData", titleData);
    m.setData(data);

    if (m_Handler != null) {
        // send the message to the handler
        m_Handler.sendMessage(m);
    }
}

/**
 * onFileDownloadedEvent
 *
 * @return N/A
 */
private void onFileDownloadedEvent(boolean isRes, String szFileName, int nMessageID) {
    Message m = new Message();

    Bundle data = new Bundle();

    m.what = nMessageID;
    data.putBoolean("isFileValid", isRes);
    data.putString("szFileName", szFileName);
    m.setData(data);

    if (m_Handler != null) {
        // send the message to the handler
        m_Handler.sendMessage(m);
    }
}

private void onFileConvertedEvent(boolean isRes, String szFileName, int nMessageID) {
    Message m = new Message();

    Bundle data = new Bundle();

    m.what = nMessageID;
    data.putBoolean("isConvertValid", isRes);
    data.putString("szConvertedFileName", szFileName);
    m.setData(data);

    if (m_Handler != null) {
        // send the message to the handler
        m_Handler.sendMessage(m);
    }
}

    // Methods implemented in the native library
    native private boolean JNILoadModule(final TZXWrapper TZX);

    native private String JNIGetVersion();

    native private boolean JNISetConfiguration(int nRequestTimeout, boolean isDeleteAfterConvert, boolean isInfoSeekApi);

    native private boolean JNIReleaseTZX();

    native private boolean JNIGetTitleInfos(String szTitleName, int nMessageID);

    native private boolean JNIGetTitleData(String szName, String szTitleID, int nMessageID);

    native private boolean JNIGetFileData(String szUrl, String szOutputDir, int nMessageID);

    native private boolean JNIConvertFile(String szInputFileFullName, String szOutputDir, String szOutputFileName,
        int nConvertFormat, int nStart, int nEnd, int nMessageID);

}
