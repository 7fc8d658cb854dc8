/*
 * Tracks the device's rotation from the orientation sensor for callers that poll
 * getScreenDegree().
 */
package com.lj.ljshell.Common;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Keeps the latest device angle, in degrees, that the orientation sensor reported.
 */
public class ljScreenOrientationListener extends OrientationEventListener {
    private int mScreenDegree = 0;

    public ljScreenOrientationListener(Context context) {
        super(context);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // Unknown, typically with the device lying flat, keeps the last angle; the starting value
        // is 0.
        if( orientation == OrientationEventListener.ORIENTATION_UNKNOWN ) return;
        mScreenDegree = orientation;
    }

    public int getScreenDegree() {
        return mScreenDegree;
    }
}
