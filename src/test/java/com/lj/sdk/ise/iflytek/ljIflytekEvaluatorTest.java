/*
 * Tests the iFlytek backend, company 0, through EvalKit, checking the report sequence, the markup
 * of the result text and where the WAV recording is saved, both with and without an audio path in
 * the start JSON.
 */
package com.lj.sdk.ise.iflytek;

import static com.lj.sdk.ise.EvalKit.*;
import static org.junit.Assert.*;

import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ljIflytekEvaluatorTest
{
	ljIflytekEvaluator e;

	@After
	public void destroy()
	{
		if (e != null)
			e.onDestroy();
	}

	@Test
	public void startReportsBeginVolumeEndAndTheResultWithItsWav() throws Exception
	{
		startPage();
		e = init(new ljIflytekEvaluator(), 0);
		File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "given.wav");
		JSONObject result = evaluate(e, "{language:'en_us',type:'read_sentence',text:'Good morning',audio:'"
				+ wav + "',appsign:'5a1b'}");
		assertEquals("100:0 0:0 2:0 1:0 3:0", events());
		// the first 100 ms of the tone: the SDK's volume 21 of 30, reported as a percentage
		assertEquals(70, waitFor(2).getInt("volume"));
		assertEquals(0, result.getInt("company"));
		assertEquals(2, result.getInt("resulttype"));
		// The given path comes back unchanged, with the format wav.
		assertEquals(wav.getPath(), result.getString("audio"));
		assertEquals("wav", result.getString("audioformat"));
		// The result is markup; the first check prints it when it fails.
		assertTrue(result.getString("result"), result.getString("result").contains("category=\"read_sentence\" language=\"en_us\""));
		assertTrue(result.getString("result").contains("<text>Good morning</text>"));
		// At least a 44-byte header plus the 9600 bytes of EvalKit's tone.
		assertTrue(wav.length() >= 44 + 9600);
	}

	@Test
	public void withoutAnAudioPathTheRecordingGoesToTheTmpFolder() throws Exception
	{
		startPage();
		e = init(new ljIflytekEvaluator(), 0);
		// The default location under external storage, used when the start JSON has no audio key.
		File wav = new File(Environment.getExternalStorageDirectory(), "ljshell/ljbee/tmp/msc/ise.wav");
		assertEquals(wav.getPath(), evaluate(e, "{language:'zh_cn',type:'read_word',text:'你好'}").getString("audio"));
		assertTrue(wav.length() >= 44 + 9600);
	}
}
