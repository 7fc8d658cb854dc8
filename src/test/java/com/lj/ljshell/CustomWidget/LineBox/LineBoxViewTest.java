package com.lj.ljshell.CustomWidget.LineBox;

import static com.lj.ljshell.CustomWidget.CenterSeek.CenterSeekBarTest.*;
import static org.junit.Assert.*;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.lj.ljshell.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LineBoxViewTest
{
	static void drag(LineBoxView box, int x0, int y0, int x1, int y1)
	{
		// The down must land on a handle to be taken. The box is drawn after each drag, and every
		// rect is read after a draw.
		assertTrue(touch(box, MotionEvent.ACTION_DOWN, x0, y0));
		touch(box, MotionEvent.ACTION_MOVE, x1, y1);
		touch(box, MotionEvent.ACTION_UP, x1, y1);
		draw(box);
	}

	@Test
	public void cornerDragKeepsTheRatio()
	{
		LineBoxView box = showExample().findViewById(R.id.widget_linebox);
		// 300x200 view; 4:3 from the 200x150 reference, centred
		assertEquals(new Rect(50, 25, 250, 175), box.getLineBoxRect());
		// a fixed ratio has no edge handles
		assertFalse(touch(box, MotionEvent.ACTION_DOWN, 250, 100));
		// 40 left, 23 up at the bottom-right corner: the width leads, the height follows at 3/4
		drag(box, 248, 173, 208, 150);
		// The width goes 200 - 40 = 160 and the height 160 × 3/4 = 120. Both shrink evenly, so the
		// box stays centred on 150,100.
		assertEquals(new Rect(70, 40, 230, 160), box.getLineBoxRect());
	}

	@Test
	public void freeRatioFollowsTheFinger()
	{
		LineBoxView box = showExample().findViewById(R.id.widget_linebox);
		box.setWidthHeightRatio(LineBoxView.WidthHightRatio.RATIO_FREE);
		draw(box);
		drag(box, 248, 173, 208, 150);
		// The box changes evenly about its centre. 40 px of width is 20 off each side, and 23 px
		// of height is 11 off the top and 12 off the bottom.
		assertEquals(new Rect(70, 36, 230, 163), box.getLineBoxRect());
		// the right edge's handle widens the box alone
		drag(box, 229, 99, 249, 99);
		// A 20 px pull widens the box by 20, 10 on each side, while the height stays put.
		assertEquals(new Rect(60, 36, 240, 163), box.getLineBoxRect());
	}

	@Test
	public void defaultFreeRatioKeepsBothMinimumSides()
	{
		LineBoxView box = new LineBoxView(showExample());
		// Laid out directly, since the view has no parent.
		box.layout(0, 0, 300, 200);
		draw(box);
		// the default 100x100 reference is below the minimum side: 2 corners of 40 and a centre of 60
		assertEquals(new Rect(80, 30, 220, 170), box.getLineBoxRect());
	}
}
