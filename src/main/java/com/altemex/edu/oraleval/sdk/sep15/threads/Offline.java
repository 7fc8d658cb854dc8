/*
 * Drives the native offline evaluator oralEdu on its own handler thread. start posts mode and
 * text, sendVoice posts PCM packs for recognition, stop ends the session and stores its result,
 * and quit shuts the thread down and waits for it. The stopped flag and the _status map, which
 * getResult callers share, carry session state between messages. A native error is stored under
 * K_ERROR and never removed, so after one error stop fetches no result and each later voice batch
 * ends after its first pack.
 */
package com.altemex.edu.oraleval.sdk.sep15.threads;

import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import cn.yunzhisheng.oralEdu;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Offline extends ThreadGetterHandler {

    public static final String TAG = "Offline-Thread";
    public static final String K_ERROR = "error";
    public static final String K_RESULT = "result";
    ConcurrentHashMap<String, Object> _status = new ConcurrentHashMap<String, Object>(3);
    static final int MSG_START = 1;
    static final int MSG_STOP = 2;
    static final int MSG_SEND_VOICE = 3;
    static final int MSG_QUIT = 4;
    private HandlerThread _ht;

    public Offline() {
        super(new AutoStartHandlerThread("offline"));
        _ht = getThread();
    }

    /**
     * Starts true and turns false only after an error-free start. A stop or any error sets it back
     * to true, so safeClose calls oralEdu.stop only for a running session.
     */
    private boolean stopped = true;

    public void start(String mode, String text) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mode", mode);
        params.put("text", text);
        // send mode and text to the thread
        this.obtainMessage(MSG_START, params).sendToTarget();
    }

    public void sendVoice(List<byte[]> packs) {
        this.obtainMessage(MSG_SEND_VOICE, packs).sendToTarget();
    }

    public void stop() {
        this.sendEmptyMessage(MSG_STOP);
    }

    /**
     * Posts MSG_QUIT and blocks until the thread ends. Every message queued before it, including a
     * pending stop, has run when this returns.
     */
    public void quit() {
        this.sendEmptyMessage(MSG_QUIT);
        try {
            _ht.join();
        } catch (Exception e) {
        }
        _ht = null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handleMessage(Message msg) {
        LogBuffer.ONE.i(TAG, "to handle " + msg.what);
        switch (msg.what) {
            case MSG_START:
                // A start while a session is running is ignored.
                if (stopped) {
                    Map<String, String> params = (Map<String, String>) msg.obj;
                    tryAddError(oralEdu.start(params.get("mode"), params.get("text"),
                            OralEvalSDKFactory.OFFLINE_SDK_WORKING_DIR));
                    if (!hasError()) {
                        stopped = false;
                    }
                }
                break;
            case MSG_STOP:
                // After any earlier error the native stop is skipped; safeClose won't call it
                // either, because tryAddError set stopped.
                if (!hasError()) {
                    tryAddError(oralEdu.stop());
                    stopped = true;
                    if (!hasError()) {
                        _status.put(K_RESULT, oralEdu.getResult());
                    }
                }
                break;
            case MSG_SEND_VOICE:
                List<byte[]> packs = (List<byte[]>) msg.obj;
                try {
                    // A null list is passed as -4 through tryAddError, which records whatever
                    // error getError maps it to, unless that is NOERROR.
                    if (null == packs) {
                        tryAddError(-4);
                        return;
                    }
                    for (byte[] data : packs) {
                        int r = oralEdu.recognize(data, data.length);
                        Log.i(TAG, "Store.THIS.pcm.packCount():r:" + r);
                        tryAddError(r);
                        // Stops at the first pack whose return code maps to an error, so the rest
                        // of the list is not recognized.
                        if (hasError()) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    LogBuffer.ONE.e(TAG, "MSG_SEND_VOICE:", e);
                }
                break;
            case MSG_QUIT:
                // safe closing again
                safeClose();
                // quit
                _ht.quit();
                break;
            default:
                LogBuffer.ONE.w(TAG, "unhandled message:" + msg.what);
                break;
        }
    }

    private boolean hasError() {
        return _status.containsKey(K_ERROR);
    }

    private void tryAddError(int code) {
        // Translates a native return code. NOERROR changes nothing; anything else overwrites
        // K_ERROR and marks the session stopped.
        IOralEvalSDK.OfflineSDKError err = oralEdu.getError(code);
        if (err != IOralEvalSDK.OfflineSDKError.NOERROR) {
            LogBuffer.ONE.e(TAG, "offline error :" + err);
            _status.put(K_ERROR, err);
            stopped = true;
        }
    }

    private void safeClose() {
        if (!stopped) {
            oralEdu.stop();
        }
    }

    /**
     * Returns the live map, so callers see K_RESULT or K_ERROR once the handler thread has put
     * them.
     */
    public Map<String, Object> getResult() {
        return _status;
    }

}
