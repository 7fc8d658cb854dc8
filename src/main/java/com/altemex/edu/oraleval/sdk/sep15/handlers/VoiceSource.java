package com.altemex.edu.oraleval.sdk.sep15.handlers;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory;
import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.intf.ISDK;
import com.altemex.edu.oraleval.sdk.sep15.intf.MessageProcessor;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;
import com.altemex.edu.oraleval.sdk.sep15.utils.Store;
import com.altemex.edu.oraleval.sdk.sep15.utils.Utils;
import com.altemex.jni.UniVadnn;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The voice of a session: 16 kHz mono 16-bit PCM from the config's audio stream, read at the pace
 * of speech, or else from the microphone. Each packet goes to Store.THIS on the session thread; the
 * voice ends at stop(), at the end of the stream or at the config's autoStopTimeout.
 */
public class VoiceSource {
	/**
	 * The latest session's voice. Arbitrator.quit clears it.
	 */
	public static VoiceSource THIS;
	/** 100 ms of voice: five of the 640-byte frames that Store encodes */
	public static final int PCM_PACK_LEN = 3200;
	static final int RATE = 16000;
	/**
	 * 3200 bytes / (16000 samples/s × 2 bytes) = 100 ms.
	 */
	static final int PACK_MS = PCM_PACK_LEN * 1000 / (RATE * 2);
	static final String TAG = "VoiceSource";
	/**
	 * What the reader thread sends to the session thread.
	 */
	static final int MSG_STARTED = 1;
	static final int MSG_PACK = 2;
	static final int MSG_END = 3;
	static final int MSG_ERROR = 4;
	/** UniVadnn.deal states that end the voice: the tail time of silence after speech, no speech in the head time */
	static final int VAD_END = 2;
	static final int VAD_NO_SPEECH = 3;

	private final ISDK _sdk;
	private final OralEvalSDKFactory.StartConfig _cfg;
	private final Handler _h;
	private final Thread _reader;
	/**
	 * Volatile because stop() writes it from any thread while the reader thread polls it.
	 */
	private volatile boolean _stopped = false;
	private UniVadnn _vad;

	public VoiceSource(final ISDK sdk) {
		THIS = this;
		_sdk = sdk;
		_cfg = sdk.getCfg();
		// Runs on the session thread, so the callback and the Store see the voice only there.
		_h = sdk.newHandler(getClass().getSimpleName(), new MessageProcessor() {
			@Override
			public void handleMessage(Message msg) {
				// the voice read after stop() is no longer the session's
				if (_stopped)
					return;
				switch (msg.what) {
				case MSG_STARTED:
					_sdk.cb().onStart(_sdk);
					break;
				case MSG_PACK:
					onPack((byte[]) msg.obj);
					break;
				case MSG_END:
					Arbitrator.THIS.trigger(Arbitrator.ExternalEvents.exVoiceEnd, null);
					break;
				case MSG_ERROR:
					Arbitrator.THIS.trigger(Arbitrator.ExternalEvents.exVoiceError,
							Utils.getParam(msg.obj, "error"));
					break;
				}
			}
		});
		_reader = new Thread(new Runnable() {
			@Override
			public void run() {
				read();
			}
		}, "OralEvalSDK-voice");
		_reader.start();
	}

	/** on the session thread, in the order read */
	private void onPack(byte[] pcm) {
		// The PCM is always kept. Opus is encoded only for online sessions.
		Store.THIS.pcm.append(pcm);
		if (_cfg.getOralEvalMode().isOnline())
			Store.THIS.opus.encodeAppend(pcm, _sdk);
		if (_cfg.getVolumeReport())
			_sdk.cb().onVolume(_sdk, volume(pcm));
		// voice-activity detection (StartConfig.isVadEnable): an end state ends the voice as a stop does
		for (int i = 0; _vad != null && i + 320 <= pcm.length; i += 320) {
			// Fed in 320-byte pieces, 10 ms each at 16 kHz 16-bit. A trailing piece shorter than
			// 320 bytes is not fed.
			int state = _vad.deal(Arrays.copyOfRange(pcm, i, i + 320));
			if (state == VAD_END || state == VAD_NO_SPEECH) {
				// stop() first, so the packets already posted are dropped before exStop is
				// handled.
				stop();
				Arbitrator.THIS.trigger(Arbitrator.ExternalEvents.exStop, null);
				return;
			}
		}
	}

