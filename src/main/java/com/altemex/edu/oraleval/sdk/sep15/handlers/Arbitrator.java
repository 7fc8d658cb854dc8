/*
 * Runs one evaluation session on the SDK's working handler. The constructor starts a VoiceSource
 * and, by the configured mode, either an OnlineHTTP or an OfflineEval. All events come in through
 * trigger() and are handled one at a time in handle(). The end of the voice asks the evaluator for
 * its result, and the first result, error or cancel ends the session through quit() before the
 * callback runs.
 */
package com.altemex.edu.oraleval.sdk.sep15.handlers;

import android.os.Handler;
import android.text.TextUtils;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.intf.IHandler;
import com.altemex.edu.oraleval.sdk.sep15.intf.ISDK;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;
import com.altemex.edu.oraleval.sdk.sep15.utils.OnlineHostAddressPool;
import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;
import com.altemex.edu.oraleval.sdk.sep15.utils.Store;

import java.util.HashMap;

/**
 * The state machine of one session, on the session thread: the voice goes to the Store, the online
 * or offline handler evaluates it, and the callback gets the result, the error or the cancel once.
 */
public class Arbitrator implements IHandler<Arbitrator.ExternalEvents> {
	/**
	 * The current session, reached by VoiceSource as Arbitrator.THIS; each new Arbitrator replaces
	 * it.
	 */
	public static Arbitrator THIS;
	static final String TAG = "Arbitrator";
	/**
	 * Milliseconds between the checks in askResult() for whether the offline machine has started.
	 */
	static final int OFFLINE_START_WAIT = 20;

	public enum ExternalEvents {
		exStop, exCancel, exOfflineError, exOfflineResult, exOnlineHttpError, exOnlineHttpResult, exVoiceEnd, exVoiceError
	}

	private final ISDK _sdk;
	private final Handler _h;
	private VoiceSource _voice;
	private OnlineHTTP _online;
	private OfflineEval _offline;
	/**
	 * Keeps the result from being asked for twice when both a stop and the end of the voice
	 * arrive.
	 */
	private boolean _voiceEnded = false;
	/**
	 * Set first by quit(). handle() and the askResult retry drop everything after it, so the
	 * callback fires only once.
	 */
	private boolean _done = false;

	public Arbitrator(ISDK sdk) {
		THIS = this;
		_sdk = sdk;
		_h = sdk.getWorkingHandler();
		new Store();
		_voice = new VoiceSource(sdk);
		OralEvalEnum mode = sdk.getCfg().getOralEvalMode();
		if (mode.isOnline()) {
			boolean isChina = mode == OralEvalEnum.OnlineCH;
			// With no server set, this takes a random address from the pool for the mode's region,
			// with that region's current port; otherwise it uses the set server and port.
			String host = TextUtils.isEmpty(sdk.getServer())
					? OnlineHostAddressPool.RANDOM_HTTP_IP(isChina) + ":" + OnlineHostAddressPool.CURRENT_PORT(isChina)
					: sdk.getServer() + ":" + sdk.getPort();
			_online = new OnlineHTTP(sdk, host);
		} else {
			_offline = new OfflineEval(sdk);
		}
	}

	/** from any thread: the event is handled on the session thread */
	@Override
	public void trigger(final ExternalEvents event, final HashMap<String, Object> params) {
		_h.post(new Runnable() {
			@Override
			public void run() {
				handle(event, params);
			}
		});
	}

	private void handle(ExternalEvents event, HashMap<String, Object> params) {
		if (_done)
			return;
		LogBuffer.ONE.i(TAG, "to handle external event:" + event);
		IOralEvalSDK.ICallback cb = _sdk.cb();
		switch (event) {
		case exStop:
		case exVoiceEnd:
			if (!_voiceEnded) {
				_voiceEnded = true;
				_voice.stop();
				askResult();
			}
			break;
		case exCancel:
			// quit() runs before each callback so that events already queued find _done set.
			quit();
			cb.onCancel();
			break;
		case exVoiceError:
			quit();
			cb.onError(_sdk, (SDKError) params.get("error"), IOralEvalSDK.OfflineSDKError.NOERROR);
			break;
		case exOnlineHttpResult:
			quit();
			cb.onStop(_sdk, (String) params.get("result"), false, (String) params.get("url"));
			break;
		case exOfflineResult:
			quit();
			cb.onStop(_sdk, (String) params.get("result"), true, null);
			break;
		case exOnlineHttpError: {
			SDKError error = (SDKError) params.get("error");
			// Only a failed connect with the offline fallback enabled switches engines; any other
			// HTTP error ends the session.
			if (error.errno == OnlineHTTP.CONNECT_FAIL && _sdk.getCfg().is_useOfflineWhenFailedToConnectToServer()) {
				// the offline engine evaluates the voice stored so far and what still comes
				LogBuffer.ONE.w(TAG, "no server, evaluating offline: " + error);
				_online.quit();
				_online = null;
				_offline = new OfflineEval(_sdk);
				// If the voice has already ended, no later stop will ask for the result, so it is
				// asked for here.
				if (_voiceEnded)
					askResult();
				break;
			}
			quit();
			cb.onError(_sdk, error, IOralEvalSDK.OfflineSDKError.NOERROR);
			break;
		}
		case exOfflineError: {
			Object error = params.get("error");
			quit();
			// The offline side reports either an engine code or an SDKError. An engine code is
			// wrapped here as an Offline error with errno -1; an SDKError is passed on with
			// UNKNOWN as the engine code.
			if (error instanceof IOralEvalSDK.OfflineSDKError)
				cb.onError(_sdk, new SDKError(SDKError.Category.Offline, -1, new RuntimeException(error.toString())),
						(IOralEvalSDK.OfflineSDKError) error);
			else
				cb.onError(_sdk, (SDKError) error, IOralEvalSDK.OfflineSDKError.UNKNOWN);
			break;
		}
		}
	}

	/**
	 * Sends eGetResult to whichever handler evaluates; offline, it retries every
	 * OFFLINE_START_WAIT ms until the machine has a state.
	 */
	private void askResult() {
		if (_online != null) {
			_online.trigger(OnlineHTTP.ExternalEvents.eGetResult, null);
		} else if (_offline._cxt.getState() == null) {
			// the offline machine takes the request once it has entered its first state
			_h.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!_done)
						askResult();
				}
			}, OFFLINE_START_WAIT);
		} else {
			_offline.trigger(OfflineEval.ExternalEvents.eGetResult, null);
		}
	}

	/** ends the session: the voice, the handlers, the store and the session thread */
	@Override
	public void quit() {
		_done = true;
		_voice.stop();
		if (_online != null)
			_online.quit();
		if (_offline != null)
			_offline.quit();
		// Drops the static reference to this session's voice source.
		VoiceSource.THIS = null;
		if (Store.THIS != null)
			Store.THIS.clear();
		_sdk.quit();
	}
}
