/*
 * Fetches the whole body of a URL into memory, then decodes it in two passes: the first reads only
 * the image's bounds, and the second decodes it with a sample size fitted to the inherited target
 * width and height. ImageWorker calls processBitmap on its background thread. Any fetch or decode
 * failure yields null, so nothing is cached or shown and the loading image stays.
 */
package com.valsabex.weemeeLibrary.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An ImageResizer that fetches its images by URL, then decodes them sampled to its size.
 */
public class ImageURLFetcher extends ImageResizer
{
	private static final String TAG = "ImageURLFetcher";
	/**
	 * Chunk size for each read of the response, 8 KB.
	 */
	private static final int IO_BUFFER_SIZE = 8 * 1024;

	public ImageURLFetcher(Context context, int imageSize)
	{
		// The target is square, with width and height both set to imageSize.
		super(context, imageSize);
	}

	/**
	 * The data is the URL of the image.
	 */
	@Override
	protected Bitmap processBitmap(Object data)
	{
		byte[] image = downloadUrl(String.valueOf(data));
		if (image == null)
		{
			return null;
		}

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Bounds only: fills outWidth and outHeight without allocating pixels, reusing the
		// downloaded bytes so the URL is fetched once.
		BitmapFactory.decodeByteArray(image, 0, image.length, options);

		options.inSampleSize = calculateInSampleSize(options, mImageWidth, mImageHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(image, 0, image.length, options);
	}

	/**
	 * @return the body of the URL, or null when it cannot be fetched
	 */
	private byte[] downloadUrl(String urlString)
	{
		HttpURLConnection urlConnection = null;
		InputStream in = null;
		try
		{
			urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
			in = urlConnection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[IO_BUFFER_SIZE];
			int count;
			// read returns -1 at end of stream; every chunk is appended until then.
			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		}
		catch (IOException e)
		{
			// Covers a malformed URL as well as a failed connection or read.
			Log.e(TAG, "Error in downloadUrl - " + urlString, e);
			return null;
		}
		finally
		{
			// Runs on both the success and error paths; an error from closing the stream is
			// ignored, since the body is already copied or the error already logged.
			if (urlConnection != null)
			{
				urlConnection.disconnect();
			}
			try
			{
				if (in != null)
				{
					in.close();
				}
			}
			catch (IOException e)
			{
			}
		}
	}
}
