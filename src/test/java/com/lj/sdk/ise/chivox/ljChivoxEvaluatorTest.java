/*
 * Tests the Chivox backend, company 1, through EvalKit: resource unpacking behind a progress
 * dialog on the first start, the core type chosen from language and type, and a failed microphone
 * reported to the engine. destroy() releases the backend after each test.
 */
package com.lj.sdk.ise.chivox;

import static com.lj.sdk.ise.EvalKit.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.lj.ljbee.R;
import com.lj.ljshell.LJApplication;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ljChivoxEvaluatorTest
{
	ljChivoxEvaluator e;

	@After
	public void destroy()
	{
		if (e != null)
			e.onDestroy();
	}

	@Test
	public void firstStartUnpacksAndCreatesTheEngineThenRecordsLaterStartsRecordAtOnce() throws Exception
	{
		startPage();
		e = init(new ljChivoxEvaluator(), 1);
		// Destroyed straight after init, so the first start has to unpack and create the engine
		// itself.
		e.onDestroy();
		JSONObject result = evaluate(e, "{language:'en_us',type:'read_sentence',text:'I like apples',appsign:'k',secertKey:'s'}");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog);
		// The unpacking dialog shows the app's resoure_unzipping string and has been dismissed by
		// the time the result arrives.
		assertEquals(LJApplication.CurrentActivity.getString(R.string.resoure_unzipping),
				org.robolectric.Shadows.shadowOf((ProgressDialog) dialog).getMessage());
		assertFalse(dialog.isShowing());
		// The sequence starts with init's status 100 report, because calls were cleared only in
		// startPage.
		assertEquals("100:0 0:0 2:0 1:0 3:0", events());
		assertEquals(1, result.getInt("company"));
		assertEquals(1, result.getInt("resulttype"));
		// At least a 44-byte WAV header plus the 9600 bytes of EvalKit's tone, so the whole tone
		// was saved.
		assertTrue(new File(result.getString("audio")).length() >= 44 + 9600);
		JSONObject doc = new JSONObject(result.getString("result"));
		assertEquals("en_pred_score", doc.getString("coreType"));
		assertEquals("I like apples", doc.getString("refText"));
		int dialogs = ShadowDialog.getShownDialogs().size();
		Cocos2dxHelper.clearCalls();
		evaluate(e, "{language:'en_us',type:'read_word',text:'apple'}");
		// No new dialog was shown, so later starts skip unpacking.
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		// No status 100 report either, since clearCalls ran after the first session.
		assertEquals("0:0 2:0 1:0 3:0", events());
	}

	@Test
	public void coreTypeFollowsLanguageAndType() throws Exception
	{
		startPage();
		e = init(new ljChivoxEvaluator(), 1);
		assertEquals("cn_sent_score", coreType("{language:'zh_cn',type:'read_chapter',text:'春天来了'}"));
		// no rule for this pair: the last core type stays
		assertEquals("cn_sent_score", coreType("{language:'zh_cn',type:'read_word',text:'春'}"));
		assertEquals("en_word_score", coreType("{language:'en_us',type:'read_word',text:'a'}"));
	}

	@Test
	public void aRecordingFailureReachesTheEngineAsMinusOne() throws Exception
	{
		startPage();
		// Set after startPage, which installs the working microphone.
		mic(true);
		e = init(new ljChivoxEvaluator(), 1);
		onUi(() -> e.startEvalute(json("{language:'en_us',type:'read_word',text:'a'}")));
		waitFor(-1);
		// The failure arrives as status 0 with code -1, with no volume or result report.
		assertEquals("100:0 0:0 0:-1", events());
	}

	private String coreType(String json) throws Exception
	{
		// Clearing first means the result read below is only from this session.
		Cocos2dxHelper.clearCalls();
		return new JSONObject(evaluate(e, json).getString("result")).getString("coreType");
	}
}
