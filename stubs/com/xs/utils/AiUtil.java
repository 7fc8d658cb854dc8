// Stand-in for SingSound SDK's com.xs.utils.AiUtil (megabytesAvailable: free space where the offline resources go).
package com.xs.utils;

import android.os.Environment;
import android.os.StatFs;

public class AiUtil
{
	/** Free megabytes on external storage when it is mounted (the resources go to the app's external files
	 * folder then), else on the data partition (the app's files folder). */
	public static long megabytesAvailable()
	{
		String path = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? Environment.getExternalStorageDirectory().getPath() : Environment.getDataDirectory().getPath();
		return new StatFs(path).getAvailableBytes() / (1024 * 1024);
	}
}
