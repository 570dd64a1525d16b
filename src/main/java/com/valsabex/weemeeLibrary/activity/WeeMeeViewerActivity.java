/*
 * Shows WeeMee images full screen in a swipeable pager, reading the item list and the start index
 * from the launching intent. The adapter builds one fragment per item from its image path. The
 * current pager position is the shared state every action reads: the title, the share intent,
 * delete, edit and set-as-contact all look up galleryItems at mPager.getCurrentItem(). Images load
 * through an ImageResizer with a memory-only cache, which is stopped, resumed and flushed with the
 * activity lifecycle. Delete goes through a confirmation dialog and a background file removal,
 * then returns to the grid. Set-as-contact goes through the contacts picker, onActivityResult and
 * a background task that crops the image to a square.
 */
package com.valsabex.weemeeLibrary.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;
import com.valsabex.weemeeLibrary.R;
import com.valsabex.weemeeLibrary.contacts.ContactUtils;
import com.valsabex.weemeeLibrary.utils.ImageCache;
import com.valsabex.weemeeLibrary.utils.ImageResizer;
import com.valsabex.weemeeLibrary.utils.ImageWorker;
import com.valsabex.weemeeLibrary.utils.UIUtils;
import com.valsabex.weemeeLibrary.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

public class WeeMeeViewerActivity extends SherlockFragmentActivity implements View.OnClickListener {
	
	private static final String TAG = "WeeMeeViewer";
	
    /**
     * Intent extra keys: onCreate reads the start index and the parcelable list of grid items from
     * these.
     */
    public static final String WEEMEE_INDEX = "weemee_index"; 
    public static final String WEEMEE_IMAGE_ARRAY = "weemee_array";
    public static final String WEEMEE_NAME_ARRAY = "weemee_name_array";
    
    /**
     * Request code for the contact picker started from the export menu item.
     */
    private static final int PICK_CONTACT = 101;

