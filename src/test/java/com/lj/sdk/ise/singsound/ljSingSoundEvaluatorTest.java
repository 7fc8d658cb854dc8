/*
 * Tests the SingSound backend, company 3, through EvalKit, with ShadowStatFs setting the free
 * space on / so that the offline path's space check can be driven. It covers cloud evaluation with
 * a saved WAV, a failed microphone, unpacking offline resources once and again after a file
 * changes, and the error when space is short.
 */
package com.lj.sdk.ise.singsound;

import static com.lj.sdk.ise.EvalKit.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.xs.ZipMD5Manager;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ljSingSoundEvaluatorTest
{
	/**
	 * offline:true is what moves the result mode from cloud to native in these tests.
	 */
	static final String OFFLINE = "{language:'en_us',type:'read_word',text:'apple',offline:true}";
	ljSingSoundEvaluator e;

	@After
	public void destroy()
	{
		if (e != null)
			e.onDestroy();
	}

	void start(int freeMegabytes)
	{
		startPage();
		// Blocks of 4096 bytes, so 256 of them make one megabyte; for example, 99 gives 25344
		// blocks.
		ShadowStatFs.registerStats("/", freeMegabytes * 256, freeMegabytes * 256, freeMegabytes * 256);
		e = init(new ljSingSoundEvaluator(), 3);
	}

	@Test
	public void startReportsBeginVolumeEndAndTheResult() throws Exception
	{
		// No free space is registered; the cloud session runs without it.
		start(0);
		File wav = new File(RuntimeEnvironment.getApplication().getCacheDir(), "s.wav");
		JSONObject result = evaluate(e, "{language:'zh_cn',type:'read_chapter',text:'春天来了',audio:'" + wav + "'}");
		assertEquals("100:0 0:0 2:0 1:0 3:0", events());
		assertEquals(3, result.getInt("company"));
		assertEquals(4, result.getInt("resulttype"));
		assertEquals(wav.getPath(), result.getString("audio"));
		assertEquals("wav", result.getString("audioformat"));
		JSONObject doc = new JSONObject(result.getString("result"));
		assertEquals("cn.sent.score", doc.getString("coreType"));
		assertEquals("cloud", doc.getString("mode"));
		assertTrue(wav.length() >= 44 + 9600);
	}

	@Test
	public void aRecordingFailureReachesTheEngineAsMinusOne() throws Exception
	{
		start(0);
		mic(true);
		onUi(() -> e.startEvalute(json("{language:'en_us',type:'read_word',text:'a'}")));
		waitFor(-1);
		assertEquals("100:0 0:0 0:-1", events());
	}

	@Test
	public void offlineResourcesUnpackOnceAndAgainWhenAFileChanged() throws Exception
	{
		start(200);
		Context app = RuntimeEnvironment.getApplication();
		File ext = app.getExternalFilesDir(null);
		File dir = new File(ext != null && ext.exists() ? ext : app.getFilesDir(), "ssound_offline");
		assertEquals("native", new JSONObject(evaluate(e, OFFLINE).getString("result")).getString("mode"));
		// The marker is an extra file, so whether it survives shows whether the folder was
		// rewritten.
		assertEquals(5, dir.list().length);
		File marker = new File(dir, "marker");
		assertTrue(marker.createNewFile());

		// the MD5s match: nothing is unpacked
		evaluate(e, OFFLINE);
		assertTrue(marker.exists());

		// a changed resource file: the folder is unpacked anew
		File vad = new File(dir, "vad.res");
		byte[] original = Files.readAllBytes(vad.toPath());
		Files.write(vad.toPath(), "changed".getBytes());
		Cocos2dxHelper.clearCalls();
		evaluate(e, OFFLINE);
		// No status 100 report appears since calls were cleared, and the session still completes
		// after the unpacking.
		assertEquals("0:0 2:0 1:0 3:0", events());
		assertFalse(marker.exists());
		// The changed file is restored byte for byte from the package.
		assertArrayEquals(original, Files.readAllBytes(vad.toPath()));
	}

	@Test
	public void tooLittleFreeSpaceReportsAnErrorAndSavesNoMD5() throws Exception
	{
		// 99 MB free makes the offline start fail, while the 200 MB of the unpack test is enough.
		start(99);
		// startEvalute itself returns -1, and the engine gets a code -1 report right after init's.
		onUi(() -> assertEquals(-1, e.startEvalute(json(OFFLINE))));
		assertEquals("100:0 0:-1", events());
		// No MD5 is stored under ZipMD5Manager's preferences, so a later start with enough room
		// would still unpack.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(ZipMD5Manager.class.toString(),
				Context.MODE_PRIVATE).contains(ZipMD5Manager.SP_SSOUND_SDK));
	}
}
