/*
 * A View that shows a colour icon in a top square and, on tapping that square, slides open a
 * drawer of colour tiles beneath it. Tiles split the drawer height h - w evenly; a touch inside a
 * tile selects it, recolours the outline and, on release, notifies the ColourListener. Animation
 * runs through RefreshHandler, which calls update and invalidate each frame; update steps
 * mMoveTimeLine by 0.06 through the interpolator into canvasOffset, and onDraw shifts the tiles up
 * by that offset. Opening sets the layout height to FILL_PARENT, and closing shrinks it back to a
 * square once the slide finishes.
 */
package com.valsabex.weemeeLibrary.ui.colour;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.valsabex.weemeeLibrary.R;
import com.valsabex.weemeeLibrary.ui.asset.Asset;
import com.valsabex.weemeeLibrary.ui.asset.WeeMeeResourceArrays;

import java.util.Arrays;

/**
 * A View that enables selection of a colour.
 *
 */

public class ColourPicker extends View {

    private static final int ANIMATION_DURATION = 500;

    /**
     * Static, so every picker shares one interpolator; it maps a timeline in [0, 1] to an eased
     * fraction.
     */
    private static final AccelerateDecelerateInterpolator mInterpolator = new AccelerateDecelerateInterpolator();

    /**
     * The modes of the picker.
     */
    public static final int PAUSE = 0;
    /** This picker is in ready state, not paused. */
    public static final int READY = 1;
    public static final int RUNNING = 2;
    /**
     * While in this mode onTouchEvent ignores input; update returns the mode to RUNNING when a
     * slide finishes.
     */
    public static final int ANIMATING = 3;
    /**
     * These share values with PAUSE and READY but are only compared against mDirection.
     */
    public static final int MOVINGUP = 0;
    public static final int MOVINGDOWN = 1;

    private static final String TAG = "ColourPicker View";

    private static final int maximumNumberOfColours = WeeMeeResourceArrays.getMaxSizeOfColourArrays();
    /**
     * Static, so the first picker to measure computes it for all instances.
     */
    private static int colourIconSize = -1; //Used to cache the value after first calculation

    /**
     * closedBounds is the top w x w square holding the icon; openedBounds covers the whole view
     * including the drawer.
     */
    private Rect closedBounds, openedBounds;

    /** The paint used for the outline in the selected colour. */
    private Paint outlinePaint;
    private int mBorderSize;
    private Paint colouredPaint;
    private Path outlinePath;

    //Animation fields
    private static final float FRAME_DELAY_MSF = 30.0f;
    /**
     * update only advances the animation in RUNNING or ANIMATING; onAttachedToWindow sets RUNNING
     * and onDetachedFromWindow sets PAUSE.
     */
    private int mMode = READY;
    private int mDirection = MOVINGDOWN;
    /**
     * Height of the drawer below the icon square, h - w, refreshed in onSizeChanged.
     */
    private int sizeOfSlidingDrawer;
    /**
     * 1 means tiles fully hidden and 0 fully shown: at 1, canvasOffset equals the drawer height,
     * moving the tiles up behind the clip.
     */
    private float mMoveTimeLine = 0.0f;
    /**
     * Milliseconds between frames; about 17 steps of 0.06 give a slide of roughly 170 ms plus
     * message latency.
     */
    private long mMoveDelay = 10L;
    private int canvasOffset = 0;


    /**
     * The bitmap used to draw the default icon.
     */
    private Bitmap iconBitmap = null;

    private boolean sliderOpen = false;

    /**
     * The colours to chose from.
     */
    private int[] mColours = null;
    private int mCurrentColourIndex = 0;


    private ColourListener mListener = null;

    /**
     * The category the colour picker is associated with
     */
    public Asset.Category category;

