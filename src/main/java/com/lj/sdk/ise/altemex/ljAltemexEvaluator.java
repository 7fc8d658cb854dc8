package com.lj.sdk.ise.altemex;

import android.util.Log;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory;
import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;
import com.lj.ljshell.LJApplication;
import com.lj.sdk.ise.ljLanguageEvaluatorBase;

import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Altemex backend over OralEvalSDKFactory; the init JSON may name the evaluation server ("server",
 * "port") and ask for the offline engine ("offline"). The start JSON is the other backends': text,
 * language (en_us, zh_cn), type and audio, where the recording is saved as the SDK's Opus frames.
 */
public class ljAltemexEvaluator extends ljLanguageEvaluatorBase {

	private IOralEvalSDK mSdk;
	private boolean offline = false;

	@Override
	public boolean initEvalute(JSONObject jsonObject) {

		String server = jsonObject.optString("server");
		if (server.length() > 0) {
			// Set before any start; a missing "port" reads as 0.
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

		// 录音保存路径：SDK 交出的 Opus 帧（各带 2 字节长度）写入此文件
		Session session = new Session(jsonObject.optString("audio"));
		// Fails before the SDK starts, so no callback is left with an open file.
		if (!session.openAudio()) {
			reportCode(-1);
			return -1;
		}

		OralEvalSDKFactory.StartConfig config = new OralEvalSDKFactory.StartConfig(text);
		if (jsonObject.has("type")) {
			config.setServiceType(jsonObject.optString("type"));
		}
		// 语言：en_us 或 zh_cn（OralEvalEnum 的 en 或 cn），离线引擎时离线评测
		String mode = "zh_cn".equals(this.language) ? "cn" : "en";
		// Chooses the mode with the matching language whose online flag is the opposite of
		// offline. If several match, the last one wins; if none matches, the config keeps its
		// default.
		for (OralEvalEnum oralEvalMode : OralEvalEnum.values()) {
			if (mode.equals(oralEvalMode.getMode()) && oralEvalMode.isOnline() != this.offline) {
				config.setOralEvalMode(oralEvalMode);
			}
		}
		// A missing "vad" reads as false.
		config.setVadEnable(jsonObject.optBoolean("vad"));

		IOralEvalSDK sdk = OralEvalSDKFactory.start(LJApplication.CurrentActivity, config, session);
		// 上一次评测还未结束时 SDK 交回的是它，这次评测不会开始
		if (!sdk.isNewOralEvalObject()) {
			// Closes the file this start opened; mSdk still refers to the evaluation that is
			// running.
			session.closeAudio();
			reportCode(-1);
			return -1;
		}
		// Kept so that endEvalute and onDestroy can reach the running evaluation.
		mSdk = sdk;
		return 0;
	} // End of startEvalute

	/** One start's callbacks and the file its recording is saved to. */
	private class Session implements IOralEvalSDK.ICallback {

		private final String audioFile;
		private FileOutputStream mAudioOut;

		Session(String audioFile) {
			this.audioFile = audioFile;
		}

		/** An empty path saves nothing. */
		boolean openAudio() {
			if (audioFile.length() == 0) {
				return true;
			}
			mAudioOut = openAudioFile(audioFile);
			return mAudioOut != null;
		}

		/**
		 * synchronized with onOpusData, so a close never falls in the middle of a write. Once
		 * closed, later frames are dropped.
		 */
		synchronized void closeAudio() {
			closeAudioFile(mAudioOut, audioFile);
			mAudioOut = null;
		}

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
			closeAudio();
			// Status 1 (end of speech) is reported before the result.
			reportCode(0, 1);
			// The recording kept by the server, or else the saved Opus frames.
			if (mp3Url != null && mp3Url.length() > 0) {
				reportResult(result, 5, mp3Url, "mp3");
			} else {
				// audioFile is empty when the start named no audio path and nothing was saved.
				reportResult(result, 5, audioFile, "opus");
			}
		}

		@Override
		public void onCancel() {
			closeAudio();
		}

		@Override
		public void onError(IOralEvalSDK sdk, SDKError error,
				IOralEvalSDK.OfflineSDKError offlineError) {
			closeAudio();
			reportCode(-1);
		}

		@Override
		public synchronized void onOpusData(IOralEvalSDK sdk, byte[] data, int offset, int len) {
			try {
				if (mAudioOut != null) {
					mAudioOut.write(data, offset, len);
				}
			} catch (IOException e) {
				Log.e("ljAltemexEvaluator", "Fail to write " + audioFile + ": " + e);
			}
		}
	}

	@Override
	public int endEvalute() {

		if (mSdk != null) {
			// The result arrives later through Session.onStop.
			mSdk.stop();
		}

		return 0;
	} // End of endEvalute
}
