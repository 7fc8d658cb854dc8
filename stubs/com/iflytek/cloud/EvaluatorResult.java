// Stand-in for iFlytek's com.iflytek.cloud.EvaluatorResult (one result document of the cloud evaluation).
package com.iflytek.cloud;

public class EvaluatorResult
{
	private final String m_strResult;

	EvaluatorResult(String result)
	{
		m_strResult = result;
	}

	public String getResultString()
	{
		return m_strResult;
	}
}
