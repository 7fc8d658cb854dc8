package com.lj.ljshell.run;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import com.alipay.sdk.app.PayTask;
import com.lj.ljshell.ljshell;
import com.lj.ljshell.ljshellTest;
import com.lj.ljshell.payment.ljZhiFuBaoActivity;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPairGenerator;

/**
 * Pays an order of 19.99 through ljZhiFuBaoActivity (version 1: signed here with a fresh RSA key)
 * and prints the order Alipay's stand-in received and the engine's answer (unpaid: the stand-in
 * never pays). mvn -B -q test -Dtest=PaymentRun
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentRun
{
	@Test
	public void run() throws Exception
	{
		ljshell page = ljshellTest.start();
		Cocos2dxHelper.clearCalls();
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		// A fresh 1024-bit key each run; its private half goes in below as single-line NO_WRAP
		// Base64.
		gen.initialize(1024);
		page.startActivity(new Intent(page, ljZhiFuBaoActivity.class)
				.putExtra("parter", "2088000000000001").putExtra("seller", "shop@example.com")
				.putExtra("privatekey", Base64.encodeToString(gen.generateKeyPair().getPrivate().getEncoded(), Base64.NO_WRAP))
				.putExtra("tradeno", "T20261213001").putExtra("productname", "英语课程").putExtra("note", "一年")
				.putExtra("money", 1999).putExtra("notifyurl", "http://localhost/notify"));
		Robolectric.buildActivity(ljZhiFuBaoActivity.class, shadowOf(page).getNextStartedActivity()).setup();
		// Up to 50 rounds of 100 ms real sleep plus one second of looper time, stopping as soon as
		// the engine has an answer.
		for (int i = 0; i < 50 && Cocos2dxHelper.getCalls().isEmpty(); i++)
		{
			Thread.sleep(100);
			StartApp.runFor(1);
		}
		// The exact string PayTask last received, signature included.
		System.out.println("order sent to Alipay: " + PayTask.getLastOrder());
		StartApp.printEngineCalls();
	}
}
