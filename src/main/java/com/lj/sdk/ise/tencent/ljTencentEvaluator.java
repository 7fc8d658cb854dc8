/*
 * Runs one oral evaluation per start with a shared evaluation object. startEvalute builds the
 * parameters from the request JSON, opens the recording file and starts recording. A per-start
 * Session then writes each audio piece and, on the last one, closes the file and reports the
 * result as JSON. The start callback reports begin or failure. endEvalute and onDestroy stop a
 * running recording through mStopCallback, which only logs.
 */
package com.lj.sdk.ise.tencent;

import android.util.Log;

import com.google.gson.Gson;
import com.lj.ljshell.LJApplication;
import com.lj.sdk.ise.ljLanguageEvaluatorBase;
import com.tencent.taisdk.TAIError;
import com.tencent.taisdk.TAIOralEvaluation;
import com.tencent.taisdk.TAIOralEvaluationCallback;
import com.tencent.taisdk.TAIOralEvaluationData;
import com.tencent.taisdk.TAIOralEvaluationListener;
import com.tencent.taisdk.TAIOralEvaluationParam;
import com.tencent.taisdk.TAIOralEvaluationRet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tencent backend; the evaluation object is static and created on the first start. The SDK hands the
 * recording over in pieces of 16 kHz mono 16-bit PCM, which are written to the audio path; each start
 * has its own file, closed when its result comes.
 */
public class ljTencentEvaluator extends ljLanguageEvaluatorBase {

	/**
	 * Static, so all instances share it; onDestroy on any instance nulls it, and the next start
	 * creates a new one.
	 */
	private static TAIOralEvaluation mOral;
	/**
	 * The latest start's session, kept so onDestroy can close its file.
	 */
	private Session mSession;

	public ljTencentEvaluator() {
		this.isEvaluteReady = true;
	}

	@Override
	public void onDestroy() {
		if (mOral != null) {
			if (mOral.isRecording()) {
				mOral.stopRecordAndEvaluation(mStopCallback);
			}
			mOral = null;
		}
		if (mSession != null) {
			mSession.closeAudio();
			mSession = null;
		}
	}

	@Override
	public int startEvalute(JSONObject jsonObject) {

		String type = "read_sentence";
		String text = "";
		String audio = "";
		String appId = "";
		String secretId = "";
		String secretKey = "";

		// 获得JSON 中的参数
		try {
			// All six reads share one try, so the first missing key stops the rest. For example, a
			// request without "audio" also leaves the app ID and both keys empty.
			this.language = jsonObject.getString("language");
			type = jsonObject.getString("type");
			text = jsonObject.getString("text");

			// 录音保存路径
			audio = jsonObject.getString("audio");

			appId = jsonObject.getString("appsign");
			secretId = jsonObject.getString("secretId");
			secretKey = jsonObject.getString("secertKey");
		} catch (JSONException e) {

		}

		TAIOralEvaluationParam param = new TAIOralEvaluationParam();
		param.context = LJApplication.CurrentActivity;
		param.appId = appId;
		param.secretId = secretId;
		param.secretKey = secretKey;
		// A fresh random session ID for every start.
		param.sessionId = UUID.randomUUID().toString();
		param.refText = text;
		// Any language but zh_cn, an empty one included, uses the English server.
		param.serverType = "zh_cn".equals(this.language) ? TAIOralEvaluationParam.SERVER_TYPE_CHINESE
				: TAIOralEvaluationParam.SERVER_TYPE_ENGLISH;
		if ("read_word".equals(type)) {
			param.evalMode = TAIOralEvaluationParam.EVAL_MODE_WORD;
		} else if ("read_chapter".equals(type)) {
			param.evalMode = TAIOralEvaluationParam.EVAL_MODE_PARAGRAPH;
		} else {
			// Any other type, or none, is scored as a sentence.
			param.evalMode = TAIOralEvaluationParam.EVAL_MODE_SENTENCE;
		}

		final Session session = new Session(audio.length() > 0 ? audio : tmpAudioPath("tencent/ise.pcm"));
		// The file is opened before recording starts, so a path that cannot be opened fails at
		// once with a -1 report and nothing recorded.
		session.mAudioOut = openAudioFile(session.audioFile);
		if (session.mAudioOut == null) {
			reportCode(-1);
			return -1;
		}
		mSession = session;

		if (mOral == null) {
			mOral = new TAIOralEvaluation();
		}
		// The listener is replaced on each start, so pieces from then on go to the new session's
		// file.
		mOral.setListener(session);
		mOral.startRecordAndEvaluation(param, new TAIOralEvaluationCallback() {
			@Override
			public void onResult(TAIError error) {
				if (error.code == 0) {
					reportCode(0);
				} else {
					Log.e("ljTencentEvaluator", "Fail to start: " + error.code + " " + error.desc);
					// A failed start closes the file here, since the session closes it only in its
					// data events.
					session.closeAudio();
					reportCode(-1);
				}
			}
		});

		// Returns 0 once the start is requested; its outcome arrives through the callback above.
		return 0;
	}

	/** One start's listener and the file its recording is written to. */
	private class Session implements TAIOralEvaluationListener {

		private final String audioFile;
		private FileOutputStream mAudioOut;

		Session(String audioFile) {
			this.audioFile = audioFile;
		}

		void closeAudio() {
			closeAudioFile(mAudioOut, audioFile);
			mAudioOut = null;
		}

		@Override
		public void onEvaluationData(TAIOralEvaluationData data, TAIOralEvaluationRet result, TAIError error) {
			// An error on any piece closes the file and reports -1, and that piece's audio is not
			// written.
			if (error.code != 0) {
				Log.e("ljTencentEvaluator", "Error " + error.code + ": " + error.desc);
				closeAudio();
				reportCode(-1);
				return;
			}

			try {
				if (mAudioOut != null) {
					mAudioOut.write(data.audio);
				}
			} catch (IOException e) {
				Log.e("ljTencentEvaluator", "Fail to write " + audioFile + ": " + e);
			}

			// The last piece comes with the result.
			if (data.bEnd) {
				closeAudio();
				// Result type 3; Gson serialises the result object field by field.
				reportResult(new Gson().toJson(result), 3, audioFile, "pcm");
			}
		}

		@Override
		public void onEndOfSpeech() {
			reportCode(0, 1);
		}

		/**
		 * Integer division truncates: 60 becomes 50 and 119 becomes 99.
		 */
		@Override
		public void onVolumeChanged(int volume) {
			// The SDK's volume runs 0..120; reported as a percentage.
			reportVolume(volume * 100 / 120);
		}
	}

	private TAIOralEvaluationCallback mStopCallback = new TAIOralEvaluationCallback() {
		@Override
		public void onResult(TAIError error) {
			// A failed stop is only logged; the engine gets no report from here.
			if (error.code != 0) {
				Log.e("ljTencentEvaluator", "Fail to stop: " + error.code + " " + error.desc);
			}
		}
	};

	@Override
	public int endEvalute() {

		if (mOral == null) {
			return 0;
		}

		if (mOral.isRecording()) {
			mOral.stopRecordAndEvaluation(mStopCallback);
		}

		return 0;
	}
}
