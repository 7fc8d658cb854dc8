// Stand-in for Chivox's com.chivox.core.OnLaunchProcessListener (the events of one recording and evaluation).
package com.chivox.core;

import com.chivox.cube.output.JsonResult;
import com.chivox.cube.output.RecordFile;
import com.chivox.cube.util.constant.ErrorCode;

public interface OnLaunchProcessListener
{
	void onError(int launchId, ErrorCode.ErrorMsg errorMsg);

	void onBeforeLaunch(long beginTimestamp);

	void onRealTimeVolume(double vol);

	void onAfterLaunch(int launchId, JsonResult result, RecordFile recordFile);
}
