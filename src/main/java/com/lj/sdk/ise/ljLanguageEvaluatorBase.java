package com.lj.sdk.ise;

import android.util.Log;

import com.lj.ljshell.ljshell;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base of the evaluator backends. Every event goes to the engine as one JSON through
 * SendJavaReturnBuf(2000, ...): code (0 ok, -1 error), status (0 begin, 1 end of speech,
 * 2 volume, 3 result, 100 init result), company, and per event volume, or result, resulttype,
 * audio and audioformat.
 */
public abstract class ljLanguageEvaluatorBase {

	public static final int STATUS_BEGIN = 0;
	public static final int STATUS_VOLUME = 2;
	public static final int STATUS_RESULT = 3;
	public static final int STATUS_INIT = 100;

	/**
	 * Sent with every report; -1 until the owner sets it.
	 */
	public int company = -1;
	protected String language = "";
	protected boolean isEvaluteReady = false;

	/** A backend with nothing to set up reports success at once. */
	public boolean initEvalute(JSONObject jsonObject) {
		reportInitResult(true);
		return true;
	}

	public boolean isEvaluteReady() {
		return isEvaluteReady;
	}

	public abstract int startEvalute(JSONObject jsonObject);

	public abstract int endEvalute();

	public abstract void onDestroy();

	public void reportInitResult(boolean success) {
		JSONObject json = newReport(success ? 0 : -1, STATUS_INIT);
		// Init reports always carry result 0; code holds the outcome.
		put(json, "result", 0);
		send(json);
	}

	protected void reportCode(int code) {
		reportCode(code, STATUS_BEGIN);
	}

	/**
	 * Status 1 (end of speech) has no constant of its own; callers pass it directly.
	 */
	protected void reportCode(int code, int status) {
		send(newReport(code, status));
	}

	protected void reportVolume(int volume) {
		JSONObject json = newReport(0, STATUS_VOLUME);
		put(json, "volume", volume);
		send(json);
	}

	protected void reportResult(String result, int type, String audioPath, String audioFormat) {
		JSONObject json = newReport(0, STATUS_RESULT);
		put(json, "result", result);
		put(json, "resulttype", type);
		put(json, "audio", audioPath);
		put(json, "audioformat", audioFormat);
		send(json);
	}

	/** Where a recording goes when the start names no audio path: name under the app's tmp folder. */
	protected static String tmpAudioPath(String name) {
		String SDCardPath = ljshell.getSDCardPath();

		if (SDCardPath == null || SDCardPath.isEmpty() == true) {
			SDCardPath = "/mnt/sdcard";
		}

		// For example, name "tencent/ise.pcm" lands under
		// <sd>/<docroot>/<scheme>/tmp/tencent/ise.pcm.
		return SDCardPath + "/" + ljshell.getAppDocRootName() + "/"
				+ ljshell.getAppSchemeName() + "/tmp/" + name;
	}

	/** Opens the file a recording is written to, making its folder; null when it cannot be opened. */
	protected static FileOutputStream openAudioFile(String path) {
		try {
			File file = new File(path);
			// A bare file name has no parent, so no folder is made.
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			// Truncates an existing file, so a start overwrites the last recording at the same
			// path.
			return new FileOutputStream(file);
		} catch (IOException e) {
			Log.e("ljLanguageEvaluatorBase", "Fail to open " + path + ": " + e);
			return null;
		}
	}

	/** Closes a file from openAudioFile; null is nothing to close. */
	protected static void closeAudioFile(FileOutputStream out, String path) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				Log.e("ljLanguageEvaluatorBase", "Fail to close " + path + ": " + e);
			}
		}
	}

	private JSONObject newReport(int code, int status) {
		JSONObject json = new JSONObject();
		put(json, "code", code);
		put(json, "status", status);
		put(json, "company", company);
		return json;
	}

	private static void put(JSONObject json, String key, Object value) {
		try {
			// A failed put is logged and the key left out; the report is still sent.
			json.put(key, value);
		} catch (Exception e) {
			Log.e("ljLanguageEvaluatorBase", "Fail to put " + key + ": " + e);
		}
	}

	private static void send(JSONObject json) {
		try {
			byte[] jsonBuf = json.toString().getBytes("UTF8");
			// Every report goes out under 2000; the engine tells events apart by status.
			Cocos2dxHelper.SendJavaReturnBuf(2000, 0, 0, 0, jsonBuf.length, jsonBuf);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
