// Stand-in for iFlytek's com.iflytek.cloud.SpeechEvaluator (cloud speech evaluation, not served): it records
// through the platform's AudioRecord (16 kHz mono 16-bit) until stopEvaluating, reports begin of speech, volume
// (0..30) and end of speech, writes the recording as WAV at ise_audio_path and answers a result document built
// from its input (category, language, text, audio length). It scores nothing.
package com.iflytek.cloud;


import android.content.Context;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import speechstub.Pcm;

public class SpeechEvaluator
{
	private static final int RATE = 16000;

	private final Map<String, String> m_params = new HashMap<String, String>();
	private Handler m_handler;
	private volatile boolean m_bEvaluating = false;
	private volatile boolean m_bStop = false;
	// destroy cancels: nothing more reaches the listener
	private volatile boolean m_bDestroyed = false;

	/** Null until SpeechUtility.createUtility has been called, as with the SDK. */
	public static SpeechEvaluator createEvaluator(Context context, Object initListener)
	{
		return SpeechUtility.getUtility() == null ? null : new SpeechEvaluator();
	}

	public boolean setParameter(String key, String value)
	{
		m_params.put(key, value);
		return true;
	}

	public int startEvaluating(final String text, String params, final EvaluatorListener listener)
	{
		m_handler = new Handler(Looper.getMainLooper());
		m_bStop = false;
		m_bEvaluating = true;
		final Map<String, String> p = new HashMap<String, String>(m_params);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				evaluate(text, p, listener);
				m_bEvaluating = false;
			}
		}, "SpeechEvaluator").start();
		return 0;
	}

	public boolean isEvaluating()
	{
		return m_bEvaluating;
	}

	public void stopEvaluating()
	{
		m_bStop = true;
	}

	public boolean destroy()
	{
		m_bStop = true;
		m_bDestroyed = true;
		if (m_handler != null)
			m_handler.removeCallbacksAndMessages(null);
		return true;
	}

	private void evaluate(String text, Map<String, String> p, final EvaluatorListener listener)
	{
		AudioRecord rec = Pcm.startMic();
		if (rec == null)
		{
			error(listener, 20006, "recorder could not be opened");
			return;
		}
		final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		post(new Runnable() { public void run() { listener.onBeginOfSpeech(); } });
		int failed = Pcm.read(rec, () -> m_bStop, (buf, n) ->
		{
			pcm.write(buf, 0, n);
			final int volume = (int) Math.min(30, Pcm.rms(buf, n) * 30 / 32768 * 2);
			final byte[] data = java.util.Arrays.copyOf(buf, n);
			post(new Runnable() { public void run() { listener.onVolumeChanged(volume, data); } });
		});
		if (failed < 0)
		{
			error(listener, 20006, "recording failed: " + failed);
			return;
		}
		post(new Runnable() { public void run() { listener.onEndOfSpeech(); } });

		String path = p.get("ise_audio_path");
		byte[] audio = pcm.toByteArray();
		if (path != null)
		{
			try
			{
				Pcm.writeWav(new File(path), audio);
			}
			catch (IOException e)
			{
				error(listener, 10102, "cannot write " + path + ": " + e.getMessage());
				return;
			}
		}
		String doc = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<xml_result category=\"" + xml(p.get("category"))
				+ "\" language=\"" + xml(p.get("language")) + "\" duration_ms=\"" + audio.length * 1000L / (RATE * 2)
				+ "\"><text>" + xml(text) + "</text></xml_result>";
		final EvaluatorResult result = new EvaluatorResult(doc);
		post(new Runnable() { public void run() { listener.onResult(result, true); } });
	}

	private void error(final EvaluatorListener listener, int code, String description)
	{
		final SpeechError e = new SpeechError(code, description);
		post(new Runnable() { public void run() { listener.onError(e); } });
	}

	private void post(Runnable r)
	{
		if (!m_bDestroyed)
			m_handler.post(r);
	}



	private static String xml(String s)
	{
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
