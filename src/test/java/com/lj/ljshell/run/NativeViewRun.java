/*
 * Builds a small form of native views over a running ljshell through ljNativeViewMgr's static
 * calls: a layout holding a text, an input, a button and an image. Each view is placed by a parent
 * id and a pixel rectangle and styled with JSON. The run then types into the input and clicks the
 * button, so the engine calls can be printed and the screen saved. Calls are cleared after
 * start-up, so only those from this form are printed.
 */
package com.lj.ljshell.run;

import android.widget.EditText;

import com.lj.ljshell.ljshell;
import com.lj.ljshell.ljshellTest;
import com.lj.nativeview.ljNativeViewMgr;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The engine lays out native views over its GL view through ljNativeViewMgr: a layout holding a
 * label, a button, an input and an image. The run types into the input, clicks the button, prints
 * what the engine received and writes target/screens/nativeview.png.
 * mvn -B -q test -Dtest=NativeViewRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-mdpi")
public class NativeViewRun
{
	/**
	 * JSON fragment spliced into the text and button settings. Colours are written as "r,g,b".
	 */
	static final String LOOK = "\"fontsize\":24,\"textcolor\":\"255,255,255\",\"backgroundcolor\":\"40,90,160\"";

	/**
	 * The id returned by create is needed for the info and visibility calls and is returned, so
	 * later views can name it as their parent. An empty parent makes a top-level view.
	 */
	static String show(String strParent, int nType, int x, int y, int w, int h, String strJson)
	{
		String id = ljNativeViewMgr.createNativeViewFromType(strParent, nType, x, y, w, h);
		ljNativeViewMgr.setNativeViewInfo(id, strJson);
		ljNativeViewMgr.seNativeViewVisible(id, 255);
		System.out.println("engine made " + id);
		return id;
	}

	@Test
	public void nativeViews() throws Exception
	{
		ljshell page = ljshellTest.start();
		Cocos2dxHelper.clearCalls();
		// The layout is 560x300 at (40, 30), which fits inside the 640x360 dp mdpi screen set in
		// Config.
		String layout = show("", ljNativeViewMgr.NATIVEVIEW_TYPE_LAYOUT, 40, 30, 560, 300, "{\"backgroundcolor\":\"230,230,210\"}");
		show(layout, ljNativeViewMgr.NATIVEVIEW_TYPE_TEXT, 20, 20, 300, 50, "{\"text\":\"请输入你的名字\"," + LOOK + "}");
		String input = show(layout, ljNativeViewMgr.NATIVEVIEW_TYPE_INPUT, 20, 90, 300, 60,
				"{\"text\":\"\",\"fontsize\":26,\"textcolor\":\"0,0,0\",\"backgroundcolor\":\"255,255,255\"}");
		String button = show(layout, ljNativeViewMgr.NATIVEVIEW_TYPE_BUTTON, 20, 190, 200, 70, "{\"text\":\"确定\"," + LOOK
				+ ",\"normalimage\":\"assets/nativeview/placeholder.png\",\"clickimage\":\"\",\"disableimage\":\"\"}");
		show(layout, ljNativeViewMgr.NATIVEVIEW_TYPE_IMAGE, 360, 40, 160, 160, "{\"image\":\"assets/nativeview/placeholder.png\"}");
		// One second of looper time so the views are laid out before the test types and clicks.
		StartApp.runFor(1);

		((EditText) ljNativeViewMgr.getNativeViewFromID(input).getView()).getText().append("小明");
		((android.view.ViewGroup) ljNativeViewMgr.getNativeViewFromID(button).getView()).getChildAt(0).performClick();
		// Lets the click's posted work reach the engine before the calls are printed.
		StartApp.runFor(1);
		StartApp.printEngineCalls();
		StartApp.screenshot(page.getWindow().getDecorView(), "nativeview");
	}
}
