package com.dortatix.tzx;

import android.os.SystemClock;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * Starts and stops the title database stand-in (stubs/TitleDatabaseStub.java) on the port that
 * TZX_DATABASE_URL names, and waits for the app's answers on the main looper.
 */
public class StubServer
{
    public static final int PORT = Integer.getInteger("tzx.stub.port", 18089);

    /** What the stand-in prints: a line for each request it serves. */
    public static final File LOG = new File("target/stub.log");

    private static Process m_Process = null;

    public static synchronized void start() throws Exception
    {
        if (m_Process == null)
        {
            String szJava = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

            m_Process = new ProcessBuilder(szJava, "stubs/TitleDatabaseStub.java", String.valueOf(PORT))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(LOG)).start();
            Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
            for (long nEnd = System.currentTimeMillis() + 30000; ; Thread.sleep(100))
            {
                try (Socket socket = new Socket("127.0.0.1", PORT))
                {
                    break;
                }
                catch (java.io.IOException e)
                {
                    if (System.currentTimeMillis() > nEnd)
                        throw e;
                }
            }
        }
    }

    public static String log() throws java.io.IOException
    {
        return new String(java.nio.file.Files.readAllBytes(LOG.toPath()));
    }

    public static synchronized void stop()
    {
        if (m_Process != null)
        {
            m_Process.destroy();
            try
            {
                m_Process.waitFor();
            }
            catch (InterruptedException e)
            {
            }
            m_Process = null;
        }
    }

    /** Runs the main looper until isDone holds, for real time as well as for the looper's clock. */
    public static boolean waitFor(BooleanSupplier isDone, long nTimeoutMs) throws InterruptedException
    {
        for (long nEnd = System.currentTimeMillis() + nTimeoutMs; System.currentTimeMillis() < nEnd; Thread.sleep(20))
        {
            ShadowLooper.idleMainLooper();
            if (isDone.getAsBoolean())
                return true;
        }
        return false;
    }
}
