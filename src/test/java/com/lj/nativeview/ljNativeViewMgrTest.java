/*
 * Drives ljNativeViewMgr through its static calls as the engine does, idles the main looper so the
 * queued view work runs, then checks the resulting Android views and the calls recorded by
 * Cocos2dxHelper. Each test builds views with make(), which creates a view from a numeric type and
 * a fixed frame, applies optional JSON, sets alpha 255 and idles. A child is made by passing its
 * layout's view ID as the parent. start() resets the shell and the recorded calls before each
 * test, so each call list holds only what that test caused.
 */
package com.lj.nativeview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lj.ljshell.Common.ContentViewManager;
import com.lj.ljshell.ljshellTest;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's side: ljNativeViewMgr's static calls, then the main looper idled. */
@RunWith(RobolectricTestRunner.class)
public class ljNativeViewMgrTest
{
	/**
	 * Has no braces, so callers splice it into a larger object after a comma; the label test reads
	 * these values back as a text size of 30 and as Color.rgb of each triple.
	 */
	static final String LOOK = "\"fontsize\":30,\"textcolor\":\"255,255,0\",\"backgroundcolor\":\"0,0,128\"";

	@Before
	public void start()
	{
		ljshellTest.start();
		Cocos2dxHelper.clearCalls();
	}

