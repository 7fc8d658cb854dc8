/*
 * Tests the Altemex backend against a local EvalServer on a free port, or in offline mode, driving
 * sessions through EvalKit on the main looper and reading the reports the engine receives. Each
 * test starts the page itself. destroy() tears down the backend, the facade's shared evaluator and
 * the server, so no session or port outlives a test. Recordings go to TemporaryFolder files and
 * are checked as length-prefixed Opus frames.
 */
package com.lj.sdk.ise.altemex;

import static com.lj.sdk.ise.EvalKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lj.sdk.ise.ljLanguageEvaluator;
import com.sun.net.httpserver.HttpServer;

import evalserver.EvalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ljAltemexEvaluatorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ljAltemexEvaluator e;
	HttpServer server;

	@After
	public void destroy() {
		if (e != null)
			e.onDestroy();
		// The facade is destroyed too, because one test initialises through it instead of through
		// e.
		ljLanguageEvaluator.onDestroy();
		if (server != null)
			server.stop(0);
	}

	/** the engine's start JSON, saving the recording at audio */
	static String start(String text, String language, File audio, boolean vad) throws Exception {
		return new JSONObject().put("text", text).put("language", language).put("type", "read_sentence")
				.put("audio", audio.getPath()).put("vad", vad).toString();
	}

	/** the saved recording is the SDK's Opus frames, each after its length as 2 bytes little-endian */
	static void assertOpusFrames(File f) throws Exception {
		byte[] b = Files.readAllBytes(f.toPath());
		int frames = 0, i = 0;
		while (i + 2 <= b.length) {
			// Each frame's length is the low byte plus the high byte shifted by 8; for example,
			// bytes 0x50 0x00 skip 2 + 80 bytes to the next length.
			i += 2 + ((b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8);
			frames++;
		}
		// Landing exactly on the end means no frame is cut short and no stray bytes follow.
		assertEquals(b.length, i);
		assertTrue(frames > 10);
	}

	@Test
	public void twoReadingsOnOneServerReportBeginVolumeEndAndTheResult() throws Exception {
		startPage();
		// Port 0 lets the system pick a free port, which is then read back from getAddress().
		server = EvalServer.start(0);
		e = new ljAltemexEvaluator();
		e.company = 4;
		assertTrue(e.initEvalute(new JSONObject().put("server", "127.0.0.1").put("port", server.getAddress().getPort())));
		// an old file at the save path is replaced, not evaluated
		File audio = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(audio)) { out.write(new byte[64000]); }
		// the first reading ends by the VAD: the 300 ms tone and 2 s of silence
		String reading = start("good morning", "en_us", audio, true);
		// No endEvalute is called here: with vad true the session must end by itself for
		// waitFor(3) to return.
		onUi(() -> assertEquals(0, e.startEvalute(json(reading))));
		JSONObject first = waitFor(3);
		assertEquals("100:0 0:0 2:0 1:0 3:0", events());
		assertEquals(5, first.getInt("resulttype"));
		assertEquals("mp3", first.getString("audioformat"));
		assertTrue(first.getString("audio").endsWith(".mp3"));
		JSONObject result = new JSONObject(first.getString("result"));
		assertEquals("good morning", result.getString("text"));
		// The server reports duration in milliseconds, 2300 here, so the silence fed after the
		// tone counts until the VAD ends the reading.
		assertEquals(300 + 2000, result.getInt("duration"));
		assertOpusFrames(audio);

		// The second reading reuses the same backend and server without VAD, so EvalKit.evaluate
		// ends it explicitly.
		JSONObject second = evaluate(e, start("good night", "en_us", tmp.newFile(), false));
		assertEquals("good night", new JSONObject(second.getString("result")).getString("text"));
	}

	@Test
	public void zhCnAfterAnOfflineInitIsEvaluatedOfflineInChineseAndNamesTheSavedFile() throws Exception {
		startPage();
		e = new ljAltemexEvaluator();
		e.company = 4;
		// No server or port is given, only the offline flag.
		assertTrue(e.initEvalute(new JSONObject().put("offline", true)));
		// The folder new/ does not exist yet, so the backend has to create it to save the file.
		File audio = new File(tmp.getRoot(), "new/reading.opus");
		JSONObject report = evaluate(e, start("你好", "zh_cn", audio, false));
		JSONObject result = new JSONObject(report.getString("result"));
		// The zh_cn language reaches the result as cn.
		assertEquals("cn", result.getString("language"));
		assertEquals(audio.getPath(), report.getString("audio"));
		assertEquals("opus", report.getString("audioformat"));
		assertTrue(audio.exists());
	}

	@Test
	public void aStartWhileTheLastSessionRunsIsAnErrorAndTheLastResultStillComes() throws Exception {
		startPage();
		server = EvalServer.start(0);
		// Initialises through the facade with a JSON string, so the backend the facade holds runs
		// both sessions.
		ljLanguageEvaluator.initEvalute("{\"company\":4,\"server\":\"127.0.0.1\",\"port\":" + server.getAddress().getPort() + "}");
		shadowOf(Looper.getMainLooper()).idle();
		// Without a from index, waitFor scans every report since startPage cleared the list.
		waitFor(100);
		ljLanguageEvaluator.startEvalute(start("good morning", "en_us", tmp.newFile(), false));
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(2);
		// the facade ends the running session first; it is still being evaluated
		ljLanguageEvaluator.startEvalute(start("good night", "en_us", tmp.newFile(), false));
		shadowOf(Looper.getMainLooper()).idle();
		// The second start produces a code -1 report, while the first session's result still
		// arrives.
		waitFor(-1);
		JSONObject result = new JSONObject(waitFor(3).getString("result"));
		assertEquals("good morning", result.getString("text"));
	}

	@Test
	public void noServerIsAnErrorReport() throws Exception {
		startPage();
		int port;
		// Binding port 0 and closing at once yields a port with nothing listening, so the
		// connection fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		e = new ljAltemexEvaluator();
		e.company = 4;
		assertTrue(e.initEvalute(new JSONObject().put("server", "127.0.0.1").put("port", port)));
		String reading = start("good morning", "en_us", tmp.newFile(), true);
		// The return value is not asserted; only the reports matter here.
		onUi(() -> e.startEvalute(json(reading)));
		waitFor(-1);
		// Once the error is reported, no status 3 report appears.
		assertFalse(events().contains("3:"));
	}
}
