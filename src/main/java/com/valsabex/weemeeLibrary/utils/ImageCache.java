package com.valsabex.weemeeLibrary.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.util.Log;

/**
 * A memory cache of bitmaps keyed by String, sized as a share of the app's memory. One cache is
 * kept per unique name and fragment manager, in a retained fragment, so it outlives a
 * configuration change of its activity.
 */
public class ImageCache
{
	private static final String TAG = "ImageCache";

	private LruCache<String, Bitmap> mMemoryCache;

	private ImageCache(ImageCacheParams cacheParams)
	{
		// Sizes are counted in kilobytes.
		mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize)
		{
			@Override
			protected int sizeOf(String key, Bitmap bitmap)
			{
				// For example, a 100x100 ARGB_8888 bitmap of 40000 bytes counts as 39. Bitmaps
				// under 1 KB count as 1, so every entry adds to the size.
				int kilobytes = Utils.getBitmapSize(bitmap) / 1024;
				return kilobytes == 0 ? 1 : kilobytes;
			}
		};
	}

	/**
	 * The cache of the given parameters' unique name held by the fragment manager, made on the
	 * first call.
	 */
	public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams cacheParams)
	{
		// The tag includes the unique name, so caches of different names stay apart. The same name
		// in the same manager always gives the same cache.
		RetainFragment retainFragment = findOrCreateRetainFragment(fragmentManager, TAG + cacheParams.uniqueName);
		ImageCache imageCache = retainFragment.getImageCache();
		// Null only for a new retain fragment. A retained one keeps its cache across a
		// configuration change.
		if (imageCache == null)
		{
			imageCache = new ImageCache(cacheParams);
			retainFragment.setImageCache(imageCache);
		}
		return imageCache;
	}

	/**
	 * Adds the bitmap under the key, replacing what the key held.
	 */
	public void addBitmapToCache(String key, Bitmap bitmap)
	{
		// A null key or bitmap is ignored, as LruCache.put rejects nulls.
		if (key == null || bitmap == null)
		{
			return;
		}
		mMemoryCache.put(key, bitmap);
	}

	public Bitmap getBitmapFromMemCache(String key)
	{
		if (key == null)
		{
			return null;
		}
		return mMemoryCache.get(key);
	}

	public void clearCache()
	{
		mMemoryCache.evictAll();
		Log.d(TAG, "Memory cache cleared");
	}

	/**
	 * @return the size of the bitmaps held, in kilobytes
	 */
	public int getMemCacheSize()
	{
		return mMemoryCache.size();
	}

	/**
	 * Drops the least recently used bitmaps until at most half of the current size is left.
	 */
	public void trimHalfMemCache()
	{
		// For example, 4000 KB held is trimmed to 2000 KB, least recently used bitmaps first.
		mMemoryCache.trimToSize(mMemoryCache.size() / 2);
	}

	/**
	 * Drops every bitmap whose key contains the pattern.
	 */
	public void deleteValueWithStringPattern(String pattern)
	{
		// This loops over a snapshot copy, so removing entries inside the loop is allowed. An
		// empty pattern matches, and removes, every key.
		for (String key : mMemoryCache.snapshot().keySet())
		{
			if (key.contains(pattern))
			{
				mMemoryCache.remove(key);
			}
		}
	}

	/**
	 * The settings of a cache.
	 */
	public static class ImageCacheParams
	{
		public String uniqueName;
		/**
		 * 5120 KB when setMemCacheSizePercent is not called.
		 */
		public int memCacheSize = 1024 * 5; // 5MB, in kilobytes
		// This cache keeps no copy on disk: the two settings callers give for one have no effect.
		public boolean diskCacheEnabled = false;
		public Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

		public ImageCacheParams(Context context, String uniqueName)
		{
			this.uniqueName = uniqueName;
		}

		/**
		 * Sets the memory cache to a share of the most memory the app may use.
		 *
		 * @param percent between 0.05 and 0.8
		 */
		public void setMemCacheSizePercent(Context context, float percent)
		{
			if (percent < 0.05f || percent > 0.8f)
			{
				throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.05 and 0.8 (inclusive)");
			}
			// For example, with a 64 MB maximum and 0.25, this gives 16384 KB.
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	private static RetainFragment findOrCreateRetainFragment(FragmentManager fm, String tag)
	{
		RetainFragment retainFragment = (RetainFragment) fm.findFragmentByTag(tag);
		if (retainFragment == null)
		{
			retainFragment = new RetainFragment();
			// Allowing state loss lets this run after the activity has saved its state. Only the
			// in-memory cache is at stake.
			fm.beginTransaction().add(retainFragment, tag).commitAllowingStateLoss();
		}
		return retainFragment;
	}

	/**
	 * A fragment without a view, retained across configuration changes, that holds a cache.
	 */
	public static class RetainFragment extends Fragment
	{
		private ImageCache mImageCache;

		public RetainFragment()
		{
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Keeps this instance, and so its cache, when the activity is recreated.
			setRetainInstance(true);
		}

		public void setImageCache(ImageCache imageCache)
		{
			mImageCache = imageCache;
		}

		public ImageCache getImageCache()
		{
			return mImageCache;
		}
	}
}
