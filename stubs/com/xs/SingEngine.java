// Stand-in for SingSound's evaluation engine com.xs.SingEngine (not served): cloud or native (offline) mode; it
// records through the platform's AudioRecord (16 kHz mono 16-bit) until stop, reports begin, volume (0..100) and
// the end of the recording, writes it as WAV at the wav path and answers a result built from its input (core type,
// text, mode, audio length). It scores nothing, and refuses native evaluation when a resource file is missing.
package com.xs;


import android.content.Context;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import com.constraint.OffLineSourceEnum;
import com.constraint.ZipMD5Entity;
import com.xs.impl.ResultListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;

import speechstub.Pcm;

public class SingEngine
{
	public static final String CLOUD = "cloud";
	public static final String NATIVE = "native";
	private static final int RATE = 16000;

	private ResultListener m_listener;
	private String m_strServerType = CLOUD;
	private File m_resourceDir;
	private OffLineSourceEnum m_resourceKind;
	private String m_strWavPath;
	private volatile boolean m_bRecording = false;
	private volatile boolean m_bStop = false;

	public static SingEngine newInstance(Context context)
	{
		return new SingEngine();
	}

	public void setListener(ResultListener listener)
	{
		m_listener = listener;
	}

	public void setServerType(String type)
	{
		m_strServerType = type;
	}

	public void setOfflineResource(File dir, OffLineSourceEnum kind)
	{
		m_resourceDir = dir;
		m_resourceKind = kind;
	}

	public void setWavPath(String path)
	{
		m_strWavPath = path;
	}

	public boolean isRecording()
	{
		return m_bRecording;
	}

	/** request: {"coreType": …, "refText": …} */
	public void start(final JSONObject request)
	{
		final ResultListener listener = m_listener;
		final boolean offline = NATIVE.equals(m_strServerType);
		if (offline)
		{
			for (String path : ZipMD5Entity.addResourcePathList(m_resourceDir, m_resourceKind))
			{
				if (!new File(path).isFile())
				{
					error(listener, 60010, "offline resource missing: " + path);
					return;
				}
			}
		}
		final String wavPath = m_strWavPath;
		m_bStop = false;
		m_bRecording = true;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					record(request, offline, wavPath, listener);
				}
				finally
				{
					m_bRecording = false;
				}
			}
		}, "SingEngine").start();
	}

	public void stop()
	{
		m_bStop = true;
	}

	public void delete()
	{
		m_bStop = true;
	}

	private void record(JSONObject request, boolean offline, String wavPath, final ResultListener listener)
	{
		AudioRecord rec = Pcm.startMic();
		if (rec == null)
		{
			error(listener, 60001, "recorder could not be opened");
			return;
		}
		post(new Runnable() { public void run() { listener.onBegin(); } });
		final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		int failed = Pcm.read(rec, () -> m_bStop, (buf, n) ->
		{
			pcm.write(buf, 0, n);
			final int volume = (int) Math.min(100, Math.round(Pcm.rms(buf, n) * 200 / 32768));
			post(new Runnable() { public void run() { listener.onUpdateVolume(volume); } });
		});
		if (failed < 0)
		{
			error(listener, 60002, "recording failed: " + failed);
			return;
		}
		post(new Runnable() { public void run() { listener.onRecordStop(); } });

		byte[] audio = pcm.toByteArray();
		try
		{
			Pcm.writeWav(new File(wavPath), audio);
			final JSONObject result = new JSONObject().put("coreType", request.optString("coreType"))
					.put("refText", request.optString("refText")).put("mode", offline ? NATIVE : CLOUD)
					.put("duration_ms", audio.length * 1000L / (RATE * 2));
			post(new Runnable() { public void run() { listener.onResult(result); } });
		}
		catch (Exception e)
		{
			error(listener, 60003, "cannot write " + wavPath + ": " + e.getMessage());
		}
	}

	private static void error(final ResultListener listener, final int code, final String msg)
	{
		post(new Runnable() { public void run() { listener.onError(code, msg); } });
	}

	private static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}


}
