// Stand-in for Alipay's payment SDK class com.alipay.sdk.app.PayTask (billing, not served, not rebuilt):
// every payment answers unpaid (the payer cancelled, resultStatus 6001); it keeps the last order it was handed.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask
{
	private static final String STATUS_CANCELLED = "6001";
	private static final String MEMO_CANCELLED = "用户中途取消";

	private static String s_strLastOrder = null;

	public PayTask(Activity activity)
	{
	}

	/** The order string handed to the last pay or payV2 call (null before any). */
	public static synchronized String getLastOrder()
	{
		return s_strLastOrder;
	}

	/** Version 1: the answer as one line, resultStatus={…};memo={…};result={…}. */
	public String pay(String orderInfo, boolean isShowPayLoading)
	{
		Map<String, String> result = payV2(orderInfo, isShowPayLoading);
		return "resultStatus={" + result.get("resultStatus") + "};memo={" + result.get("memo")
				+ "};result={" + result.get("result") + "}";
	}

	/** Version 2: the answer as resultStatus, memo and result. */
	public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading)
	{
		synchronized (PayTask.class)
		{
			s_strLastOrder = orderInfo;
		}
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", STATUS_CANCELLED);
		result.put("memo", MEMO_CANCELLED);
		result.put("result", "");
		return result;
	}
}
