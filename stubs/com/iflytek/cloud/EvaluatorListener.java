// Stand-in for iFlytek's com.iflytek.cloud.EvaluatorListener (the evaluation's events, delivered on the main thread).
package com.iflytek.cloud;

import android.os.Bundle;

public interface EvaluatorListener
{
	void onResult(EvaluatorResult result, boolean isLast);

	void onError(SpeechError error);

	void onBeginOfSpeech();

	void onEndOfSpeech();

	/** volume 0..30 */
	void onVolumeChanged(int volume, byte[] data);

	void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
