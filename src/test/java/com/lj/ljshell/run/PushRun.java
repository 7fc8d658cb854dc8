package com.lj.ljshell.run;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.View.MeasureSpec;

import com.lj.ljshell.LJShellServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.fail;

/**
 * Push notifications. Start the push server stand-in in another terminal first:
 *     java stubs/pushserver/PushServer.java 8084 demo-token
 * then: mvn -B -q test -Dtest=PushRun   (-Dport=8084 -Dtoken=demo-token -Dseconds=120)
 * Starts the app, logs in as the engine does (writes ShareSettings.json etc. with NoticeServer
 * 127.0.0.1:PORT, sends Logined), waits for a pushed message, prints the notification and writes
 * it to target/screens/notification.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushRun
{
	@Test
	public void push() throws Exception
	{
		// -Dport and -Dseconds, defaulting to 8084 and 120. The port must be the one the push
		// server listens on.
		int nPort = Integer.getInteger("port", 8084);
		int nSeconds = Integer.getInteger("seconds", 120);
		LJShellServiceTest.startWithService();
		// The token must match the one the server was started with, or no message arrives.
		LJShellServiceTest.writeLogin(nPort, System.getProperty("token", "demo-token"), 1);
		LJShellServiceTest.sendCmd("Logined", 0, 0, null);
		System.out.println("app started, logged in as user 5 (NickName.json: 7 王老师, 8 李同学; applist.json: 1001 作业)"
				+ " to the push server at 127.0.0.1:" + nPort + ". Type into the server, for example:\n"
				+ "    {\"app_id\":1001,\"from\":7,\"msg\":\"明天交作业\",\"cb_id\":\"1\"}");
		// Polls for up to nSeconds; false means nothing was shown in that time.
		if (!LJShellServiceTest.waitFor(nSeconds, () -> LJShellServiceTest.shown() != null))
			fail("no notification in " + nSeconds + " s: is the push server running (README), with the same port and token?");
		Notification n = LJShellServiceTest.shown();
		System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
				+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | ticker: " + n.tickerText);
		Context app = RuntimeEnvironment.getApplication();
		// Rebuilds the notification's content view and inflates it without a parent, so it can be
		// drawn off screen.
		View view = Notification.Builder.recoverBuilder(app, n).createContentView().apply(app, null);
		view.setBackgroundColor(Color.WHITE);
		// Exactly 480 × 96; layout then uses the measured height.
		view.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(96, MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, view.getMeasuredHeight());
		StartApp.screenshot(view, "notification");
		// The condition is never true, so this always waits the full 2 s.
		LJShellServiceTest.waitFor(2, () -> false); // the ack goes out
	}
}
