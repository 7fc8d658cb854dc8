// Stand-in for Tencent's oral-evaluation SDK com.tencent.taisdk.TAIOralEvaluation (cloud evaluation, not served):
// it records through the platform's AudioRecord (16 kHz mono 16-bit) until stopped, hands the PCM on in pieces with
// the volume (0..120), tells the end of speech when recording stops and answers a result built from its input. It
// scores nothing.
package com.tencent.taisdk;


import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import speechstub.Pcm;

public class TAIOralEvaluation
{
	private static final int RATE = 16000;

	private TAIOralEvaluationListener m_listener;
	// the last started session's flags: a stop reaches that session only
	private volatile AtomicBoolean m_bRecording = new AtomicBoolean(false);
	private volatile AtomicBoolean m_bStop = new AtomicBoolean(false);

	public void setListener(TAIOralEvaluationListener listener)
	{
		m_listener = listener;
	}

	public boolean isRecording()
	{
		return m_bRecording.get();
	}

	public void startRecordAndEvaluation(final TAIOralEvaluationParam param, final TAIOralEvaluationCallback callback)
	{
		final TAIOralEvaluationListener listener = m_listener;
		final AudioRecord rec = Pcm.startMic();
		if (rec == null)
		{
			post(new Runnable() { public void run() { callback.onResult(new TAIError(2, "recorder could not be opened")); } });
			return;
		}
		final AtomicBoolean recording = m_bRecording = new AtomicBoolean(true);
		final AtomicBoolean stop = m_bStop = new AtomicBoolean(false);
		post(new Runnable() { public void run() { callback.onResult(new TAIError(0, "")); } });
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					record(rec, param, listener, stop);
				}
				finally
				{
					recording.set(false);
				}
			}
		}, "TAIOralEvaluation").start();
	}

	public void stopRecordAndEvaluation(final TAIOralEvaluationCallback callback)
	{
		m_bStop.set(true);
		post(new Runnable() { public void run() { callback.onResult(new TAIError(0, "")); } });
	}

	private void record(AudioRecord rec, TAIOralEvaluationParam param, final TAIOralEvaluationListener listener,
			AtomicBoolean stop)
	{
		final long[] bytes = {0};
		int failed = Pcm.read(rec, stop::get, (buf, n) ->
		{
			bytes[0] += n;
			final TAIOralEvaluationData data = new TAIOralEvaluationData();
			data.audio = Arrays.copyOf(buf, n);
			final int volume = (int) Math.min(120, Math.round(Pcm.rms(buf, n) * 240 / 32768));
			post(new Runnable()
			{
				public void run()
				{
					listener.onVolumeChanged(volume);
					listener.onEvaluationData(data, null, new TAIError(0, ""));
				}
			});
		});
		if (failed < 0)
		{
			final TAIError error = new TAIError(3, "recording failed: " + failed);
			post(new Runnable() { public void run() { listener.onEvaluationData(null, null, error); } });
			return;
		}
		post(new Runnable() { public void run() { listener.onEndOfSpeech(); } });

		final TAIOralEvaluationData last = new TAIOralEvaluationData();
		last.bEnd = true;
		last.audio = new byte[0];
		final TAIOralEvaluationRet ret = new TAIOralEvaluationRet();
		ret.sessionId = param.sessionId;
		ret.refText = param.refText;
		ret.evalMode = param.evalMode;
		ret.serverType = param.serverType;
		ret.audioDuration = bytes[0] * 1000 / (RATE * 2);
		post(new Runnable() { public void run() { listener.onEvaluationData(last, ret, new TAIError(0, "")); } });
	}

	private static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}

}
