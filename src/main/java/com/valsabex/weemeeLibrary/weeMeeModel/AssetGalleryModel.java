package com.valsabex.weemeeLibrary.weeMeeModel;

import com.valsabex.weemeeLibrary.activity.ViewPagerActivity;
import com.valsabex.weemeeLibrary.ui.asset.Asset;
import com.valsabex.weemeeLibrary.ui.asset.AssetImage;
import com.valsabex.weemeeLibrary.ui.asset.ImageList;
import com.valsabex.weemeeLibrary.ui.asset.ImageLists;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles the representation of the asset thumbnail gallery: the selector lists of one gender,
 * which category's reel is visible, the selected thumbnail per category and the reel's colour.
 * It is the gallery's counterpart of AssetPagerModel.
 */
public class AssetGalleryModel {

    private ImageList mVisibleReel;
    private ImageLists mImageLists;
    private ViewPagerActivity activityReference;

    public AssetGalleryModel(ViewPagerActivity activityReference) {
        this.activityReference = activityReference;
    }

    /**
     * Must run before any other call: the selector lists of the chosen gender.
     */
    public void setImageLists(ImageLists imageLists) {
        mImageLists = imageLists;
    }

    /**
     * Shows the reel of the given category. A category without a selector list keeps the current
     * reel.
     */
    public void setVisibleReel(Asset.Category category) {
        // Throws NullPointerException unless setImageLists has run.
        ImageList reel = mImageLists.getImageLists().get(category);
        if (reel != null) {
            mVisibleReel = reel;
        }
    }

    /**
     * Selects, per category, the thumbnail at the index the pager model chose for the avatar.
     */
    public void setSelectedImages(HashMap<Asset.Category, Integer> selectedIndexes) {
        // Categories that have no selector list are skipped. The index is not checked here against
        // the reel's size.
        for (Map.Entry<Asset.Category, Integer> entry : selectedIndexes.entrySet()) {
            ImageList reel = mImageLists.getImageLists().get(entry.getKey());
            if (reel != null) {
                // A null index would throw NullPointerException when unboxed.
                reel.setSelectedImageIndex(entry.getValue());
            }
        }
    }

    // Returns the number of thumbnails in the visible reel
    public int getAssetCount() {
        // Needs a reel set by setVisibleReel; until then mVisibleReel is null.
        return mVisibleReel.size();
    }

    /**
     * Colours the visible reel. Thumbnails are cached by name, not by colour, so the gallery's
     * cache is wiped and the gallery redrawn.
     */
    public void setColour(int colourIndex) {
        mVisibleReel.changeColour(colourIndex);
        activityReference.invalidateGalleryAdapter(true);
    }

    public AssetImage getAssetImageAtIndex(int index) {
        // The index must lie below getAssetCount().
        return mVisibleReel.get(index);
    }
}
