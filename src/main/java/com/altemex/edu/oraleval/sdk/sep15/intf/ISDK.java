package com.altemex.edu.oraleval.sdk.sep15.intf;

import android.content.Context;
import android.os.Handler;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory;

/**
 * The session as its handlers see it.
 */
public interface ISDK extends IOralEvalSDK {
	String getDeviceInfo();

	String getDeviceID();

	String getAppKey();

	/** the server set by OralEvalSDKFactory.initServerAndPort, or null */
	String getServer();

	int getPort();

	IOralEvalSDK.ICallback cb();

	OralEvalSDKFactory.StartConfig getCfg();

	Context get_cxt();

	/**
	 * The returned handler runs its messages on the session thread.
	 */
	Handler newHandler(String who, MessageProcessor processor);

	/**
	 * The session thread's handler. Arbitrator posts every event to it.
	 */
	Handler getWorkingHandler();

	/**
	 * Ends the session thread. Arbitrator.quit calls it last.
	 */
	void quit();

	void join();
}
