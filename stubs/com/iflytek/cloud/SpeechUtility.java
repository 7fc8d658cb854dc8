// Stand-in for iFlytek's com.iflytek.cloud.SpeechUtility (the cloud speech SDK's set-up call; the SDK is not served).
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility
{
	private static SpeechUtility s_utility;

	/** Lets the evaluators be created after it; the parameters ("appid=…") are not checked. */
	public static synchronized SpeechUtility createUtility(Context context, String params)
	{
		s_utility = new SpeechUtility();
		return s_utility;
	}

	static synchronized SpeechUtility getUtility()
	{
		return s_utility;
	}
}
