package com.altemex.edu.oraleval.sdk.sep15.threads;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A Handler whose messages run on its own thread.
 */
public class ThreadGetterHandler extends Handler {
    private final HandlerThread _thread;

    public ThreadGetterHandler(AutoStartHandlerThread thread) {
        // The thread is kept so getThread() can return it, e.g. to quit its looper.
        super(thread.getLooper());
        _thread = thread;
    }

    public HandlerThread getThread() {
        return _thread;
    }
}
