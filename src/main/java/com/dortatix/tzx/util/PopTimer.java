package com.dortatix.tzx.util;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

/**
 * PopTimer handles timer on a separate thread
 */
public class PopTimer
{
    /**
     * Timer
     */
    private Timer m_Timer = null;

    /**
     * Number of seconds
     */
    private int nSeconds = 3;

    /**
     * Task that posts the message when the timer expires
     */
    private TimerTask m_RemindTask = null;

    /**
     * Handler receiving the message
     */
    private Handler m_Handler = null;

/**
 * Constructor
 *
 * @param nSeconds number of seconds to start the timer
 * @param handler handler pointer
 * @param nMessage message identifier
 */
public PopTimer(int nSeconds, final Handler handler, final int nMessage) {
    // The delay is nSeconds * 1000 ms, so 3 gives 3000 ms. A negative value makes schedule throw
    // IllegalArgumentException.
    this.nSeconds = nSeconds;
    m_Handler = handler;

    // run() executes on the Timer's own thread. sendMessage hands the message to the Handler's
    // looper thread.
    m_RemindTask = new TimerTask() {
            @Override
            public void run() {
                // Send an action asynchronously to the message queue.
                Message msg = Message.obtain();

                // Identifier of the associated action
                msg.what = nMessage;

                // Send the action asynchronously
                m_Handler.sendMessage(msg);
            }
        };

    // The timer starts as soon as the object is built, with no separate start call.
    startTimer();
}

/**
 * Restarts the timer
 */
public void startTimer() {
    // Cancel the current timer
    cancel();

    // A new Timer is made each time because a cancelled Timer cannot schedule again.
    m_Timer = new Timer();
    // in nSeconds, action triggered. A TimerTask can be scheduled only once, so each start runs
    // the reminder through a fresh task.
    m_Timer.schedule(new TimerTask() {
            @Override
            public void run() {
                m_RemindTask.run();
            }
        }, nSeconds * 1000);
}

/**
 * Cancels the running timer, if any
 */
public void cancel() {
    if (m_Timer != null) {
        m_Timer.cancel();
        m_Timer.purge();
        // Cleared so cancel() can be called repeatedly and the next start builds a fresh Timer.
        m_Timer = null;
    }
}
}
