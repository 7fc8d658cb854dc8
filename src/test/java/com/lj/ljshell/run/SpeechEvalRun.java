package com.lj.ljshell.run;

import com.lj.sdk.ise.EvalKit;
import com.lj.sdk.ise.chivox.ljChivoxEvaluator;
import com.lj.sdk.ise.iflytek.ljIflytekEvaluator;
import com.lj.sdk.ise.ljLanguageEvaluatorBase;
import com.lj.sdk.ise.singsound.ljSingSoundEvaluator;
import com.lj.sdk.ise.tencent.ljTencentEvaluator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * One reading evaluated by each speech-evaluation backend (company 0 iFlytek, 1 Chivox, 2 Tencent, 3 SingSound) as
 * ljLanguageEvaluator drives them; prints what the engine received. The microphone gives a 300 ms tone, or the PCM
 * of -Dwav=FILE (16 kHz mono 16-bit WAV with a plain 44-byte header). Recordings go to target/speech/.
 * Not part of the test suite: mvn -B -q test -Dtest=SpeechEvalRun [-Dwav=FILE] [-Dtext=...] [-Doffline=true]
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechEvalRun
{
	@Test
	public void evaluate() throws Exception
	{
		EvalKit.startPage();
		org.robolectric.shadows.ShadowStatFs.registerStats("/", 256 * 1024, 256 * 1024, 256 * 1024);
		ljLanguageEvaluatorBase[] backends = {new ljIflytekEvaluator(), new ljChivoxEvaluator(),
				new ljTencentEvaluator(), new ljSingSoundEvaluator()};
		String wav = System.getProperty("wav");
		for (int company = 0; company < backends.length; company++)
		{
			if (wav != null)
			{
				byte[] b = Files.readAllBytes(new File(wav).toPath());
				EvalKit.mic(Arrays.copyOfRange(b, 44, b.length));
			}
			else
				EvalKit.mic(false);
			EvalKit.init(backends[company], company);
			JSONObject start = new JSONObject().put("language", "en_us").put("type", "read_sentence")
					.put("text", System.getProperty("text", "Good morning"))
					.put("audio", new File("target/speech/company-" + company + (company == 2 ? ".pcm" : ".wav")).getAbsolutePath())
					.put("offline", Boolean.getBoolean("offline"));
			EvalKit.evaluate(backends[company], start.toString());
			backends[company].onDestroy();
		}
		StartApp.printEngineCalls();
	}
}
