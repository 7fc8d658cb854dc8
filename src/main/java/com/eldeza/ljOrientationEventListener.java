package com.eldeza;

import android.content.Context;
import android.view.OrientationEventListener;

public class ljOrientationEventListener extends OrientationEventListener
{
	public ljOrientationEventListener(Context context) {
		super(context);	
	}
	
	public ljOrientationEventListener(Context context, int rate) {
		super(context, rate);
	}
	
	/**
	 * Read directly by eldeza when a picture is saved; the value is always one of 0, 90, 180 or
	 * 270.
	 */
	public int		mOrientation;

	@Override
	public void onOrientationChanged(int orientation) {
		// Readings falling outside the four bands keep the last band.
		if(orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
		int	nNewOrientation	= mOrientation;
		// Maps device tilt to a picture rotation offset by 90 degrees. Near 0 gives 90, near 90
		// gives 180, near 180 gives 270 and near 270 gives 0. Each band
		// has a 10 degree dead zone on each side.
		if (orientation > 350 || orientation < 10)
        {
            nNewOrientation = 90;
        }
        else if (orientation > 80 && orientation < 100)
        {
            nNewOrientation = 180;
        }
        else if (orientation > 170 && orientation < 190)
        {
            nNewOrientation = 270;
        }
        else if (orientation > 260 && orientation < 280)
        {
            nNewOrientation = 0;
        }
		if (nNewOrientation != mOrientation)
        {
        	mOrientation = nNewOrientation;
        }
	}
}
