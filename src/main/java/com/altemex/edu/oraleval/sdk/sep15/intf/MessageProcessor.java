package com.altemex.edu.oraleval.sdk.sep15.intf;

import android.os.Message;

/**
 * Handles the messages of a handler made by ISDK.newHandler on the session thread.
 */
public interface MessageProcessor {
	/**
	 * Called on the session thread for each message sent to the handler, in the order sent.
	 */
	void handleMessage(Message msg);
}
