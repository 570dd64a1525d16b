/*
 * Holds the fixed set of images a user can choose from in one category, the selected index, and an
 * optional WeeMeePaint that every added image draws with. A null paint means the list cannot be
 * coloured, and a paint shared with other lists ties their colours together. Lists are also linked
 * for layering, through a parent layer number and a set of child layer numbers, and for masking:
 * one list's selection switches masking on or off in its target list, whose images then take their
 * mask from the selected image of the target's supplier list.
 */
package com.valsabex.weemeeLibrary.ui.asset;

import android.graphics.Color;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * This class holds all the images that represent choices that a user can make in a category
 */

public class ImageList {

    /**
     * Filled in order by add; every slot must be filled before setVisible, masking or selection by
     * file, since those walk each slot.
     */
    private AssetImage[] mImages;
    private WeeMeePaint mPaint = null;
    /**
     * One flag per image index, marking which selections turn masking on in mShapeMaskTarget; an
     * index past its end counts as not maskable.
     */
    private ArrayList<Boolean> mMaskable;
    private SelectionCallBack mCallback;
    private int mSelectedImageIndex = 0;
    private boolean mIsColourShared = false;

    private ImageList mShapeMaskSupplier;
    private ImageList mShapeMaskTarget;

    /**
     * -1 means the list has no parent layer.
     */
    private int mParentLayer = -1;
    private HashSet<Integer> mChildLayers = null;

    /**
     * Smallest and largest numbers in mChildLayers; both stay -1 until the first child is added.
     */
    private int mLowestChildLayer = -1;
    private int mHighestChildLayer = -1;

    private boolean mUseShapeMask = false;

    /**
     * Next free slot in mImages; adding more than numImages images throws
     * ArrayIndexOutOfBoundsException.
     */
    private int mEndPos;

    public interface SelectionCallBack {
        public void onNewSelection(int position);
    }

    public ImageList(int[] colourRange, int numImages) {
        mImages = new AssetImage[numImages];
        mEndPos = 0;
        if (colourRange != null)
            mPaint = new WeeMeePaint(colourRange);
    }

    public ImageList(int colourRange[], WeeMeePaint sharedColour, int numImages) {
        mImages = new AssetImage[numImages];
        mEndPos = 0;
        if (sharedColour != null) {
            mIsColourShared = true;
            mPaint = sharedColour;
        } else if (colourRange != null)
            mPaint = new WeeMeePaint(colourRange);
    }

    public ImageList(int[] colourRange, WeeMeePaint parentColour, int parentLayer, int numImages) {
        this(colourRange, parentColour, numImages);
        mParentLayer = parentLayer;
    }

    public ImageList(int[] colourRange, int parentLayer, int numImages) {
        this(colourRange, numImages);
        mParentLayer = parentLayer;
    }

    public void setCallback(SelectionCallBack callback) {
        mCallback = callback;
    }

    /**
     * Example: adding 5, then 3, then 8 gives lowest 3 and highest 8. A number already present
     * leaves the set and both bounds unchanged.
     */
    public void addChildLayer(int num) {
        if (mChildLayers == null) {
            mChildLayers = new HashSet<Integer>();
            mLowestChildLayer = num;
            mHighestChildLayer = num;
        } else if (num < mLowestChildLayer) {
            mLowestChildLayer = num;
        } else if (num > mHighestChildLayer) {
            mHighestChildLayer = num;
        }
        mChildLayers.add(num);
    }

    public void add(AssetImage i) {
        mImages[mEndPos++] = i;
        // The image draws with this list's paint, which may be null or shared with other lists.
        i.setPaint(mPaint);
    }

    /**
     * An index past the end returns the last image instead of throwing; a negative index still
     * throws.
     */
    public AssetImage get(int whichImage) {
        if (whichImage >= mImages.length)
            return mImages[mImages.length - 1];
        return mImages[whichImage];
    }

    public AssetImage getSelectedImage() {
        // With masking on, the mask from the supplier list's current selection is applied before
        // the image is returned.
        return mUseShapeMask ? getShapeMaskedImage() : mImages[mSelectedImageIndex];
    }

    public int getSelectedImageIndex() {
        return mSelectedImageIndex;
    }

    /**
     * An out-of-range index changes nothing, fires no callback and returns false. Otherwise the
     * callback fires and the target's masking is set to this index's flag; the result is true only
     * if that changed the target's state, for example from off to on.
     */
    public boolean setSelectedImageIndex(int which) {
        boolean maskChange = false;
        if (which >= 0 && which < mImages.length) {
            mSelectedImageIndex = which;
            if (mCallback != null)
                mCallback.onNewSelection(which);

            if (mShapeMaskTarget != null && mMaskable != null && which < mMaskable.size() && mMaskable.get(which)) {
                maskChange = !mShapeMaskTarget.isUsingShapeMask();
                mShapeMaskTarget.useShapeMask(true);
            } else if (mShapeMaskTarget != null) {
                maskChange = mShapeMaskTarget.isUsingShapeMask();
                mShapeMaskTarget.useShapeMask(false);
            }
        }
        return maskChange;
    }

