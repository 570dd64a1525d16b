package com.valsabex.weemeeLibrary.activity;

import android.widget.AbsSpinner;
import android.widget.SpinnerAdapter;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * Robolectric host only: its own AbsSpinner shadow reports a gallery's new selection at once from
 * setSelection; the platform reports it at the gallery's next layout, which the editor relies on.
 * This shadow leaves setSelection to the platform code.
 */
@Implements(AbsSpinner.class)
public class PlatformAbsSpinner extends ShadowAdapterView<SpinnerAdapter>
{
}
