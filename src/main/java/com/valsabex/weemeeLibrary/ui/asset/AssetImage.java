/*
 * Builds one composite bitmap for an avatar asset from an outline image, a colour-mask image, an
 * optional merged asset painted underneath, and an optional shape mask borrowed from another
 * AssetImage. getFlattenedBitmap decodes the files through decodeFile and sizes the canvas to the
 * largest part. flattenBitmaps then centres each layer horizontally, shifts this image's own
 * layers down by yOffset and clips the result with the supplier's shape mask. The mask comes from
 * the supplier's getShapeMaskBitmap, which loads and caches it lazily. The decode options and the
 * mask paint are static and shared by every instance, so the decode configuration is set right
 * before each decode.
 */
package com.valsabex.weemeeLibrary.ui.asset;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.os.Environment;
import android.util.Log;

import com.valsabex.weemeeLibrary.assetpackmanager.AssetObfuscator;
import com.valsabex.weemeeLibrary.assetpackmanager.TranslateInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * Allows for flattening of asset outline and colour images.
 */
public class AssetImage {

	/**
	 * Paint used for the outline layer; its colour index is compared with mCurrentColourIndex to
	 * tell whether the rendered colour is stale.
	 */
	private WeeMeePaint mPaint = null;
	/**
	 * Stays -1 until setPaint, flattenBitmaps or thingsHaveChanged records the paint's index.
	 */
	private int mCurrentColourIndex = -1;
	private File mColourMaskResId = null;
	private File mOutlineResId = null;
	/**
	 * Set from the outline file name, else the colour mask name, else "empty", which isEmptyImage
	 * checks and toString returns.
	 */
	private final String mFlattenedImageName;
	/**
	 * Another image whose shape-mask bitmap clips this one while mUseShape is on.
	 */
	private AssetImage mShapeMaskSource = null;
	/**
	 * Another image that is flattened and painted beneath this one while mUseMergedAsset is true.
	 */
	private AssetImage mMergedAssetSource = null;
	private boolean mUseMergedAsset = false;
	/**
	 * mUseShape is the requested state and mUsedShape records whether the last flatten actually
	 * applied a mask; when a mask exists, a difference between them counts as a change in
	 * thingsHaveChanged.
	 */
	private boolean mUseShape = false;
	private boolean mUsedShape = false;
	private boolean mShapeMaskExists = false;
	private boolean mIsColourable = false;
	private File mShapeMaskResId = null;
	/**
	 * Vertical shift in pixels, added to the canvas height and applied to the outline, colour mask
	 * and shape mask, but not to the merged asset.
	 */
	private final int yOffset;

	/**
	 * Cached decoded mask from mShapeMaskResId, decoded again when it is null or recycled.
	 */
	private Bitmap mShapeMaskBitmapToSupply = null;

	private boolean mIsVisible = true;
	@SuppressWarnings("unused")
	private boolean mIsMoving = false;

	@SuppressWarnings("unused")
	private boolean mIsDrawing = false;

	/**
	 * DST_IN keeps destination pixels only where the drawn source has alpha, scaled by that alpha,
	 * which is how the shape mask clips the canvas.
	 */
	private static final PorterDuffXfermode mXfermode = new PorterDuffXfermode(Mode.DST_IN);
	private static final Paint mShapeMaskPaint = new Paint();
	/**
	 * Shared by all instances and changed before each decode, so inPreferredConfig must be set
	 * immediately before every use.
	 */
	private static final BitmapFactory.Options sOptions = new BitmapFactory.Options();
	private static final String TAG = "AssetImage";

