package com.altemex.edu.oraleval.sdk.sep15.utils;

import android.util.Log;

/**
 * The SDK's log. ONE is the log of the current session: SETONE(true) keeps its lines in memory for
 * getString() instead of writing them to the system log.
 */
public class LogBuffer {
    /**
     * SETONE replaces this instance, so read LogBuffer.ONE at each call rather than keeping it. A
     * kept reference logs to the previous buffer.
     */
    public static LogBuffer ONE = new LogBuffer(false);

    private final boolean _buffer;
    /**
     * Guarded by its own lock, since the reader thread and the session thread both log.
     */
    private final StringBuilder _sb = new StringBuilder();

    private LogBuffer(boolean buffer) {
        _buffer = buffer;
    }

    public static void SETONE(boolean buffer) {
        ONE = new LogBuffer(buffer);
    }

    public void i(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public void w(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public void e(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public void e(String tag, String msg, Throwable t) {
        log(Log.ERROR, tag, msg, t);
    }

    private void log(int level, String tag, String msg, Throwable t) {
        if (!_buffer) {
            Log.println(level, tag, t == null ? msg : msg + '\n' + Log.getStackTraceString(t));
            return;
        }
        synchronized (_sb) {
            // Indexed by level - DEBUG: DEBUG(3) → D, INFO → I, WARN → W, ERROR(6) → E. VERBOSE
            // clamps to D.
            _sb.append("DIWE".charAt(Math.max(0, level - Log.DEBUG))).append('/').append(tag).append(": ").append(msg);
            if (t != null)
                _sb.append('\n').append(Log.getStackTraceString(t));
            _sb.append('\n');
        }
    }

    /** the lines kept so far; empty when the log is not buffered */
    public String getString() {
        synchronized (_sb) {
            return _sb.toString();
        }
    }
}
