/*
 * Tests the Tencent backend, company 2, directly and through the facade, checking the reports, the
 * raw PCM it saves and the duration it reports, plus a failed microphone.
 */
package com.lj.sdk.ise.tencent;

import static com.lj.sdk.ise.EvalKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lj.sdk.ise.ljLanguageEvaluator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ljTencentEvaluatorTest
{
	ljTencentEvaluator e;

	@After
	public void destroy()
	{
		if (e != null)
			e.onDestroy();
	}

	@Test
	public void startReportsBeginVolumeEndAndTheResultWithTheRecording() throws Exception
	{
		startPage();
		e = init(new ljTencentEvaluator(), 2);
		File pcm = new File(RuntimeEnvironment.getApplication().getCacheDir(), "t.pcm");
		JSONObject result = evaluate(e, "{language:'en_us',type:'read_word',text:'apple',audio:'" + pcm + "'}");
		assertEquals("100:0 0:0 2:0 1:0 3:0", events());
		// waitFor(2) returns the first volume report, the one from the start of the tone.
		assertEquals(70, waitFor(2).getInt("volume"));
		assertEquals(2, result.getInt("company"));
		assertEquals(3, result.getInt("resulttype"));
		assertEquals(pcm.getPath(), result.getString("audio"));
		assertEquals("pcm", result.getString("audioformat"));
		JSONObject ret = new JSONObject(result.getString("result"));
		assertEquals("apple", ret.getString("refText"));
		assertEquals(0, ret.getInt("evalMode"));
		// 16 kHz mono 16-bit PCM is 32000 bytes a second, so the duration in ms is bytes times
		// 1000 over 32000; for example, 9600 bytes give 300.
		assertEquals(pcm.length() * 1000 / 32000, ret.getLong("audioDuration"));
		assertTrue(pcm.length() >= 9600);
	}

	@Test
	public void aStartRightAfterAnEndWritesEachRecordingToItsOwnFile() throws Exception
	{
		startPage();
		// org.json accepts the unquoted key.
		ljLanguageEvaluator.initEvalute("{company:2}");
		File[] pcm = {new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.pcm"),
				new File(RuntimeEnvironment.getApplication().getCacheDir(), "b.pcm")};
		JSONObject[] results = new JSONObject[2];
		// the facade ends the first reading at the second start
		for (File f : pcm)
		{
			// Each start waits only for its own volume report.
			int from = reports().size();
			ljLanguageEvaluator.startEvalute("{language:'en_us',type:'read_word',text:'apple',audio:'" + f + "'}");
			shadowOf(Looper.getMainLooper()).idle();
			waitFor(2, from);
		}
		// Scanning from the start of the list finds the first session's result.
		results[0] = waitFor(3);
		// Counting from here keeps the first result from being matched again.
		int from = reports().size();
		ljLanguageEvaluator.endEvalute();
		results[1] = waitFor(3, from);
		ljLanguageEvaluator.onDestroy();
		for (int i = 0; i < 2; i++)
		{
			assertEquals(pcm[i].getPath(), results[i].getString("audio"));
			// Each duration matches its own file's size, so the two sessions neither shared nor
			// overwrote one file.
			assertEquals(pcm[i].length() * 1000 / 32000, new JSONObject(results[i].getString("result")).getLong("audioDuration"));
			assertTrue(pcm[i].length() > 0);
		}
	}

	@Test
	public void aRecordingFailureReachesTheEngineAsMinusOne() throws Exception
	{
		startPage();
		mic(true);
		e = init(new ljTencentEvaluator(), 2);
		onUi(() -> e.startEvalute(json("{language:'zh_cn',type:'read_chapter',text:'春'}")));
		waitFor(-1);
		assertEquals("100:0 0:0 0:-1", events());
	}
}
