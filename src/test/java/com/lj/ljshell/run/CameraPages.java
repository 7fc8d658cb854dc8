/*
 * Drives the three camera pages the way the app opens them, printing what happens rather than
 * asserting, so a run is read by eye. open starts a page for a result from the ljshell that
 * CameraDevice.setUp returns, and builds it from the captured intent. shot runs the main looper
 * for a second and writes the window to a PNG. answer prints the result code and extras the page
 * set. Files land in external storage: photo.jpg, recordings under the clip base path, and
 * camath1.jpg, which the camath run renames and feeds back through the image picker.
 */
package com.lj.ljshell.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.eldeza.VideoRecorder;
import com.eldeza.eldeza;
import com.lj.ljbee.R;
import com.lj.ljshell.CameraDevice;
import com.lj.ljshell.imagepicker.ImagePickActivity;
import com.lj.ljshell.ljshell;
import com.lj.camath.Camath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The camera pages as a person meets them: each started by the running app with an intent, the
 * device's camera handing over its pictures, a screenshot of each screen in target/screens/ and
 * what the page answers printed. Not part of the suite: mvn -B -q test -Dtest=CameraPages
 * (one page: -Dtest=CameraPages#photo, #video, #camath).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraDevice.class)
public class CameraPages
{
	/**
	 * Shared by all three runs. The camath run relies on its own capture leaving camath1.jpg here.
	 */
	private final File sd = Environment.getExternalStorageDirectory();

	/** The app starts the page for a result; Android hands the intent to the new page. */
	static <T extends Activity> T open(ljshell page, Class<T> cls, Intent intent)
	{
		// Uses request code 1. Robolectric only records the start, so the page is built from the
		// recorded intent to give it the same extras.
		page.startActivityForResult(intent.setClass(page, cls), 1);
		return Robolectric.buildActivity(cls, shadowOf(page).getNextStartedActivityForResult().intent).setup().get();
	}

	static void answer(Activity a)
	{
		Intent data = shadowOf(a).getResultIntent();
		// No result intent, or one without extras, is printed as "none".
		Bundle extras = data == null ? null : data.getExtras();
		System.out.println(a.getClass().getSimpleName() + " finished: " + a.isFinishing() + ", result code "
				+ shadowOf(a).getResultCode() + ", extras " + (extras == null ? "none" : extras.toString()));
	}

	static void shot(Activity a, String name) throws Exception
	{
		// One second of looper time first, so layout and pending posts finish before the window is
		// drawn. An unlaid-out view would give only the 1x1 fallback in screenshot.
		StartApp.runFor(1);
		StartApp.screenshot(a.getWindow().getDecorView(), name);
	}

	/** Holds a finger on a view for some real seconds (timers that run on threads tick meanwhile). */
	static void hold(View v, double seconds) throws Exception
	{
		// Down and up land on the same point (10, 10), and each takes its event time when
		// dispatched, so the gap between them equals the held span.
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Real sleeping, not just looper time, so timers running on threads advance while the
		// finger is down.
		wait(seconds);
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
		wait(0.2);
	}

	static void wait(double seconds) throws Exception
	{
		// Ten steps of 100 ms per second, and a fraction rounds up: 2.5 runs 25 steps, 0.2 runs 2,
		// 0.25 runs 3.
		for (int i = 0; i < seconds * 10; i++)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void photo() throws Exception
	{
		ljshell app = CameraDevice.setUp();
		File file = new File(sd, "photo.jpg");
		eldeza cam = open(app, eldeza.class, new Intent().putExtra("SaveFile", file.getPath()).putExtra("width", 640).putExtra("height", 480));
		shot(cam, "eldeza");
		cam.findViewById(R.id.camflash).performClick();
		shot(cam, "eldeza_flash_on");
		CameraDevice.holdUpright();
		cam.findViewById(R.id.camtake).performClick();
		// Gives the capture a second to be written before the file is read back.
		StartApp.runFor(1);
		BitmapFactory.Options o = new BitmapFactory.Options();
		// With inJustDecodeBounds, decoding fills only outWidth and outHeight and builds no
		// pixels.
		o.inJustDecodeBounds = true;
		byte[] jpeg = java.nio.file.Files.readAllBytes(file.toPath());
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o);
		System.out.println("saved " + file + ": " + jpeg.length + " bytes, " + o.outWidth + "x" + o.outHeight + " (camera gave 64x48)");
		answer(cam);
	}

	@Test
	public void video() throws Exception
	{
		ljshell app = CameraDevice.setUp();
		String base = new File(sd, "clip").getPath();
		VideoRecorder rec = open(app, VideoRecorder.class, new Intent().putExtra("SaveFile", base));
		shot(rec, "video_record");
		// The same shutter is held twice: the toast left after the one-second hold is printed,
		// then a 2.5-second hold leads to the playback screen that is shot.
		hold(rec.findViewById(R.id.video_shutter), 1);
		System.out.println("held 1 s: toast \"" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + "\"");
		hold(rec.findViewById(R.id.video_shutter), 2.5);
		shot(rec, "video_playback");
		rec.findViewById(R.id.video_confirm).performClick();
		answer(rec);

		// With longVideo set, the shutter is tapped rather than held, and video_done ends the
		// recording before it is confirmed.
		VideoRecorder longRec = open(app, VideoRecorder.class, new Intent().putExtra("SaveFile", base).putExtra("longVideo", true));
		shot(longRec, "video_long");
		longRec.findViewById(R.id.video_shutter).performClick();
		wait(2.5);
		shot(longRec, "video_long_recording");
		longRec.findViewById(R.id.video_done).performClick();
		wait(0.2);
		longRec.findViewById(R.id.video_confirm).performClick();
		answer(longRec);
	}

	@Test
	public void camath() throws Exception
	{
		ljshell app = CameraDevice.setUp();
		Camath cam = open(app, Camath.class, new Intent().putExtra("path", sd.getPath()));
		shot(cam, "camath");
		cam.findViewById(R.id.camath_flash).performClick();
		cam.findViewById(R.id.camath_switch_multiple).performClick();
		// Two captures a second apart in the multiple mode switched on just above, so two photos
		// show in the next screenshot.
		cam.findViewById(R.id.camath_camera).performClick();
		StartApp.runFor(1);
		cam.findViewById(R.id.camath_camera).performClick();
		shot(cam, "camath_two_photos");
		cam.findViewById(R.id.camath_func).performClick();
		answer(cam);

		cam = open(app, Camath.class, new Intent().putExtra("path", sd.getPath()));
		cam.findViewById(R.id.camath_func).performClick();
		// camath_func on a page with no photos starts ImagePickActivity, built here from the
		// recorded intent. The picker then asks the platform for a picture.
		ImagePickActivity pick = Robolectric.buildActivity(ImagePickActivity.class, shadowOf(cam).getNextStartedActivity()).setup().get();
		Intent ask = shadowOf(pick).getNextStartedActivityForResult().intent;
		System.out.println("the picker asks the platform: " + ask + " " + ask.getExtras());
		// the gallery app answers with the photo taken above, renamed with a space and Chinese characters
		File drawing = new File(sd, "my drawing 图.jpg");
		// The file name, with its space and Chinese characters, checks that the path survives the
		// trip through a file Uri.
		new File(sd, "camath1.jpg").renameTo(drawing);
		// Delivers the result to the picker as if the gallery had answered its request.
		shadowOf(pick).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(drawing)));
		answer(cam);
		System.out.println("picked " + drawing + ", exists: " + drawing.exists());
	}
}
