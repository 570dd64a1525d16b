/*
 * Keeps the editing state of a layered avatar: an array of image layers, a map from each asset
 * category to its layer index, and a cached selection (the current layer, its image index and
 * image, and its child layers). setLayers must supply the layers, assets and category map before
 * anything else works, and selectLayer then fixes which layer the pager edits. setAsset, setAvatar
 * and setSelectedAssetIndex change selections, copy the chosen index to child and parent layers,
 * and write the result back into the Asset objects and the Avatar. The bitmap methods stack the
 * layers' selected images bottom to top on a canvas, each centred horizontally and aligned to the
 * top, either as one picture or in bands below, around and above the selected layer. Changes that
 * affect what the pager shows are reported to the owning ViewPagerActivity through
 * invalidatePager.
 */
package com.valsabex.weemeeLibrary.weeMeeModel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;

import com.valsabex.weemeeLibrary.activity.ViewPagerActivity;
import com.valsabex.weemeeLibrary.assetpackmanager.AssetPackManager;
import com.valsabex.weemeeLibrary.ui.asset.Asset;
import com.valsabex.weemeeLibrary.ui.asset.AssetImage;
import com.valsabex.weemeeLibrary.ui.asset.Avatar;
import com.valsabex.weemeeLibrary.ui.asset.ImageList;
import com.valsabex.weemeeLibrary.ui.asset.ImageListLayers;
import com.valsabex.weemeeLibrary.ui.asset.WeeMeePaint;
import com.valsabex.weemeeLibrary.utils.LayerCache;
import com.valsabex.weemeeLibrary.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Handles the representation of the asset pager, what assets are currently selected,
 * their colour, their images etc.
 */
public class AssetPagerModel {

    private static final String TAG = "AssetPagerModel";

    /**
     * Category last chosen through selectLayer(Category); the lips checks, colour lookups and the
     * hair-state log message all branch on it.
     */
    public Asset.Category mCategory;
    /**
     * The next four fields cache the selection: mSelectedLayer is
     * mImageLayers[mSelectedLayerIndex], and the index and image are that layer's current choice.
     * selectLayer refreshes all four together; setAsset and _setAsset touch the index and image
     * only when they change the selected layer.
     */
    private int mSelectedLayerIndex;
    private ImageList mSelectedLayer;
    private AssetImage mSelectedImage;
    private Integer mSelectedImageIndex;
    /**
     * Ordered bottom to top: layer 0 is drawn first and sets the saved picture's size in
     * getWholeSavedWeeMee.
     */
    private ImageList[] mImageLayers;
    /**
     * Layer numbers of the selected layer's child layers. When it is null the child and parent
     * fallbacks and the middle band are skipped.
     */
    private HashSet<Integer> mChildLayers;
    /**
     * Starts empty, so setAsset, _setAsset and selectLayer ignore every category until setLayers
     * replaces it.
     */
    private HashMap<Asset.Category, Integer> mCategoryOrderMap = new HashMap<Asset.Category, Integer>();
    /**
     * Set by setAvatar; setAssetFields writes each updated asset into it only when it is non-null.
     */
    private Avatar avatar;
    private ViewPagerActivity activityReference;
    /**
     * Matched to mImageLayers by position: setAssetFields pairs mAssets[i] with layer i.
     */
    private Asset[] mAssets;

    private static final String IMAGE_CACHE_DIR = "layerCache";

    public AssetPagerModel(ViewPagerActivity activityReference) {
        this.activityReference = activityReference;
    }

    /**
     * Applies one saved asset without touching child or parent layers, and picks index 0 when the
     * asset has no resource. Returns the chosen index, or -1 when the category has no layer.
     * setAvatar relies on this and does its own child pass afterwards.
     */
    public int _setAsset(Asset asset) {
        int index = -1;
        if (mCategoryOrderMap.containsKey(asset.category)) {
            int layerNum = mCategoryOrderMap.get(asset.category);
            ImageList layer = mImageLayers[layerNum];

            // An explicit colour wins. Otherwise a colourable layer resets to its first colour and
            // writes that colour back into the asset, so the asset always carries the layer's
            // colour.
            if (asset.hasColor()) {
                layer.setColour(asset.color);
            } else if (layer.isColourable()) {
                layer.setColourIndex(0);
                asset.color = layer.getColour();
            }

            // This branch leaves mSelectedImage as it was; setAvatar re-reads the whole selection
            // with selectLayer once all assets are applied.
            if (asset.resourceId == null) {
                layer.setSelectedImageIndex(0);
                index = 0;
            } else {
                layer.setSelectedImageByResId(asset.resourceId);
                index = layer.getSelectedImageIndex();
                // Keeps the cached selection in step when the changed layer is the one being
                // edited.
                if (mSelectedLayerIndex == layerNum) {
                    mSelectedImageIndex = index;
                    mSelectedImage = layer.getSelectedImage();
                }
            }
        }
        return index;
    }

    /**
     * Composites the selected image of every visible layer onto a transparent width by height
     * canvas. Empty images are not skipped here, only hidden ones. Returns null when the bitmap
     * cannot be allocated.
     */
    public Bitmap getBitmap(int width, int height) {
        ImageList[] imageReels = mImageLayers;
        int size = imageReels.length;
        Bitmap bitmap = null;

        // Images are centred on this value. For a width of 400 and an image 300 wide, the left
        // edge is 200 - 150 = 50; an image wider than the canvas gets a negative offset and is
        // cropped on both sides.
        int halfWidth = width / 2;
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (java.lang.OutOfMemoryError outOfMemoryError) {
            return bitmap;
        }

        Canvas canvas = new Canvas(bitmap);
        // CLEAR mode wipes every pixel to transparent, so layers with holes show nothing beneath
        // them.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        for (int i = 0; i < size; i++) {
            ImageList images = imageReels[i];
            AssetImage image = images.getSelectedImage();

            if (image.ismIsVisible()) {
                Bitmap assetImageBitmap = image.getFlattenedBitmap();
                int halfImageWidth = assetImageBitmap.getWidth() / 2;


                canvas.drawBitmap(assetImageBitmap, halfWidth - halfImageWidth, 0, null);
            }
        }

