/*
 * Scores speech through the iFlytek SDK using one static SpeechEvaluator that the first
 * startEvalute creates. Each start sets parameters for the requested language, category and audio
 * path, then begins evaluating. The shared listener turns SDK events into base-class reports,
 * sending the final result with the WAV path that was used.
 */
package com.lj.sdk.ise.iflytek;

import android.os.Bundle;

import com.iflytek.cloud.EvaluatorListener;
import com.iflytek.cloud.EvaluatorResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechEvaluator;
import com.iflytek.cloud.SpeechUtility;
import com.lj.ljshell.LJApplication;
import com.lj.ljshell.ljshell;
import com.lj.sdk.ise.ljLanguageEvaluatorBase;

import org.json.JSONException;
import org.json.JSONObject;

public class ljIflytekEvaluator extends ljLanguageEvaluatorBase {

	/**
	 * Static and created once: the app id is registered only on the call that creates it, so
	 * appsign values in later calls have no effect until onDestroy clears it.
	 */
	private static SpeechEvaluator mIse;
	private String audioFile = "";

	public ljIflytekEvaluator() {
		this.isEvaluteReady = true;
	}

	@Override
	public void onDestroy() {
		if (mIse != null) {
			mIse.destroy();
			mIse = null;
		}
	}

	@Override
	public int startEvalute(JSONObject jsonObject) {

		String type = "read_sentence";
		String text = "";
		String appId = "";

		// 获得JSON 中的参数
		try {
			// Stops at the first missing key, so the fields after it keep their defaults or
			// earlier values; "audio" is optional and empty when missing.
			this.language = jsonObject.getString("language");
			type = jsonObject.getString("type");
			text = jsonObject.getString("text");

			// 录音保存路径
			this.audioFile = jsonObject.optString("audio");

			appId = jsonObject.getString("appsign");
		} catch (JSONException e) {

		}

		if (mIse == null) {
			SpeechUtility.createUtility(LJApplication.CurrentActivity, "appid="
					+ appId);
			mIse = SpeechEvaluator.createEvaluator(
					LJApplication.CurrentActivity, null);
		}

		// Still null when evaluator creation failed; -1 tells the caller the start failed.
		if (mIse == null) {

			return -1;
		}

		setParams(this.language, type, this.audioFile);
		mIse.startEvaluating(text, null, mEvaluatorListener);

		return 0;
	} // End of startEvalute

	private EvaluatorListener mEvaluatorListener = new EvaluatorListener() {

		@Override
		public void onResult(EvaluatorResult result, boolean isLast) {
			// Only the last chunk is reported, so earlier partial results are dropped.
			if (isLast) {

				reportResult(result.getResultString(), 2, audioFile, "wav");
			}
		}

		@Override
		public void onError(SpeechError error) {

			reportCode(-1);
		}

		@Override
		public void onBeginOfSpeech() {

			reportCode(0);
		}

		@Override
		public void onEndOfSpeech() {
			reportCode(0, 1);
		}

		@Override
		public void onVolumeChanged(int volume, byte[] data) {
			// Scales the SDK volume by integer arithmetic. For example, 15 becomes 50 and 30
			// becomes 100.
			reportVolume(volume * 100 / 30);
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

		}

	};

	private void setParams(String language, String category, String audioPath) {

		mIse.setParameter("language", language);
		mIse.setParameter("category", category);
		mIse.setParameter("text_encoding", "utf-8");
		mIse.setParameter("vad_bos", "5000");
		mIse.setParameter("vad_eos", "1800");
		mIse.setParameter("speech_timeout", "-1");
		mIse.setParameter("result_level", "complete");
		mIse.setParameter("audio_format", "wav");

		// A caller-supplied path wins, and audioFile already holds it from startEvalute.
		if (audioPath != null && audioPath.length() > 0) {

			mIse.setParameter("ise_audio_path", audioPath);

			return;
		}

		// Default path example: SD root "/mnt/sdcard", doc root "D" and scheme "S" give
		// "/mnt/sdcard/D/S/tmp/msc/ise.wav".
		String SDCardPath = ljshell.getSDCardPath();

		if (SDCardPath == null || SDCardPath.isEmpty() == true) {
			SDCardPath = "/mnt/sdcard";
		}

		String appTempPath = SDCardPath + "/" + ljshell.getAppDocRootName()
				+ "/" + ljshell.getAppSchemeName() + "/tmp";

		// The result names the file actually recorded.
		audioFile = appTempPath + "/msc/ise.wav";
		mIse.setParameter("ise_audio_path", audioFile);
	}

	@Override
	public int endEvalute() {

		if (mIse == null) {
			return 0;
		}

		// Stops only an evaluation in progress, so calling this when idle does nothing.
		if (mIse.isEvaluating()) {
			mIse.stopEvaluating();
		}

		return 0;
	} // End of endEvalute
}
