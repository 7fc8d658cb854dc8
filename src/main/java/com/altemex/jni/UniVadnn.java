/*
 * Wraps a native voice-activity library. The class loads the library on first use, and the
 * constructor creates a native handle from the SDK working directory. deal passes audio frames to
 * that handle, and reset and release act on the same handle, with release freeing it at most once.
 */
package com.altemex.jni;

import android.util.Log;

import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory;

import java.io.File;

public class UniVadnn {
    static {
        Log.e("load is or not?","yes");
        System.loadLibrary("vadnn");
    }
    private long handle;

    public static native long uniVadInit(String dirFile, Object wakeUpCallback);
    public static native int uniVadSetOption(long handle, int optType, String timeString);

    public static native int uniVadProcess(long handle, byte[] audioByte, int audioByteLength);

    public static native int uniVadFree(long handle);

    public static native int uniVadReset(long handle);
    public static class VADInitFailException extends Exception {

    }

    private boolean isInit;

    /**
     * Throws if the working directory is missing or the native init returns -1. Only after a
     * successful init are the options set: head time as option 0 and tail time as option 2, both
     * as decimal strings such as "300".
     */
    public UniVadnn(Object wakeUpCallback, int tailTime, int headTime) throws VADInitFailException {
        isInit = false;
        File file = new File(OralEvalSDKFactory.WORKINGDIRFILE);
        if (!file.exists()) throw new VADInitFailException();
        Log.d("UniVadnn", OralEvalSDKFactory.WORKINGDIRFILE);
        handle = uniVadInit(OralEvalSDKFactory.WORKINGDIRFILE, wakeUpCallback);
        if (handle == -1) {
            throw new VADInitFailException();
        } else {
            isInit = true;
        }

        uniVadSetOption(handle, 0, String.valueOf(headTime));
        uniVadSetOption(handle, 2, String.valueOf(tailTime));
    }

    public void uniVadSetOption(int optType, Object timeString) {
        if(timeString == null) return;
        if (isInit()) uniVadSetOption(handle, optType, timeString.toString());
    }

    public int deal(byte[] pcm) {
        // The length passed is always 320, whatever pcm.length is.
        return uniVadProcess(this.handle, pcm, 320);
    }

    public void release() {
        // A second release must not free the handle again.
        if (isInit) uniVadFree(handle);
        isInit = false;
    }//end release()

    public void reset() {
        uniVadReset(handle);
    }//end reset()

    public boolean isInit() {
        return isInit;
    }
}
