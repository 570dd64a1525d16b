package com.valsabex.weemeeLibrary.ui.assetGallery;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import com.valsabex.weemeeLibrary.ui.asset.AssetImage;
import com.valsabex.weemeeLibrary.utils.ImageWorker;

/**
 * This class produces the flattened bitmaps of asset images.
 *
 */
public class AssetImageFetcher extends ImageWorker {

    private static final String TAG = "AssetImageFetcher";

    private Resources mRes;

    public AssetImageFetcher(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mRes = context.getResources();
    }

    /**
     * The main image processing method. In this case we simply
     * use the provided asset image to generate the flattened bitmap.
     *
     * @param data The resource data to process. We expect the AssetImage
     * @return The processed bitmap
     */
    private Bitmap processBitmap(AssetImage data) {
        // Whatever getFlattenedBitmap returns, including null, is passed straight back to the
        // worker.
        return data.getFlattenedBitmap();
    }

    /**
     * Any data that is not an AssetImage is logged and yields null instead of throwing, so the
     * worker gets no bitmap for it.
     */
    @Override
    protected Bitmap processBitmap(Object data) {
        Bitmap retVal = null;
        // Check that data can be cast.
        if(AssetImage.class.isInstance(data)) {
            retVal = processBitmap((AssetImage)data);
        } else {
            Log.e(TAG, "Data object cannot be cast to appropriate AssetImage.");
        }

        return retVal;
    }
}