	/**
	 * Points at colour.png and outline.png in external storage and gives the paint a random index
	 * into the eleven-colour palette; nextInt(11) yields 0 to 10, so the index is always in range.
	 */
	public AssetImage() {
		mColourMaskResId = new File(Environment.getExternalStorageDirectory(), "colour.png");
		mOutlineResId = new File(Environment.getExternalStorageDirectory(), "outline.png");
		mFlattenedImageName = getSensisibleCacheName();
		mShapeMaskPaint.setXfermode(mXfermode);
		if (mColourMaskResId != null) {
			mIsColourable = true;
		}
		yOffset = 0;

		int[] translatedColours = new int[] {
			Color.RED,
			0,
			Color.BLUE,
			Color.CYAN,
			Color.DKGRAY,
			Color.GRAY,
			Color.GREEN,
			Color.LTGRAY,
			Color.MAGENTA,
			Color.WHITE,
			Color.YELLOW
		};

		mPaint = new WeeMeePaint(translatedColours);
		Random generator = new Random();
		int nextColour = generator.nextInt(translatedColours.length);
		mPaint.setColourIndex(nextColour);
	}

	/**
	 * A colour-mask file makes the image colourable, and a shape-mask file makes it a mask
	 * supplier for other images; mPaint stays null until setPaint is called.
	 */
	public AssetImage(File colourMaskResourceId, File outlineResourceId, File shapeMaskResourceId, int _yOffset) {
		mColourMaskResId = colourMaskResourceId;
		mOutlineResId = outlineResourceId;
		mFlattenedImageName = getSensisibleCacheName();
		mShapeMaskPaint.setXfermode(mXfermode);
		if (colourMaskResourceId != null) {
			mIsColourable = true;
		}

		mShapeMaskResId = shapeMaskResourceId;
		yOffset = _yOffset;
	}

	private String getSensisibleCacheName() {
		if (mOutlineResId == null || mOutlineResId.getName() == "") {
			if (mColourMaskResId == null || mColourMaskResId.getName() == "") {
				return "empty";
			} else {
				return mColourMaskResId.getName();
			}
		} else {
			return mOutlineResId.getName();
		}
	}

	/**
	 * Reports whether a new flatten is needed: a change in shape-mask use while a mask exists, or
	 * else a paint colour index that differs from the last one seen. It records the new index as a
	 * side effect, so a second call for the same change returns false.
	 */
	private boolean thingsHaveChanged() {
		boolean methodReturn = false;

		if (mOutlineResId != null) {
			if (mUseShape != mUsedShape && mShapeMaskExists) {
				methodReturn = true;
			} else {
				// Still not the same, check the shape mask etc.
				if (mColourMaskResId != null && mPaint != null) {
					int colourIndex = mPaint.getColourIndex();
					if (colourIndex != mCurrentColourIndex) {
						methodReturn = true;
						mCurrentColourIndex = colourIndex; // Note the change.
					}
				}
			}
		}

		return methodReturn;
	}

	public boolean isEmptyImage() {
		return mFlattenedImageName.equalsIgnoreCase("empty");
	}

	/*
	 * Decodes an obfuscated asset file, falling back to a plain decode. Returns null if the file is missing.
	 */
	private Bitmap decodeFile(String resourcePath, BitmapFactory.Options o) throws OutOfMemoryError {
		Bitmap b = null;
		InputStream is = null;
		try {
			File f = new File(resourcePath);

			is = new BufferedInputStream(new TranslateInputStream(f, AssetObfuscator.getId()), 8192);
			// When the translated stream yields no bitmap, the same path is decoded again
			// directly.
			b = BitmapFactory.decodeStream(is, null, o);

			if (b == null) {
				b = BitmapFactory.decodeFile(resourcePath, o);
			}
		} catch (FileNotFoundException exception) {
			b = null;
		} finally {
			// The stream is closed whether or not decoding succeeded, and close errors are
			// ignored.
			if (is != null) try {
				is.close();
			} catch (IOException exception) {
			}
		}
		return b;
	}

