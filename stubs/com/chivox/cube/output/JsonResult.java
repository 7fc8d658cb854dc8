// Stand-in for Chivox's com.chivox.cube.output.JsonResult (one JSON answer of the engine: 2 interim, 5 final).
package com.chivox.cube.output;

public class JsonResult
{
	private final int m_nType;
	private final String m_strText;
	private final boolean m_bVadStatus2;

	public JsonResult(int type, String text, boolean vadStatus2)
	{
		m_nType = type;
		m_strText = text;
		m_bVadStatus2 = vadStatus2;
	}

	public int getJsonType()
	{
		return m_nType;
	}

	public String getJsonText()
	{
		return m_strText;
	}

	/** True for the interim answer that tells the end of speech. */
	public boolean isVadStatus2()
	{
		return m_bVadStatus2;
	}
}
