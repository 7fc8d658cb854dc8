// Stand-in for Chivox's com.chivox.cube.param.CoreLaunchParam (one evaluation's parameters: core type, text, VAD).
package com.chivox.cube.param;

import com.chivox.core.CoreType;
import com.chivox.cube.pattern.Rank;

import org.json.JSONException;
import org.json.JSONObject;

public class CoreLaunchParam
{
	/** The request part: the score scale. */
	public static class Request
	{
		Rank rank;

		public void setRank(Rank rank)
		{
			this.rank = rank;
		}
	}

	public final boolean online;
	public final CoreType coreType;
	public final String refText;
	private final Request m_request = new Request();
	private boolean m_bVadEnable, m_bWordDetails;
	private int m_nVadRefDuration;

	/** The zh_cn form; its extra flag changes nothing here. */
	public CoreLaunchParam(boolean online, CoreType coreType, boolean extra, String refText, boolean vadLoad)
	{
		this(online, coreType, refText, vadLoad);
	}

	public CoreLaunchParam(boolean online, CoreType coreType, String refText, boolean vadLoad)
	{
		this.online = online;
		this.coreType = coreType;
		this.refText = refText;
	}

	public Request getRequest() { return m_request; }

	public void setVadEnable(boolean enable) { m_bVadEnable = enable; }

	public void setVadRefDuration(int duration) { m_nVadRefDuration = duration; }

	public void setClientParamsExtWordDetailsForEnPredScore(boolean details) { m_bWordDetails = details; }

	public String getCoreLaunchParams() throws JSONException
	{
		return new JSONObject().put("coreType", coreType.name()).put("refText", refText).put("online", online)
				.put("rank", String.valueOf(m_request.rank)).put("vadEnable", m_bVadEnable)
				.put("vadRefDuration", m_nVadRefDuration).put("wordDetails", m_bWordDetails).toString();
	}
}
