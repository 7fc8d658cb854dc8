package com.lj.ljshell.run;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lj.sdk.ise.EvalKit;
import com.lj.sdk.ise.ljLanguageEvaluator;
import com.sun.net.httpserver.HttpServer;

import evalserver.EvalServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Two readings evaluated by each speech-evaluation backend (company 0 iFlytek, 1 Chivox, 2 Tencent, 3 SingSound,
 * 4 Altemex against the evaluation server stand-in it starts on loopback) through ljLanguageEvaluator's static
 * calls, as the engine makes them; prints what the engine received. The microphone gives a 300 ms tone, or the PCM
 * of -Dwav=FILE (16 kHz mono 16-bit WAV with a plain 44-byte header). Recordings go to target/speech/.
 * Not part of the test suite: mvn -B -q test -Dtest=SpeechEvalRun [-Dwav=FILE] [-Dtext=...] [-Doffline=true]
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechEvalRun
{
	/**
	 * Indexed by company number, 0 to 4. The loop runs over this array's length, so each company
	 * needs an entry here.
	 */
	static final String[] FORMATS = {"wav", "wav", "pcm", "wav", "opus"};

	@Test
	public void evaluate() throws Exception
	{
		EvalKit.startPage();
		// Makes "/" report 256 × 1024 blocks, all of them free, so free-space checks pass.
		org.robolectric.shadows.ShadowStatFs.registerStats("/", 256 * 1024, 256 * 1024, 256 * 1024);
		// Port 0 takes any free port; the real one is read back from the server's address.
		HttpServer server = EvalServer.start(0);
		String wav = System.getProperty("wav");
		for (int company = 0; company < FORMATS.length; company++)
		{
			if (wav != null)
			{
				byte[] b = Files.readAllBytes(new File(wav).toPath());
				// Skips exactly 44 bytes; a WAV with a longer header would feed header bytes in as
				// sound.
				EvalKit.mic(Arrays.copyOfRange(b, 44, b.length));
			}
			else
				EvalKit.mic(false);
			// Counted before each call, so the waits count only reports that arrive after it.
			int from = EvalKit.reports().size();
			ljLanguageEvaluator.initEvalute(new JSONObject().put("company", company).put("server", "127.0.0.1")
					.put("port", server.getAddress().getPort()).put("offline", Boolean.getBoolean("offline")).toString());
			shadowOf(Looper.getMainLooper()).idle();
			EvalKit.waitFor(100, from);
			for (int reading = 1; reading <= 2; reading++)
			{
				JSONObject start = new JSONObject().put("language", "en_us").put("type", "read_sentence")
						.put("text", System.getProperty("text", "Good morning"))
						.put("audio", new File("target/speech/company-" + company + "-" + reading + "." + FORMATS[company]).getAbsolutePath())
						.put("offline", Boolean.getBoolean("offline"));
				from = EvalKit.reports().size();
				ljLanguageEvaluator.startEvalute(start.toString());
				shadowOf(Looper.getMainLooper()).idle();
				EvalKit.waitFor(2, from);
				ljLanguageEvaluator.endEvalute();
				EvalKit.waitFor(3, from);
			}
			// Released before the next company is initialised.
			ljLanguageEvaluator.onDestroy();
		}
		server.stop(0);
		StartApp.printEngineCalls();
	}
}
