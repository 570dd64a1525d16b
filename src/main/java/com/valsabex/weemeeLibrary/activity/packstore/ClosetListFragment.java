/*
 * Shows a store list of asset packs read from a pack directory XML, marking the packs the user
 * owns and showing a localised price for each. On creation it sets up an image fetcher sized to
 * the theme's list row height. It then starts a background task that reads the directory from a
 * cache file or the server, parses it with a SAX handler, and collects owned pack ids from the
 * purchase database plus ids supplied by the subclass. When the task returns data, it builds the
 * adapter, which also sets the shared pack list, and passes the packs to the subclass. Row clicks
 * forward the chosen pack to the host activity through Callbacks, and the restore menu item opens
 * a confirmation dialog whose OK button calls the activity's OnRestoreButtonListener.
 */
package com.valsabex.weemeeLibrary.activity.packstore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.valsabex.weemeeLibrary.R;
import com.valsabex.weemeeLibrary.activity.packstore.googleiap.PurchaseDatabase;
import com.valsabex.weemeeLibrary.assetpackmanager.Pack;
import com.valsabex.weemeeLibrary.assetpackmanager.PackXMLHandler;
import com.valsabex.weemeeLibrary.utils.ImageCache;
import com.valsabex.weemeeLibrary.utils.ImageURLFetcher;
import com.valsabex.weemeeLibrary.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A list fragment representing a list of asset packs. This fragment also
 * supports allowing list items to be given an 'activated' state upon
 * selection.
 */
public abstract class ClosetListFragment extends ListFragment {

    /**
     * Called from onPostExecute with the freshly parsed packs, and only when the task returned
     * data and the fragment still has an activity.
     */
    protected abstract void passPackDataToIAPManager(ArrayList<Pack> packList);

    /**
     * Called on the background thread after the purchase database is read, and its ids are added
     * to ownedItems so those rows show the tick icon. It must not return null, because Set.addAll
     * throws on a null collection.
     */
    protected abstract List<String> getAdditionalBoughtItems();

    /**
     * Adapter over the parsed packs. Rows read the enclosing fragment's packList, ownedItems and
     * image fetcher, so it only works as an inner instance of this fragment.
     */
    public class ClosetAdapter extends BaseAdapter {

        private final String packDir;
        private LayoutInflater mInflater;

        public ClosetAdapter(Context context, ArrayList<Pack> list) {
            // Server base URL, to which icon paths from the XML are appended to form image URLs.
            packDir = getString(R.string.valsabex_server_url); 
            mInflater = LayoutInflater.from(context);
            // Replaces the fragment's packList, which is also the list onListItemClick indexes, so
            // that field stays null until an adapter has been built.
            packList = list;
        }