	/*
	 * Get the merged bitmap. Note, this can return null if a NullPointerException or OutOfMemoryError is generated.
	 */
	public Bitmap getFlattenedBitmap() {
		Bitmap convasBits = null;
		// With no outline, colour-mask or shape-mask file, nothing is decoded and null is
		// returned.
		if (mColourMaskResId != null || mOutlineResId != null || mShapeMaskResId != null) {
			int largestWidth = 0, largestHeight = 0;
			Bitmap colourMaskBitmap = null, outlineBitmap = null, mergedAssetBitmap = null;
			try {
				int assetWidth = 0, assetHeight = 0, outlineWidth = 0, outlineHeight = 0;
				// The colour mask is decoded as ALPHA_8, keeping only alpha; the config goes back
				// to ARGB_8888 before the outline decode because sOptions is shared.
				sOptions.inPreferredConfig = Bitmap.Config.ALPHA_8;
				if (mColourMaskResId != null) {
					colourMaskBitmap = decodeFile(mColourMaskResId.getAbsolutePath(), sOptions);
					// If decodeFile returned null, this throws NullPointerException; the catch
					// below swallows it and the method returns null.
					assetWidth = colourMaskBitmap.getWidth();
					assetHeight = colourMaskBitmap.getHeight();
				}
				sOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
				if (mOutlineResId != null) {
					outlineBitmap = decodeFile(mOutlineResId.getAbsolutePath(), sOptions);

					outlineWidth = outlineBitmap.getWidth();
					outlineHeight = outlineBitmap.getHeight();
				}
				// The canvas takes the larger of each dimension; for example, an outline of
				// 120x200 and a mask of 150x180 give 150x200.
				largestWidth = Math.max(outlineWidth, assetWidth);
				largestHeight = Math.max(outlineHeight, assetHeight);

				// If we have a merged asset, include it too.
				if (mMergedAssetSource != null && mUseMergedAsset) {
					// The merged source is flattened recursively, and its size can enlarge the
					// canvas.
					mergedAssetBitmap = mMergedAssetSource.getFlattenedBitmap();
					if (mergedAssetBitmap != null) {
						int otherWidth = mergedAssetBitmap.getWidth();
						int otherHeight = mergedAssetBitmap.getHeight();
						largestWidth = Math.max(largestWidth, otherWidth);
						largestHeight = Math.max(largestHeight, otherHeight);
					}
				}
				convasBits = flattenBitmaps(colourMaskBitmap, outlineBitmap, mergedAssetBitmap, largestWidth, largestHeight);

			} catch (NullPointerException exception) {
			} catch (OutOfMemoryError error) {
			}

		}
		return convasBits;
	}

	private Bitmap flattenBitmaps(Bitmap colourMaskBitmap, Bitmap outlineBitmap, Bitmap mergedAssetBitmap, int largestWidth, int largestHeight) throws NullPointerException, OutOfMemoryError {
		Bitmap mBitmap = null;
		Canvas canvas = new Canvas();

		// Fetched from the supplier on every flatten; the supplier loads it on first request.
		Bitmap shapeMask = mShapeMaskSource == null ? null : mShapeMaskSource.getShapeMaskBitmap();

		try {
			if (mUseShape && shapeMask != null) {
				// While a shape mask is in use, the canvas takes the mask's size and centring
				// width instead of the largest layer's.
				mBitmap = Bitmap.createBitmap(shapeMask.getWidth(), shapeMask.getHeight() + yOffset, Bitmap.Config.ARGB_8888);
				largestWidth = shapeMask.getWidth();
			} else {
				mBitmap = Bitmap.createBitmap(largestWidth, largestHeight + yOffset, Bitmap.Config.ARGB_8888);
			}
		} catch (OutOfMemoryError error) {
			mBitmap = null;
		}
		if (mBitmap != null) {
			canvas.setBitmap(mBitmap);
			// Clears the canvas to fully transparent before the layers go on.
			canvas.drawColor(0x00FFFFFF, PorterDuff.Mode.CLEAR);
			// Each layer's left edge is halfCanvasWidth minus half its own width; on a 200-wide
			// canvas, a 120-wide layer starts at x=40.
			int halfCanvasWidth = largestWidth / 2;

			if (mergedAssetBitmap != null && mUseMergedAsset) {
				// Merged asset comes first and is painted over by the base asset.
				canvas.drawBitmap(mergedAssetBitmap, halfCanvasWidth - mergedAssetBitmap.getWidth() / 2, 0, null);
				// Input bitmaps are recycled once drawn, so callers must not reuse them after
				// flattening.
				mergedAssetBitmap.recycle();
			}

			// Only layers drawn after this line are shifted; the merged asset above stays at y=0.
			canvas.translate(0, yOffset);
			if (outlineBitmap != null) {
				canvas.drawBitmap(outlineBitmap, halfCanvasWidth - outlineBitmap.getWidth() / 2, 0, mPaint);
				outlineBitmap.recycle();
			}
			if (mPaint != null) {
				// Records the colour index actually drawn, so thingsHaveChanged compares against
				// the rendered state.
				mCurrentColourIndex = mPaint.getColourIndex();
			}
			if (colourMaskBitmap != null) {
				canvas.drawBitmap(colourMaskBitmap, halfCanvasWidth - colourMaskBitmap.getWidth() / 2, 0, null);
				colourMaskBitmap.recycle();
			}

			// Keeps only the pixels covered by the associated shape mask.
			if (mUseShape && shapeMask != null) {
				// Drawn last so that DST_IN clips every layer already on the canvas.
				canvas.drawBitmap(shapeMask, halfCanvasWidth - shapeMask.getWidth() / 2, 0, mShapeMaskPaint);
				mUsedShape = true;
			} else {
				mUsedShape = false;
			}
		}

		return mBitmap;
	}

