/*
 * Runs one online evaluation session over HTTP as a small state machine driven by delayed messages
 * on a handler created by the parent SDK. Entering connecting opens the connection and schedules
 * connect checks; once connected, sendingVoice uploads newly recorded Opus packs every 350 ms
 * until a result is requested, either by the eGetResult event or by MSG_STOP. gettingResult
 * flushes the remaining packs, stops the upload and polls the connection's result map every 200
 * ms, within a limit scaled to the oral text length. All success and failure transitions finish in
 * stopped, which reports either an error or the result text plus its audio URL to the Arbitrator.
 * The nested Context holds the connection, the send position and the outcome shared by the handler
 * code and the state callbacks.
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

import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.intf.IHandler;
import com.altemex.edu.oraleval.sdk.sep15.intf.ISDK;
import com.altemex.edu.oraleval.sdk.sep15.intf.MessageProcessor;
import com.altemex.edu.oraleval.sdk.sep15.privprotocol.Response;
import com.altemex.edu.oraleval.sdk.sep15.threads.Http;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;
import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;
import com.altemex.edu.oraleval.sdk.sep15.utils.SDKErrorException;
import com.altemex.edu.oraleval.sdk.sep15.utils.Store;
import com.altemex.edu.oraleval.sdk.sep15.utils.Utils;
import com.altemex.edu.oraleval.sdk.sep15.utils.http.HttpConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Pattern;

public class OnlineHTTP implements IHandler<OnlineHTTP.ExternalEvents>
{
	/**
	 * Negative codes stored in the SDKError for each network failure kind; READ_FAIL also covers
	 * bad HTTP codes and a missing result.
	 */
	public static final int STOP_TIMEOUT = -10;
	public static final int SEND_FAIL = -9;
	public static final int READ_FAIL = -8;
	public static final int CONNECT_FAIL = -7;
	/**
	 * Set to the most recently constructed instance.
	 */
	public static OnlineHTTP THIS;
	static final String TAG = "OnlineHttp";
	/**
	 * Message codes handled by the handler built in the constructor; MSG_STOP moves straight to
	 * result fetching.
	 */
	static final int MSG_STOP = 1;
	static final int MSG_CHECK_CONNECT = 3;
	static final int MSG_CHECK_RESULT = 5;
	static final int MSG_SEND_VOICE = 6;
	EasyFlow<Context> _sm;
	Handler _adrH;
	Context _cxt;
	/**
	 * Set by quit or on entering stopped; afterwards trigger ignores events and queued messages
	 * are logged and dropped.
	 */
	boolean _adrHStopped = false;
	private String _host;
	private int _port;

	public void trigger(final ExternalEvents e, final HashMap<String, Object> params)
	{
		if (_adrHStopped)
		{
			return;
		}
		LogBuffer.ONE.i(TAG, "to handle external event:" + e);
		// The flag is kept even when getResult has no transition from the current state, so a
		// request made while still connecting takes effect on the first MSG_SEND_VOICE.
		if (ExternalEvents.eGetResult.equals(e))
		{
			this._cxt.needResult(true);
			this._cxt.safeTrigger(Events.getResult);
		}
		else
		{
			LogBuffer.ONE.w(TAG, "unhandled event:" + e);
		}
	}
	public void quit()
	{
		// Raising the flag first makes messages still queued on the handler be dropped once the
		// connection is released.
		_adrHStopped = true;
		_cxt.deinit();
	}
	/**
	 * Polling periods are in milliseconds; the counters count polls, so elapsed time is count
	 * times interval.
	 */
	final static int CONNECT_CHECK_INTERVAL = 100;
	int _connectCheckTime = 0;
	final static int NETWORK_READ_INTERVAL = 200;
	final static int NETWORK_WRITE_INTERVAL = 350;
	/**
	 * Result wait budget per started ten characters of oral text, applied in toConnect.
	 */
	final static int RESULT_CHECK_PER_10_CHARACTERS = 1000;
	int _stopCheckTime = 0;
	public OnlineHTTP(final ISDK parent, String host)
	{
		Log.i(TAG, "new " + this.getClass().getSimpleName() + "@ t" + Thread.currentThread().getId());
		LogBuffer.ONE.i(TAG, "host : " + host);
		THIS = OnlineHTTP.this;
		// Each poll step reschedules itself on this handler until it succeeds, fails or times out,
		// and each outcome drives the state machine through a trigger.
		_adrH = parent.newHandler(getClass().getSimpleName(), new MessageProcessor()
		{
			@Override
			public void handleMessage(final Message msg)
			{
				if (_adrHStopped)
				{
					LogBuffer.ONE.w(TAG, "received message " + msg.what + " after handler stopped");
					return;
				}
				try
				{
					switch (msg.what)
					{
					case MSG_CHECK_CONNECT:
						boolean isConnected = false;
						try
						{
							isConnected = _cxt.isConnected();
						}
						catch (final Exception e)
						{
							_cxt.setLastError(new SDKError(SDKError.Category.Network, CONNECT_FAIL, e));
							_cxt.trigger(Events.connectFailed);
							break;//from switch
						}
						// Retries while checks times 100 ms stays below the configured connect
						// timeout; with 3000 ms the check at count 30 fails, after about 31
						// checks.
						if (isConnected)
						{
							_cxt.trigger(Events.connectOK);
						}
						else if (_connectCheckTime * CONNECT_CHECK_INTERVAL < parent.getCfg().getConnectTimeout())
						{
							_connectCheckTime = _connectCheckTime + 1;
							_adrH.sendEmptyMessageDelayed(MSG_CHECK_CONNECT, CONNECT_CHECK_INTERVAL);
						}
						else
						{
							_cxt.setLastError(new SDKError(SDKError.Category.Network, CONNECT_FAIL, new RuntimeException		("connect timeout "
								+ _connectCheckTime * CONNECT_CHECK_INTERVAL)));
							_cxt.trigger(Events.connectFailed);
						}
						break;
					case MSG_CHECK_RESULT:
						// Elapsed time is polls times 200 ms; with the 2000 ms minimum, counts 0
						// to 10 keep waiting and the poll at count 11 (2200 ms) fails, about 2.4 s
						// in.
						if (_cxt.tryFetchResult())
						{
							_cxt.trigger(Events.gotResult);
						}
						else if (_cxt.isStopTimeout(_stopCheckTime * NETWORK_READ_INTERVAL ))
						{
							_cxt.setLastError(new SDKError(SDKError.Category.Network, STOP_TIMEOUT, new RuntimeException		("stop timeout in "
									+ _stopCheckTime * NETWORK_READ_INTERVAL )));
							_cxt.trigger(Events.getResultFailed);
						}
						else
						{
							_stopCheckTime++;
							_adrH.sendEmptyMessageDelayed(MSG_CHECK_RESULT, NETWORK_READ_INTERVAL);
						}
						break;
					case MSG_SEND_VOICE:
						// A failure already recorded in the connection's result map ends the
						// upload before more packs are sent.
						final SDKError error=_cxt.hasError();
						if(null!=error)
						{
							_cxt.setLastError(error);
							_cxt.trigger(Events.sendVoiceFailed);
							break;
						}
						final SDKError e = _cxt.toSendVoice();
						if (null != e)
						{
							_cxt.setLastError(e);
							_cxt.trigger(Events.sendVoiceFailed);
						}
						else
						{
							// Once a result is requested the loop stops rescheduling;
							// gettingResult then flushes whatever was recorded after this send.
							if (_cxt.isNeedResult())
							{
								_cxt.trigger(Events.getResult);
							}
							else
							{
								_adrH.sendEmptyMessageDelayed(MSG_SEND_VOICE, NETWORK_WRITE_INTERVAL);
							}
						}
						break;
					case MSG_STOP:
						_cxt.trigger(Events.getResult);
						break;
					default:
						LogBuffer.ONE.e(TAG, "unknown msg " + msg.what);
						break;
					}
				}
				catch (final Exception e)
				{
					// Exceptions are logged here so they do not escape into the handler's looper.
					LogBuffer.ONE.e(TAG, "process message " + msg.what, e);
				}
			}
		});
		try
		{
			// If the context cannot be created, the error goes to the Arbitrator and the state
			// machine is never built or started.
			_cxt = new Context();
		}
		catch (Exception e)
		{
			final SDKError error = new SDKError(SDKError.Category.Device, -1003, e);
			Arbitrator.THIS.trigger(Arbitrator.ExternalEvents.exOnlineHttpError
				, Utils.getParam(error, "error"));
			return;
		}
		_sm = FlowBuilder.from(States.connecting).transit( // 开始
			FlowBuilder.on(Events.connectOK).to(States.sendingVoice).transit(
			
				// 发声音连接成功
				FlowBuilder.on(Events.getResult).to(States.gettingResult).transit(
				
					// 停止
					FlowBuilder.on(Events.gotResult).finish(States.stopped)
						, FlowBuilder.on(Events.getResultFailed).finish(States.stopped)
				
				)
					, FlowBuilder.on(Events.sendVoiceFailed).finish(States.stopped)
					
			// 发声音过程中出错
			)
				, FlowBuilder.on(Events.connectFailed).finish(States.stopped) // 连接失败
		);
		_sm.whenEnter(States.connecting, new ContextHandler<Context>()
		{

			@Override
			public void call(Context context) throws Exception
			{
				LogBuffer.ONE.d(TAG, "SM>>" + States.connecting.toString());
				// Each connect gets a fresh session id; the app key gains "@" plus the secret when
				// one is configured, so key k and secret s give k@s.
				final SDKError error = context.toConnect(host, parent.getDeviceInfo(), parent.getDeviceID(), parent
					.getCfg().getUid(), UUID.randomUUID().toString(), TextUtils.isEmpty(parent.getCfg().getSecret())
					? parent.getAppKey() : parent.getAppKey() + "@" + parent.getCfg().getSecret(), parent.getCfg()
					.getOralText(), parent.getCfg().getServiceType(), parent.getCfg().getHost_ip(), parent.getCfg().getSocket_timeout(), parent.getCfg().getOralEvalMode());
				if (null != error)
				{
					context.setLastError(error);
					context.trigger(Events.connectFailed);
				}
				else
				{
					_adrH.sendEmptyMessageDelayed(MSG_CHECK_CONNECT, CONNECT_CHECK_INTERVAL );
				}
			}

		});
		_sm.whenEnter(States.sendingVoice, new ContextHandler<Context>()
		{

			@Override
			public void call(Context context) throws Exception
			{
				LogBuffer.ONE.d(TAG, "SM>>" + States.sendingVoice.toString());
			
					_adrH.sendEmptyMessageDelayed(MSG_SEND_VOICE, NETWORK_WRITE_INTERVAL);
			
			}

		});
		_sm.whenEnter(States.gettingResult, new ContextHandler<Context>()
		{

			@Override
			public void call(Context context) throws Exception
			{
				LogBuffer.ONE.d(TAG, "SM>>" + States.gettingResult.toString());
				// Cancels the periodic upload so the flush below is the last send, then stops the
				// upload and starts polling for the result.
				_adrH.removeMessages(MSG_SEND_VOICE);
				final SDKError error = _cxt.toSendVoice();
				if (null != error)
				{
					context.setLastError(error);
					context.trigger(Events.getResultFailed);
					return;
				}
				_cxt.toStop();
				_adrH.sendEmptyMessageDelayed(MSG_CHECK_RESULT, NETWORK_READ_INTERVAL);
			}

		});

		_sm.whenEnter(States.stopped, new ContextHandler<Context>()
		{

			@Override
			public void call(Context context) throws Exception
			{
				LogBuffer.ONE.d(TAG, "SM>>" + States.stopped.toString());
				// Stops the handler loop so pending checks are dropped; an error is reported ahead
				// of any result, and no result without an error becomes READ_FAIL.
				_adrHStopped = true;
				if (null != context.getLastError())
				{
					LogBuffer.ONE.e(TAG, "error:" + context.getLastError(), context.getLastError().exp);
					Arbitrator.THIS.trigger(Arbitrator.ExternalEvents.exOnlineHttpError
						, Utils.getParam(context.getLastError(), "error"));	
					return;
				}
				else if (null == context.getResult())
				{
					LogBuffer.ONE.e(TAG, "nor error neither result");
					Arbitrator.THIS.trigger(Arbitrator.ExternalEvents.exOnlineHttpError, Utils.getParam(
						new SDKError(SDKError.Category.Network, READ_FAIL, new RuntimeException("nor error neither result")), 
							"error"));
					return;
				}
				LogBuffer.ONE.i(TAG, "result:" + context.getResult());
				final HashMap<String, Object> param = Utils.getParam(context.getResult(), "result");
				// The URL was derived from the response's url field by Response.getMp3URL in
				// tryFetchResult.
				param.put("url", context.getURL());
				Arbitrator.THIS.trigger(Arbitrator.ExternalEvents.exOnlineHttpResult, param);
			}

		});
		_sm.start(_cxt);
	}

	public enum ExternalEvents
	{
		eGetResult
	}

	public enum States implements StateEnum
	{
		connecting, sendingVoice, gettingResult, stopped
	}

	public enum Events implements EventEnum
	{
		connectFailed, connectOK, sendVoiceFailed, getResult, gotResult, getResultFailed
	}

	/**
	 * State shared by the handler and the state callbacks: the connection, the next pack to
	 * upload, the result wait limit and the outcome.
	 */
	static class Context extends StatefulContext
	{
		
		public SDKError getLastError()
		{
			return lastError;
		}

		public void setLastError(SDKError lastError)
		{
			this.lastError = lastError;
		}

		private String _mp3URL;
		static Pattern IP4 = Pattern.compile("([0-9.]+){4}");
		Http _http;
		/**
		 * Index of the first pack not yet uploaded; it only grows, so each pack is sent once.
		 */
		int _nextOpusIdx;
		SDKError lastError;
		/**
		 * Result wait limit in milliseconds, set in toConnect.
		 */
		int stopTimeout;

		boolean isStopTimeout(int elapsedMs)
		{
			return elapsedMs > stopTimeout;
		}

		Context()
		{
			super("cOnlineHttp");
		}

		/** 返回 null 表示无错误 */
		SDKError toSendVoice()
		{
			try
			{
				// Takes every pack from the next unsent index up to the store's count, re-read
				// each pass, so with 5 stored and index 3 it sends packs 3 and 4 and leaves the
				// index at 5; with nothing new an empty list is passed, and any exception becomes
				// a SEND_FAIL network error.
				ArrayList<byte[]> packs = new ArrayList<byte[]>(Store.THIS.opus.packCount() - _nextOpusIdx);
				while (_nextOpusIdx < Store.THIS.opus.packCount())
				{
					packs.add(Store.THIS.opus.get(_nextOpusIdx, Store.Consumer.onlineHttp));
					_nextOpusIdx++;
				}
				_http.sendVoice(packs);
				return null;
			}
			catch (final Exception e)
			{
				return new SDKError(SDKError.Category.Network, SEND_FAIL, e);
			}
		}

		void toStop() throws SDKErrorException
		{
			_http.stop();
		}

		SDKError toConnect(final String host, String deviceInfo, String deviceID, final String uid,
			final String sessionId, final String appKey, String oralText, String serviceType, String hostIp,
			int socketTimeout, OralEvalEnum oralEvalMode)
		{
			// Rounds the text length up to tens: 25 characters give 3 × 1000 = 3000 ms and an HTTP
			// timeout of 4000 ms; 5 characters or empty text give 1000 or 0, raised to the 2000 ms
			// floor, and 3000 ms.
			stopTimeout = ((oralText.length() + 9) / 10) * RESULT_CHECK_PER_10_CHARACTERS;
			if (this.stopTimeout < 2000)
			{
				stopTimeout = 2000;
			}
				final int httptimeout = stopTimeout + 1000;
			// no configured socket timeout: wait a second longer than the result wait
			if(socketTimeout==0){
				socketTimeout=httptimeout;
			}
			LogBuffer.ONE.d(TAG, "SM>>INFO : host-> " + host);
				try
				{
					// Both timeouts get the same value and an empty uid falls back to the device
					// id; any failure creating or starting the connection is returned as
					// CONNECT_FAIL rather than thrown.
					HttpConnection connect = HttpConnection.newInstance(socketTimeout,
						socketTimeout, TextUtils.isEmpty(uid) ? deviceID : uid, appKey, oralText, serviceType, sessionId, hostIp,oralEvalMode);
					_http = new Http(host);
					_http.start(connect);
					return null;
				}
				catch (final Exception e)
				{
					return new SDKError(SDKError.Category.Network, CONNECT_FAIL, e);
				}
		}

		boolean isConnected() throws IOException
		{
				// An IOException propagates to the handler, which turns it into connectFailed.
				return _http.isConnected();
		}


		private boolean _needResult;

		public void needResult(boolean needResult)
		{
			this._needResult = needResult;
		}

		public boolean isNeedResult()
		{
			return _needResult;
		}

		public void deinit()
		{
			// Clearing _http makes a repeated deinit do nothing.
			if (null != _http)
			{
				_http.quit();
				_http = null;
			}
		}

		/** true 不需要查询了 无论成功还是失败 */
		public boolean tryFetchResult()
		{
			// Reads the connection's result map: a stored exception wins; a missing code counts as
			// 0 and is treated like 200, where an empty result means keep polling; 501 maps to the
			// Unknown_word category and any other code to a network READ_FAIL, both ending the
			// poll.
			SDKError e=(SDKError) _http.getResult().get("exception");
			String error=(String) _http.getResult().get("error");
			String result=(String) _http.getResult().get("result");
			String url=(String) _http.getResult().get("url");
			Object codeObj=_http.getResult().get("code");
			int errorCode=0;
			if(codeObj==null){
				errorCode=0;
			}else{
				errorCode=(Integer) codeObj;
			}		
	
			if(e!=null){
				setLastError(e);
				return true;
			}else{
				if(200==errorCode||errorCode==0){
					if(TextUtils.isEmpty(result)){
						return false;
					}
					setResult(result);
					setURL(Response.getMp3URL(url));
				}else if(errorCode==501){
					setLastError(new SDKError(SDKError.Category.Unknown_word, READ_FAIL, new RuntimeException("http code:"
							+ errorCode + " message:" + error)));
					return true;
				}else{
					setLastError(new SDKError(SDKError.Category.Network, READ_FAIL, new RuntimeException("http code:"
						+ errorCode + " message:" + error)));
					return true;
				}
				return true;
			}	
		}
		public void setURL(String url)
		{
			this._mp3URL = url;
		}

		public String getURL()
		{
			return this._mp3URL;
		}

		void setResult(final String result)
		{
			_result = result;
		}

		private String _result;

		String getResult()
		{
			return _result;
		}

		public SDKError hasError()
		{
			// Reads the same exception entry tryFetchResult uses, so an upload failure surfaces
			// while sending.
			return (SDKError) _http.getResult().get("exception");
		}
	}

}
