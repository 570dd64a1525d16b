/*
 * A Paint that tints what it draws with one colour from a fixed range and remembers that colour's
 * index; the colour is applied as a PorterDuff MULTIPLY filter, so each drawn pixel is multiplied
 * by it.
 */
package com.valsabex.weemeeLibrary.ui.asset;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * This class extends android.graphics.Paint to remember the index of the set colour within an array
 */

public class WeeMeePaint extends Paint {

    private int[] mColourRange = null;
    private int mColourIndex = 0;

    public WeeMeePaint() {
        super();
        mColourIndex = 0;//no colour range
    }

    /**
     * The range must hold at least one colour, since the first is applied at once.
     */
    public WeeMeePaint(int[] colourRange) {
        super();
        mColourRange = colourRange;
        mColourIndex = 0;
        setColorFilter(new PorterDuffColorFilter(colourRange[0], PorterDuff.Mode.MULTIPLY));
    }

    /**
     * Needs a range and an index inside it; the index is not checked.
     */
    public void setColourIndex(int index) {
        mColourIndex = index;
        setColorFilter(new PorterDuffColorFilter(mColourRange[index], PorterDuff.Mode.MULTIPLY));
    }

    public int getColourIndex() {
        return mColourIndex;
    }

    public int[] getColourRange() {
        return mColourRange;
    }

    /**
     * Searches from the end; a colour not in the range leaves the index and filter unchanged.
     */
    public void setColour(int colour) {
        final int[] colours = mColourRange;
        for (int i = colours.length; --i >= 0; ) {
            if (colours[i] == colour) {
                mColourIndex = i;
                setColorFilter(new PorterDuffColorFilter(mColourRange[i], PorterDuff.Mode.MULTIPLY));
                break;
            }
        }

    }
}
