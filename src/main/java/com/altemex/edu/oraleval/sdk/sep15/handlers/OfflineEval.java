/*
 * Runs an offline evaluation engine through a three-state EasyFlow machine whose messages run on a
 * handler from the SDK's shared looper. In running, new PCM packets from Store are forwarded to
 * Offline every 200 ms; eGetResult moves to waittingResult, which flushes the remaining audio,
 * stops the engine and polls it every 50 ms. Entering stopped reports either the error or the
 * result to Arbitrator.THIS. _adrHStopped silences queued messages and external events once the
 * machine has finished or quit is called.
 */
package com.altemex.edu.oraleval.sdk.sep15.handlers;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import au.com.ds.ef.EasyFlow;
import au.com.ds.ef.EventEnum;
import au.com.ds.ef.FlowBuilder;
import au.com.ds.ef.StateEnum;
import au.com.ds.ef.StatefulContext;
import au.com.ds.ef.call.ContextHandler;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.intf.IHandler;
import com.altemex.edu.oraleval.sdk.sep15.intf.ISDK;
import com.altemex.edu.oraleval.sdk.sep15.intf.MessageProcessor;
import com.altemex.edu.oraleval.sdk.sep15.threads.Offline;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;
import com.altemex.edu.oraleval.sdk.sep15.utils.Store;
import com.altemex.edu.oraleval.sdk.sep15.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OfflineEval implements IHandler<OfflineEval.ExternalEvents> {
	boolean _adrHStopped = false;
	Handler _adrH = null;
	public static OfflineEval THIS = null;

	@Override
	public void trigger(ExternalEvents event, HashMap<String, Object> args) {
		if (_adrHStopped) {
			return;
		}
		LogBuffer.ONE.i(TAG, "to handle external event:" + event);
		if (ExternalEvents.eGetResult.equals(event)) {
			_cxt.safeTrigger(Events.getResult);
		} else {
			LogBuffer.ONE.w(TAG, "unhandled event:" + event);
		}
	}

	@Override
	public void quit() {
		// The flag is set before the engine is released, so messages still queued on _adrH return
		// before touching the nulled engine.
		_adrHStopped = true;
		_cxt.quit();
	}

	public enum ExternalEvents {
		eGetResult,
	}

	Context _cxt = null;

	@SuppressWarnings("unchecked")
	static class Context extends StatefulContext {
		Offline _offline = null;
		/**
		 * Poll budget: 20000 checks 50 ms apart allow roughly 1000 seconds before TIMEOUT.
		 */
		int _checkTimes = 20000;

		void start(ISDK sdk) {
			_offline = new Offline();
			_offline.start(sdk.getCfg().getServiceType(), sdk.getCfg()
					.getOralText());
		}

		private int _nextOpusIdx;
		
		/**
		 * Sends packets from _nextOpusIdx up to packCount and advances the index so each goes
		 * once; index 3 with 7 packets sends 3 to 6 and leaves 7. Packets added during the loop
		 * are included, and a negative slice or exception sends null.
		 */
		void sendVoice() {
			try {
				int slice = Store.THIS.pcm.packCount() - _nextOpusIdx;
				if (slice < 0) {
					_offline.sendVoice(null);
					LogBuffer.ONE.e(TAG,
							"some unknown problem: opus is empty");
					return;
				}
				ArrayList list = new ArrayList(
						Store.THIS.pcm.packCount() - _nextOpusIdx);
				while (_nextOpusIdx < Store.THIS.pcm.packCount()) {
					list.add(Store.THIS.pcm.get(_nextOpusIdx, Store.Consumer.offline));
					_nextOpusIdx ++;
				}
				_offline.sendVoice(list);
			} catch (Exception e) {
				_offline.sendVoice(null);
				LogBuffer.ONE.e(TAG,
						"some unknown problem:", e);
			}
		}

		void stop() {
			_offline.stop();
		}

		void quit() {
			if (_offline != null)
				_offline.quit();
			_offline = null;
		}

		/**
		 * @return true if the offline engine reported an error
		 */
		boolean checkError() {
			// An "error" entry wins over "result"; a map with neither key returns false and
			// changes nothing.
			Map<String, Object> ret = _offline.getResult();
			if (ret.containsKey("error")) {
				setLastError((IOralEvalSDK.OfflineSDKError)ret.get("error"));
				return true;
			} else if (ret.containsKey("result")) {
				setResult((String)ret.get("result"));
				return false;
			}
			return false;
		}

		String _result = null;
		
		void setResult(String result) {
			_result = result;
		}
		
		String getResult() {
			return _result;
		}

		IOralEvalSDK.OfflineSDKError lastError;

		public IOralEvalSDK.OfflineSDKError getLastError() {
			return lastError;
		}

		public void setLastError(IOralEvalSDK.OfflineSDKError lastError) {
			this.lastError = lastError;
		}

	}

	final static String TAG = "OfflineEngine";
	final static int CHECK_RESULT_INTERVAL = 50;
	final static int MSG_CHECK_RESULT = 5;
	final static int MSG_SEND_VOICE = 6;
	final static int RESULT_TIMEOUT_PER_10_CHARS = 1000;

	public enum Events implements EventEnum {
		error, getResult, gotResult,
	}

	public static enum States implements StateEnum {
		running, waittingResult, stopped,
	}

	EasyFlow<Context> _sm = null;

	public OfflineEval(final ISDK sdk) {
		Log.i(TAG, "new " + getClass().getSimpleName() + "@ t"
				+ Thread.currentThread().getId());
		THIS = this;
		_adrH = sdk.newHandler(getClass().getSimpleName(),
				new MessageProcessor() {
					@Override
					public void handleMessage(Message msg) {
						if (_adrHStopped) {
							LogBuffer.ONE.w(TAG,
									"received message " + msg.what
											+ " after handler stopped");
							return;
						}
						switch (msg.what) {
						case MSG_CHECK_RESULT: {
							// Each poll checks for an error, then a result, then reschedules until
							// _checkTimes hits zero, when TIMEOUT is set and raised.
							if (_cxt.checkError()) {
								_cxt.safeTrigger(Events.error);
								break;
							}
							if (!TextUtils.isEmpty(_cxt.getResult())) {
								_cxt.safeTrigger(Events.gotResult);
								break;
							}
							if (0 < _cxt._checkTimes) {
								_cxt._checkTimes -= 1;
								_adrH.sendEmptyMessageDelayed(MSG_CHECK_RESULT,
										CHECK_RESULT_INTERVAL);
							} else {
								_cxt.setLastError(IOralEvalSDK.OfflineSDKError.TIMEOUT);
								_cxt.safeTrigger(Events.error);
							}
							break;
						}
						case MSG_SEND_VOICE: {
							if (_cxt.checkError()) {
								_cxt.safeTrigger(Events.error);
								break;
							}
							_cxt.sendVoice();
							_adrH.sendEmptyMessageDelayed(MSG_SEND_VOICE, 200);
							break;
						}
						default: {
							LogBuffer.ONE.e(TAG, "unknown msg " + msg.what);
							break;
						}
						}
					}
				});
		this._cxt = new Context();
		// getResult leads from running to waittingResult, error ends either state in stopped, and
		// only waittingResult accepts gotResult.
		_sm = FlowBuilder
				.from(States.running)
				.transit(
						FlowBuilder.on(Events.error).finish(States.stopped),
						FlowBuilder
								.on(Events.getResult)
								.to(States.waittingResult)
								.transit(
										FlowBuilder.on(Events.error).finish(
												States.stopped),
										FlowBuilder.on(Events.gotResult)
												.finish(States.stopped)));
		_sm.whenEnter(States.running, new ContextHandler<Context>() {
			@Override
			public void call(Context context) throws Exception {
				LogBuffer.ONE.d(TAG, "SM>>" + States.running.toString());
				// Runs from _sm.start at the end of the constructor, after _cxt exists.
				context.start(sdk);
				_adrH.sendEmptyMessageDelayed(MSG_SEND_VOICE, 200);
			}
		});
		_sm.whenEnter(States.waittingResult, new ContextHandler<Context>() {
			@Override
			public void call(Context context) throws Exception {
				LogBuffer.ONE.d(TAG, "SM>>" + States.waittingResult.toString());
				// Pending sends are dropped and a last send flushes the remaining packets before
				// the engine stops.
				_adrH.removeMessages(MSG_SEND_VOICE);
				context.sendVoice();
				context.stop();
				_adrH.sendEmptyMessageDelayed(MSG_CHECK_RESULT,
						CHECK_RESULT_INTERVAL);
			}
		});
		_sm.whenEnter(States.stopped, new ContextHandler<Context>() {
			@Override
			public void call(Context context) throws Exception {
				LogBuffer.ONE.d(TAG, "SM>>" + States.stopped.toString());
				// Queued messages are silenced first; then one of exOfflineError or
				// exOfflineResult goes to Arbitrator.THIS, an error taking precedence.
				_adrHStopped = true;
				if (context.getLastError() != null) {
					LogBuffer.ONE.e(TAG, "error:" + context.getLastError());
					Arbitrator.THIS
							.trigger(Arbitrator.ExternalEvents.exOfflineError,
									Utils.getParam(context.getLastError(), "error"));
				} else {
					// With neither error nor result, an offline error is raised instead of the
					// result.
					if (context.getResult() == null) {
						LogBuffer.ONE.e(TAG, "nor error neither result");
						Arbitrator.THIS
								.trigger(Arbitrator.ExternalEvents.exOfflineError,
										Utils.getParam(new SDKError(SDKError.Category.Network,
												-1, new RuntimeException(
												"nor error neither result")), "error"));
						return;
					}
					LogBuffer.ONE.i(TAG, "result:" + context.getResult());
					Arbitrator.THIS
							.trigger(Arbitrator.ExternalEvents.exOfflineResult,
									Utils.getParam(context.getResult(),
											"result"));
				}
			}
		});
		_sm.start(_cxt);
	}

}
