package com.valsabex.weemeeLibrary.ui.asset;

import java.util.HashMap;

/**
 * This class aggregates ImageList objects, so that they can be passed around as a single entity
 */

public class ImageLists {

    private HashMap<Asset.Category, ImageList> mImageListMap = new HashMap<Asset.Category, ImageList>();

    /**
     * Selects the index before storing. A negative index passes this check, but
     * setSelectedImageIndex ignores it.
     */
    public void addImageList(Asset.Category category, ImageList imageList, int selectedIndex) {
        if (selectedIndex > imageList.size() - 1) throw new IllegalArgumentException("selectedIndex > images.length-1");
        imageList.setSelectedImageIndex(selectedIndex);
        mImageListMap.put(category, imageList);
    }

    public HashMap<Asset.Category, ImageList> getImageLists() {
        return mImageListMap;
    }
}
