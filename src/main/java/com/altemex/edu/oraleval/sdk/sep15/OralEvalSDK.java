/*
 * Sets up one oral-evaluation session: the constructor checks and normalizes the configured oral
 * text, then starts a background HandlerThread and builds an Arbitrator on it, passing this object
 * as its ISDK. Each rejection is reported through the callback from a new thread, and the instance
 * is left with no thread, configuration or context. Handlers from newHandler, the working handler
 * and the runnables posted by stop and cancel all share that one looper, so Arbitrator events run
 * one at a time. Device ID and info are static, filled once and shared by all instances.
 */
package com.altemex.edu.oraleval.sdk.sep15;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.altemex.edu.oraleval.sdk.sep15.handlers.Arbitrator;
import com.altemex.edu.oraleval.sdk.sep15.handlers.VoiceSource;
import com.altemex.edu.oraleval.sdk.sep15.intf.ISDK;
import com.altemex.edu.oraleval.sdk.sep15.intf.MessageProcessor;
import com.altemex.edu.oraleval.sdk.sep15.utils.JsonParseUtil;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;
import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

class OralEvalSDK implements IOralEvalSDK, ISDK {

	private Context _cxt = null;

	private OralEvalSDKFactory.StartConfig _startCfg = null;
	private ICallback _cb = null;

	static String DID;
	static String INFO;
	public static String SERVER = null;
	public static int PORT = 0000000000;

    private boolean isNewOralEvalObject = true;


