/*
 * Runs the avatar editor screen: a background task loads the asset packs, builds the gallery and
 * pager models and may read a saved avatar, after which either that avatar or a gender choice
 * fills the editor. The centre ViewPager shows the assets of the selected category over a large
 * virtual page range that is mapped back to asset indices with a modulo. Three AssetLayerView
 * instances draw the cached bitmaps of the layers below and above the pager's layer from a shared
 * LayerCache. A category gallery switches the pager's layer, a thumbnail gallery and the pager
 * keep each other's selection, and the colour picker and delete button follow the current asset.
 * Saving cleans the name, checks for an existing image, writes a text avatar file, a PNG and a
 * thumbnail in the background, then plays an overlay animation that finishes the activity.
 */
package com.valsabex.weemeeLibrary.activity;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.valsabex.weemeeLibrary.R;
import com.valsabex.weemeeLibrary.assetpackmanager.AssetManager;
import com.valsabex.weemeeLibrary.assetpackmanager.AssetObfuscator;
import com.valsabex.weemeeLibrary.assetpackmanager.AssetPackManager;
import com.valsabex.weemeeLibrary.ui.AssetLayerView;
import com.valsabex.weemeeLibrary.ui.HairBackImageFragment;
import com.valsabex.weemeeLibrary.ui.ImageDetailFragment;
import com.valsabex.weemeeLibrary.ui.asset.Asset;
import com.valsabex.weemeeLibrary.ui.asset.AssetImage;
import com.valsabex.weemeeLibrary.ui.asset.Avatar;
import com.valsabex.weemeeLibrary.ui.asset.ImageList;
import com.valsabex.weemeeLibrary.ui.asset.ImageListLayers;
import com.valsabex.weemeeLibrary.ui.asset.ImageLists;
import com.valsabex.weemeeLibrary.ui.asset.WeeMeePaint;
import com.valsabex.weemeeLibrary.ui.asset.WeeMeeResourceArrays;
import com.valsabex.weemeeLibrary.ui.assetGallery.AssetImageFetcher;
import com.valsabex.weemeeLibrary.ui.assetGallery.AssetThumbAdapter;
import com.valsabex.weemeeLibrary.ui.categoryGallery.CategoryImageAdapter;
import com.valsabex.weemeeLibrary.ui.colour.ColourPicker;
import com.valsabex.weemeeLibrary.ui.customWidgets.WeeGallery;
import com.valsabex.weemeeLibrary.utils.ImageCache;
import com.valsabex.weemeeLibrary.utils.ImageWorker;
import com.valsabex.weemeeLibrary.utils.LayerCache;
import com.valsabex.weemeeLibrary.utils.ThumbnailCreator;
import com.valsabex.weemeeLibrary.utils.Utils;
import com.valsabex.weemeeLibrary.weeMeeModel.AssetGalleryModel;
import com.valsabex.weemeeLibrary.weeMeeModel.AssetPagerModel;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds all editor state in fields shared by its inner tasks, adapters and listeners. The models,
 * image workers and layer cache stay null until the loading task has finished, so the callbacks
 * that use them depend on that order.
 */
public class ViewPagerActivity extends FragmentActivity {
	private static final String TAG = "ViewPager";
	/**
	 * Page count returned by both pager adapters. It is static, so it is shared at class level. It
	 * reads 3000 even though it is declared before ARBITRARY_LARGE_INT, because that field is a
	 * compile-time constant and is inlined. changeCategory sets it to 2 for the lips categories
	 * and back to 3000 otherwise.
	 */
	public static int currentAdapterMaxSize = ViewPagerActivity.ARBITRARY_LARGE_INT;
	public static final int ARBITRARY_LARGE_INT = 3000;
	/**
	 * Directory names passed to ImageCacheParams for the pager cache and the thumbnail cache
	 * respectively.
	 */
	public static final String IMAGE_CACHE_DIR = "images";
	public static final String IMAGE_CACHE_DIR_THUMBS = "imagesThumbs";

	private ViewPager weeMeePager;
	private LinearLayout topLayout;
	private RelativeLayout weeMeeLayout;
	/**
	 * Screen size in pixels, filled in by the loading task's background step; width is later
	 * passed to both gallery adapters.
	 */
	private int width;
	private int height;

	// View layers
	private AssetLayerView lowerLayerView;
	/**
	 * The middle view is only enabled in hair mode, where updateLayers gives it the range from 8
	 * up to just below the current layer. In normal mode it is disabled, and only the lower and
	 * upper views draw.
	 */
	private AssetLayerView middleLayerView;
	private AssetLayerView upperLayerView;

	private WeeGallery assetGallery;
	private WeeGallery categoryGallery;
	/**
	 * Rebuilt on every gender and category change with the selector's current asset count.
	 */
	private AssetThumbAdapter weemeeGalleryAdapter;
	/**
	 * Created in selectMaleWeeMee or selectFemaleWeeMee and also registered as the pager's
	 * page-change listener there.
	 */
	private WeeMeePagerAdapter weemeePagerAdapter;

	private ImageButton deleteButton;

	private ColourPicker colourPicker;

	private static final int WEEVIEWPAGER_ID = 1;
	private static final int THUMBGALLERY_ID = 2;
	private static final int CATEGORYGALLERY_ID = 3;
	/**
	 * Pager-side model holding the avatar, its layers, the selected category and the asset
	 * indices; created by the loading task.
	 */
	private AssetPagerModel avatarPreview;
	/**
	 * Gallery-side model feeding the thumbnail reel; kept in step with avatarPreview on gender,
	 * category and colour changes.
	 */
	AssetGalleryModel selector;
	/**
	 * Both workers are created in the loading task's onPostExecute and are null until then, which
	 * is why the lifecycle methods check them.
	 */
	ImageWorker thumbAssetImageWorker;
	ImageWorker assetImageWorker;
	/**
	 * Holds one bitmap per avatar layer for the layer views; a new one is built each time a gender
	 * is selected, and it is cleaned up in onDestroy.
	 */
	LayerCache layerCache;

	/**
	 * Layer sets and selector lists for each gender, filled once by loadAssets and swapped into
	 * the models by the gender select methods.
	 */
	private ImageListLayers mMaleAvatarLayers;
	private ImageLists mMaleSelectorLists;
	private ImageListLayers mFemaleAvatarLayers;
	private ImageLists mFemaleSelectorLists;
	/**
	 * Set by page selection and colour changes, and cleared on avatar load, gender selection and
	 * save launch; onBackPressed uses it to decide whether to ask about saving.
	 */
	private boolean avatarEdited = false;
	/**
	 * Colour index last shown or picked; the colour listener ignores a pick equal to it.
	 */
	private int oldColourIndex = 0;

	/**
	 * Ratio of screen width to the asset resolution, left at 1.0 when the resolution prefix is not
	 * numeric; passed to the layer views and to each pager fragment.
	 */
	private float scaleFactor = 1.0f;

