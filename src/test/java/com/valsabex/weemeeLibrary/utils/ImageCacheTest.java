/*
 * Tests ImageCache's memory cache under Robolectric: replacing a key, deleting keys by pattern,
 * trimming to the recently used half and clearing, and that a cache got through an activity's
 * fragment manager outlives the activity's recreation and is kept per name.
 */
package com.valsabex.weemeeLibrary.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest
{
	private static Bitmap bitmap()
	{
		// 50 × 50 × 4 bytes = 10,000 bytes, which counts as 9 KB, so every size asserted below is
		// a multiple of 9.
		return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888); // 9 KB in the cache
	}

	private static ImageCache cache(FragmentActivity activity, String name)
	{
		ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(activity, name);
		params.setMemCacheSizePercent(activity, 0.05f);
		return ImageCache.getInstance(activity.getSupportFragmentManager(), params);
	}

	@Test
	public void trimKeepsTheRecentHalfAndPatternDeleteDropsOnlyMatchingKeys()
	{
		ImageCache cache = cache(Robolectric.setupActivity(FragmentActivity.class), "images");
		Bitmap replaced = bitmap();
		cache.addBitmapToCache("body_1", bitmap());
		cache.addBitmapToCache("hairfront_1", replaced);
		cache.addBitmapToCache("hairfront_2", bitmap());
		cache.addBitmapToCache("emotions_1", bitmap());
		// Adding under a held key replaces its bitmap (a recoloured layer is found again).
		Bitmap recoloured = bitmap();
		cache.addBitmapToCache("hairfront_1", recoloured);
		assertSame(recoloured, cache.getBitmapFromMemCache("hairfront_1"));
		// Still four entries of 9 KB: the replacement took the old bitmap's place instead of
		// adding one.
		assertEquals(36, cache.getMemCacheSize());

		// Both hairfront keys go while body_1 and emotions_1 stay, 2 × 9 = 18 KB.
		cache.deleteValueWithStringPattern("hairfront");
		assertNull(cache.getBitmapFromMemCache("hairfront_1"));
		assertNull(cache.getBitmapFromMemCache("hairfront_2"));
		assertEquals(18, cache.getMemCacheSize());

		cache.addBitmapToCache("hat_1", bitmap());
		cache.addBitmapToCache("hat_2", bitmap());
		// Reading body_1 makes it the most recent entry; without this read it would be the oldest
		// and the trim would drop it.
		cache.getBitmapFromMemCache("body_1");
		// Of the four entries (36 KB), the two most recently used, hat_2 and body_1, are kept: 18
		// KB.
		cache.trimHalfMemCache();
		assertEquals(18, cache.getMemCacheSize());
		assertNotNull(cache.getBitmapFromMemCache("body_1"));
		assertNotNull(cache.getBitmapFromMemCache("hat_2"));
		assertNull(cache.getBitmapFromMemCache("emotions_1"));

		cache.clearCache();
		assertEquals(0, cache.getMemCacheSize());
	}

	@Test
	public void aCacheOutlivesItsActivitysRecreationAndIsKeptPerName()
	{
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		Bitmap b = bitmap();
		cache(controller.get(), "images").addBitmapToCache("body_1", b);
		cache(controller.get(), "imagesThumbs").addBitmapToCache("body_1_thumb", bitmap());

		// Recreation builds a new activity; the cache got again by name from its fragment manager
		// is the same one, still holding b.
		controller.recreate();
		ImageCache images = cache(controller.get(), "images");
		assertSame(b, images.getBitmapFromMemCache("body_1"));
		assertNull(images.getBitmapFromMemCache("body_1_thumb"));
	}
}
