/*
 * Checks voice activity detection in offline evaluations. evaluate() writes a tone followed by
 * silence, runs it offline with VAD using a 500 ms head and a 300 ms tail, and returns the
 * duration the result reports. Two tests check how UniVadnn handles release and a bad parameter
 * file; the @After hook deletes that file so one test's parameters never reach the next.
 */
package com.altemex.edu.oraleval.sdk.sep15.handlers;

import static org.junit.Assert.*;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory;
import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;
import com.altemex.jni.UniVadnn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class VoiceSourceVadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * JUnit builds a new instance for each test, so each test gets its own latch.
	 */
	final CountDownLatch ended = new CountDownLatch(1);
	volatile String result;

	@After
	public void shippedParameters() {
		new File(OralEvalSDKFactory.WORKINGDIRFILE).delete();
	}

	/** evaluates speechMs of a tone then silenceMs as 16 kHz PCM offline, with VAD; the result's voice length */
	int evaluate(int speechMs, int silenceMs) throws Exception {
		assertEquals(IOralEvalSDK.OfflineSDKError.NOERROR,
				OralEvalSDKFactory.initOfflineSDK(RuntimeEnvironment.getApplication(), tmp.newFolder().getPath()));
		File f = tmp.newFile();
		// 32 bytes per ms for the whole clip; only the first speechMs*16 samples get the tone and
		// the rest stay zero, which is silence. evaluate(500, 3000) writes 112000 bytes, of which
		// 8000 samples are tone.
		byte[] b = new byte[(speechMs + silenceMs) * 32];
		for (int i = 0; i < speechMs * 16; i++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
			b[2 * i] = (byte) s;
			b[2 * i + 1] = (byte) (s >> 8);
		}
		try (FileOutputStream out = new FileOutputStream(f)) { out.write(b); }
		OralEvalSDKFactory.StartConfig cfg = new OralEvalSDKFactory.StartConfig("good morning", f.getPath());
		cfg.setOralEvalMode(OralEvalEnum.OfflineUS);
		cfg.setVadEnable(true);
		cfg.setVadBeforeMs(500);
		cfg.setVadAfterMs(300);
		OralEvalSDKFactory.start(RuntimeEnvironment.getApplication(), cfg, new IOralEvalSDK.ICallback() {
			public void onStart(IOralEvalSDK sdk) { }
			public void onVolume(IOralEvalSDK sdk, int volume) { }
			public void onStop(IOralEvalSDK sdk, String r, boolean isOffline, String mp3Url) { result = r; ended.countDown(); }
			public void onCancel() { }
			// An error only opens the latch, so result stays null and evaluate returns -1.
			public void onError(IOralEvalSDK sdk, SDKError e, IOralEvalSDK.OfflineSDKError oe) { ended.countDown(); }
			public void onOpusData(IOralEvalSDK sdk, byte[] data, int offset, int len) { }
		});
		// the session's delayed messages wait for Robolectric's clock
		for (int i = 0; i < 2000 && ended.getCount() > 0; i++) {
			// At most 2000 rounds of 10 ms, about 20 s on both the shadow and the real clock.
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		return result == null ? -1 : new JSONObject(result).getInt("duration");
	}

	@Test
	public void speechThenSilenceEndsAtTheTailTime() throws Exception {
		// 500 ms of speech plus the 300 ms tail gives 800.
		assertEquals(500 + 300, evaluate(500, 3000));
	}

	@Test
	public void silenceOnlyEndsAtTheHeadTime() throws Exception {
		// With no speech the session ends at the 500 ms head.
		assertEquals(500, evaluate(0, 3000));
	}

	@Test
	public void aSecondReleaseFreesNothing() throws Exception {
		// The VAD is set up through the factory before a UniVadnn is built directly.
		OralEvalSDKFactory.initVadnn(RuntimeEnvironment.getApplication());
		UniVadnn vad = new UniVadnn(null, 300, 500);
		vad.release();
		vad.release();
		assertFalse(vad.isInit());
	}

	@Test
	public void initFailsWithoutTheParameters() throws Exception {
		new File(OralEvalSDKFactory.WORKINGDIR).mkdirs();
		try (FileOutputStream out = new FileOutputStream(OralEvalSDKFactory.WORKINGDIRFILE)) {
			// A parameter file holding only this line must make the constructor throw
			// VADInitFailException.
			out.write("threshold=500\n".getBytes());
		}
		try {
			new UniVadnn(null, 300, 500);
			fail();
		} catch (UniVadnn.VADInitFailException e) {
		}
	}
}
