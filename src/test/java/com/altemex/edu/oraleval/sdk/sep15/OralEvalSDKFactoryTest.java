/*
 * Runs OralEvalSDKFactory sessions end to end under Robolectric, feeding a generated PCM tone file
 * and gathering what each session reports through the Cb callback. Online tests start a local
 * EvalServer on a free port and point the factory at it through serve(); offline tests first
 * extract the model into a temporary folder with offlineSdk(). Robolectric's clock stands still,
 * so every wait goes through pass(), which moves the shadow clock by the real time that has
 * elapsed so the session's delayed messages run. The @After hook stops any server a test started.
 */
package com.altemex.edu.oraleval.sdk.sep15;

import static org.junit.Assert.*;

import android.app.Application;

import com.altemex.edu.oraleval.sdk.sep15.intf.ISDK;
import com.altemex.edu.oraleval.sdk.sep15.threads.Http;
import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;
import com.altemex.edu.oraleval.sdk.sep15.utils.http.HttpConnection;
import com.sun.net.httpserver.HttpServer;

import evalserver.EvalServer;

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
import java.io.FileWriter;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class OralEvalSDKFactoryTest {
	/**
	 * A fresh folder for each test, so PCM files and model directories never carry over from one
	 * test to the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set only by serve(); it stays null in tests that never call it, which stopServer checks.
	 */
	HttpServer server;

	/** what a caller of OralEvalSDKFactory.start is told */
	static class Cb implements IOralEvalSDK.ICallback {
		/**
		 * Each ending callback (stop, cancel or error) counts ended down, so a test can wait for
		 * whichever comes first.
		 */
		final CountDownLatch started = new CountDownLatch(1), ended = new CountDownLatch(1);
		/**
		 * Volatile because the callbacks run on the session's threads while the test thread reads
		 * the fields once the latch opens.
		 */
		volatile String result, mp3Url;
		volatile boolean offline, cancelled;
		volatile SDKError error;
		volatile IOralEvalSDK.OfflineSDKError offlineError;
		volatile int volumes, opusFrames;

		public void onStart(IOralEvalSDK sdk) { started.countDown(); }
		public void onVolume(IOralEvalSDK sdk, int volume) { volumes++; }
		public void onStop(IOralEvalSDK sdk, String r, boolean isOffline, String url) { result = r; offline = isOffline; mp3Url = url; ended.countDown(); }
		public void onCancel() { cancelled = true; ended.countDown(); }
		public void onError(IOralEvalSDK sdk, SDKError e, IOralEvalSDK.OfflineSDKError oe) { error = e; offlineError = oe; ended.countDown(); }
		public void onOpusData(IOralEvalSDK sdk, byte[] data, int offset, int len) { opusFrames++; }

		Cb await() throws Exception {
			// A 20 s cap makes a silent session fail the test instead of hanging it.
			assertTrue("session ended", pass(ended, 20000));
			return this;
		}
		/**
		 * result is null after a cancel or an error, so this parses only after onStop.
		 */
		JSONObject json() throws Exception { return new JSONObject(result); }
	}

	/**
	 * Lets ms of real time pass for the session's loopers too (Robolectric's clock stands still
	 * unless moved), until the latch opens; true if it did.
	 */
	static boolean pass(CountDownLatch latch, long ms) throws InterruptedException {
		long last = System.currentTimeMillis(), end = last + ms;
		// Each round waits up to 10 ms of real time and then moves the shadow clock by the real
		// time that passed. If a round takes 12 ms, the clock moves 12 ms and any message due in
		// that span can run.
		while (!latch.await(10, TimeUnit.MILLISECONDS) && last < end) {
			long now = System.currentTimeMillis();
			ShadowSystemClock.advanceBy(Duration.ofMillis(now - last));
			last = now;
		}
		// Checks the count instead of why the loop ended, since the latch may open in the same
		// round the deadline passes.
		return latch.getCount() == 0;
	}

	/** ms of a 440 Hz tone as 16 kHz mono 16-bit PCM */
	String pcm(int ms) throws Exception {
		File f = tmp.newFile();
		// 16 kHz mono 16-bit is 32 bytes per ms, so pcm(1000) writes 32000 bytes, or 16000
		// samples.
		byte[] b = new byte[ms * 32];
		for (int i = 0; i < b.length / 2; i++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
			// Little-endian: the low byte first, then the high byte.
			b[2 * i] = (byte) s;
			b[2 * i + 1] = (byte) (s >> 8);
		}
		try (FileOutputStream out = new FileOutputStream(f)) { out.write(b); }
		return f.getPath();
	}

	void serve() throws Exception {
		// Port 0 lets the system pick a free port, which is then read back from the bound address.
		server = EvalServer.start(0);
		OralEvalSDKFactory.initServerAndPort("127.0.0.1", server.getAddress().getPort());
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	@Test
	public void onlineResultReachesTheCallbackWithTheMp3Url() throws Exception {
		serve();
		Cb cb = new Cb();
		IOralEvalSDK sdk = OralEvalSDKFactory.start(app, new OralEvalSDKFactory.StartConfig("good morning", pcm(1000)), cb);
		assertTrue(sdk.isNewOralEvalObject());
		cb.await();
		assertNull(cb.error);
		assertFalse(cb.offline);
		assertEquals("good morning", cb.json().getString("text"));
		// The reported duration matches the 1000 ms of audio written.
		assertEquals(1000, cb.json().getInt("duration"));
		assertTrue(cb.json().getInt("volume") > 50);
		// A name of 36 hex digits and dashes ending in .mp3.
		assertTrue(cb.mp3Url, cb.mp3Url.matches("http://\\S+/[-0-9a-f]{36}\\.mp3"));
		assertEquals(0, cb.started.getCount());
		// For one second of audio: 10 volume reports and 50 Opus frames, one every 100 ms and one
		// every 20 ms.
		assertEquals(10, cb.volumes);
		assertEquals(50, cb.opusFrames);
	}

	@Test
	public void stopBeforeTheEndGivesWhatWasRead() throws Exception {
		serve();
		Cb cb = new Cb();
		IOralEvalSDK sdk = OralEvalSDKFactory.start(app, new OralEvalSDKFactory.StartConfig("good morning", pcm(4000)), cb);
		// A 4000 ms file is stopped about one real second in; the 700 to 2000 ms window allows for
		// timing slack.
		cb.started.await(5, TimeUnit.SECONDS);
		pass(cb.ended, 1000);
		sdk.stop();
		int ms = cb.await().json().getInt("duration");
		assertTrue("" + ms, ms >= 700 && ms <= 2000);
	}

	@Test
	public void secondStartIsTheRunningSessionAndCancelGivesNoResult() throws Exception {
		serve();
		Cb cb = new Cb();
		IOralEvalSDK sdk = OralEvalSDKFactory.start(app, new OralEvalSDKFactory.StartConfig("good morning", pcm(3000)), cb);
		cb.started.await(5, TimeUnit.SECONDS);
		Cb other = new Cb();
		// A start while a session runs hands back the running session; its new callback must hear
		// nothing (checked below).
		IOralEvalSDK again = OralEvalSDKFactory.start(app, new OralEvalSDKFactory.StartConfig("good night", pcm(1000)), other);
		assertSame(sdk, again);
		assertFalse(again.isNewOralEvalObject());
		sdk.cancel();
		cb.await();
		// Gives the second callback 1.5 s in which it must stay silent.
		pass(other.ended, 1500);
		assertTrue(cb.cancelled);
		assertNull(cb.result);
		assertNull(cb.error);
		assertEquals(1, other.ended.getCount());
		// the cancelled session is over: the next start is a new one
		Cb next = new Cb();
		// Once cancelled, the next start builds a new object.
		assertNotSame(sdk, OralEvalSDKFactory.start(app, new OralEvalSDKFactory.StartConfig("good night", pcm(200)), next));
		assertEquals("good night", next.await().json().getString("text"));
	}

	@Test
	public void emptyTextIsError65527() throws Exception {
		Cb cb = new Cb();
		// No server is started; the empty text is refused before any connection. The cast reaches
		// quit and join.
		ISDK sdk = (ISDK) OralEvalSDKFactory.start(app, new OralEvalSDKFactory.StartConfig("", pcm(200)), cb);
		assertEquals(65527, cb.await().error.errno);
		assertEquals(IOralEvalSDK.OfflineSDKError.NOERROR, cb.offlineError);
		// the rejected session has no thread to end
		sdk.quit();
		sdk.join();
	}

	@Test
	public void httpThreadTakesStopAfterAFailedConnectAndEndsOnClose() throws Exception {
		Http http = new Http("127.0.0.1:port"); // no port number: the connect fails
		AtomicReference<Throwable> crash = new AtomicReference<>();
		// Catches an exception thrown on the Http thread, which would otherwise be lost with that
		// thread.
		http.getThread().setUncaughtExceptionHandler((t, x) -> crash.set(x));
		// Start, stop, sendVoice and close come in this order after the connect fails; the thread
		// must take all of them and still end.
		http.start(HttpConnection.newInstance(1000, 1000, "d", "k", "good morning", "A", "s", null, OralEvalEnum.OnlineUS));
		http.stop();
		http.sendVoice(Collections.singletonList(new byte[4]));
		http.close();
		http.getThread().join(3000);
		assertNull(crash.get());
		assertFalse(http.getThread().isAlive());
		// The failure is kept in the result map under K_SDK_EXCEPTION.
		assertEquals(-7, ((SDKError) http.getResult().get(Http.K_SDK_EXCEPTION)).errno);
	}

	@Test
	public void wrongHttpAnswerIsAnSDKError() throws Exception {
		serve();
		Cb cb = new Cb();
		// pcm(0) writes an empty file; the local server answers with code 400, which must come
		// back as a Network error.
		OralEvalSDKFactory.start(app, new OralEvalSDKFactory.StartConfig("good morning", pcm(0)), cb);
		SDKError e = cb.await().error;
		assertEquals(SDKError.Category.Network, e.category);
		assertEquals(-8, e.errno);
		assertTrue(e.exp.getMessage(), e.exp.getMessage().contains("http code:400 message:no audio"));
	}

	String offlineSdk() throws Exception {
		String dir = new File(tmp.getRoot(), "model").getPath();
		// initOfflineSDK extracts the model into dir and must report NOERROR.
		assertEquals(IOralEvalSDK.OfflineSDKError.NOERROR, OralEvalSDKFactory.initOfflineSDK(app, dir));
		return dir;
	}

	@Test
	public void serverDownFallsBackToTheOfflineResult() throws Exception {
		offlineSdk();
		// Binding and then closing a socket gives a port where nothing listens, so the connect is
		// refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			OralEvalSDKFactory.initServerAndPort("127.0.0.1", closed.getLocalPort());
		}
		Cb cb = new Cb();
		OralEvalSDKFactory.StartConfig cfg = new OralEvalSDKFactory.StartConfig("hello world", pcm(1000));
		// With this flag a failed connect switches the session to the offline engine, and the
		// result comes back flagged offline.
		cfg.set_useOfflineWhenFailedToConnectToServer(true);
		OralEvalSDKFactory.start(app, cfg, cb);
		assertNull(cb.await().error);
		assertTrue(cb.offline);
		assertEquals("hello world", cb.json().getString("text"));
		assertEquals(1000, cb.json().getInt("duration"));
	}

	@Test
	public void offlineModeGivesTheEngineResult() throws Exception {
		offlineSdk();
		Cb cb = new Cb();
		OralEvalSDKFactory.StartConfig cfg = new OralEvalSDKFactory.StartConfig("how are you", pcm(600));
		// Offline mode needs no server, so serve() is not called.
		cfg.setOralEvalMode(OralEvalEnum.OfflineUS);
		OralEvalSDKFactory.start(app, cfg, cb);
		assertNull(cb.await().error);
		assertTrue(cb.offline);
		// The offline path yields no mp3 URL and no Opus frames.
		assertNull(cb.mp3Url);
		assertEquals("how are you", cb.json().getString("text"));
		assertEquals("en", cb.json().getString("language"));
		assertEquals(600, cb.json().getInt("duration"));
		assertEquals(0, cb.opusFrames);
	}

	@Test
	public void offlineModelIsExtractedOnceAndABrokenOneIsRefused() throws Exception {
		String dir = offlineSdk();
		// ver1 is the marker that the extraction leaves in the folder.
		assertTrue(new File(dir, "ver1").exists());
		try (FileWriter w = new FileWriter(new File(dir, "usc.model"))) { w.write("broken"); }
		// the marker skips the extraction, so the engine finds the broken model
		assertEquals(IOralEvalSDK.OfflineSDKError.WRONG_MODEL, OralEvalSDKFactory.initOfflineSDK(app, dir));
	}
}
