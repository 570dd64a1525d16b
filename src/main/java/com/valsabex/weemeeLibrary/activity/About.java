/*
 * Shows a zoomable news page in a WebView with JavaScript on, plus a banner ad when the layout has
 * one, and reports visits to analytics. onStart opens the analytics session and onStop closes it,
 * and the page can report link taps through a JavaScript hook. The action bar's home item leads
 * back to HomeActivity.
 */
package com.valsabex.weemeeLibrary.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valsabex.weemeeLibrary.R;

public class About extends Activity {

	private static final String TAG = About.class.getSimpleName();
	@Override
	public void onStart() {
		super.onStart();
 		// The session opened here is ended in onStop, so each visible period is one session; the
 		// "News" event is logged again every time the screen comes back to the front.
 		FlurryAgent.onStartSession(this, getString(R.string.flurry_key_debug));
		FlurryAgent.logEvent("News");
		EasyTracker.getInstance().activityStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();		
		FlurryAgent.onEndSession(this);
		EasyTracker.getInstance().activityStop(this);
	}
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The action bar exists only from API 11; the home button is enabled from API 14 and the
		// title is hidden from API 11.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			getActionBar().setHomeButtonEnabled(true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			getActionBar().setDisplayShowTitleEnabled(false);
		}
		try{
			setContentView(R.layout.about);
			WebView myWebView = (WebView) findViewById(R.id.webview);
			
			myWebView.getSettings().setJavaScriptEnabled(true);
			myWebView.loadUrl("https://m.avatar-portal.example");
			
			WebSettings webSettings = myWebView.getSettings();
			
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSupportZoom(true);
			webSettings.setBuiltInZoomControls(true);
			
			AdView mAdView = (AdView) findViewById(R.id.adView);
			// findViewById gives null when the layout has no view with that id, so the ad is then
			// skipped.
			if (mAdView != null){
				AdRequest.Builder builder = new AdRequest.Builder();
				mAdView.loadAd(builder.build());
			}
			
			// Exposed to the page as "apphook" so link clicks can be tracked
			class MyJavaScriptInterface
			{
			    @JavascriptInterface
			    public void valsabex(){
				   FlurryAgent.logEvent("News - ValsaBex Logo");
			    }	
			    @JavascriptInterface
			    public void facebook(){
				   FlurryAgent.logEvent("News - Become a fan on facebook");
			    }			    
			}			
			// The page calls apphook.valsabex() or apphook.facebook() from JavaScript. Only from API 17
			// are the methods marked @JavascriptInterface the only ones the page can reach, so below it
			// the hook is not added.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				myWebView.addJavascriptInterface(new MyJavaScriptInterface(), "apphook");
			}
		}
		catch (NullPointerException e){
			// A NullPointerException anywhere in this setup skips the remaining steps and shows
			// the low-memory toast instead.
			onLowMemory();		
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, HomeActivity.class);
			// With CLEAR_TOP an existing HomeActivity in the task is brought back and the
			// activities above it, this one included, are finished rather than a new home being
			// stacked.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	@Override	
	public void onLowMemory(){		
		super.onLowMemory();
		int duration = Toast.LENGTH_SHORT;
		// The system also calls this when memory runs low, so the same short warning appears in
		// both cases.
		Toast toast = Toast.makeText(this, getString(R.string.text_low_memory_warning), duration);
		toast.show();		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}	

}
