// Stand-in for Tencent's oral-evaluation SDK com.tencent.taisdk.TAIOralEvaluationData (a piece of the recording:
// 16 kHz mono 16-bit PCM).
package com.tencent.taisdk;

public class TAIOralEvaluationData
{
	public boolean bEnd;
	public byte[] audio;
}
