/*
 * Decodes image files into bitmaps: the processBitmap hook turns any data object into a path
 * string and passes it, with the inherited width and height, to decodeSampledBitmapFromFile.
 */
package com.valsabex.weemeeLibrary.utils;

import android.content.Context;
import android.graphics.Bitmap;

public class ImageFileFetcher extends ImageResizer {

    private static final String TAG = "ImageFileFetcher";

    public ImageFileFetcher(Context context, int imageWidth, int imageHeight) {
        super(context, imageWidth, imageHeight);
    }

    public ImageFileFetcher(Context context, int imageSize) {
        super(context, imageSize);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        // String.valueOf turns a null data object into the text "null" rather than throwing.
        return processBitmap(String.valueOf(data));
    }

    private Bitmap processBitmap(String filePath) {
        return decodeSampledBitmapFromFile(filePath, mImageWidth, mImageHeight);
    }
}
