/*
 * Robolectric tests in native graphics mode, so bitmaps are really decoded and drawn. They check
 * ImageEditView by what saveImage writes: a JPEG under the app's tmp folder whose pixels are
 * sampled and sorted into orange, blue or black. showImage reuses the example layout and makes the
 * folder that saveImage writes into. load decodes a saved file, and colours and quarters turn the
 * sampled pixels into a short string of letters that each test compares with the expected one. The
 * tests cover the XML attributes, the setters, a view built in code, and touch after a cancelled
 * pinch.
 */
package com.lj.ljshell.CustomWidget.ImageEditView;

import static com.lj.ljshell.CustomWidget.CenterSeek.CenterSeekBarTest.draw;
import static com.lj.ljshell.CustomWidget.CenterSeek.CenterSeekBarTest.showExample;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.lj.ljshell.R;
import com.lj.ljshell.ljshell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditViewTest
{
	static ImageEditView showImage()
	{
		Activity page = showExample();
		// The save folder has to exist before saveImage runs. mkdirs returns false when the folder
		// is already there, and that result is ignored.
		new File(ljshell.getSDCardPath(), "ljshell/ljbee/tmp").mkdirs();
		return page.findViewById(R.id.widget_image);
	}

	static Bitmap load(String path)
	{
		try
		{
			byte[] jpeg = Files.readAllBytes(Paths.get(path));
			return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		}
		catch (IOException e)
		{
			// The IOException is wrapped in an AssertionError, so the test fails with its cause
			// and no caller has to declare it.
			throw new AssertionError(e);
		}
	}

	/** The saved picture's colours at the points given: o orange, b blue, k black. */
	static String colours(Bitmap bmp, int... xy)
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < xy.length; i += 2)
		{
			// JPEG is lossy, so the colour tests below use wide thresholds, not exact values.
			int c = bmp.getPixel(xy[i], xy[i + 1]);
			// Orange is tested first (red above 200, blue below 80), then blue, then near-black
			// (channel sum below 90); anything else gives '?'. For example, 255,165,0 gives 'o'.
			s.append(Color.red(c) > 200 && Color.blue(c) < 80 ? 'o' : Color.blue(c) > 200 ? 'b'
					: Color.red(c) + Color.green(c) + Color.blue(c) < 90 ? 'k' : '?');
		}
		return s.toString();
	}

	/** Top-left, top-right, bottom-left and bottom-right of the whole 200x150 view. */
	static String quarters(ImageEditView v)
	{
		// One point well inside each 100x75 quarter of the saved view, away from the borders where
		// edges blur.
		return colours(load(v.saveImage(new Rect(0, 0, 200, 150))), 40, 40, 160, 40, 40, 110, 160, 110);
	}

	@Test
	public void xmlAttributesTakeEffect()
	{
		ImageEditView v = showImage();
		String path = v.saveImage(new Rect(0, 0, 200, 150));
		assertTrue(path, path.startsWith(ljshell.getSDCardPath() + "/ljshell/ljbee/tmp/"));
		// 160x120 picture, orange square in its top-left 60x60. Turned 180, flipped in x, scaled
		// 0.8 x 0.6 (128x72), centred and moved 20,10: it covers x 56..184, y 49..121, its orange
		// corner at the bottom left (x 56..104, y 85..121).
		Bitmap bmp = load(path);
		// Row y 44 lies above the picture's top at 49, so every point is black.
		assertEquals("kkkk", colours(bmp, 46, 44, 80, 44, 130, 44, 174, 44));
		// x 46 lies left of the picture's left edge at 56, and the other points fall in the blue
		// part.
		assertEquals("kbbb", colours(bmp, 46, 60, 80, 60, 130, 60, 174, 60));
		// At y 116, x 80 falls in the orange corner (x 56..104), and x 130 and 174 lie to its
		// right.
		assertEquals("kobb", colours(bmp, 46, 116, 80, 116, 130, 116, 174, 116));
		// Points right of 184 and below 121, both outside the picture.
		assertEquals("kk", colours(bmp, 190, 100, 100, 130));
	}

	@Test
	public void editsChangeWhatIsSaved()
	{
		ImageEditView v = showImage();
		// These calls undo every transform the XML set, leaving the plain picture fitted to the
		// view.
		v.setImageRote(0);
		v.enableImageFlipX(false);
		v.setImageScale(1, 1);
		v.setImageTranslateX(0);
		v.setImageTranslateY(0);
		// unturned, the picture is fitted to the view: orange fills its top-left 75x75
		assertEquals("obbb", quarters(v));
		// Saving the 100x75 region at 50,50: sample 10,10 is view point 60,60, inside the orange
		// 75x75, and 90,10 is 140,60, which is blue.
		assertEquals("ob", colours(load(v.saveImage(new Rect(50, 50, 150, 125))), 10, 10, 90, 10));
		v.enableImageFlipX(true);
		// Flipping in x sends the orange corner to the top right.
		assertEquals("bobb", quarters(v));
		v.enableImageFlipX(false);
		v.setImageRote(180);
		// A 180 turn sends it to the bottom right.
		assertEquals("bbbo", quarters(v));
		v.setImageRote(0);
		v.setImageScale(0.5f, 0.5f);
		// At half scale the picture no longer reaches any of the four sample points.
		assertEquals("kkkk", quarters(v));
		v.setImageScale(1, 1);
		v.setImageTranslateX(100);
		// Moved 100 px right: the left half is empty, and the orange corner now lies over the
		// top-right point.
		assertEquals("kokb", quarters(v));

		// A view with no image set gives back no file path.
		assertEquals("", new ImageEditView(v.getContext(), null).saveImage(new Rect(0, 0, 10, 10)));
	}

	@Test
	public void codeMadeViewShowsAnImageSetAfterLayout()
	{
		// Built with only a context, with no layout XML or attributes.
		ImageEditView v = new ImageEditView(showImage().getContext());
		// The view is laid out first and gets its image afterwards, so setImage must fit the
		// picture to a size that is already known.
		v.layout(0, 0, 200, 150);
		v.setImage(R.drawable.widget_example_image);
		draw(v);
		assertEquals("obbb", quarters(v));
	}

	/** An event whose pointers have ids 0, 1, ... at the x,y pairs given. */
	static boolean touch(ImageEditView v, int action, float... xy)
	{
		// Each x,y pair is one pointer; integer division drops an odd trailing value.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++)
		{
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		// The arguments are down and event time 0, the pointers, then zero meta, button, device,
		// edge, source and flags, with precision 1. onTouchEvent is called directly, with no
		// dispatch.
		return v.onTouchEvent(MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void dragAfterCancelledPinchMovesWithoutZooming()
	{
		ImageEditView v = showImage();
		// The width before the gesture, to compare with afterwards.
		int nWidth = v.getImageWidth();
		touch(v, MotionEvent.ACTION_DOWN, 50, 50);
		// The pointer index shifted into the action bits marks pointer 1 as the one going down,
		// which starts a two-finger pinch.
		touch(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 50, 150, 100);
		// The cancel ends the pinch without any finger lifting.
		touch(v, MotionEvent.ACTION_CANCEL, 50, 50, 150, 100);
		// A fresh one-finger drag of 20 px must only move the picture; the width check shows no
		// zoom carried over from the pinch.
		touch(v, MotionEvent.ACTION_DOWN, 100, 75);
		touch(v, MotionEvent.ACTION_MOVE, 120, 75);
		touch(v, MotionEvent.ACTION_UP, 120, 75);
		assertEquals(nWidth, v.getImageWidth());
	}
}
