// Stand-in for SingSound SDK's result listener (the engine's events, delivered on the main thread).
package com.xs.impl;

import org.json.JSONObject;

public interface ResultListener
{
	void onBegin();

	/** volume 0..100 */
	void onUpdateVolume(int volume);

	/** The recording has ended. */
	void onRecordStop();

	void onResult(JSONObject result);

	void onError(int code, String msg);
}
