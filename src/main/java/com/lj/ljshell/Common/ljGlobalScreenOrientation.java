/*
 * Keeps one screen orientation listener tied to the latest activity passed to init and reports its
 * screen angle, or 0 before any init with a non-null activity.
 */
package com.lj.ljshell.Common;

import android.app.Activity;
import android.util.Log;

public class ljGlobalScreenOrientation {
    private static ljGlobalScreenOrientation mInstance;
    private ljScreenOrientationListener mListener = null;
    public static ljGlobalScreenOrientation getInstance() {
        if( mInstance == null ) {
            mInstance = new ljGlobalScreenOrientation();
        }
        return mInstance;
    }

    private ljGlobalScreenOrientation() { }

    public void init(Activity activity) {
        if( activity == null ) return;
        // Each init builds a new listener; an earlier one is disabled first.
        if( mListener != null ) mListener.disable();
        mListener = new ljScreenOrientationListener(activity);
        // When detection is unavailable, the listener is still kept but left disabled, and
        // getScreenDegree still asks it for the angle.
        if( mListener.canDetectOrientation() ) {
            mListener.enable();
        } else {
            Log.e("ljGlobalScreenOrientation","can't detect orientation");
        }
    }

    public int getScreenDegree() {
        if( mListener == null ) return 0;

        return mListener.getScreenDegree();
    }
}
