package com.valsabex.weemeeLibrary.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An ImageWorker that decodes image files, sampled down toward a target width and height.
 */
public class ImageResizer extends ImageWorker
{
	protected int mImageWidth;
	protected int mImageHeight;

	public ImageResizer(Context context, int imageWidth, int imageHeight)
	{
		super(context);
		setImageSize(imageWidth, imageHeight);
	}

	public ImageResizer(Context context, int imageSize)
	{
		super(context);
		setImageSize(imageSize);
	}

	private void setImageSize(int width, int height)
	{
		mImageWidth = width;
		mImageHeight = height;
	}

	/**
	 * Sets a square target size.
	 */
	public void setImageSize(int size)
	{
		setImageSize(size, size);
	}

	/**
	 * The data is the path of an image file.
	 */
	@Override
	protected Bitmap processBitmap(Object data)
	{
		// Null data becomes the path "null", which fails to decode and gives no bitmap.
		return decodeSampledBitmapFromFile(String.valueOf(data), mImageWidth, mImageHeight);
	}

	/**
	 * Decodes an image file at the largest power-of-two reduction that stays at least the
	 * requested size.
	 *
	 * @return the bitmap, or null when the file cannot be decoded
	 */
	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight)
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This pass only fills outWidth and outHeight and allocates no pixels. For an undecodable
		// file they are -1, so the sample size stays 1 and the second decode returns null.
		BitmapFactory.decodeFile(filename, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		// This must be reset, or the second decode would also return bounds only.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}

	/**
	 * The sample size (a power of two) for options holding an image's bounds: for example a
	 * 1000x800 image asked at 200x200 gives 4 (250x200).
	 */
	protected static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// An image no larger than asked keeps 1: images are never scaled up.
		if (height > reqHeight || width > reqWidth)
		{
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			// For example, 400x300 asked at 200x200 has halves of 200x150. 150 is under 200, so
			// the size stays 1 and the image is decoded at full size.
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth)
			{
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
}
