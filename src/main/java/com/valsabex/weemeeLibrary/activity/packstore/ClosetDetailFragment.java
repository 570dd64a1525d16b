/*
 * Shows one pack's detail screen: title, subtitle and details text, a grid of screenshot
 * thumbnails loaded from the server, an ad banner, and a button area that switches between states.
 * onCreate reads the Pack from the arguments, builds the screenshot URL list and the image loader,
 * and starts a background check of whether the pack is owned or downloaded. onCreateView binds the
 * views that the check's result and the download broadcasts change later. While the fragment is
 * resumed, a receiver follows this pack's download progress, completion and failure broadcasts and
 * swaps the progress bar and button children. Subclasses supply the buy button listener and the
 * downloaded check.
 */
package com.valsabex.weemeeLibrary.activity.packstore;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.valsabex.weemeeLibrary.R;
import com.valsabex.weemeeLibrary.activity.packstore.googleiap.PurchaseDatabase;
import com.valsabex.weemeeLibrary.assetpackmanager.DownloadProgressReceiver;
import com.valsabex.weemeeLibrary.assetpackmanager.Pack;
import com.valsabex.weemeeLibrary.utils.ImageCache;
import com.valsabex.weemeeLibrary.utils.ImageURLFetcher;

import java.io.File;
import java.util.ArrayList;

/**
 * A fragment representing a single closet detail screen. This fragment is
 * either contained in a {@link ClosetListActivity} in two-pane mode (on
 * tablets) or a {@link ClosetDetailActivity} on handsets.
 */
public abstract class ClosetDetailFragment extends Fragment {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";
    /**
     * Log tag for the ownership scan in FetchPackStatusTask.
     */
    static final String TAG = "ClosetDetailFragment";
    /**
     * Button area needing at least three children: child 1 holds the buy button and child 2 is
     * shown once the pack is owned or downloaded; both the status task and the download receiver
     * choose the child.
     */
    ViewFlipper buttonSwitcher;
    /**
     * The pack this fragment is presenting.
     */
    Pack pack;
    /**
     * Started in onCreate and cancelled in onDestroy if it is still running.
     */
    FetchPackStatusTask packTask;
    /**
     * Screenshot URLs filled only in onCreate; the adapter's count and items come straight from
     * this list.
     */
    private ArrayList<String> images = new ArrayList<String>();
    private ImageAdapter mAdapter;
    /**
     * Stays null when no pack argument was given, so the lifecycle methods check it before use.
     */
    private ImageURLFetcher mImageWorker;
    /**
     * Target thumbnail edge and gap in pixels, read from dimension resources; the grid's column
     * count is derived from their sum.
     */
    private int mImageThumbSize;
    private int mImageThumbSpacing;
    private TextView details;
    /**
     * Child 0 is shown when idle and child 1 holds the progress bar during a download.
     */
    private ViewSwitcher progressSwitcher;
    private ProgressBar progressBar;
    private Button buyButton;
    /**
     * Obtained once, when the instance is constructed and before onCreate runs, then attached to
     * the buy button in onCreateView.
     */
    private final View.OnClickListener buyButtonListener = getBuyButtonListener();
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ClosetDetailFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports a screen view each time the fragment starts, and skips it when the fragment is
        // detached.
        if (getActivity() != null) {
            EasyTracker.getInstance().setContext(getActivity());
            EasyTracker.getTracker().trackView("Closet Detail Fragment");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the pack argument, pack, the adapter and the image worker stay null and the
        // detail views are not bound.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            pack = getArguments().getParcelable(ARG_ITEM_ID);
            // Must come after pack is set, because the URLs are built from its packId.
            setupImageList(pack.screenShots);

            mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
            mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
            // The ownership check starts before any view exists; its result is applied only if the
            // button switcher has been inflated by then, which onPostExecute checks.
            packTask = new FetchPackStatusTask(getActivity());
            packTask.execute(pack.packId);
            mAdapter = new ImageAdapter(getActivity());
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "Closet");
            cacheParams.setMemCacheSizePercent(getActivity(), .1f); // Set memory cache to 10% of app memory

