// Stand-in for Tencent's oral-evaluation SDK com.tencent.taisdk.TAIOralEvaluationRet (the evaluation's answer,
// here built from its input: session, text, modes and audio length; no score).
package com.tencent.taisdk;

public class TAIOralEvaluationRet
{
	public String sessionId;
	public String refText;
	public int evalMode;
	public int serverType;
	public long audioDuration;
}
