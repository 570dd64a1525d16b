package com.valsabex.weemeeLibrary.activity.packstore;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valsabex.weemeeLibrary.R;
import com.valsabex.weemeeLibrary.assetpackmanager.Pack;

/**
 * An activity representing a list of Closets. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link ClosetDetailActivity} representing item details. On tablets, the
 * activity presents the list of items and item details side-by-side using two
 * vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link ClosetListFragment} and the item details (if present) is a
 * {@link ClosetDetailFragment}.
 * <p>
 * This activity also implements the required {@link ClosetListFragment.Callbacks}
 */
public class ClosetListActivity extends FragmentActivity
        implements ClosetListFragment.Callbacks, ClosetListFragment.RestoreConfimDialog.OnRestoreButtonListener {

    private static final String TAG = "ClosetListActivity";
    private static final String listFragTag = "listFrag";
    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean mTwoPane;
    
    
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_closet_list);
        AdView adView = (AdView) this.findViewById(R.id.adView);
        if (adView != null) {
            AdRequest.Builder adBuilder = new AdRequest.Builder();
            adView.loadAd(adBuilder.build());
        }
        setupActionBar();
        // Mode 1 selects the Amazon list and detail fragments; any other value selects the Google
        // Play ones. onItemSelected reads the same setting so list and detail match.
        int packMode = getResources().getInteger(R.integer.pack_store_mode);
        ClosetListFragment listFrag;
        if (packMode == 1) {
            listFrag = new AmazonClosetListFragment();
        } else {
            listFrag = new GooglePlayClosetListFragment();
        }
        // The list is put in with a tag so onRestore can find it again. After a configuration
        // change the fragment manager has restored the list and the detail already.
        if (savedInstanceState == null) {
            FragmentTransaction ftl = getSupportFragmentManager().beginTransaction();
            ftl
                    .replace(R.id.closet_list, listFrag, listFragTag)
                    .commit();
        }

        // The two-pane layout is recognised only by the detail container being in the inflated
        // layout; the placeholder fills it until a pack is chosen.
        if (findViewById(R.id.closet_detail_container) != null) {
            mTwoPane = true;
            if (savedInstanceState == null) {
                ClosetDetailFragmentEmpty fragment = new ClosetDetailFragmentEmpty();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.replace(R.id.closet_detail_container, fragment)
                        .commit();
            }
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * Callback method from {@link ClosetListFragment.Callbacks}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(Pack packSelected) {

        if (mTwoPane) {

            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            Bundle arguments = new Bundle();
            // The detail fragment reads the pack from this argument in onCreate; without it the
            // detail screen shows no pack.
            arguments.putParcelable(ClosetDetailFragment.ARG_ITEM_ID, packSelected);
            if (getResources().getInteger(R.integer.pack_store_mode) == 1) {

                AmazonClosetDetailFragment fragment = new AmazonClosetDetailFragment();
                fragment.setArguments(arguments);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.replace(R.id.closet_detail_container, fragment)
                        .commit();
            } else {
                GooglePlayClosetDetailFragment fragment = new GooglePlayClosetDetailFragment();
                fragment.setArguments(arguments);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.replace(R.id.closet_detail_container, fragment)
                        .commit();
            }

        } else {

            // In single-pane mode, simply start the detail activity
            // for the selected item ID.
            Intent detailIntent = new Intent(this, ClosetDetailActivity.class);
            // Same key as the fragment argument, so the detail activity can pass it on unchanged.
            detailIntent.putExtra(ClosetDetailFragment.ARG_ITEM_ID, packSelected);
            startActivity(detailIntent);
        }
    }

    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Show the Up button in the action bar.
            getActionBar().setDisplayHomeAsUpEnabled(true);

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.packstore, menu);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().setContext(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onRestore() {
        // Found by tag because the list fragment's concrete class depends on the store mode.
        ClosetListFragment frag = (ClosetListFragment) getSupportFragmentManager()
                .findFragmentByTag(listFragTag);
        if (frag != null) {
            frag.restorePurchases();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results, such as from a purchase flow, are passed on to whatever fragment is in the
        // detail pane; in single-pane mode there is none and nothing is forwarded.
        Fragment detailFragment = getSupportFragmentManager().findFragmentById(R.id.closet_detail_container);
        if (detailFragment != null) {
            detailFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

}
