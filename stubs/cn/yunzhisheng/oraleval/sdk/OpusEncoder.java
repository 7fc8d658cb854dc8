// Stand-in for the oral-evaluation SDK's native Opus encoder (cn.yunzhisheng.oraleval.sdk.OpusEncoder): hands on to concentus, 16 kHz mono, 20 ms frames.
package cn.yunzhisheng.oraleval.sdk;

import io.github.jaredmdobson.concentus.OpusApplication;

public class OpusEncoder {
	static final int RATE = 16000;
	static final int FRAME = 320; // samples in 20 ms

	private io.github.jaredmdobson.concentus.OpusEncoder _enc;

	public OpusEncoder() {
		try {
			_enc = new io.github.jaredmdobson.concentus.OpusEncoder(RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Encodes one frame (640 bytes of 16-bit little-endian PCM) into out; gives the encoded length. */
	public int encode(byte[] pcm, byte[] out) {
		short[] samples = new short[FRAME];
		for (int i = 0; i < FRAME; i++)
			samples[i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
		try {
			return _enc.encode(samples, 0, FRAME, out, 0, out.length);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void destory() {
		_enc = null;
	}
}