	/**
	 * Built in onCreate with the longest screen side as the target size; the page fragments reach
	 * it through getImageWorker.
	 */
	private ImageResizer mImageWorker;
	private ViewPager mPager;
	private ImagePagerAdapter mAdapter;
	/**
	 * Set in onCreateOptionsMenu and null until the menu exists, which is why onPageSelected
	 * checks it first.
	 */
	private ShareActionProvider mShareActionProvider;
	private AdView adView;
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		EasyTracker.getInstance().setContext(this);
	}
	
	/**
	 * onCreate replaces this with the intent's list; the adapter, the title and every menu action
	 * index it by pager position.
	 */
	private ArrayList<WeeMeeGridFragment.WeeMeeGridItem> galleryItems = new ArrayList<WeeMeeGridFragment.WeeMeeGridItem>();
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
        setContentView(R.layout.weemee_viewer_pager);
        
		// Fetch screen height and width, to use as our max size when loading images as this
		// activity runs full screen
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
		final int height = metrics.heightPixels;
		final int width = metrics.widthPixels;
		// Taking the longer side lets one maximum size serve both orientations; a 720x1280 screen
		// gives 1280.
		final int longest = height > width ? height : width;
		
		// The ImageWorker takes care of loading images into our ImageView children asynchronously
		mImageWorker = new ImageResizer(this, longest);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "Gallery");
		cacheParams.setMemCacheSizePercent(this, .1f); // Set memory cache to 10% of app memory
		// Only the memory cache is configured for this viewer.
		cacheParams.diskCacheEnabled = false;
		mImageWorker.addImageCache(getSupportFragmentManager(), cacheParams);
		mImageWorker.setImageFadeIn(false);

		mAdapter = new ImagePagerAdapter(getSupportFragmentManager());
		mPager = (ViewPager)findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(new PageChangeListener());
		// The gap shown between adjacent pages while swiping, converted from a dimension resource
		// to whole pixels.
		final int pageMargin = (int)getResources().getDimension(R.dimen.image_detail_pager_margin);
		mPager.setPageMargin(pageMargin);
		
	     // The fullscreen flag hides the status bar, matching the screen-sized image target above.
	     getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
		// Show the title without the home icon
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		
		UIUtils.isHoneycomb();
		
        galleryItems = getIntent().getParcelableArrayListExtra(WEEMEE_IMAGE_ARRAY); 
        // The adapter was attached before the list was filled, and getCount reads galleryItems, so
        // the pager must be told the data changed.
        mAdapter.notifyDataSetChanged();

		// -1 means the extra is absent, and the pager then stays on item 0.
		int position = getIntent().getIntExtra(WEEMEE_INDEX, -1); 
		if(position != -1){
			mPager.setCurrentItem(position);
		}
		// setCurrentItem on a new pager selects no page, so the first WeeMee's title is set here.
		actionBar.setTitle(galleryItems.get(mPager.getCurrentItem()).name);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Clears the early-exit flag set in onPause, so image loading resumes.
		mImageWorker.setExitTasksEarly(false);
	}

	
	@Override
	protected void onPause() {
		super.onPause();
		// While paused, pending image loads are told to stop early, and the cache is flushed.
		mImageWorker.setExitTasksEarly(true);
		mImageWorker.flushCache();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check allows destruction to proceed even if onCreate never reached the worker's
		// creation.
		if (mImageWorker != null) {
			mImageWorker.closeCache();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.viewer, menu);
		
		// Locate MenuItem with ShareActionProvider
	    MenuItem item = menu.findItem(R.id.menu_action_share);
        // Fetch and store ShareActionProvider
		mShareActionProvider = (ShareActionProvider) item.getActionProvider();

		// The share intent starts out pointing at the current page's image; it is null when that
		// image file is missing.
		Intent shareIntent = createShareIntent();
		mShareActionProvider.setShareIntent(shareIntent);

		mShareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
			  
            @Override
            public boolean onShareTargetSelected(ShareActionProvider arg0, Intent target) {
				 // The analytics label stays empty unless the chosen target names a component.
				 String targetString = "";
            	Log.i(TAG, "Sharing WeeMee");
				if (EasyTracker.getTracker() != null){
					if(target != null){
						 // getComponent() can return null for an implicit intent.
						 if(target.getComponent() != null){
							 targetString = target.getComponent().toShortString();
						 }
					}
					EasyTracker.getTracker().sendEvent("Viewer", "share weemee", targetString, null);
				}
				return false;
            }
        });
		
		return true;
	}	
	
	private Intent createShareIntent() {
		Intent intent = null;
		// The path is the avatar directory plus the item name plus ".png", so a name "Bob" gives
		// "<dir>Bob.png".
		File imageAvatarFile = new File(Utils.AVATAR_IMAGE_FILE_DIR + galleryItems.get(mPager.getCurrentItem()).name + ".png");
		if(!imageAvatarFile.exists()){
			Log.e(TAG, "Can't find WeeMee image file. Aborting share.");
		} else {
			intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageAvatarFile));
			intent.setType("image/png");
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_share_subject));			
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_share_message));
		}
		return intent; 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    if (item.getItemId() == android.R.id.home) {
	    		// This is called when the Home (Up) button is pressed in the action bar.
	    		// Create a simple intent that starts the hierarchical parent activity and
	    		// use NavUtils in the Support Package to ensure proper handling of Up.
	    		Intent upIntent = new Intent(this, WeeMeeGridActivity.class);
	    		// Up always goes to the grid activity, whatever screen launched this viewer.
	    		NavUtils.navigateUpTo(this, upIntent);
	            return true;
	    } else if (item.getItemId() == R.id.menu_action_export) {
	    		//Start query for contacts
     	        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                // Asks the user to pick a single contact; the result comes back in
                // onActivityResult under PICK_CONTACT.
                i.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                startActivityForResult(i, PICK_CONTACT);
                return true;
	    } else if (item.getItemId() == R.id.menu_action_delete) {
		        // The dialog receives the current item's name now, so swiping afterwards does not
		        // change what gets deleted.
		        DeleteFragment d = DeleteFragment.newInstance(galleryItems.get(mPager.getCurrentItem()).name);
		        d.show(getSupportFragmentManager(), "deleteFrag");
	    		return true;
	    } else if (item.getItemId() == R.id.menu_action_edit) {
	    		Intent intentAvatar = new Intent (this, ViewPagerActivity.class);
				intentAvatar.putExtra("name", galleryItems.get(mPager.getCurrentItem()).name); 
	    	    // CLEAR_TOP reuses an editor already in the task and finishes the activities above
	    	    // it.
	    	    intentAvatar.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	    startActivity(intentAvatar);

				EasyTracker.getTracker().trackEvent("Viewer", "Edit", null, null);
	    	    
				//delete the page from cache so can reload
	    	    mImageWorker.clearCache();
	    	    
	    		return true;
	    } else {
	    		// Share clicks are only counted here; the superclass handles the rest, so the
	    		// share provider keeps working.
	    		if (item.getItemId() == R.id.menu_action_share) {
					EasyTracker.getTracker().trackEvent("Viewer", "Share", null, null);
	    		}
	    		return super.onOptionsItemSelected(item);
	    }
	}	
	
	/**
	 * Sets the current WeeMee as the photo of the picked contact
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker returns no data, and nothing happens in that case.
        if (data == null) {
            return;
        }

        // Determine which data item was returned.
        Uri contactUri = data.getData();
        if (contactUri == null) {
            return;
        }

        //set query fields - only interested in the id
        String[] fieldsToReturn = new String[] { ContactsContract.Contacts._ID };

        Cursor c = null;
        try {
            // Query the content resolver.
            c = getContentResolver().query(contactUri, fieldsToReturn, null, null, null);

            if (c == null ||!c.moveToFirst()) {
                 return;
            }

            //read the id
            int id = c.getInt(0);
            Log.d(TAG, "Contact selected: " + contactUri + " id:" + id);
            
            //run the update in the background
     		ContactWrapper contactWrapper = new ContactWrapper();
    		contactWrapper.id = id;
    		// The photo comes from the item's avatarImage path at the current pager position, not
    		// from the name-based .png used for sharing.
    		contactWrapper.imageFile = galleryItems.get(mPager.getCurrentItem()).avatarImage.getAbsolutePath();
    		
    		//async update
       		new SetContactTask(this).execute(contactWrapper);
                        
        }
        finally {
            // Runs on every path, including both early returns, so the cursor is always released.
            if (c != null) {
                c.close();
            }
        }
	}	
	
	public ImageWorker getImageWorker() {
        return mImageWorker;
    }
	
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
	}
	
	public static class DeleteFragment extends DialogFragment {
		
		/**
		 * The default is shown only until onCreate reads the name from the arguments.
		 */
		String name = "WeeMee";
		
	    public static DeleteFragment newInstance(String weemeeName) {
	        DeleteFragment f = new DeleteFragment();

	        Bundle args = new Bundle();
	        // Keeping the name in the arguments lets it survive when the fragment is recreated.
	        args.putString("weemeeName", weemeeName);
	        f.setArguments(args);

	        return f;
	    }

	    @Override
	    public void onCreate(Bundle icicle)
	    {
	    	 super.onCreate(icicle);
	         name = getArguments().getString("weemeeName");
	         
	         if(getActivity() == null){
	        	 Log.e(TAG, "Activity not set");
	         }
	    }
	    
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        return new AlertDialog.Builder(getActivity())
	                .setIcon(R.drawable.ic_menu_delete)
	                .setTitle("Delete " + name + "?")
	                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	((WeeMeeViewerActivity) getActivity()).onDelete(name);
                    }
	                })
	                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	dismiss();
	                    }
	                })
	                .create();
	    }
	}
	
	void onDelete(String name) {
		// File deletion runs on a background thread rather than in the dialog's click handler.
		new DeleteTask().execute(name);
	}
	
	private class DeleteTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... name) {
			// Both the .png image and the .avatar data file that share the base name are removed.
			File delAvatarFile = new File(Utils.AVATAR_IMAGE_FILE_DIR +  name[0] + ".png");
	    	delAvatarFile.delete();

	    	File delAvatarDataFile = new File(Utils.AVATAR_IMAGE_FILE_DIR +  name[0] + ".avatar");
	    	delAvatarDataFile.delete();
	        // The name is returned so onPostExecute can show it in the toast.
	        return name[0];
        }
        
		@Override
        protected void onPostExecute(String name) {
           	Toast.makeText(WeeMeeViewerActivity.this, "Deleted "+name, Toast.LENGTH_SHORT).show();          	
			EasyTracker.getTracker().trackEvent("Viewer", "Delete WeeMee", null, null);
           	// After deletion the viewer returns to the grid instead of staying on a page whose
           	// file is gone.
           	WeeMeeViewerActivity.this.launchGalleryView();
        }
	}
	
	void launchGalleryView(){
	    Intent intent = new Intent(this,WeeMeeGridActivity.class);
	    // CLEAR_TOP reuses a grid activity already in the task and finishes the activities above
	    // it, including this viewer.
	    intent.setFlags(Intent. FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(intent);
	}

	/**
	 * FragmentStatePagerAdapter keeps only nearby page fragments alive and saves the state of the
	 * rest.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		public ImagePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return galleryItems.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Each page is built only from its image's absolute path.
			return WeeMeeViewerFragment.newInstance(galleryItems.get(position).avatarImage.getAbsolutePath());
		}
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		@Override
		public void onPageSelected(int position) {
			// The title and the share target follow the page the user swiped to.
			getSupportActionBar().setTitle(galleryItems.get(position).name);
			// Update the ShareActionProvider with the new image now that it has
	        // been selected via swiping.
	        if (mShareActionProvider != null) {
	        	Intent shareIntent = createShareIntent();
	            mShareActionProvider.setShareIntent(shareIntent);
	        }
			        
		}
	}
	
	/**
	 * Carries the contact id and the image path from onActivityResult into SetContactTask.
	 */
	public static class ContactWrapper {
		public long id;
		public String imageFile;
	}
	
	/*
	 * Async task for setting the contact photo
	 */
	public static class SetContactTask extends AsyncTask<ContactWrapper,Void,Boolean> {
		ProgressDialog dialog;
		Context context;
		
		public SetContactTask(Context context){
			this.context = context;
		}
		
		@Override
		protected Boolean doInBackground(ContactWrapper... params) {
			
			long id = params[0].id;
			String imageFilePath = params[0].imageFile;

			boolean shouldSeBitmap = false;
			
			// The photo step runs only for a non-empty path to a file that exists; otherwise the
			// task returns false.
			if(imageFilePath != null && imageFilePath.length() != 0) {
				File image = new File(imageFilePath);
				if(image.exists()) {				
					shouldSeBitmap = true;
				}
			}
			
			if(shouldSeBitmap){
				//Get square image for contact photo
				Bitmap photo = BitmapFactory.decodeFile(imageFilePath);
				int h = photo.getHeight();
				int w = photo.getWidth();
				int res = h < w ? h : w;
				// Crops a centered square: a 400x600 image gives res 400, x 0 and y 100, so the
				// middle 400x400 is kept.
				photo = Bitmap.createBitmap(photo, (w-res)/2, (h-res)/2, res, res);
		
				//Write
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value of 100 has no effect.
				photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] byteArray = stream.toByteArray();		
				
				ContactUtils.saveContactPhoto(id, byteArray, context, context.getContentResolver());			
			}
			// True only when a photo was written; onPostExecute reports only that.
			return shouldSeBitmap;
		}	

		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the background work starts; the final false makes the
			// dialog impossible to cancel by the user.
			dialog = ProgressDialog.show(context, "Setting contact", "", false, false);

		}
		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog closes either way, the toast appears only when a photo was written, and
			// the analytics event is sent in both cases.
			dialog.cancel();
			if (result) {
			    Toast toast = Toast.makeText(context, "WeeMee saved to contact.", Toast.LENGTH_LONG);
	            toast.show();
			}
			EasyTracker.getTracker().trackEvent("Viewer", "Set As Contact", null, null);
		}

	}	

	
}
