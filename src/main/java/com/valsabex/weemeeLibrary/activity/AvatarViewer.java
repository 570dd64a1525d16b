/*
 * Lets the user swipe through saved avatar images and act on the one shown. The launching intent
 * supplies an array of avatar names and a start position; the names become PNG paths in mBitmaps,
 * which the gallery adapter decodes as each item is drawn. Selecting or tapping an item stores its
 * name in the shared field name, and every menu action (set as contact photo, create, edit,
 * delete, share) works on that name. A banner ad is built in code, paused and resumed with the
 * activity, and hidden when a stored preference turns ads off.
 */
package com.valsabex.weemeeLibrary.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.valsabex.weemeeLibrary.R;
import com.valsabex.weemeeLibrary.contacts.ContactUtils;
import com.valsabex.weemeeLibrary.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class AvatarViewer extends Activity {
	
	private static final String TAG = AvatarViewer.class.getSimpleName();
	
	static class ViewHolder {
	    ImageView image;
	}
	
	/**
	 * One default options object serves every decode here, so images are decoded at full size with
	 * no sampling.
	 */
	private static final BitmapFactory.Options sOptions = new BitmapFactory.Options();
    /**
     * Id for the managed delete-confirmation dialog, shared by showDialog, removeDialog and
     * onCreateDialog.
     */
    private static final int DIALOG_DELETE_CONFIRM_MESSAGE = 999;
		
	private Gallery gallery;
    private Thread imageLoadingThread;
    
    private String[] names = null;
    private String name;
    
    /**
     * Paths are held in the same order as names, so a gallery position indexes both.
     */
    private ArrayList<String> mBitmaps = new ArrayList<String>();
    /**
     * Request code given to the contact picker and matched in onActivityResult.
     */
    private static final int PICK_CONTACT=101;
    String MY_AD_UNIT_ID = "/ca-app-pub-0000000000000000";
    
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flurry_key_debug));
        FlurryAgent.logEvent("WeeMeeViewer");
    }    
    @Override
    public void onStop() {
    	super.onStop();
    	FlurryAgent.onEndSession(this);
        if (imageLoadingThread.isAlive()) {
            imageLoadingThread.interrupt();
        }
    	
    }    
    private PublisherAdView adView;
    
    @Override
    public void onDestroy(){    	
    	if (adView != null)
    		adView.destroy();
    	super.onDestroy();
    	// Destroy the AdView.
        adView.destroy();
        if (imageLoadingThread.isAlive()) {
            imageLoadingThread.interrupt();
        }
    }
    AlphaAnimation fade;
    private ImageView swipePopup;
    TextView titleText;
    @Override
    public void onPause() {
    	// getCount is the number of avatars while only the visible items are children, so
    	// getChildAt returns null past them; clearing each drawable's callback drops its reference
    	// back to the view.
    	int count = gallery.getCount();
        for (int i = 0; i < count; i++) {
        	ImageView v = (ImageView) gallery.getChildAt(i);
        	
        	if (v != null && v.getDrawable() != null)
        		v.getDrawable().setCallback(null);
            
        }    	
        adView.pause();
    	super.onPause();
    }   
    @Override
    public void onResume(){
    	super.onResume();
    	adView.resume();
    	// The swipe hint plays on every resume: visible at once, fading from 1 s after start over
    	// 1.5 s, and gone at about 2.5 s.
    	swipePopup.startAnimation(fade);
    }
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		try{
			setContentView(R.layout.avatar_viewer);
			
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				getActionBar().setHomeButtonEnabled(true);
			}
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				getActionBar().setDisplayUseLogoEnabled(false);
			}

			gallery = (Gallery) findViewById(R.id.ViewerGallery);
			swipePopup   = (ImageView) findViewById(R.id.swipePopup);
			fade =  new AlphaAnimation(1.0f, 0.0f);
			fade.setDuration(1500);
			fade.setStartOffset(1000);
			fade.setAnimationListener(new Animation.AnimationListener() {
                
                @Override
                public void onAnimationStart(Animation animation) {
                    swipePopup.setVisibility(View.VISIBLE);
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) {                        
                }
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Without fillAfter the view would return to full opacity when the animation
                    // ends, so it is hidden here to keep it gone.
                    swipePopup.setVisibility(View.GONE);                    
                }
            });

			Intent intent = getIntent();
			name = intent.getStringExtra("name");
	
			// The position defaults to 0; names has no default, and if the extra is missing
			// loadBitmaps throws a NullPointerException that the catch below turns into the
			// low-memory toast.
			int position = intent.getIntExtra("position", 0);
			names = intent.getStringArrayExtra("names");
	 
			 
			// Must run before the adapter is set, since getView reads paths from mBitmaps.
			loadBitmaps();
		    
		    imageLoadingThread = new Thread(new Runnable() {
		        public void run() {		        	
		        	int bitmapCount = mBitmaps.size();		            
		            // Walks at most the first 10 paths and stops early once interrupted; onStop
		            // and onDestroy interrupt it.
		            int count = Math.min(bitmapCount, 10);
		        	for (int i = 0; i < count; i++) {
		                if (Thread.interrupted()) {
		                    break;
		                }
		                String bitmapId = mBitmaps.get(i);
		            }
		        }        
		    });
		    
		    if (!imageLoadingThread.isAlive()) {
		        imageLoadingThread.start();
		    }
	
		    
			ImageAdapter imageAdapter = new ImageAdapter(this);

			gallery.setAdapter(imageAdapter);
			gallery.setSelection(position);
			// With callbacks off during a fling, the selection listener fires once the gallery
			// settles instead of for every avatar passed, so the title changes only once.
			gallery.setCallbackDuringFling(false);
			gallery.setOnItemSelectedListener(avatarSelectedListener);
			gallery.setOnItemClickListener(avatarClickListener);
		}
		catch (NullPointerException e){
			onLowMemory();		
		}
		
		// Ads are on by default; only a stored false for shouldDisplayAds hides the banner.
		SharedPreferences settings = getSharedPreferences("ADSETTINGS",
				MODE_PRIVATE);
		
		// A new ad view is added to the container with that id.
		adView = new PublisherAdView(this);
		final LinearLayout adContainer = (LinearLayout) findViewById(R.id.adViewViewer);
		
		// The container may be absent from the layout, in which case the ad view is never
		// attached.
		if (adView != null && adContainer != null){
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		    adView.setAdSizes(AdSize.SMART_BANNER);
    
			adContainer.addView(adView);
			adView.loadAd(new PublisherAdRequest.Builder().build());
			
			if(settings.getBoolean("shouldDisplayAds", true)){
				adView.loadAd(new PublisherAdRequest.Builder().build());
			}
			else {
				// GONE keeps the hidden banner from taking any room in the container.
				adView.setVisibility(View.GONE);
			}
		}

	}
	   
	 /**
	  * Maps each name to a path under the avatar image folder, e.g. "Bob" becomes
	  * AVATAR_IMAGE_FILE_DIR + "Bob.png"; it appends to mBitmaps without clearing it.
	  */
	 void loadBitmaps() {
	        for (int i = 0 ; i < names.length; i++) {
	            String name = Utils.AVATAR_IMAGE_FILE_DIR+names[i]+".png";
	            
		        mBitmaps.add(name);

	        }
	    }

	private class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}


		/**
		 * Recycled views are reused, but every call decodes the file again on the UI thread;
		 * fill-parent size with CENTER_CROP makes each image fill the gallery cell, cropping any
		 * overflow.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			// New views are set up here; every view then shows the avatar image at its position.
			if (convertView == null) {
				convertView = new ImageView(mContext);
				convertView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
				((ImageView) convertView).setScaleType(ImageView.ScaleType.CENTER_CROP);
			} 
			((ImageView) convertView).setImageBitmap(BitmapFactory.decodeFile(mBitmaps.get(position), sOptions));

			return convertView;
		}
		
		public int getCount() {
			// Counts names, which matches mBitmaps because loadBitmaps adds one path per name.
			return names.length;
		}
		 public Object getItem(int position) {
		        // Items and ids are plain positions; the adapter keeps no objects of its own.
		        return position;
		    }
		    public long getItemId(int position) {
		        return position;
		    }
		    
		    public void nullContext() {
		        mContext = null;
		    }

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.avatar_viewer, menu);
		return true;
	}	
	@Override	
	public void onLowMemory(){		
		super.onLowMemory();
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(this, getString(R.string.text_low_memory_warning), duration);
		toast.show();		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}	
	
	private AdapterView.OnItemSelectedListener avatarSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position,	long id) { 
			 // The selected avatar's name becomes the target of later menu actions and the
			 // activity title.
			 name = names[position];
			 setTitle(name);
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
		
	};

	
	   private AdapterView.OnItemClickListener avatarClickListener = new AdapterView.OnItemClickListener() {		
			@Override
			public void onItemClick(AdapterView<?> parent, View view,	int position, long id) {
				 // Taking the name from the tapped position makes the menu act on that avatar even
				 // if the selection has not caught up.
				 name = names[position];
				 openOptionsMenu();				
			}
		 };
	public void setContact(){
		ContactUtils contactUtils = new ContactUtils();
		// Opens the system contact picker over the URI ContactUtils supplies; the chosen contact
		// comes back through onActivityResult under PICK_CONTACT.
		Intent in = new Intent(Intent.ACTION_PICK, contactUtils.getContentURI());
		startActivityForResult(in, PICK_CONTACT);	
	}
	
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		
	    switch (reqCode) {
	    case (PICK_CONTACT) :
	    	// The event is logged before the result check, so a cancelled pick is counted too.
	    	FlurryAgent.logEvent("WeeMeeViewer - Set Contact");
	    	if (resultCode == Activity.RESULT_OK) {		    	
		    	ProgressDialog dialog = ProgressDialog.show(AvatarViewer.this, "", getString(R.string.dialog_setting_avatar), true);
		        dialog.show();		    	
		    	Uri contactData = data.getData();
		    	ContactUtils contactUtils = new ContactUtils();
		    	
		    	File f = new File(Utils.AVATAR_IMAGE_FILE_DIR+name+".png");		    
		    	// Reloads the current avatar's PNG and re-encodes it as JPEG at quality 90 before
		    	// handing the bytes to setContactImage for the picked contact; all of this runs on
		    	// the UI thread while the progress dialog is up.
		    	Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), sOptions);
		    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
		    	
		    	bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		    	String contactName = contactUtils.setContactImage(this, contactData, stream.toByteArray());
		    	dialog.dismiss();
		    	AlertDialog.Builder builder;
		       
		        builder = new AlertDialog.Builder(this);
	
		        // The confirmation shows the contact name returned by setContactImage; OK closes
		        // the viewer.
		        builder
		            .setMessage(getString(R.string.dialog_set_avatar) + " " + contactName)
		            .setCancelable(true)
		            .setPositiveButton(R.string.dialog_ok,	new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		    		    	FlurryAgent.logEvent("WeeMeeViewer - Set as contact");
		                    AvatarViewer.this.finish();
		                }
		            });
		        AlertDialog finishedDialog = builder.create();
		        finishedDialog.show();
	    	}
	    	break;
	    }
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, handled or not, so no item reaches the superclass.
		if (item.getItemId() == R.id.menu_action_export){
			setContact();
		}
		else if (item.getItemId() == R.id.menu_action_create){
			FlurryAgent.logEvent("WeeMeeViewer - Create");
			
			Intent intent = new Intent(this, ViewPagerActivity.class);
			// Create opens the editor asking for a fresh avatar, and edit below passes the current
			// name instead; both clear the stack above the editor and finish this viewer.
			intent.putExtra("createNewInstance", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();		
		}
		else if (item.getItemId() == R.id.menu_action_edit){
	    	FlurryAgent.logEvent("WeeMeeViewer - Edit");
			Intent intent = new Intent(this, ViewPagerActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("name", name);
			startActivity(intent);
			finish();		
			
		}
		else if (item.getItemId() == R.id.menu_action_delete){
			 // Dropping the cached dialog first makes showDialog call onCreateDialog again.
			 removeDialog(DIALOG_DELETE_CONFIRM_MESSAGE);
			 showDialog(DIALOG_DELETE_CONFIRM_MESSAGE);
		}
		else if (item.getItemId() == R.id.menu_action_share){
			FlurryAgent.logEvent("WeeMeeViewer - Share avatar");
			
			File file = new File(Utils.AVATAR_IMAGE_FILE_DIR + name + ".png");
			// Shared files go to a ".backup" subfolder; mkdir creates only that last level, and
			// the ".nomedia" file inside keeps the media scanner from indexing the copies.
			File filePath = new File(Utils.AVATAR_IMAGE_FILE_DIR + File.separator + ".backup" + File.separator);
			
			if (!filePath.exists()){
			    filePath.mkdir();
			    File nomedia = new File(filePath, ".nomedia");
			    try {
					nomedia.createNewFile();
					
				} catch (IOException e) {
					Log.e(TAG, "Failed to prevent noMedia block on backups. Gallery may contain duplicates");
					e.printStackTrace();
				}
			    
			}
			
			// The copy is named after the avatar, e.g. "Bob_backup.png"; if copying fails the
			// original PNG is shared instead.
			File backupFile = new File(filePath, name + "_backup.png");
			
			try {
				copy(file, backupFile);
			} catch (IOException e) {
				backupFile = file;
				e.printStackTrace();
			}


			Intent emailIntent = new Intent(Intent.ACTION_SEND, Uri.fromFile(backupFile));

			emailIntent.setType("image/png");
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_share_subject));
			emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_share_message));
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(backupFile));
			// The chooser title reads "Share <name> with..." and lists apps that accept a PNG.
			startActivity(Intent.createChooser(emailIntent, "Share " + name + " with..."));
		}

		return true;
	}
	
	private void deleteAvatar() {
		FlurryAgent.logEvent("WeeMeeViewer - Delete");
		
        // Removes both the image and the .avatar file for the name; delete just returns false for
        // a missing file and the method carries on.
        File file = new File(Utils.AVATAR_IMAGE_FILE_DIR+name + ".png");
        file.delete();
     
        file = new File(Utils.AVATAR_IMAGE_FILE_DIR+name + ".avatar");
        file.delete();
        
        WeeMeeGridFragment.update = true;
       
		finish();
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case DIALOG_DELETE_CONFIRM_MESSAGE:
			dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_menu_delete)
			.setTitle(getString(R.string.menu_action_delete) + " " + name + "?")
			.setPositiveButton(R.string.menu_action_delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					deleteAvatar();
				}
			})
			.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Cancel only hides the dialog; Delete in the menu builds it anew with the
					// name shown then.
					dismissDialog(DIALOG_DELETE_CONFIRM_MESSAGE);

				}
			})
			.create();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}
	
	/**
	 * Copies src to dst in 1024-byte chunks; the streams are closed even if an exception occurs.
	 */
	void copy(File src, File dst) throws IOException {
	    InputStream in = new FileInputStream(src);
	    OutputStream out = null;
	    try {
	        out = new FileOutputStream(dst);

	        // Transfer bytes from in to out
	        byte[] buf = new byte[1024];
	        int len;
	        // read returns -1 at end of file, ending the loop, and each pass writes only the bytes
	        // read, so a 2,300-byte file goes out as 1024, 1024 and 252.
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	    } finally {
	        // in is opened before the try, so if dst cannot be opened the finally still closes it
	        // and out stays null.
	        in.close();
	        if (out != null) out.close();
	    }
	}
}
