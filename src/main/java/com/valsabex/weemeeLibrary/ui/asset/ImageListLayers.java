/*
 * Assembles a stack of ImageList layers indexed by layer position, records for each position the
 * Asset it stands for, and maps each category to its position. addLayer links a layer to its
 * parent and sets its selection, either from an index or from a saved Asset; in the saved case the
 * layer's chosen index is pushed down to its child layers. Merging pairs the images of two equally
 * sized lists by index.
 */
package com.valsabex.weemeeLibrary.ui.asset;

import com.valsabex.weemeeLibrary.assetpackmanager.AssetPackManager;

import java.util.HashMap;

public class ImageListLayers {
    private ImageList[] mImageLayers;
    private Asset[] mAssets;

    private HashMap<Asset.Category, Integer> mCategoryLayerMap = new HashMap<Asset.Category, Integer>();

    public ImageListLayers(int numLayers) {
        mImageLayers = new ImageList[numLayers];
        mAssets = new Asset[numLayers];
    }

    /**
     * Only the upper bound of imageIndex is checked. A parent layer must already be stored at its
     * position before its child is added. With no asset, a new Asset is built from the selection
     * just made; with an asset, its colour and file override imageIndex, and when no image has
     * that file the selection falls back to 0.
     */
    public void addLayer(Asset.Category category, ImageList images, int imageIndex, int layerPos, Asset asset) {
        if (imageIndex > images.size() - 1) throw new IllegalArgumentException("selectedIndex > images.length-1");

        int parentNum = images.getParentLayerNum();
        mImageLayers[layerPos] = images;
        if (parentNum != -1) {
            images.setParentLayerNum(parentNum);
            mImageLayers[parentNum].addChildLayer(layerPos);
        }

        ImageList layer = mImageLayers[layerPos];
        layer.setSelectedImageIndex(imageIndex);

        AssetImage selected = layer.getSelectedImage();

        if (asset == null) {
            Asset a = new Asset();

            a.category = category;
            a.color = layer.getColour();
            a.resourceId = selected.getResourceIds();
            a.colourMaskResourceId = selected.getColourMaskIds();
            if (a.resourceId == null) {
                a.name = "no asset";
            } else {
                a.name = AssetPackManager.getFilename(a.resourceId);
            }

            mAssets[layerPos] = a;
        } else {
            if (asset.hasColor()) layer.setColour(asset.color);
            if (asset.resourceId != null) {
                layer.setSelectedImageByResId(asset.resourceId);

                // Children take the parent's index so each shows the image matching the parent's
                // choice; this happens only when a given asset has a file.
                if (layer.hasChildLayers()) {
                    int i = layer.getSelectedImageIndex();
                    Integer[] children = layer.getChildLayerNums().toArray(new Integer[0]);
                    ImageList[] layers = mImageLayers;
                    for (int j = children.length; --j >= 0; ) {
                        layers[children[j]].setSelectedImageIndex(i);
                    }
                }
            }

            // The given asset is stored as it is.
            mAssets[layerPos] = asset;
        }

        // Adding the same category twice points it at the later position.
        mCategoryLayerMap.put(category, layerPos);
    }

    public ImageList getLayer(Asset.Category category) {
        Integer i = mCategoryLayerMap.get(category);
        if (i == null) return null;

        return mImageLayers[i];
    }

    public ImageList getLayer(int layerPos) {
        return mImageLayers[layerPos];
    }

    public int getNumLayers() {
        return mImageLayers.length;
    }

    /**
     * Returns the internal array, so writes through it change this object; getAssets does the
     * same.
     */
    public ImageList[] getLayers() {
        return mImageLayers;
    }

    public Asset[] getAssets() {
        return mAssets;
    }

    public HashMap<Asset.Category, Integer> getCategoryLayerMap() {
        return mCategoryLayerMap;
    }

    public void setVisible(Asset.Category category, boolean isVisible) {
        ImageList layer = getLayer(category);
        if (layer != null) {
            layer.setVisible(isVisible);
        }
    }

    /**
     * Does nothing if either list is null and throws if their sizes differ; each destination image
     * is told the source image at the same index, skipping null slots.
     */
    public void setImageListAsMergedAssetList(ImageList candidateSource, ImageList candidateDestination) {
        if (candidateSource == null || candidateDestination == null) {
            return;//nothing to merge
        }

        int sizeS = candidateSource.size();
        int sizeD = candidateDestination.size();

        if (sizeS != sizeD) throw new IllegalArgumentException();

        for (int i = 0; i < sizeS; i++) {
            AssetImage assetImageSource = candidateSource.get(i);
            AssetImage assetImageDestination = candidateDestination.get(i);

            if (assetImageSource != null && assetImageDestination != null) {
                assetImageDestination.setmMergedSource(assetImageSource);
            }
        }
    }
}
