package com.valsabex.weemeeLibrary.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Shows the grid of saved WeeMees.
 */
public class WeeMeeGridActivity extends FragmentActivity {

	private static final String TAG = "WeeMeeGridActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A recreated activity gets its grid back from the fragment manager.
		if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new WeeMeeGridFragment(), TAG).commit();
		}
	}
}
