// Stand-in for iFlytek's com.iflytek.cloud.SpeechError (an error of the speech SDK: code and description).
package com.iflytek.cloud;

public class SpeechError extends Exception
{
	SpeechError(int code, String description)
	{
		super(code + " " + description);
	}
}
