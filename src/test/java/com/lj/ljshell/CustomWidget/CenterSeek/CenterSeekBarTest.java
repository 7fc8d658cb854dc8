/*
 * Robolectric tests that drive CenterSeekBar with synthetic touches and check the step indices its
 * listener reports, and the visibility and position of its value bubble. showExample inflates the
 * shared example layout in a bare activity, runs the queued main-looper work and draws the window
 * once, so every view has its size before a test touches it. The other widget tests import the
 * draw and touch helpers statically. The expected numbers come from the line_padding and seekrange
 * attributes of that layout.
 */
package com.lj.ljshell.CustomWidget.CenterSeek;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lj.ljshell.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CenterSeekBarTest
{
	/** A page showing res/layout/widgets_example.xml, laid out and drawn once. */
	public static Activity showExample()
	{
		// setup() takes the activity through create, start and resume, so the content view goes
		// onto a live window.
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		page.setContentView(R.layout.widgets_example);
		// Idling the main looper runs the queued layout pass, so widths and heights are known
		// before drawing and touching.
		shadowOf(Looper.getMainLooper()).idle();
		draw(page.getWindow().getDecorView());
		return page;
	}

	public static void draw(View v)
	{
		// Bitmap.createBitmap throws on a zero width or height, so v must already be laid out.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	public static boolean touch(View v, int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		// A single-pointer event at x,y whose down time and event time are both now, with no meta
		// state.
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
		// dispatchTouchEvent goes through the view's listeners and children as a real touch would,
		// and the result tells whether any view took the event.
		boolean taken = v.dispatchTouchEvent(ev);
		// Dispatch has returned by this point, so the event goes back to the pool.
		ev.recycle();
		return taken;
	}

	@Test
	public void dragGivesEachStepOnceAndShowsTheBubbleWhileHeld()
	{
		CenterSeekBar seek = showExample().findViewById(R.id.widget_seek);
		final List<Integer> got = new ArrayList<>();
		seek.setOnSeekBarChangeListener(new CenterSeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(int index) { got.add(index); }
			// 100 marks the touch-down callback in the same list, beyond the -10..10 indices this
			// layout can report.
			public void onProgressIndicatorTouchDown() { got.add(100); }
		});
		// Child 1 is the bubble, and child 0 is the track whose height gives the vertical centre
		// cy.
		View bubble = seek.getChildAt(1);
		// line_padding 20: the thumb runs `half` px each way from the centre; seekrange 10
		float cx = seek.getWidth() / 2f, half = cx - 20, cy = seek.getChildAt(0).getHeight() / 2f;
		// A press at the left end of the track is not taken, so the bubble stays hidden; only the
		// press on the centred thumb starts a drag.
		assertFalse(touch(seek, MotionEvent.ACTION_DOWN, cx - half, cy));
		assertEquals(View.INVISIBLE, bubble.getVisibility());

		assertTrue(touch(seek, MotionEvent.ACTION_DOWN, cx, cy));
		assertEquals(View.VISIBLE, bubble.getVisibility());
		// One pixel at a time from the centre to 10 px past the right end. Over half px the 10
		// steps come one per half/10 px, and the index stops at 10 past the end.
		for (float x = cx; x <= cx + half + 10; x++)
			touch(seek, MotionEvent.ACTION_MOVE, x, cy);
		// Back to half a swing left of the centre, which is step -5.
		for (float x = cx + half + 10; x >= cx - half / 2; x--)
			touch(seek, MotionEvent.ACTION_MOVE, x, cy);
		assertEquals("-5", ((TextView) ((ViewGroup) bubble).getChildAt(1)).getText().toString());
		// The bubble stays centred over the finger, within 1 px.
		assertEquals(cx - half / 2, bubble.getX() + bubble.getWidth() / 2f, 1);
		touch(seek, MotionEvent.ACTION_UP, cx - half / 2, cy);
		assertEquals(View.INVISIBLE, bubble.getVisibility());
		// Touch-down first, then each index once: 1..10 going right, 9 down to -5 coming back,
		// with no repeat while the finger is held past the end.
		assertEquals(Arrays.asList(100, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, -1, -2, -3, -4, -5), got);
	}

	@Test
	public void attributesLeftOutKeepTheirDefaults()
	{
		Activity page = Robolectric.buildActivity(Activity.class).setup().get();
		// Only indicator_radius is given, so every other attribute falls back to its default.
		CenterSeekBar seek = new CenterSeekBar(page, Robolectric.buildAttributeSet().addAttribute(R.attr.indicator_radius, "10px").build());
		// The width is exactly 300 and the height unspecified, so the view picks its own height,
		// which the layout then uses.
		seek.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		seek.layout(0, 0, 300, seek.getMeasuredHeight());
		final List<Integer> got = new ArrayList<>();
		seek.setOnSeekBarChangeListener(new CenterSeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(int index) { got.add(index); }
			public void onProgressIndicatorTouchDown() { got.add(100); }
		});
		float cy = seek.getChildAt(0).getHeight() / 2f;
		// 150 is the centre of the 300 px view, where the thumb sits.
		assertTrue(touch(seek, MotionEvent.ACTION_DOWN, 150, cy));
		// A move to the right edge is the full swing, so it reports the largest index.
		touch(seek, MotionEvent.ACTION_MOVE, 300, cy);
		// seekrange is not set: the full swing gives the default range of 45
		assertEquals(Arrays.asList(100, 45), got);
	}
}