            // The ImageWorker takes care of loading images into our ImageView children asynchronously
            cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
            // Starts at the nominal thumbnail size; setItemHeight later resizes it to the measured
            // column width.
            mImageWorker = new ImageURLFetcher(getActivity(), mImageThumbSize);
            mImageWorker.setLoadingImage(R.drawable.empty_photo);
            mImageWorker.setImageFadeIn(true);
            mImageWorker.addImageCache(getFragmentManager(), cacheParams);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_closet_detail, container, false);

        // Views are bound only when a pack was given; otherwise only the ad banner below is added.
        if (pack != null) {
            ((TextView) rootView.findViewById(R.id.closet_title)).setText(pack.title);
            ((TextView) rootView.findViewById(R.id.closet_subtitle)).setText(pack.subTitle);
            details = ((TextView) rootView.findViewById(R.id.closet_details));
            details.setText(pack.details);
            progressSwitcher = ((ViewSwitcher) rootView.findViewById(R.id.closet_progress_switcher));
            progressSwitcher.setInAnimation(getActivity(), R.anim.fadein);
            progressSwitcher.setOutAnimation(getActivity(), R.anim.fadeout);
            buttonSwitcher = ((ViewFlipper) rootView.findViewById(R.id.closet_button_switcher));
            buttonSwitcher.setInAnimation(getActivity(), R.anim.fadein);
            buttonSwitcher.setOutAnimation(getActivity(), R.anim.fadeout);
            progressBar = ((ProgressBar) rootView.findViewById(R.id.closet_progress_bar));
            buyButton = ((Button) rootView.findViewById(R.id.closet_buy_button));
            buyButton.setOnClickListener(buyButtonListener);
            final GridView mGridView = (GridView) rootView.findViewById(R.id.closet_screenshots);

            // The adapter starts with zero columns and full-size cells until the layout listener
            // below measures the grid.
            mGridView.setAdapter(mAdapter);

            // LayoutTransition exists only from Honeycomb on, so older devices get no animated
            // layout changes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                setLayoutAnimators(rootView);
            }

            getActivity().setTitle(pack.title);
            mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    // Pause fetcher to ensure smoother scrolling when flinging
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                        mImageWorker.setPauseWork(true);
                    } else {
                        mImageWorker.setPauseWork(false);
                    }
                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                }
            });
            // This listener is used to get the final width of the GridView and then calculate the
            // number of columns and the width of each column. The column width is used to set the
            // height of each view so we get square thumbnails.
            mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Runs on every layout pass but computes only once, because a stored
                            // positive column count fails this test. For example, a 1000 px wide
                            // grid with 100 px thumbnails and 10 px spacing gives 1000 / 110 = 9
                            // columns (integer division, so floor changes nothing) and a column
                            // width of 1000 / 9 - 10 = 101 px, which becomes the item height.
                            if (mAdapter.getNumColumns() == 0) {
                                final int numColumns = (int) Math.floor(
                                        mGridView.getWidth() / (mImageThumbSize + mImageThumbSpacing));
                                // A grid narrower than one thumbnail plus spacing gives zero
                                // columns; nothing is stored, so the next layout pass tries again.
                                if (numColumns > 0) {
                                    final int columnWidth =
                                            (mGridView.getWidth() / numColumns) - mImageThumbSpacing;
                                    mAdapter.setNumColumns(numColumns);
                                    mAdapter.setItemHeight(columnWidth);
                                }
                            }
                        }
                    });
        }
        // The ad banner is appended to the detail container at full width whether or not a pack
        // was given.
        LinearLayout containerView = (LinearLayout) rootView.findViewById(R.id.packDetailContainer);
        PublisherAdView adView = new PublisherAdView(getActivity());
        if (adView != null) {
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            adView.setAdSizes(AdSize.SMART_BANNER);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            containerView.addView(adView, layoutParams);
            adView.loadAd(new PublisherAdRequest.Builder().build());
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver listens only while the fragment
        // is resumed.
        getActivity().unregisterReceiver(progressReceiver);
        if (mImageWorker != null) {
            // Tells the image worker to wind down its work while paused; onResume turns this off
            // again.
            mImageWorker.setExitTasksEarly(true);
            mImageWorker.flushCache();
        }
    }

    /**
     * Handles the three pack download actions registered in onResume at priority 2.
     */
    BroadcastReceiver progressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String packName = intent.getExtras().getString("packName");
            // Only broadcasts whose packName matches this pack, ignoring case, change the views; a
            // missing packName changes nothing.
            if (packName != null && packName.equalsIgnoreCase(pack.packId)) {
                // The buttons are hidden for any status of this pack and shown again when the
                // download completes or fails.
                buttonSwitcher.setVisibility(View.INVISIBLE);
                if (action.equalsIgnoreCase("com.valsabex.action.PACK_DOWNLOAD_COMPLETE")) {
                    // Hides the progress bar and shows child 2, the state for a downloaded pack.
                    progressSwitcher.setDisplayedChild(0);
                    buttonSwitcher.setDisplayedChild(2);
                    buttonSwitcher.setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(), "Downloaded " + pack.title, Toast.LENGTH_LONG).show();
                } else if (action.equalsIgnoreCase("com.valsabex.action.PACK_DOWNLOAD_IN_PROGRESS")) {
                    int progress = intent.getExtras().getInt("progress");
                    boolean unzipping = intent.getExtras().getBoolean("unzipping", false);
                    // Switches to the bar only on the first progress update, so repeated updates
                    // do not replay the fade animation.
                    if (progressSwitcher.getDisplayedChild() == 0) {
                        progressSwitcher.setDisplayedChild(1);
                    }
                    // A missing progress extra reads as 0.
                    progressBar.setProgress(progress);
                } else if (action.equalsIgnoreCase("com.valsabex.action.PACK_DOWNLOAD_FAILURE")) {
                    int errorCode = intent.getIntExtra("reason", -1);
                    // The bar goes and the buy button (child 1) comes back for a retry.
                    progressSwitcher.setDisplayedChild(0);
                    buttonSwitcher.setDisplayedChild(1);
                    buttonSwitcher.setVisibility(View.VISIBLE);
                }
            }
            // Runs for every received broadcast, including other packs'; for an ordered broadcast
            // it stops delivery to receivers of lower priority.
            abortBroadcast();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Dismiss the pack download notification while this screen is visible
        NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag and ID must match those the download notification is posted with.
        nm.cancel("packDownload", DownloadProgressReceiver.NOTIF_DOWNLOAD_PROGRESS);
        // Priority 2 lets this receiver get an ordered broadcast before lower-priority receivers,
        // which abortBroadcast then cuts off.
        IntentFilter statusIntentFilter = new IntentFilter("com.valsabex.action.PACK_DOWNLOAD_COMPLETE");
        statusIntentFilter.setPriority(2);
        statusIntentFilter.addAction("com.valsabex.action.PACK_DOWNLOAD_FAILURE");
        statusIntentFilter.addAction("com.valsabex.action.PACK_DOWNLOAD_IN_PROGRESS");
        getActivity().registerReceiver(progressReceiver, statusIntentFilter);
        if (mImageWorker != null) {
            mImageWorker.setExitTasksEarly(false);
        }
        // Makes getView, and so loadImage, run again for the visible thumbnails after a pause.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        // Logs a free or paid page view on every resume, not only the first.
        logPageView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the cache attached through addImageCache in onCreate.
        if (mImageWorker != null) {
            mImageWorker.closeCache();
        }
        // Only a running task is cancelled; clearing its activity drops the task's reference to
        // the destroyed activity.
        if (packTask != null && packTask.getStatus() == AsyncTask.Status.RUNNING) {
            packTask.cancel(true);
            packTask.activity = null;
        }
    }

    /**
     * Installs a layout transition on the root view using the default
     * appearing and disappearing animators.
     *
     * @param rootView
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setLayoutAnimators(View rootView) {
        // Only direct children of the root view are animated by this transition.
        LayoutTransition transitioner = new LayoutTransition();
        ((ViewGroup) rootView).setLayoutTransition(transitioner);
        Animator defaultAppearingAnim = transitioner.getAnimator(LayoutTransition.APPEARING);
        Animator defaultDisappearingAnim = transitioner.getAnimator(LayoutTransition.DISAPPEARING);
        transitioner.setAnimator(LayoutTransition.APPEARING, defaultAppearingAnim);
        transitioner.setAnimator(LayoutTransition.DISAPPEARING, defaultDisappearingAnim);
    }
    /**
     * Appends one URL per screenshot, numbered from 1 and padded to four digits. For 3 screenshots
     * it adds server URL + packId + /screenshots/preview_0001.png through preview_0003.png. Zero
     * or fewer adds nothing and leaves the grid empty; the list is appended to, never cleared.
     */
    private void setupImageList(int n_images) {
        for (int i = 1; i < n_images + 1; i++) {
            images.add(getActivity().getResources().getString(R.string.valsabex_server_url) + pack.packId + File.separator
                    + "screenshots" + File.separator + "preview_" + String.format("%04d", i) + ".png");
        }
    }


    /**
     * The adapter that backs the screenshot GridView.
     */
    private class ImageAdapter extends BaseAdapter {

        private final Context mContext;
        /**
         * Starts at 0, so the first cells keep MATCH_PARENT params until setItemHeight supplies
         * the measured column width.
         */
        private int mItemHeight = 0;
        /**
         * Zero means the grid has not been measured yet; the layout listener tests for this.
         */
        private int mNumColumns = 0;
        private int mActionBarHeight = -1;
        private GridView.LayoutParams mImageViewLayoutParams;

        public ImageAdapter(Context context) {
            super();
            mContext = context;
            mImageViewLayoutParams = new GridView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Every cell is disabled, so screenshot thumbnails cannot be selected or clicked.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are positions, which stay stable because the image list is filled only in
            // onCreate.
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            ImageView imageView;
            if (convertView == null) { // if it's not recycled, instantiate and initialize
                imageView = new ImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(mImageViewLayoutParams);
            } else { // Otherwise re-use the converted view
                imageView = (ImageView) convertView;
            }

            // Check the height matches our calculated column width
            if (imageView.getLayoutParams().height != mItemHeight) {
                // Recycled views may still carry params from before the column width was known;
                // swapping in the shared params resizes them.
                imageView.setLayoutParams(mImageViewLayoutParams);
            }

            // Finally load the image asynchronously into the ImageView, this also takes care of
            // setting a placeholder image while the background thread runs

            mImageWorker.loadImage(images.get(position), imageView);

            return imageView;
        }

        /**
         * Sets the item height. Useful for when we know the column width so the height can be set
         * to match.
         *
         * @param height
         */
        public void setItemHeight(int height) {
            // Skips rebuilding the params and redrawing when the height is unchanged.
            if (height == mItemHeight) {
                return;
            }
            mItemHeight = height;
            mImageViewLayoutParams =
                    new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
            // The image worker then fetches thumbnails at the column width instead of the initial
            // thumbnail size.
            mImageWorker.setImageSize(height);
            // Redraws the grid so each visible cell gets the new params in getView.
            notifyDataSetChanged();
        }

        public void setNumColumns(int numColumns) {
            mNumColumns = numColumns;
        }

        public int getNumColumns() {
            return mNumColumns;
        }
    }
    /**
     * Called while the instance is being constructed to fill buyButtonListener, so an
     * implementation runs before the subclass's own fields are initialised.
     */
    public abstract View.OnClickListener getBuyButtonListener();
    /**
     * Called on FetchPackStatusTask's background thread when no purchase record matches this pack.
     */
    protected abstract boolean isCurrentPackDownloaded();
    /**
     * Any price value equal to 0.0 in pack.prices marks the click as free; otherwise it is logged
     * as paid.
     */
    protected void logButtonPress() {
        if (getActivity() != null && pack != null) {
            EasyTracker.getInstance().setContext(getActivity());
            if (pack.prices.containsValue(0.0)) {
                EasyTracker.getTracker().trackEvent("Closets", "Free Buy Button Clicked", pack.packId, null);
            } else {
                EasyTracker.getTracker().trackEvent("Closets", "Paid Buy Button Clicked", pack.packId, null);
            }
        }
    }
    /**
     * Same free or paid split as logButtonPress, applied to page views.
     */
    protected void logPageView() {
        if (getActivity() != null && pack != null) {
            EasyTracker.getInstance().setContext(getActivity());
            if (pack.prices.containsValue(0.0)) {
                EasyTracker.getTracker().trackEvent("Closets", "Free Buy Page Viewed", pack.packId, null);
            } else {
                EasyTracker.getTracker().trackEvent("Closets", "Paid Buy Page Viewed", pack.packId, null);
            }
        }
    }

    /**
     * AsyncTask that checks whether the current pack is already owned or downloaded.
     */
    class FetchPackStatusTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Set at creation and cleared by onDestroy when the task is cancelled while running;
         * doInBackground opens the purchase database with it.
         */
        Activity activity;

        private FetchPackStatusTask(Activity context) {
            this.activity = context;
        }


        @Override
        protected Boolean doInBackground(String... params) {
            PurchaseDatabase db = new PurchaseDatabase(activity);
            Cursor mOwnedItemsCursor = db.queryAllPurchasedItems();
            try {
                // Returns true at the first purchased item whose _id equals packId, ignoring case.
                while (mOwnedItemsCursor.moveToNext()) {
                    String itemName = mOwnedItemsCursor.getString(mOwnedItemsCursor.getColumnIndexOrThrow("_id"));
                    Log.d(TAG, "OwnedItem " + itemName);
                    if (itemName.equalsIgnoreCase(pack.packId)) {
                        Log.d(TAG, "Current item is already owned");
                        return true;
                    }
                }
            } catch (IllegalArgumentException ex) {
                // getColumnIndexOrThrow throws this when there is no _id column; the scan ends and
                // the downloaded check decides.
                Log.e(TAG, "Column not found");
            } finally {
                // Also runs on the early return, so the cursor and database are closed either way.
                mOwnedItemsCursor.close();
                db.close();
            }
            // Reached when no owned item matched or the column was missing.
            return isCurrentPackDownloaded();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Skips the update if the views are not inflated yet or lack the third child that
            // setDisplayedChild(2) needs.
            if (buttonSwitcher != null && buttonSwitcher.getChildCount() >= 3) {
                // Owned or downloaded shows child 2; otherwise child 1, the buy button, is shown.
                if (result) {
                    buttonSwitcher.setDisplayedChild(2);
                } else {
                    buttonSwitcher.setDisplayedChild(1);
                }
            }
        }
    }

}
