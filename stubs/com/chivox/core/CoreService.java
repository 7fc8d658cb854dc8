// Stand-in for Chivox's com.chivox.core.CoreService (the evaluation SDK's service, not served): initCore completes
// with an Engine; recordStart records through the platform's AudioRecord (16 kHz mono 16-bit) until recordStop,
// sends type-2 answers ({"sound_intensity": 0..100} per 100 ms, then {"vad_status": 2} when recording stops) and a
// final type-5 answer built from its input (core type, text, audio length) with the recording as a WAV file under
// AIConfig's record path. It scores nothing. Events come on the main thread.
package com.chivox.core;


import android.content.Context;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import com.chivox.AIConfig;
import com.chivox.cube.output.JsonResult;
import com.chivox.cube.output.RecordFile;
import com.chivox.cube.param.CoreCreateParam;
import com.chivox.cube.param.CoreLaunchParam;
import com.chivox.cube.util.constant.ErrorCode;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;

import speechstub.Pcm;

public class CoreService
{
	private static final int RATE = 16000;
	private static final CoreService s_instance = new CoreService();

	private int m_nLaunchId = 0;

	public static CoreService getInstance()
	{
		return s_instance;
	}

	public void initCore(Context context, CoreCreateParam param, final OnCreateProcessListener listener)
	{
		final Engine engine = new Engine();
		post(new Runnable() { public void run() { listener.onCompletion(0, engine); } });
	}

	public void recordStop(Engine engine)
	{
		engine.stop = true;
	}

	public void recordStart(Context context, final Engine engine, int timeout, final CoreLaunchParam param,
			final OnLaunchProcessListener listener)
	{
		final int launchId = ++m_nLaunchId;
		final String recordPath = AIConfig.getInstance().getRecordFilePath();
		engine.stop = false;
		engine.running = true;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					record(launchId, engine, param, recordPath, listener);
				}
				finally
				{
					engine.running = false;
				}
			}
		}, "CoreService").start();
	}

	private void record(final int launchId, Engine engine, CoreLaunchParam param, String recordPath,
			final OnLaunchProcessListener listener)
	{
		AudioRecord rec = Pcm.startMic();
		if (rec == null)
		{
			error(launchId, listener, 70002, "recorder could not be opened");
			return;
		}
		final long begin = System.currentTimeMillis();
		post(new Runnable() { public void run() { listener.onBeforeLaunch(begin); } });
		final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		int failed = Pcm.read(rec, () -> engine.stop, (buf, n) ->
		{
			pcm.write(buf, 0, n);
			final int intensity = (int) Math.min(100, Math.round(Pcm.rms(buf, n) * 200 / 32768));
			answer(launchId, listener, new JsonResult(2, "{\"sound_intensity\":" + intensity + "}", false), null);
		});
		if (failed < 0)
		{
			error(launchId, listener, 70003, "recording failed: " + failed);
			return;
		}
		answer(launchId, listener, new JsonResult(2, "{\"vad_status\":2}", true), null);

		byte[] audio = pcm.toByteArray();
		File file = new File(recordPath, launchId + "-" + begin + ".wav");
		try
		{
			Pcm.writeWav(file, audio);
			String text = new JSONObject().put("coreType", param.coreType.name()).put("refText", param.refText)
					.put("online", param.online).put("duration_ms", audio.length * 1000L / (RATE * 2)).toString();
			answer(launchId, listener, new JsonResult(5, text, false), new RecordFile(file));
		}
		catch (Exception e)
		{
			error(launchId, listener, 70004, "cannot write " + file + ": " + e.getMessage());
		}
	}

	private void answer(final int launchId, final OnLaunchProcessListener listener, final JsonResult result,
			final RecordFile file)
	{
		post(new Runnable() { public void run() { listener.onAfterLaunch(launchId, result, file); } });
	}

	private void error(final int launchId, final OnLaunchProcessListener listener, int id, String reason)
	{
		final ErrorCode.ErrorMsg msg = new ErrorCode.ErrorMsg(id, reason);
		post(new Runnable() { public void run() { listener.onError(launchId, msg); } });
	}

	private static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}


}
