package com.lj.sdk.ise.tencent;

import static com.lj.sdk.ise.EvalKit.*;
import static org.junit.Assert.*;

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
		assertEquals(70, waitFor(2).getInt("volume"));
		assertEquals(2, result.getInt("company"));
		assertEquals(3, result.getInt("resulttype"));
		assertEquals(pcm.getPath(), result.getString("audio"));
		assertEquals("pcm", result.getString("audioformat"));
		JSONObject ret = new JSONObject(result.getString("result"));
		assertEquals("apple", ret.getString("refText"));
		assertEquals(0, ret.getInt("evalMode"));
		assertEquals(pcm.length() * 1000 / 32000, ret.getLong("audioDuration"));
		assertTrue(pcm.length() >= 9600);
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
