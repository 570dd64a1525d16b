package com.valsabex.weemeeLibrary.ui.categoryGallery;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.valsabex.weemeeLibrary.ui.asset.Asset;

/**
 * A simple image adapter for the category gallery. Each image view is a {@link CategoryImageView} which
 * takes an image resource representing the unselected category and it's category.
 *
 */
public class CategoryImageAdapter extends BaseAdapter
{
    private final int mItemWidth;
    private final int mItemHeight;
    private Context mContext;
    private int[] mUnselectedImageIds = null;
    private Asset.Category[] mCategories;

    public CategoryImageAdapter(Context context, int[] unselectedImageIds, BitmapFactory.Options imageOptions, Asset.Category[] categories,
    		int screenWidth)
    {
        mContext = context;
        mUnselectedImageIds = unselectedImageIds;

        Resources resources = context.getResources();

        DisplayMetrics dm = resources.getDisplayMetrics();
        float density = dm.density;
        float padding_in_dp = 5;
        float padding = padding_in_dp * density;
        // Each cell is a fifth of the screen less 5dp, e.g. 480px at density 1.5 gives 96 - 7.5,
        // cast to 88.
        mItemWidth = (int) ((screenWidth / 5) - padding);

        // Keeps the aspect ratio of the decoded bounds, so outWidth must be non-zero or the height
        // becomes NaN or infinite.
        float ratio = (float)imageOptions.outHeight/(float)imageOptions.outWidth;
        mItemHeight = (int) (mItemWidth * ratio);
        mCategories = categories;
        Log.d("CategoryImageAdapter", "Setup");
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	// Image and category are fixed only when a view is created, so a recycled view keeps its
    	// first pair even at another position.
    	if(convertView == null)
    	{
    		//Create a new one
    		convertView = new CategoryImageView(mContext, mUnselectedImageIds[position % mUnselectedImageIds.length],
    				                      mCategories[position % mCategories.length]);
    	}
    	((CategoryImageView) convertView).setScaleType(ImageView.ScaleType.CENTER_CROP);

        convertView.setLayoutParams(new Gallery.LayoutParams(mItemWidth, mItemHeight));

        return convertView;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount()
    {
        // The huge count lets the gallery scroll without end, with positions wrapped by modulo
        // below.
        return Integer.MAX_VALUE;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position)
    {
    	return mCategories[position % mCategories.length];
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Assign a new set of images to the adapter.
     * @param imageIds
     */
    public void setImageIds(int[] imageIds)
    {
        // Views already made keep their old image, since images are set only at creation.
        mUnselectedImageIds = imageIds;
    }

    /**
     * @return The number of images registered with the adapter.
     */
    public int getNumImages()
    {
        return mUnselectedImageIds.length;
    }
}
