/*
 * Checks how SystemPermission answers the engine. setUp starts ljshell with the camera and
 * microphone granted and SMS denied, then clears the recorded calls, so each test sees only its
 * own answers. answer asserts exactly one call of type 4000, returns its param1 and text, and
 * clears again. The tests cover per-key query results, require answering at once when nothing
 * needs asking, require answered after the dialog through ljshell, the maker lookup under a
 * Turkish locale, and the settings pages it opens.
 */
package com.lj.ljshell.system;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.lj.ljshell.ljshell;
import com.lj.ljshell.ljshellTest;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SystemPermissionTest
{
	private ljshell m_page;

	@Before
	public void setUp()
	{
		m_page = ljshellTest.start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		// SMS is denied, so any require naming send_sms must go through the Android dialog.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.SEND_SMS);
		Cocos2dxHelper.clearCalls();
	}

	private static String answer()
	{
		// Returns the code given to require as param1 followed by the JSON, for example "5 {...}".
		assertEquals(1, Cocos2dxHelper.getCalls().size());
		Cocos2dxHelper.Call call = Cocos2dxHelper.getCalls().get(0);
		assertEquals(4000, call.type);
		Cocos2dxHelper.clearCalls();
		return call.param1 + " " + call.text;
	}

	@Test
	public void queryAnswersEachKey()
	{
		// Keys come back in query order, and an unknown key answers false rather than being
		// dropped.
		assertEquals("{\"camera\":true,\"record_audio\":true,\"send_sms\":false,\"nosuch\":false}",
				SystemPermission.QueryPermission.query("{\"query\":[\"camera\",\"record_audio\",\"send_sms\",\"nosuch\"]}"));
		// Input that does not parse gives an empty object.
		assertEquals("{}", SystemPermission.QueryPermission.query("not json"));
	}

	@Test
	public void requireAnswersAtOnceWhenItCan()
	{
		// Truncated JSON is still answered at once under its code, with permission false and an
		// empty detail.
		SystemPermission.RequirePermission.require(5, "{\"require\":");
		assertEquals("5 {\"authname\":5,\"permission\":false,\"detail\":[]}", answer());
		// An unknown key makes the whole answer false even though the camera is granted, and no
		// dialog is opened for it.
		SystemPermission.RequirePermission.require(6, "{\"require\":[{\"permissionkey\":\"camera\"},{\"permissionkey\":\"nosuch\"}]}");
		assertEquals("6 {\"authname\":6,\"permission\":false,\"detail\":[{\"permissionkey\":\"camera\",\"result\":false},"
				+ "{\"permissionkey\":\"nosuch\",\"result\":false}]}", answer());
		// An empty list counts as fully granted.
		SystemPermission.RequirePermission.require(7, "{\"require\":[]}");
		assertEquals("7 {\"authname\":7,\"permission\":true,\"detail\":[]}", answer());
		SystemPermission.RequirePermission.require(8, "{\"require\":[{\"permissionkey\":\"camera\"},{\"permissionkey\":\"record_audio\"}]}");
		assertEquals("8 {\"authname\":8,\"permission\":true,\"detail\":[{\"permissionkey\":\"camera\",\"result\":true},"
				+ "{\"permissionkey\":\"record_audio\",\"result\":true}]}", answer());
		// None of the four requires above asked Android.
		assertNull(shadowOf(m_page).getLastRequestedPermission());
	}

	/** A missing grant asks Android; the dialog's result reaches the engine through ljshell. */
	@Test
	public void requireThatAsksIsAnsweredAfterTheDialog()
	{
		SystemPermission.RequirePermission.require(9, "{\"require\":[{\"permissionkey\":\"camera\"},{\"permissionkey\":\"send_sms\"}]}");
		// Nothing reaches the engine until the dialog result arrives.
		assertTrue(Cocos2dxHelper.getCalls().isEmpty());
		ShadowActivity.PermissionsRequest request = shadowOf(m_page).getLastRequestedPermission();
		// The request code equals the code given to require, which is how the result is matched
		// back to it.
		assertEquals(9, request.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.SEND_SMS}, request.requestedPermissions);

		// the user allows camera and refuses SMS in the dialog
		m_page.onRequestPermissionsResult(9, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
		assertEquals("9 {\"authname\":9,\"permission\":false,\"detail\":[{\"permissionkey\":\"camera\",\"result\":true},"
				+ "{\"permissionkey\":\"send_sms\",\"result\":false}]}", answer());
		// The same code answered twice gives two answers, each built from the results passed in.
		m_page.onRequestPermissionsResult(9, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		assertEquals("9 {\"authname\":9,\"permission\":true,\"detail\":[{\"permissionkey\":\"camera\",\"result\":true},"
				+ "{\"permissionkey\":\"send_sms\",\"result\":true}]}", answer());
		// an interrupted dialog hands back nothing: refused
		m_page.onRequestPermissionsResult(9, new String[0], new int[0]);
		assertEquals("9 {\"authname\":9,\"permission\":false,\"detail\":[]}", answer());

		// requestAllPermission's code 0 answers no require
		SystemPermission.RequirePermission.requestAllPermission();
		request = shadowOf(m_page).getLastRequestedPermission();
		assertEquals(0, request.requestCode);
		// A new int array holds zeros, and PERMISSION_GRANTED is 0, so everything counts as
		// granted, yet code 0 still sends nothing to the engine.
		m_page.onRequestPermissionsResult(0, request.requestedPermissions, new int[request.requestedPermissions.length]);
		assertTrue(Cocos2dxHelper.getCalls().isEmpty());
	}

	/** Turkish upper-cases "i" to a dotted "İ"; the maker must still be found. */
	@Test
	public void manufacturerInTurkish()
	{
		Locale locale = Locale.getDefault();
		// The default locale is restored in finally, so later tests do not run in Turkish.
		Locale.setDefault(new Locale("tr", "TR"));
		try
		{
			ShadowBuild.setManufacturer("Xiaomi");
			assertEquals(SystemParam.MANUFACTURE_XIAOMI, new SystemParam().getManufacture());
		}
		finally
		{
			Locale.setDefault(locale);
		}
	}

	@Test
	public void settingsPages()
	{
		SystemPermission.PermissionPage.gotoPage();
		// gotoPage opens the general settings screen.
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(m_page).getNextStartedActivity().getAction());
		SystemPermission.PermissionPage.gotoSystemNotificationPage();
		Intent details = shadowOf(m_page).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		// The notification page opens this app's details screen, addressed by a package: URI.
		assertEquals("package:com.lj.ljshell", details.getDataString());
	}
}
