package com.valsabex.weemeeLibrary.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.graphics.Bitmap;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest
{
	@Test
	public void emptyLayersWeighNothingAndTheOffsetIsKeptForCallersWithoutAnActivity()
	{
		assertEquals(0, Utils.getBitmapSize(null));
		assertEquals(40 * 3 * 4, Utils.getBitmapSize(Bitmap.createBitmap(40, 3, Bitmap.Config.ARGB_8888)));

		Activity activity = Robolectric.setupActivity(Activity.class);
		int offset = Utils.getAssetYOffset(activity);
		assertEquals(offset, Utils.getAssetYOffset(null));
	}
}
