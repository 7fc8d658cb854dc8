// Stand-in for the Cocos2d-x engine's org.cocos2dx.lib.Cocos2dxHelper (the native game host, not rebuilt):
// it keeps every answer the Java side sends to the engine, in order, and logs it.
package org.cocos2dx.lib;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Cocos2dxHelper
{
	/** One answer to the engine: its type, three parameters and the buffer as UTF-8 text (null for none). */
	public static class Call
	{
		public final int type, param1, param2, param3;
		public final String text;

		Call(int type, int param1, int param2, int param3, String text)
		{
			this.type = type;
			this.param1 = param1;
			this.param2 = param2;
			this.param3 = param3;
			this.text = text;
		}

		@Override
		public String toString()
		{
			return type + " " + param1 + " " + param2 + " " + param3 + (text == null ? "" : " " + text);
		}
	}

	private static final List<Call> s_calls = new ArrayList<Call>();

	public static synchronized List<Call> getCalls()
	{
		return new ArrayList<Call>(s_calls);
	}

	public static synchronized void clearCalls()
	{
		s_calls.clear();
	}

	public static synchronized void SendJavaReturn(int type, int param1, int param2, int param3)
	{
		add(new Call(type, param1, param2, param3, null));
	}

	public static synchronized void SendJavaReturnBuf(int type, int param1, int param2, int param3, int len, byte[] buf)
	{
		String text = buf == null ? null : new String(buf, 0, Math.min(Math.max(len, 0), buf.length), StandardCharsets.UTF_8);
		add(new Call(type, param1, param2, param3, text));
	}

	private static void add(Call call)
	{
		s_calls.add(call);
		Log.i("Cocos2dxHelper", call.toString());
	}
}
