// Stand-in for Tencent's oral-evaluation SDK com.tencent.taisdk.TAIOralEvaluationCallback (answer to start/stop).
package com.tencent.taisdk;

public interface TAIOralEvaluationCallback
{
	void onResult(TAIError error);
}
