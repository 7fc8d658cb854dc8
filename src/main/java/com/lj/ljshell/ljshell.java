package com.lj.ljshell;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.widget.FrameLayout;

import com.lj.ljshell.Common.ContentViewManager;
import com.lj.ljshell.Common.ljBeeSoundManager;
import com.lj.ljshell.Common.ljGlobalScreenOrientation;

/**
 * The start page. The engine's GL view would fill it; native views lie over it in
 * ContentViewManager's overlay.
 */
public class ljshell extends Activity
{
	public static ljshell thisPage = null;

	// Page modes the engine sets; false until it does.
	private static boolean s_bClassShowDevice = false;
	private static boolean s_bClassShowCamera = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		thisPage = this;

		FrameLayout gameView = new FrameLayout(this);
		gameView.setBackgroundColor(Color.BLACK);
		setContentView(gameView);

		ContentViewManager.getInstance().init(this);
		ljGlobalScreenOrientation.getInstance().init(this);
		ljBeeSoundManager.getInstance().init(this);
		startService(new Intent(this, LJShellService.class));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		sendServiceCmd("ForeGround");
	}

	@Override
	protected void onPause()
	{
		sendServiceCmd("BackGround");
		super.onPause();
	}

	/** Tells LJShellService's receiver a command (only this app may send it). */
	private void sendServiceCmd(String cmd)
	{
		Intent intent = new Intent("com.lj.ljshell.SERVICERECEIVER").putExtra("cmd", cmd).setPackage(getPackageName());
		sendBroadcast(intent, "com.lj.ljshell.internal.receiver");
	}

	@Override
	protected void onDestroy()
	{
		if (thisPage == this)
			thisPage = null;
		super.onDestroy();
	}

	public static String getAppDocRootName()
	{
		return LJApplication.s_instance.getString(R.string.app_doc_root);
	}

	public static String getAppSchemeName()
	{
		return LJApplication.s_instance.getString(R.string.app_scheme);
	}

	public static String getSDCardPath()
	{
		return Environment.getExternalStorageDirectory().getPath();
	}

	/** The page's display rotation in degrees: 0, 90, 180 or 270. */
	public static int getLandScape()
	{
		if (thisPage == null)
			return 0;
		return thisPage.getWindowManager().getDefaultDisplay().getRotation() * 90;
	}

	public static void setClassShowDevice(boolean bShow)
	{
		s_bClassShowDevice = bShow;
	}

	public static void setClassShowCamera(boolean bShow)
	{
		s_bClassShowCamera = bShow;
	}

	public boolean isClassShowDevice()
	{
		return s_bClassShowDevice;
	}

	public boolean isClassShowCamera()
	{
		return s_bClassShowCamera;
	}
}
