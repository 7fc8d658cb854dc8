package com.lj.sdk.ise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioRecord;
import android.os.Looper;

import com.lj.ljshell.LJApplication;
import com.lj.ljshell.ljshellTest;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Drives a backend as ljLanguageEvaluator does, and feeds the microphone real PCM. */
public class EvalKit
{
	/** Set when a microphone has handed out the last of its PCM. */
	static volatile boolean pcmOut;

	/** Starts the page with record_audio granted; the microphone hands out a 300 ms 440 Hz tone, then silence. */
	public static void startPage()
	{
		ljshellTest.start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		mic(false);
		Cocos2dxHelper.clearCalls();
	}

	/** broken: every read fails as a dead microphone's does. */
	public static void mic(boolean broken)
	{
		// 9600 bytes are 4800 16-bit samples, 300 ms at 16 kHz.
		byte[] pcm = new byte[9600];
		for (int i = 0; i < pcm.length / 2; i++)
		{
			// Amplitude 16384 is half of full scale, so samples never overflow a short.
			short s = (short) (16384 * Math.sin(2 * Math.PI * 440 * i / 16000));
			// Little-endian: low byte first.
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		mic(broken ? null : pcm);
	}

	/** The microphone hands out this 16 kHz mono 16-bit PCM, then silence in real time; null: every read fails. */
	public static void mic(final byte[] pcm)
	{
		// Robolectric asks the provider at every read: each AudioRecord keeps its own source.
		final Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = Collections.synchronizedMap(new WeakHashMap<>());
		// Weak keys let finished AudioRecords drop their sources; the map is synchronized because
		// reads come from recorder threads.
		ShadowAudioRecord.setSourceProvider(rec -> sources.computeIfAbsent(rec, r -> new ShadowAudioRecord.AudioRecordSource()
		{
			int pos = 0;

			@Override
			public int readInByteArray(byte[] buf, int off, int len, boolean blocking)
			{
				if (pcm == null)
					return AudioRecord.ERROR_INVALID_OPERATION;
				// Each recorder reads from its own position, so a second recording starts the tone
				// again.
				int n = Math.min(len, pcm.length - pos);
				if (n > 0)
				{
					System.arraycopy(pcm, pos, buf, off, n);
					pos += n;
					pcmOut = pos == pcm.length;
					return n;
				}
				// Silence paced at 32 bytes per ms (16000 samples × 2 bytes / 1000), e.g. 3200
				// bytes take 100 ms.
				try { Thread.sleep(len / 32); } catch (InterruptedException e) { }
				Arrays.fill(buf, off, off + len, (byte) 0);
				return len;
			}
		}));
	}

	/**
	 * The company is set before initEvalute, because reports carry it.
	 */
	public static <T extends ljLanguageEvaluatorBase> T init(T e, int company)
	{
		e.company = company;
		assertTrue(e.initEvalute(new JSONObject()));
		return e;
	}

	public static void onUi(Runnable r)
	{
		LJApplication.CurrentActivity.runOnUiThread(r);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Starts, waits for a volume report and for the microphone's PCM to be read out, however slow the machine, ends
	 * and waits for the result; returns the result report.
	 */
	public static JSONObject evaluate(final ljLanguageEvaluatorBase e, final String json) throws Exception
	{
		// Only reports after this index count, so a result from an earlier reading cannot match.
		int from = reports().size();
		pcmOut = false;
		onUi(() -> assertEquals(0, e.startEvalute(json(json))));
		waitFor(2, from);
		// Waits up to 1000 × 10 ms = 10 s for the tone to be read, then ends on silence.
		for (int i = 0; i < 1000 && !pcmOut; i++)
			Thread.sleep(10);
		onUi(() -> assertEquals(0, e.endEvalute()));
		return waitFor(3, from);
	}

	public static JSONObject json(String s)
	{
		try { return new JSONObject(s); } catch (Exception x) { throw new RuntimeException(x); }
	}

	public static JSONObject waitFor(int status) throws Exception
	{
		return waitFor(status, 0);
	}

	/**
	 * Idles the main looper until a report from index from on has this status (or code -1 for -1); the clock moves
	 * with real time, for the delayed messages of the sessions' loopers.
	 */
	public static JSONObject waitFor(int status, int from) throws Exception
	{
		// About 10 s of real time at most before the test fails.
		for (int i = 0; i < 1000; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			List<JSONObject> list = reports();
			for (JSONObject r : list.subList(Math.min(from, list.size()), list.size()))
				if (status == -1 ? r.getInt("code") == -1 : r.getInt("status") == status)
					return r;
			Thread.sleep(10);
			// The shadow clock moves by the same 10 ms the thread slept, so messages the sessions'
			// loopers posted with a delay come due.
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
		}
		fail("no report with status " + status + " in " + events());
		return null;
	}

	public static List<JSONObject> reports() throws Exception
	{
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Cocos2dxHelper.Call c : Cocos2dxHelper.getCalls())
		{
			// Every engine call here must be an evaluator report; any other type fails the test.
			assertEquals(2000, c.type);
			list.add(new JSONObject(c.text));
		}
		return list;
	}

	/** "status:code" of each report, runs of volume reports shown once: e.g. "100:0 0:0 2:0 1:0 3:0". */
	public static String events() throws Exception
	{
		StringBuilder sb = new StringBuilder();
		String last = "";
		for (JSONObject r : reports())
		{
			String ev = r.getInt("status") + ":" + r.getInt("code");
			// Only a "2:0" right after another "2:0" is dropped; any other repeat is kept.
			if (!ev.equals(last) || !ev.equals("2:0"))
				sb.append(sb.length() == 0 ? "" : " ").append(ev);
			last = ev;
		}
		return sb.toString();
	}
}
