// Stand-in for Chivox's com.chivox.core.OnCreateProcessListener (the answer to CoreService.initCore).
package com.chivox.core;

import com.chivox.cube.util.constant.ErrorCode;

public interface OnCreateProcessListener
{
	void onError(int createId, ErrorCode.ErrorMsg errorMsg);

	void onCompletion(int createId, Engine engine);
}
