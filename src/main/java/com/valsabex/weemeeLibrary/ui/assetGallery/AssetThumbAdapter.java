/*
 * Supplies square ImageViews for a gallery of asset thumbnails owned by the hosting
 * ViewPagerActivity. The item count comes from a static field on that activity, while each
 * position is wrapped modulo mSize onto the activity's gallery model, so positions past the real
 * asset count repeat earlier assets. The actual bitmap is handed to the activity's gallery image
 * worker, which fills the view. mSize must be positive before getView runs, since a zero modulus
 * throws ArithmeticException.
 */
package com.valsabex.weemeeLibrary.ui.assetGallery;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.valsabex.weemeeLibrary.activity.ViewPagerActivity;
import com.valsabex.weemeeLibrary.ui.asset.AssetImage;
import com.valsabex.weemeeLibrary.utils.ImageWorker;

/**
 * A simple image adapter for a gallery showing assets for a category.
 *
 *
 */
public class AssetThumbAdapter extends BaseAdapter {
    private final ViewPagerActivity parent;
    private final int width;
    private final int height;
    private int mSize;

    public AssetThumbAdapter(final ViewPagerActivity parent, int mSize, int screenWidth) {

        this.parent = parent;
        this.mSize = mSize;

        final Resources resources = parent.getResources();
        final DisplayMetrics dm = resources.getDisplayMetrics();
        final float density = dm.density;
        final float padding_in_dp = 5;
        final float padding = padding_in_dp * density;
        // screenWidth / 5 is integer division before the density padding is subtracted: 1080 px at
        // density 2 gives 216 - 10 = 206 px per thumbnail.
        width = (int) ((screenWidth / 5) - padding);
        height = (int) (width * 0.6966292f);

    }


    public int getCount()
    {
        return ViewPagerActivity.currentAdapterMaxSize;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView image = null;

        if (this.parent != null) {
            // A new view is built on each call and convertView is ignored.
            image = new ImageView(this.parent);
            image.setLayoutParams(new Gallery.LayoutParams(width, width));
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // Wrapping maps an oversized position back onto a real asset: with mSize 12, position
            // 25 loads asset 1.
            AssetImage assetImage = this.parent.getGalleryModel().getAssetImageAtIndex(position % mSize );

            ImageWorker worker = this.parent.getGalleryImageWorker();
            // With no worker the ImageView is returned without an image.
            if (worker != null)
                this.parent.getGalleryImageWorker().loadImage(assetImage, image);
        }
        return image ;
    }

	public int getmSize() {
		return mSize;
	}

	public void setmSize(int mSize) {
		this.mSize = mSize;
	}


}
