/*
 * Custom view that draws a stack of bitmap layers taken from a LayerCache, one over another, each
 * centred horizontally and aligned to the top. The cache is set first; this also sets the layer
 * maximum that setInclusiveLimits checks against. The chosen inclusive range then decides which
 * indices onDraw asks the cache for. A shared scale factor is applied to every layer, and a flag
 * can switch drawing off without removing the cache.
 */
package com.valsabex.weemeeLibrary.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.valsabex.weemeeLibrary.utils.LayerCache;

public class AssetLayerView extends View {

    private LayerCache layerCache;

    /**
     * Largest index setInclusiveLimits accepts as an upper limit; it is replaced whenever a cache
     * is set.
     */
    private int maximumLayers;
    /**
     * Both limits start at 0, so once a cache is set and no range has been chosen, only layer 0 is
     * drawn.
     */
    private int lowerLayerLimit;
    private int upperLayerLimit;
    private int numberOfLayers;

    private boolean enabled = true;

    private float scaleFactor = 1f;



    public AssetLayerView(Context context){
        super(context);
    }

    public AssetLayerView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public AssetLayerView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    public LayerCache getLayerCache() {
        return layerCache;
    }

    /**
     * The cache must not be null, since its asset model is read at once; the layer limits already
     * set are left as they were.
     */
    public void setLayerCache(LayerCache layerCache) {
        this.layerCache = layerCache;
        maximumLayers = layerCache.getAssetModelReference().getLayerCount();

    }

    public int getMaximumLayers() {
        return maximumLayers;
    }

    public void setMaximumLayers(int maximumLayers) {
        this.maximumLayers = maximumLayers;
    }

    @Override
    public void setEnabled(boolean enable){
        enabled = enable;
    }

    /**
     * Sets the inclusive range of layers to draw. An upper limit of -1 means up to the maximum layer.
     *
     * @return the number of layers in the range, or -1 if the range is invalid
     */
    public int setInclusiveLimits(int lowerLimit, int upperLimit){
        // Example: with maximumLayers 5, the call (2, -1) becomes (2, 5) and returns 4.
        if (upperLimit == -1){
            upperLimit = maximumLayers;
        }
        int result = -1;

        // An invalid range, such as (3, 1), leaves the previous limits and count unchanged.
        if (lowerLimit <= upperLimit && lowerLimit >= 0 && upperLimit <= maximumLayers){
            lowerLayerLimit = lowerLimit;
            upperLayerLimit = upperLimit;
            numberOfLayers = upperLimit - lowerLimit + 1;
            result = numberOfLayers;
        }

        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full size offered by the parent, whatever the measure mode.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (layerCache != null && enabled){

            int halfWidth = getWidth() / 2;

            // Layers are drawn from lower to upper index, so higher indices are painted over lower
            // ones.
            for (int i=lowerLayerLimit; i<=upperLayerLimit; i++){
                Bitmap bitmapAtLayer = layerCache.getImageAtIndex(i);
                // Null or recycled bitmaps are skipped, so the cache may have missing entries.
                if (bitmapAtLayer != null && !bitmapAtLayer.isRecycled()){
                    int halfImageWidth = bitmapAtLayer.getWidth() / 2;
                    // Saving and restoring around each layer keeps the scale from building up from
                    // one layer to the next.
                    canvas.save();
                    // Scales about the top centre of the canvas, so layers grow downward and stay
                    // centred horizontally.
                    canvas.scale(scaleFactor, scaleFactor, canvas.getWidth() / 2, 0);
                    canvas.drawBitmap(bitmapAtLayer, halfWidth - halfImageWidth, 0, null);
                    canvas.restore();
                }
            }
        }
    }

    public int getLowerLayerLimit() {
        return lowerLayerLimit;
    }

    public int getUpperLayerLimit() {
        return upperLayerLimit;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }
}
