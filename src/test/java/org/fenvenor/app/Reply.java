/*
 * Records the one answer a channel sends; notImplemented is stored as a marker string.
 */
package org.fenvenor.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import calls.CallResult;

/** Takes a channel's reply as the Dart side would. */
public final class Reply implements CallResult {
    public static final String NOT_IMPLEMENTED = "notImplemented";
    /**
     * Volatile so the polling in await sees a write made on another thread.
     */
    public volatile Object value;

    @Override
    public void reply(Object result) {
        value = result;
    }

    @Override
    public void notImplemented() {
        value = NOT_IMPLEMENTED;
    }

    /** Runs the UI thread until the reply arrives, for work done in the background. */
    public Object await() throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart, about ten seconds in all. Each pass idles the main
        // looper so posted replies run; the method returns null if none arrives.
        for (int i = 0; i < 1000 && value == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return value;
    }
}