    /**
     * Each message runs one animation step then redraws; update re-arms the handler through sleep,
     * so frames continue until the timeline reaches its end.
     */
    class RefreshHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            ColourPicker.this.update();
            ColourPicker.this.invalidate();
        }

        public void sleep(long delayMillis) {
            // Dropping any pending frame first keeps at most one frame queued, so repeated sleep
            // calls do not speed up the animation.
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    };

    /**
     * A Handler made with no arguments binds to the looper of the thread that constructs the view.
     */
    private RefreshHandler mRedrawHandler = new RefreshHandler();

    /**
     * Set when a tap toggles the slider so onDraw skips the tiles until update has computed a
     * fresh offset.
     */
    private boolean UIHold = false;

    /**
     * Every constructor runs setUpUI, so paints, path, icon and default colours exist before the
     * first measure.
     */
    public ColourPicker(Context context) {
        super(context);

        setUpUI(context);
    }

    public ColourPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpUI(context);
    }

    public ColourPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUpUI(context);
    }

    /**
     * Sets the listener for clicks on the colour picker.
     *
     * @param l The listener to set
     */
    public void setOnColourSelectedListener(ColourListener l) {
        mListener = l;
    }

    /**
     * Local method to set up the UI.
     *
     * @param ctx
     *            the {@link Context} that the view is running in.
     */
    private void setUpUI(Context ctx) {

        iconBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.btn_colour);

        colouredPaint = new Paint();

        outlinePath = new Path();
        outlinePaint = new Paint();
        outlinePaint.setColor(Color.WHITE);

        outlinePaint.setAntiAlias(true);

        outlinePaint.setStyle(Paint.Style.STROKE);

        // Border width depends on density.
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        float density = dm.density;
        // Density 2 gives 3 * 2 + 8 = 14 px; the same value is reused below as the corner radius.
        float strokeWidth = (3 * density) + 8;
        outlinePaint.setStrokeWidth(strokeWidth);

        PathEffect outlinePathEffect = new CornerPathEffect(strokeWidth);
        outlinePaint.setPathEffect(outlinePathEffect);

       // Default palette until setColours replaces it.
       mColours = WeeMeeResourceArrays.CLOTHING_COLOURS;

    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Width always equals the icon size, whatever the spec; height comes from the spec but
        // never drops below the width, so the top square always fits.
        int width = getColourIconSize();
        int height = chooseDimension(heightMode, heightSize);

        if (height < width) height = width;

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        closedBounds = new Rect(0, 0, w, w);

        openedBounds = new Rect(0, 0, w, h);

        outlinePath.rewind();

        // An open U shape starting halfway down the square's left edge, running down, across the
        // bottom and back up the right edge; it is drawn with the tiles and therefore slides with
        // them.
        outlinePath.moveTo(0, (w / 2));
        outlinePath.lineTo(0, h);
        outlinePath.lineTo(w, h);
        outlinePath.lineTo(w, (w / 2));

        // A 60 x 600 view gives a 540 px drawer; a closed square view gives 0.
        sizeOfSlidingDrawer = h - w;

    }

    private int chooseDimension(int mode, int size) {
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
            return size;
        } else { // (mode == MeasureSpec.UNSPECIFIED)
            // UNSPECIFIED falls back to 40 px.
            return getPreferredSize();
        }
    }

    // in case there is no size specified
    private int getPreferredSize() {
        return 40;
    }

    private int getColourIconSize()
    {
        if(colourIconSize > 0)
        {
            return colourIconSize;
        }else{
            BitmapFactory.Options op = new BitmapFactory.Options();
            // Decodes only the dimensions, without allocating pixels.
            op.inJustDecodeBounds = true;
            op.inScaled = true;
            BitmapFactory.decodeResource(getResources(), R.drawable.btn_colour, op);
            // The bounds are not scaled, so they are scaled here by the density ratio, e.g. 1.5.
            float multiplier = op.inTargetDensity / (float) op.inDensity;
            // The raw bounds are scaled by target/source density and rounded: a 48x40 icon at
            // ratio 1.5 gives 72.
            colourIconSize = (int) (Math.max((op.outHeight * multiplier ), (op.outWidth * multiplier)) + 0.5f);
            return colourIconSize;
        }
    }



    /**
     * Set the colour to be used for the picker.
     *
     * @param colours
     *            An array of colours to pick from.
     * @param selectedColour
     *            The currently selected colour.
     */
    public void setColours(int[] colours, int selectedColour) {
        // Skips the redraw when neither the index nor the array contents changed. selectedColour
        // must be a valid index into colours.
        if ((selectedColour == this.mCurrentColourIndex) && (Arrays.equals(colours, this.mColours))) {
            return;
        }
        this.mColours = colours;
        this.mCurrentColourIndex = selectedColour;
        this.outlinePaint.setColor(mColours[mCurrentColourIndex]);
        invalidate();
    }

    private void calculateSelectedColour(float x, float y) {
        int l, r, t, b;

        l = openedBounds.left;
        r = openedBounds.right;
        // Tiles start at the bottom of the icon square; with a 600 px view, 60 px square and 6
        // colours, each band is 90 px and the first covers y 60 to 150.
        t = openedBounds.top + closedBounds.bottom;
        b = ((openedBounds.height() - closedBounds.height()) / mColours.length) + t;

        for (int i = 0, numColours = mColours.length; i < numColours; i++) {
            // Strict bounds mean a touch exactly on a tile edge selects nothing. Coordinates are
            // not shifted by canvasOffset, so the bands match the fully open drawer.
            if (x > l && x < r && y > t && y < b) {
                //Found correct tile
                mCurrentColourIndex = i;
                outlinePaint.setColor(mColours[i]);
                invalidate();
                break;
            }
            t += ((openedBounds.height() - closedBounds.height()) / mColours.length);
            b += ((openedBounds.height() - closedBounds.height()) / mColours.length);
        }
    }


    public void update() {

        if (mMode == RUNNING || mMode == ANIMATING) {

            // Right after opening sets FILL_PARENT the new layout may not have happened yet, so
            // the drawer height is still 0; the handler keeps polling without advancing the
            // timeline until onSizeChanged supplies it.
            if(sizeOfSlidingDrawer < 1)
            {

                mRedrawHandler.sleep(mMoveDelay);

            }else{

                //One Half of the animation - Slide in
                if (mDirection == MOVINGDOWN)
                {

                    // Counts down from 1 toward 0, revealing the tiles as the offset shrinks.
                    mMoveTimeLine -= .06f;

                    float interpolatedTimeLine = mInterpolator.getInterpolation(mMoveTimeLine);

                    canvasOffset = (int) (sizeOfSlidingDrawer * interpolatedTimeLine);

                    if (mMoveTimeLine > 0) {

                        mRedrawHandler.sleep(mMoveDelay);

                    } else {

                        // Returning to RUNNING re-enables touch handling.
                        mMode = RUNNING;
                    }

                }
                //Other half of the animation - Slide out
                else if (mDirection == MOVINGUP)
                {
                    mMoveTimeLine += .06f;

                    float interpolatedTimeLine = mInterpolator.getInterpolation(mMoveTimeLine);

                    canvasOffset = (int) (sizeOfSlidingDrawer * interpolatedTimeLine);


                    if (mMoveTimeLine < 1) {

                        mRedrawHandler.sleep(mMoveDelay);

                    } else {

                        // After the closing slide the view shrinks back to its square so it stops
                        // covering the area below.
                        ViewGroup.LayoutParams params = getLayoutParams();
                        params.height = params.width;
                        setLayoutParams(params);

                        mMode = RUNNING;
                    }
                }

                // Cleared after any step with a nonzero drawer so onDraw paints the tiles at the
                // new offset.
                UIHold = false;
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (openedBounds != null && closedBounds != null) {

            canvas.save();

            // Clipping to the drawer region keeps tiles that are shifted upward from drawing over
            // the icon square.
            canvas.clipRect(
                    closedBounds.left,
                    closedBounds.bottom,
                    openedBounds.right,
                    openedBounds.bottom);

            if (!UIHold) {

                canvas.translate(0, -canvasOffset);
                drawColouredTiles(canvas);

            }

            canvas.restore();

            if (iconBitmap != null) {

                // Drawn after restore, so the icon is neither clipped nor shifted, and it stays
                // centred in the top square.
                canvas.drawBitmap(iconBitmap, (closedBounds.width() - iconBitmap.getWidth()) / 2, (closedBounds.height() - iconBitmap.getHeight()) / 2, null);

            }
        }
    }

    private void drawColouredTiles(Canvas canvas) {
        if (mColours == null || mColours.length == 0) {
            return;
        }

        int top = closedBounds.height();
        int individualHeight = (openedBounds.height() - top) / mColours.length;
        int width = openedBounds.width();

        for (int tileColour : mColours) {
            colouredPaint.setColor(tileColour);
            // Each tile is drawn 20 px taller than its band; the next tile paints over the
            // overlap, and the last one extends 20 px past its band, which covers the remainder
            // left by the integer division of the drawer height.
            canvas.drawRect(0, top, width, top + individualHeight + 20, colouredPaint);
            top += individualHeight;
        }

        // Drawn last, in the selected colour, so the outline sits over the tiles.
        canvas.drawPath(outlinePath, outlinePaint);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Touches during a slide are consumed but otherwise ignored.
        if (mMode != ANIMATING) {

            // Only a release inside the top square toggles the slider; presses and moves there
            // fall through to calculateSelectedColour, which matches no tile because y is above
            // the first band.
            if (event.getAction() == MotionEvent.ACTION_UP && event.getY() < closedBounds.bottom) {

                UIHold = true;
                sliderOpen = !sliderOpen;

                if (sliderOpen) {
                    if (mListener != null)
                        mListener.onColourPickerOpened();

                    // Opening starts fully hidden and grows the view to FILL_PARENT so the drawer
                    // has room to appear.
                    mMoveTimeLine = 1;
                    mDirection = MOVINGDOWN;
                    canvasOffset = sizeOfSlidingDrawer;
                    ViewGroup.LayoutParams params = getLayoutParams();
                    params.height = ViewGroup.LayoutParams.FILL_PARENT;
                    setLayoutParams(params);
                } else {
                    mMoveTimeLine = 0;
                    mDirection = MOVINGUP;
                }

                mMode = ANIMATING;
                update();

            } else {
                //Process the selected colour
                calculateSelectedColour(event.getX(), event.getY());
                // The highlight follows the finger on every event, but the listener is told only
                // when the finger lifts.
                if (mListener != null && event.getAction() == MotionEvent.ACTION_UP) {
                    mListener.onColourSelected(mCurrentColourIndex);
                }

            }

        }

        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onAttachedToWindow()
     */
    @Override
    protected void onAttachedToWindow() {
        mMode = RUNNING;

        super.onAttachedToWindow();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
        mMode = PAUSE;

        sliderOpen = false;
        // Detaching resets the slider flag and shrinks the view back to a square, so it is closed
        // when attached again.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = params.width;
        setLayoutParams(params);

        super.onDetachedFromWindow();
    }

    /**
     * Forces the slider to slide open.
     */
    public void openColourSlider() {

        // Same steps as the tap that opens the slider, except that UIHold is left unset.
        if (!sliderOpen) {
            sliderOpen = true;
            if (mListener != null)
                mListener.onColourPickerOpened();

            mMoveTimeLine = 1;
            mDirection = MOVINGDOWN;
            canvasOffset = sizeOfSlidingDrawer;
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = ViewGroup.LayoutParams.FILL_PARENT;
            setLayoutParams(params);
            mMode = ANIMATING;
            update();
        }

    }

    /**
     * Forces the slider to close
     */
    public void closeColourSlider() {

        if (sliderOpen) {

            sliderOpen = false;
            mMoveTimeLine = 0;
            mDirection = MOVINGUP;
            mMode = ANIMATING;
            update();

        }

    }

    /**
     * onColourSelected receives an index into the current colour array rather than a colour value.
     */
    public interface ColourListener {

        void onColourSelected(int selectedColour);

        void onColourPickerOpened();
    }
}
