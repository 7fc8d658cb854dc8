// Stand-in for Tencent's oral-evaluation SDK com.tencent.taisdk.TAIError (code 0 for success, and a description).
package com.tencent.taisdk;

public class TAIError
{
	public int code;
	public String desc;

	TAIError(int code, String desc)
	{
		this.code = code;
		this.desc = desc;
	}
}
