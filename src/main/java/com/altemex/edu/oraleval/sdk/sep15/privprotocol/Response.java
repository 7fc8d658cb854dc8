package com.altemex.edu.oraleval.sdk.sep15.privprotocol;

import android.text.TextUtils;

/**
 * What the evaluation server answers besides the result.
 */
public class Response {
	static final String MP3_URL = "http://mp3.eval.service.example/_SID_.mp3";

	/**
	 * The server keeps the voice as mp3 under the session id it answers in its "session-id" header;
	 * null when it answered none.
	 */
	public static String getMp3URL(String sessionId) {
		if (TextUtils.isEmpty(sessionId))
			return null;
		// E.g. session id "abc" gives the path "/abc.mp3" on the mp3 host.
		return MP3_URL.replace("_SID_", sessionId);
	}
}
