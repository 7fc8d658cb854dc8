package com.lj.ljshell.run;

import static com.lj.ljshell.CustomWidget.CenterSeek.CenterSeekBarTest.showExample;
import static com.lj.ljshell.CustomWidget.CenterSeek.CenterSeekBarTest.touch;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.lj.ljshell.CustomWidget.CenterSeek.CenterSeekBar;
import com.lj.ljshell.CustomWidget.ImageEditView.ImageEditView;
import com.lj.ljshell.CustomWidget.LineBox.LineBoxView;
import com.lj.ljshell.R;
import com.lj.ljshell.ljshell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Shows the custom widgets' example layout (res/layout/widgets_example.xml): holds the seek bar's
 * thumb at 6 so its bubble shows, shrinks the 4:3 crop box by its corner, saves the image view's
 * picture, and writes the screen before and after to target/screens/widgets-before.png and
 * widgets.png. Not part of the test suite: mvn test -Dtest=WidgetsRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsRun
{
	@Test
	public void show() throws Exception
	{
		Activity page = showExample();
		StartApp.screenshot(page.getWindow().getDecorView(), "widgets-before");

		CenterSeekBar seek = page.findViewById(R.id.widget_seek);
		seek.setOnSeekBarChangeListener(new CenterSeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(int index) { System.out.println("seek bar value: " + index); }
			public void onProgressIndicatorTouchDown() { System.out.println("seek bar thumb touched"); }
		});
		// The middle of the bar, at half the first child's height: the point the finger goes down
		// on.
		float cx = seek.getWidth() / 2f, cy = seek.getChildAt(0).getHeight() / 2f;
		touch(seek, MotionEvent.ACTION_DOWN, cx, cy);
		// 80 one-pixel moves and no ACTION_UP, so the finger is still down when the screen is
		// drawn.
		for (int dx = 1; dx <= 80; dx++)
			touch(seek, MotionEvent.ACTION_MOVE, cx + dx, cy);

		LineBoxView box = page.findViewById(R.id.widget_linebox);
		Rect r = box.getLineBoxRect();
		System.out.println("crop box before: " + r.toShortString());
		// Grabs the box 2 px inside its bottom-right corner.
		touch(box, MotionEvent.ACTION_DOWN, r.right - 2, r.bottom - 2);
		// Drags the corner 40 px left and 23 px up; the box printed afterwards shows what it kept.
		touch(box, MotionEvent.ACTION_MOVE, r.right - 42, r.bottom - 25);
		touch(box, MotionEvent.ACTION_UP, r.right - 42, r.bottom - 25);
		StartApp.runFor(1);

		ImageEditView image = page.findViewById(R.id.widget_image);
		// The app's tmp folder under the SD card path, made before the picture is saved.
		new File(ljshell.getSDCardPath(), ljshell.getAppDocRootName() + "/" + ljshell.getAppSchemeName() + "/tmp").mkdirs();
		// The whole area of the view.
		System.out.println("image view saved: " + image.saveImage(new Rect(0, 0, image.getWidth(), image.getHeight())));
		StartApp.screenshot(page.getWindow().getDecorView(), "widgets");
		System.out.println("crop box after: " + box.getLineBoxRect().toShortString());
	}
}
