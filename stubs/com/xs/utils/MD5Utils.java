// Stand-in for SingSound SDK's com.xs.utils.MD5Utils (hex MD5 of an asset or a file).
package com.xs.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils
{
	/** MD5 of the asset, lowercase hex; null when it cannot be read. */
	public static String getMD5ByInputStream(Context context, String assetName)
	{
		try
		{
			InputStream in = context.getAssets().open(assetName);
			try
			{
				return md5(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			LogUtil.w("MD5Utils", "cannot read asset " + assetName + ": " + e);
			return null;
		}
	}

	/** MD5 of the file, lowercase hex; "" when it cannot be read to the end. */
	public static String getFileMD5(File file) throws FileNotFoundException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			return md5(in);
		}
		catch (IOException e)
		{
			LogUtil.w("MD5Utils", "cannot read " + file + ": " + e);
			return "";
		}
		finally
		{
			try { in.close(); } catch (IOException e) { }
		}
	}

	private static String md5(InputStream in) throws IOException
	{
		MessageDigest digest;
		try
		{
			digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IOException(e);
		}
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			digest.update(buf, 0, n);
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest())
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
