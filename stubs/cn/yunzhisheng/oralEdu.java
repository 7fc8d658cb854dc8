// Stand-in for the offline scoring engine (cn.yunzhisheng.oralEdu, native in the real SDK): checks the model
// that initOfflineSDK extracted and answers from its input: the text, the amount and the level of the voice.
package cn.yunzhisheng;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class oralEdu {
	/** the model file in the model zip and its first line */
	private static final String MODEL_FILE = "usc.model";
	private static final String MODEL_MAGIC = "usc oralEdu model 1";

	static final int NOERROR = 0, WRONG_STATE = -1, WRONG_MODEL = -2, WRONG_TEXT = -3, NO_DATA = -4, NO_VOICE = -5;

	private static boolean s_init;
	private static boolean s_running;
	private static String s_result;
	private static String s_text, s_language, s_mode;
	private static long s_samples;
	private static double s_sumSquares;

	public static synchronized int init(String dir, short option) {
		s_init = false;
		try (BufferedReader r = new BufferedReader(new FileReader(new File(dir, MODEL_FILE)))) {
			if (!MODEL_MAGIC.equals(r.readLine()))
				return WRONG_MODEL;
		} catch (IOException e) {
			return WRONG_MODEL;
		}
		s_init = true;
		return NOERROR;
	}

	/** text is the oral text: JSON with DisplayText and Language, or the plain text */
	public static synchronized int start(String mode, String text, String dir) {
		if (!s_init || s_running)
			return WRONG_STATE;
		if (text == null || text.trim().isEmpty())
			return WRONG_TEXT;
		s_text = text;
		s_language = null;
		if (text.startsWith("{")) {
			try {
				JSONObject o = new JSONObject(text);
				s_text = o.optString("DisplayText");
				s_language = o.optString("Language", null);
			} catch (JSONException e) {
				return WRONG_TEXT;
			}
			if (s_text.trim().isEmpty())
				return WRONG_TEXT;
		}
		s_mode = mode;
		s_samples = 0;
		s_sumSquares = 0;
		s_result = null;
		s_running = true;
		return NOERROR;
	}

	/** data: 16 kHz mono 16-bit little-endian PCM */
	public static synchronized int recognize(byte[] data, int len) {
		if (!s_running)
			return WRONG_STATE;
		if (data == null)
			return NO_DATA;
		for (int i = 0; i + 1 < len; i += 2) {
			int s = (short) ((data[i] & 0xFF) | (data[i + 1] << 8));
			s_sumSquares += (double) s * s;
			s_samples++;
		}
		return NOERROR;
	}

	public static synchronized int stop() {
		if (!s_running)
			return WRONG_STATE;
		s_running = false;
		if (s_samples == 0)
			return NO_VOICE;
		double rms = Math.sqrt(s_sumSquares / s_samples);
		int volume = (int) Math.max(0, Math.min(100, Math.round((20 * Math.log10(Math.max(rms, 1) / 32768.0) + 60) * 100 / 60)));
		try {
			JSONObject o = new JSONObject();
			o.put("text", s_text);
			o.put("language", s_language);
			o.put("mode", s_mode);
			o.put("words", s_text.trim().split("\\s+").length);
			o.put("duration", s_samples / 16);
			o.put("volume", volume);
			s_result = o.toString();
		} catch (JSONException e) {
			return WRONG_TEXT;
		}
		return NOERROR;
	}

	public static synchronized String getResult() {
		return s_result;
	}

	public static synchronized void release() {
		s_init = false;
		s_running = false;
	}

	public static IOralEvalSDK.OfflineSDKError getError(int code) {
		switch (code) {
		case NOERROR:
			return IOralEvalSDK.OfflineSDKError.NOERROR;
		case WRONG_STATE:
			return IOralEvalSDK.OfflineSDKError.WRONG_STATE;
		case WRONG_MODEL:
			return IOralEvalSDK.OfflineSDKError.WRONG_MODEL;
		case WRONG_TEXT:
			return IOralEvalSDK.OfflineSDKError.WRONG_TEXT;
		case NO_DATA:
			return IOralEvalSDK.OfflineSDKError.NO_DATA;
		case NO_VOICE:
			return IOralEvalSDK.OfflineSDKError.NO_VOICE;
		default:
			return IOralEvalSDK.OfflineSDKError.UNKNOWN;
		}
	}
}
