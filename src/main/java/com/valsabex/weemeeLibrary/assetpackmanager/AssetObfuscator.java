package com.valsabex.weemeeLibrary.assetpackmanager;

import android.content.Context;

/**
 * Holds the key with which TranslateOutputStream stores pack files and TranslateInputStream reads
 * them back. id(Context) must run before any pack file is written or read.
 */
public class AssetObfuscator
{
	private static int id;

	/**
	 * Sets the key from the application's package name; it stays within one byte.
	 */
	public static void id(Context context)
	{
		id = context.getPackageName().hashCode() & 0xFF;
	}

	public static int getId()
	{
		return id;
	}
}
