/*
 * Pipes bytes from a writer thread to a reader thread through a queue of copied chunks, guarded by
 * the object's lock. write() and endWrite() wake a waiting read(), and close() drops unread data
 * and ends the stream.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import java.io.InputStream;
import java.util.LinkedList;

/**
 * A stream one thread feeds with write() and ends with endWrite() while another reads it. A read
 * waits until there is data or the end; once everything written is read after the end, it gives -1.
 */
public class SimpleReadWriteStream extends InputStream {
    private final LinkedList<byte[]> _chunks = new LinkedList<byte[]>();
    /**
     * Offset of the next unread byte in the first chunk; _available counts the unread bytes over
     * all chunks.
     */
    private int _headPos = 0;
    private int _available = 0;
    private boolean _endWrite = false;

    public synchronized void write(byte[] b, int off, int len) {
        if (_endWrite || len <= 0)
            return;
        // Copied, so the caller may reuse its buffer.
        byte[] chunk = new byte[len];
        System.arraycopy(b, off, chunk, 0, len);
        _chunks.add(chunk);
        _available += len;
        notifyAll();
    }

    public synchronized void endWrite() {
        _endWrite = true;
        notifyAll();
    }

    public synchronized boolean isEndWrite() {
        return _endWrite;
    }

    @Override
    public synchronized int available() {
        return _available;
    }

    @Override
    public int read() {
        byte[] b = new byte[1];
        int rc = read(b, 0, 1);
        // Masked to 0..255 so that a 0xFF byte is not taken for the end.
        return rc == 1 ? b[0] & 0xFF : -1;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) {
        if (len == 0)
            return 0;
        while (_available == 0 && !_endWrite) {
            try {
                wait();
            } catch (InterruptedException e) {
                // An interrupted read keeps the interrupt flag and returns -1, as at the end.
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        if (_available == 0)
            return -1;
        int rc = 0;
        // Example: chunks of 5 and 3 bytes, _headPos 2, len 4. Three bytes finish the first chunk,
        // which is removed, and one comes from the second, leaving _headPos at 1.
        while (rc < len && !_chunks.isEmpty()) {
            byte[] head = _chunks.getFirst();
            int n = Math.min(len - rc, head.length - _headPos);
            System.arraycopy(head, _headPos, b, off + rc, n);
            rc += n;
            _headPos += n;
            if (_headPos == head.length) {
                _chunks.removeFirst();
                _headPos = 0;
            }
        }
        _available -= rc;
        return rc;
    }

    @Override
    public synchronized void close() {
        _endWrite = true;
        _chunks.clear();
        _available = 0;
        notifyAll();
    }
}
