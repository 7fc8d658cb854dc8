/*
 * Runs one speech evaluation per start. startEvalute reads the request JSON, picks a core type,
 * points the shared engine at cloud or on-device resources and a WAV path, and starts it. The
 * listener then forwards begin, volume, end of recording, result and errors as the base class's
 * reports. The engine is static, so all instances share it, and onDestroy on any instance deletes
 * it for all.
 */
package com.lj.sdk.ise.singsound;

import android.util.Log;

import com.constraint.OffLineSourceEnum;
import com.lj.ljshell.LJApplication;
import com.lj.sdk.ise.ljLanguageEvaluatorBase;
import com.xs.SingEngine;
import com.xs.ZipMD5Manager;
import com.xs.impl.ResultListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SingSound backend; the engine is static and created on the first start. A start with "offline" true
 * evaluates on the device, on resources unpacked from the asset zip through ZipMD5Manager.
 */
public class ljSingSoundEvaluator extends ljLanguageEvaluatorBase {

	/**
	 * Name of the asset zip unpacked for offline starts.
	 */
	public static String resourceZip = "ssound_offline.zip";

	private static SingEngine engine;

	protected boolean isOnline = true;
	protected String coretype = "en.sent.score";
	protected String evaText = "";
	private String audioFile = "";

	public ljSingSoundEvaluator() {
		// Ready from construction, since the engine is only created on the first start and the
		// inherited initEvalute just reports success.
		this.isEvaluteReady = true;
	}

	@Override
	public void onDestroy() {
		if (engine != null) {
			engine.delete();
			engine = null;
		}
	}

	@Override
	public int startEvalute(JSONObject jsonObject) {

		String type = "read_sentence";
		String audio = "";

		// 获得JSON 中的参数
		try {
			// The four reads share one try, so the first missing key stops the rest. For example,
			// a request without "type" keeps type "read_sentence", leaves evaText at its previous
			// value and leaves audio empty.
			this.language = jsonObject.getString("language");
			type = jsonObject.getString("type");
			this.evaText = jsonObject.getString("text");

			// 录音保存路径
			audio = jsonObject.getString("audio");
		} catch (JSONException e) {

		}
		this.isOnline = !jsonObject.optBoolean("offline", false);

		// Any other language and type pair keeps the previous core type.
		if ("en_us".equals(this.language) && "read_word".equals(type)) {
			this.coretype = "en.word.score";
		} else if ("en_us".equals(this.language) && "read_sentence".equals(type)) {
			this.coretype = "en.sent.score";
		} else if ("zh_cn".equals(this.language) && "read_word".equals(type)) {
			this.coretype = "cn.word.score";
		} else if ("zh_cn".equals(this.language)
				&& ("read_sentence".equals(type) || "read_chapter".equals(type))) {
			this.coretype = "cn.sent.score";
		}

		// With no audio path, the recording goes to one fixed temp file, so each such start
		// overwrites the last recording.
		this.audioFile = audio.length() > 0 ? audio : tmpAudioPath("singsound/ise.wav");

		if (engine == null) {
			engine = SingEngine.newInstance(LJApplication.CurrentActivity);
		}
		// The listener is set on every start because the static engine may last have been used by
		// another instance.
		engine.setListener(mResultListener);

		if (this.isOnline) {
			engine.setServerType(SingEngine.CLOUD);
		} else {
			File resDir = unZipNativeRes();
			if (resDir == null) {
				// unZipNativeRes has already sent the -1 report, so this returns without another
				// one.
				return -1;
			}
			engine.setServerType(SingEngine.NATIVE);
			engine.setOfflineResource(resDir, OffLineSourceEnum.SOURCE_BOTH);
		}
		engine.setWavPath(this.audioFile);

		try {
			JSONObject request = new JSONObject();
			request.put("coreType", this.coretype);
			request.put("refText", this.evaText);
			engine.start(request);
		} catch (JSONException e) {
			return -1;
		}

		return 0;
	}

	/**
	 * Unpacks the offline resources unless ZipMD5Manager finds them unchanged; null (after an error report)
	 * when there is too little room for them.
	 */
	private File unZipNativeRes() {
		// A one-element array, so the anonymous listener can set the flag. The flag is read right
		// after unzipResourceFile returns, so only an error reported by then counts.
		final boolean[] unzipFailed = { false };
		ZipMD5Manager manager = new ZipMD5Manager(LJApplication.CurrentActivity);
		manager.setOnUzipErrorListener(new ZipMD5Manager.OnUnzipError() {
			@Override
			public void unZipError() {
				Log.e("ljSingSoundEvaluator", "Too little free space to unpack " + resourceZip);
				unzipFailed[0] = true;
				reportCode(-1);
			}
		});
		File resDir = manager.unzipResourceFile(resourceZip, OffLineSourceEnum.SOURCE_BOTH,
				new ZipMD5Manager.DecErrorCallback() {
					@Override
					public void decErrorCallback(Exception e) {
						Log.e("ljSingSoundEvaluator", "Fail to unpack " + resourceZip + ": " + e);
					}
				});
		// A decoding error is only logged, so the directory is still returned in that case.
		return unzipFailed[0] ? null : resDir;
	}

	private ResultListener mResultListener = new ResultListener() {

		@Override
		public void onBegin() {
			reportCode(0);
		}

		@Override
		public void onUpdateVolume(int volume) {
			reportVolume(volume);
		}

		@Override
		public void onRecordStop() {
			reportCode(0, 1);
		}

		@Override
		public void onResult(JSONObject result) {
			// Result type 4 with the WAV path chosen by the latest start.
			reportResult(result.toString(), 4, audioFile, "wav");
		}

		@Override
		public void onError(int code, String msg) {
			Log.e("ljSingSoundEvaluator", "Error " + code + ": " + msg);
			reportCode(-1);
		}
	};

	@Override
	public int endEvalute() {

		if (engine == null) {
			return 0;
		}

		// Stops only while recording; otherwise ending does nothing, and 0 is returned either way.
		if (engine.isRecording()) {
			engine.stop();
		}

		return 0;
	}
}
