/*
 * Supplies ImageWorker with a model's upper-layer bitmap: processBitmap takes an AssetPagerModel
 * and has it render those layers at the constructor's width and height.
 */
package com.valsabex.weemeeLibrary.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.valsabex.weemeeLibrary.weeMeeModel.AssetPagerModel;

/**
 * Used to asynchronously generate the upper layer bitmap for a given weeMee's details
 */
public class UpperLayerImageWorker extends ImageWorker {

    private static final String TAG = "UpperLayerImageWorker";
    
    private int width, height;

    public UpperLayerImageWorker(Context context, int width, int height) {
        super(context);

        this.width = width;
        this.height = height;
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        Bitmap bitmap = null;

        // isInstance rejects null too, so null or other data is logged and gives a null bitmap.
        if (AssetPagerModel.class.isInstance(data)) {
            AssetPagerModel model = (AssetPagerModel) data;
            bitmap = processBitmap(model);
        } else {
            Log.e(TAG,"Data object cannot be cast to appropriate AssetPagerModel.");
        }

        return bitmap;
    }

    private Bitmap processBitmap(AssetPagerModel model) {

        // Create bitmap
        return model.getUpperLayersBitmap(width, height);
    }

}
