/*
 * Supplies ImageWorker with bitmaps of a model's middle layers: processBitmap accepts only an
 * AssetPagerModel and has it render those layers at the width and height fixed by the constructor.
 */
package com.valsabex.weemeeLibrary.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.valsabex.weemeeLibrary.weeMeeModel.AssetPagerModel;

/**
 * Used to asynchronously generate the middle layer bitmap for a given weeMee's details
 */
public class MiddleLayerImageWorker extends ImageWorker {

    private static final String TAG = "MiddleLayerImageWorker";
    
    private int width, height;
    
    public MiddleLayerImageWorker(Context context, int width, int height) {
        super(context);
        
        this.width = width;
        this.height = height;
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        Bitmap bitmap = null;
        
        // A null data object also fails isInstance, so it is logged like a wrong type and the
        // method returns null.
        if (AssetPagerModel.class.isInstance(data))
        {
            AssetPagerModel model = (AssetPagerModel) data;
            bitmap = processBitmap(model);
        }
        else
        {
            Log.e(TAG, "Data object cannot be cast to appropriate AssetPagerModel.");
        }        
        
        return bitmap;
    }

    private Bitmap processBitmap(AssetPagerModel model) {
               
        // Create bitmap
        return model.getMiddleLayersBitmap(width, height);
    }


}
