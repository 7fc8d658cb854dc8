// Shared by the speech-evaluation SDK stand-ins (iFlytek, Chivox, Tencent, SingSound): the microphone through the
// platform's AudioRecord, the level of its 16 kHz mono 16-bit PCM and its WAV file.
package speechstub;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

public class Pcm
{
	public static final int RATE = 16000;

	/** What a stand-in does with each piece of PCM it reads. */
	public interface Piece
	{
		void take(byte[] buf, int n);
	}

	/** Opens the microphone and starts it recording; null when it cannot be opened. */
	public static AudioRecord startMic()
	{
		int minSize = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 3200));
		if (rec.getState() != AudioRecord.STATE_INITIALIZED)
		{
			rec.release();
			return null;
		}
		rec.startRecording();
		return rec;
	}

	/**
	 * Reads the microphone in 100 ms pieces until stop says so or a read fails, then stops and releases it; the
	 * failed read's code, or 0.
	 */
	public static int read(AudioRecord rec, BooleanSupplier stop, Piece piece)
	{
		byte[] buf = new byte[3200]; // 100 ms
		int n = 0;
		while (!stop.getAsBoolean() && (n = rec.read(buf, 0, buf.length)) >= 0)
			piece.take(buf, n);
		rec.stop();
		rec.release();
		return Math.min(n, 0);
	}

	/** Root mean square of the first n bytes of little-endian 16-bit samples. */
	public static double rms(byte[] buf, int n)
	{
		ByteBuffer bb = ByteBuffer.wrap(buf, 0, n).order(ByteOrder.LITTLE_ENDIAN);
		double sum = 0;
		int count = n / 2;
		for (int i = 0; i < count; i++)
		{
			short s = bb.getShort();
			sum += (double) s * s;
		}
		return count == 0 ? 0 : Math.sqrt(sum / count);
	}

	public static void writeWav(File file, byte[] pcm) throws IOException
	{
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		h.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes()).putInt(pcm.length);
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			out.write(h.array());
			out.write(pcm);
		}
		finally
		{
			out.close();
		}
	}
}
