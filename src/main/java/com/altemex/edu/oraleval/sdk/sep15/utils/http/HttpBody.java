/*
 * Streams a multipart/form-data request body in three phases. First comes a prefix built once in
 * the constructor, holding the text and mode fields and the voice part's headers. Then the
 * caller's voice stream is passed through unchanged, and last comes the closing boundary. Each
 * read picks its phase from the byte count _pos and from whether _voice is still open, so one call
 * returns bytes from one phase only. Mark, reset and skip are not supported, so the body can be
 * read once, from start to end.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils.http;

import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpBody extends InputStream {

    static final String                TAG       = "HttpBody";
    /**
     * _bound is the bare boundary token; _realBound is the delimiter, wrapped in line breaks, that
     * opens each part.
     */
    private final String               _bound, _realBound;
    private final ByteArrayInputStream _beforeVoice, _afterVoice;
    private InputStream _voice;
    /**
     * Byte lengths of the prefix and the closing boundary, taken after encoding so they match the
     * counts that read returns.
     */
    private final long _prefixLen, _postfixLen;
    /**
     * _pos counts bytes handed out over all phases; _voiceLen counts only voice bytes and is
     * complete only once the voice has ended.
     */
    private long       _pos, _voiceLen = 0;
    static final String CRLF = new String(new byte[]{'\r', '\n'});

    public HttpBody(String sessionId, String text, String mode, InputStream voice) {
        this._voice = voice;
        _bound = sessionId;
        _realBound = CRLF + "--" + _bound + CRLF;
        StringBuilder sb = new StringBuilder();
        append(sb, "text", text);
        append(sb, "mode", mode);
        sb.append(_realBound);
        sb.append("Content-Disposition: form-data; name=\"voice\"; filename=\"opus.bin\"").append(CRLF);
        sb.append("Content-Type: application/octet-stream").append(CRLF).append(CRLF);
        byte[] b = sb.toString().getBytes();
        _prefixLen = b.length;
        _beforeVoice = new ByteArrayInputStream(b);

        b = (CRLF + "--" + _bound + "--" + CRLF).getBytes();
        _afterVoice = new ByteArrayInputStream(b);
        _postfixLen = b.length;
        _pos = 0;

    }

    private void append(StringBuilder sb, String name, String value) {
        sb.append(_realBound);
        sb.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(CRLF).append(CRLF)
                .append(value);
    }


    @Override
    public int available() throws IOException {
        // Example with a 200-byte prefix: while _pos is below 200 the prefix stream answers, then
        // the voice until it is closed, then the closing boundary.
        if (_pos < _prefixLen) {
            return _beforeVoice.available();
        } else if (_voice != null) {
            return _voice.available();
        } else if (_pos <= _prefixLen + _voiceLen + _postfixLen) {
            return _afterVoice.available();
        } else {
            return 0;
        }
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        int rc = read(b, 0, 1);
        if (rc == 1) {
            // Masking gives 0..255, so a data byte of 0xFF is not mistaken for the -1 end marker.
            return b[0] & 0xFF;
        } else {
            return rc;
        }
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int rc = 0;

        if (_pos < _prefixLen) {
            // The prefix read stops at the prefix's end even when len is larger, so a 1024-byte
            // buffer with a 200-byte prefix gets 200 bytes and the next call moves on to the
            // voice.
            rc = _beforeVoice.read(b, off, len);
            LogBuffer.ONE.i(TAG, "read " + rc + "@" + len + " before voice");
        } else if (_voice != null) {
            rc = _voice.read(b, off, len);
            // End of voice is detected by a read of -1 (zero only means no voice yet), and the same
            // call then fills the buffer from the closing boundary so the caller never sees an early -1.
            if (rc < 0) {
                _voice.close();
                _voice = null;
                rc = _afterVoice.read(b, off, len);
                LogBuffer.ONE.i(TAG, "read " + rc + "@" + len + " after voice");
            } else {
                LogBuffer.ONE.i(TAG, "read " + rc + "@" + len + " in voice");
                _voiceLen += rc;
            }
        } else {
            rc = _afterVoice.read(b, off, len);
            LogBuffer.ONE.i(TAG, "read " + rc + "@" + len + " after voice");
        }
        // Only positive counts advance _pos, so the -1 at the end of the closing boundary leaves
        // it unchanged.
        if (rc > 0) {
            _pos += rc;
        }
        return rc;
    }

    @Override
    public long skip(long n) throws IOException {
        throw new IOException("not supported skip");
    }


    @Override
    public synchronized void mark(int readlimit) {


    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("not supported reset");
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public void close() throws IOException {
        if (_voice != null) {
            _voice.close();
            _voice = null;
        }
    }
}
