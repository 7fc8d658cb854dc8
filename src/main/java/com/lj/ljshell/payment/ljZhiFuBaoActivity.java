/*
 * Runs one Alipay payment for the Cocos2d-x side, then reports the result back and closes itself.
 * onCreate reads the order from the intent extras. If that fails, it reports -1 at once; otherwise
 * it starts the payment. startPayment either signs an order string built on the client (version 1)
 * or passes a presigned string through (version 2), and hands it to PayTask on a worker thread.
 * Every outcome goes through sendPaymentMessage to the Handler, which calls Cocos2dxHelper on the
 * main thread and then finishes the activity. The static task-id list records which tasks hold a
 * live payment activity.
 */
package com.lj.ljshell.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.pay.demo.SignUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;

public class ljZhiFuBaoActivity extends Activity 
{
	/**
	 * Holds the intent extras for one payment: either the presigned content alone, or the seven
	 * remaining strings plus the amount in cents.
	 */
	private class PaymentInfo
	{
		private String m_strSignContent ;	//签名后的支付信息
		private String m_strParter;			//商户号
		private String m_strSeller ;		//支付宝账号
		private String m_strPrivateKey; 	//支付宝私钥
		private String m_strTradeNo;	 	//商户订单号
		private String m_strProductName; 	//商品名称
		private String m_strNote;		 	//商品详细描述
		private String m_strNotifyURL; 		//异步通知地址
		private int		m_nMoney ;			//商品价格[分]
		
		public PaymentInfo() {
			m_nMoney = 0;
		} 
	}
	
	final private int MSG_PAYMENT_RESULT = 100;
	/**
	 * onCreate adds one entry per payment that actually starts, and onDestroy removes one matching
	 * entry. Two instances in the same task add the same id twice, and each destroy removes only
	 * one copy.
	 */
	private static List<Integer> sTaskIdList = new ArrayList<Integer>(); 
	
	// task ids of the running payment activities
    public static List<Integer> getActivityTaskIdList()
    {
    	return sTaskIdList;
    }

