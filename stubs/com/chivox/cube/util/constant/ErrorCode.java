// Stand-in for Chivox's com.chivox.cube.util.constant.ErrorCode (the SDK's error message: id and reason).
package com.chivox.cube.util.constant;

public class ErrorCode
{
	public static class ErrorMsg
	{
		private final int m_nId;
		private final String m_strReason;

		public ErrorMsg(int id, String reason)
		{
			m_nId = id;
			m_strReason = reason;
		}

		public int getErrorId()
		{
			return m_nId;
		}

		public String getReason()
		{
			return m_strReason;
		}
	}
}
