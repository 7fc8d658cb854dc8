package com.altemex.edu.oraleval.sdk.sep15.threads;

import android.os.HandlerThread;

/**
 * A HandlerThread that is running as soon as it is made.
 */
public class AutoStartHandlerThread extends HandlerThread {
    public AutoStartHandlerThread(String name) {
        super(name);
        // Started here, so getLooper() can be called at once; it waits until the looper exists.
        start();
    }
}
