// Stand-in for Google Analytics v2's Tracker, which no registry here serves: each call only logs a line.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker
{
	private static final String TAG = "Tracker";

	public void sendEvent(String category, String action, String label, Long value)
	{
		Log.d(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
	}

	public void trackEvent(String category, String action, String label, Long value)
	{
		sendEvent(category, action, label, value);
	}

	public void trackView(String screen)
	{
		Log.d(TAG, "view " + screen);
	}

	public void trackTiming(String category, long intervalInMilliseconds, String name, String label)
	{
		Log.d(TAG, "timing " + category + "/" + name + "/" + label + " " + intervalInMilliseconds + " ms");
	}

	public void sendTransaction(Transaction transaction)
	{
		Log.d(TAG, "transaction " + transaction);
	}
}
