package com.altemex.edu.oraleval.sdk.sep15;

/**
 * One evaluation session as its caller sees it, made by OralEvalSDKFactory.start.
 */
public interface IOralEvalSDK {
	/**
	 * Ends the voice. Arbitrator then asks for the result of what was read until then, so a result
	 * still comes through the callback.
	 */
	void stop();

	void cancel();

	String getLog();

	void setNewOralEvalObject(boolean isNew);

	boolean isNewOralEvalObject();

	interface ICallback {
		/** the voice began to be read */
		void onStart(IOralEvalSDK sdk);

		/** 0..100, when the config asks for volume */
		void onVolume(IOralEvalSDK sdk, int volume);

		/** the result, once */
		void onStop(IOralEvalSDK sdk, String result, boolean isOffline, String mp3Url);

		/** after cancel(), no result */
		void onCancel();

		/** once */
		void onError(IOralEvalSDK sdk, SDKError error, OfflineSDKError offlineError);

		void onOpusData(IOralEvalSDK sdk, byte[] data, int offset, int len);
	}

	/**
	 * Outcomes of the offline engine and of preparing it. WRONG_TEXT, NO_DATA and NO_VOICE are the
	 * engine's own: a text it cannot evaluate, a missing voice packet, a stop with no voice at all.
	 */
	enum OfflineSDKError {
		/**
		 * Voice and HTTP errors reach onError with NOERROR. An offline error that is an SDKError
		 * rather than an engine outcome comes with UNKNOWN.
		 */
		NOERROR, WRONG_STATE, WRONG_MODEL, CANNT_WRITE_DIR, UNKNOWN, TIMEOUT, WRONG_TEXT, NO_DATA, NO_VOICE
	}
}
