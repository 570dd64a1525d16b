/*
 * Gallery subclass that marks its centre slot with a decoration chosen by the galleryMode XML
 * attribute. In CATEGORY_MODE, onDraw draws a follow path with a gradient paint. The path runs
 * along the bottom edge and steps up around the middle fifth of the width. In ASSET_MODE,
 * dispatchDraw paints a white rounded-rectangle ring with a shadow over the middle fifth, on top
 * of the children. onSizeChanged rebuilds both shapes and the shader for the new size. Touch
 * handling records whether a finger is down or moving, and can block scrolling.
 */
package com.valsabex.weemeeLibrary.ui.customWidgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.valsabex.weemeeLibrary.R;

public class WeeGallery extends Gallery{

	private Paint mPaint;
	private Path mPath;
	private ShapeDrawable roundRectOverlay;
	private int width;
	private int height;
	
	/**
	 * When false, onTouchEvent still updates isBeingTouched but returns false instead of passing
	 * the event to Gallery.
	 */
	private boolean shouldEnableTouch=true;
	private boolean isBeingTouched=false;
	
	/**
	 * Values of the galleryMode attribute; CATEGORY_MODE is also the result when the attribute is
	 * absent or the one-argument constructor is used.
	 */
	private static final int CATEGORY_MODE = 1;
	private static final int ASSET_MODE = 2;
	
	private int galleryMode = CATEGORY_MODE;
	/**
	 * Pixels per dp, used by makeRoundRect to scale radii, inset and offsets.
	 */
	private float densityScale = 1.0f;
	

	public WeeGallery(Context context) {
        super(context);
        initDrawables(context);
    }

    public WeeGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WeeGallery);
        galleryMode = a.getInt(R.styleable.WeeGallery_galleryMode, CATEGORY_MODE);
        a.recycle();
        // Must run after galleryMode is read, because initDrawables creates mPaint only in
        // CATEGORY_MODE.
        initDrawables(context);
    }
    
    private void initDrawables(Context context){
    	// figure out scale
        // individual images will need to put their own density scaling.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        densityScale = dm.density;
    	// In ASSET_MODE mPaint stays null; onSizeChanged checks for that, and onDraw uses it only
    	// in CATEGORY_MODE.
    	if(galleryMode == CATEGORY_MODE){
	        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	        // setup the default paint for the follow path
	        PathEffect mEffect = new CornerPathEffect(10);
	        // The radius of 10 is in raw pixels and is not multiplied by densityScale.
	        mPaint.setPathEffect(mEffect);
    	}
    }
	
	@Override
	  public boolean onTouchEvent(MotionEvent event) {
		  boolean result=false;
		  // ACTION_UP, ACTION_CANCEL and any other action clear the flag.
		  if(event.getAction() == MotionEvent.ACTION_DOWN
	    			|| event.getAction() == MotionEvent.ACTION_MOVE){
			  isBeingTouched = true;
		  }else{
			  isBeingTouched = false;
		  }
		  // Returning false for ACTION_DOWN means this view gets no more events of that gesture,
		  // so no scroll happens.
		  result = shouldEnableTouch?super.onTouchEvent(event):result;
	      return result; 
	  }
	
	public void setScrollingEnabled(boolean enable){
		shouldEnableTouch = enable;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {
		return super.onFling(e1, e2, velocityX, velocityY);
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return super.onScroll(e1, e2, distanceX, distanceY);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
	}
	

    private static int getCenterOfView(View view) {
        return view.getLeft() + view.getWidth() / 2;
    }

    private int getCenterOfGallery() {
        // Centre of the content area, e.g. width 500, left padding 20, right padding 10 gives
        // 470/2 + 20 = 255.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
    }
	
    public boolean isInSlot(){
    	// Requires a selected child; getCenterOfView dereferences it directly.
    	int selectedCenter = getCenterOfView(getSelectedView());
        int targetCenter = getCenterOfGallery();
        int scrollAmount = targetCenter - selectedCenter;
        // True only when the selected child is centred to the exact pixel, which is usually not
        // the case while a scroll is still settling.
        return scrollAmount==0;
    }
	
	 @Override
	 protected void onDraw(Canvas canvas) {
		 	super.onDraw(canvas);
		 	if(galleryMode == CATEGORY_MODE){
		        // Only null before the first onSizeChanged; onSizeChanged always replaces the
		        // path.
		        if (mPath == null) {
		            mPath = makeFollowPath(width, height);
		        }
		        // draw the path down the middle around the middle icon
		        canvas.drawPath(mPath, mPaint);
		 	}
	 }

    private static Path makeFollowPath(int w, int h) {
    	// Treats the width as five icon slots, e.g. w = 500 gives 100, so the path rises at x =
    	// 200 and falls at x = 300.
    	int sizeOfOneIcon = w/5;
        Path p = new Path();
        p.moveTo(0, h);
        p.lineTo(sizeOfOneIcon*2, h);
        p.lineTo(sizeOfOneIcon*2, 0);
        p.lineTo(sizeOfOneIcon*3, 0);
        p.lineTo(sizeOfOneIcon*3, h);
        p.lineTo(w, h);
        return p;
    }
    
    private static ShapeDrawable makeRoundRect(int w, int h, float density) {
    	int sizeOfOneIcon = w/5;
        // Example with density 2 and w = 500: r = 24, inset 6, inner radius 20, offset 8, so the
        // bounds run from x 208 to 292 and y 8 to h - 8.
        float r = 12*density;
        float outerR[] = {r, r, r, r, r, r, r, r};

        RectF inset = new RectF(3*density, 3*density, 3*density,3*density);

        float innerR[] = {r-2*density, r-2*density, r-2*density, r-2*density, 
        				  r-2*density, r-2*density, r-2*density, r-2*density};
        
        RoundRectShape rr = new RoundRectShape(outerR, inset, innerR);
        ShapeDrawable sd = new ShapeDrawable(rr);
        int sBountOffset = (int)(4*density);
        // Insetting by sBountOffset on every side leaves room for the shadow set below.
        sd.setBounds(sizeOfOneIcon*2+sBountOffset, 0+sBountOffset, sizeOfOneIcon*3-sBountOffset, h-sBountOffset);
        sd.getPaint().setColor(Color.WHITE);
        sd.getPaint().setShadowLayer(2*density, 0, 2*density, Color.BLACK);
        return sd;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        height = h;
        roundRectOverlay = makeRoundRect(w, h, densityScale);
        mPath = makeFollowPath(w, h);

        if(mPaint!=null){
        	// Both end points sit at x = w/2, so the colour varies only from top to bottom; CLAMP
        	// holds the end colours outside that range.
        	Shader lg = new LinearGradient(w/2,0,w/2,h,0xff6abee8,0xff54b0de,Shader.TileMode.CLAMP);
        	mPaint.setShader(lg);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }
 
	 @Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		 // Drawn after super.dispatchDraw so the ring lies over the child views.
		 if(galleryMode == ASSET_MODE){
		        if (roundRectOverlay == null) {
		            // make a round rect
		            roundRectOverlay = makeRoundRect(width, height, densityScale);
		        }
		        // draw the overlay rect around the center icon
		        roundRectOverlay.draw(canvas);
		 }
	}
	
	/**
	 * Reflects only the last event seen by onTouchEvent.
	 */
	public boolean isBeingTouched(){
		return isBeingTouched;
	}
	
	
}
