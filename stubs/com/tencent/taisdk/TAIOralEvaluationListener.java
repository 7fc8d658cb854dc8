// Stand-in for Tencent's oral-evaluation SDK com.tencent.taisdk.TAIOralEvaluationListener (the evaluation's
// events, delivered on the main thread).
package com.tencent.taisdk;

public interface TAIOralEvaluationListener
{
	/** One piece of the recording; with data.bEnd the last one, together with the result. */
	void onEvaluationData(TAIOralEvaluationData data, TAIOralEvaluationRet result, TAIError error);

	void onEndOfSpeech();

	/** volume 0..120 */
	void onVolumeChanged(int volume);
}
