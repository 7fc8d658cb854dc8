/*
 * Checks the payment page end to end. Each test starts ljZhiFuBaoActivity from a running ljshell
 * through pay, which runs the page until the engine has recorded exactly one call and the page is
 * finishing. The first test builds an order from separate extras and a fresh RSA key, then
 * rebuilds the expected order text and verifies its sign with the public key. The second passes a
 * presigned string. The third gives incomplete extras or a non-key. The engine calls in
 * Cocos2dxHelper and the order PayTask last received are shared static state, so pay clears the
 * calls before each launch.
 */
package com.lj.ljshell.payment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.alipay.sdk.app.PayTask;
import com.lj.ljshell.ljshell;
import com.lj.ljshell.ljshellTest;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class ljZhiFuBaoActivityTest
{
	/**
	 * The answer text both payment paths are expected to pass to the engine, after the "30 0 0 0 "
	 * prefix.
	 */
	private static final String UNPAID = "resultStatus={6001};memo={用户中途取消};result={}";

	/** Starts the payment page from ljshell with these extras and waits for its answer to the engine. */
	static Cocos2dxHelper.Call pay(Bundle extras) throws Exception
	{
		ljshell page = ljshellTest.start();
		// Cleared after ljshell has started, so calls made during its own start-up are not counted
		// as the payment answer.
		Cocos2dxHelper.clearCalls();
		page.startActivity(new Intent(page, ljZhiFuBaoActivity.class).putExtras(extras));
		// Robolectric does not launch a started activity by itself, so the page is built from the
		// captured intent and receives exactly these extras.
		ljZhiFuBaoActivity activity = Robolectric.buildActivity(ljZhiFuBaoActivity.class,
				shadowOf(page).getNextStartedActivity()).setup().get();
		// Polls at most 500 times at 10 ms, about 5 seconds, and stops at the first call. Sleeping
		// real time lets work on other threads progress, and idling the main looper runs whatever
		// they posted.
		for (int i = 0; i < 500 && Cocos2dxHelper.getCalls().isEmpty(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Exactly one call: a second answer to the engine would fail here.
		assertEquals(1, Cocos2dxHelper.getCalls().size());
		assertTrue(activity.isFinishing());
		return Cocos2dxHelper.getCalls().get(0);
	}

	static Bundle order(String privateKey)
	{
		Bundle b = new Bundle();
		b.putString("parter", "2088000000000001");
		b.putString("seller", "shop@example.com");
		b.putString("privatekey", privateKey);
		b.putString("tradeno", "T20261213001");
		b.putString("productname", "英语课程");
		b.putString("note", "一年");
		// Money is given in cents: 1999 must appear in the order as total_fee "19.99".
		b.putInt("money", 1999);
		b.putString("notifyurl", "http://localhost/notify");
		return b;
	}

	@Test
	public void version1SignsTheOrderAndAnswersUnpaid() throws Exception
	{
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		KeyPair pair = gen.generateKeyPair();
		// Base64.DEFAULT wraps its output in lines, so the page must accept key text that contains
		// line breaks.
		Cocos2dxHelper.Call call = pay(order(Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.DEFAULT)));
		assertEquals("30 0 0 0 " + UNPAID, call.toString());

		String sent = PayTask.getLastOrder();
		String orderInfo = "partner=\"2088000000000001\"&seller_id=\"shop@example.com\"&out_trade_no=\"T20261213001\""
				+ "&subject=\"英语课程\"&body=\"一年\"&total_fee=\"19.99\"&notify_url=\"http://localhost/notify\""
				+ "&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"&it_b_pay=\"30m\"";
		assertTrue(sent, sent.startsWith(orderInfo + "&sign=\"") && sent.endsWith("\"&sign_type=\"RSA\""));
		// Cuts the signature out: 7 skips the `&sign="` prefix and 17 drops the trailing
		// `"&sign_type="RSA"`.
		String sign = sent.substring(orderInfo.length() + 7, sent.length() - 17);
		// The sign must be URL-encoded, so no raw Base64 characters may remain.
		assertFalse(sign.contains("+") || sign.contains("/") || sign.contains("="));
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(pair.getPublic());
		verifier.update(orderInfo.getBytes("UTF-8"));
		// The sign is checked as SHA1withRSA over the UTF-8 bytes of the unsigned order text
		// alone, after undoing the URL encoding and then the Base64.
		assertTrue(verifier.verify(Base64.decode(URLDecoder.decode(sign, "UTF-8"), Base64.DEFAULT)));
	}

	@Test
	public void version2PaysTheSignedString() throws Exception
	{
		Bundle b = new Bundle();
		b.putString("signcontent", "app_id=1&biz_content=x&sign=abc");
		assertEquals("30 0 0 0 " + UNPAID, pay(b).toString());
		// With only signcontent in the extras, the page hands that string to PayTask unchanged.
		assertEquals("app_id=1&biz_content=x&sign=abc", PayTask.getLastOrder());
	}

	@Test
	public void missingExtrasOrABadKeyAnswerAnError() throws Exception
	{
		// The key text does not decode to a usable private key. The first case also lacks
		// notifyurl. Both must answer the error form, which carries no text.
		Bundle b = order("bm90IGEga2V5");
		b.remove("notifyurl");
		assertEquals("30 0 -1 0", pay(b).toString());
		assertEquals("30 0 -1 0", pay(order("bm90IGEga2V5")).toString());
	}
}
