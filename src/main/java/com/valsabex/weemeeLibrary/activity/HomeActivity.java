/*
 * Runs the home screen: an OpenGL-rendered backdrop behind five buttons that each open another
 * screen, plus a banner ad added to the root layout in code. refreshAd builds the ad view the
 * first time it runs and sends a fresh ad request on every call, and it is called from onCreate,
 * onStart and onResume. Both the ad view and the GL surface follow the activity's pause, resume
 * and destroy calls. Opening the screen also clears the pack download notification.
 */
package com.valsabex.weemeeLibrary.activity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.valsabex.weemeeLibrary.R;
import com.valsabex.weemeeLibrary.activity.packstore.ClosetListActivity;
import com.valsabex.weemeeLibrary.assetpackmanager.DownloadProgressReceiver;
import com.valsabex.weemeeLibrary.ui.opengl.DashboardGLBackgroundRenderer;

public class HomeActivity extends FragmentActivity {
	
	private static final String TAG = "HomeActivity";
	/**
	 * Stays null until refreshAd first runs; refreshAd treats null as not yet built.
	 */
	PublisherAdView adView = null;
	private GLSurfaceView backdrop;
    
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
		EasyTracker.getInstance().activityStart(this);		
		FlurryAgent.logEvent("Home Screen");		
    	// A cold launch runs onCreate, onStart and onResume in turn, so three ad requests are
    	// sent.
    	refreshAd();
    	
	}
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		EasyTracker.getInstance().activityStop(this);
	}	
	@Override
	public void onResume(){
		super.onResume();
    	refreshAd();
		adView.resume();
		// GLSurfaceView needs these calls forwarded to pause and resume its rendering thread.
		backdrop.onResume();

	}

	@Override
	public void onPause(){
		adView.pause();
		super.onPause();
		backdrop.onPause();
	}

	@Override
	public void onDestroy(){
		adView.destroy();
		super.onDestroy();
	}

	/**
	 * Needs the content view set, since it looks up home_root; the banner is added there at full
	 * width and wrapped height, and later calls skip the build and only reload.
	 */
	private void refreshAd() {
		if (adView == null){
			 final LinearLayout rootScreen = (LinearLayout) findViewById(R.id.home_root);
			adView = new PublisherAdView(this);
			if (adView != null){			   
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			    adView.setAdSizes(AdSize.SMART_BANNER);
				
		        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		        rootScreen.addView(adView, layoutParams);
			}
		}
		
		if (adView != null){
		    // Initiate a generic request to load it with an ad.
	    	PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
	        adView.loadAd(builder.build());
		}
	}	

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		NotificationManager manager = (NotificationManager)
				getSystemService(Context.NOTIFICATION_SERVICE);
			    // Clears the pack download notification (tag "packDownload", id 462) when this screen opens.
			    manager.cancel("packDownload", DownloadProgressReceiver.NOTIF_DOWNLOAD_PROGRESS);

		setContentView(R.layout.activity_home);
		backdrop = (GLSurfaceView) findViewById(R.id.home_backdrop);
		// The renderer must be set before the surface is shown; it draws the dashboard background.
		backdrop.setRenderer(new DashboardGLBackgroundRenderer(this));
		
		// One listener serves the home screen's buttons and dispatches on view id.
		View.OnClickListener buttonListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.home_news_button) {
					startActivity(new Intent(HomeActivity.this, About.class));
				} else if (v.getId() == R.id.home_info_button) {
					startActivity(new Intent(HomeActivity.this, Info.class));
				} else if (v.getId() == R.id.home_closet_store) {
					startActivity(new Intent(HomeActivity.this, ClosetListActivity.class));
				} else if (v.getId() == R.id.home_editor_button) {
					startActivity(new Intent(HomeActivity.this, ViewPagerActivity.class));
				} else if (v.getId() == R.id.home_weemees_button) {
					startActivity(new Intent(HomeActivity.this, WeeMeeGridActivity.class));
				}
			}
		};
		// All five buttons share the one listener, so adding a button means adding both a lookup
		// here and a branch above.
		findViewById(R.id.home_news_button).setOnClickListener(buttonListener);
		findViewById(R.id.home_info_button).setOnClickListener(buttonListener);
		findViewById(R.id.home_closet_store).setOnClickListener(buttonListener);
		findViewById(R.id.home_editor_button).setOnClickListener(buttonListener);
		findViewById(R.id.home_weemees_button).setOnClickListener(buttonListener);
		
    	// Called after setContentView so home_root exists when the banner is first added.
    	refreshAd();

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			// The action bar exists from API 11, so the title is hidden only there.
			getActionBar().setDisplayShowTitleEnabled(false);						
		}

	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {			
		super.onPostCreate(savedInstanceState);
	
	}
}
