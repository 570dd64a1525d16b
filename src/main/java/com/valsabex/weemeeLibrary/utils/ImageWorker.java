package com.valsabex.weemeeLibrary.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads a bitmap into an ImageView off the main thread. Subclasses make the bitmap from the data
 * in processBitmap; the result is kept in an ImageCache under String.valueOf(data), and a later
 * load of the same data is served from there.
 */
public abstract class ImageWorker
{
	private static final int FADE_IN_TIME = 200;

	private ImageCache mImageCache;
	private Bitmap mLoadingBitmap;
	private boolean mFadeInBitmap = true;
	private boolean mExitTasksEarly = false;
	private boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();

	private Resources mResources;

	protected ImageWorker(Context context)
	{
		mResources = context.getResources();
	}

	/**
	 * Shows the cached bitmap of the data at once if there is one; otherwise shows the loading
	 * image and makes the bitmap in the background.
	 */
	public void loadImage(Object data, ImageView imageView)
	{
		Bitmap bitmap = null;

		if (mImageCache != null)
		{
			bitmap = mImageCache.getBitmapFromMemCache(String.valueOf(data));
		}

		if (bitmap != null)
		{
			// Replacing the drawable drops any AsyncDrawable, so a task still loading other data
			// for this view will not put its result here.
			imageView.setImageBitmap(bitmap);
		}
		else if (cancelPotentialWork(data, imageView))
		{
			// Reached only when no load of the same data is pending for this view.
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
			// With no loading image set, the placeholder draws nothing.
			final AsyncDrawable asyncDrawable = new AsyncDrawable(mResources, mLoadingBitmap, task);
			imageView.setImageDrawable(asyncDrawable);
			task.execute(data);
		}
	}

	/**
	 * The image shown while a bitmap is being made.
	 */
	public void setLoadingImage(int resId)
	{
		mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
	}

	/**
	 * Gives this worker the cache of the parameters' unique name, kept by the fragment manager.
	 */
	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams)
	{
		mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
	}

	public void setImageFadeIn(boolean fadeIn)
	{
		mFadeInBitmap = fadeIn;
	}

	/**
	 * While set, loads still running make no bitmap and put none in their view.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly)
	{
		mExitTasksEarly = exitTasksEarly;
		// Paused tasks are woken so they can exit instead of waiting.
		setPauseWork(false);
	}

	/**
	 * While set, loads wait before making their bitmap.
	 */
	public void setPauseWork(boolean pauseWork)
	{
		synchronized (mPauseWorkLock)
		{
			mPauseWork = pauseWork;
			if (!mPauseWork)
			{
				// Every waiting task wakes and checks mPauseWork again in its loop.
				mPauseWorkLock.notifyAll();
			}
		}
	}

	public ImageCache getmImageCache()
	{
		return mImageCache;
	}

	public void clearCache()
	{
		if (mImageCache != null)
		{
			mImageCache.clearCache();
		}
	}

	/**
	 * The cache is held in memory only, so there is nothing to write out.
	 */
	public void flushCache()
	{
	}

	/**
	 * The cache is held in memory only and stays with its fragment manager, so there is nothing
	 * to close.
	 */
	public void closeCache()
	{
	}

	/**
	 * Makes the bitmap of the data; called on a background thread.
	 */
	protected abstract Bitmap processBitmap(Object data);

	/**
	 * Cancels the load pending for the image view, if any.
	 */
	public static void cancelWork(ImageView imageView)
	{
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null)
		{
			// cancel(true) interrupts a task waiting on the pause lock, which then leaves its
			// loop.
			bitmapWorkerTask.cancel(true);
		}
	}

	/**
	 * Cancels a load pending for the image view of other data. False when the view is already
	 * loading this data.
	 */
	private static boolean cancelPotentialWork(Object data, ImageView imageView)
	{
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null)
		{
			final Object bitmapData = bitmapWorkerTask.data;
			// Equality that allows null: two null data count as the same.
			if (bitmapData == null ? data != null : !bitmapData.equals(data))
			{
				bitmapWorkerTask.cancel(true);
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView)
	{
		if (imageView != null)
		{
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable)
			{
				// The task is held weakly. Once it is collected this is null, which counts as no
				// task.
				return ((AsyncDrawable) drawable).getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * Makes the bitmap in the background, caches it and shows it in the view if the view still
	 * waits for it.
	 */
	private class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap>
	{
		private Object data;
		/**
		 * Held weakly so a running task does not keep the view, or its activity, alive.
		 */
		private final WeakReference<ImageView> imageViewReference;

		public BitmapWorkerTask(ImageView imageView)
		{
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Object... params)
		{
			// Set only when the task starts running. Until then cancelPotentialWork sees null
			// data.
			data = params[0];
			// The same key loadImage looks up.
			final String dataString = String.valueOf(data);
			Bitmap bitmap = null;

			synchronized (mPauseWorkLock)
			{
				while (mPauseWork && !isCancelled())
				{
					try
					{
						// An interrupt from cancel lands here, and the loop condition then sees
						// the cancel.
						mPauseWorkLock.wait();
					}
					catch (InterruptedException e)
					{
					}
				}
			}

			// No work when cancelled, when the view now belongs to another task, or while exiting
			// early.
			if (!isCancelled() && getAttachedImageView() != null && !mExitTasksEarly)
			{
				bitmap = processBitmap(data);
			}

			if (bitmap != null && mImageCache != null)
			{
				// Cached even when the view is gone, so the next load of this data is served from
				// the cache.
				mImageCache.addBitmapToCache(dataString, bitmap);
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			if (isCancelled() || mExitTasksEarly)
			{
				// A bitmap made before the cancel stays cached but is not shown.
				bitmap = null;
			}

			final ImageView imageView = getAttachedImageView();
			// Shown only while the view still holds this task's loading image.
			if (bitmap != null && imageView != null)
			{
				setImageBitmap(imageView, bitmap);
			}
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			synchronized (mPauseWorkLock)
			{
				mPauseWorkLock.notifyAll();
			}
		}

		/**
		 * The view, while it still shows this task's loading image.
		 */
		private ImageView getAttachedImageView()
		{
			final ImageView imageView = imageViewReference.get();
			final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

			// Compared by identity: a view reused for other data holds a different task.
			if (this == bitmapWorkerTask)
			{
				return imageView;
			}
			return null;
		}
	}

	/**
	 * The loading image of a view, holding the task that loads the view's bitmap.
	 */
	private static class AsyncDrawable extends BitmapDrawable
	{
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask)
		{
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask()
		{
			return bitmapWorkerTaskReference.get();
		}
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap)
	{
		if (mFadeInBitmap)
		{
			// Fades from transparent over the loading image to the bitmap.
			final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT),
					new BitmapDrawable(mResources, bitmap) });
			// The loading image sits behind the transparent first layer, so the view fades from it
			// to the bitmap.
			imageView.setBackgroundDrawable(new BitmapDrawable(mResources, mLoadingBitmap));
			imageView.setImageDrawable(td);
			// 200 ms.
			td.startTransition(FADE_IN_TIME);
		}
		else
		{
			imageView.setImageBitmap(bitmap);
		}
	}
}