	/** the level of a packet, 0 (silence, -60 dBFS or less) .. 100 (full scale) */
	static int volume(byte[] pcm) {
		double sum = 0;
		// Little-endian samples. An odd trailing byte is skipped.
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			int s = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
			sum += (double) s * s;
		}
		// max(1, …) keeps an empty packet from dividing by zero.
		double rms = Math.sqrt(sum / Math.max(1, pcm.length / 2));
		// Maps -60..0 dBFS linearly to 0..100, e.g. rms 1024 ≈ -30 dBFS → 50. max(rms, 1) keeps
		// log10 away from 0.
		long v = Math.round((20 * Math.log10(Math.max(rms, 1) / 32768.0) + 60) * 100 / 60);
		return (int) Math.max(0, Math.min(100, v));
	}

	/** on the reader thread */
	private void read() {
		InputStream in = _cfg.getAudioStream();
		AudioRecord rec = null;
		try {
			if (in == null) {
				// The buffer holds at least two packets, or the device minimum if that is larger.
				int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				rec = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, Math.max(min, PCM_PACK_LEN * 2));
				if (rec.getState() != AudioRecord.STATE_INITIALIZED)
					throw new IOException("microphone not initialized");
				rec.startRecording();
				if (rec.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
					throw new IOException("microphone not recording");
			}
			if (_cfg.isVadEnable())
				_vad = new UniVadnn(_sdk.cb(), _cfg.getVadAfterMs(), _cfg.getVadBeforeMs());
			// onStart comes only once the microphone records or the stream is at hand.
			_h.sendEmptyMessage(MSG_STARTED);
			long t0 = System.nanoTime() / 1000000;
			int packs = 0;
			while (!_stopped) {
				// The timeout in ms is counted in 100 ms packets, e.g. 5000 ends after 50 packets.
				if (_cfg.getAutoStopTimeout() > 0 && packs * PACK_MS >= _cfg.getAutoStopTimeout())
					break;
				byte[] pcm = new byte[PCM_PACK_LEN];
				int n = 0;
				// Fills a whole packet unless the stream ends or stop() is called.
				while (n < PCM_PACK_LEN && !_stopped) {
					int r = in != null ? in.read(pcm, n, PCM_PACK_LEN - n) : rec.read(pcm, n, PCM_PACK_LEN - n);
					// -1 from a stream ends the packet short. A negative value from AudioRecord is
					// an error code.
					if (r < 0 && in != null)
						break;
					if (r < 0)
						throw new IOException("microphone read " + r);
					n += r;
				}
				// With nothing read, or after stop(), no packet is sent.
				if (n == 0 || _stopped)
					break;
				packs++;
				if (in != null) {
					// a stream stands in for the microphone: a packet is ready once it has been spoken
					long wait = t0 + (long) packs * PACK_MS - System.nanoTime() / 1000000;
					if (wait > 0)
						Thread.sleep(wait);
				}
				_h.obtainMessage(MSG_PACK, pcm).sendToTarget();
				// A short packet means the stream has ended.
				if (n < PCM_PACK_LEN)
					break;
			}
			_h.sendEmptyMessage(MSG_END);
		} catch (Exception e) {
			// stop() interrupts the thread. The exception this causes, e.g. from sleep, is not an
			// error.
			if (_stopped)
				return;
			LogBuffer.ONE.e(TAG, "reading voice", e);
			_h.obtainMessage(MSG_ERROR, new SDKError(SDKError.Category.Device, -1001, e)).sendToTarget();
		} finally {
			if (_vad != null) {
				// on the session thread, after the packets sent before
				_h.post(new Runnable() {
					@Override
					public void run() {
						_vad.release();
					}
				});
			}
			if (rec != null) {
				try {
					rec.stop();
				} catch (Exception e) {
				}
				rec.release();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** ends the voice: what was read until now is all of it */
	public void stop() {
		_stopped = true;
		// Wakes a sleep between stream packets.
		_reader.interrupt();
	}
}
