/*
 * Static entry point that the game side calls with JSON strings. It routes calls to one evaluator
 * chosen by the "company" field. initEvalute and startEvalute post their work to the UI thread and
 * report failures back asynchronously as UTF-8 JSON through Cocos2dxHelper.SendJavaReturnBuf.
 * initEvalute must create the evaluator before startEvalute can do anything. endEvalute,
 * isEvaluteReady and onDestroy act directly on the current evaluator.
 */
package com.lj.sdk.ise;

import android.util.Log;

import com.lj.ljshell.LJApplication;
import com.lj.ljshell.system.SystemPermission;
import com.lj.sdk.ise.chivox.ljChivoxEvaluator;
import com.lj.sdk.ise.iflytek.ljIflytekEvaluator;
import com.lj.sdk.ise.singsound.ljSingSoundEvaluator;
import com.lj.sdk.ise.tencent.ljTencentEvaluator;
import com.lj.sdk.ise.altemex.ljAltemexEvaluator;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ljLanguageEvaluator {

	/**
	 * The single active evaluator. It is null before init, after onDestroy, or when the company
	 * value was not recognised.
	 */
	private static ljLanguageEvaluatorBase evaluator = null;

	public static void onDestroy() {

		if (evaluator != null) {

			evaluator.onDestroy();

			evaluator = null;
		}
	} // End of onDestroy

	public static void initEvalute(final String jsonString) {
		LJApplication.CurrentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				_initEvalute(jsonString);
			}
		});

	}

	public static boolean isEvaluteReady() {

		if (evaluator == null) {
			return false;
		}

		return evaluator.isEvaluteReady();
	}

	public static int startEvalute(final String jsonString) {

		// Returns 0 at once; a failure in the posted work is reported later through _reportError,
		// not through this return value.
		LJApplication.CurrentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				int result = _startEvalute(jsonString);

				if (result != 0) {

					_reportError();
					return;
				}

			}
		});

		return 0;
	} // End of startEvalute

	private static void _initEvalute(String jsonString) {
		// An evaluator that is already ready is reused without parsing the new JSON, so a
		// different company value has no effect until onDestroy. One that is not ready is
		// destroyed and rebuilt.
		if (evaluator != null) {

			if (evaluator.isEvaluteReady() == true) {
				evaluator.reportInitResult(true);
				return;
			} else {
				evaluator.onDestroy();
				evaluator = null;
			}
		}
		// 解析Json
		JSONObject jsonObject = null;
		int company = -1;

		try {
			jsonObject = (JSONObject) new JSONTokener(jsonString).nextValue();

			company = jsonObject.getInt("company");

		} catch (JSONException e) {
			Log.e("ljLanguageEvaluator",
					"Fail to parser json. Json = " + jsonString);
			_reportInitException(-1);
			return;
		}

		// 0 iFlytek, 1 Chivox, 2 Tencent, 3 SingSound, 4 Altemex
		switch (company) {
		case 0:
			evaluator = new ljIflytekEvaluator();
			break;

		case 1:
			evaluator = new ljChivoxEvaluator();
			break;

		case 2:
			evaluator = new ljTencentEvaluator();
			break;

		case 3:
			evaluator = new ljSingSoundEvaluator();
			break;
		case 4:
			evaluator = new ljAltemexEvaluator();
			break;
		}

		// Still null when company matched no case, for example 7. It is then reported with company
		// -1.
		if (evaluator == null) {
			Log.e("ljLanguageEvaluator",
					"Fail to create evaluate. Company = " + company);

			_reportInitException(-1);
			return;

		} else {
			evaluator.company = company;

			// The company number goes into the failure report, so the caller can tell which SDK
			// failed to initialise.
			if (evaluator.initEvalute(jsonObject) == false) {
				_reportInitException(company);
			}
		}

	}

	private static int _startEvalute(String jsonString) {

		if (SystemPermission.QueryPermission.queryPermission("record_audio") != true) {
			return -1;
		}

		// Stops any session still running before a new one starts.
		endEvalute();

		// 解析Json
		JSONObject jsonObject = null;
		try {
			jsonObject = (JSONObject) new JSONTokener(jsonString).nextValue();
		} catch (JSONException e) {
			Log.e("_startEvalute", "Fail to parser json. Json = " + jsonString);
			return -1;
		}

		if (evaluator == null) {
			return -1;
		}

		// The evaluator's own return value is ignored; its failures reach the caller only through
		// the evaluator's own reports.
		evaluator.startEvalute(jsonObject);

		return 0;
	}

	public static int endEvalute() {

		if (evaluator != null) {
			return evaluator.endEvalute();
		}

		return 0;
	} // End of endEvalute

	private static void _reportInitException(int company) {

		try {
			JSONObject jsonObject = new JSONObject();

			jsonObject.put("code", -1);

			// 测评结果
			jsonObject.put("result", 0);

			// 评测类型，100表示初始化结果
			jsonObject.put("status", ljLanguageEvaluatorBase.STATUS_INIT);

			// 评测SDK类型
			jsonObject.put("company", company);

			byte[] jsonBuf = jsonObject.toString().getBytes("UTF8");

			// The init-failure JSON carries code -1, result 0, status STATUS_INIT and the company,
			// which is -1 when parsing or selection failed.
			Cocos2dxHelper.SendJavaReturnBuf(2000, 0, 0, 0, jsonBuf.length,
					jsonBuf);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void _reportError() {
		try {
			JSONObject jsonObject = new JSONObject();

			// The start-failure JSON carries only code -1, with no status or company.
			jsonObject.put("code", -1);

			byte[] jsonBuf = jsonObject.toString().getBytes("UTF8");

			Cocos2dxHelper.SendJavaReturnBuf(2000, 0, 0, 0, jsonBuf.length,
					jsonBuf);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