	/**
	 * Binds the views and listeners, then starts AssetLoadingTask. The editor layout stays
	 * invisible until a gender is chosen or an avatar is loaded. The pager's page-change listener
	 * is registered again in the gender select methods, once the adapter exists.
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Portrait is forced. The sensor-based portrait constant exists only from API 9, so it is
		// only requested above Froyo.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.weemee_editor);
		topLayout = (LinearLayout) findViewById(R.id.ViewPagerTopLayout);
		weeMeePager = (ViewPager) findViewById(R.id.weeMeePager);
		lowerLayerView = (AssetLayerView) findViewById(R.id.lowerLayerView);
		middleLayerView = (AssetLayerView) findViewById(R.id.middleLayerView);
		upperLayerView = (AssetLayerView) findViewById(R.id.upperLayerView);

		// Work out a scale factor from the screen width and the resolution
		// the asset images were made for
		String res = Utils.getResolutionPrefixFromRes(this);
		try {
			int resAsInt = Integer.parseInt(res);
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int screenWidth = metrics.widthPixels;
			// For example, a prefix of 480 on a 720-pixel-wide screen gives 720 / 480 = 1.5.
			scaleFactor = (float) screenWidth / (float) resAsInt;
		} catch (NumberFormatException e) {
			// Stick with the default scale factor
		}
		// Inform the view layers of the scaling
		lowerLayerView.setScaleFactor(scaleFactor);
		middleLayerView.setScaleFactor(scaleFactor);
		upperLayerView.setScaleFactor(scaleFactor);

		// Gallery widget
		assetGallery = (WeeGallery) findViewById(R.id.assetGallery);
		// Category gallery widget
		categoryGallery = (WeeGallery) findViewById(R.id.categoryGallery);
		// Base Layout
		weeMeeLayout = (RelativeLayout) findViewById(R.id.weemeeLayout);
		// Hidden until selectMaleWeeMee or selectFemaleWeeMee shows it, so the editor cannot be
		// used while assets load.
		topLayout.setVisibility(View.INVISIBLE);

		colourPicker = (ColourPicker) findViewById(R.id.colourPicker);
		colourPicker.setOnColourSelectedListener(colourSelectedListener);
		assetGallery.setOnItemSelectedListener(AssetThumbGalleryListener);
		// With fling callbacks off, the galleries report a selection only once they settle, so a
		// fling across categories calls changeCategory once instead of for each item passed.
		categoryGallery.setCallbackDuringFling(false);
		categoryGallery.setOnItemSelectedListener(categoryGalleryListener);

		assetGallery.setCallbackDuringFling(false);
		// A zero animation duration makes programmatic setSelection jumps immediate in both
		// galleries.
		assetGallery.setAnimationDuration(0);
		categoryGallery.setAnimationDuration(0);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			assetGallery.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			categoryGallery.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		weeMeePager.setOnPageChangeListener(weemeePagerAdapter);
		// Keeps one page on each side of the current one, so at most three pager fragments are
		// alive.
		weeMeePager.setOffscreenPageLimit(1);

		deleteButton = (ImageButton) findViewById(R.id.removeAssetButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				removeAsset();

			}
		});

		ImageButton newWeeMeeButton = (ImageButton) findViewById(R.id.newWeeMeeButton);
		newWeeMeeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NewWeeMeeDialog d = new NewWeeMeeDialog();
				d.show(getSupportFragmentManager(), "new_dialog");

			}
		});

		ImageButton saveButton = (ImageButton) findViewById(R.id.saveWeeMeeButton);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("Editor", "save weemee", null, null);
				SaveDialog dialog = new SaveDialog();
				dialog.show(getSupportFragmentManager(), "save_dialog");

			}
		});

		/*
		 * Closes the colour picker if the user touches the weemee area.
		 */
		weeMeePager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (colourPicker != null) {
					int[] colourPickerCoord = new int[2];
					colourPicker.getLocationOnScreen(colourPickerCoord);
					// Touches to the left of or above the picker's top-left screen corner close
					// the slider. For a picker at (600, 900), a touch at raw (300, 1000) closes
					// it, while a touch at (700, 1000) leaves it open.
					if (event.getRawX() < colourPickerCoord[0] || event.getRawY() < colourPickerCoord[1]) {
						colourPicker.closeColourSlider();
					}
				}
				// Returning false lets the pager still receive the touch and swipe.
				return false;
			}
		});

		// LayoutTransition exists only from API 11, which is also why, on those versions, the
		// delete button and colour picker are added and removed instead of hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setLayoutAnimators();

		getIntent().getStringExtra("name");

		// The models, the image workers and the layer cache are all created by this task;
		// everything that uses them assumes it has completed.
		AssetLoadingTask task = new AssetLoadingTask();
		task.execute(this);
	}
	
	/**
	 * Installs a LayoutTransition on the base layout so that adding or removing the delete button
	 * and the colour picker animates. The default appearing and disappearing animators are read
	 * and set back unchanged.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setLayoutAnimators() {
		LayoutTransition transitioner = new LayoutTransition();
		weeMeeLayout.setLayoutTransition(transitioner);
		Animator defaultAppearingAnim = transitioner.getAnimator(LayoutTransition.APPEARING);
		Animator defaultDisappearingAnim = transitioner.getAnimator(LayoutTransition.DISAPPEARING);
		transitioner.setAnimator(LayoutTransition.APPEARING, defaultAppearingAnim);
		transitioner.setAnimator(LayoutTransition.DISAPPEARING, defaultDisappearingAnim);

	}

	/**
	 * Closes both workers' caches and cleans up the layer cache; the null checks cover a destroy
	 * that happens before the loading task has finished.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (assetImageWorker != null) {
			assetImageWorker.closeCache();
		}
		if(thumbAssetImageWorker != null) {
			thumbAssetImageWorker.closeCache();
		}
		if (layerCache != null) {
			layerCache.cleanUpCache();
		}
		layerCache = null;
		
		
	}
		
	/**
	 * Lets both workers run their tasks again after onPause told them to exit early.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (assetImageWorker != null) {
			assetImageWorker.setExitTasksEarly(false);
		}
		if (thumbAssetImageWorker != null) {
			thumbAssetImageWorker.setExitTasksEarly(false);
		}
	}

	/**
	 * Stops pending image work early and flushes both caches while the activity is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (assetImageWorker != null) {
			assetImageWorker.setExitTasksEarly(true);
			assetImageWorker.flushCache();
		}
		if (thumbAssetImageWorker != null) {
			thumbAssetImageWorker.setExitTasksEarly(true);
			thumbAssetImageWorker.flushCache();
		}
	}

	/**
	 * Reports the screen's start to the analytics tracker, matched by the stop report in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}


	public static void setScaledImageLayer(ImageView layerView, Bitmap layerBitmap, float scaleFactor) {
	}

	/**
	 * Acts only once both workers exist. At TRIM_MEMORY_MODERATE or higher, both caches are
	 * cleared. From TRIM_MEMORY_BACKGROUND up to just below moderate, half of each memory cache is
	 * trimmed. Lower levels, such as the running and UI-hidden ones, change nothing here.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		if (assetImageWorker != null && thumbAssetImageWorker != null) {
			ImageCache mainCache = assetImageWorker.getmImageCache();
			ImageCache thumbCache = thumbAssetImageWorker.getmImageCache();
			if (level >= TRIM_MEMORY_MODERATE) {
				if (mainCache != null) {
					mainCache.clearCache();
				}
				if (thumbCache != null) {
					thumbCache.clearCache();
				}
			} else if (level >= TRIM_MEMORY_BACKGROUND) {
				if (mainCache != null) {
					mainCache.getMemCacheSize();
					mainCache.trimHalfMemCache();
				}
				if (thumbCache != null) {
					thumbCache.getMemCacheSize();
					thumbCache.trimHalfMemCache();
				}
			}
		}
	}

	/**
	 * Asks about saving when the avatar changed since the last load, gender pick or save launch;
	 * otherwise it finishes at once.
	 */
	@Override
	public void onBackPressed() {
		if (avatarEdited) {
			UnsavedWeeMeeDialog ud = new UnsavedWeeMeeDialog();
			ud.show(getSupportFragmentManager(), "Unsaved_dialog");
		}
		else finish();

	}

	/**
	 * These accessors return null until the loading task has created the workers and models.
	 */
	public ImageWorker getAssetImageWorker() {
		return assetImageWorker;
	}

	public ImageWorker getGalleryImageWorker() {
		return thumbAssetImageWorker;
	}

	public ImageWorker getHairBackImageWorker() {
		return null;
	}

	public AssetPagerModel getAssetModel() {
		return avatarPreview;
	}

	public AssetGalleryModel getGalleryModel() {
		return selector;
	}

	/**
	 * Loads assets off the main thread and then hands over to the UI. onPreExecute shows the
	 * progress dialog. doInBackground fills the asset lists, models and screen size, and reads any
	 * avatar named in the intent's "name" extra. onPostExecute builds the image workers before
	 * choosing between the loaded avatar and the gender dialog.
	 */
	private class AssetLoadingTask extends AsyncTask<Activity, Void, Boolean> {
		/**
		 * Created together with the task, so each run has its own dialog instance.
		 */
		private ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance("Loading WeeMee");
		private String weeMeeToLoad;
		private Avatar loadedWeeMee;

		public AssetLoadingTask() {

		}

		public void setWeeMeeToLoad(String nameOfWeeMee) {
			weeMeeToLoad = nameOfWeeMee;
		}

		@Override
		protected void onPreExecute() {
			topLayout.setVisibility(View.INVISIBLE);
			progressDialog.show(getSupportFragmentManager(), "progressDialog");
		}

		@Override
		protected Boolean doInBackground(Activity... params) {
			AssetObfuscator.id(params[0]);
			AssetPackManager.loadResources();
			boolean result = loadAssets(params[0]);
			// A malformed resource file stops here with false; no models are built, and
			// onPostExecute then skips the avatar setup.
			if (result == false)
				return result;
			// Both models are created on the background thread and are read by the UI only after
			// onPostExecute runs.
			selector = new AssetGalleryModel(ViewPagerActivity.this);
			avatarPreview = new AssetPagerModel(ViewPagerActivity.this);
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			// Height and width in pixels; width later sizes the gallery adapters.
			height = displaymetrics.heightPixels;
			width = displaymetrics.widthPixels;
			int largestDimension;
			if (height > width) {
				largestDimension = height;
			} else {
				largestDimension = width;
			}
			// Only an explicit "name" extra leads to a file read. Without it, loadedWeeMee stays
			// null and the gender dialog appears.
			if (getIntent().getStringExtra("name") != null) {
				loadAvatar(getIntent().getStringExtra("name"));
			}
			return result;
		}

		/**
		 * Reads the directory string + name + ".avatar" as text, rejoining the lines with newline
		 * characters, and parses the result into loadedWeeMee. The directory string is joined
		 * directly, the same way saveAssetInWeeMeeFormat builds the path. A missing file or an
		 * open error leaves loadedWeeMee null, so the gender dialog follows instead.
		 */
		private void loadAvatar(String name) {
			try {
				String path = Utils.AVATAR_IMAGE_FILE_DIR + name + ".avatar";
				File weeMeeFile = new File(path);
				if (!weeMeeFile.exists())
					return;
				FileInputStream fis = new FileInputStream(path);
				StringBuilder contents = new StringBuilder();
				try {
					BufferedReader inputStream = new BufferedReader(new InputStreamReader(fis), 8 * 1024);
					String newLine = "";
					try {
						while ((newLine = inputStream.readLine()) != null) {
							contents.append(newLine);
							contents.append('\n');
						}
					} finally {
						inputStream.close();
					}
				} catch (IOException e) {
					Log.e(TAG, "Problem loading avatar ", e);
					// Part of a file is no WeeMee: this too falls back to the new WeeMee dialog.
					return;
				}
				String data = contents.toString();
				loadedWeeMee = new Avatar();
				loadedWeeMee.fromString(getResources(), data);
				avatarEdited = false;
			} catch (IOException e) {
				Log.e(TAG, "Problem loading avatar ", e);
			}
		}

		/**
		 * Runs on the main thread. The workers are built before setAvatar or the gender dialog, so
		 * they already exist when the pager and galleries get their adapters.
		 */
		@Override
		protected void onPostExecute(Boolean result) {

			assetImageWorker = new AssetImageFetcher(ViewPagerActivity.this);
			thumbAssetImageWorker = new AssetImageFetcher(ViewPagerActivity.this);
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(ViewPagerActivity.this,
					ViewPagerActivity.IMAGE_CACHE_DIR);
			// Memory-only caches, sized with setMemCacheSizePercent at 0.10 for pager images and
			// 0.05 for thumbnails; disk caching is turned off for both.
			cacheParams.setMemCacheSizePercent(ViewPagerActivity.this, 0.10f);
			cacheParams.diskCacheEnabled = false;
			assetImageWorker.addImageCache(getSupportFragmentManager(), cacheParams);
			assetImageWorker.setImageFadeIn(false);

			ImageCache.ImageCacheParams cacheParamsThumbs = new ImageCache.ImageCacheParams(ViewPagerActivity.this,
					ViewPagerActivity.IMAGE_CACHE_DIR_THUMBS);

			cacheParamsThumbs.setMemCacheSizePercent(ViewPagerActivity.this, 0.05f);
			cacheParamsThumbs.diskCacheEnabled = false;
			thumbAssetImageWorker.addImageCache(getSupportFragmentManager(), cacheParamsThumbs);

			thumbAssetImageWorker.setImageFadeIn(false);

			progressDialog.dismiss();
			// When loading failed, only the progress dialog is dismissed and the editor layout
			// stays invisible.
			if (result) {
				if (loadedWeeMee != null)
					setAvatar(loadedWeeMee);
				else {
					NewWeeMeeDialogSansCancel genderDialog = new NewWeeMeeDialogSansCancel();
					genderDialog.show(getSupportFragmentManager(), "new_dialog");
				}

			}
		}

	}

	/**
	 * Dispatches on the avatar's gender; a gender other than MALE or FEMALE selects nothing.
	 */
	protected void setAvatar(Avatar avatar) {
		if (avatar.gender == Avatar.Gender.MALE) {
			selectMaleWeeMee(avatar);
		} else if (avatar.gender == Avatar.Gender.FEMALE) {
			selectFemaleWeeMee(avatar);
		}

	}

	/**
	 * Gender choice shown when no avatar was loaded. It cannot be cancelled, so the editor gets a
	 * gender before it is shown. The back key is handled by the key listener rather than
	 * dismissing the dialog.
	 */
	public static class NewWeeMeeDialogSansCancel extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setTitle("Make a new WeeMee")
					.setPositiveButton("Male WeeMee",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									((ViewPagerActivity) getActivity()).selectMaleWeeMee(null);
									dialog.dismiss();
								}
							})
					.setNeutralButton("Female WeeMee", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {

							((ViewPagerActivity) getActivity()).selectFemaleWeeMee(null);
							dialog.dismiss();
						}
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Consumes the back key and moves the whole task to the background;
							// the dialog stays up.
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								ViewPagerActivity activity = ((ViewPagerActivity) getActivity());
								activity.moveTaskToBack(true);
								return true;
							
							}
							return false;
						}
						
					}).create();
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setCancelable(false);
	         
	        
		}

	}

	/**
	 * Opened from the new-WeeMee button and cancellable, so Cancel keeps the current avatar.
	 * Choosing a gender replaces the current avatar with a blank one without consulting
	 * avatarEdited.
	 */
	public static class NewWeeMeeDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setTitle("Make a new WeeMee")
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// Do nothing.
								}
							})
					.setPositiveButton("Male WeeMee", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							((ViewPagerActivity) getActivity()).selectMaleWeeMee(null);
							dialog.dismiss();
						}
					})
					.setNeutralButton("Female WeeMee", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {

							((ViewPagerActivity) getActivity()).selectFemaleWeeMee(null);
							dialog.dismiss();
						}
					}).create();

		}

	}

	/**
	 * Layout-based gender picker with the same effect as the alert dialogs; it cannot be
	 * cancelled.
	 */
	public static class GenderSelectionDialog extends DialogFragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, 
		Bundle savedInstanceState) 
		{    
		    View view = inflater.inflate(R.layout.select_gender_dialog, container);
			getDialog().setTitle(R.string.select_gender_title);
			setStyle(DialogFragment.STYLE_NO_FRAME, R.style.WeeDialogTheme);
			
			Button maleButton = (Button) view.findViewById(R.id.MaleWeeMee);
			Button femaleButton = (Button) view.findViewById(R.id.FemaleWeeMee);
			maleButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((ViewPagerActivity) getActivity()).selectMaleWeeMee(null);
					GenderSelectionDialog.this.dismiss();

				}
			});
			femaleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((ViewPagerActivity) getActivity()).selectFemaleWeeMee(null);
					GenderSelectionDialog.this.dismiss();
				}
			});
			return view;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setCancelable(false);
	         
	        
		}

	}

	/**
	 * Yes opens the save dialog, whose success path finishes the activity through the flash
	 * animation; No finishes at once. The later setCancelable(true) on the builder overrides the
	 * earlier false.
	 */
	public static class UnsavedWeeMeeDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstance) {
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.save_before_quiting_title)
					.setMessage(R.string.save_before_quiting_message)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setCancelable(true)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							FragmentActivity activity = getActivity();
							// The dialog can outlive its activity; with no activity the save
							// dialog is skipped.
							if (activity != null) {
								new SaveDialog().show(activity.getSupportFragmentManager(), "save_dialog");
							}
						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							((ViewPagerActivity) getActivity()).finish();
						}
					}).create();
		}

	}

	/**
	 * Same virtual-page scheme as WeeMeePagerAdapter, producing a HairBackImageFragment for each
	 * position modulo mSize.
	 */
	private class HairBackPagerAdapter extends FragmentStatePagerAdapter {
		private int mSize;

		public HairBackPagerAdapter(FragmentManager fm, int size) {
			super(fm);
			mSize = size;

		}

		/**
		 * POSITION_NONE makes every notifyDataSetChanged discard and recreate all pages, so size
		 * or colour changes reach pages that were already built.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
		
		/**
		 * Uses the shared static size rather than mSize, so the range is 3000 pages, or 2 for the
		 * lips categories.
		 */
		@Override
		public int getCount() {
			return currentAdapterMaxSize;
		}

		@Override
		public Fragment getItem(int position) {
			Log.d("ViewPager", "creating item at position: " + position);
			// With mSize 7, page 1500 shows asset 1500 % 7 = 2.
			return HairBackImageFragment.newInstance(position % mSize);
		}
		
		public void setmSize(int size) {
			mSize = size;
		}
		
		/**
		 * Cancels the fragment's pending image work before FragmentStatePagerAdapter removes it;
		 * any other object is only logged.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (HairBackImageFragment.class.isInstance(object)) {
				HairBackImageFragment fragment = (HairBackImageFragment) object;
				fragment.cancelWork();
			} else {
				Log.e(TAG, "Hair back adapter has been passed a wrong fragment.");
			}
			super.destroyItem(container, position, object);
		}

	}

	/**
	 * Supplies the editor pager's pages and follows its scrolling. onPageScrolled changes the
	 * layer view ranges as soon as the pager passes halfway into an asset on another layer.
	 * onPageSelected commits the asset to the model and refreshes the gallery, the buttons and any
	 * merged layer.
	 */
	private class WeeMeePagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
		/**
		 * Asset count of the current layer; getItem and onPageScrolled reduce positions modulo
		 * this value.
		 */
		private int mSize;
		/**
		 * Starts at -1, so the first scroll callback always counts as a change of asset and of
		 * layer.
		 */
		private int previousPosition = -1;
		private int previousLayer = -1;
		private int previousTouch = 0;
		private boolean setNewPreviousTouch = false;
		public WeeMeePagerAdapter(FragmentManager fm, int size) {
			super(fm);
			mSize = size;

		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
		
		@Override
		public int getCount() {
			return currentAdapterMaxSize;
		}

		/**
		 * The asset index is the position modulo mSize, and each fragment also receives the
		 * current scale factor.
		 */
		@Override
		public Fragment getItem(int position) {
			return ImageDetailFragment.newInstance(position % mSize, scaleFactor);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (ImageDetailFragment.class.isInstance(object)) {
				ImageDetailFragment fragment = (ImageDetailFragment) object;
				fragment.cancelWork();
			} else {
				Log.e(TAG, "Main adapter has been passed a wrong fragment.");
			}
			super.destroyItem(container, position, object);
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Rounds to the page that covers most of the screen: position 1499 at offset 0.7
			// becomes 1500, which with mSize 7 gives asset 1500 % 7 = 2.
			if (positionOffset > 0.5) position =(position + 1);
			position = position%mSize;
			/* if it's a new touch, update the previous offset variable
			 * to allow calculations for this interaction.
			 */
			if (setNewPreviousTouch) previousTouch = positionOffsetPixels;
			setNewPreviousTouch = false;
			/* Update the layer views when the pager moves onto an asset
			 * on a different layer.
			 */
			if (previousPosition < position || previousPosition > position) {
				int layerOfNewAsset = avatarPreview.getLayerForAssetInCurrentCategory( position);
				if (previousLayer < layerOfNewAsset || previousLayer > layerOfNewAsset) {
					// A layer of -1 requests hair mode from updateLayers; any other value requests
					// normal mode.
					boolean isHair = (layerOfNewAsset == -1) ? true : false;
					if (isHair) {
						updateLayers(layerOfNewAsset, false);
					} else {
						updateLayers(layerOfNewAsset, true);
					}
				}
				ImageList shapeTargetLayer = avatarPreview.getCurrentLayer().getShapeMaskTarget();
				if (shapeTargetLayer != null) {
					Log.d(TAG, "shapeTargetLayer is set");
					AssetImage currentAsset = avatarPreview.getAssetImageAtIndex(position);
					if (currentAsset != null && ! currentAsset.isEmptyImage()) {
						currentAsset.ismIsVisible();
					}
				}
				avatarPreview.getCurrentLayer().getShapeMaskSupplier();
				previousLayer = layerOfNewAsset;
			}
			// Stored on every callback, so the next call compares against this scroll's asset.
			previousPosition = position;
		}
		
		
		/**
		 * Committing a page marks the avatar as edited, mirrors the page into the thumbnail
		 * gallery and stores the asset index in the model; the colour picker and delete button
		 * then follow the new asset.
		 */
		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onPageSelected(int position) {
			avatarEdited = true;
			// Skipping when the user is touching the gallery, or when it already shows this
			// position, avoids a setSelection that would fire the gallery listener back into the
			// pager.
			if (!assetGallery.isBeingTouched() && assetGallery.getSelectedItemPosition() != position) {
				assetGallery.setSelection(position);
			}
			// Uses the model's count rather than mSize; for example, page 1500 with 7 assets gives
			// asset 2.
			int realAssetIndex = position % avatarPreview.getCurrentAssetCountInLayer();
			// The boolean returned by the model decides whether a dependent layer bitmap is
			// rebuilt below.
			boolean merge = avatarPreview.setSelectedAssetIndex(realAssetIndex);
			updateColourPicker();
			updateDeleteButton();
			if (avatarPreview.mCategory == Asset.Category.HAIRFRONT) {
				// No page shows the back hair: the lower layer view draws it, so it follows the
				// front hair here.
				AssetPagerModel.BitmapLayerWrapper hairBack = avatarPreview.getHairLayer(false);
				layerCache.setImageAtIndex(hairBack.getLayer(), hairBack.getBitmap());
				lowerLayerView.invalidate();
			}
			// When emotionsLayer is positive, that layer is recomposed and cached pager images
			// whose key contains "emotions" are dropped. Otherwise the hair-front layer is
			// recomposed and "hairfront" entries are dropped. The rebuild runs in
			// OnHairCropChangeTask, off the main thread.
			if (merge) {
				int emotionsLayer = avatarPreview.getEmotionspLayerIfOnLips();
				int layerIndexToClear;
				if (emotionsLayer > 0) {
					layerIndexToClear = emotionsLayer;
					OnHairCropChangeTask merger = new OnHairCropChangeTask();
					merger.execute(layerIndexToClear);
					getAssetImageWorker().getmImageCache().deleteValueWithStringPattern("emotions");

				} else {
					layerIndexToClear = avatarPreview.getHairFrontLayerIndex();
					OnHairCropChangeTask merger = new OnHairCropChangeTask();
					merger.execute(layerIndexToClear);
					getAssetImageWorker().getmImageCache().deleteValueWithStringPattern("hairfront");

				}
			}

		}
		public int getmSize() {
			return mSize;
		}

		public void setmSize(int mSize) {
			this.mSize = mSize;
		}

	}

	/**
	 * Rebuilds, off the main thread, the cached bitmaps of the given layers after a colour change
	 * and reports which layer views must redraw. Result slots 0, 1 and 2 flag the lower, middle
	 * and upper views, and onPostExecute invalidates the flagged ones on the main thread.
	 */
	private class OnColourChangeTask extends AsyncTask<int[], Void, int[]> {
		@Override
		protected int[] doInBackground(int[]... params) {
			int[] layersToUpdate = new int[3];
			for (int layerIndex : params[0]) {
				AssetImage assetAtLayerIndex = avatarPreview.getAssetImageAtLayer(layerIndex);
				// Layers with no asset, or with an asset that cannot be coloured, are left
				// untouched.
				if (assetAtLayerIndex != null && assetAtLayerIndex.isColourable()) {
					Bitmap bitmapToRecycle = layerCache.getImageAtIndex(layerIndex);
					// The slot is emptied before the old bitmap is recycled, so the cache no
					// longer hands out that bitmap once it is recycled.
					layerCache.setImageAtIndex(layerIndex, null);
					// Only layers that already had a cached bitmap get a new one; an empty slot
					// stays empty.
					if (bitmapToRecycle != null) {
						if (bitmapToRecycle.isRecycled() == false) {
							bitmapToRecycle.recycle();
						}
						Bitmap bitmapAtLayer = avatarPreview.getImageAtLayer(layerIndex);
						layerCache.setImageAtIndex(layerIndex, bitmapAtLayer);
						int lowerLimit = lowerLayerView.getLowerLayerLimit();
						int upperLimit = lowerLayerView.getUpperLayerLimit();
						// Inclusive range check against each view's limits: layer 5 checked
						// against a lower view limited to 0..6 sets slot 0, and one layer can flag
						// more than one view.
						if (layerIndex >= lowerLimit && layerIndex <= upperLimit) {
							layersToUpdate[0] = 1;
						}
						lowerLimit = middleLayerView.getLowerLayerLimit();
						upperLimit = middleLayerView.getUpperLayerLimit();
						if (layerIndex >= lowerLimit && layerIndex <= upperLimit) {
							layersToUpdate[1] = 1;
						}
						lowerLimit = upperLayerView.getLowerLayerLimit();
						upperLimit = upperLayerView.getUpperLayerLimit();
						if (layerIndex >= lowerLimit && layerIndex <= upperLimit) {
							layersToUpdate[2] = 1;
						}
					}
				}
			}
			return layersToUpdate;
		}

		@Override
		protected void onPostExecute(int[] result) {
			if (result[0] == 1) {
				lowerLayerView.invalidate();
			}
			if (result[1] == 1) {
				middleLayerView.invalidate();
			}
			if (result[2] == 1) {
				upperLayerView.invalidate();
			}

		}
	}

	/**
	 * Runs the same rebuild as OnColourChangeTask, but for a single layer passed as the first
	 * Integer and without the colourable check. onPageSelected starts it when the model reports a
	 * merge.
	 */
	private class OnHairCropChangeTask extends AsyncTask<Integer, Void, int[]> {
		@Override
		protected int[] doInBackground(Integer... params) {
			int[] layersToUpdate = new int[3];
			int layerIndex = params[0];
			AssetImage assetAtLayerIndex = avatarPreview.getAssetImageAtLayer(layerIndex);
			if (assetAtLayerIndex != null) {
				Bitmap bitmapToRecycle = layerCache.getImageAtIndex(layerIndex);
				layerCache.setImageAtIndex(layerIndex, null);
				if (bitmapToRecycle != null) {
					if (bitmapToRecycle.isRecycled() == false) {
						bitmapToRecycle.recycle();
					}
					Bitmap bitmapAtLayer = avatarPreview.getImageAtLayer(layerIndex);
					layerCache.setImageAtIndex(layerIndex, bitmapAtLayer);
					int lowerLimit = lowerLayerView.getLowerLayerLimit();
					int upperLimit = lowerLayerView.getUpperLayerLimit();
					if (layerIndex >= lowerLimit && layerIndex <= upperLimit) {
						layersToUpdate[0] = 1;
					}
					lowerLimit = middleLayerView.getLowerLayerLimit();
					upperLimit = middleLayerView.getUpperLayerLimit();
					if (layerIndex >= lowerLimit && layerIndex <= upperLimit) {
						layersToUpdate[1] = 1;
					}
					lowerLimit = upperLayerView.getLowerLayerLimit();
					upperLimit = upperLayerView.getUpperLayerLimit();
					if (layerIndex >= lowerLimit && layerIndex <= upperLimit) {
						layersToUpdate[2] = 1;
					}
				}
			}
			return layersToUpdate;
		}

		@Override
		protected void onPostExecute(int[] result) {
			if (result[0] == 1) {
				lowerLayerView.invalidate();
			}
			if (result[1] == 1) {
				middleLayerView.invalidate();
			}
			if (result[2] == 1) {
				upperLayerView.invalidate();
			}

		}
	}

	/**
	 * Fills the male and female layer sets and selector lists from the asset resources, then links
	 * the masking layers. The skin, hair and accessory paints are passed to both genders, while
	 * only the female set gets the makeup paint. It returns false on a malformed resource file,
	 * and in that case the masks are not linked.
	 */
	private boolean loadAssets(Activity activity) {
		mMaleAvatarLayers = new ImageListLayers(18);
		mFemaleAvatarLayers = new ImageListLayers(19);
		mMaleSelectorLists = new ImageLists();
		mFemaleSelectorLists = new ImageLists();

		WeeMeePaint skinPaint = new WeeMeePaint(WeeMeeResourceArrays.SKIN_COLOURS);
		WeeMeePaint hairPaint = new WeeMeePaint(WeeMeeResourceArrays.HAIR_COLOURS);
		WeeMeePaint accessoriesPaint = new WeeMeePaint(WeeMeeResourceArrays.CLOTHING_COLOURS);
		WeeMeePaint makeupPaint = new WeeMeePaint(WeeMeeResourceArrays.MAKEUP_COLOURS);

		try {
			Utils.getAssetYOffset(activity);

			// A malformed asset resource file causes an IllegalArgumentException.
			AssetManager.loadMaleAssets(mMaleAvatarLayers, mMaleSelectorLists, skinPaint, hairPaint, accessoriesPaint);

			AssetManager.loadFemaleAssets(mFemaleAvatarLayers, mFemaleSelectorLists, skinPaint, hairPaint,
					accessoriesPaint, makeupPaint);
		} catch (IllegalArgumentException iae) {
			Log.e(TAG, "Malformed asset resource file.");
			return false;
		}

		// set all the mask/mask target relationships for male and female
		mMaleAvatarLayers.getLayer(Asset.Category.HAIRFRONT).setShapeMaskSupplier(mMaleAvatarLayers.getLayer(Asset.Category.HEAD_SHAPE));
		mFemaleAvatarLayers.getLayer(Asset.Category.HAIRFRONT).setShapeMaskSupplier(mFemaleAvatarLayers.getLayer(Asset.Category.HEAD_SHAPE));
		mMaleAvatarLayers.getLayer(Asset.Category.HATS).setShapeMaskTarget(mMaleAvatarLayers.getLayer(Asset.Category.HAIRFRONT), AssetPackManager.getBooleans("HATS_MALE_MASKABLE"));
		mFemaleAvatarLayers.getLayer(Asset.Category.HATS).setShapeMaskTarget(mFemaleAvatarLayers.getLayer(Asset.Category.HAIRFRONT), AssetPackManager.getBooleans("HATS_FEMALE_MASKABLE"));
		return true;
	}

	/**
	 * Switches the editor to the male asset set, builds or adopts the avatar, and rebuilds the
	 * galleries, the pager and the layer cache around it before revealing the editor. The lists
	 * and layers must be in the models before setAvatar. A null argument starts a blank avatar
	 * with one empty asset for each category except LIPS and LIPS_TOGGLE.
	 */
	final void selectMaleWeeMee(Avatar loadedAvatar) {
		selector.setImageLists(mMaleSelectorLists);
		avatarPreview.setLayers(mMaleAvatarLayers);

		// Both models start on the EMOTIONS category.
		selector.setVisibleReel(Asset.Category.EMOTIONS);
		avatarPreview.selectLayer(Asset.Category.EMOTIONS);
		Avatar avatar;
		if (loadedAvatar == null) {
			avatar = new Avatar(Avatar.Gender.MALE);
			for (Asset.Category c : Asset.Category.values()) {
				if (c != Asset.Category.LIPS && c != Asset.Category.LIPS_TOGGLE) {
					avatar.put(new Asset(c));
				}
			}
			avatar.gender = Avatar.Gender.MALE;
		} else {
			// We just loaded an avatar
			avatar = loadedAvatar;
		}
		avatarPreview.setGender(Avatar.Gender.MALE);
		// The value returned by setAvatar becomes the selector's selected images.
		selector.setSelectedImages(avatarPreview.setAvatar(avatar));
		avatarEdited = false;
		weemeeGalleryAdapter = new AssetThumbAdapter(ViewPagerActivity.this, selector.getAssetCount(), width);
		assetGallery.setAdapter(weemeeGalleryAdapter);
		// inJustDecodeBounds decodes only the highlight icon's size into options, which the
		// category adapter then receives.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.icon_selected_highlight, options);
		categoryGallery.setAdapter(new CategoryImageAdapter(ViewPagerActivity.this,
				WeeMeeResourceArrays.UNSELECTED_MALE_CATEGORY_IMAGES, options,
				WeeMeeResourceArrays.MALE_CATEGORIES, width));
		categoryGallery.setSelection(Integer.MAX_VALUE / 2);
		weemeePagerAdapter = new WeeMeePagerAdapter(getSupportFragmentManager(),
				avatarPreview.getCurrentAssetCountInLayer());
		weeMeePager.setAdapter(weemeePagerAdapter);
		weeMeePager.setOnPageChangeListener(weemeePagerAdapter);
		// ViewPagers don't wrap round, so start in the middle of a large adapter
		int modulatedSize = currentAdapterMaxSize / avatarPreview.getCurrentAssetCountInLayer();
		// With 3000 pages and 7 assets: 3000 / 7 = 428, 428 / 2 = 214, and 214 * 7 = 1498, with
		// 1498 % 7 = 0. Adding the selected index i therefore lands on a page that shows asset i,
		// with about 1500 pages of room in each direction. The asset count must be nonzero,
		// because it is used as a divisor.
		int pagerMidPoint = (modulatedSize / 2) * avatarPreview.getCurrentAssetCountInLayer();
		weeMeePager.setCurrentItem(avatarPreview.getCurrentLayer().getSelectedImageIndex() + pagerMidPoint, false);
		// A new layer cache for each gender selection; it is bound to the model before
		// initWeeMeeLayers fills it, and the lower and upper views are pointed at it.
		layerCache = new LayerCache();
		layerCache.setAssetModelReference(avatarPreview);
		layerCache.initWeeMeeLayers();
		lowerLayerView.setLayerCache(layerCache);
		upperLayerView.setLayerCache(layerCache);
		// Sets the normal-mode ranges around the current layer before the editor is shown.
		updateLayers(avatarPreview.getCurrentLayerIndex(), true);

		topLayout.setVisibility(View.VISIBLE);
		avatarEdited = false;
		EasyTracker.getTracker().trackEvent("Editor", "male weemee", null, null);
	}

	/**
	 * Female counterpart of selectMaleWeeMee; here a blank avatar gets an empty asset for every
	 * category except FACIAL.
	 */
	final void selectFemaleWeeMee(Avatar loadedAvatar) {
		selector.setImageLists(mFemaleSelectorLists);
		avatarPreview.setLayers(mFemaleAvatarLayers);

		selector.setVisibleReel(Asset.Category.EMOTIONS);
		avatarPreview.selectLayer(Asset.Category.EMOTIONS);
		Avatar avatar;
		if (loadedAvatar == null) {
			avatar = new Avatar(Avatar.Gender.FEMALE);
			// Initialise each category with a blank asset
			for (Asset.Category c : Asset.Category.values()) {
				if (c != Asset.Category.FACIAL) {
					avatar.put(new Asset(c));
				}
			}
			avatar.gender = Avatar.Gender.FEMALE;
		} else {
			// We just loaded an avatar
			avatar = loadedAvatar;
		}
		avatarPreview.setGender(Avatar.Gender.FEMALE);
		selector.setSelectedImages(avatarPreview.setAvatar(avatar));
		avatarEdited = false;
		weemeeGalleryAdapter = new AssetThumbAdapter(ViewPagerActivity.this, selector.getAssetCount(), width);
		assetGallery.setAdapter(weemeeGalleryAdapter);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.icon_selected_highlight, options);
		categoryGallery.setAdapter(new CategoryImageAdapter(ViewPagerActivity.this,
				WeeMeeResourceArrays.UNSELECTED_FEMALE_CATEGORY_IMAGES, options,
				WeeMeeResourceArrays.FEMALE_CATEGORIES, width));
		categoryGallery.setSelection(Integer.MAX_VALUE / 2);
		weemeePagerAdapter = new WeeMeePagerAdapter(getSupportFragmentManager(),
				avatarPreview.getCurrentAssetCountInLayer());
		weeMeePager.setAdapter(weemeePagerAdapter);
		weeMeePager.setOnPageChangeListener(weemeePagerAdapter);
		int modulatedSize = currentAdapterMaxSize / avatarPreview.getCurrentAssetCountInLayer();
		int pagerMidPoint = (modulatedSize / 2) * avatarPreview.getCurrentAssetCountInLayer();
		weeMeePager.setCurrentItem(avatarPreview.getCurrentLayer().getSelectedImageIndex() + pagerMidPoint, false);
		layerCache = new LayerCache();
		layerCache.setAssetModelReference(avatarPreview);
		layerCache.initWeeMeeLayers();
		lowerLayerView.setLayerCache(layerCache);
		upperLayerView.setLayerCache(layerCache);

		updateLayers(avatarPreview.getCurrentLayerIndex(), true);
		topLayout.setVisibility(View.VISIBLE);
		avatarEdited = false;
		EasyTracker.getTracker().trackEvent("Editor", "female weemee", null, null);
	}

	/**
	 * Splits the layers around the pager between the three views using inclusive index ranges. In
	 * normal mode, the lower view draws 0 to index - 1 and is disabled when index is 0, the middle
	 * view is disabled, and the upper view draws from index + 1 with -1 as its upper bound; for
	 * index 5 that gives 0..4 and 6..-1. Hair mode needs an index of at least 7: the lower view
	 * draws 0..6, the middle view 8..index - 1 and the upper view from index + 1. Smaller indices
	 * only log an error.
	 */
	private void updateLayers(int viewPagerIndex, boolean normalMode) {
		if (normalMode) {
			lowerLayerView.setInclusiveLimits(0, viewPagerIndex - 1);
			if (viewPagerIndex == 0) {
				lowerLayerView.setEnabled(false);
			} else {
				lowerLayerView.setEnabled(true);
			}
			middleLayerView.setEnabled(false);
			upperLayerView.setInclusiveLimits(viewPagerIndex + 1, -1);
			lowerLayerView.invalidate();
			middleLayerView.invalidate();
			upperLayerView.invalidate();
		} else {
			if (viewPagerIndex < 7) {
				Log.e(TAG, "UpdateLayers called with layer index " + viewPagerIndex + " while in 'hair' mode. "
						+ "This is illegal!");
			} else {
				lowerLayerView.setInclusiveLimits(0, 6);
				middleLayerView.setEnabled(true);
				middleLayerView.setInclusiveLimits(8, viewPagerIndex - 1);
				upperLayerView.setInclusiveLimits(viewPagerIndex + 1, -1);
				lowerLayerView.invalidate();
				middleLayerView.invalidate();
				upperLayerView.invalidate();
			}
		}
	}

	/**
	 * Removes the asset by smooth-scrolling the pager to the midpoint page, which shows asset 0 of
	 * the current layer; the resulting onPageSelected then stores that index. With 3000 pages and
	 * 7 assets, the target is page 1498.
	 */
	@SuppressLint("NewApi")
	private void removeAsset() {
		int modulatedSize = currentAdapterMaxSize / avatarPreview.getCurrentAssetCountInLayer();
		int pagerMidPoint = (modulatedSize / 2) * avatarPreview.getCurrentAssetCountInLayer();
		weeMeePager.setCurrentItem(pagerMidPoint, true);
		EasyTracker.getTracker().trackEvent("Editor", "asset removed", null, null);
	}

	/**
	 * Moves the editor to another category. It first returns to the layer cache what the pager
	 * showed for the old layer and primes the pager cache for the new one. It then switches
	 * models, sizes and page, drops the layers the pager now shows from the layer cache, and
	 * refreshes the buttons and view ranges. avatarPreview.mCategory names the old category before
	 * selectLayer and the new one after it.
	 */
	private void changeCategory(Asset.Category category) {
		Bitmap layerCacheBitapToMove;
		// For a non-hair old category, the layer cache's bitmap for the new category's layer is
		// added to the pager's image cache under that asset's flattened image name. The old
		// category's selected bitmap is then put back into the layer cache at its own layer.
		if (avatarPreview.mCategory != Asset.Category.HAIRFRONT && avatarPreview.mCategory != Asset.Category.HAIRBACK) {
			layerCacheBitapToMove = layerCache.getImageAtIndex(avatarPreview.getmCategoryOrderMap().get(category));
			getAssetImageWorker().getmImageCache().addBitmapToCache(
						avatarPreview.getAssetImageAtLayer(avatarPreview.getmCategoryOrderMap().get(category))
							.getmFlattenedImageName(), layerCacheBitapToMove);
			
			AssetPagerModel.BitmapLayerWrapper bitmapWrapper = avatarPreview.getCurrentSelectedImage();
			layerCache.setImageAtIndex(bitmapWrapper.getLayer(), bitmapWrapper.getBitmap());
			ArrayList<Integer> layersToRemove = new ArrayList<Integer>();
			if (avatarPreview.getChildLayers() != null)layersToRemove.addAll(avatarPreview.getChildLayers());
			if (avatarPreview.getParentLayer() != -1) 
				layersToRemove.add(avatarPreview.getParentLayer());
			layersToRemove.add(avatarPreview.getCurrentLayerIndex());
			// The old selected layer stays cached, so it is taken out of the removal list. The
			// removal goes by value, hence Integer.valueOf rather than the int index overload.
			if (layersToRemove.contains(bitmapWrapper.getLayer())) layersToRemove.remove(Integer.valueOf(bitmapWrapper.getLayer()));
			layerCache.removeImages(layersToRemove);
		} else {
			AssetPagerModel.BitmapLayerWrapper hairLayer = avatarPreview.getHairLayer(true);
			layerCache.setImageAtIndex(hairLayer.getLayer(), hairLayer.getBitmap());
			hairLayer = avatarPreview.getHairLayer(false);
			layerCache.setImageAtIndex(hairLayer.getLayer(), hairLayer.getBitmap());
		}
		selector.setVisibleReel(category);
		avatarPreview.selectLayer(category);
		// The lips categories get only 2 pages. With 2 assets the midpoint works out as 2 / 2 = 1,
		// then 1 / 2 = 0, so their pager starts at page 0 plus the current index.
		if (category == Asset.Category.LIPS || category == Asset.Category.LIPS_TOGGLE) {
			currentAdapterMaxSize = 2;
		} else {
			currentAdapterMaxSize = ViewPagerActivity.ARBITRARY_LARGE_INT;
		}
		// Retain the current selection position in the gallery
		int currentItem = assetGallery.getSelectedItemPosition();
		weemeeGalleryAdapter = new AssetThumbAdapter(ViewPagerActivity.this, selector.getAssetCount(), width);
		assetGallery.setAdapter(weemeeGalleryAdapter);
		assetGallery.setSelection(currentItem);
		// The adapter is created here if no gender selection has made one yet. Otherwise only its
		// size changes, and notifyDataSetChanged, together with POSITION_NONE, rebuilds every
		// page.
		if (weemeePagerAdapter == null) {
			weemeePagerAdapter = new WeeMeePagerAdapter(getSupportFragmentManager(),
					avatarPreview.getCurrentAssetCountInLayer());
			weeMeePager.setAdapter(weemeePagerAdapter);
			weeMeePager.setOnPageChangeListener(weemeePagerAdapter);
		} else  {
			weemeePagerAdapter.setmSize(avatarPreview.getCurrentAssetCountInLayer());
		}
		
		weeMeePager.getAdapter().notifyDataSetChanged();
		
		int modulatedSize = currentAdapterMaxSize / avatarPreview.getCurrentAssetCountInLayer();
		int pagerMidPoint = (modulatedSize / 2) * avatarPreview.getCurrentAssetCountInLayer();
		// Centres the pager on the current asset of the new category, using the same midpoint
		// formula as the gender select methods.
		weeMeePager.setCurrentItem(avatarPreview.getCurrentAssetIndex() + pagerMidPoint, false);

		
		// The layer view limits still need updating when the page
		// change doesn't change the layer
		updateLayers(avatarPreview.getCurrentLayerIndex(), true);

		// At this point mCategory is already the new category, so its layer, its parent and its
		// children are dropped from the layer cache.
		if (avatarPreview.mCategory != Asset.Category.HAIRFRONT && avatarPreview.mCategory != Asset.Category.HAIRBACK) {
			// Release the bitmaps of the current layer and its related layers
			ArrayList<Integer> layersToRemove = new ArrayList<Integer>();
			if (avatarPreview.getChildLayers() != null)layersToRemove.addAll(avatarPreview.getChildLayers());
			if (avatarPreview.getParentLayer() != -1) layersToRemove.add(avatarPreview.getParentLayer());
			layersToRemove.add(avatarPreview.getCurrentLayerIndex());
			layerCache.removeImages(layersToRemove);
		}

		// The pager may stay on the same item, so the buttons follow the new category here.
		updateColourPicker();
		updateDeleteButton();
		// The view ranges then follow the layer of the current asset, in hair mode when that layer
		// is -1.
		int layerOfNewAsset = avatarPreview.getLayerForAssetInCurrentCategory(avatarPreview.getCurrentAssetIndex());
		boolean isHair = (layerOfNewAsset == -1) ? true : false;
		if (isHair) {
			updateLayers(layerOfNewAsset, false);
		} else {
			updateLayers(layerOfNewAsset, true);
		}
		EasyTracker.getTracker().trackEvent("Editor", "category selected ", category.name(),null );
		// Halves the pager's memory cache after each category switch.
		getAssetImageWorker().getmImageCache().trimHalfMemCache();

	}

	/**
	 * Shows the delete button only when the current asset can be deleted. From API 11 the button
	 * is added to or removed from the base layout so that the LayoutTransition animates it, and
	 * the parent checks prevent adding it twice. Earlier versions only toggle its visibility.
	 */
	private void updateDeleteButton() {
		boolean deletable = avatarPreview.isCurrentAssetDeleteable();
		if (deletable) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (deleteButton.getParent() == null) {
					weeMeeLayout.addView(deleteButton);
				}
			} else
				deleteButton.setVisibility(View.VISIBLE);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (deleteButton.getParent() != null) {
					weeMeeLayout.removeView(deleteButton);
				}
			} else
				deleteButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Applies the same pattern to the colour picker, which is also loaded with the current layer's
	 * palette and colour index; the slider is closed in both branches. oldColourIndex is reset
	 * here, so the colour listener compares against the new layer's colour.
	 */
	private void updateColourPicker() {
		boolean colourable = avatarPreview.isCurrentAssetColourable();
		if (colourable) {
			colourPicker.closeColourSlider();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (colourPicker.getParent() == null)
					weeMeeLayout.addView(colourPicker);
			} else {
				colourPicker.setVisibility(View.VISIBLE);
			}
			colourPicker.setColours(avatarPreview.getColoursForCurrentLayer(),
					avatarPreview.getColourIndexOfCurrentLayer());
			oldColourIndex = avatarPreview.getColourIndexOfCurrentLayer();

		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (colourPicker.getParent() != null)
					weeMeeLayout.removeView(colourPicker);
			} else {
				colourPicker.setVisibility(View.INVISIBLE);
			}
			colourPicker.closeColourSlider();
		}
	}

	/**
	 * Saves the named avatar. onPreExecute shows the flash overlay. doInBackground writes the
	 * .avatar text file, the full PNG and a thumbnail. onPostExecute either plays the thumbnail
	 * animation, which ends by finishing the activity, or dismisses the overlay and shows a toast.
	 * A null result from any step counts as a failure.
	 */
	private class SaveTask extends AsyncTask<String, Void, Bitmap> {
		private SaveFlashOverlayDialog dialog;
		private int size;

		@SuppressWarnings("deprecation")
		public SaveTask() {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Thumbnail edge in pixels, a third of the screen width after subtracting 24 pixels:
			// 720 gives (720 - 24) / 3 = 232.
			size = ((metrics.widthPixels - 24) / 3);

		}

		@SuppressLint("NewApi")
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap thumb = null;
			// Nothing is written unless external storage is writable; thumb then stays null and
			// the failure toast appears.
			if (Utils.checkStorageWritable()) {
				String name = clenseString(params[0]);
				// The cleaned name is set on the avatar before the avatar is serialized below.
				avatarPreview.getAvatar().name = name;
				// The PNG is written only after the text file has been written successfully.
				boolean result = saveAssetInWeeMeeFormat(name + ".avatar");
				if (result) {
					Bitmap bitmapToSave = saveAvatarBitmap(name);
					if (bitmapToSave != null) {
						thumb = ThumbnailCreator.saveAvatarThumb(bitmapToSave, name + ".png", size, getResources());
						// Scan the image so that it will appear in the user's/system gallery
						try
						{
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
								String[] paths = new String[] { Utils.AVATAR_IMAGE_FILE_DIR + File.separator + name + ".png" };
								MediaScannerConnection.scanFile(ViewPagerActivity.this, paths, null, null);
							}
						} catch (Exception e) {
							
						}
					}
				}
			}
			return thumb;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				dialog.onFinishSave(result);
			} else {
				dialog.dismiss();
				Toast toast = Toast.makeText(ViewPagerActivity.this, R.string.notification_save_problem, Toast.LENGTH_LONG);
				toast.show();
			}
		}

		@Override
		protected void onPreExecute() {
			dialog = new SaveFlashOverlayDialog();
			dialog.show(getSupportFragmentManager(), "saveFlashDialog");

		}

		/**
		 * Composes the whole avatar from the model and the layer cache and writes it as name.png
		 * in the avatar directory. PNG is lossless, so the quality argument of 100 has no effect.
		 * Returns the composed bitmap, or null when composition gives nothing or the file cannot
		 * be opened.
		 */
		private Bitmap saveAvatarBitmap(String name) {
			Bitmap bitmapToSave = null;
			if ((bitmapToSave = getAssetPagerModel().getWholeSavedWeeMee(ViewPagerActivity.this, layerCache)) != null) {
				OutputStream fos = null;
				try {
					File file = new File(Utils.AVATAR_IMAGE_FILE_DIR, name + ".png");
					fos = new BufferedOutputStream(new FileOutputStream(file));
					try {
						bitmapToSave.compress(Bitmap.CompressFormat.PNG, 100, fos);
					} catch (NullPointerException excep) {
						Log.e(TAG, "Problem creating avatar", excep);
					}
				} catch (FileNotFoundException e) {
					Log.e(TAG, "Problem creating avatar", e);
					// No image was written, so the save is reported as failed.
					bitmapToSave = null;
				} finally {
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
						Log.e(TAG, "Problem during writing bitmap", e);
					} catch (NullPointerException excep) {
						Log.e(TAG, "Problem during writing bitmap", excep);
					}
				}
			}
			return bitmapToSave;

		}

		/**
		 * Strips every character outside the regex class of ASCII letters, digits and the listed
		 * punctuation, so "My WeeMee!" becomes "MyWeeMee". A null title, or one that strips to
		 * nothing, becomes "WeeMee". CheckUniqueFileNameTask applies the same cleaning, so the
		 * name it checks matches the name that is saved.
		 */
		private static String clenseString(String title) {
			if (title == null)
				return ("WeeMee");
			String clean = title.replaceAll("[^a-zA-Z0-9-_\\.]", "");
			if (clean.length() == 0)
				clean = "WeeMee";
			return clean;
		}

		/**
		 * Writes the current avatar in its text format to the avatar directory.
		 * 
		 * @param newWeeMee
		 * @return
		 */
		private boolean saveAssetInWeeMeeFormat(String newWeeMee) {
			FileOutputStream fos = null;
			try {
				File folder = new File(Utils.AVATAR_IMAGE_FILE_DIR);
				if (!folder.exists()) {
					folder.mkdirs();
				}
				// The path is the directory string and the file name joined directly, as
				// loadAvatar joins them.
				File file = new File(Utils.AVATAR_IMAGE_FILE_DIR + newWeeMee);
				fos = new FileOutputStream(file);
				String serializedAvatar = avatarPreview.getAvatar().toString();
				// The serialized text is written as bytes in the platform's default charset.
				fos.write(serializedAvatar.getBytes());
			} catch (IOException e) {
				Log.e(TAG, "IOException in writing", e);

				// Any IO failure while opening or writing returns false; errors while flushing or
				// closing in finally are only logged, and the result stays true.
				return false;
			} finally {
				if (fos != null) {

					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
						Log.e(TAG, "IOException in writing .avatar file", e);
					}
				}
			}
			return true;
		}
	}

	/**
	 * Transparent overlay played after a save. onFinishSave shows the thumbnail and starts the
	 * flash-in animation; its end starts the flash-out animation, whose end finishes the activity.
	 * onFinishSave relies on onCreateView having run, since it uses the views and animations set
	 * up there.
	 */
	public static class SaveFlashOverlayDialog extends DialogFragment {
		View flashLayer;
		ImageView thumbPreview;
		ProgressBar progressBar;
		Animation thumbPreviewFade;
		Animation flashAnimEnd;
		private Animation flashAnimStart;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.saved_weemee_overlay, container);
			flashLayer = view.findViewById(R.id.flash_layer);
			thumbPreview = (ImageView) view.findViewById(R.id.thumb_preview);
			progressBar = (ProgressBar) view.findViewById(R.id.save_progress);
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			thumbPreviewFade = AnimationUtils.loadAnimation(getActivity(), R.anim.thumb_preview_fadeaway);
			thumbPreviewFade.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					flashLayer.setVisibility(View.GONE);
				}
			});
			flashAnimEnd = AnimationUtils.loadAnimation(getActivity(), R.anim.flash_overlay_end);
			flashAnimEnd.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					FragmentActivity activity = getActivity();
					// The activity may already be gone by the time the animation ends.
					if (activity != null)
						activity.finish();
				}
			});
			
			flashAnimStart = AnimationUtils.loadAnimation(getActivity(), R.anim.flash_overlay_start);
			flashAnimStart.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					flashLayer.startAnimation(flashAnimEnd);
				}
			});

			return view;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setStyle(DialogFragment.STYLE_NO_FRAME, R.style.WeeDialogTheme);
		}

		public void onFinishSave(Bitmap thumbPreviewImage) {
			thumbPreview.setImageBitmap(thumbPreviewImage);
			flashLayer.startAnimation(flashAnimStart);

		}
	}

	/**
	 * The message is carried in the arguments bundle, so a recreated fragment still has it.
	 */
	public static class ProgressDialogFragment extends DialogFragment {

		public static ProgressDialogFragment newInstance(String message) {
			ProgressDialogFragment f = new ProgressDialogFragment();

			// Supply message input as an argument.
			Bundle args = new Bundle();
			args.putString("message", message);
			f.setArguments(args);

			return f;
		}

		@Override
		public ProgressDialog onCreateDialog(Bundle savedInstanceState) {
			String message = getArguments().getString("message");
			ProgressDialog progressDialog = new ProgressDialog(getActivity());
			setStyle(DialogFragment.STYLE_NO_FRAME, R.style.WeeDialogTheme);
			progressDialog.setMessage(message);
			return progressDialog;
		}
	}

	/**
	 * Asks for a name. The save button and the keyboard's done action both start
	 * CheckUniqueFileNameTask with the raw text and dismiss the dialog immediately, so the task
	 * later reaches the activity through getActivity and checks it for null.
	 */
	public static class SaveDialog extends DialogFragment implements TextView.OnEditorActionListener {
		public String weeMeeName;
		Button saveButton;
		EditText mEditText;
		@SuppressWarnings("unused")
		private FragmentActivity mActivity;

		static SaveDialog newInstance() {
			SaveDialog f = new SaveDialog();

			return f;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.save_dialog, container);
			mEditText = (EditText) view.findViewById(R.id.AvatarName);
			saveButton = (Button) view.findViewById(R.id.SaveButton);
			Button cancelButton = (Button) view.findViewById(R.id.CancelButton);
			getDialog().setTitle("Save WeeMee");
			setStyle(DialogFragment.STYLE_NO_FRAME, R.style.WeeDialogTheme);

			mEditText.requestFocus();
			this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			mEditText.setOnEditorActionListener(this);
			mEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				// Disables save while the text is empty. An empty name can still arrive through
				// the done action, and clenseString then turns it into "WeeMee".
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s.length() == 0)
						saveButton.setEnabled(false);
					else
						saveButton.setEnabled(true);

				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SaveDialog.CheckUniqueFileNameTask task = new SaveDialog.CheckUniqueFileNameTask();
					task.execute(mEditText.getText().toString());
					SaveDialog.this.getDialog().dismiss();

				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SaveDialog.this.getDialog().dismiss();

				}
			});
			return view;
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Called when the keyboard 'done' button is clicked
			if (EditorInfo.IME_ACTION_DONE == actionId) {
				SaveDialog.CheckUniqueFileNameTask task = new SaveDialog.CheckUniqueFileNameTask();
				task.execute(mEditText.getText().toString());
				SaveDialog.this.getDialog().dismiss();

				return true;

			}
			return false;
		}

		/**
		 * Checks on a background thread whether name.png already exists in the avatar directory,
		 * using the cleaned name; the .avatar file is not checked. True launches the save, and
		 * false shows the overwrite warning with the cleaned name.
		 */
		class CheckUniqueFileNameTask extends AsyncTask<String, Void, Boolean> {
			String weeMeeName = "";

			@Override
			protected Boolean doInBackground(String... params) {
				if (params[0] == null)
					return false;
				weeMeeName = SaveTask.clenseString(params[0]);
				File file = new File(Utils.AVATAR_IMAGE_FILE_DIR, weeMeeName + ".png");
				return file.exists() ? false : true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					// getActivity returns null once the fragment is detached, so both branches
					// check it before use.
					if (getActivity() != null && ViewPagerActivity.class.isInstance(getActivity()))
						((ViewPagerActivity) getActivity()).launchSaveTask(weeMeeName);
				} else {
					FileNotUniqueWarningDialog d = FileNotUniqueWarningDialog.newInstance(weeMeeName);
					if (getActivity() != null && FragmentActivity.class.isInstance(getActivity())) {
						FragmentManager fm = getActivity().getSupportFragmentManager();
						d.show(fm, "notUnique");
					}
				}
			}
		}

	}

	/**
	 * Offers to overwrite an existing WeeMee: Yes saves under the same cleaned name, and Cancel
	 * does nothing. The name is read from the arguments in onCreate, before onCreateDialog builds
	 * the message.
	 */
	public static class FileNotUniqueWarningDialog extends DialogFragment {

		static FileNotUniqueWarningDialog newInstance(String weeMeeName) {
			FileNotUniqueWarningDialog f = new FileNotUniqueWarningDialog();

			// Supply the name as an argument.
			Bundle args = new Bundle();
			args.putString("weeMeeName", weeMeeName);
			f.setArguments(args);

			return f;
		}

		String weeMeeName = "";

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			weeMeeName = getArguments().getString("weeMeeName");
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setTitle("WeeMee already exists")
					.setMessage(
							"A WeeMee called "
									+ weeMeeName
									+ " already exists. Do you want to overwrite your existing WeeMee with this new one?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							((ViewPagerActivity) getActivity()).launchSaveTask(weeMeeName);
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Do nothing.
						}
					}).create();
		}
	}

	/**
	 * Starts SaveTask with a name that has already been cleaned. avatarEdited is cleared when the
	 * task is launched, before the save completes.
	 */
	final void launchSaveTask(String weeMeeName) {
		// Start the save from clean caches
		getAssetImageWorker().getmImageCache().clearCache();
		thumbAssetImageWorker.getmImageCache().clearCache();
		getAssetPagerModel();
		avatarPreview.getAvatar();
		SaveTask s = new SaveTask();
		s.execute(weeMeeName);
		// The WeeMee no longer has unsaved changes
		avatarEdited = false;
	}

	/**
	 * Refreshes the thumbnail gallery, optionally wiping its image cache first so that thumbnails
	 * are fetched again; a gallery with no adapter yet is skipped.
	 */
	public void invalidateGalleryAdapter(boolean includeCacheWipe) {
		if (includeCacheWipe)
			thumbAssetImageWorker.getmImageCache().clearCache();
		BaseAdapter basead = (BaseAdapter) assetGallery.getAdapter();
		if (basead != null)
			basead.notifyDataSetChanged();
	}

	/**
	 * Does the same for the pager, where POSITION_NONE rebuilds every page; the image worker and
	 * the pager adapter must already exist.
	 */
	public void invalidatePagerAdapter(boolean includeCacheWipe) {
		if (includeCacheWipe)
			assetImageWorker.getmImageCache().clearCache();
		weeMeePager.getAdapter().notifyDataSetChanged();

	}

	public AssetPagerModel getAssetPagerModel() {
		return avatarPreview;
	}

	/**
	 * Applies a picked colour to the current layer and the selector, clears the pager's image
	 * cache and rebuilds its pages, and recomposes the child layers that share the paint in
	 * OnColourChangeTask. Picking the colour that is already current changes nothing beyond
	 * recording it.
	 */
	private ColourPicker.ColourListener colourSelectedListener = new ColourPicker.ColourListener() {

		@Override
		public void onColourSelected(int colourIndex) {
			if (colourIndex != oldColourIndex) {
				avatarEdited = true;
				avatarPreview.setColourForCurrentLayer(colourIndex);
				selector.setColour(colourIndex);
				assetImageWorker.getmImageCache().clearCache();
				weeMeePager.getAdapter().notifyDataSetChanged();
				int[] childLayers = avatarPreview.getChildLayersWhichSharePaintObject();
				if (childLayers.length > 0) {
					OnColourChangeTask merger = new OnColourChangeTask();
					merger.execute(childLayers);
				}
				String colour = "";
				if (avatarPreview.mCategory != null) {
					// Maps the category to the palette name list used for the analytics events;
					// the skin, hair, makeup, eye and clothing lists are all indexed by the same
					// colourIndex. A category not listed leaves the name empty.
					switch (avatarPreview.mCategory) {
					case ACCESSORIES_LOWER:
						colour = WeeMeeResourceArrays.CLOTHING_COLOURS_STRINGS[colourIndex];
						break;
					case ACCESSORIES:
						colour = WeeMeeResourceArrays.CLOTHING_COLOURS_STRINGS[colourIndex];
						break;
					case ACCESSORIES_UPPER:
						colour = WeeMeeResourceArrays.CLOTHING_COLOURS_STRINGS[colourIndex];
						break;
					case BODIES:
						colour = WeeMeeResourceArrays.SKIN_COLOURS_STRINGS[colourIndex];
						break;
					case BOTTOMS:
						colour = WeeMeeResourceArrays.CLOTHING_COLOURS_STRINGS[colourIndex];
						break;
					case EMOTIONS:
						colour = WeeMeeResourceArrays.EYE_COLOURS_STRINGS[colourIndex];
						break;
					case EYEWEAR:
						colour = WeeMeeResourceArrays.CLOTHING_COLOURS_STRINGS[colourIndex];
						break;
					case FACIAL:
						colour = WeeMeeResourceArrays.HAIR_COLOURS_STRINGS[colourIndex];
						break;
					case LIPS_TOGGLE:
						colour = WeeMeeResourceArrays.MAKEUP_COLOURS_STRINGS[colourIndex];
						break;
					case LIPS:
						colour = WeeMeeResourceArrays.MAKEUP_COLOURS_STRINGS[colourIndex];
						break;
					case HAIRBACK:
						colour = WeeMeeResourceArrays.HAIR_COLOURS_STRINGS[colourIndex];
						break;
					case HAIRFRONT:
						colour = WeeMeeResourceArrays.HAIR_COLOURS_STRINGS[colourIndex];
						break;
					case HATS:
						colour = WeeMeeResourceArrays.CLOTHING_COLOURS_STRINGS[colourIndex];
						break;
					case HEAD_SHAPE:
						colour = WeeMeeResourceArrays.SKIN_COLOURS_STRINGS[colourIndex];
						break;
					case INTERESTS_LOWER:
						colour = WeeMeeResourceArrays.CLOTHING_COLOURS_STRINGS[colourIndex];
						break;
					case INTERESTS:
						colour = WeeMeeResourceArrays.CLOTHING_COLOURS_STRINGS[colourIndex];
						break;
					case MAKEUP:
						colour = WeeMeeResourceArrays.MAKEUP_COLOURS_STRINGS[colourIndex];
						break;
					case SHOES:
						colour = WeeMeeResourceArrays.CLOTHING_COLOURS_STRINGS[colourIndex];
						break;
					case TOPS:
						colour = WeeMeeResourceArrays.CLOTHING_COLOURS_STRINGS[colourIndex];
						break;
					default:
						break;
					}
					Map<String, String> m = new HashMap<String, String>();
					m.put("Category", avatarPreview.mCategory.name());
					m.put("Colour", colour);

					FlurryAgent.logEvent("Avatar Editor - Asset Coloured", m);
					EasyTracker.getTracker().trackEvent("Editor", "colour selected", avatarPreview.mCategory.name(),
							(long) colourIndex);
				}
			}
			// Recorded in every case, so the next pick is compared with this one.
			oldColourIndex = colourIndex;
		}

		@Override
		public void onColourPickerOpened() {
		}

	};

	/**
	 * A settled category selection calls changeCategory with the Asset.Category that the adapter
	 * returns for that position.
	 */
	AdapterView.OnItemSelectedListener categoryGalleryListener = new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			Adapter adapter = parent.getAdapter();
			changeCategory((Asset.Category) adapter.getItem(position));
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}

	};

	/**
	 * The gallery and the pager share positions, so a thumbnail selection smooth-scrolls the pager
	 * to the same page. onPageSelected then skips re-selecting the gallery, because it already
	 * shows that position.
	 */
	AdapterView.OnItemSelectedListener AssetThumbGalleryListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
			weeMeePager.setCurrentItem(position, true);
		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};



}
