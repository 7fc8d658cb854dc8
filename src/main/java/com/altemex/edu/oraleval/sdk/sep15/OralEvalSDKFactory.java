/*
 * Prepares and starts oral-evaluation sessions. initOfflineSDK rebuilds a zip from numbered asset
 * chunks, extracts it into a storage folder, writes a version marker there and then initialises
 * the native engine through oralEdu. initVadnn copies a VAD data file from assets to external
 * storage the first time it is needed. start checks its arguments, prepares that VAD file when the
 * config enables it, and then either returns the cached evaluator held in a static field or builds
 * and caches a new one. StartConfig carries the session parameters and builds the service-type
 * string, adding a score coefficient when one is set.
 */
package com.altemex.edu.oraleval.sdk.sep15;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import cn.yunzhisheng.oralEdu;

import com.altemex.edu.oraleval.sdk.sep15.handlers.VoiceSource;
import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class OralEvalSDKFactory {    
    
	public final static String SDK_VERSION = "3.6.40";
	
	
	static final String TAG = "OralEvalSDKFactory";
	/**
	 * Cached evaluator shared by every call to start; it is replaced only when VoiceSource.THIS is
	 * null or no instance is cached yet.
	 */
	private static IOralEvalSDK mIOralEvalSDK;
	/**
	 * Built once, when the class loads, from the external storage root; initVadnn creates this
	 * folder and copies the VAD file into it.
	 */
	public static final String WORKINGDIR = Environment
			.getExternalStorageDirectory() + "/yunzhisheng/";
	public static final String WORKINGDIRFILE = WORKINGDIR + "vadnn.dat";
	/**
	 * Set only after the model folder is confirmed or freshly extracted, just before the native
	 * engine is initialised; it stays null until then.
	 */
	public static String OFFLINE_SDK_WORKING_DIR;

	/**
	 * 初始化离线sdk
	 * 
	 * @param context
	 * @param storagePath 模型存放目录，为空时使用应用外部文件目录
	 */
	public static IOralEvalSDK.OfflineSDKError initOfflineSDK(Context context,
			String storagePath) {
		// Any exception not mapped to a specific error inside this block ends in the UNKNOWN
		// result at the bottom.
		try {
			// A null or empty path falls back to the app's external files folder, so the caller
			// does not have to pick a location.
			if (TextUtils.isEmpty(storagePath))
				storagePath = context.getExternalFilesDir(null).getAbsolutePath();
			File storageDir = new File(storagePath);
			DataInputStream dis = null;
			int m_version = 0;
			int m_count = 0;
			File mzip = null;
			FileOutputStream fos = null;
			InputStream assetStream = null;
			ZipFile zipfile = null;
			FileOutputStream fosx = null;
			try {
				try {
					// The version asset holds two ints, read in order and big-endian as
					// DataInputStream does: the model version, then how many chunk assets follow.
					dis = new DataInputStream(context.getAssets().open(
							"usc/version"));
					m_version = dis.readInt();
					m_count = dis.readInt();
					dis.close();
				} catch (IOException e) {
					Log.e(TAG, "file not found", e);
					try {
						if (null != dis)
							dis.close();
					} catch (Exception e1) {
					}
					return IOralEvalSDK.OfflineSDKError.WRONG_MODEL;
				}

				// A marker file named after the version means extraction already finished for that
				// version. For version 7 that is storagePath/ver7, and the copy is skipped.
				if (new File(storagePath + "/ver" + m_version).exists()) {
					OFFLINE_SDK_WORKING_DIR = storagePath;
					return oralEdu.getError(oralEdu.init(storagePath,
							(short) 0));
				}
				// The whole storage folder is removed before extraction, including older ver
				// markers and model files. Anything else the caller keeps under storagePath is
				// deleted too.
				deleteFolder(storageDir);
				storageDir.mkdirs();

				// The chunk assets are joined into this single zip file inside the storage folder,
				// and it is extracted in the next block.
				mzip = new File(storageDir, "model.zip");
				try {
					fos = new FileOutputStream(mzip);
				} catch (FileNotFoundException e) {
					Log.e(TAG, "creating model.zip", e);
					return IOralEvalSDK.OfflineSDKError.CANNT_WRITE_DIR;
				}
				byte[] buffer = new byte[10240];
				int len;
				// Chunks are appended in index order. With a count of 3, the assets usc/m0, usc/m1
				// and usc/m2 are concatenated, and any other order would corrupt the zip.
				for (int i = 0; i < m_count; i++) {
					try {
						// The stream is reopened for each chunk and closed after it is copied; the
						// finally block below closes the last one if a read or write fails
						// partway.
						assetStream = context.getAssets().open("usc/m" + i);
						while ((len = assetStream.read(buffer)) != -1) {
							try {
								fos.write(buffer, 0, len);
							} catch (IOException e) {
								Log.e(TAG, "writing model.zip", e);
								return IOralEvalSDK.OfflineSDKError.CANNT_WRITE_DIR;
							}
						}
						assetStream.close();
					} catch (IOException e) {
						Log.e(TAG, "reading assets", e);
						return IOralEvalSDK.OfflineSDKError.WRONG_MODEL;
					}
				}
			} finally {
				// Closing fos here flushes the rebuilt zip before ZipFile opens it. Early returns
				// inside the try still pass through this block.
				try {
					if (null != fos)
						fos.close();
					if (null != assetStream)
						assetStream.close();
				} catch (Exception e) {
				}
			}
			try {
				// A malformed archive raises ZipException and maps to WRONG_MODEL; any other I/O
				// failure while extracting maps to CANNT_WRITE_DIR.
				zipfile = new ZipFile(mzip);
				Enumeration<?> entries = zipfile.entries();
				while (entries.hasMoreElements()) {
					ZipEntry en = (ZipEntry) entries.nextElement();
					// Each entry is written under storageDir using the path stored in the archive.
					File entryFile = new File(storageDir, en.getName());
					// Directory entries only create folders and write no file.
					if (en.isDirectory()) {
						if (!entryFile.exists()) {
							entryFile.mkdirs();
						}
						continue;
					}
					InputStream is = null;
					is = zipfile.getInputStream(en); // 读取zip条目内容
					// One output stream is reused for each entry and closed once that entry is
					// copied, so the finally block only needs to close it when an exception
					// interrupts a copy.
					fosx = new FileOutputStream(entryFile);
					int count;
					byte[] buf = new byte[10240];
					while ((count = is.read(buf)) != -1) {
						fosx.write(buf, 0, count);
					}
					is.close();
					fosx.close();
				}
			} catch (ZipException e) {
				Log.e(TAG, "extract model", e);
				return IOralEvalSDK.OfflineSDKError.WRONG_MODEL;
			} catch (IOException e) {
				Log.e(TAG, "extract model", e);
				return IOralEvalSDK.OfflineSDKError.CANNT_WRITE_DIR;
			} finally {
				try {
					// Closing the zip also closes its entry streams.
					if (null != fosx)
						fosx.close();
					if (null != zipfile)
						zipfile.close();
				} catch (Exception e) {
				}
			}
			(new File(storagePath + "/ver" + m_version)).createNewFile();
			OFFLINE_SDK_WORKING_DIR = storagePath;
			// The native init result is converted into the SDK's error enum, the same way as on
			// the already-extracted path above.
			return oralEdu.getError(oralEdu.init(storagePath,
					(short) 0));
		} catch (Exception e) {
			Log.e(TAG, "preparing offline sdk", e);
		}
		return IOralEvalSDK.OfflineSDKError.UNKNOWN;
	}

	/**
	 * 清理资源
	 */
	public static void cleanupOfflineSDK(Context context) {
		// Releases the native engine that initOfflineSDK initialised.
		oralEdu.release();
	}

	/**
	 * Deletes depth first: the files in each subfolder, then the subfolder, then the folder
	 * itself. listFiles returns null for a missing path, so only the final delete is attempted,
	 * and delete results are ignored.
	 */
	private static void deleteFolder(File folder) {
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteFolder(f);
				} else {
					f.delete();
				}
			}
		}
		folder.delete();
	}

	/**
	 * 初始化vadnn.dat
	 * 
	 * @param context
	 */
	public static void initVadnn(Context context) {
		// The target folder is created first, so the copy below can create the file inside it.
		File workingDir = new File(WORKINGDIR);
		if (!workingDir.exists()) {
			workingDir.mkdirs();
		}

		File workingDirfile = new File(WORKINGDIRFILE);
		// A non-empty existing file counts as already copied and is kept. A zero-length file is
		// treated as a failed earlier copy, deleted and copied again.
		if (workingDirfile.exists()) {
			if (workingDirfile.length() == 0) {
				workingDirfile.delete();
			} else {
				return;
			}
		}

		byte[] buffer = new byte[10240];
		FileOutputStream fos = null;
		InputStream assetStream = null;
		try {
			try {
				workingDirfile.createNewFile();
				fos = new FileOutputStream(workingDirfile);

				int len;
				assetStream = context.getAssets().open("vadnn.dat");
				while ((len = assetStream.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				assetStream.close();
			} catch (IOException e) {
				// Any read or write failure reaches the caller as an IllegalArgumentException
				// instead of a checked IOException.
				throw new IllegalArgumentException("vadnn.dat is not exist");
			}
		} finally {
			try {
				fos.close();
				assetStream.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 启动评测
	 */
	public static IOralEvalSDK start(Context context,
			StartConfig startConfig, IOralEvalSDK.ICallback callback) {
		// 参数校验
		if (startConfig == null) {
			throw new IllegalArgumentException("config can not be null");
		}

		// The VAD file is copied before the callback and context checks run, and only when the
		// config enables VAD.
		if (startConfig.isVadEnable()) {
			initVadnn(context);
		}

		if (callback == null) {
			throw new IllegalArgumentException("callback can not be null");
		}

		if (context == null) {
			throw new IllegalArgumentException("context can not be null");
		}

		// 返回旧的评测对象
		if (VoiceSource.THIS != null && mIOralEvalSDK != null) {
			mIOralEvalSDK.setNewOralEvalObject(false);
			return mIOralEvalSDK;
		}

		// A new evaluator replaces the cached one and is marked as new, so the caller can tell the
		// two outcomes apart.
		mIOralEvalSDK = new OralEvalSDK(context, startConfig, callback);
		mIOralEvalSDK.setNewOralEvalObject(true);
		return mIOralEvalSDK;
	}
	
	
	/**
	 * Writes static fields on OralEvalSDK, so the values are shared by every OralEvalSDK instance
	 * rather than set per session.
	 */
	public static void initServerAndPort(String mServer,int mPort){
		 try {
			 OralEvalSDK.SERVER = mServer;
			 OralEvalSDK.PORT = mPort;
		} catch (Exception e) {
		}
	}
	
	// 启动参数
	public static class StartConfig {
		/**
		 * Session parameters read by the evaluator. Setters store values unchanged, except that
		 * setLowEnergy and setLowEnergyPenalty clamp theirs into range.
		 */
		private String uid; // 用户id
		private boolean vadEnable; // 是否启用端点检测
		private int vadBeforeMs; // 使用端点检测是有效，端点前的静音时长
		private int vadAfterMs; // 使用端点检测是有效，端点后的静音时长
		private String oralText; // 评测文本
		private String serviceType; // 评测类型
		private int connectTimeout; // 链接超时
		private int autoStopTimeout; // 自动结束录音时间
		private InputStream audioStream; // 音频流
		private boolean mp3Audio; // 音频编码
		private boolean _useOfflineWhenFailedToConnectToServer;
		/**
		 * Defaults to the OnlineUS mode unless setOralEvalMode changes it.
		 */
		private OralEvalEnum oralEvalMode = OralEvalEnum.OnlineUS;
		private String online_ip;
		private String host_ip;
		private int socket_timeout = 0;
		/**
		 * A value of exactly 1 leaves getServiceType returning the stored type unchanged; any
		 * other value appends a coefficient entry.
		 */
		private float _scoreAdjuest = 1.0f; // 评分系数

		private int lowEnergy; // 低音量裁剪值，不小于0
		private float lowEnergyPenalty; // 低音量惩罚系数，取值范围[0, 1.0]
		private boolean bufferLog = false; // 是否对SDK的log进行缓冲，默认否
		private boolean volumeReport = true; // 音量回调，默认是
		private String secret;
		private boolean reTry =false;
		private boolean asyncRecognize = false;
		

		/**
		 * Copies only some fields. oralEvalMode, the IP fields, socket_timeout, the low-energy
		 * values, volumeReport, secret and reTry take their field defaults instead. The audio
		 * stream reference is shared, not duplicated.
		 */
		StartConfig(StartConfig oc) {
			this.uid = oc.uid;
			this.vadEnable = oc.vadEnable;
			this.vadBeforeMs = oc.vadBeforeMs;
			this.vadAfterMs = oc.vadAfterMs;
			this.oralText = oc.oralText;
			this.serviceType = oc.serviceType;
			this.connectTimeout = oc.connectTimeout;
			this.autoStopTimeout = oc.autoStopTimeout;
			this.audioStream = oc.audioStream;
			this.mp3Audio = oc.mp3Audio;
			this._useOfflineWhenFailedToConnectToServer = oc._useOfflineWhenFailedToConnectToServer;
			this._scoreAdjuest = oc._scoreAdjuest;
			this.bufferLog = oc.bufferLog;
			this.asyncRecognize = oc.asyncRecognize;
		}

		public boolean isVadEnable() {
			return vadEnable;
		}

		public void setVadEnable(boolean isVadEnable) {
			this.vadEnable = isVadEnable;
		}

		public String getUid() {
			return uid;
		}

		public void setUid(String uid) {
			this.uid = uid;
		}

		/**
		 * Defaults are type A, a 1000 connect timeout and 2000 ms of silence before and after the
		 * endpoint. VAD stays off and autoStopTimeout stays 0 unless set.
		 */
		public StartConfig(String oralText) {
			this.serviceType = "A";
			this.connectTimeout = 1000;
			this.oralText = oralText;
			this.vadBeforeMs = 2000;
			this.vadAfterMs = 2000;
			this._useOfflineWhenFailedToConnectToServer = false;
		}

		/**
		 * Opens the file at once, so a missing path fails here with an IOException. The open
		 * stream is handed out later by getAudioStream.
		 */
		public StartConfig(String oralText, String filePath)
				throws IOException {
			this.serviceType = "A";
			this.connectTimeout = 1000;
			this.oralText = oralText;
			this.vadBeforeMs = 2000;
			this.vadAfterMs = 2000;
			this._useOfflineWhenFailedToConnectToServer = false;
			this.audioStream = new FileInputStream(filePath);
		}

		/**
		 * Unlike the shorter constructors, this one leaves vadBeforeMs and vadAfterMs at 0.
		 */
		public StartConfig(String oralText, String serviceType,
				int connectTimeout, int autoStopTimeout,
				InputStream audioStream, boolean mp3Audio,
				boolean useOfflineWhenFailedToConnectToServer) {
			this.oralText = oralText;
			this.serviceType = serviceType;
			this.connectTimeout = connectTimeout;
			this.autoStopTimeout = autoStopTimeout;
			this.audioStream = audioStream;
			this.mp3Audio = mp3Audio;
			this._useOfflineWhenFailedToConnectToServer = useOfflineWhenFailedToConnectToServer;
		}

		public OralEvalEnum getOralEvalMode() {
			return oralEvalMode;
		}

		public void setOralEvalMode(OralEvalEnum oralEvalMode) {
			this.oralEvalMode = oralEvalMode;
		}

		public String getOnline_ip() {
			return online_ip;
		}

		public void setOnline_ip(String online_ip) {
			this.online_ip = online_ip;
		}

		public String getHost_ip() {
			return host_ip;
		}

		public void setHost_ip(String host_ip) {
			this.host_ip = host_ip;
		}

		public int getSocket_timeout() {
			return socket_timeout;
		}

		public void setSocket_timeout(int socket_timeout) {
			this.socket_timeout = socket_timeout;
		}

		/**
		 * 评分系数，为1时不调整
		 */
		public float getScoreAdjuest() {
			return _scoreAdjuest;
		}

		public void setScoreAdjuest(float scoreAdjuest) {
			this._scoreAdjuest = scoreAdjuest;
		}

		public int getLowEnergy() {
			return lowEnergy;
		}

		/**
		 * Negative values are raised to 0, so -5 is stored as 0.
		 */
		public void setLowEnergy(int lowEnergy) {
			if (lowEnergy < 0)
				lowEnergy = 0;
			this.lowEnergy = lowEnergy;
		}

		public float getLowEnergyPenalty() {
			return lowEnergyPenalty;
		}

		/**
		 * Clamps into [0, 1.0]: -0.2 becomes 0 and 1.3 becomes 1.0.
		 */
		public void setLowEnergyPenalty(float lowEnergyPenalty) {
			if (lowEnergyPenalty < 0)
				lowEnergyPenalty = 0;
			if (lowEnergyPenalty > 1.0)
				lowEnergyPenalty = 1.0f;
			this.lowEnergyPenalty = lowEnergyPenalty;
		}

		public boolean isBufferLog() {
			return bufferLog;
		}

		public void setBufferLog(boolean bufferLog) {
			this.bufferLog = bufferLog;
		}

		public String getSecret() {
			// A null or empty secret comes back as an empty string, so callers never receive null.
			return TextUtils.isEmpty(secret) ? "" : secret;
		}
		
		public void setSecret(String secret) {
			this.secret = secret;
		}
		
		public boolean isMp3Audio() {
			return mp3Audio;
		}

		public void setMp3Audio(boolean mp3Audio) {
			this.mp3Audio = mp3Audio;
		}
		
		public boolean isReTry() {
			return reTry;
		}

		public void setReTry(boolean reTry) {
			this.reTry = reTry;
		}

		public boolean isAsyncRecognize() {
			return asyncRecognize;
		}

		public void setAsyncRecognize(boolean asyncRecognize) {
			this.asyncRecognize = asyncRecognize;
		}

		/**
		 * 按评测类型获取完整的服务参数
		 * 
		 * @param mode
		 */
		private static String getServiceParametersByMode(String mode) {
			// Expands a short type code into a comma-separated string: the code, a number, then
			// output field names joined by '#'. A null mode is treated as A.
			if (mode == null) {
				mode = "A";
			}

			if (mode.equals("B") || mode.equals("E")) {
				// B and E share one field list and keep their own code as the prefix.
				return mode
						+ ",1,OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#OUT_SENT_TIMESTAMP#OUT_SENT_SCORE#OUT_WORD_TEXT#OUT_WORD_CLASS#OUT_WORD_TIMESTAMP#OUT_WORD_SCORE#OUT_WORD_VOLUME#OUT_PHONE_TEXT#OUT_PHONE_TIMESTAMP#OUT_PHONE_VOLUME#OUT_SENT_FLUENCY#OUT_SENT_INTEGRITY#OUT_SENT_PRONUNCIATION#OUT_WORD_STRESS#OUT_SENT_SYNTACTICAL_TEXT#OUT_SENT_SYNTACTICAL_ALL#OUT_SENT_SYNTACTICAL_PRO#OUT_SENT_SYNTACTICAL_FLU#OUT_SENT_SYNTACTICAL_INT#OUT_SENT_KEYWORDS_TEXT#OUT_SENT_KEYWORDS_ALL#OUT_SENT_KEYWORDS_SCORE#OUT_SENT_KEYWORDS_INT#OUT_SENT_KEYWORDS_FLU";
			} else if (mode.equals("gzedunet") || mode.equals("G")) {
				return mode
						+ ",1,OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#OUT_SENT_TIMESTAMP#OUT_SENT_SCORE#OUT_WORD_TEXT#OUT_WORD_CLASS#OUT_WORD_TIMESTAMP#OUT_WORD_SCORE#OUT_WORD_VOLUME#OUT_PHONE_TEXT#OUT_PHONE_TIMESTAMP#OUT_PHONE_SCORE#OUT_PHONE_VOLUME#OUT_SENT_FLUENCY#OUT_SENT_INTEGRITY#OUT_SENT_PRONUNCIATION#OUT_WORD_STRESS#OUT_SENT_SYNTACTICAL_TEXT#OUT_SENT_SYNTACTICAL_ALL#OUT_SENT_SYNTACTICAL_PRO#OUT_SENT_SYNTACTICAL_FLU#OUT_SENT_SYNTACTICAL_INT#OUT_SENT_KEYWORDS_TEXT#OUT_SENT_KEYWORDS_ALL#OUT_SENT_KEYWORDS_SCORE#OUT_SENT_KEYWORDS_INT#OUT_SENT_KEYWORDS_FLU";
			} else if (mode.equals("D")) {
				return mode
						+ ",0,OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#OUT_SENT_TIMESTAMP#OUT_SENT_SCORE#OUT_WORD_TEXT#OUT_WORD_CLASS#OUT_WORD_TIMESTAMP#OUT_WORD_SCORE#OUT_WORD_VOLUME#OUT_PHONE_TEXT#OUT_PHONE_TIMESTAMP#OUT_PHONE_VOLUME#OUT_SENT_FLUENCY#OUT_SENT_INTEGRITY#OUT_SENT_PRONUNCIATION#OUT_WORD_STRESS#OUT_SENT_SYNTACTICAL_TEXT#OUT_SENT_SYNTACTICAL_ALL#OUT_SENT_SYNTACTICAL_PRO#OUT_SENT_SYNTACTICAL_FLU#OUT_SENT_SYNTACTICAL_INT#OUT_SENT_KEYWORDS_TEXT#OUT_SENT_KEYWORDS_ALL#OUT_SENT_KEYWORDS_SCORE#OUT_SENT_KEYWORDS_INT#OUT_SENT_KEYWORDS_FLU#OUT_PHONE_SCORE";
			} else if (mode.equals("C")) {
				return mode
						+ ",1,OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#OUT_SENT_TIMESTAMP#OUT_SENT_SCORE#OUT_WORD_TEXT#OUT_WORD_CLASS#OUT_WORD_TIMESTAMP#OUT_WORD_SCORE#OUT_WORD_VOLUME#OUT_SENT_FLUENCY#OUT_SENT_INTEGRITY#OUT_SENT_PRONUNCIATION#OUT_WORD_STRESS#OUT_SENT_SYNTACTICAL_TEXT#OUT_SENT_SYNTACTICAL_ALL#OUT_SENT_SYNTACTICAL_PRO#OUT_SENT_SYNTACTICAL_FLU#OUT_SENT_SYNTACTICAL_INT#OUT_SENT_KEYWORDS_TEXT#OUT_SENT_KEYWORDS_ALL#OUT_SENT_KEYWORDS_SCORE#OUT_SENT_KEYWORDS_INT#OUT_SENT_KEYWORDS_FLU#OUT_TOTAL_SCORE";
			} else if (mode.equals("gzedunet_answer") || mode.equals("H")) {
				return mode
						+ ",2,OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#OUT_SENT_TIMESTAMP#OUT_SENT_SCORE#OUT_WORD_TEXT#OUT_WORD_CLASS#OUT_WORD_TIMESTAMP#OUT_WORD_SCORE#OUT_WORD_VOLUME#OUT_PHONE_TEXT#OUT_PHONE_TIMESTAMP#OUT_PHONE_SCORE#OUT_PHONE_VOLUME#OUT_SENT_FLUENCY#OUT_SENT_INTEGRITY#OUT_SENT_PRONUNCIATION#OUT_WORD_STRESS";
			} else if (mode.equals("enstar")) {
				// Only enstar puts the IN_ACCENT input field first and asks for OUT_PHONE_ACCENT.
				return "enstar,1,IN_ACCENT#OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#OUT_SENT_TIMESTAMP#OUT_SENT_SCORE#OUT_WORD_TEXT#OUT_WORD_CLASS#OUT_WORD_TIMESTAMP#OUT_WORD_SCORE#OUT_WORD_VOLUME#OUT_PHONE_TEXT#OUT_PHONE_TIMESTAMP#OUT_PHONE_VOLUME#OUT_PHONE_ACCENT#OUT_SENT_FLUENCY#OUT_SENT_INTEGRITY#OUT_SENT_PRONUNCIATION#OUT_WORD_STRESS#OUT_SENT_SYNTACTICAL_TEXT#OUT_SENT_SYNTACTICAL_ALL#OUT_SENT_SYNTACTICAL_PRO#OUT_SENT_SYNTACTICAL_FLU#OUT_SENT_SYNTACTICAL_INT#OUT_SENT_KEYWORDS_TEXT#OUT_SENT_KEYWORDS_ALL#OUT_SENT_KEYWORDS_SCORE#OUT_SENT_KEYWORDS_INT#OUT_SENT_KEYWORDS_FLU";
			} else {
				// Any code not matched above, including unknown ones, gets the A parameter string
				// with A as its prefix, not the code that was passed in.
				return "A,0,OUT_SENT_REF_TEXT#OUT_SENT_ASR_TEXT#OUT_SENT_TIMESTAMP#OUT_SENT_SCORE#OUT_WORD_TEXT#OUT_WORD_CLASS#OUT_WORD_TIMESTAMP#OUT_WORD_SCORE#OUT_WORD_VOLUME#OUT_SENT_FLUENCY#OUT_SENT_INTEGRITY#OUT_SENT_PRONUNCIATION#OUT_WORD_STRESS#OUT_SENT_SYNTACTICAL_TEXT#OUT_SENT_SYNTACTICAL_ALL#OUT_SENT_SYNTACTICAL_PRO#OUT_SENT_SYNTACTICAL_FLU#OUT_SENT_SYNTACTICAL_INT#OUT_SENT_KEYWORDS_TEXT#OUT_SENT_KEYWORDS_ALL#OUT_SENT_KEYWORDS_SCORE#OUT_SENT_KEYWORDS_INT#OUT_SENT_KEYWORDS_FLU";
			}
		}

		public boolean is_useOfflineWhenFailedToConnectToServer() {
			return _useOfflineWhenFailedToConnectToServer;
		}

		public void set_useOfflineWhenFailedToConnectToServer(
				boolean connectFailedToUseOffline) {
			this._useOfflineWhenFailedToConnectToServer = connectFailedToUseOffline;
		}

		public int getVadBeforeMs() {
			return vadBeforeMs;
		}

		public void setVadBeforeMs(int vadBeforeMs) {
			this.vadBeforeMs = vadBeforeMs;
		}

		public int getVadAfterMs() {
			return vadAfterMs;
		}

		public void setVadAfterMs(int vadAfterMs) {
			this.vadAfterMs = vadAfterMs;
		}

		public String getOralText() {
			return oralText;
		}

		public String getServiceType() {
			// With a coefficient other than 1, a null type is replaced by A and stored back in the
			// field. A type longer than 30 characters is treated as a full parameter string;
			// anything shorter is expanded through getServiceParametersByMode. For type C with
			// 0.9, the result is the C parameter string followed by "#OUT_SCORE_COEFFICIENT=0.9".
			if (_scoreAdjuest != 1) {
				if (serviceType == null) {
					serviceType = "A";
				}
				if (serviceType.length() > 30) {
					// If a full string already carries its own coefficient, the setter value is
					// ignored with a warning and the string is returned as it was set.
					if (serviceType.contains("OUT_SCORE_COEFFICIENT")) {
						Log.w("OralEvalSDKFactory",
								"igonre scoreAdjuest, use OUT_SCORE_COEFFICIENT in serviceType");
					} else {
						return serviceType + "#OUT_SCORE_COEFFICIENT="
								+ String.valueOf(_scoreAdjuest);
					}
				} else {
					return getServiceParametersByMode(serviceType)
							+ "#OUT_SCORE_COEFFICIENT="
							+ String.valueOf(_scoreAdjuest);
				}
			}
			// Reached when the coefficient is 1 or the full string already carries a coefficient.
			// With a coefficient of 1 the stored value is returned as is, and it may be null or a
			// short code that is not expanded.
			return serviceType;
		}

		public int getConnectTimeout() {
			return connectTimeout;
		}

		public int getAutoStopTimeout() {
			return autoStopTimeout;
		}

		public InputStream getAudioStream() {
			return audioStream;
		}

		public void setOralText(String oralText) {
			this.oralText = oralText;
		}

		public void setServiceType(String serviceType) {
			this.serviceType = serviceType;
		}

		public void setConnectTimeout(int connectTimeout) {
			this.connectTimeout = connectTimeout;
		}

		public void setAutoStopTimeout(int autoStopTimeout) {
			this.autoStopTimeout = autoStopTimeout;
		}

		public void setAudioStream(InputStream audioStream) {
			this.audioStream = audioStream;
		}

		public void setVolumeReport(boolean volumeReport) {
			this.volumeReport = volumeReport;
		}

		public boolean getVolumeReport() {
			return volumeReport;
		}
	}// end of StartConfig class

}
