// Stand-in for Tencent's oral-evaluation SDK com.tencent.taisdk.TAIOralEvaluationParam (one evaluation's parameters).
package com.tencent.taisdk;

import android.content.Context;

public class TAIOralEvaluationParam
{
	public static final int EVAL_MODE_WORD = 0;
	public static final int EVAL_MODE_SENTENCE = 1;
	public static final int EVAL_MODE_PARAGRAPH = 2;
	public static final int SERVER_TYPE_ENGLISH = 0;
	public static final int SERVER_TYPE_CHINESE = 1;

	public Context context;
	public String appId;
	public String secretId;
	public String secretKey;
	public String sessionId;
	public String refText;
	public int evalMode;
	public int serverType;
}
