/*
 * Sends one voice evaluation as a chunked multipart POST and collects the reply. newInstance
 * stores the session settings, setVoice wraps the voice in an HttpBody, and connect(String) opens
 * the connection through an optional HTTP proxy and sets the headers. send or tick then streams
 * the body, and getResponse reads the status and text into a map keyed by PLAY_URL, EVAL_RESULT,
 * ERROR and CODE. Calls depend on this order: _conn, _body and _out are set only by
 * connect(String), setVoice and send, and each later step uses them.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils.http;

import android.text.TextUtils;
import android.util.Log;

import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;

public class HttpConnection {
    /**
     * The _HOST_TBR_ placeholder is replaced by the target address in connect.
     */
    static final String _URL_ = "http://_HOST_TBR_/eval/opus";
    private HttpURLConnection _conn;
    private String     _bound, _text, _mode, _host, _appkey;
    private OutputStream _out;
    private HttpBody     _body;

    public static final Integer PLAY_URL    = 1;
    public static final Integer EVAL_RESULT = 2;
    public static final Integer ERROR       = 3;
    public static final Integer CODE        = 4;
    private             String  _deviceid, _sessionId;
    private             int     _conTimeout, _readTimeout;

    private OralEvalEnum oralEvalMode = OralEvalEnum.OnlineUS;

    public static HttpConnection newInstance(int conTimeout, int readTimeout, String deviceId, String appkey,
                                             String text, String mode, String sessionId, String host,
                                             OralEvalEnum oralEvalMode) throws IOException {
        HttpConnection con = new HttpConnection();
        // The boundary is the session id without hyphens, so "ab-12" becomes "ab12". setVoice and
        // the Content-Type header both use this value, which keeps the body and the header in
        // agreement.
        con._bound = sessionId.replaceAll("-", "");
        con._text = text;
        con._mode = mode;
        con._conTimeout = conTimeout;
        con._readTimeout = readTimeout;
        con._deviceid = deviceId;
        con._appkey = appkey;
        con._sessionId = sessionId;
        con._host = host;
        con.oralEvalMode = oralEvalMode;

        return con;
    }

    public void setVoice(InputStream voice) {
        _body = new HttpBody(_bound, _text, _mode, voice);
    }

    public void connect(String targetIp) throws IOException {
        if (_host != null && !_host.trim().equals("")) {
            // _host is read as host:port. With exactly two parts the port is parsed, and a
            // non-numeric port throws NumberFormatException; otherwise the first part is used with
            // port 80.
            String[] hostInfo = _host.split(":");
            Proxy proxy;
            if (hostInfo.length == 2)
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hostInfo[0], Integer.parseInt(hostInfo[1])));
            else
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hostInfo[0], 80));
            URL url = new URL(_URL_.replace("_HOST_TBR_", targetIp));
            _conn = (HttpURLConnection) url.openConnection(proxy);
        } else {
            URL url = new URL(_URL_.replace("_HOST_TBR_", targetIp));
            _conn = (HttpURLConnection) url.openConnection();
        }
        if (oralEvalMode == OralEvalEnum.OnlineCH) {
            _conn.setRequestProperty("X-EngineType", "oral.zh_CH");
        }
        _conn.setConnectTimeout(_conTimeout);
        _conn.setReadTimeout(_readTimeout);
        _conn.setDoOutput(true);
        // Chunked mode lets the body go out before its length is known, since the voice length is
        // found only when its stream ends.
        _conn.setChunkedStreamingMode(1);
        _conn.setRequestProperty("Connection", "close");
        _conn.setRequestProperty("X-Attr", targetIp);
        _conn.setRequestProperty("session-id", _sessionId);
        _conn.setRequestProperty("device-id", _deviceid);
        _conn.setRequestProperty("appkey", _appkey);
        _conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + _bound);
    }

    public HttpBody getBody() {
        return _body;
    }

    public int tick(int buffLen) throws IOException {
        byte[] buff = new byte[buffLen];
        return tick(buff);

    }

    /**
     * Sends at most one buffer of body data; it returns -1 once the body is drained. _out is
     * only set by send(), so send() must have run first.
     */
    public int tick(byte[] buff) throws IOException {
        // A read of zero writes nothing; the caller calls again until -1.
        int rc = _body.read(buff);

        if (rc > 0) {
            _out.write(buff, 0, rc);
        }
        return rc;
    }

    public HashMap<Integer, Object> getResponse() throws IOException
    {
        InputStream in;
        ByteArrayOutputStream bao;
        byte[] buff;
        int rc;
        String s;

        HashMap<Integer, Object> map = new HashMap<>(4);
        // CODE is always put in the map, even when no body can be read.
        map.put(CODE, _conn.getResponseCode());
        if (HttpURLConnection.HTTP_OK == _conn.getResponseCode()) {
            //response successfully
            String url = _conn.getHeaderField("session-id");
            if (!TextUtils.isEmpty(url)) {
                map.put(PLAY_URL, url);
            }
        }
        // getInputStream throws for error statuses, so the error stream is tried instead. If
        // neither yields a stream, the map holds only CODE and possibly PLAY_URL.
        try {
            in = _conn.getInputStream();
            if (null == in) {
                if (null == (in = _conn.getErrorStream())) return map;
            }

        } catch (Exception e) {
            Log.d("getResponse", e.getMessage());
            try {
                in = _conn.getErrorStream();
            } catch (Exception ce) {
                Log.d("getResponse", ce.getMessage());
                return map;
            }
            if (null == in) {
                return map;
            }
        }
        bao = new ByteArrayOutputStream(2048);
        buff = new byte[1024];

        while ((rc = in.read(buff)) > 0) {
            bao.write(buff, 0, rc);
        }

        s = new String(bao.toByteArray());
        // Text starting with "{" is taken as the evaluation result and anything else as error
        // text; an HTML error page, for example, goes under ERROR.
        if (!s.startsWith("{")) {
            map.put(ERROR, s);
        } else {
            map.put(EVAL_RESULT, s);
        }
        try {
            in.close();
        } catch (Exception e) {
        }
        return map;
    }


    public void close() throws IOException {
        // Each release step has its own try, so a failure does not skip the rest. A null field,
        // when send or setVoice never ran, counts as such a failure.
        try {
            _out.close();
        } catch (Exception e) {
        }
        try {
            _body.close();
        } catch (Exception e) {
        }
        try {
            _conn.disconnect();
        } catch (Exception e) {
        }
        _out = null;
        _body = null;
        _conn = null;
    }


    /**
     * Needs connect(String) first, since _conn is set only there.
     */
    public void connect() throws Exception {
        _conn.connect();
    }

    public void send() throws Exception {
        _out = _conn.getOutputStream();
        byte[] buffer;
        int rc;
        // The loop stops on -1, the end of the body; a read of zero only means no voice yet.
        do {
            buffer = new byte[1024];
            rc = _body.read(buffer);
            if (rc > 0) {
                _out.write(buffer, 0, rc);
            }
        } while (rc >= 0);
    }

    public void flush() throws Exception {
        // Closing the output stream ends the chunked body.
        _out.close();
    }

}
