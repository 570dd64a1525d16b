/*
 * Shows an info screen with clickable copy text, four buttons and a banner ad. One shared click
 * listener handles all four buttons: three open a web page through ACTION_VIEW, and the fourth
 * shows the license dialog. The ad view created in onCreate is resumed, paused and destroyed along
 * with the activity, while onStart and onStop report the screen to the analytics tracker. The
 * nested dialog fragment reads the license text from the app's assets each time it builds its
 * dialog.
 */
package com.valsabex.weemeeLibrary.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.valsabex.weemeeLibrary.R;

import java.io.IOException;
import java.io.InputStream;

public class Info extends FragmentActivity {

	/**
	 * Assigned in onCreate; onResume, onPause and onDestroy call it without a check, so they rely
	 * on onCreate having run first.
	 */
	private PublisherAdView padView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		setupActionBar();
		
		// Make the links in the copy text clickable
		TextView txtBody = (TextView) findViewById(R.id.valsabex_copy);
		// Linkify.ALL detects web URLs, email addresses, phone numbers and map addresses in the
		// text.
		Linkify.addLinks(txtBody, Linkify.ALL);
		
		// A single listener serves all four buttons and branches on the clicked view's id; an
		// unmatched id does nothing.
		View.OnClickListener buttonListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.feedback_button) {
					String url = "http://www.vendor.example/help/mobilehelp.aspx";
					// An ACTION_VIEW intent with an http Uri lets the system choose a browser or
					// an app that handles that link; the two branches below work the same way.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				} else if (v.getId() == R.id.facebook) {
					String url = "http://www.facebook.com/vendorpage";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				} else if (v.getId() == R.id.twitter) {
					String url = "http://twitter.com/VendorApp";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				} else if (v.getId() == R.id.info_licenses_button) {
			        // The "License" tag is the name the fragment is registered under in the
			        // support fragment manager.
			        LicenseFragmentDialog licDialog = LicenseFragmentDialog.newInstance();
			        licDialog.show(getSupportFragmentManager(),"License");			        
				}
			}
		};

		findViewById(R.id.info_licenses_button).setOnClickListener(buttonListener);
		findViewById(R.id.feedback_button).setOnClickListener(buttonListener);
		findViewById(R.id.facebook).setOnClickListener(buttonListener);
		findViewById(R.id.twitter).setOnClickListener(buttonListener);
	        
	    padView = new PublisherAdView(this);
	    if(padView != null) {
	    	padView.setAdUnitId("YOUR_AD_UNIT_ID");
		    // SMART_BANNER sizes the ad to the width of the screen.
		    padView.setAdSizes(AdSize.SMART_BANNER);
		    
		    // With full width and content height, the ad is appended after the existing children
		    // of the info container.
		    LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    LinearLayout infoView = (LinearLayout)findViewById(R.id.infoContainer);
		    infoView.addView(padView,lparam);
		    PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
		    // The ad starts loading at once, with a request that has no extra settings.
		    padView.loadAd(adRequest);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		padView.resume();
	}

	@Override
	protected void onPause() {
		// The ad is paused before the superclass call here, and onResume resumes it after the
		// superclass call.
		padView.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		padView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * The annotation only allows the newer API call; the runtime check keeps getActionBar from
	 * running below Honeycomb.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case android.R.id.home:
				// Up navigation goes to the parent activity declared for this activity in the
				// manifest.
				NavUtils.navigateUpFromSameTask(this);
				return true;
	    	default:
	    		return super.onOptionsItemSelected(item);
	    }
	}	
	
    /** Shows the content of the Apache license.*/
    public static class LicenseFragmentDialog extends DialogFragment {
    	/**
    	 * Takes no arguments, because the dialog's content comes only from the bundled asset.
    	 */
    	static LicenseFragmentDialog newInstance() {
    		LicenseFragmentDialog f = new LicenseFragmentDialog();

            return f;
        }
    	
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	String licenseText;
	    	try {
	    		// The whole asset is read into one buffer sized by available(), and the bytes are
	    		// decoded with the platform's default charset.
	    		InputStream apacheLicense = getActivity().getAssets().open("LICENSE-2.0.txt");
	    		int size = apacheLicense.available();
	    		byte[] buffer = new byte[size];
	    		apacheLicense.read(buffer);
	    		apacheLicense.close();
	    		licenseText  = new String(buffer);
	        
	    	} catch (IOException e) {
	    		// A missing or unreadable asset is rethrown unchecked, so creating the dialog
	    		// fails instead of showing empty text.
	    		throw new RuntimeException(e);
	    	}
	        
	        // Passing a null listener to the positive button makes "Ok" just dismiss the dialog.
	        return new AlertDialog.Builder(getActivity())
	                .setTitle("The Android Open Source Project, Google Inc")
	                .setMessage(licenseText)
	                .setPositiveButton("Ok", null)                
	                .create();
	    }
    }
}
