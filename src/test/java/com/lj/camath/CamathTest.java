/*
 * Tests the Camath capture page, started with a directory in the "path" extra. In single mode one
 * shot finishes the page. In multiple mode the badge counts the shots until the function button
 * ends. The answer comes back in the "result" extra as a JSON text: an array of paths, or an
 * object for demo and cancel. Gallery picks go through ImagePickActivity, which asks the platform
 * with ACTION_GET_CONTENT; pick() plays both pages.
 */
package com.lj.camath;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.lj.ljbee.R;
import com.lj.ljshell.CameraDevice;
import com.lj.ljshell.imagepicker.ImagePickActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraDevice.class)
public class CamathTest
{
	private final String dir = Environment.getExternalStorageDirectory().getPath();
	private Camath cam;

	private void start()
	{
		start(dir);
	}

	private void start(String dir)
	{
		CameraDevice.setUp();
		Intent intent = new Intent().setClassName("com.lj.ljshell", "com.lj.camath.Camath").putExtra("path", dir);
		cam = Robolectric.buildActivity(Camath.class, intent).setup().get();
	}

	private View click(int id)
	{
		View v = cam.findViewById(id);
		v.performClick();
		// Idling runs the posted JPEG callback and the save before the test looks.
		shadowOf(Looper.getMainLooper()).idle();
		return v;
	}

	private String result(int code)
	{
		assertTrue(cam.isFinishing());
		assertEquals(code, shadowOf(cam).getResultCode());
		return shadowOf(cam).getResultIntent().getStringExtra("result");
	}

	@Test
	public void singleTakeReturnsItsPath()
	{
		start();
		click(R.id.camath_camera);
		// Photos are named camath followed by their index, starting at 0.
		assertEquals("[\"" + dir + "/camath0.jpg\"]", result(Activity.RESULT_OK));
		assertTrue(new File(dir, "camath0.jpg").length() > 0);
	}

	@Test
	public void multipleTakesShowTheirCountThenFinish()
	{
		start();
		click(R.id.camath_switch_multiple);
		click(R.id.camath_camera);
		click(R.id.camath_camera);
		assertEquals("2", ((Button) cam.findViewById(R.id.camath_badge)).getText().toString());
		assertEquals(View.VISIBLE, cam.findViewById(R.id.camath_image_container).getVisibility());
		assertNotNull(((ImageView) cam.findViewById(R.id.camath_images)).getDrawable());
		// Once there are photos, single mode can no longer be chosen.
		assertFalse(cam.findViewById(R.id.camath_switch_single).isEnabled());
		assertEquals("完成", ((Button) click(R.id.camath_func)).getText().toString());
		assertEquals("[\"" + dir + "/camath0.jpg\",\"" + dir + "/camath1.jpg\"]", result(Activity.RESULT_OK));
	}

	@Test
	public void aFailedSaveCountsNoPhoto()
	{
		File sub = new File(dir, "sub");
		// The sub directory does not exist yet, so the first save fails; after mkdir the second
		// save succeeds, and it still takes index 0 and a badge of 1.
		start(sub.getPath());
		click(R.id.camath_switch_multiple);
		click(R.id.camath_camera);
		assertTrue(sub.mkdir());
		click(R.id.camath_camera);
		assertEquals("1", ((Button) cam.findViewById(R.id.camath_badge)).getText().toString());
		click(R.id.camath_func);
		assertEquals("[\"" + sub + "/camath0.jpg\"]", result(Activity.RESULT_OK));
	}

	@Test
	public void pastSixtyPhotosThePreviewGoesOn()
	{
		start();
		click(R.id.camath_switch_multiple);
		// 61 shots stop the badge at 60, and the camera must be previewing again afterwards,
		// though the shadow stops the preview on each shot.
		for (int i = 0; i < 61; i++)
		{
			click(R.id.camath_camera);
		}
		assertEquals("60", ((Button) cam.findViewById(R.id.camath_badge)).getText().toString());
		assertTrue(CameraDevice.lastShot.isPreviewing());
	}

	@Test
	public void demoAndBack()
	{
		start();
		click(R.id.camath_demo);
		assertEquals("{\"type\": \"demo\", \"single\":true}", result(Activity.RESULT_OK));
		// A second start builds a fresh page for the back button.
		start();
		click(R.id.camath_back);
		assertEquals("{\"type\": \"cancel\"}", result(Activity.RESULT_CANCELED));
	}

	@Test
	public void flashButtonFollowsTheTorch()
	{
		start();
		Button flash = (Button) click(R.id.camath_flash);
		// The first press sets torch mode and the second sets off, with the label and the top
		// drawable following.
		assertEquals("torch", Camera.open(0).getParameters().getFlashMode());
		assertEquals("关闭闪光", flash.getText().toString());
		assertSame(cam.getDrawable(R.drawable.camath_flash_on).getConstantState(), flash.getCompoundDrawables()[1].getConstantState());
		click(R.id.camath_flash);
		assertEquals("off", Camera.open(0).getParameters().getFlashMode());
		assertEquals("打开闪光", flash.getText().toString());
	}

	/** The function button opens the picker's page, which asks the platform's picker; the gallery answers. */
	private void pick(boolean multiple, Intent answer)
	{
		click(R.id.camath_func);
		// The picker page is built from the intent the function button started.
		ImagePickActivity page = Robolectric.buildActivity(ImagePickActivity.class, shadowOf(cam).getNextStartedActivity()).setup().get();
		Intent ask = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, ask.getAction());
		// The default is the opposite of what is expected, so a missing extra fails too.
		assertEquals(multiple, ask.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, !multiple));
		// Handing the gallery's answer to the picker must make it finish.
		shadowOf(page).receiveResult(ask, Activity.RESULT_OK, answer);
		assertTrue(page.isFinishing());
	}

	@Test
	public void gallerySingleGivesThePickedPath() throws Exception
	{
		start();
		// A name with a space and non-ASCII text checks that the path survives the file Uri.
		File f = new File(dir, "my drawing 图.jpg");
		assertTrue(f.createNewFile());
		pick(false, new Intent().setData(Uri.fromFile(f)));
		assertEquals("[\"" + f + "\"]", result(Activity.RESULT_OK));
	}

	@Test
	public void galleryMultipleCopiesAPictureThatHasNoFile()
	{
		start();
		click(R.id.camath_switch_multiple);
		Uri doc = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
		byte[] jpeg = CameraDevice.jpeg();
		// A content Uri with no file behind it, readable only as this registered stream.
		shadowOf(cam.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream(jpeg));
		ClipData clip = ClipData.newRawUri("", Uri.parse("file:///sdcard/DCIM/a.jpg"));
		clip.addItem(new ClipData.Item(doc));
		Intent answer = new Intent();
		answer.setClipData(clip);
		pick(true, answer);
		// The file Uri is returned as its path, while the content item is copied into the cache as
		// pick1 with all of its bytes.
		File copy = new File(cam.getCacheDir(), "pick1");
		assertEquals("[\"/sdcard/DCIM/a.jpg\",\"" + copy + "\"]", result(Activity.RESULT_OK));
		assertEquals(jpeg.length, copy.length());
	}
}
