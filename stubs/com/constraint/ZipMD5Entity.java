// Stand-in for SingSound SDK's com.constraint.ZipMD5Entity: the offline resources' MD5 record kept in
// SharedPreferences as {"isSaveSuccess": true, "zipMD5": "…", "files": {"name": "MD5", …}}, and the resource files
// SOURCE_BOTH expects.
package com.constraint;

import android.content.SharedPreferences;

import com.xs.ZipMD5Manager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ZipMD5Entity
{
	private static final String[] BOTH = {"vad.res", "en_word.res", "en_sent.res", "cn_word.res", "cn_sent.res"};

	public boolean isSaveSuccess;
	public String zipMD5;

	/** From the stored JSON; an empty or unreadable one means nothing was saved. */
	public ZipMD5Entity(String json)
	{
		JSONObject o = parse(json);
		isSaveSuccess = o.optBoolean("isSaveSuccess", false);
		zipMD5 = o.has("zipMD5") ? o.optString("zipMD5") : null;
	}

	/** The paths of the resource files the kind (SOURCE_BOTH) expects under dir. */
	public static List<String> addResourcePathList(File dir, OffLineSourceEnum kind)
	{
		List<String> list = new ArrayList<String>();
		for (String name : BOTH)
			list.add(new File(dir, name).getPath());
		return list;
	}

	/** Adds the file's MD5 to json, marks it saved with the zip's MD5 and stores it. */
	public void saveMD5(JSONObject json, SharedPreferences sp, String fileName, String md5, String zipMD5)
	{
		try
		{
			JSONObject files = json.optJSONObject("files");
			if (files == null)
				json.put("files", files = new JSONObject());
			files.put(fileName, md5);
			json.put("zipMD5", zipMD5);
			json.put("isSaveSuccess", true);
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException(e);
		}
		sp.edit().putString(ZipMD5Manager.SP_SSOUND_SDK, json.toString()).commit();
		this.isSaveSuccess = true;
		this.zipMD5 = zipMD5;
	}

	/** How many files have an MD5 in the stored JSON. */
	public int getJSONLength(String json)
	{
		JSONObject files = parse(json).optJSONObject("files");
		return files == null ? 0 : files.length();
	}

	/** The stored MD5 of the file, "" when there is none. */
	public String loadMD5(String json, String fileName)
	{
		JSONObject files = parse(json).optJSONObject("files");
		return files == null ? "" : files.optString(fileName, "");
	}

	private static JSONObject parse(String json)
	{
		try
		{
			return new JSONObject(json);
		}
		catch (JSONException e)
		{
			return new JSONObject();
		}
	}
}
