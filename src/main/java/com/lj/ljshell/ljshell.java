package com.lj.ljshell;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.widget.FrameLayout;

import com.lj.ljshell.Common.ContentViewManager;
import com.lj.ljshell.Common.ljBeeSoundManager;
import com.lj.ljshell.Common.ljGlobalScreenOrientation;
import com.lj.ljshell.FilePicker.FileRadarManager;
import com.lj.ljshell.system.SystemPermission;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The start page. The engine's GL view would fill it; native views lie over it in
 * ContentViewManager's overlay.
 */
public class ljshell extends Activity
{
	/**
	 * The live page, for the static helpers; null before onCreate and after this page's own
	 * onDestroy.
	 */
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

		// The file index: scans external storage, keeps its database under the app's doc root.
		FileRadarManager.setRootPath(getSDCardPath(), getSDCardPath() + "/" + getAppDocRootName() + "/filedb");
		FileRadarManager.initialize(getApplication());
		FileRadarManager.getInstance().start();

		// Push notifications
		startService(new Intent(this, LJShellService.class));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Posted: at start the service registers its receiver only after this first resume.
		getWindow().getDecorView().post(new Runnable()
		{
			@Override
			public void run()
			{
				sendServiceCmd("ForeGround");
			}
		});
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
		// setPackage keeps the broadcast inside this app. The permission further limits it to
		// receivers holding com.lj.ljshell.internal.receiver.
		sendBroadcast(intent, "com.lj.ljshell.internal.receiver");
	}

	// Android's permission dialog has returned: answers the engine's require (request code = authName)
	// in RequirePermission's form, one result per key. Code 0 (requestAllPermission) answers no require.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 0)
			return;

		// An interrupted request hands over empty arrays: nothing was granted.
		boolean bAllGranted = permissions.length > 0;
		JSONObject retObj = new JSONObject();
		JSONArray detailArray = new JSONArray();
		try
		{
			for (int i = 0; i < permissions.length; ++i)
			{
				// When grantResults is shorter than permissions, the permissions without a result
				// count as denied.
				boolean bGranted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
				bAllGranted = bAllGranted && bGranted;
				JSONObject detailItem = new JSONObject();
				detailItem.put("permissionkey", SystemPermission.convertSysPermissionToLocalPermission(permissions[i]));
				detailItem.put("result", bGranted);
				detailArray.put(detailItem);
			}
			// authname echoes the request code, so the engine can match this answer to its
			// require.
			retObj.put("authname", requestCode);
			retObj.put("permission", bAllGranted);
			retObj.put("detail", detailArray);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Sent even when building the JSON failed; it then holds only what was put before the
		// failure.
		SystemPermission.RequirePermission.returnRequireValue(requestCode, retObj.toString());
	}

	@Override
	protected void onDestroy()
	{
		// A newer page may already have replaced thisPage, so it is cleared only while it is still
		// this one.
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
		// getRotation gives 0..3 for ROTATION_0..ROTATION_270; for example, 3 times 90 gives 270.
		return thisPage.getWindowManager().getDefaultDisplay().getRotation() * 90;
	}

	public static void setClassShowDevice(boolean bShow)
	{
		// Static, so the setting outlives this page and holds for any later one.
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