    /**
     * The first failing check reports and returns before any field is assigned, and since onError
     * runs on a new thread it may fire before or after the constructor returns.
     */
    OralEvalSDK(Context anyContext, OralEvalSDKFactory.StartConfig config,
                ICallback callback) {
        // While VoiceSource.THIS is set no session starts; this refusal uses code -1002 with
        // WRONG_STATE, unlike the NOERROR used by the text checks.
        if (VoiceSource.THIS != null) {
            final ICallback cb = callback;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    cb.onError(OralEvalSDK.this,
                            new SDKError(SDKError.Category.Device,
                                    -1002, new Throwable()),
                            IOralEvalSDK.OfflineSDKError.WRONG_STATE);
                }
            }).start();
            return;
        }

        // Empty oral text is rejected before any thread is started, so _ht stays null and quit()
        // and join() do nothing on such an instance.
        if (TextUtils.isEmpty(config.getOralText())) {
            final ICallback cb = callback;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    cb.onError(OralEvalSDK.this,
                            new SDKError(SDKError.Category.Device,
                                    65527, new Throwable()), IOralEvalSDK.OfflineSDKError.NOERROR);
                }
            }).start();
            return;
        }

        // For every mode except OnlineUS the text becomes JSON carrying the mode's language: JSON
        // input must have a non-empty display text and gets a "Language" key, while plain text is
        // wrapped in a new OralEvalModel.
        if (config.getOralEvalMode() != OralEvalEnum.OnlineUS) {
            if (isGoodJson(config.getOralText())) {
                OralEvalModel model = JsonParseUtil.json2Object(config.getOralText(),
                        OralEvalModel.class);
                model = model == null ? new OralEvalModel() : model;
                if (TextUtils.isEmpty(model.getDisplayText())) {
                    final ICallback cb = callback;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            cb.onError(OralEvalSDK.this,
                                    new SDKError(SDKError.Category.Device,
                                            65527, new Throwable()),
                                    IOralEvalSDK.OfflineSDKError.NOERROR);
                        }
                    }).start();
                    return;
                }

                JSONObject jObj = null;
                try {
                    // The original text is reparsed rather than the model, so its other keys
                    // survive, and put replaces any existing "Language" value; jObj stays null
                    // only if this parsing or put fails.
                    jObj = new JSONObject(config.getOralText());
                    jObj.put("Language", config.getOralEvalMode().getMode());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jObj == null) {
                    final ICallback cb = callback;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            cb.onError(OralEvalSDK.this,
                                    new SDKError(SDKError.Category.Device,
                                            65527, new Throwable()),
                                    IOralEvalSDK.OfflineSDKError.NOERROR);
                        }
                    }).start();
                    return;
                }
                config.setOralText(jObj.toString());
            } else {
                OralEvalModel model = new OralEvalModel();
                model.setDisplayText(config.getOralText());
                model.setLanguage(config.getOralEvalMode().getMode());
                config.setOralText(JsonParseUtil.object2Json(model));
            }
        }
        System.gc();
        // A text that is one brace-enclosed block, spanning lines thanks to DOTALL, turns off the
        // offline fallback; OnlineUS text is never rewritten, so plain text there keeps the
        // configured fallback.
        if (Pattern.compile("^\\{.*\\}$", Pattern.DOTALL).matcher(config.getOralText())
                .matches()) {
            config.set_useOfflineWhenFailedToConnectToServer(false);
        }

        _cxt = anyContext;
        _startCfg = config;
        _cb = callback;
        _ht = new HandlerThread("OralEvalSDK-BGT");
        _ht.start();
        _handler = new Handler(_ht.getLooper());
        LogBuffer.SETONE(config.isBufferLog());

        // Arbitrator is constructed on the looper thread rather than the caller's, the same thread
        // its stop and cancel events are posted to.
        this._handler
                .post(new Runnable() {
                    @Override
                    public void run() {
                        new Arbitrator(OralEvalSDK.this);
                    }
                });
    }

    /**
     * True only when Gson parses the text and it starts with { or [; "42" parses but returns
     * false, and " {}" with a leading space also returns false, so both are treated as plain text.
     */
    private static boolean isGoodJson(String oraltext){
        if (TextUtils.isEmpty(oraltext)) {
            return false;
        }
        boolean result = false;
        try {
            JsonParser jp = new JsonParser();
            jp.parse(oraltext);
            if (oraltext.startsWith("{") || oraltext.startsWith("[")) {
                result = true;
            }
        } catch (JsonParseException jpe) {
            result = false;
        }
        return result;
    }

	public String getServer() {

		return SERVER;
	}

	public int getPort() {
		return PORT;
	}

	HandlerThread _ht;
	Handler _handler;

	@Override
	public String getDeviceInfo() {
		if (INFO == null) {
			getDeviceInfo(_cxt);
		}
		return INFO;
	}

	@Override
	public void quit() {
		// A rejected instance has no thread, and the shared Arbitrator belongs to another session.
		if (_ht == null)
			return;
		// Clearing the shared Arbitrator makes stop and cancel runnables skip their trigger;
		// quitting the looper discards queued messages and lets the thread end, which join waits
		// for.
		Arbitrator.THIS = null;
		_ht.quit();
	}

	@Override
	public String getDeviceID() {
		if (DID == null) {
			getDeviceInfo(_cxt);
		}
		return DID;
	}

	@Override
	public ICallback cb() {
		return _cb;
	}

	@Override
	public void join() {
		// An interrupt ends the wait early and is not re-raised, so the thread may still be
		// running on return.
		try {
			if (_ht != null)
				_ht.join();
		} catch (InterruptedException e) {
		}
	}

	@Override
	public Handler newHandler(final String who,
			final MessageProcessor processor) {
		// Valid only on a started instance; every returned handler forwards its messages to the
		// processor on the shared looper.
		final HandlerThread ht = _ht;
		Log.i("SDK", "new  " + who + "handler @ t" + ht.getId());
		return new Handler(ht.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				processor.handleMessage(msg);
			}
		};
	}

	@Override
	public Handler getWorkingHandler() {
		return _handler;
	}

	@Override
	public OralEvalSDKFactory.StartConfig getCfg() {
		return _startCfg;
	}

	@Override
	public void stop() {
		try {
			// Posting makes Arbitrator handle exStop on its own thread; nothing is posted once the
			// thread ended or for a rejected instance, and exceptions are only logged.
			if (_ht != null && _ht.isAlive()) {
				_handler.post(new Runnable() {
					public void run() {

						try {
							if (null != Arbitrator.THIS)
								Arbitrator.THIS.trigger(
										Arbitrator.ExternalEvents.exStop, null);

						} catch (Exception e) {
							LogBuffer.ONE.e("OralEvalSDK",
									"ERROR-----ERROR---------------", e);
						}

					}
				});
			}
		} catch (Exception e) {
			LogBuffer.ONE.e("OralEvalSDK", "ERROR-----ERROR---------------", e);
		}

	}

	@Override
	public void cancel() {
		try {
			if (_ht != null && _ht.isAlive()) {
				_handler.post(new Runnable() {
					public void run() {

						try {
							if (null != Arbitrator.THIS)
								Arbitrator.THIS.trigger(
										Arbitrator.ExternalEvents.exCancel,
										null);

						} catch (Exception e) {
							LogBuffer.ONE.e("OralEvalSDK",
									"ERROR-----ERROR---------------", e);
						}

					}
				});
			}
		} catch (Exception e) {
			LogBuffer.ONE.e("OralEvalSDK", "ERROR-----ERROR---------------", e);
		}

	}

	@Override
	public String getLog() {

		return LogBuffer.ONE.getString();
	}

	@Override
	public Context get_cxt() {
		return this._cxt;
	}

	/**
	 * DID is the Wi-Fi MAC address prefixed with MAC-; INFO joins a fixed label, brand, model, SDK
	 * level (with no space after the model), package name and version name.
	 */
	private static void getDeviceInfo(Context ctx) {
		WifiManager wm = (WifiManager) ctx
				.getSystemService(Context.WIFI_SERVICE);
		DID = "MAC-" + wm.getConnectionInfo().getMacAddress();

		String model = Build.MODEL;
		String brand = Build.BRAND;
		String versionLevel = Build.VERSION.SDK;

		INFO = "Android 3.6.40 " + brand + " " + model + versionLevel
				+ " " + ctx.getPackageName() + " ";
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(
					ctx.getPackageName(), 0);
			INFO += " " + pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LogBuffer.ONE
					.e("SDK",
							"SHOULD NOT SHOWN because we are looking for current package information",
							e);
		}
	}

	@Override
	public String getAppKey() {
		return "YOUR_APP_KEY";
	}

    @Override
    public void setNewOralEvalObject(boolean isNewOralEvalObject) {
        this.isNewOralEvalObject = isNewOralEvalObject;
    }

    @Override
    public boolean isNewOralEvalObject() {
        return isNewOralEvalObject;
    }
}