	static void idle()
	{
		// Runs the work the manager queued on the main looper; the tests read views only after
		// this.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ljNativeView make(String strParent, int nType, String strJson)
	{
		// An empty parent string puts the view straight on the content root, as the button test
		// checks; otherwise the parent is a layout's view ID.
		String id = ljNativeViewMgr.createNativeViewFromType(strParent, nType, 10, 20, 200, 60);
		if (strJson != null)
			ljNativeViewMgr.setNativeViewInfo(id, strJson);
		// A new view starts GONE, as alphaZeroHidesAndPositiveShows shows, so alpha 255 is needed
		// before any test can find it shown.
		ljNativeViewMgr.seNativeViewVisible(id, 255);
		idle();
		// Returns null once the view has been freed, as the free test checks.
		return ljNativeViewMgr.getNativeViewFromID(id);
	}

	static ViewGroup root()
	{
		return ContentViewManager.getInstance().getRoot();
	}

	@Test
	public void buttonShownAndClickedAnswersTheEngine()
	{
		// The button's view is a ViewGroup, and the click goes to its first child rather than to
		// the group.
		ljNativeView btn = make("", 4, "{\"text\":\"确定\"," + LOOK + ",\"normalimage\":\"\",\"clickimage\":\"\",\"disableimage\":\"\"}");
		assertSame(root(), btn.getView().getParent());
		assertEquals(View.VISIBLE, btn.getView().getVisibility());
		((ViewGroup) btn.getView()).getChildAt(0).performClick();
		assertTrue(btn.getViewID().matches("button_\\d+"));
		// Exactly one call reaches the engine, carrying only the view's ID as JSON; start()
		// cleared every earlier call.
		assertEquals("[400 0 0 0 {\"id\":\"" + btn.getViewID() + "\"}]", Cocos2dxHelper.getCalls().toString());
	}

	@Test
	public void labelInsideLayoutShowsTextSizeAndColour()
	{
		// Type 200 gives a ViewGroup that later views can name as their parent by its ID.
		ljNativeView group = make("", 200, "{\"backgroundcolor\":\"0,128,0\"}");
		ljNativeView label = make(group.getViewID(), 1, "{\"text\":\"你好\"," + LOOK + "}");
		TextView tv = (TextView) label.getView();
		assertSame(root(), group.getView().getParent());
		assertSame(group.getView(), tv.getParent());
		assertEquals(Color.rgb(0, 128, 0), ((ColorDrawable) group.getView().getBackground()).getColor());
		assertEquals("你好", tv.getText().toString());
		assertEquals(30f, tv.getTextSize(), 0);
		assertEquals(Color.rgb(255, 255, 0), tv.getCurrentTextColor());
		assertEquals(Color.rgb(0, 0, 128), ((ColorDrawable) tv.getBackground()).getColor());
	}

	@Test
	public void imageShowsTheAssetsBitmap()
	{
		// The asset path keeps its assets/ prefix; the centre and corner pixels differ, so both
		// checks together show that the file's own pixels were decoded.
		ljNativeView img = make("", 20, "{\"image\":\"assets/nativeview/placeholder.png\"}");
		Bitmap shown = ((BitmapDrawable) ((ImageView) img.getView()).getDrawable()).getBitmap();
		assertEquals(48, shown.getWidth());
		assertEquals(Color.rgb(240, 140, 30), shown.getPixel(24, 24));
		assertEquals(Color.rgb(220, 220, 220), shown.getPixel(0, 0));
	}

	@Test
	public void typedTextReachesTheEngine()
	{
		ljNativeView input = make("", 10, "{\"text\":\"ab\"," + LOOK + "}");
		EditText edit = (EditText) input.getView();
		assertEquals("ab", edit.getText().toString());
		// No idle follows the append and the report is checked at once, so it is sent
		// synchronously from the text change.
		edit.getText().append("c");
		// the engine's own text is not handed back; the typed text is
		assertEquals("[400 0 0 0 {\"id\":\"" + input.getViewID() + "\",\"text\":\"abc\"}]", Cocos2dxHelper.getCalls().toString());
	}

	@Test
	public void moveChangesPositionAndSize()
	{
		ljNativeView label = make("", 1, null);
		// Moves away from make()'s 10,20 200x60 frame, so the check proves that both position and
		// size changed.
		ljNativeViewMgr.moveNativeView(label.getViewID(), 30, 40, 100, 50);
		idle();
		View v = label.getView();
		// One string compare shows all four values together in a failure message.
		assertEquals("30,40 100x50", v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight());
	}

	@Test
	public void alphaZeroHidesAndPositiveShows()
	{
		// Created without seNativeViewVisible, so it starts GONE.
		String id = ljNativeViewMgr.createNativeViewFromType("", 20, 0, 0, 10, 10);
		idle();
		View v = ljNativeViewMgr.getNativeViewFromID(id).getView();
		assertEquals(View.GONE, v.getVisibility());
		// 51 of 255 is 0.2: alpha is scaled into View.setAlpha's 0 to 1 range, and a positive
		// value shows the view.
		ljNativeViewMgr.seNativeViewVisible(id, 51);
		idle();
		assertEquals(View.VISIBLE, v.getVisibility());
		assertEquals(0.2f, v.getAlpha(), 0.001);
		// Alpha 0 hides with GONE rather than with an alpha of zero, so the view also takes no
		// layout space.
		ljNativeViewMgr.seNativeViewVisible(id, 0);
		idle();
		assertEquals(View.GONE, v.getVisibility());
	}

	@Test
	public void freeRemovesTheViewFromItsParentOrTheOverlay()
	{
		ljNativeView group = make("", 200, null);
		ljNativeView child = make(group.getViewID(), 10, null);
		// freeNativeView answers true at once, before the queued removal runs on idle.
		assertTrue(ljNativeViewMgr.freeNativeView(child.getViewID()));
		idle();
		// Freeing clears the wrapper's view reference and detaches the view from the layout it was
		// made in.
		assertNull(child.getView());
		assertEquals(0, ((ViewGroup) group.getView()).getChildCount());
		// Kept before freeing, since getView() is null afterwards.
		View groupView = group.getView();
		assertTrue(ljNativeViewMgr.freeNativeView(group.getViewID()));
		idle();
		assertEquals(-1, root().indexOfChild(groupView));
		// A freed ID is no longer found by lookup.
		assertNull(ljNativeViewMgr.getNativeViewFromID(group.getViewID()));
	}

	@Test
	public void freeingTheLayoutBeforeItsChild()
	{
		ljNativeView group = make("", 200, null);
		ljNativeView child = make(group.getViewID(), 1, null);
		View groupView = group.getView();
		// Both frees are queued before a single idle, so the child's removal runs after its parent
		// is gone; the test checks that the child is still cleared and the layout detached.
		assertTrue(ljNativeViewMgr.freeNativeView(group.getViewID()));
		assertTrue(ljNativeViewMgr.freeNativeView(child.getViewID()));
		idle();
		assertNull(child.getView());
		assertEquals(-1, root().indexOfChild(groupView));
	}

	@Test
	public void badParamsLeaveTheViewAsItWas()
	{
		ljNativeView label = make("", 1, "{\"text\":\"好\"," + LOOK + "}");
		// Truncated JSON, then valid JSON with a two-part colour: both are expected to be dropped
		// whole, so even the valid text and font size of the second call do not take effect.
		ljNativeViewMgr.setNativeViewInfo(label.getViewID(), "{\"text\":");
		ljNativeViewMgr.setNativeViewInfo(label.getViewID(), "{\"text\":\"x\",\"fontsize\":9,\"textcolor\":\"1,2\",\"backgroundcolor\":\"0,0,0\"}");
		idle();
		TextView tv = (TextView) label.getView();
		assertEquals("好", tv.getText().toString());
		assertEquals(30f, tv.getTextSize(), 0);
	}
}