        /**
         * The number of items in the list is determined by the number of packs.
         * 
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            return packList.size();
        }

        /**
         * Returns the icon URL of the pack at the given position.
         * 
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            // For example, a pack whose icon is "a.png" yields the server base URL followed by
            // "a.png".
            return packDir + packList.get(position).icon;
        }

        /**
         * Use the array index as a unique id.
         * 
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            // The position doubles as the id, so ids are only stable while the list itself is
            // unchanged.
            return position;
        }

        /**
         * Make a view to hold each row.
         * 
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            if (convertView == null) {

                // A ViewHolder keeps references to children views to avoid
                // unneccessary calls
                // to findViewById() on each row.

                if (getItemViewType(position) == 0) {
                    convertView = mInflater.inflate(R.layout.list_item_icon_text, parent, false);
                    
                    holder = new ViewHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.packStoreTitle);
                    holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                    holder.ownedIcon = (ImageView) convertView.findViewById(R.id.ownedIcon);
                    holder.price = (TextView) convertView.findViewById(R.id.packStorePrice);

                    // Tagging the holder lets a recycled row skip these findViewById calls in the
                    // else branch below.
                    convertView.setTag(holder);    
                    
                } else {
                    convertView = mInflater.inflate(R.layout.list_item_banner, null);

                    holder = new ViewHolder();
                    holder.banner = (ImageView) convertView.findViewById(R.id.banner);
                    convertView.setTag(holder);
                }

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Every bound field is rewritten on each call, because a recycled row still shows the
            // previous pack's values.
            holder.title.setText(packList.get(position).title);
            String price = getLocalisedPrice(packList.get(position));
            holder.price.setText(price);
            // Shows a tick for ids found in the purchase database or in getAdditionalBoughtItems,
            // and the arrow otherwise.
            holder.ownedIcon.setImageResource(ownedItems.contains(packList.get(position).packId) ? R.drawable.ic_tick : R.drawable.ic_next);
            // The URL is built the same way as in getItem. The fetcher was given its placeholder
            // image and cache in onCreate.
            mImageURLFetcher.loadImage(packDir + packList.get(position).icon, holder.icon);
            return convertView;
        }
        
        /**
         * Holds a row's child views. banner is filled only for the banner layout, and the other
         * four only for the icon-and-text layout.
         */
        class ViewHolder {
            TextView title;
            ImageView icon;
            ImageView ownedIcon;
            TextView price;
            ImageView banner;
        }
    }
    
    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when a pack has been selected.
         */
        public void onItemSelected(Pack p);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does nothing.
     * Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        // Does nothing, so onListItemClick can call mCallbacks without a null check while the
        // fragment is detached.
        public void onItemSelected(Pack p) {
        }
    };

    /**
     * Set by the ClosetAdapter constructor rather than directly by the task, so it is null before
     * the first successful load.
     */
    private ArrayList<Pack> packList;
    private ClosetAdapter listAdapter;
    /**
     * Kept so that onDestroy can cancel the load.
     */
    private LoadPackAdTask loadTask;
    private static final String TAG = "ClosetListFragment";
    private ImageURLFetcher mImageURLFetcher;    
	/**
	 * Filled on the background thread in doInBackground and read by getView on the UI thread. The
	 * adapter is only built in onPostExecute, after the set has been filled.
	 */
	private Set<String> ownedItems = new HashSet<String>();

    /**
     * Loads the pack directory and the owned ids off the UI thread. It returns null on any handled
     * failure, in which case onPostExecute sets no adapter.
     */
    class LoadPackAdTask extends AsyncTask<Activity, Void, ArrayList<Pack>> {
    	@Override
    	protected ArrayList<Pack> doInBackground(Activity... params) {
            Activity activity = null;
    		try {
                // The activity passed to execute supplies the preferences, strings, cache
                // directory and database for the whole load.
                activity = params[0];

                SharedPreferences prefs = activity.getSharedPreferences("pref_pack_file", Activity.MODE_PRIVATE);
                long lastFetchFromServer = prefs.getLong("lastPackDirFetch", 0);
                long now = System.currentTimeMillis();
                boolean shouldFetchFromServer = true;
                // Cache-age rule: the directory is fetched unless a timestamp exists, lies in the
                // past and is under an hour old. For example, a stamp from 30 minutes ago reuses
                // the file, while 90 minutes ago, 0 (never fetched) or a future stamp all fetch.
                if(lastFetchFromServer > 0 && lastFetchFromServer < now){
                    long elapsedTimeSinceFetch = now - lastFetchFromServer;
                    // Reuse the cached pack directory for up to an hour
                    if(elapsedTimeSinceFetch < DateUtils.HOUR_IN_MILLIS) {
                        shouldFetchFromServer = false;                        
                    } else {
                        shouldFetchFromServer = true;
                    }
                }
    		
    			SAXParserFactory spf = SAXParserFactory.newInstance();
    			SAXParser sp = spf.newSAXParser();
    			XMLReader xr = sp.getXMLReader();
    			PackXMLHandler myXMLHandler = new PackXMLHandler();
    			xr.setContentHandler(myXMLHandler);
    			InputSource inputSource = null;
    			// A copy is saved to packDir.xml, and the fetch time is stamped only if that
    			// download succeeds. Parsing then reads from a second request to the same URL, not
    			// from the saved file.
    			if(shouldFetchFromServer){
    				URL sourceUrl = new URL(activity.getString(R.string.valsabex_server_url) + "packDirectoryHD.xml");
    				InputStream inputStream = null;
    				boolean downloadResult = downloadAndSaveXMLFile(sourceUrl, new File(Utils.getExternalCacheDir(activity), "packDir.xml"));
    				if(downloadResult){
    					SharedPreferences.Editor editor = activity.getSharedPreferences("pref_pack_file", Activity.MODE_PRIVATE).edit();
    					editor.putLong("lastPackDirFetch", System.currentTimeMillis());
    					editor.commit();
    				}
    				inputStream = sourceUrl.openStream();
    				inputSource = new InputSource(inputStream);
    			} else {
    				File packXmlFile = new File(Utils.getExternalCacheDir(activity), "packDir.xml");
    				// With a fresh stamp but no cached file, for example after the cache was
    				// cleared, this takes the same download-then-stream path as a fetch.
    				if(packXmlFile.exists()){
    					FileInputStream fileInputStream = new FileInputStream(packXmlFile);
    	    			inputSource = new InputSource(fileInputStream);		
    				} else {
	    				URL sourceUrl = new URL(activity.getString(R.string.valsabex_server_url) + "packDirectoryHD.xml");
	    				InputStream inputStream = null;
	    				boolean downloadResult = downloadAndSaveXMLFile(sourceUrl, new File(Utils.getExternalCacheDir(activity), "packDir.xml"));
	    				if(downloadResult){
	    					SharedPreferences.Editor editor = activity.getSharedPreferences("pref_pack_file", Activity.MODE_PRIVATE).edit();
	    					editor.putLong("lastPackDirFetch", System.currentTimeMillis());
	    					editor.commit();
	    				}
	    				inputStream = sourceUrl.openStream();
	    				inputSource = new InputSource(inputStream);					
    				}
    			}
    			// A parse failure returns null before the owned set is rebuilt. The finally block
    			// closes the byte stream for both the network and the file source.
    			try {
                    xr.parse(inputSource);
                } catch (Exception e) {
                    return null;
                } finally {
                    inputSource.getByteStream().close();
                }
    			PurchaseDatabase db = new PurchaseDatabase(activity);
    			// Cleared first so that a reload does not keep ids from an earlier run.
    			ownedItems.clear();
    			Cursor mOwnedItemsCursor = db.queryAllPurchasedItems();
                try {
                    while (mOwnedItemsCursor.moveToNext()) {
                    	// getColumnIndexOrThrow raises IllegalArgumentException if the "_id"
                    	// column is missing. That is caught below, so the loop stops and the set
                    	// keeps only what was added before the throw.
                    	String pId = mOwnedItemsCursor.getString(mOwnedItemsCursor.getColumnIndexOrThrow("_id"));
                        Log.d(TAG, "OwnedItem " + pId);

                        ownedItems.add(pId);
                    }
                } 
                catch(IllegalArgumentException e){
                	Log.e(TAG, "Column not found");
                } finally {
                    // The cursor and database are closed whether or not the column lookup failed.
                    mOwnedItemsCursor.close();                                    
                    db.close();
                }
    			ownedItems.addAll(getAdditionalBoughtItems());
    			
    			// if we have some valid pack data, return it
    			if (myXMLHandler.packList != null) {
    				return myXMLHandler.packList;
    			}
    		} catch (ParserConfigurationException e) {
    			e.printStackTrace();
    		} catch (SAXException e) {
    			e.printStackTrace();
    		} catch (MalformedURLException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}

    		// there has been an error, return null
    		return null;
    	}

    	@Override
    	protected void onPostExecute(ArrayList<Pack> downloadedPacks) {
    		// Drops the result if the fragment was detached while the task ran, since the adapter
    		// needs an activity context.
    		if (downloadedPacks != null && getActivity() != null) {
    			listAdapter = new ClosetAdapter(getActivity(), downloadedPacks);

    			setListAdapter(listAdapter);

    			passPackDataToIAPManager(downloadedPacks);
    		}
    	}

        /**
         * Streams the URL body into f in 1 KB chunks. It returns true only if the whole read
         * finishes without an IOException, and a failed download can leave a partial file behind.
         */
        private boolean downloadAndSaveXMLFile(URL url, File f) {
            InputStream in = null;
            FileOutputStream out = null;
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                in = new BufferedInputStream(urlConnection.getInputStream(), 8 * 1024);

                out = new FileOutputStream(f);
                byte[] buffer = new byte[1024];
                int bufferLength = 0; //used to store a temporary size of the buffer
                // read returns -1 at end of stream. This condition also stops on a 0-byte read.
                while ((bufferLength = in.read(buffer)) > 0) { //add the data in the buffer to the file in the file output stream
                    out.write(buffer, 0, bufferLength); //add up to 1024 bytes by default from the buffer to the file's output stream
                }

                return true;
            } catch (IOException e1) {
                return false;
            } finally {
                // Both streams are closed whether or not the copy succeeded. Close errors are
                // ignored, so they cannot change the return value.
                if (out != null) { //if the file output stream was used
                    try {
                        out.flush(); //forces any buffered output bytes to be written out
                        out.close();
                    } catch (IOException e) { /* do nothing */}
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) { /* do nothing */}
                }
            }
        }
    }
    
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ClosetListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onOptionsItemSelected to receive the restore purchases item.
        setHasOptionsMenu(true);
        
        TypedValue tv = new TypedValue();
        // Resolves the theme's preferred list row height into pixels for this display. That value
        // becomes the target image size for the fetcher.
        getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, tv, true);
        TypedValue.coerceToString(tv.type, tv.data);
        float height = tv.getDimension(getResources().getDisplayMetrics());
        
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "Closet");

        // Passes 0.05f, meaning 5 percent, as the memory-cache share for ImageCache.
        cacheParams.setMemCacheSizePercent(getActivity(), 0.05f);

        mImageURLFetcher = new ImageURLFetcher(getActivity(), (int)height);
        mImageURLFetcher.setLoadingImage(R.drawable.empty_photo);
        mImageURLFetcher.addImageCache(getFragmentManager(), cacheParams);
        
        loadTask = new LoadPackAdTask();
        // Loading starts in onCreate, before the view exists, so the list stays empty until
        // onPostExecute sets the adapter.
        loadTask.execute(getActivity());

    }

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            // Restored only when a position was saved, which onSaveInstanceState does only when a
            // row had been activated.
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            // Fails at attach time, so mCallbacks never holds an activity that is not a Callbacks.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Indexes packList, which is the same list the adapter shows once a load has completed.
        super.onListItemClick(listView, view, position, id);

        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        mCallbacks.onItemSelected(packList.get(position));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(
                activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    public void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            // INVALID_POSITION unchecks the previously activated row instead of checking a row at
            // position -1.
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }
    
	/**
	 * Get a nicely formatted price for the given pack.
	 * 
	 * @return Amount and currency, e.g. $9.99
	 */
	private String getLocalisedPrice(Pack p) {
		String output = "";
		// The current locale's ISO 3166 three-letter country code, such as "GBR", compared against
		// the keys of p.prices.
		String locale = getActivity().getResources().getConfiguration().locale.getISO3Country();
		if (p != null) {
			// A zero price under any key marks the pack FREE, and this is checked before the
			// locale lookup. For example, prices {USA: 0.99, GBR: 0.0} show FREE in every locale.
			if (p.prices.containsValue(0d)) {
				output = "FREE";
			} else if (p.prices.containsKey(locale)) {
				// Uses the default-locale currency format, so the currency symbol follows the
				// device locale rather than the matched key.
				output = NumberFormat.getCurrencyInstance().format(
						p.prices.get(locale));
			} else if(p.prices.containsKey(Locale.US.getISO3Country())){
				// Falls back to the "USA" entry formatted in US dollars. If neither key exists,
				// the result is the empty string.
				output = NumberFormat.getCurrencyInstance(Locale.US).format(
						p.prices.get(Locale.US.getISO3Country()));
			}
		}
		return output;
	}

	@Override
	public void onStart() {
		super.onStart();

    	// Skips tracking when the fragment has no activity to give the tracker as its context.
    	if(getActivity() != null){
	        EasyTracker.getInstance().setContext(getActivity());
	        EasyTracker.getTracker().trackView("Closet List Fragment");	        
        }
	}

    @Override
    public void onResume() {
        super.onResume();
        // mImageURLFetcher is created in onCreate, so it can be null only if onCreate has not
        // completed.
        if(mImageURLFetcher != null){
            mImageURLFetcher.setExitTasksEarly(false);                
        }
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only opens the confirmation dialog. The restore itself happens in the host activity's
        // onRestore.
        if (item.getItemId() == R.id.menu_action_restore_purchases) {
            
        	Log.d(TAG, "Restore in frag");
        	RestoreConfimDialog restoreDialog = new RestoreConfimDialog();
        	restoreDialog.show(getFragmentManager(), "Restore");
        	
        	return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
	abstract void restorePurchases();

	/**
	 * Static so that the fragment manager can recreate it. It talks only to its host activity, not
	 * to ClosetListFragment.
	 */
	public static class RestoreConfimDialog extends DialogFragment {
        static RestoreConfimDialog newInstance() {
            return new RestoreConfimDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle("Restore Closets")
                    .setMessage("Do you want to restore your paid closets?")
                    .setPositiveButton("Ok", new DialogInterface
                            .OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // mCallback is set in onAttach, which runs before the dialog is
                            // created and shown.
                            mCallback.onRestore();
                        }
                    }
                    )
                    .setNegativeButton("Cancel", null)
                    .create();

        }
        
        public interface OnRestoreButtonListener {
            public void onRestore();
        }

        OnRestoreButtonListener mCallback;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                // A failed cast is rethrown with the activity's name, so a wrong host is reported
                // at attach time.
                mCallback = (OnRestoreButtonListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
            }
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    
        if(mImageURLFetcher != null){
        	// Pairs with the addImageCache call made in onCreate.
        	mImageURLFetcher.closeCache();            
        }
        
        // Only a task in the RUNNING state is cancelled. cancel(true) means onPostExecute will not
        // run for it, so no adapter is built after destruction.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mImageURLFetcher != null){
            // Pauses pending image work and flushes the cache while the fragment is not in the
            // foreground. onResume re-enables the work.
            mImageURLFetcher.setExitTasksEarly(true);        
            mImageURLFetcher.flushCache();                    
        }
    } 
}
