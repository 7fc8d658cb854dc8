package com.lj.ljshell;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the app's SharedPreferences of one name (strings; a missing key reads as "").
 */
public class SPUtils
{
	private final SharedPreferences m_sp;

	public SPUtils(Context context, String strName)
	{
		// MODE_PRIVATE: the file is readable only by this app.
		m_sp = context.getSharedPreferences(strName, Context.MODE_PRIVATE);
	}

	public boolean contains(String key)
	{
		return m_sp.contains(key);
	}

	public String getString(String key)
	{
		// A missing key and a stored empty string read alike; use contains to tell them apart.
		return m_sp.getString(key, "");
	}
}
