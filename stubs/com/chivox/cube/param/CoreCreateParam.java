// Stand-in for Chivox's com.chivox.cube.param.CoreCreateParam (how an engine is created: cloud or offline).
package com.chivox.cube.param;

import com.chivox.cube.NativeResource;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class CoreCreateParam
{
	private final JSONObject m_params = new JSONObject();

	public CoreCreateParam(String serverUrl, int connectTimeout, int serverTimeout, boolean vadLoad)
	{
		put("cloud", serverUrl);
		put("connectTimeout", connectTimeout);
		put("serverTimeout", serverTimeout);
		put("vadLoad", vadLoad);
	}

	public CoreCreateParam(ArrayList<NativeResource> nativeResources, boolean vadLoad)
	{
		put("native", nativeResources.size());
		put("vadLoad", vadLoad);
	}

	public void setCloudConnectTimeout(int seconds) { put("connectTimeout", seconds); }

	public void setCloudServerTimeout(int seconds) { put("serverTimeout", seconds); }

	public void setVadSpeechLowSeek(int ms) { put("vadSpeechLowSeek", ms); }

	public String getCoreCreateParams() throws JSONException
	{
		return m_params.toString();
	}

	private void put(String key, Object value)
	{
		try
		{
			m_params.put(key, value);
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
	}
}
