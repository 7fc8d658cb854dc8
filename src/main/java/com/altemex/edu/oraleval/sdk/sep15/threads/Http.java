/*
 * Runs an online evaluation session over an HttpConnection on its own handler thread. The public
 * methods only post messages, and handleMessage runs them in order on that thread. start must come
 * first because it stores the connection that every later message uses. sendVoice then writes
 * audio packs into a stream handed to the connection, and stop ends that stream, sends the request
 * and reads the response. Outcomes go into the concurrent _status map, which getResult hands out
 * live so other threads can poll it.
 */
package com.altemex.edu.oraleval.sdk.sep15.threads;

import android.os.HandlerThread;
import android.os.Message;

import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.handlers.OnlineHTTP;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;
import com.altemex.edu.oraleval.sdk.sep15.utils.SimpleReadWriteStream;
import com.altemex.edu.oraleval.sdk.sep15.utils.http.HttpConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Http extends ThreadGetterHandler {

    public static final String TAG = "HTTP-Thread";

    public static final String K_HTTP_ERROR = "error";
    public static final String K_HTTP_RESULT = "result";
    public static final String K_HTTP_CODE = "code";
    public static final String K_SDK_EXCEPTION = "exception";
    // SDKError
    public static final String K_HTTP_CONNECTED = "isconnected";
    // Boolean
    public static final String K_URL = "url";
    // String
    static final int MSG_START = 1;
    static final int MSG_STOP = 2;
    static final int MSG_SEND_VOICE = 3;
    static final int MSG_QUIT = 4;
    /**
     * The handler thread writes this map while callers of getResult and isConnected read it.
     * ConcurrentHashMap rejects null values, which is why response fields below are copied only
     * when non-null.
     */
    ConcurrentHashMap<String, Object> _status = new ConcurrentHashMap<String, Object>(3);
    private final String _host;
    private HandlerThread _ht;
    private HttpConnection _con;
    /**
     * Buffer between sendVoice and the connection; it is replaced by a fresh one after each
     * successful connect.
     */
    SimpleReadWriteStream _voiceRDWR = new SimpleReadWriteStream();

    public Http(String host) {
        super(new AutoStartHandlerThread("http"));
        this._host = host;
        _ht = getThread();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
        LogBuffer.ONE.i(TAG, "to handle " + msg.what);
        switch (msg.what) {
            case MSG_START:
                try {
                    // A fresh voice stream is attached only after connect succeeds; until then the
                    // initial one takes stop and voice, so a failed connect leaves no null stream.
                    _con.connect(_host);
                    _status.put(K_HTTP_CONNECTED, true);
                    _voiceRDWR = new SimpleReadWriteStream();
                    _con.setVoice(_voiceRDWR);
                } catch (Exception e) {
                    // A failed connect records the error and also stores false, so the connected
                    // key is present and isConnected reports false.
                    _status.put(K_SDK_EXCEPTION, new SDKError(SDKError.Category.Network,
                            OnlineHTTP.CONNECT_FAIL,
                            e));
                    _status.put(K_HTTP_CONNECTED, false);
                    safeClose();
                }
                break;
            case MSG_STOP:
                // Ending the write lets the connection's reader of this stream finish, and makes
                // every later MSG_SEND_VOICE drop its packs.
                _voiceRDWR.endWrite();
                try {
                    // Each of the three stages records its own error code and returns at once. A
                    // failed connect therefore skips sending and reading, and a failed send skips
                    // reading the response.
                    _con.connect();
                } catch (Exception e) {
                    _status.put(K_SDK_EXCEPTION, new SDKError(SDKError.Category.Network,
                            OnlineHTTP.CONNECT_FAIL,
                            e));
                    return;
                }
                try {
                    _con.send();
                    _con.flush();
                } catch (Exception e) {
                    _status.put(K_SDK_EXCEPTION, new SDKError(SDKError.Category.Network,
                            OnlineHTTP.SEND_FAIL,
                            e));
                    return;
                }
                try {
                    HashMap<Integer, Object> response = _con.getResponse();
                    // ConcurrentHashMap.put throws NullPointerException on a null value, so each
                    // field is copied only when present; a missing field leaves its key absent.
                    if (response.get(HttpConnection.PLAY_URL) != null) {
                        LogBuffer.ONE.i(TAG, "url:" + response.get(HttpConnection.PLAY_URL));
                        _status.put(K_URL, response.get(HttpConnection.PLAY_URL));
                    }
                    if (response.get(HttpConnection.CODE) != null) {
                        LogBuffer.ONE.i(TAG, "http status code:" + response.get(HttpConnection.CODE));
                        _status.put(K_HTTP_CODE, response.get(HttpConnection.CODE));
                    }
                    if (response.get(HttpConnection.ERROR) != null) {
                        LogBuffer.ONE.i(TAG, "error msg:" + response.get(HttpConnection.ERROR));
                        _status.put(K_HTTP_ERROR, response.get(HttpConnection.ERROR));
                    }
                    if (response.get(HttpConnection.EVAL_RESULT) != null) {
                        LogBuffer.ONE.i(TAG, "result:" + response.get(HttpConnection.EVAL_RESULT));
                        _status.put(K_HTTP_RESULT, response.get(HttpConnection.EVAL_RESULT));
                    }

                } catch (Exception e) {
                    _status.put(K_SDK_EXCEPTION, new SDKError(SDKError.Category.Network,
                            OnlineHTTP.READ_FAIL,
                            e));
                }
                break;
            case MSG_QUIT:
                // safe closing again
                safeClose();
                // quit
                _ht.quit();
                break;
            case MSG_SEND_VOICE:
                // Once stop has ended the stream, incoming packs are discarded rather than
                // written.
                if (!_voiceRDWR.isEndWrite()) {
                    int total = 0;
                    // Each pack is written whole. total only feeds the log line: for example, two
                    // 640-byte packs log 1280 bytes.
                    for (byte[] bs : (List<byte[]>) msg.obj) {
                        _voiceRDWR.write(bs, 0, bs.length);
                        total += bs.length;
                    }
                    LogBuffer.ONE.i(TAG, "send " + total + " bytes voices to buffer");
                }
                break;
            default:
                LogBuffer.ONE.w(TAG, "unhandled message:" + msg.what);
                break;
        }
    }

    private void safeClose() {
        try {
            _con.close();
        } catch (Exception e) {
        }
    }

    /**
     * The connection is stored before MSG_START is posted. Call this before stop or sendVoice,
     * whose handling uses _con and the stream attached after connect.
     */
    public void start(HttpConnection con) {
        this._con = con;
        sendEmptyMessage(MSG_START);
    }

    public void stop() {
        sendEmptyMessage(MSG_STOP);
    }

    /**
     * Queues the shutdown behind pending messages. quit, by contrast, stops the thread at once and
     * closes the connection from the calling thread.
     */
    public void close() {
        this.sendEmptyMessage(MSG_QUIT);
    }

    public void quit() {
        _ht.quit();
        safeClose();
    }

    public boolean isConnected() {
        return Boolean.TRUE.equals(_status.get(K_HTTP_CONNECTED));
    }

    public void sendVoice(List<byte[]> packs) {
        this.obtainMessage(MSG_SEND_VOICE, packs).sendToTarget();
    }

    public Map<String, Object> getResult() {
        return _status;
    }
}