	private void loadShapeMaskBitmapToSupply() {
		// An image without a shape-mask file supplies none, and getShapeMaskBitmap returns null.
		if (mShapeMaskResId != null && (mShapeMaskBitmapToSupply == null || mShapeMaskBitmapToSupply.isRecycled())) {
			try {
				// Decoded as ALPHA_8 because DST_IN only uses alpha; an OutOfMemoryError leaves
				// the cached field unchanged.
				sOptions.inPreferredConfig = Bitmap.Config.ALPHA_8;
				mShapeMaskBitmapToSupply = decodeFile(mShapeMaskResId.getAbsolutePath(), sOptions);
				sOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			} catch (OutOfMemoryError error) {
			}
		}
	}

	/**
	 * @param mPaint the paint to use; ignored if null
	 */
	public void setPaint(WeeMeePaint mPaint) {
		// A null paint is ignored; the stored index is synced with the new paint, so swapping
		// paints alone is not reported as a change by thingsHaveChanged.
		if (mPaint != null) {
			this.mPaint = mPaint;
			mCurrentColourIndex = mPaint.getColourIndex();
		}
	}

	/**
	 * @return the mIsColourable
	 */
	public boolean isColourable() {
		return mIsColourable;
	}

	/**
	 * @return the mOutlineResId
	 */
	public File getResourceIds() {
		return mOutlineResId;
	}

	/**
	 * @return the mColourMaskResId
	 */
	public File getColourMaskIds() {
		return mColourMaskResId;
	}

	/**
	 * @return a bitmap shape of the image (not wholly transparent pixels are not transparent on the output), or null if it does not exist
	 */
	public Bitmap getShapeMaskBitmap() {
		loadShapeMaskBitmapToSupply();
		return mShapeMaskBitmapToSupply;
	}

	/**
	 * Used to set the image that supplies the shape mask, note that this information is subject to change externally e.g. on a drop
	 *
	 * @param selectedImage the image supplying the shape mask, or null for none
	 */
	public void setShapeMasks(AssetImage selectedImage) {
		if (selectedImage != null) {
			Log.d(TAG, "setShapeMaskTarget as " + selectedImage);
		} else {
			Log.d(TAG, "setShapeMaskTarget to null");
		}
		// Only a different supplier updates mShapeMaskExists, which makes the supplier decode its
		// mask right away.
		if (mShapeMaskSource != selectedImage) {
			mShapeMaskSource = selectedImage;
			if (selectedImage == null) {
				mShapeMaskExists = false;
			} else {
				Bitmap b = selectedImage.getShapeMaskBitmap();
				if (b == null) {
					mShapeMaskExists = false;
				} else {
					mShapeMaskExists = true;
				}
			}
		}
	}

