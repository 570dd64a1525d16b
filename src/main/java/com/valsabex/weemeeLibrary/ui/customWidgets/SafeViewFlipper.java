package com.valsabex.weemeeLibrary.ui.customWidgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * ViewFlipper that survives being detached: some platform versions throw IllegalArgumentException
 * from onDetachedFromWindow when the flipper's internal receiver is already unregistered. The flipping
 * is then just stopped.
 */
public class SafeViewFlipper extends ViewFlipper {

    public SafeViewFlipper(Context context) {
        super(context);
    }

    public SafeViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            // Only IllegalArgumentException is caught; any other exception still reaches the
            // caller. After a catch, stopFlipping halts the automatic flipping.
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException e) {
            stopFlipping();
        }
    }
}