    public boolean isSelectedImageColourable() {
        return mImages[mSelectedImageIndex].isColourable();
    }

    public void changeColour(int index) {
        if (mPaint != null)
            mPaint.setColourIndex(index);
    }

    public void changePaintCategory(String catName) {
        // no-op
    }

    public int size() {
        return mImages.length;
    }

    public int getColourIndex() {
        if (mPaint == null)
            return 0;
        return mPaint.getColourIndex();
    }

    public int[] getColourRange() {
        if (mPaint == null)
            return null;
        return mPaint.getColourRange();
    }

    public int getColour() {
        if (mPaint == null)
            return Color.WHITE;
        // Example: with a six-colour range and index 2 this returns the third colour; with no
        // paint it returns white.
        return mPaint.getColourRange()[mPaint.getColourIndex()];
    }

    public boolean isSharedColour() {
        return mIsColourShared;
    }

    public int getParentLayerNum() {
        return mParentLayer;
    }

    public void setParentLayerNum(int num) {
        mParentLayer = num;
    }

    public int getLowestChildLayer() {
        return mLowestChildLayer;
    }

    public int getHighestChildLayer() {
        return mHighestChildLayer;
    }

    /**
     * Returns the live set, or null while no child has been added.
     */
    public HashSet<Integer> getChildLayerNums() {
        return mChildLayers;
    }

    public boolean hasChildLayers() {
        return mChildLayers != null;
    }

    /**
     * Unlike setColourIndex this needs a paint; a colour missing from the range leaves the index
     * as it was.
     */
    public void setColour(int c) {
        mPaint.setColour(c);
    }

    public void setColourIndex(int i) {
        if (mPaint != null)
            mPaint.setColourIndex(i);
    }

    /**
     * Resets the selection to 0 first, so a null or unmatched file leaves image 0 selected with no
     * callback and no mask change. Files are compared with File.equals and the scan runs from the
     * end, so when several images use one file the highest index wins.
     */
    public boolean setSelectedImageByResId(File resId) {
        boolean maskChange = false;

        final AssetImage[] images = mImages;
        mSelectedImageIndex = 0;
        if (resId != null) {
            for (int i = images.length; --i >= 0; ) {
                File ids = images[i].getResourceIds();
                if (((resId == null && ids == null) || (ids != null && ids.equals(resId)))) {
                    mSelectedImageIndex = i;
                    if (mCallback != null)
                        mCallback.onNewSelection(i);
                    // As in setSelectedImageIndex, an index missing from mMaskable counts as not
                    // maskable.
                    if (mShapeMaskTarget != null && mMaskable != null && i < mMaskable.size() && mMaskable.get(i)) {
                        maskChange = true == !mShapeMaskTarget.isUsingShapeMask();
                        mShapeMaskTarget.useShapeMask(true);
                    } else if (mShapeMaskTarget != null) {
                        maskChange = mShapeMaskTarget.isUsingShapeMask();
                        mShapeMaskTarget.useShapeMask(false);
                    }
                    break;
                }
            }
        }
        return maskChange;
    }

    public boolean isColourable() {
        return mPaint != null;
    }

    public void setShapeMaskSupplier(ImageList supplier) {
        mShapeMaskSupplier = supplier;
    }

    /**
     * Needs a supplier whenever this list is told to use a mask. Every image, not just the
     * selected one, gets the supplier's current image as its mask.
     */
    private AssetImage getShapeMaskedImage() {
        AssetImage a;
        for (AssetImage image : mImages) {
            image.setShapeMasks(mShapeMaskSupplier.getSelectedImage());
        }

        a = mImages[mSelectedImageIndex];
        a.setShapeMasks(mShapeMaskSupplier.getSelectedImage());

        return a;
    }

    /**
     * Called on the target list from the selecting list's two selection setters; every image
     * follows the new state.
     */
    private void useShapeMask(boolean useMask) {
        mUseShapeMask = useMask;
        for (AssetImage image : mImages) {
            image.useShapeMask(mUseShapeMask);
        }
    }

    public void setVisible(boolean isVisible) {
        for (AssetImage image : mImages) {
            image.setVisible(isVisible);
        }
    }

    public boolean isUsingShapeMask() {
        return mUseShapeMask;
    }

    /**
     * Makes this list the one whose selection controls masking in the given list; the flag list is
     * kept by reference.
     */
    public void setShapeMaskTarget(ImageList mask, ArrayList<Boolean> indexes) {
        mShapeMaskTarget = mask;
        mMaskable = indexes;
    }

    public WeeMeePaint getWeeMeePaint() {
        return mPaint;
    }

    public ImageList getShapeMaskTarget() {
        return mShapeMaskTarget;
    }

    public ImageList getShapeMaskSupplier() {
        return mShapeMaskSupplier;
    }
}