	/**
	 * Use the shape present on the image or not
	 *
	 * @param use
	 */
	public void useShapeMask(boolean use) {
		// Takes effect at the next flatten; until then thingsHaveChanged sees the difference from
		// mUsedShape.
		mUseShape = use;
	}

	/**
	 * Set whether the image is visible
	 *
	 * @param decide
	 */
	public void setVisible(boolean decide) {
		mIsVisible = decide;
	}

	/**
	 * True whenever this image has its own shape-mask file, whether or not that file decodes.
	 */
	public boolean isShapeMaskSupplier() {
		return mShapeMaskResId != null;
	}

	public void setIsMoving(boolean decide) {
		mIsMoving = decide;
	}

	/**
	 * @return the mFlattenedImageName
	 */
	public String getmFlattenedImageName() {
		return mFlattenedImageName;
	}

	public String toString() {
		return mFlattenedImageName;
	}

	/**
	 * @return the mIsVisible
	 */
	public boolean ismIsVisible() {
		return mIsVisible;
	}

	/**
	 * Reads only the image header (inJustDecodeBounds), so no pixels are allocated; if the
	 * translated stream gives no positive size, the plain file is read instead. A missing file
	 * returns the options as the decode attempts left them.
	 */
	private static BitmapFactory.Options getAssetFileDimensions(File bitmapPath) {
		InputStream is = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream fStream = null;
		try {
			is = new BufferedInputStream(new TranslateInputStream(bitmapPath, AssetObfuscator.getId()), 8192);
			BitmapFactory.decodeStream(is, null, options);
			if (options.outHeight < 1 || options.outWidth < 1) {
				fStream = new FileInputStream(bitmapPath);
				BitmapFactory.decodeStream(fStream, null, options);
			}
		} catch (FileNotFoundException exception) {
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (fStream != null) {
					fStream.close();
				}
			} catch (IOException exception) {
			}
		}
		return options;
	}

	/**
	 * Returns the dimensions of the outline or colour mask, whichever has the larger area.
	 */
	public Options getAssetDimensions() {
		boolean hasOutline = mOutlineResId != null;
		boolean hasColour = mColourMaskResId != null;

		Options options = null;
		if (hasOutline && !hasColour) {
			options = getAssetFileDimensions(mOutlineResId);
		} else if (hasColour && !hasOutline) {
			options = getAssetFileDimensions(mColourMaskResId);
		} else {
			// When both files are present, the larger area wins and a tie goes to the colour mask;
			// for example, colour 100x100 (10000) against outline 50x300 (15000) picks the
			// outline.
			Options outlineOptions = getAssetFileDimensions(mOutlineResId);
			Options colourOptions = getAssetFileDimensions(mColourMaskResId);

			// Compare the two areas
			int colourArea = colourOptions.outHeight * colourOptions.outWidth;
			int outlineArea = outlineOptions.outHeight * outlineOptions.outWidth;

			options = colourArea < outlineArea ? outlineOptions : colourOptions;
		}

		return options;
	}

	/**
	 * @return the mMergedSource
	 */
	public AssetImage getmMergedSource() {
		return mMergedAssetSource;
	}

	/**
	 * @param mMergedSource the mMergedSource to set
	 */
	public void setmMergedSource(AssetImage mMergedSource) {
		// Has no effect on flattening until setmUseMergedAsset(true) is called.
		this.mMergedAssetSource = mMergedSource;
	}

	/**
	 * @return the mUseMergedAsset
	 */
	public boolean ismUseMergedAsset() {
		return mUseMergedAsset;
	}

	/**
	 * @param mUseMergedAsset the mUseMergedAsset to set
	 */
	public void setmUseMergedAsset(boolean mUseMergedAsset) {
		this.mUseMergedAsset = mUseMergedAsset;
	}

}
