/*
 * Robolectric tests of how the ljshell activity starts up and of the singletons it sets up: the
 * current-page references, the overlay root, the beep sound, the screen angle from the
 * accelerometer, and the log settings. start launches the page as the launcher would and runs it
 * to resumed; other test classes call it too.
 */
package com.lj.ljshell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Environment;
import android.util.Log;

import com.lj.ljshell.Common.ContentViewManager;
import com.lj.ljshell.Common.ljBeeSoundManager;
import com.lj.ljshell.Common.ljGlobalScreenOrientation;
import com.lj.ljshell.Common.ljLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ljshellTest
{
	public static ljshell start()
	{
		// The main action, the launcher category and an explicit class, as a launcher tap sends
		// them.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.lj.ljshell", "com.lj.ljshell.ljshell");
		return Robolectric.buildActivity(ljshell.class, launch).setup().get();
	}

	@Test
	public void pageStartsWithItsOverlay()
	{
		ljshell page = start();
		assertSame(page, ljshell.thisPage);
		assertSame(page, LJApplication.CurrentActivity);
		// The overlay's root sits in this page's own window.
		assertSame(page.getWindow().getDecorView(), ContentViewManager.getInstance().getRoot().getRootView());
	}

	@Test
	public void beepPlaysOnceLoaded() throws Exception
	{
		start();
		// mSoundPool is private, so it is read by reflection.
		Field f = ljBeeSoundManager.class.getDeclaredField("mSoundPool");
		f.setAccessible(true);
		SoundPool pool = (SoundPool) f.get(ljBeeSoundManager.getInstance());
		ljBeeSoundManager.getInstance().playBeeSound();
		// Until the pool reports the sound as loaded, a play request plays nothing.
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.di));
		shadowOf(pool).notifyResourceLoaded(R.raw.di, true);
		ljBeeSoundManager.getInstance().playBeeSound();
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.di));
	}

	@Test
	public void screenDegreeFollowsTheSensor()
	{
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor is added before start so the page finds it when it registers its listener.
		shadowOf(sm).addSensor(acc);
		start();
		// device on its left side: gravity along +x
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {9.81f, 0f, 0f}).build());
		// The shown code maps gravity along +x to 270 degrees.
		assertEquals(270, ljGlobalScreenOrientation.getInstance().getScreenDegree());
	}

	@Test
	public void logFolderAndLevelFilter()
	{
		start();
		ljLog.enableLogToFile(true);
		ljLog.enableLogToFile(false);
		// Turning file logging on creates the log folder under tmp, and it stays after logging is
		// turned off again.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "ljshell/ljbee/tmp/log").isDirectory());
		ShadowLog.clear();
		// At level 2 the info line is dropped while the error still passes.
		ljLog.setLogLevel(2);
		ljLog.i("hidden");
		ljLog.e("shown");
		// Reset to 0 because the level is static and would carry over to later tests.
		ljLog.setLogLevel(0);
		StringBuilder seen = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			seen.append(item.type == Log.ERROR ? "E:" : "?:").append(item.msg).append(' ');
		assertEquals("E:shown ", seen.toString());
	}
}
