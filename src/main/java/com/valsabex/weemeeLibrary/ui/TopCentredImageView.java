/*
 * Image view that scales its drawable by a set factor and places it centred horizontally at the
 * top of the view, using an image matrix. The matrix is rebuilt when the size changes and when a
 * new drawable is set. It is also built lazily in onDraw if it is still missing. Drawing is
 * skipped when there is no drawable or its intrinsic size is zero.
 */
package com.valsabex.weemeeLibrary.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TopCentredImageView extends ImageView {

    private Matrix mCentredYMatrix;
    private float mScaleFactor = 1f;

    public TopCentredImageView(Context context) {
        super(context);
    }

    public TopCentredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopCentredImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Scales the drawable and centres it horizontally, aligned to the top of the view
    private void updateMatrix(){
        // The matrix set below only takes effect in MATRIX scale type.
        setScaleType(ScaleType.MATRIX);

        mCentredYMatrix = new Matrix();

        if (mCentredYMatrix != null){

            Drawable drawable = getDrawable();
            if (drawable != null){
                int width = getWidth() - getPaddingLeft() - getPaddingRight();

                int imageWidth = drawable.getIntrinsicWidth();

                // Example: a 300 px content width, a 200 px image and a factor of 1.2 give (300 -
                // 240) * 0.5 + 0.5 = 30.5, which the cast truncates to 30; adding 0.5 rounds
                // non-negative values to the nearest pixel.
                int dx = (int) ((width - imageWidth * mScaleFactor) * 0.5f + 0.5f);

                // The scale is applied before the translation, so dx is moved in view pixels and
                // is not scaled.
                mCentredYMatrix.postScale(mScaleFactor, mScaleFactor);

                mCentredYMatrix.postTranslate(dx, 0);
                setImageMatrix(mCentredYMatrix);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable mDrawable = getDrawable();

        if (mDrawable != null) {
            int intrinsicDWidth = mDrawable.getIntrinsicWidth();
            int intrinsicDHeight = mDrawable.getIntrinsicHeight();

            if (intrinsicDWidth != 0 && intrinsicDHeight != 0) {
                if (mCentredYMatrix == null) {
                    //calculate the new matrix
                    updateMatrix();
                    if (mCentredYMatrix == null) {
                        // still no matrix
                        return;
                    }
                }

                super.onDraw(canvas);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The horizontal offset depends on the view width, so the matrix must be rebuilt once the
        // size is known.
        updateMatrix();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public float getmScaleFactor() {
        return mScaleFactor;
    }

    public void setmScaleFactor(float mScaleFactor) {
        // The new factor is only used at the next rebuild of the matrix, which happens on a size
        // change or when a drawable is set.
        this.mScaleFactor = mScaleFactor;
    }

    @Override
    public void setImageDrawable(Drawable mDrawable) {
        super.setImageDrawable(mDrawable);
        // Recomputes the offset for the new drawable's intrinsic width.
        updateMatrix();
    }

}
