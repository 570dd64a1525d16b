// Stand-in for Google Analytics v2's EasyTracker, which no registry here serves: each call only logs a line.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker
{
	private static final String TAG = "EasyTracker";
	private static final EasyTracker INSTANCE = new EasyTracker();
	private static final Tracker TRACKER = new Tracker();

	public static EasyTracker getInstance()
	{
		return INSTANCE;
	}

	public static Tracker getTracker()
	{
		return TRACKER;
	}

	public void setContext(Context context)
	{
		Log.d(TAG, "setContext " + context.getClass().getSimpleName());
	}

	public void activityStart(Activity activity)
	{
		Log.d(TAG, "activityStart " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity)
	{
		Log.d(TAG, "activityStop " + activity.getClass().getSimpleName());
	}
}
