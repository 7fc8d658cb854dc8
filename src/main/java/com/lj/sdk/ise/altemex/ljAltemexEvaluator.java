package com.lj.sdk.ise.altemex;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory;
import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;
import com.lj.ljshell.LJApplication;
import com.lj.sdk.ise.ljLanguageEvaluatorBase;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Altemex backend over OralEvalSDKFactory; the init JSON may name the evaluation server ("server",
 * "port") and ask for the offline engine ("offline").
 */
public class ljAltemexEvaluator extends ljLanguageEvaluatorBase {

	private IOralEvalSDK mSdk;
	private String audioFile = "";
	private boolean offline = false;

	@Override
	public boolean initEvalute(JSONObject jsonObject) {

		String server = jsonObject.optString("server");
		if (server.length() > 0) {
			OralEvalSDKFactory.initServerAndPort(server, jsonObject.optInt("port"));
		}

		// 离线引擎
		this.offline = jsonObject.optBoolean("offline");
		if (this.offline) {
			IOralEvalSDK.OfflineSDKError error = OralEvalSDKFactory.initOfflineSDK(
					LJApplication.CurrentActivity, null);
			if (error != IOralEvalSDK.OfflineSDKError.NOERROR) {
				return false;
			}
		}

		this.isEvaluteReady = true;
		reportInitResult(true);
		return true;
	}

	@Override
	public void onDestroy() {
		if (mSdk != null) {
			mSdk.cancel();
			mSdk = null;
		}
	}

	@Override
	public int startEvalute(JSONObject jsonObject) {

		this.language = jsonObject.optString("language");
		String text = jsonObject.optString("text");

		// 评测音频文件，为空时录音
		this.audioFile = jsonObject.optString("audio");

		OralEvalSDKFactory.StartConfig config;
		try {
			if (this.audioFile.length() > 0) {
				config = new OralEvalSDKFactory.StartConfig(text, this.audioFile);
			} else {
				config = new OralEvalSDKFactory.StartConfig(text);
			}
		} catch (IOException e) {
			reportCode(-1);
			return -1;
		}

		if (jsonObject.has("type")) {
			config.setServiceType(jsonObject.optString("type"));
		}
		// 语言：en 或 cn，离线引擎时离线评测
		for (OralEvalEnum mode : OralEvalEnum.values()) {
			if (this.language.equals(mode.getMode()) && mode.isOnline() != this.offline) {
				config.setOralEvalMode(mode);
			}
		}
		config.setVadEnable(jsonObject.optBoolean("vad"));

		mSdk = OralEvalSDKFactory.start(LJApplication.CurrentActivity, config, mCallback);
		return 0;
	} // End of startEvalute

	private IOralEvalSDK.ICallback mCallback = new IOralEvalSDK.ICallback() {

		@Override
		public void onStart(IOralEvalSDK sdk) {
			reportCode(0);
		}

		@Override
		public void onVolume(IOralEvalSDK sdk, int volume) {
			reportVolume(volume);
		}

		@Override
		public void onStop(IOralEvalSDK sdk, String result, boolean isOffline, String mp3Url) {
			reportCode(0, 1);
			// The recording kept by the server, or else the evaluated file.
			if (mp3Url != null && mp3Url.length() > 0) {
				reportResult(result, 1, mp3Url, "mp3");
			} else {
				reportResult(result, 1, audioFile, "pcm");
			}
		}

		@Override
		public void onCancel() {

		}

		@Override
		public void onError(IOralEvalSDK sdk, SDKError error,
				IOralEvalSDK.OfflineSDKError offlineError) {
			reportCode(-1);
		}

		@Override
		public void onOpusData(IOralEvalSDK sdk, byte[] data, int offset, int len) {

		}
	};

	@Override
	public int endEvalute() {

		if (mSdk != null) {
			mSdk.stop();
		}

		return 0;
	} // End of endEvalute
}
