/*
 * Keeps one bitmap per layer of an AssetPagerModel in a SparseArray keyed by layer number. Set the
 * model before calling initWeeMeeLayers, which fills keys 0 to layer count minus one and records
 * their summed size. Later calls replace or null single layers, and cleanUpCache recycles them.
 */
package com.valsabex.weemeeLibrary.utils;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.valsabex.weemeeLibrary.weeMeeModel.AssetPagerModel;

import java.util.ArrayList;

public class LayerCache {

	private SparseArray<Bitmap> cache;
	private int initialMemorySize = 0;
	private AssetPagerModel assetModelReference;

	/**
	 * Initialise the layer cache using the asset model reference
	 */
	public boolean initWeeMeeLayers()
	{
		// Returns false without creating the cache when no model is set or it has no layers, so
		// the index accessors then return null or do nothing.
		if (assetModelReference == null || assetModelReference.getLayerCount() < 1)
		{
			return false;
		}
		else 
		{
			int numLayers = assetModelReference.getLayerCount();
			int sizeOfCacheMemory = 0;
			cache = new SparseArray<Bitmap>(numLayers);
			for (int i = 0; i < numLayers; i++)
			{
				Bitmap thisBm = assetModelReference.getImageAtLayer(i);
				sizeOfCacheMemory += Utils.getBitmapSize(thisBm);
				cache.put(i, thisBm);
			}
			// Holds the raw sum, whereas getCacheMemSize divides its own sum by 1024.
			initialMemorySize = sizeOfCacheMemory;
			return true;
		}
		
	}

	public void setImageAtIndex(int layer, Bitmap newBitmap)
	{
		if (cache != null)
		{
			cache.put(layer, newBitmap);
		}
	}

	public Bitmap getImageAtIndex(int layer)
	{
		if (cache != null)
		{
			return  cache.get(layer);
		}
		return null;
	}

	public void cleanUpCache() {
		for (int i = 0; i < cache.size(); i++) {
			Bitmap bm = cache.get(i);
			if (bm != null && !bm.isRecycled()) {
				bm.recycle();
			}
		}
		cache.clear();
	}

	/**
	 * @return the initialMemorySize
	 */
	public int getInitialMemorySize() {
		return initialMemorySize;
	}

	/**
	 * @return the assetModelReference
	 */
	public AssetPagerModel getAssetModelReference() {
		return assetModelReference;
	}

	public void setAssetModelReference(AssetPagerModel assetModelReference) {
		this.assetModelReference = assetModelReference;
	}
	
	public void removeImages(ArrayList<Integer> layers)
	{		
		if (layers != null)
		{
			for (int i : layers)
			{
				// Putting null keeps the key, so size() and the index loops still count that
				// layer.
				setImageAtIndex(i, null);	
			}
		}		
	}
	
	public int getCacheMemSize()
	{
		int sizeOfCacheMemory = 0; 
	    for (int i = 0; i < cache.size(); i++)
	    {
	        Bitmap thisBm = cache.get(i);
	        sizeOfCacheMemory = sizeOfCacheMemory +  Utils.getBitmapSize(thisBm);
	    }
	    return sizeOfCacheMemory/1024;
	}

}