    /**
     * Built during field initialisation on the main thread, so results posted from the worker
     * thread are handled on the main thread.
     */
    @SuppressLint("HandlerLeak")  
	private Handler mPaymentHander = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if (msg.what == MSG_PAYMENT_RESULT) 
			{
				/*
					arg1 :   0 ：成功 其他失败原因。
					obj  :   .arg1=0时，obj 表示返回值；
				 */
				
				if (msg.arg1 != 0) // failed 
				{
					// A non-zero code from sendPaymentMessage is forwarded as the third argument,
					// for example -1. The first argument stays 30 for every outcome.
					Cocos2dxHelper.SendJavaReturn(30, 0, msg.arg1, 0);
				}
				else 
				{
					if (msg.obj == null) 
					{
						// A success with no bytes is still reported to the native side as the
						// failure code -1.
						Cocos2dxHelper.SendJavaReturn(30, 0, -1, 0);
					}
					else 
					{
						byte[] bytes = (byte[])msg.obj;
						Cocos2dxHelper.SendJavaReturnBuf(30, 0, 0,0, bytes.length, bytes);
					}
				}
				
				// Whichever branch was taken, the result message ends the activity.
				ljZhiFuBaoActivity.this.finish();
			}
		}
	};
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		PaymentInfo payInfo = getPaymentInfo();
		// Bad extras still go through the Handler, so the native side gets -1 and the activity
		// closes.
		if (payInfo == null) 
		{
			sendPaymentMessage(-1,null);
		}
		else 
		{
			// The task id is recorded only when a payment is really started.
			sTaskIdList.add(getTaskId());
			startPayment(payInfo);
		}
	}

	
	@Override
	protected void onStart() 
	{
		super.onStart();
	}


	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Removes only the first entry equal to this task's id, unboxing each Integer for the
		// comparison.
		for (int i=0; i<sTaskIdList.size(); i++)
		{
			if (sTaskIdList.get(i) == getTaskId())
			{
				sTaskIdList.remove(i);
				break;
			}
		}
	}
	
	
	// get the payment information from intent parameters.
	private PaymentInfo getPaymentInfo() 
	{
		Intent intent = getIntent();
		if (intent == null) 
		{
			return null;
		}
		
		Bundle bundle = intent.getExtras();
		if (bundle == null) 
		{
			return null;
		}
		
		PaymentInfo info = new PaymentInfo();
		info.m_strSignContent= bundle.getString("signcontent");
		info.m_strParter = bundle.getString("parter");
		info.m_strSeller = bundle.getString("seller");
		info.m_strPrivateKey = bundle.getString("privatekey");
		info.m_strTradeNo = bundle.getString("tradeno");
		info.m_strProductName = bundle.getString("productname");
		info.m_strNote = bundle.getString("note");
		// getInt yields 0 when the key is absent.
		info.m_nMoney = bundle.getInt("money");
		info.m_strNotifyURL = bundle.getString("notifyurl");
		
		// A presigned string makes the other fields optional. Without it, any missing string
		// rejects the whole payment.
		if (info.m_strSignContent == null) {
			if (info.m_strParter == null || info.m_strSeller == null
			|| info.m_strPrivateKey == null
			|| info.m_strTradeNo == null
			|| info.m_strProductName  == null
			|| info.m_strNote == null
			|| info.m_strNotifyURL == null) {
				return null;
			}
		}
		
		return info;
	}
	
	
	// start payment.
	private void startPayment(final PaymentInfo info) 
	{
		int payVersion;
		String payInfo;
		
		try 
		{
			// Version 1 builds and signs the order here; version 2 uses the caller's presigned
			// string unchanged.
			if (info.m_strSignContent == null) {
				// 完整的符合支付宝参数规范的订单信息
				payVersion = 1;
				final String orderInfo = buildOrderInfo(info);
				
				// 用info中指定的私钥在客户端签名，生成签名后的字符串。
				String sign = SignUtils.sign(orderInfo, info.m_strPrivateKey);
				// An empty or null signature aborts before any thread starts.
				if (sign == null || sign.isEmpty()) 
				{
					sendPaymentMessage(-1, null);
					return;
				}
				
				// 仅需对sign 做URL编码
				sign = URLEncoder.encode(sign, "UTF-8");
				// Produces partner="..."&...&sign="<encoded>"&sign_type="RSA".
				payInfo = orderInfo + "&" + "sign=\"" + sign + "\"&" + "sign_type=\"RSA\"";
			}
			else {
				payVersion = 2;
				
				/*
				 * 这里是一整条已签名好的支付参数字符串。
				 */
				payInfo = info.m_strSignContent;
			}
			
			
			//启动支付宝的支付界面
			new Thread(new Runnable() 
			{
				@Override
				public void run() {
					String resultString = null;
					try 
					{
						// PayTask calls block until the payment screen returns, so they run on
						// this worker thread rather than the UI thread.
						PayTask alipay = new PayTask(ljZhiFuBaoActivity.this);
						
						if (payVersion == 2) 
						{
							Map<String,String> result = alipay.payV2(payInfo, true);
							// The map from payV2 is flattened into one string shaped like
							// resultStatus={...};memo={...};result={...}.
							resultString = "resultStatus={"+ result.get("resultStatus") 
									+ "};memo={"+ result.get("memo")
									+ "};result={" + result.get("result") + "}";
						}
						else {
							// 调用pay接口
							resultString = alipay.pay(payInfo, true);
						}
					
						// result 表示从支付宝返回给商户的参数。 里面包括了多个信息。
						byte[] bytes = resultString.getBytes("UTF8");
						sendPaymentMessage(0, bytes);
					}
					catch (Exception e) 
					{
						Log.e("ljZhiFuBaoActivity", "Exception on startPayment. Error:" + e.toString());
						sendPaymentMessage(-1, null); 
					}
				}
			}).start();
		}
		catch (Exception e) 
		{
			// Catches failures raised before the thread starts, such as the URL encoding or the
			// signing.
			Log.e("ljZhiFuBaoActivity", "Exception on startPayment. Error:" + e.toString());
			sendPaymentMessage(-1, null);
		}
	}

	
	/**
	 * create the order info. 创建订单信息
	 * 
	 */
	private String buildOrderInfo(PaymentInfo info) 
	{
		// Joins key="value" pairs with '&'. The values go in as they stand, with no escaping.
		String orderInfo = "partner=" + "\"" + info.m_strParter + "\"";
		orderInfo += "&seller_id=" + "\"" + info.m_strSeller + "\"";
		orderInfo += "&out_trade_no=" + "\"" + info.m_strTradeNo + "\"";
		orderInfo += "&subject=" + "\"" + info.m_strProductName + "\"";
		orderInfo += "&body=" + "\"" + info.m_strNote + "\"";
		// The amount is converted from cents to a float, so 1999 becomes "19.99" and 150 becomes
		// "1.5".
		orderInfo += "&total_fee=" + "\"" + info.m_nMoney/100.0f + "\"";
		orderInfo += "&notify_url=" + "\"" + info.m_strNotifyURL + "\"";
		
		// 接口名称， 固定值
		orderInfo += "&service=" + "\"mobile.securitypay.pay\"";
		
		// 支付类型， 固定值
		orderInfo += "&payment_type=" + "\"1\"";
		
		// 参数编码， 固定值
		orderInfo += "&_input_charset=" + "\"utf-8\"";
		
		// 设置未付款交易的超时时间为30分钟
		orderInfo += "&it_b_pay=" + "\"30m\"";
		return orderInfo;
	}
	
	
	// send payment message.
	private void sendPaymentMessage(int nError, byte[] bytRet ) 
	{
		// Safe to call from any thread, because delivery happens on the Handler's thread.
		Message msg = new Message();
		msg.what = MSG_PAYMENT_RESULT;
		msg.arg1 = nError;
		msg.obj = bytRet;
		mPaymentHander.sendMessage(msg);
	}
	

}
