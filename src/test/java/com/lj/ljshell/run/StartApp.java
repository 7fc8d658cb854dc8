/*
 * Launches ljshell from a MAIN/LAUNCHER intent and holds the helpers the other runs share. runFor
 * advances the paused main looper in 100 ms steps. screenshot draws a view into a PNG under
 * target/screens. printEngineCalls lists the calls recorded by Cocos2dxHelper without clearing
 * them.
 */
package com.lj.ljshell.run;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.lj.ljshell.ljshell;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does: ljshell from a launcher intent, runs it a few seconds,
 * prints what the engine stand-in received and writes the screen to target/screens/ljshell.png.
 * Not part of the test suite: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	public static void runFor(int seconds)
	{
		// Takes seconds*10 steps of 100 ms, and idleFor moves the looper clock, so delayed posts
		// that fall due in that span run. Nothing here sleeps in real time, and zero or negative
		// seconds runs nothing.
		for (int i = 0; i < seconds * 10; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	public static void screenshot(View root, String name) throws Exception
	{
		// Bitmap.createBitmap rejects a zero size, so a view that is not yet laid out gives a 1x1
		// image instead of an exception.
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File out = new File("target/screens/" + name + ".png");
		// Creates target/screens relative to the working directory on first use.
		out.getParentFile().mkdirs();
		try (FileOutputStream fos = new FileOutputStream(out))
		{
			// PNG is lossless, so the quality argument has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("screen: " + out.getAbsolutePath());
	}

	public static void printEngineCalls()
	{
		System.out.println("engine received " + Cocos2dxHelper.getCalls().size() + " call(s):");
		for (Cocos2dxHelper.Call call : Cocos2dxHelper.getCalls())
			System.out.println("  " + call);
	}

	@Test
	public void start() throws Exception
	{
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.lj.ljshell", "com.lj.ljshell.ljshell");
		ljshell page = Robolectric.buildActivity(ljshell.class, launch).setup().get();
		// Runs for -Dseconds, 3 by default, before printing and taking the screenshot.
		runFor(Integer.getInteger("seconds", 3));
		printEngineCalls();
		screenshot(page.getWindow().getDecorView(), "ljshell");
	}
}
