// Shared by the speech-evaluation SDK stand-ins (iFlytek, Chivox, Tencent, SingSound): the level of
// 16 kHz mono 16-bit PCM and its WAV file.
package speechstub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Pcm
{
	public static final int RATE = 16000;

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
