package com.lj.ljshell;

/**
 * The 4-byte length that starts each frame of the push connection, in network byte order
 * (big-endian), as the push server writes it.
 */
public class CommonFunc
{
	public static void intToBytes(int n, byte[] buf, int offset)
	{
		// E.g. 0x01020304 is written as 01 02 03 04.
		buf[offset] = (byte) (n >> 24);
		buf[offset + 1] = (byte) (n >> 16);
		buf[offset + 2] = (byte) (n >> 8);
		buf[offset + 3] = (byte) n;
	}

	public static int bytesToInt(byte[] buf)
	{
		// & 0xff stops sign extension. Only buf[0..3] are read.
		return ((buf[0] & 0xff) << 24) | ((buf[1] & 0xff) << 16) | ((buf[2] & 0xff) << 8) | (buf[3] & 0xff);
	}
}
