package com.valsabex.weemeeLibrary.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.valsabex.weemeeLibrary.R;

import java.io.File;

/**
 * Static helpers shared by the editor, the viewers and the store: where saved WeeMees live, the
 * size of the asset art, the density folder of the pack server and SDK checks.
 */
public class Utils
{
	/**
	 * Folder of the saved WeeMees (name.png, name.avatar, .thumbs/, .backup/). It ends with a
	 * separator, as callers append file names straight to it.
	 */
	public static final String AVATAR_IMAGE_FILE_DIR = Environment.getExternalStorageDirectory()
			+ File.separator + "WeeMee" + File.separator;

	// Set by the first call with a context; AssetManager then asks with null.
	private static int assetYOffset = 0;

	/**
	 * The pixel width the asset art was made for, as text.
	 */
	public static String getResolutionPrefixFromRes(Context context)
	{
		return context.getResources().getString(R.string.asset_resolution);
	}

	/**
	 * The vertical offset of every asset image but the backdrop. The call with an activity reads
	 * it from the resources and keeps it; a later call with null returns the kept value.
	 */
	public static int getAssetYOffset(Context context)
	{
		if (context != null)
		{
			assetYOffset = context.getResources().getInteger(R.integer.asset_y_offset);
		}
		return assetYOffset;
	}

	public static boolean checkStorageWritable()
	{
		// A read-only mount gives false here.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The app's cache folder on external storage, or its internal one when there is none.
	 */
	public static File getExternalCacheDir(Context context)
	{
		// Null when external storage is not available.
		File dir = context.getExternalCacheDir();
		if (dir == null)
		{
			dir = context.getCacheDir();
		}
		return dir;
	}

	/**
	 * The density folder of the pack server to download packs from. It follows
	 * AssetPackDownload.getAssetManifestURL, so packs match the default closet.
	 */
	public static String getResolutionPrefix(Context context)
	{
		String densityPrefix = "hdpi";
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		Configuration configuration = context.getResources().getConfiguration();

		// Only screens of normal size or smaller choose by density. Large and extra-large screens
		// always get "hdpi".
		if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL)
		{
			switch (metrics.densityDpi)
			{
			case DisplayMetrics.DENSITY_LOW:
				densityPrefix = "ldpi";
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				densityPrefix = "mdpi";
				break;
			// Any density but low or medium, including extra-high, gets "hdpi".
			default:
				densityPrefix = "hdpi";
				break;
			}
		}
		return densityPrefix;
	}

	public static boolean hasJellyBean()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * The action bar came with Honeycomb.
	 */
	public static boolean hasActionBar()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * The width of a saved WeeMee when its backdrop's size is unknown: the width of the art.
	 */
	public static int getAssetsWidth(Activity activity)
	{
		// asset_resolution must be plain digits, or this throws NumberFormatException.
		return Integer.parseInt(getResolutionPrefixFromRes(activity));
	}

	public static int getAssetsHeight(Activity activity)
	{
		return activity.getResources().getInteger(R.integer.asset_height);
	}

	/**
	 * Size of a bitmap in bytes; 0 for null.
	 */
	public static int getBitmapSize(Bitmap bitmap)
	{
		if (bitmap == null)
		{
			return 0;
		}
		// For example, 100x100 ARGB_8888 gives 400 row bytes × 100 = 40000. Row padding can make
		// this larger than width × height × 4.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}
}
