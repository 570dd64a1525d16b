/*
 * Fragment for the closet list on Google Play that gets owned packs from in-app billing and from a
 * local purchase database. onCreate starts the asynchronous billing setup, and the setup listener
 * wakes any thread blocked on IAPLock in getAdditionalBoughtItems, which then queries the
 * inventory. A restore runs RestoreTask, which lists every purchase ID whose download is not
 * already in progress and starts a DownloadService per pack on the main thread. On each start, a
 * worker thread reads purchased IDs from the database, and the handler adds them to mOwnedItems.
 */
package com.valsabex.weemeeLibrary.activity.packstore;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.valsabex.weemeeLibrary.R;
import com.valsabex.weemeeLibrary.activity.packstore.googleiap.PurchaseDatabase;
import com.valsabex.weemeeLibrary.activity.packstore.googleiap.util.IabException;
import com.valsabex.weemeeLibrary.activity.packstore.googleiap.util.IabHelper;
import com.valsabex.weemeeLibrary.activity.packstore.googleiap.util.IabResult;
import com.valsabex.weemeeLibrary.activity.packstore.googleiap.util.Inventory;
import com.valsabex.weemeeLibrary.assetpackmanager.AssetPackManager;
import com.valsabex.weemeeLibrary.assetpackmanager.DownloadService;
import com.valsabex.weemeeLibrary.assetpackmanager.Pack;
import com.valsabex.weemeeLibrary.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GooglePlayClosetListFragment extends ClosetListFragment {
	
	private static final int RC_REQUEST = 10001;

	private static final String TAG = "GooglePlayClosetListFragment"; 

	private PurchaseDatabase mPurchaseDatabase;

	/**
	 * Product IDs from the local database, changed only by runnables posted to mHandler, so it is
	 * not mutated from the worker thread.
	 */
	private Set<String> mOwnedItems = new HashSet<String>();

	private Handler mHandler;
	
	public static final String DB_INITIALIZED = "db_initialized";

	private IabHelper mHelper;

	/**
	 * Runs the inventory query in a RestoreTask so the network and billing work stays off the main
	 * thread.
	 */
	private void restoreDatabase(boolean override) {
		RestoreTask restoreTask = new RestoreTask(getActivity());
		restoreTask.execute();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, and because mOwnedItems is a set, repeated loads of the same IDs
		// add no duplicates.
		initializeOwnedItems();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nulling the helper after dispose makes the null checks in RestoreTask and
		// getAdditionalBoughtItems skip billing calls after destruction.
		mPurchaseDatabase.close();
		if(mHelper != null) {
			mHelper.dispose();
		}
		mHelper = null;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
           public void onIabSetupFinished(IabResult result) {
        	   // The notify comes before the success check, so a waiter is released even when
        	   // setup fails.
        	   synchronized(IAPLock){
        		   IAPLock.notifyAll();
        		   Log.d(TAG, "Breaking lock");
        	   }
              if (!result.isSuccess()) {
                 Log.e(TAG, "Problem setting up in-app billing: " + result);
                 return;
              }
           }
        });  
		// The handler binds to the thread running onCreate, and onStart's background load needs
		// both it and the database to exist already.
		mHandler = new Handler();
		mPurchaseDatabase = new PurchaseDatabase(getActivity());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled by the helper, so let the superclass handle it
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	private void initializeOwnedItems() {
		new Thread(new Runnable() {
			public void run() {
				doInitializeOwnedItems();
			}
		}).start();
	}

	
	/**
	 * If the cursor is null the method returns and leaves mOwnedItems unchanged, and the finally
	 * block closes the cursor even if the _id column is absent and getColumnIndexOrThrow throws.
	 */
	private void doInitializeOwnedItems() {
		Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
		if (cursor == null) {
			return;
		}
		final Set<String> ownedItems = new HashSet<String>();

		try {
			int productIdCol = cursor
					.getColumnIndexOrThrow("_id");
			while (cursor.moveToNext()) {
				final String productId = cursor.getString(productIdCol);
				ownedItems.add(productId);
			}
		} finally {
			cursor.close();
		}

		// HashSet is not synchronized, so the merge is posted to the handler's thread instead of
		// being done here.
		mHandler.post(new Runnable() {
			public void run() {
				mOwnedItems.addAll(ownedItems);
			}
		});
	}
	
	/**
	 * Keeps the pack names that are neither stored locally nor downloading, then starts one
	 * DownloadService per name. For example, with ["a","b"] where "a" already exists, only "b" is
	 * downloaded.
	 */
	class PackVerificationTask extends AsyncTask<List<String>, Void, ArrayList<String>>{

		Activity activity;
		
		public PackVerificationTask(Activity activity){
			this.activity = activity;
		}
		
		@Override
		protected ArrayList<String> doInBackground(List<String>... params) {
			
			ArrayList<String> packsToDownload = new ArrayList<String>();
			
			if(params != null && params[0] != null){
				for(String packName : params[0]){
					// Both checks are needed, because skipping the progress check would queue a
					// second download of a pack that is still arriving.
					if(!AssetPackManager.checkIfPackExists(packName) && !DownloadService.isDownloadInProgress(packName)){
						packsToDownload.add(packName);
					}
				}
				return packsToDownload;
			} else return packsToDownload;
		}
		
		@Override
		protected void onPostExecute(ArrayList<String> result) {
			if (activity != null) {
				for (String s : result) {
					Intent intent = new Intent(activity, DownloadService.class);
					intent.putExtra("urlToFolder", activity.getString(R.string.valsabex_server_url));
					intent.putExtra("resPrefix", Utils.getResolutionPrefix(activity));
					intent.putExtra("packName", s);
					intent.putExtra("defaultPack", false);
					if (activity != null) {
						DownloadService.addNewDownloadIdToQueue(s);
						activity.startService(intent);
					}
				}
			} else {
				return;
			}
		}
	}
	
	/**
	 * Restores from the billing inventory, and unlike PackVerificationTask it skips only packs
	 * whose download is in progress, not packs already stored.
	 */
	private class RestoreTask extends AsyncTask<Void, Void, ArrayList<String>>{

		private Activity activity;
		
		public RestoreTask(Activity activity){
			this.activity = activity;
		}
		
		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			ArrayList<String> packsToDownload = new ArrayList<String>();
			// If setup is not done or the query throws IabException, an empty list is returned and
			// onPostExecute does nothing.
			if(mHelper != null && mHelper.isSetupDone()){
				try {
					Inventory inventory = mHelper.queryInventory(false, null);
					List<String> inventoryPurchases = inventory.getAllPurchaseIDs();
					for(String s : inventoryPurchases){
						if(!DownloadService.isDownloadInProgress(s)){
							packsToDownload.add(s);
						}
					}
					return packsToDownload;
				} catch (IabException e) {
					Log.e(TAG, "Failed to fetch inventory");
				}
			}
			
			return packsToDownload;
		}
		
		@Override
		protected void onPostExecute(ArrayList<String> result) {
			if(activity != null && result != null && result.size() > 0){
				// For example, 3 purchases with one still downloading give the toast "Restoring 2
				// closets...".
				Toast.makeText(activity, "Restoring " + result.size() + " closets...", Toast.LENGTH_LONG).show();
				for(String s : result){
					Intent intent = new Intent(activity, DownloadService.class);
					intent.putExtra("urlToFolder", activity.getString(R.string.valsabex_server_url));
					intent.putExtra("resPrefix", Utils.getResolutionPrefix(activity));
					intent.putExtra("packName", s);
					intent.putExtra("defaultPack", false);
					if(activity != null){
						DownloadService.addNewDownloadIdToQueue(s);
						activity.startService(intent);
					}	
				}
			} else {
				return;
			}
		}
	}

	@Override
	void restorePurchases() {
		Log.d(TAG, "RestorePurchases in Google Play");
		restoreDatabase(true);
	}

	@Override
	protected void passPackDataToIAPManager(ArrayList<Pack> downloadedPacks) {	
	}
	
	/**
	 * Monitor shared by the billing setup listener, which notifies, and getAdditionalBoughtItems,
	 * which waits.
	 */
	Object IAPLock = new Object();

	@Override
	protected List<String> getAdditionalBoughtItems() {
		// Blocks the caller until billing setup finishes, and wait() releases IAPLock so the setup
		// listener can enter and notify. An interrupt, an IabException or a null helper gives an
		// empty list.
		synchronized(IAPLock){
			ArrayList<String> IAPPacks = new ArrayList<String>();
			try {
				// Wait until the billing setup has finished
				if(mHelper == null || !mHelper.isSetupDone()){
					Log.d(TAG, "Lock on wait");
					IAPLock.wait();
				}
				if(mHelper == null){
					Log.e(TAG, "Fatal error, IabHelper is not setup");
					
				} else{
					// Unlike RestoreTask, this query passes true as its first argument, and all
					// purchase IDs are returned whether or not they were downloaded.
					Inventory i = mHelper.queryInventory(true, null);
					IAPPacks.addAll(i.getAllPurchaseIDs());					
				}
			} catch (IabException e) {
				Log.e(TAG, "Failed to query inventory");
			} catch (InterruptedException e){
				return IAPPacks;
			}
			return IAPPacks;
		}
	}
}
