package com.lj.sdk.ise.altemex;

import static org.junit.Assert.*;

import com.lj.ljshell.ljshellTest;
import com.sun.net.httpserver.HttpServer;

import evalserver.EvalServer;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ljAltemexEvaluatorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** init against the server on port, start on 500 ms of a tone then 3 s of silence with VAD: the reports */
	List<JSONObject> evaluate(int port) throws Exception {
		ljshellTest.start();
		File f = tmp.newFile();
		byte[] b = new byte[3500 * 32];
		for (int i = 0; i < 500 * 16; i++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
			b[2 * i] = (byte) s;
			b[2 * i + 1] = (byte) (s >> 8);
		}
		try (FileOutputStream out = new FileOutputStream(f)) { out.write(b); }
		Cocos2dxHelper.clearCalls();
		ljAltemexEvaluator evaluator = new ljAltemexEvaluator();
		evaluator.company = 4;
		assertTrue(evaluator.initEvalute(new JSONObject().put("server", "127.0.0.1").put("port", port)));
		assertEquals(0, evaluator.startEvalute(new JSONObject().put("text", "good morning").put("language", "en")
				.put("type", "A").put("audio", f.getPath()).put("vad", true)));
		List<JSONObject> reports = new ArrayList<>();
		JSONObject last = null;
		// the session's delayed messages wait for Robolectric's clock; no endEvalute: the VAD ends it
		for (int i = 0; i < 2000 && (last == null || last.getInt("status") != 3 && last.getInt("code") == 0); i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			Thread.sleep(10);
			List<Cocos2dxHelper.Call> calls = Cocos2dxHelper.getCalls();
			for (int k = reports.size(); k < calls.size(); k++) {
				reports.add(last = new JSONObject(calls.get(k).text));
				assertEquals(4, last.getInt("company"));
			}
		}
		return reports;
	}

	static List<Integer> statuses(List<JSONObject> reports) throws Exception {
		List<Integer> statuses = new ArrayList<>();
		for (JSONObject r : reports)
			statuses.add(r.getInt("status"));
		return statuses;
	}

	@Test
	public void startReportsBeginVolumeEndAndTheResult() throws Exception {
		HttpServer server = EvalServer.start(0);
		List<JSONObject> reports = evaluate(server.getAddress().getPort());
		server.stop(0);
		List<Integer> statuses = statuses(reports);
		assertEquals(List.of(100, 0, 2), statuses.subList(0, 3));
		assertEquals(List.of(1, 3), statuses.subList(statuses.size() - 2, statuses.size()));
		JSONObject last = reports.get(reports.size() - 1);
		JSONObject result = new JSONObject(last.getString("result"));
		assertEquals("good morning", result.getString("text"));
		assertEquals(500 + 2000, result.getInt("duration"));
		assertTrue(last.getString("audio").endsWith(".mp3"));
	}

	@Test
	public void noServerIsAnErrorReport() throws Exception {
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		List<JSONObject> reports = evaluate(port);
		assertEquals(-1, reports.get(reports.size() - 1).getInt("code"));
		assertFalse(statuses(reports).contains(3));
	}
}
