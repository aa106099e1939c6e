/*
 * Runs posted Runnables on one background-priority HandlerThread created and started once when the
 * class loads. Tasks run one at a time in posting order, and the thread is never quit.
 */
package com.garvidex.garvidex.utility;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

public final class BackgroundRunner {
    private static final HandlerThread handlerThread = new HandlerThread("AsyncHandler", Process.THREAD_PRIORITY_BACKGROUND);
    private static final Handler handler;

    static {
        // The thread must be started before getLooper(), which waits for a started thread's looper
        // to be ready.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public static void post(final Runnable runnable) {
        handler.post(runnable);
    }
}
