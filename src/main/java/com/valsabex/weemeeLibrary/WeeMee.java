package com.valsabex.weemeeLibrary;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps the application Context for code that has no Context of its own.
 */
public class WeeMee extends Application
{
	private static Context appContext;

	@Override
	public void onCreate()
	{
		super.onCreate();
		appContext = getApplicationContext();
	}

	public static Context getAppContext()
	{
		return appContext;
	}
}
