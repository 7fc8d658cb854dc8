/*
 * Scores spoken English or Chinese through the Chivox SDK, with one shared engine created lazily
 * for the whole process. On the first startEvalute, unZipNativeRes shows a progress dialog and
 * extracts the VAD and provision files on a worker thread. It then calls initAIEngine, which runs
 * initConfig and initCore. When creation completes, the engine is stored and recordStart runs.
 * Later calls go straight to recordStart. Listener callbacks are turned into base-class reports:
 * codes, volume, and a final JSON result with the path of the MP3 recording.
 */
package com.lj.sdk.ise.chivox;

import android.app.ProgressDialog;
import android.util.Log;

import com.chivox.AIConfig;
import com.chivox.core.CoreService;
import com.chivox.core.CoreType;
import com.chivox.core.Engine;
import com.chivox.core.OnCreateProcessListener;
import com.chivox.core.OnLaunchProcessListener;
import com.chivox.cube.NativeResource;
import com.chivox.cube.output.JsonResult;
import com.chivox.cube.output.RecordFile;
import com.chivox.cube.param.CoreCreateParam;
import com.chivox.cube.param.CoreLaunchParam;
import com.chivox.cube.pattern.Rank;
import com.chivox.cube.util.FileHelper;
import com.chivox.cube.util.constant.ErrorCode;
import com.lj.ljbee.R;
import com.lj.ljshell.LJApplication;
import com.lj.sdk.ise.ljLanguageEvaluatorBase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ljChivoxEvaluator extends ljLanguageEvaluatorBase {

	public static String userId = "sample.user";
	public static String provisionFilename = "aiengine.provision";
	public static String serverUrl = "ws://cloud.chivox.com";
	public static String upoadLogUrl = "http://demo.chivox.com/public/netool/sdklog.php";

	/**
	 * Static, so every instance shares one engine. Null means it is not created yet, which makes
	 * startEvalute run the extract-and-create path instead of recording at once; onDestroy sets it
	 * back to null.
	 */
	protected static Engine engine;

	protected boolean isOnline = true;
	protected CoreService service = CoreService.getInstance();
	/**
	 * Kept between calls: startEvalute only overwrites it for the three recognised language/type
	 * pairs, so any other pair reuses the previous core type.
	 */
	protected CoreType coretype = CoreType.en_word_score;
	protected boolean isVadLoad = true;
	protected String evaText = "";
	public String appKey = "";
	public String secertKey = "";

	public ljChivoxEvaluator() {
		this.isEvaluteReady = true;
	}

	@Override
	public void onDestroy() {

		if (engine != null) {
			engine.destory();
			engine = null;
		}
	}

	@Override
	public int startEvalute(JSONObject jsonObject) {

		String type = "read_sentence";

		// 获得JSON 中的参数
		try {

			this.language = jsonObject.getString("language");
			type = jsonObject.getString("type");
			this.evaText = jsonObject.getString("text");

			this.appKey = jsonObject.getString("appsign");
			this.secertKey = jsonObject.getString("secertKey");
		} catch (JSONException e) {

		}

		// Example: language "en_us" with type "read_word" selects en_word_score, and "zh_cn" with
		// "read_chapter" selects cn_sent_score.
		if ("en_us".equals(this.language)
				&& "read_sentence".equals(type) == true) {
			this.coretype = CoreType.en_pred_score;
		} else if ("en_us".equals(this.language)
				&& "read_word".equals(type) == true) {
			this.coretype = CoreType.en_word_score;
		} else if ("zh_cn".equals(this.language)
				&& "read_chapter".equals(type) == true) {
			this.coretype = CoreType.cn_sent_score;
		}

		// On the first call, recording starts only after extraction and asynchronous engine
		// creation finish, so the 0 returned here does not mean recording has begun.
		if (engine == null) {
			unZipNativeRes();
		} else {
			recordStart();
		}
		return 0;
	}

	public void recordStart() {

		CoreLaunchParam coreLaunchParam = null;

		// Chinese uses the constructor overload with an extra false argument; every other language
		// uses the overload without it.
		if ("zh_cn".equals(this.language)) {
			coreLaunchParam = new CoreLaunchParam(this.isOnline, this.coretype,
					false, this.evaText, this.isVadLoad);

		} else {
			coreLaunchParam = new CoreLaunchParam(this.isOnline, this.coretype,
					this.evaText, this.isVadLoad);
		}

		// Asks for scores on a 100-point rank, with VAD on so the SDK can detect the end of
		// speech.
		coreLaunchParam.getRequest().setRank(Rank.rank100);
		coreLaunchParam.setVadEnable(true);
		coreLaunchParam.setVadRefDuration(1);
		coreLaunchParam.setClientParamsExtWordDetailsForEnPredScore(true);

		try {
			Log.d("WordSentPred",
					"coreLaunchParam: " + coreLaunchParam.getCoreLaunchParams());

		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		// Runs with whatever engine currently holds, so it needs initCore's completion to have
		// stored a created engine first.
		service.recordStart(LJApplication.CurrentActivity, engine, -1,
				coreLaunchParam, new OnLaunchProcessListener() {
					@Override
					public void onError(int launchId, ErrorCode.ErrorMsg errorMsg) {
						Log.d("inside Error",
								"ErrorId : " + errorMsg.getErrorId() + ""
										+ "Reason : " + errorMsg.getReason()
										+ "");
						try {
							reportCode(-1);
						} catch (Exception e) {

						}
					}

					@Override
					public void onBeforeLaunch(long beginTimestamp) {
						reportCode(0);
					}

					@Override
					public void onRealTimeVolume(double vol) {
					}

					@Override
					public void onAfterLaunch(int launchId, JsonResult result,
							RecordFile recordFile) {
						// A type-2 result either carries the VAD status flag, reported as
						// reportCode(0, 1), or has a sound_intensity field forwarded as volume.
						// Parse failures are dropped silently.
						if (result.getJsonType() == 2) {
							try {
								if (result.isVadStatus2() == true) {
									reportCode(0, 1);
								} else {

									JSONObject jsonObject = (JSONObject) new JSONTokener(
											result.getJsonText()).nextValue();
									reportVolume(jsonObject
											.getInt("sound_intensity"));
								}
							} catch (Exception e) {

							}
						} else if (result.getJsonType() == 5) {
							// A type-5 result is passed on whole, along with the absolute path of
							// the recorded file, tagged "mp3".
							reportResult(result.getJsonText(), 1, recordFile
									.getRecordFile().getAbsolutePath(), "mp3");
						}
					}
				});
	}

	@Override
	public int endEvalute() {

		// Engine is null while extraction or creation is still pending, so there is nothing to
		// stop yet.
		if (engine == null) {
			return 0;
		}

		if (engine.isRunning()) {
			service.recordStop(engine);
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss:SSS");
			String time = formatter.format(new Date(System.currentTimeMillis()));
			Log.d("recordStart", time + "-- Record Stop.");
		}

		return 0;
	}

	protected void initCore(CoreCreateParam coreCreateParam) {
		service.initCore(LJApplication.CurrentActivity, coreCreateParam,
				new OnCreateProcessListener() {

					@Override
					public void onError(int createId, ErrorCode.ErrorMsg errorMsg) {
						Log.d("inside initCore", errorMsg.getReason());
						reportCode(-1);
					}

					@Override
					public void onCompletion(int createId, Engine createdEngine) {

						// Must be assigned before recordStart, which reads the static engine.
						engine = createdEngine;
						recordStart();
					}
				});
	}

	protected void initAIEngine() {
		initConfig();

		CoreCreateParam coreCreateParam = null;
		// Online mode connects to serverUrl with a connect timeout of 20 and a server timeout of
		// 60. Offline mode passes an empty native resource list.
		if (isOnline) {
			coreCreateParam = new CoreCreateParam(serverUrl, 20, 60,
					this.isVadLoad);
			coreCreateParam.setCloudConnectTimeout(20);
			coreCreateParam.setCloudServerTimeout(60);
		} else {
			ArrayList<NativeResource> nativeRes = new ArrayList<NativeResource>();
			coreCreateParam = new CoreCreateParam(nativeRes, this.isVadLoad);
		}

		try {
			Log.d("chivox",
					"new cfgText:" + coreCreateParam.getCoreCreateParams());

		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		coreCreateParam.setVadSpeechLowSeek(500);

		this.initCore(coreCreateParam);
	}

	protected void initConfig() {
		AIConfig aiConfig = AIConfig.getInstance();
		aiConfig.setAppKey(this.appKey);
		aiConfig.setSecretKey(this.secertKey);
		aiConfig.setUserId(userId);

		// Every path the SDK reads or writes (log, provision, VAD binary, records, resources) is
		// rooted in the app's files directory.
		String dstFilePath = FileHelper.getFilesDir(
				LJApplication.CurrentActivity.getBaseContext())
				.getAbsolutePath();

		aiConfig.setDebugEnable(true);
		aiConfig.setLogPath(dstFilePath + "/Log.txt");
		aiConfig.setProvisionFile(dstFilePath + "/" + provisionFilename);
		aiConfig.setVadRes(dstFilePath + "/vad/bin/vad.0.9/vad.0.9.bin");
		aiConfig.setRecordFilePath(dstFilePath + "/Records");
		aiConfig.setResdirectory(dstFilePath + "/Resources");
	}

	private void unZipNativeRes() {
		// Created and shown on the calling thread, which is the UI thread when called through
		// ljLanguageEvaluator. It is dismissed from the worker thread below.
		final ProgressDialog pDialog = new ProgressDialog(
				LJApplication.CurrentActivity);
		pDialog.setCanceledOnTouchOutside(false);
		pDialog.setMessage(LJApplication.CurrentActivity
				.getString(R.string.resoure_unzipping));
		pDialog.show();
		ExecutorService unzipService = Executors
				.newSingleThreadExecutor();
		unzipService.submit(new Runnable() {

			@Override
			public void run() {

				// Extraction failures are swallowed, so the dialog still closes and engine
				// creation is still attempted.
				try {

					// Extract the VAD zip file.
					File vadFile = FileHelper.extractResourceOnce(
							LJApplication.CurrentActivity,
							"vad.zip");
					FileHelper.extractProvisionOnce(
							LJApplication.CurrentActivity,
							ljChivoxEvaluator.provisionFilename);

					Log.d("vadFile :", "vadFile :" + vadFile.getAbsolutePath());

				} catch (Exception e) {

				}

				pDialog.dismiss();

				// Engine creation starts here on the worker thread, not on the UI thread.
				initAIEngine();
			}

		}, true);
		// The thread ends once the extraction has run.
		unzipService.shutdown();
	}

}
