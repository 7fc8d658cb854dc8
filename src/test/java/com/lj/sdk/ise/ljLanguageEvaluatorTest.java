/*
 * Tests the ljLanguageEvaluator facade as the engine calls it: static init, start, end and
 * onDestroy with JSON strings, with the reports read through EvalKit. backend() reads the facade's
 * private static evaluator field by reflection to see which backend, if any, it holds. destroy()
 * resets the facade after each test, so no test inherits an evaluator from another.
 */
package com.lj.sdk.ise;

import static com.lj.sdk.ise.EvalKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.lj.sdk.ise.altemex.ljAltemexEvaluator;
import com.lj.sdk.ise.chivox.ljChivoxEvaluator;
import com.lj.sdk.ise.iflytek.ljIflytekEvaluator;
import com.lj.sdk.ise.singsound.ljSingSoundEvaluator;
import com.lj.sdk.ise.tencent.ljTencentEvaluator;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The engine's calls through ljLanguageEvaluator, with ljshell running. */
@RunWith(RobolectricTestRunner.class)
public class ljLanguageEvaluatorTest
{
	@After
	public void destroy()
	{
		ljLanguageEvaluator.onDestroy();
	}

	static Object backend() throws Exception
	{
		// Reflection is needed because the field is private; renaming the field breaks these
		// tests.
		Field f = ljLanguageEvaluator.class.getDeclaredField("evaluator");
		f.setAccessible(true);
		return f.get(null);
	}

	static JSONObject init(String json) throws Exception
	{
		// Only reports after this index count, so an earlier init's status 100 report is not taken
		// for this one.
		int from = reports().size();
		ljLanguageEvaluator.initEvalute(json);
		shadowOf(Looper.getMainLooper()).idle();
		return waitFor(100, from);
	}

	@Test
	public void everyCompanyReachesItsBackend() throws Exception
	{
		startPage();
		// Indexed by company number, from 0 for iFlytek to 4 for Altemex, so the loop index is the
		// company sent.
		Class<?>[] backends = {ljIflytekEvaluator.class, ljChivoxEvaluator.class, ljTencentEvaluator.class,
				ljSingSoundEvaluator.class, ljAltemexEvaluator.class};
		for (int company = 0; company < backends.length; company++)
		{
			// Destroyed first, so each company gets a fresh backend instead of reusing a ready
			// one.
			ljLanguageEvaluator.onDestroy();
			JSONObject report = init("{\"company\":" + company + "}");
			assertEquals(0, report.getInt("code"));
			assertEquals(company, report.getInt("company"));
			assertSame(backends[company], backend().getClass());
		}
	}

	@Test
	public void badInitsReportCodeMinusOneAndAReadyEvaluatorIsReused() throws Exception
	{
		startPage();
		// Unparseable JSON still yields an init report, with company -1.
		JSONObject bad = init("{company");
		assertEquals(-1, bad.getInt("code"));
		assertEquals(-1, bad.getInt("company"));
		// Company 5, one past the last backend, fails and leaves no backend.
		JSONObject unknown = init("{\"company\":5}");
		assertEquals(-1, unknown.getInt("code"));
		assertNull(backend());

		init("{\"company\":0}");
		Object first = backend();
		// A second init for the same company keeps the same instance.
		JSONObject again = init("{\"company\":0}");
		assertEquals(0, again.getInt("code"));
		assertSame(first, backend());
	}

	@Test
	public void startWithoutTheMicrophonePermissionStartsNothing() throws Exception
	{
		startPage();
		init("{\"company\":0}");
		// Denied after init, so only the start is affected.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		Cocos2dxHelper.clearCalls();
		// startEvalute still returns 0; the refusal reaches the engine as a single code -1 call,
		// and no backend report follows.
		assertEquals(0, ljLanguageEvaluator.startEvalute("{\"language\":\"en_us\",\"type\":\"read_word\",\"text\":\"apple\"}"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Cocos2dxHelper.getCalls().size());
		assertEquals("{\"code\":-1}", Cocos2dxHelper.getCalls().get(0).text);
	}

	@Test
	public void startReportsThroughTheBackendAndEndOrDestroyEndsIt() throws Exception
	{
		startPage();
		init("{\"company\":0}");
		int from = reports().size();
		ljLanguageEvaluator.startEvalute("{\"language\":\"en_us\",\"type\":\"read_word\",\"text\":\"apple\"}");
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(2, from);
		ljLanguageEvaluator.endEvalute();
		assertTrue(waitFor(3, from).getString("result").contains("apple"));

		ljLanguageEvaluator.startEvalute("{\"language\":\"en_us\",\"type\":\"read_word\",\"text\":\"pear\"}");
		shadowOf(Looper.getMainLooper()).idle();
		// Counting from the last report so far, a new volume report shows that the second
		// recording is running.
		waitFor(2, reports().size() - 1);
		// Destroying mid-session ends it; the two sleeps and the idle then check that no further
		// reports trickle in.
		ljLanguageEvaluator.onDestroy();
		assertFalse(ljLanguageEvaluator.isEvaluteReady());
		Thread.sleep(300);
		int after = reports().size();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(after, reports().size());
	}
}
