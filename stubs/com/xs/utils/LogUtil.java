// Stand-in for SingSound SDK's com.xs.utils.LogUtil (its log calls; they go to android.util.Log).
package com.xs.utils;

import android.util.Log;

public class LogUtil
{
	public static void w(String tag, String msg)
	{
		Log.w(tag, msg);
	}

	public static void d(String tag, String msg)
	{
		Log.d(tag, msg);
	}
}
