package com.valsabex.weemeeLibrary.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.valsabex.weemeeLibrary.assetpackmanager.AssetObfuscator;
import com.valsabex.weemeeLibrary.assetpackmanager.AssetPackDownload;

/**
 * Launcher: makes sure the default closet is on the device, then opens the home screen. The
 * download task shows its own progress, server-down and no-space dialogs and calls back here; a
 * screen recreated while it runs takes the running task over.
 */
public class SplashScreen extends Activity
{
	private static final String TAG = "SplashScreen";
	
	private AssetPackDownload download;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Pack files are stored translated with this key, so it is set before any is written or read.
		AssetObfuscator.id(this);
		
		download = (AssetPackDownload) getLastNonConfigurationInstance();
		if (download == null)
		{
			download = new AssetPackDownload(this);
			download.execute();
		}
		else
		{
			download.setActivity(this);
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return download;
	}
	
	public void onAssetDownloadCompleted()
	{
		Log.d(TAG, "Closet ready, opening the home screen");
		startActivity(new Intent(this, HomeActivity.class));
		finish();
	}
	
	/**
	 * The task has left its server-down or no-space dialog with the user; its OK finishes this screen.
	 */
	public void onAssetDownloadFailure()
	{
		Log.d(TAG, "Closet download failed");
	}
}
