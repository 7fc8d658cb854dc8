/*
 * Walks one permission request through a running ljshell. require with code 12 makes the page ask
 * Android. The test then grants only the camera, reads each asked permission's state back as the
 * dialog's result array and hands it to onRequestPermissionsResult. Engine calls are printed and
 * cleared after each step. A final query shows the states as the engine would see them.
 */
package com.lj.ljshell.run;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.lj.ljshell.ljshell;
import com.lj.ljshell.ljshellTest;
import com.lj.ljshell.system.SystemPermission;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The engine requires camera and microphone; Android's dialog opens; the user allows the camera
 * and refuses the microphone; the answer reaches the engine. mvn -B -q test -Dtest=PermissionRun
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionRun
{
	@Test
	public void run()
	{
		ljshell page = ljshellTest.start();
		Cocos2dxHelper.clearCalls();
		// Code 12 comes back as the request code printed below.
		SystemPermission.RequirePermission.require(12,
				"{\"require\":[{\"permissionkey\":\"camera\"},{\"permissionkey\":\"record_audio\"}]}");
		ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
		System.out.println("Android asked for " + String.join(", ", request.requestedPermissions)
				+ " with request code " + request.requestCode);
		printEngineCalls();

		shadowOf(page.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Results follow the order of requestedPermissions: GRANTED for the camera, DENIED for the
		// microphone that was never granted.
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++)
			results[i] = page.checkSelfPermission(request.requestedPermissions[i]);
		page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		System.out.println("the user allowed the camera and refused the microphone");
		printEngineCalls();
		System.out.println("query now: " + SystemPermission.QueryPermission.query("{\"query\":[\"camera\",\"record_audio\"]}"));
	}

	/**
	 * Clears after printing, so the next print shows only calls made since.
	 */
	static void printEngineCalls()
	{
		StartApp.printEngineCalls();
		Cocos2dxHelper.clearCalls();
	}
}
