package com.valsabex.weemeeLibrary.ui.categoryGallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.ImageView;

import com.valsabex.weemeeLibrary.ui.asset.Asset;

/**
 * A simple {@link ImageView} extension showing the unselected image of a category
 * and holding the category it represents.
 *
 *
 */
public class CategoryImageView extends ImageView {

    private Asset.Category mCategory;
    private int mColour;

    public CategoryImageView(Context ctx, int unselectedResId, Asset.Category category) {
        super(ctx);

        setImageResource(unselectedResId);

        mCategory = category;


        // Stored but not read by any code here.
        mColour = Color.rgb(100, 120, 170);

    }



	public Asset.Category getCategory() {
		return this.mCategory;
	}


    @Override
    protected void onDraw(Canvas canvas) {
        // The return value is dropped, so the selected state has no effect on drawing.
        isSelected();
        super.onDraw(canvas);

    }
}
