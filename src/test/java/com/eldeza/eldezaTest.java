/*
 * Tests the eldeza photo page. start() launches it with a save path and a 640x480 size. take()
 * presses the shutter, idles the looper so the JPEG that CameraDevice posts is handled, and
 * decodes the saved file. The sensor JPEG is 64x48 with a red left half, so the saved size and
 * where red lands reveal the turn applied for the accelerometer reading, the camera's facing and
 * the screen's rotation.
 */
package com.eldeza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;

import com.lj.ljbee.R;
import com.lj.ljshell.CameraDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraDevice.class)
public class eldezaTest
{
	private final File saved = new File(Environment.getExternalStorageDirectory(), "photo.jpg");

	private eldeza start()
	{
		CameraDevice.setUp();
		Intent intent = new Intent().setClassName("com.lj.ljshell", "com.eldeza.eldeza")
				.putExtra("SaveFile", saved.getPath()).putExtra("width", 640).putExtra("height", 480);
		return Robolectric.buildActivity(eldeza.class, intent).setup().get();
	}

	private Bitmap take(eldeza page) throws Exception
	{
		page.findViewById(R.id.camtake).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		byte[] jpeg = Files.readAllBytes(saved.toPath());
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	private static boolean red(int pixel)
	{
		// Loose thresholds allow for the colour drift JPEG compression brings.
		return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
	}

	@Test
	public void photoHeldUprightIsTurnedAndReturned() throws Exception
	{
		eldeza page = start();
		CameraDevice.holdUpright();
		Bitmap saved = take(page);
		// the sensor's left half ends at the top
		assertEquals(48, saved.getWidth());
		assertEquals(64, saved.getHeight());
		assertTrue(red(saved.getPixel(24, 4)));
		assertFalse(page.isFinishing());
		// The page does not finish at once; it finishes within the next 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
	}

	@Test
	public void photoTiltedBetweenBandsKeepsTheLastTurn() throws Exception
	{
		eldeza page = start();
		CameraDevice.holdUpright();
		// At 45 degrees no new turn is chosen, so the upright turn stays and the width is still
		// 48.
		CameraDevice.holdAt(45);
		assertEquals(48, take(page).getWidth());
	}

	@Test
	public void frontCameraTurnsTheOtherWay() throws Exception
	{
		eldeza page = start();
		// This button switches to the front camera, whose orientation the device gives as 270.
		page.findViewById(R.id.camroller).performClick();
		CameraDevice.holdUpright();
		// Red ends up at the bottom, the opposite of the back camera's turn.
		assertTrue(red(take(page).getPixel(24, 60)));
	}

	@Test
	public void landscapePageTurnsByTheScreenOnly() throws Exception
	{
		// The display is rotated before the page starts, so the page opens in landscape.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		eldeza page = start();
		CameraDevice.holdUpright();
		Bitmap saved = take(page);
		// 180 degrees whatever the sensor says
		assertEquals(64, saved.getWidth());
		// The size stays 64 wide and red moves to the right half.
		assertTrue(red(saved.getPixel(60, 24)));
	}

	@Test
	public void flashButtonSwitchesAndBackCancels()
	{
		eldeza page = start();
		View flash = page.findViewById(R.id.camflash);
		flash.performClick();
		// The first press shows pai3 and the second goes back to pai2.
		assertSame(page.getDrawable(R.drawable.pai3).getConstantState(), flash.getBackground().getConstantState());
		flash.performClick();
		assertSame(page.getDrawable(R.drawable.pai2).getConstantState(), flash.getBackground().getConstantState());
		// Back is consumed and finishes the page with result code 0, with no photo taken.
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(page.isFinishing());
		assertEquals(0, shadowOf(page).getResultCode());
	}
}
