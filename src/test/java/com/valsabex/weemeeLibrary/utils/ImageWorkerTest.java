/*
 * Tests ImageWorker through a subclass whose processBitmap makes a bitmap as wide as the Integer
 * it is given and counts its calls. The worker's AsyncTask background work is held in a paused
 * executor, so a test decides when loads finish: finishLoads runs the held work, then idles the
 * main looper, where the result reaches the view.
 */
package com.valsabex.weemeeLibrary.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

@RunWith(RobolectricTestRunner.class)
public class ImageWorkerTest
{
	/** Makes a bitmap as wide as the number it is given, and counts its calls. */
	static class WidthWorker extends ImageWorker
	{
		int made;

		WidthWorker(Context context)
		{
			super(context);
		}

		@Override
		protected Bitmap processBitmap(Object data)
		{
			made++;
			return Bitmap.createBitmap((Integer) data, 1, Bitmap.Config.ARGB_8888);
		}
	}

	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void holdBackgroundWork()
	{
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	private void finishLoads()
	{
		// Background first: the main looper has nothing to deliver until processBitmap has run.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Bitmap shown(ImageView view)
	{
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void aLoadShowsTheProcessedBitmapAndCachesItUnderTheDataText()
	{
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		WidthWorker worker = new WidthWorker(activity);
		worker.addImageCache(activity.getSupportFragmentManager(), new ImageCache.ImageCacheParams(activity, "images"));
		// With fade-in off, the view is expected to hold a plain BitmapDrawable, which shown()
		// casts.
		worker.setImageFadeIn(false);
		ImageView first = new ImageView(activity);

		worker.loadImage(7, first);
		finishLoads();

		assertEquals(7, shown(first).getWidth());
		// The cache key is the data's text form, "7".
		assertSame(shown(first), worker.getmImageCache().getBitmapFromMemCache("7"));

		// The same data again comes from the cache at once.
		ImageView second = new ImageView(activity);
		worker.loadImage(7, second);
		assertSame(shown(first), shown(second));
		// The second load showed the cached bitmap before any held work ran, so processBitmap ran
		// only once.
		assertEquals(1, worker.made);
	}

	@Test
	public void aLoadLeftWhileTasksExitEarlyShowsNothing()
	{
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		WidthWorker worker = new WidthWorker(activity);
		worker.setExitTasksEarly(true);
		ImageView view = new ImageView(activity);

		worker.loadImage(5, view);
		finishLoads();

		// The view holds a drawable, since shown() would throw on none, but that drawable has no
		// bitmap.
		assertNull(shown(view));
		// With tasks exiting early, processBitmap is never called.
		assertEquals(0, worker.made);
	}
}
