/*
 * End-to-end tests of LJShellService against a local PushServer that accepts TOKEN. writeLogin
 * writes the settings files a login leaves on external storage, with NoticeServer pointing at that
 * server. startWithService starts ljshell, then creates and starts the service from the intent
 * ljshell asked for, and each test then calls leaveAndReturn before waiting for the login. The
 * service logs in over a socket; tests wait on the server's log of received lines, or on push
 * results, while idling the main looper, and check notifications, broadcasts and acks. tearDown
 * closes the server and interrupts the service thread so it does not run on into the next test.
 */
package com.lj.ljshell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class LJShellServiceTest
{
	/**
	 * The only token the server accepts; a login with any other token is refused.
	 */
	static final String TOKEN = "token-5";
	/**
	 * Two plain messages for app 1001, from users 7 and 8.
	 */
	static final String MSG7 = "{\"app_id\":1001,\"from\":7,\"msg\":\"交作业\"}";
	static final String MSG8 = "{\"app_id\":1001,\"from\":8,\"msg\":\"好的\"}";

	/**
	 * JUnit makes a new instance for each test, so each test gets its own server.
	 */
	private final PushServer m_server = newServer();

	@After
	public void tearDown() throws Exception
	{
		m_server.close();
		// the service thread ends when interrupted in its sleep
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().equals("com.lj.ljshell.LJShellService$LJShellServiceThread"))
				t.interrupt();
	}

	private static PushServer newServer()
	{
		try
		{
			return new PushServer(0, TOKEN);
		}
		catch (Exception e)
		{
			// The checked exception is rethrown unchecked so the field initialiser can call this.
			throw new RuntimeException(e);
		}
	}

	/** Writes what the engine writes after a login, NoticeServer pointing at this machine. */
	public static void writeLogin(int nPort, String strToken, int nLoginTime) throws Exception
	{
		// Marked as mounted so the storage paths below can be written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File share = new File(Environment.getExternalStorageDirectory(), ljshell.getAppDocRootName() + "/share");
		// uid 5 matches the user/5 folder below. The tests raise nLoginTime (1, 2, 3) to stand for
		// a new login.
		write(new File(share, "ShareSettings.json"), String.format("{\"new_device\":0,\"LoginUserInfo\":{\"uid\":5,"
				+ "\"logintoken\":\"%s\",\"lastlogintime\":%d},\"setting\":{\"NoticeServer\":\"127.0.0.1:%d\","
				+ "\"SocketTimeout\":30,\"HeartBeatSecond\":60},\"device_name\":\"robolectric\",\"device_type\":4,"
				+ "\"version\":1}", strToken, nLoginTime, nPort));
		// Nicknames are keyed by "N" plus the user id and end up in the ticker text.
		write(new File(share, "NickName.json"), "{\"N7\":\"王老师\",\"N8\":\"李同学\"}");
		write(new File(share, "user/5/UserSettings.json"), "{\"NewMsgVoice\":1,\"NewMsgVibrator\":1}");
		// Maps app_id 1001 to its name; other apps have no entry.
		write(new File(share, "user/5/applist.json"), "{\"app\":[{\"app_id\":1001,\"app_name\":\"作业\"}]}");
	}

	private static void write(File f, String text) throws Exception
	{
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Starts the app from the launcher, then the service ljshell asked Android to start. */
	public static ljshell startWithService()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ljshell page = ljshellTest.start();
		// Robolectric records the start request instead of running it, so the service's target is
		// checked here.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(LJShellService.class.getName(), intent.getComponent().getClassName());
		// Creates the service and calls onStartCommand with flags 0 and start id 1.
		Robolectric.buildService(LJShellService.class, intent).create().startCommand(0, 1);
		return page;
	}

	/** The user leaves the page and comes back: ljshell sends BackGround, then ForeGround. */
	static void leaveAndReturn(ljshell page)
	{
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(page);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(page);
		// Idling runs the work the pause and resume posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A command to the service's receiver, as the engine's glue sends it. */
	public static void sendCmd(String cmd, int param1, int param2, String str)
	{
		Intent intent = new Intent("com.lj.ljshell.SERVICERECEIVER").setPackage("com.lj.ljshell").putExtra("cmd", cmd)
				.putExtra("param1", param1).putExtra("param2", param2).putExtra("str", str);
		// Only receivers that hold this permission get the broadcast, and setPackage keeps it
		// inside the app.
		RuntimeEnvironment.getApplication().sendBroadcast(intent, "com.lj.ljshell.internal.receiver");
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Notification shown()
	{
		Context app = RuntimeEnvironment.getApplication();
		// The service's message notification has id 1, and the call answers null when none is
		// showing.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	static String shownText()
	{
		Notification n = shown();
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** Idles the main looper until done or nSeconds have passed; answers whether done. */
	public static boolean waitFor(int nSeconds, BooleanSupplier done) throws InterruptedException
	{
		// The deadline is computed in long arithmetic; checks come about every 100 ms, with a
		// main-looper idle before each.
		for (long end = System.currentTimeMillis() + nSeconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(100))
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
		}
		return false;
	}

	private void waitFor(String what, BooleanSupplier done) throws InterruptedException
	{
		// The failure message includes everything the server received, to show how far the login
		// got.
		if (!waitFor(20, done))
			fail("no " + what + "; server received " + m_server.received());
	}

	private void pushWhenLogined(String json) throws InterruptedException
	{
		// push answers how many logged-in connections it reached, so retrying until that count is
		// above zero waits for the login.
		waitFor("login", () -> m_server.push(json) > 0);
	}

	private long logins(String part)
	{
		// Counts the lines the server received that start with "User.Login " and contain part; an
		// empty part counts every login.
		return m_server.received().stream().filter(s -> s.startsWith("User.Login ") && s.contains(part)).count();
	}

	private static List<Intent> receive(String action)
	{
		List<Intent> got = new ArrayList<Intent>();
		// Registered on the application context; each intent is copied as it arrives.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				got.add(new Intent(intent));
			}
		}, new IntentFilter(action));
		return got;
	}

	@Test
	public void pushedMessageIsShownAckedAndClearedOnReturn() throws Exception
	{
		writeLogin(m_server.getPort(), TOKEN, 1);
		ljshell page = startWithService();
		leaveAndReturn(page);
		// cb_id asks the service to send an ack that carries the same id.
		pushWhenLogined("{\"app_id\":1001,\"from\":7,\"msg\":\"交作业\",\"cb_id\":\"c1\"}");
		waitFor("notification", () -> shown() != null);
		assertEquals("您有1条新消息", shownText());
		assertEquals("王老师在作业给您发来一条新消息", shown().tickerText.toString());
		// A large icon is set on the notification.
		assertNotNull(shown().getLargeIcon());
		waitFor("ack", () -> m_server.received().contains("Push.NotificationAckC {\"cb_id\":\"c1\"}"));
		// Returning to the page clears the notification.
		leaveAndReturn(page);
		assertNull(shown());
	}

	@Test
	public void appWithoutAppListIsNamedByDefault() throws Exception
	{
		writeLogin(m_server.getPort(), TOKEN, 1);
		// With no app list, the app's name in the ticker falls back to a fixed default text.
		assertTrue(new File(Environment.getExternalStorageDirectory(), ljshell.getAppDocRootName() + "/share/user/5/applist.json").delete());
		leaveAndReturn(startWithService());
		pushWhenLogined("{\"app_id\":1002,\"from\":7,\"msg\":\"你好\"}");
		waitFor("notification", () -> shown() != null);
		assertEquals("王老师在乐教推送给您发来一条新消息", shown().tickerText.toString());
	}

	@Test
	public void registeredAppGetsTheMessageAsBroadcast() throws Exception
	{
		writeLogin(m_server.getPort(), TOKEN, 1);
		leaveAndReturn(startWithService());
		List<Intent> got = receive("com.lj.test.HOMEWORK");
		// RegisterNotice ties app 1001 to a broadcast action, so its messages go to that action
		// and raise no notification.
		sendCmd("RegisterNotice", 1001, 0, "com.lj.test.HOMEWORK");
		pushWhenLogined(MSG8);
		waitFor("broadcast", () -> !got.isEmpty());
		Bundle b = got.get(0).getExtras();
		// The broadcast carries cmd, appid, from and msg extras.
		assertEquals("notice 1001 8 好的", b.getString("cmd") + " " + b.getInt("appid") + " " + b.getInt("from") + " " + b.getString("msg"));
		assertNull(shown());
	}

	@Test
	public void videoChatIsBroadcastNotShown() throws Exception
	{
		writeLogin(m_server.getPort(), TOKEN, 1);
		leaveAndReturn(startWithService());
		List<Intent> got = receive("com.lj.ljshell.push.videophone");
		// A context of type videoChat goes out as a broadcast, with the context JSON as a string
		// extra.
		pushWhenLogined("{\"app_id\":1001,\"from\":7,\"context\":{\"type\":\"videoChat\",\"room\":9}}");
		waitFor("video call broadcast", () -> !got.isEmpty());
		assertEquals("{\"type\":\"videoChat\",\"room\":9}", got.get(0).getStringExtra("context"));
		m_server.push(MSG8);
		waitFor("notification", () -> shown() != null);
		// The count is 1, so the video call did not add to the new-message count.
		assertEquals("您有1条新消息", shownText());
	}

	@Test
	public void wrongTokenOrNetCloseWaitsForTheNextLogin() throws Exception
	{
		writeLogin(m_server.getPort(), "old-token", 1);
		leaveAndReturn(startWithService());
		waitFor("refused login", () -> logins("old-token") == 1);
		// After 3 s there is still only one login, so a refused login is not retried with the same
		// settings.
		Thread.sleep(3000);
		assertEquals(1, logins(""));
		// A new token and a new login time bring a fresh login.
		writeLogin(m_server.getPort(), TOKEN, 2);
		pushWhenLogined(MSG7);
		waitFor("notification", () -> shown() != null);
		// After the server closes the connection, no new login comes until the login time changes
		// again.
		m_server.sendClose();
		Thread.sleep(3000);
		assertEquals(2, logins(""));
		writeLogin(m_server.getPort(), TOKEN, 3);
		waitFor("third login", () -> logins(TOKEN) == 2);
	}

	@Test
	public void framesAreSplitAndJoined() throws Exception
	{
		writeLogin(m_server.getPort(), TOKEN, 1);
		leaveAndReturn(startWithService());
		byte[] a = PushServer.frame("Push.Notification", MSG7);
		byte[] b = PushServer.frame("Push.Notification", MSG8);
		// a followed by the first 2 bytes of b, so one read ends partway through the second frame.
		byte[] joined = Arrays.copyOf(a, a.length + 2);
		System.arraycopy(b, 0, joined, a.length, 2);
		waitFor("login", () -> m_server.sendToLogined(joined) > 0);
		// The 500 ms pauses keep the chunks apart, so the service has to join b from three pieces.
		Thread.sleep(500);
		m_server.sendToLogined(Arrays.copyOfRange(b, 2, 12));
		Thread.sleep(500);
		m_server.sendToLogined(Arrays.copyOfRange(b, 12, b.length));
		waitFor("two messages", () -> "您有2条新消息".equals(shownText()));
	}

	@Test
	public void pushRegIdGoesAsDeviceTokenAndItsChangeLogsInAgain() throws Exception
	{
		writeLogin(m_server.getPort(), TOKEN, 1);
		Context app = RuntimeEnvironment.getApplication();
		// The stored pushRegId goes in the login as device_token.
		app.getSharedPreferences("ljShellNoticeSettings", 0).edit().putString("pushRegId", "reg-1").commit();
		leaveAndReturn(startWithService());
		waitFor("login with reg-1", () -> logins("\"device_token\":\"reg-1\"") == 1);
		// Changing it while the service runs brings a new login that carries the new value.
		app.getSharedPreferences("ljShellNoticeSettings", 0).edit().putString("pushRegId", "reg-2").commit();
		waitFor("login with reg-2", () -> logins("\"device_token\":\"reg-2\"") == 1);
	}
}