        return bitmap;
    }

    // get the image index wrapped for positions greater than total images
    private int getImageIndex(int position) {
        // Wraps any position into 0..size-1, including negative ones. With 5 images, 7 gives 2; -1
        // gives 5 - 1 - 0 = 4; -2 gives 5 - 1 - 1 = 3; -6 gives 5 - 1 - (5 % 5) = 4. The selected
        // layer must not be empty, since % by zero throws ArithmeticException.
        return position < 0 ? mSelectedLayer.size() - 1 - Math.abs(position + 1) % mSelectedLayer.size()
                : position % mSelectedLayer.size();
    }

    // Pass the index of the asset whose colourability you want to check
    private boolean isImageColourable(int index) {
        // Starts true and only turns false when neither the selected layer nor any linked layer
        // has a colourable image at this index.
        boolean colourable = true;

        ImageList selectedReel = mSelectedLayer;

        if (!selectedReel.get(index).isColourable()) {

            if (mChildLayers != null) {

                int selectedReelIndex = mSelectedLayerIndex;
                // Scans the inclusive span from the lowest to the highest of the selected layer
                // and its children, but only checks the selected layer and the child layers within
                // it. The first colourable image found returns true.
                int lowestLayer = Math.min(selectedReel.getLowestChildLayer(), selectedReelIndex);
                int highestLayer = Math.max(selectedReel.getHighestChildLayer(), selectedReelIndex);

                for (int i = lowestLayer; i <= highestLayer; i++) {
                    if (i == selectedReelIndex || mChildLayers.contains(i)) {
                        ImageList images = mImageLayers[i];
                        AssetImage image = images.get(index);
                        if (image.isColourable()) {
                            return colourable;
                        }
                    }
                }
            }

            // Reached when the selected image is not colourable and either there are no child
            // layers or none of them has a colourable image at this index.
            colourable = false;
        }

        return colourable;
    }

    // Whether the asset at assetIndex in the layer at layerIndex may be deleted
    private boolean isImageDeleteable(int layerIndex, int assetIndex) {
        // Index 0 is never deletable, and for each gender a fixed set of layer numbers is never
        // deletable at any index. gender is read unchecked, so setGender must run before any
        // deletability check or equals throws a NullPointerException.
        return assetIndex != 0 &&
                !(gender.equals(Avatar.Gender.MALE) && (layerIndex == 10 || layerIndex == 2 || layerIndex == 9)) &&
                !(gender.equals(Avatar.Gender.FEMALE) && (layerIndex == 11 || layerIndex == 2 || layerIndex == 9));

    }

    public Avatar.Gender getGender() {
        return gender;
    }

    public void setGender(Avatar.Gender gender) {
        this.gender = gender;
    }


    /**
     * Stays null until setGender is called.
     */
    private Avatar.Gender gender;

    /**
     * Builds the full avatar on a white background, sized from the background layer's selected
     * image. Hidden and empty layers are skipped. A layer's bitmap comes from layerCache at the
     * same index when it is there and not recycled; otherwise it is decoded from the image.
     */
    public Bitmap getWholeSavedWeeMee(Activity activity, LayerCache layerCache) {
        ImageList[] imageReels = mImageLayers;
        int size = imageReels.length;
        int selectedReelIndex = mSelectedLayerIndex;
        ImageList selectedReel = mSelectedLayer;

        ImageList backgrounds = imageReels[0];
        AssetImage background = backgrounds.getSelectedImage();
        BitmapFactory.Options options = background.getAssetDimensions();
        int w = options.outWidth;
        int h = options.outHeight;

        // The dimensions are read from the image's header; when either is below 1, the activity's
        // asset size is used instead.
        if (w < 1 || h < 1) {
            w = Utils.getAssetsWidth(activity);
            h = Utils.getAssetsHeight(activity);
        }

        int halfWidth = w / 2;

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        for (int i = 0; i < size; i++) {
            ImageList images = imageReels[i];
            AssetImage image = images.getSelectedImage();


            if (!image.isEmptyImage() && image.ismIsVisible()) {
                boolean fetchedBitmapFromLayerCache = false;
                Bitmap assetToDraw;
                // layerCache slots are indexed by layer number, so slot i must hold layer i's
                // bitmap.
                if (layerCache != null && layerCache.getImageAtIndex(i) != null && !layerCache.getImageAtIndex(i).isRecycled()) {
                    assetToDraw = layerCache.getImageAtIndex(i);
                    fetchedBitmapFromLayerCache = true;
                } else {
                    assetToDraw = image.getFlattenedBitmap();
                }

                if (assetToDraw != null) {
                    int halfImageWidth = assetToDraw.getWidth() / 2;
                    canvas.drawBitmap(assetToDraw, halfWidth - halfImageWidth, 0, null);

                    // A bitmap decoded here is recycled once drawn; one taken from layerCache is
                    // left alone, because the cache still hands it out later.
                    if (!fetchedBitmapFromLayerCache) {
                        assetToDraw.recycle();
                    }
                }
            }
        }

        return bitmap;
    }


    /**
     * Decodes the selected image of the given layer. Returns null when that image is empty or
     * hidden.
     */
    public Bitmap getImageAtLayer(int layer) {
        ImageList images = mImageLayers[layer];
        AssetImage image = images.getSelectedImage();


        if (!image.isEmptyImage() && image.ismIsVisible()) {
            return image.getFlattenedBitmap();
        }
        return null;
    }


    /**
     * Unlike getImageAtLayer, this does no emptiness or visibility check and decodes nothing.
     */
    public AssetImage getAssetImageAtLayer(int layer) {
        ImageList images = mImageLayers[layer];

        return images.getSelectedImage();
    }

    /**
     * Picks the front hair layer when upperHair is true and the back hair layer otherwise. A
     * non-hair category only gets logged and the lookup still runs. The map lookup is unboxed, so
     * a missing hair category throws a NullPointerException.
     */
    public BitmapLayerWrapper getHairLayer(boolean upperHair) {
        if (mCategory != Asset.Category.HAIRFRONT && mCategory != Asset.Category.HAIRBACK) {
            Log.e(TAG, "Tried to fetch hair layer from illegal state. Make sure images are loaded first.");
        }
        int selectedLayerPos = upperHair ? mCategoryOrderMap.get(Asset.Category.HAIRFRONT) : mCategoryOrderMap.get(Asset.Category.HAIRBACK);
        ImageList hairLayer = mImageLayers[selectedLayerPos];
        AssetImage hairAsset = hairLayer.getSelectedImage();

        Bitmap assetImageBitmap = null;

        // Emptiness is checked on the currently selected image, not on the hair asset. The result
        // is null whenever the selected image is empty; a hair bitmap not in the memory cache (the
        // back hair never is, as no page shows it) is decoded.
        if (!mSelectedImage.isEmptyImage()) {
            assetImageBitmap = activityReference.getAssetImageWorker().getmImageCache().getBitmapFromMemCache(hairAsset.getmFlattenedImageName());
            if (assetImageBitmap == null) assetImageBitmap = getImageAtLayer(selectedLayerPos);
        }

        // The wrapper carries the hair layer's index, so the caller can place the bitmap at the
        // right depth.
        return new BitmapLayerWrapper(assetImageBitmap, selectedLayerPos);
    }

    public AssetImage getHairBackAtIndex(int index) {
        int selectedLayerPos = mCategoryOrderMap.get(Asset.Category.HAIRBACK);

        ImageList hairLayer = mImageLayers[selectedLayerPos];

        // Returns null instead of throwing when the index is past the back hair layer's end.
        return index < hairLayer.size() ? hairLayer.get(index) : null;
    }

    /**
     * Unboxes the map value, so this throws a NullPointerException when no front hair layer is
     * mapped.
     */
    public int getHairFrontLayerIndex() {
        return mCategoryOrderMap.get(Asset.Category.HAIRFRONT);
    }

    /**
     * Looks for a bitmap in three places, in order. First the memory cache entry for the selected
     * image. Then the cache entry for the image that stands in from a child or parent layer. Last,
     * a fresh decode of that stand-in image. The wrapper's layer tells the caller which layer the
     * bitmap belongs to.
     */
    public BitmapLayerWrapper getCurrentSelectedImage() {
        Bitmap assetImageBitmap = null;


        if (!mSelectedImage.isEmptyImage()) {
            assetImageBitmap = activityReference.getAssetImageWorker().getmImageCache().getBitmapFromMemCache(mSelectedImage.getmFlattenedImageName());
        }

        if (assetImageBitmap != null) {
            return new BitmapLayerWrapper(assetImageBitmap, mSelectedLayerIndex);
        } else {
            // Resolves the selected index through the same child-then-parent search as
            // getAssetImageAtIndex, keeping the layer where the image was found.
            AssetLayerWrapper assetWrapper = getAssetImageLayerWrapperAtIndex(mSelectedImageIndex);
            if (assetWrapper == null) {
                // No layer holds an image at this index, so the caller gets a null bitmap tagged
                // with the selected layer.
                return new BitmapLayerWrapper(null, mSelectedLayerIndex);
            }

            AssetImage assetInOtherLayer = assetWrapper.getAssetImage();

            if (assetInOtherLayer != null && !assetInOtherLayer.isEmptyImage()) {
                assetImageBitmap = activityReference.getAssetImageWorker().getmImageCache().getBitmapFromMemCache(assetInOtherLayer.getmFlattenedImageName());
            }
            if (assetImageBitmap != null) {
                return new BitmapLayerWrapper(assetImageBitmap, assetWrapper.getLayer());
            } else {
                // Nothing cached for any layer, so decode the image of the layer reported
                if (assetImageBitmap == null) {
                    assetImageBitmap = assetInOtherLayer.getFlattenedBitmap();
                }
                return new BitmapLayerWrapper(assetImageBitmap, assetWrapper.getLayer());
            }
        }
    }

    /**
     * Draws every layer strictly below the selected layer and its children. For selected layer 5
     * with children {3, 7}, the lowest layer is 3 and layers 0 to 2 are drawn; with no children,
     * layers 0 to 4. Any OutOfMemoryError, from allocation or decoding, returns null.
     */
    public Bitmap getLowerLayersBitmap(int w, int h) {
        Bitmap bitmap = null;
        try {
            int memorySize = 0;
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);


            // generate bitmap with all the necessary layers
            ImageList[] imageReels = mImageLayers;
            int size = imageReels.length;
            int halfWidth = w / 2;
            int selectedReelIndex = mSelectedLayerIndex;
            ImageList selectedReel = mSelectedLayer;
            int lowestLayer = selectedReelIndex;
            if (mChildLayers != null) {
                lowestLayer = Math.min(selectedReel.getLowestChildLayer(), selectedReelIndex);
            }
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            for (int i = 0; i < lowestLayer; i++) {
                // get the image
                ImageList images = imageReels[i];
                AssetImage image = images.getSelectedImage();

                // do layers require decoding?
                if (!image.isEmptyImage()) {

                    if (image.ismIsVisible()) {
                        // The pager's memory cache is tried first, and the image is decoded only
                        // on a miss.
                        Bitmap assetImageBitmap = activityReference.getAssetImageWorker().getmImageCache().getBitmapFromMemCache(image.getmFlattenedImageName());

                        if (assetImageBitmap == null) {
                            assetImageBitmap = image.getFlattenedBitmap();
                        }

                        int halfImageWidth = assetImageBitmap.getWidth() / 2;
                        canvas.drawBitmap(assetImageBitmap, halfWidth - halfImageWidth, 0, null);
                        int bytes = Utils.getBitmapSize(assetImageBitmap);
                        memorySize += bytes;

                    }
                }
            }
        } catch (java.lang.OutOfMemoryError outOfMemoryError) {
            return null;
        }

        return bitmap;
    }

    /**
     * Draws every layer in the inclusive span covering the selected layer and its children,
     * including layers in between that are not children. For selected layer 5 with children {3,
     * 7}, layers 3 to 7 are drawn. Together with the lower and upper bands, each layer lands in
     * exactly one band.
     */
    public Bitmap getMiddleLayersBitmap(int w, int h) {
        Bitmap bitmap;
        try {
            int memorySize = 0;
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            int halfWidth = w / 2;

            ImageList selectedReel = mSelectedLayer;

            if (mChildLayers != null) {
                int selectedReelIndex = mSelectedLayerIndex;

                ImageList[] imageReels = mImageLayers;

                int lowestLayer = selectedReel.getLowestChildLayer();
                int highestLayer = selectedReel.getHighestChildLayer();

                // The two clamps make sure the span always includes the selected layer, even when
                // every child lies on one side of it.
                if (lowestLayer >= selectedReelIndex) {
                    lowestLayer = selectedReelIndex;
                }

                if (highestLayer <= selectedReelIndex) {
                    highestLayer = selectedReelIndex;
                }

                for (int i = lowestLayer; i <= highestLayer; i++) {

                    // get the image
                    ImageList images = imageReels[i];
                    AssetImage image = images.getSelectedImage();

                    // do layers require decoding?
                    if (!image.isEmptyImage()) {

                        if (image.ismIsVisible()) {
                            Bitmap assetImageBitmap = activityReference.getAssetImageWorker().getmImageCache().getBitmapFromMemCache(image.getmFlattenedImageName());

                            if (assetImageBitmap == null) {
                                assetImageBitmap = image.getFlattenedBitmap();
                            }

                            int halfImageWidth = assetImageBitmap.getWidth() / 2;

                            canvas.drawBitmap(assetImageBitmap, halfWidth - halfImageWidth, 0, null);
                            int bytes = Utils.getBitmapSize(assetImageBitmap);
                            memorySize += bytes;

                        }
                    }
                }

                return bitmap;
            }

        } catch (java.lang.OutOfMemoryError outOfMemoryError) {
            return null;
        }

        // Reached only when there are no child layers, in which case the bitmap comes back with
        // nothing drawn on it.
        return bitmap;
    }

    // Returns a bitmap with all layers above the currently selected layer and its child layers
    public Bitmap getUpperLayersBitmap(int w, int h) {
        Bitmap bitmap = null;
        try {
            int memorySize = 0;
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // generate bitmap with all the necessary layers
            ImageList[] imageReels = mImageLayers;
            int size = imageReels.length;
            int halfWidth = w / 2;
            int selectedReelIndex = mSelectedLayerIndex;
            ImageList selectedReel = mSelectedLayer;

            int highestLayer = selectedReelIndex;

            if (mChildLayers != null) {
                highestLayer = Math.max(selectedReel.getHighestChildLayer(), selectedReelIndex);
            }

            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            for (int i = highestLayer + 1; i < size; i++) {

                // get the image
                ImageList images = imageReels[i];
                AssetImage image = images.getSelectedImage();

                // do layers require decoding?
                if (!image.isEmptyImage()) {

                    if (image.ismIsVisible()) {
                        Bitmap assetImageBitmap = activityReference.getAssetImageWorker().getmImageCache().getBitmapFromMemCache(image.getmFlattenedImageName());

                        if (assetImageBitmap == null) {
                            assetImageBitmap = image.getFlattenedBitmap();
                        }

                        int halfImageWidth = assetImageBitmap.getWidth() / 2;

                        canvas.drawBitmap(assetImageBitmap, halfWidth - halfImageWidth, 0, null);
                        int bytes = Utils.getBitmapSize(assetImageBitmap);
                        memorySize += bytes;

                    }
                }
            }

        } catch (java.lang.OutOfMemoryError outOfMemoryError) {
            return null;
        }

        return bitmap;

    }



    /**
     * Makes the category's layer the one being edited and refreshes all cached selection fields
     * from it, then redraws the pager while keeping its cache. Unmapped categories are ignored,
     * with no redraw.
     */
    public void selectLayer(Asset.Category category) {
        if (mCategoryOrderMap.containsKey(category)) {
            mCategory = category;
            int selectedLayerPos = mCategoryOrderMap.get(category);
            mSelectedLayer = mImageLayers[selectedLayerPos];
            mSelectedLayerIndex = selectedLayerPos;
            mSelectedImageIndex = mSelectedLayer.getSelectedImageIndex();
            mChildLayers = mSelectedLayer.getChildLayerNums();
            mSelectedImage = mSelectedLayer.getSelectedImage();

            invalidatePager(false);

        }
    }

    /**
     * Same refresh as the public overload, but mCategory is left unchanged and the pager is not
     * redrawn. Indices at or past the layer count are ignored.
     */
    private void selectLayer(int layerIndex) {
        // Update the state of the data
        if (layerIndex < mImageLayers.length) {
            mSelectedLayer = mImageLayers[layerIndex];
            mSelectedLayerIndex = layerIndex;
            ImageList selectedLayer = mSelectedLayer;
            mSelectedImageIndex = selectedLayer.getSelectedImageIndex();
            mChildLayers = selectedLayer.getChildLayerNums();
            mSelectedImage = selectedLayer.getSelectedImage();
        }
    }

    /**
     * The flag goes to the activity's gallery adapter; true also drops the adapter's cached
     * bitmaps.
     */
    public void invalidatePager(boolean wipeCache) {
        activityReference.invalidateGalleryAdapter(wipeCache);
    }

    /**
     * Applies an asset and keeps its parent and child layers on the same index. Returns the index
     * used, or -1 when the category is unmapped, or when there is no resource, no parent and no
     * child layers.
     */
    public int setAsset(Asset asset) {
        int index = -1;

        if (mCategoryOrderMap.containsKey(asset.category)) {
            int layerNum = mCategoryOrderMap.get(asset.category);

            ImageList layer = mImageLayers[layerNum];

            // Set the colour
            if (asset.hasColor()) {
                layer.setColour(asset.color);
            } else if (layer.isColourable()) {
                layer.setColourIndex(0);
                asset.color = layer.getColour();
            }

            // With no resource the layer's own selection is left as it was, and the parent's index
            // is only reported.
            if (asset.resourceId != null) {
                layer.setSelectedImageByResId(asset.resourceId);
                index = layer.getSelectedImageIndex();
            } else if (layer.getParentLayerNum() != -1) {
                int parent = layer.getParentLayerNum();
                index = mImageLayers[parent].getSelectedImageIndex();
            }

            if (layer.hasChildLayers()) {
                // The child numbers come from a HashSet, so their order is not fixed. Walking from
                // the end with index -1 (for children [a, b]): b's index is read and given to this
                // layer, then a is set to the same index, so the last child in the array decides
                // for the group.
                Integer[] layerNums = layer.getChildLayerNums().toArray(new Integer[0]);
                for (int i = layerNums.length; --i >= 0; ) {
                    if (index != -1) {
                        mImageLayers[layerNums[i]].setSelectedImageIndex(index);
                    } else {
                        index = mImageLayers[layerNums[i]].getSelectedImageIndex();
                        layer.setSelectedImageIndex(index);
                    }
                }
            }

            // Force changes to the current layer
            if (mSelectedLayerIndex == layerNum) {
                mSelectedImageIndex = index;
                mSelectedImage = layer.getSelectedImage();
            }
        }

        return index;
    }

    /**
     * Must run before any selection or drawing method. The cached selection fields still point at
     * the old layers until selectLayer runs again.
     */
    public void setLayers(ImageListLayers layers) {
        mImageLayers = layers.getLayers();
        mAssets = layers.getAssets();
        mCategoryOrderMap = layers.getCategoryLayerMap();
    }

    /**
     * Rewrites every asset from its layer on each call, so the avatar always holds a full
     * snapshot, not just the layer that changed. mAssets must not be longer than mImageLayers.
     */
    private void setAssetFields() {
        ImageList[] layers = mImageLayers;
        for (int i = 0; i < mAssets.length; i++) {
            ImageList reel = layers[i];
            Asset asset = mAssets[i];
            setAssetFields(asset, reel);

        }
    }

    /**
     * Copies the layer's colour and its selected image's resource and mask ids into the asset. A
     * null resource id gets the name "no asset"; otherwise the name is looked up from the id. The
     * asset then replaces the avatar's entry for its category.
     */
    private void setAssetFields(Asset asset, ImageList reel) {
        // Set the asset color
        asset.color = reel.getColour();

        // Set the asset resource id and name
        AssetImage image = reel.getSelectedImage();
        asset.resourceId = image.getResourceIds();
        asset.colourMaskResourceId = image.getColourMaskIds();
        if (asset.resourceId == null)
            asset.name = "no asset";
        else
            asset.name = AssetPackManager.getFilename(asset.resourceId);

        if (avatar != null)
            avatar.put(asset.category, asset);
    }

    public Avatar getAvatar() {
        return avatar;
    }

    /**
     * Unmapped categories are ignored. A real change wipes the pager cache, because the cached
     * composites no longer match.
     */
    public void setLayerVisible(Asset.Category category, boolean isVisible) {
        Integer pos = mCategoryOrderMap.get(category);

        if (pos != null) {
            ImageList images = mImageLayers[pos];
            images.setVisible(isVisible);
            invalidatePager(true);
        }
    }

    /**
     * Applies each category of the avatar through _setAsset, then reloads the selected layer's
     * cached selection. The returned map gives, per category, the image index chosen, leaving out
     * categories that have no layer.
     */
    public HashMap<Asset.Category, Integer> setAvatar(Avatar avatar) {
        this.avatar = avatar;
        HashMap<Asset.Category, Integer> selectedIndexes = new HashMap<Asset.Category, Integer>();

        // Loop through all categories and apply the avatar's asset for each
        for (Asset.Category category : Asset.Category.values()) {
            Asset asset = avatar.get(category);
            if (asset != null) {
                int imageIndex = _setAsset(asset);
                if (imageIndex != -1) {
                    selectedIndexes.put(category, imageIndex);
                }
            }
        }

        // A parent layer saved as "no asset" takes the index of the child layer that holds the
        // saved picture, so its category opens on that asset and visiting it keeps the picture.
        for (Map.Entry<Asset.Category, Integer> entry : selectedIndexes.entrySet()) {
            // Every key here has a non-null avatar asset, since only categories with an asset are
            // added to selectedIndexes.
            ImageList layer = mImageLayers[mCategoryOrderMap.get(entry.getKey())];
            if (avatar.get(entry.getKey()).resourceId == null && layer.hasChildLayers()) {
                // If several children hold a non-zero index, the last one in the set's iteration
                // order wins.
                for (int child : layer.getChildLayerNums()) {
                    int childIndex = mImageLayers[child].getSelectedImageIndex();
                    if (childIndex != 0) {
                        layer.setSelectedImageIndex(childIndex);
                        entry.setValue(childIndex);
                    }
                }
            }
        }

        // _setAsset does not always refresh the cached selection, so it is re-read from the
        // selected layer before the pager redraws with a wiped cache.
        selectLayer(mSelectedLayerIndex);
        invalidatePager(true);

        return selectedIndexes;
    }


    // Selects the asset at the given index in the current layer; returns whether the layers need merging
    public boolean setSelectedAssetIndex(int selectedAssetIndex) {
        // Does not check for a lower bound: only indexes at or past the layer size are rejected
        // and logged, which returns false.
        boolean result = false;
        if (selectedAssetIndex < mSelectedLayer.size()) {
            boolean merge = false;

            mSelectedImageIndex = selectedAssetIndex;

            // For the lips categories, any index above 0 counts as lipstick on. Every emotion
            // image is told whether to use its merged asset, and the lips layer is shown or hidden
            // to match. The EMOTIONS lookup is unboxed, so that category must be mapped.
            if (mCategory == Asset.Category.LIPS || mCategory == Asset.Category.LIPS_TOGGLE) {

                boolean lipstickEnabled = (mSelectedImageIndex > 0);

                int facePos = mCategoryOrderMap.get(Asset.Category.EMOTIONS);
                ImageList emotions = mImageLayers[facePos];
                int size = emotions.size();
                if (size > 0) {
                    if (size > 0) {
                        AssetImage emotion = emotions.get(0);
                        boolean showFace = emotion.ismUseMergedAsset();

                        for (int i = 0; i < size; i++) {
                            emotion = emotions.get(i);
                            emotion.setmUseMergedAsset(lipstickEnabled);
                        }

                        // setLayerVisible also redraws the pager with a wiped cache.
                        setLayerVisible(Asset.Category.LIPS, mSelectedImageIndex > 0);

                    }
                }
            }

            // The layer reports whether its composites must be merged again; the lips categories
            // always force a merge, since the emotion images changed as well.
            merge = mSelectedLayer.setSelectedImageIndex(mSelectedImageIndex);

            if (mCategory == Asset.Category.LIPS || mCategory == Asset.Category.LIPS_TOGGLE) {
                merge = true;
            }

            mSelectedImage = mSelectedLayer.getSelectedImage();
            // Child layers and the parent are set to the same raw index, so the whole group moves
            // together in the pager.
            if (mChildLayers != null) {
                for (int childIndex : mChildLayers) {
                    mImageLayers[childIndex].setSelectedImageIndex(selectedAssetIndex);
                }
            }

            if (mSelectedLayer.getParentLayerNum() != -1) {
                int parent = mSelectedLayer.getParentLayerNum();

                mImageLayers[parent].setSelectedImageIndex(selectedAssetIndex);

            }

            // Writes the new selections back into every asset and into the avatar.
            setAssetFields();

            if (merge) {
                result = true;
            }

        } else {
            Log.e(TAG, "Selected asset index needs to be smaller than the size of our assets array");
        }

        return result;
    }

    // Returns the number of assets in the current selected layer
    public int getCurrentAssetCountInLayer() {
        return mSelectedLayer.size();
    }

    public int getHairAssetCount() {
        int selectedLayerPos = mCategoryOrderMap.get(Asset.Category.HAIRFRONT);

        ImageList hairLayer = mImageLayers[selectedLayerPos];

        return hairLayer.size();
    }

    public AssetImage getCurrentAssetImage() {
        // Reads the selected layer directly, with no child or parent fallback, so an empty image
        // is returned as it is.
        return mSelectedLayer.get(mSelectedImageIndex);
    }

    // Returns the asset image at the index interpolated - this handles empty images and filtering for images that should be in overlapping/underlying layers
    public AssetImage getAssetImageAtIndex(int index) {
        AssetImage assetAtIndex = mSelectedLayer.get(index);

        if (assetAtIndex == null || assetAtIndex.isEmptyImage()) {
            if (mChildLayers != null) {
                int countOfChildLayersWithValidImage = 0;

                int indexToChangeTo = mSelectedLayerIndex;

                for (int childIndex : mChildLayers) {
                    AssetImage childImage = mImageLayers[childIndex].get(index);

                    if (!childImage.isEmptyImage()) {
                        indexToChangeTo = childIndex;
                        countOfChildLayersWithValidImage++;
                    }
                }

                if (countOfChildLayersWithValidImage > 1) {
                    Log.e(TAG, "Two or more child layers have valid images. This should never happen! Our asset layering xml must be broken");
                } else if (countOfChildLayersWithValidImage == 1) {

                    if (indexToChangeTo < mImageLayers.length) {
                        ImageList childLayer = mImageLayers[indexToChangeTo];
                        if (index < childLayer.size()) {
                            assetAtIndex = mImageLayers[indexToChangeTo].get(index);
                            return assetAtIndex;
                        }

                    }

                }
            }

            if (mSelectedLayer.getParentLayerNum() != -1) {
                ImageList parentList = mImageLayers[mSelectedLayer.getParentLayerNum()];

                if (index < parentList.size()) {
                    assetAtIndex = parentList.get(index);

                    return assetAtIndex;
                }
            }

            assetAtIndex = null;

        }

        return assetAtIndex;
    }

    // Returns the asset and the layer of the asset image interpolated at index accounting for overlapping or underlapping layers
    public AssetLayerWrapper getAssetImageLayerWrapperAtIndex(int index) {
        AssetImage assetAtIndex = mSelectedLayer.get(index);

        if (assetAtIndex == null || assetAtIndex.isEmptyImage()) {
            if (mChildLayers != null) {
                int countOfChildLayersWithValidImage = 0;

                int indexToChangeTo = mSelectedLayerIndex;

                for (int childIndex : mChildLayers) {
                    AssetImage childImage = mImageLayers[childIndex].get(index);

                    if (!childImage.isEmptyImage()) {
                        indexToChangeTo = childIndex;
                        countOfChildLayersWithValidImage++;
                    }
                }

                if (countOfChildLayersWithValidImage > 1) {
                    Log.e(TAG, "Two or more child layers have valid images. This should never happen! Our asset layering xml must be broken");
                } else if (countOfChildLayersWithValidImage == 1) {

                    if (indexToChangeTo < mImageLayers.length) {
                        ImageList childLayer = mImageLayers[indexToChangeTo];
                        if (index < childLayer.size()) {
                            return new AssetLayerWrapper(mImageLayers[indexToChangeTo].get(index), indexToChangeTo);
                        }
                    }

                }
            }

            if (mSelectedLayer.getParentLayerNum() != -1) {
                ImageList parentList = mImageLayers[mSelectedLayer.getParentLayerNum()];

                if (index < parentList.size()) {
                    return new AssetLayerWrapper(parentList.get(index), mSelectedLayer.getParentLayerNum());
                }
            }

            return null;

        }

        return new AssetLayerWrapper(assetAtIndex, mSelectedLayerIndex);
    }


    /**
     * Pairs an asset image with the index of the layer it was found in. As a non-static inner
     * class, each instance holds a reference to its model.
     */
    public class AssetLayerWrapper {
        private AssetImage assetImage;
        private int layer;

        public AssetLayerWrapper(AssetImage assetImage, int layer) {
            this.assetImage = assetImage;
            this.layer = layer;
        }

        public AssetImage getAssetImage() {
            return assetImage;
        }

        public void setAssetImage(AssetImage assetImage) {
            this.assetImage = assetImage;
        }

        public int getLayer() {
            return layer;
        }

        public void setLayer(int layer) {
            this.layer = layer;
        }
    }

    /**
     * Pairs a bitmap, which may be null, with the index of the layer it should be drawn at.
     */
    public class BitmapLayerWrapper {
        private Bitmap bitmap;
        private int layer;

        public BitmapLayerWrapper(Bitmap bitmap, int layer) {
            this.bitmap = bitmap;
            this.layer = layer;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public int getLayer() {
            return layer;
        }

        public void setLayer(int layer) {
            this.layer = layer;
        }
    }

    /**
     * mSelectedImageIndex is an Integer, so this throws a NullPointerException before any layer
     * has been selected.
     */
    public int getCurrentAssetIndex() {
        return mSelectedImageIndex;
    }

    // Changes the colour of the currently selected layer and its child layers, except the lips layer
    public void setColourForCurrentLayer(int colourIndex) {
        ImageList selectedLayer = mSelectedLayer;

        selectedLayer.changeColour(colourIndex);

        if (mChildLayers != null && mChildLayers.size() > 0) {

            for (int childIndex : mChildLayers) {
                // When a lips layer is mapped, a child that is the lips layer keeps its own
                // colour; every other child changes along with the selected layer.
                if (mCategoryOrderMap.get(Asset.Category.LIPS) != null) {
                    if (childIndex != mCategoryOrderMap.get(Asset.Category.LIPS)) {
                        ImageList layer = mImageLayers[childIndex];
                        layer.changeColour(colourIndex);
                    }
                } else {
                    ImageList layer = mImageLayers[childIndex];
                    layer.changeColour(colourIndex);
                }
            }

        }
        // The avatar's assets take the new colour, as they take a new selection.
        setAssetFields();
    }

    // This is used for when we have two bitmaps available, and need to determine which layer one is on.
    public int getLayerForAssetInCurrentCategory(int index) {
        AssetImage asset = mSelectedLayer.get(index);

        int countOfChildLayersWithValidImage = 0;
        int resultIndex = mSelectedLayerIndex;

        if (mChildLayers != null && mChildLayers.size() > 0) {
            for (int childIndex : mChildLayers) {
                AssetImage child = mImageLayers[childIndex].get(index);
                if (!child.isEmptyImage()) {
                    resultIndex = childIndex;
                    countOfChildLayersWithValidImage++;
                }
            }
        }

        // For example, a non-empty selected image plus one child image gives -1, meaning both
        // layers carry a bitmap.
        if (asset != null && !asset.isEmptyImage() && countOfChildLayersWithValidImage > 0) {
            resultIndex = -1;
        } else if (asset != null && countOfChildLayersWithValidImage == 0) {
            resultIndex = mSelectedLayerIndex;
        } else {
            if (countOfChildLayersWithValidImage > 1) {
                Log.e(TAG, "Two or more child layers have valid images. This should never happen! Our asset layering xml must be broken");
            } else if (countOfChildLayersWithValidImage == 1) {

                if (resultIndex < mImageLayers.length) {
                    return resultIndex;
                }

            }
            resultIndex = -1;
        }

        return resultIndex;
    }

    public int getLayerCount() {
        return mImageLayers.length;
    }

    public int getCurrentLayerIndex() {
        return mSelectedLayerIndex;
    }

    public ImageList getCurrentLayer() {
        return mSelectedLayer;
    }

    // Determine if the currently selected asset is colourable
    public boolean isCurrentAssetColourable() {
        boolean colourable = false;

        if (mCategory == Asset.Category.LIPS || mCategory == Asset.Category.LIPS_TOGGLE) {
            colourable = mSelectedImageIndex > 0;
        } else if (!mSelectedImage.isEmptyImage()) {
            colourable = mSelectedImage.isColourable();
        } else {

            if (mChildLayers != null) {
                int countOfChildLayersWithValidImage = 0;

                int indexToChangeTo = mSelectedLayerIndex;

                for (int childIndex : mChildLayers) {
                    AssetImage childImage = mImageLayers[childIndex].get(mSelectedImageIndex);

                    if (!childImage.isEmptyImage()) {
                        indexToChangeTo = childIndex;
                        countOfChildLayersWithValidImage++;
                    }
                }

                if (countOfChildLayersWithValidImage > 1) {
                    Log.e(TAG, "Two or more child layers have valid images. This should never happen! Our asset layering xml must be broken");
                } else if (countOfChildLayersWithValidImage == 1) {

                    if (indexToChangeTo < mImageLayers.length) {
                        ImageList childLayer = mImageLayers[indexToChangeTo];
                        if (mSelectedImageIndex < childLayer.size()) {
                            return mImageLayers[indexToChangeTo].get(mSelectedImageIndex).isColourable();
                        }

                    }

                }
            }

            if (mSelectedLayer.getParentLayerNum() != -1) {
                ImageList parentList = mImageLayers[mSelectedLayer.getParentLayerNum()];

                if (mSelectedImageIndex < parentList.size()) {
                    return parentList.get(mSelectedImageIndex).isColourable();
                }
            }
        }
        return colourable;
    }

    /**
     * Uses the same child-then-parent search as the colour check, but applies isImageDeleteable to
     * the layer that actually holds the image. It is false when the selected image is empty and no
     * other layer stands in for it.
     */
    public boolean isCurrentAssetDeleteable() {
        boolean imageDeleteable = false;

        if (!mSelectedImage.isEmptyImage())
            imageDeleteable = isImageDeleteable(mSelectedLayerIndex, mSelectedImageIndex);
        else {
            if (mChildLayers != null) {
                int countOfChildLayersWithValidImage = 0;

                int indexToChangeTo = mSelectedLayerIndex;

                for (int childIndex : mChildLayers) {
                    AssetImage childImage = mImageLayers[childIndex].get(mSelectedImageIndex);

                    if (!childImage.isEmptyImage()) {
                        indexToChangeTo = childIndex;
                        countOfChildLayersWithValidImage++;
                    }
                }

                if (countOfChildLayersWithValidImage > 1) {
                    Log.e(TAG, "Two or more child layers have valid images. This should never happen! Our asset layering xml must be broken");
                } else if (countOfChildLayersWithValidImage == 1) {

                    if (indexToChangeTo < mImageLayers.length) {
                        return isImageDeleteable(indexToChangeTo, mSelectedImageIndex);
                    }

                }
            }

            if (mSelectedLayer.getParentLayerNum() != -1) {
                imageDeleteable = isImageDeleteable(mSelectedLayer.getParentLayerNum(), mSelectedImageIndex);
            }
        }

        return imageDeleteable;

    }

    // Returns an array of colours for the currently selected layer
    public int[] getColoursForCurrentLayer() {
        if (mCategory == Asset.Category.LIPS || mCategory == Asset.Category.LIPS_TOGGLE) {
            return mImageLayers[mCategoryOrderMap.get(Asset.Category.LIPS)].getColourRange();
        }
        return mSelectedLayer.getColourRange();
    }

    public int getColourIndexOfCurrentLayer() {
        return mSelectedLayer.getColourIndex();
    }

    public HashSet<Integer> getChildLayers() {
        return mChildLayers;
    }

    public int getParentLayer() {
        return mSelectedLayer.getParentLayerNum();
    }

    /**
     * Lists every other layer, not only child layers, whose paint equals the selected layer's
     * paint. For the lips categories the EMOTIONS layer is added as well. Returns an empty array
     * when the selected layer has no paint.
     */
    public int[] getChildLayersWhichSharePaintObject() {
        WeeMeePaint currentPaint = mSelectedLayer.getWeeMeePaint();
        ArrayList<Integer> childLayersWhichSharePaint = new ArrayList<Integer>();

        if (currentPaint != null) {

            for (int i = 0; i < mImageLayers.length; i++) {
                if (i != mSelectedLayerIndex) {
                    ImageList layer = mImageLayers[i];
                    WeeMeePaint layerPaint = layer.getWeeMeePaint();

                    if (layerPaint != null) {

                        if (layerPaint.equals(currentPaint)) {
                            childLayersWhichSharePaint.add(i);
                        }
                    }
                }
            }

            if (mCategory == Asset.Category.LIPS || mCategory == Asset.Category.LIPS_TOGGLE) {
                childLayersWhichSharePaint.add(mCategoryOrderMap.get(Asset.Category.EMOTIONS));
            }

            int[] returnValues = new int[childLayersWhichSharePaint.size()];

            for (int c = 0; c < childLayersWhichSharePaint.size(); c++) {
                returnValues[c] = childLayersWhichSharePaint.get(c);
            }

            return returnValues;
        } else {
            return new int[0];
        }

    }

    public HashMap<Asset.Category, Integer> getmCategoryOrderMap() {
        return mCategoryOrderMap;
    }

    /**
     * Gives the EMOTIONS layer index while a lips category is selected, and -1 otherwise; the map
     * value is unboxed, so EMOTIONS must be mapped in the lips case.
     */
    public int getEmotionspLayerIfOnLips() {
        return mCategory == Asset.Category.LIPS || mCategory == Asset.Category.LIPS_TOGGLE ? mCategoryOrderMap.get(Asset.Category.EMOTIONS) : -1;
    }
}
