/*
 * Tracks the foreground activity for code that needs one but holds no reference of its own,
 * through lifecycle callbacks registered when the application starts.
 */
package com.lj.ljshell;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The application: keeps CurrentActivity pointing at the activity in front.
 */
public class LJApplication extends Application
{
	public static Activity CurrentActivity = null;
	/**
	 * The running application, set in onCreate().
	 */
	static LJApplication s_instance = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		s_instance = this;
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
		{
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState)
			{
				CurrentActivity = activity;
			}

			@Override
			public void onActivityStarted(Activity activity) { }

			@Override
			public void onActivityResumed(Activity activity)
			{
				CurrentActivity = activity;
			}

			@Override
			public void onActivityPaused(Activity activity) { }

			@Override
			public void onActivityStopped(Activity activity) { }

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

			@Override
			public void onActivityDestroyed(Activity activity)
			{
				// Only the tracked activity clears it, so destroying a background activity leaves
				// the front one in place. Once cleared, it stays null until another activity is
				// created or resumed.
				if (CurrentActivity == activity)
					CurrentActivity = null;
			}
		});
	}
}
