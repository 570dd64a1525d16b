/*
 * Sells and delivers one closet pack through Google Play in-app billing, on top of the shared
 * closet detail screen. onCreate starts billing setup in the background. When setup finishes, it
 * wakes any thread blocked in isCurrentPackDownloaded on IAPLock, then queries the inventory. The
 * inventory result flags the current pack as purchased and hands every purchased ID to
 * PackVerificationTask, which starts downloads for packs missing on disk. The buy button either
 * records a free pack locally or launches the purchase flow, whose result comes back through
 * onActivityResult to mPurchaseFinishedListener; both paths write PurchaseDatabase before queuing
 * a DownloadService download.
 */
package com.valsabex.weemeeLibrary.activity.packstore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.Transaction;
import com.valsabex.weemeeLibrary.R;
import com.valsabex.weemeeLibrary.activity.packstore.googleiap.Consts;
import com.valsabex.weemeeLibrary.activity.packstore.googleiap.PurchaseDatabase;
import com.valsabex.weemeeLibrary.activity.packstore.googleiap.util.IabException;
import com.valsabex.weemeeLibrary.activity.packstore.googleiap.util.IabHelper;
import com.valsabex.weemeeLibrary.activity.packstore.googleiap.util.IabResult;
import com.valsabex.weemeeLibrary.activity.packstore.googleiap.util.Inventory;
import com.valsabex.weemeeLibrary.activity.packstore.googleiap.util.Purchase;
import com.valsabex.weemeeLibrary.assetpackmanager.AssetPackManager;
import com.valsabex.weemeeLibrary.assetpackmanager.DownloadService;
import com.valsabex.weemeeLibrary.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GooglePlayClosetDetailFragment extends ClosetDetailFragment {

	/**
	 * Bound to the thread that constructs the fragment; background work posts owned-item updates
	 * back through it.
	 */
	private Handler mHandler = new Handler();
	private IabHelper mHelper;
	private PurchaseDatabase mPurchaseDatabase;
	private Cursor mOwnedItemsCursor;
	private Set<String> mOwnedItems = new HashSet<String>();
	// Notified once the billing setup has finished
	Object IAPLock = new Object(); 
	/**
	 * Set by the inventory listener; once true, isCurrentPackDownloaded returns at once without
	 * taking IAPLock.
	 */
	private boolean currentPackIsPurchased = false;
	private PackVerificationTask packVerificationTask;

	/**
	 * Request code given to launchPurchaseFlow; mHelper recognises results carrying it in
	 * onActivityResult.
	 */
	private static final int RC_REQUEST = 10001; // arbitrary


	public static final String DB_INITIALIZED = "db_initialized";

	// Debug tag, for logging
	static final String TAG = "GoogleClosetDetailFragment";

	private String mPayloadContents = null;
	
	@Override
	public View.OnClickListener getBuyButtonListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				// Child 0 is shown while buying; a failed purchase switches back to child 1.
				buttonSwitcher.setDisplayedChild(0);
				logButtonPress();

				// A zero price in any region makes the pack free, skipping billing; for example
				// prices {USA: 0.0} take this branch.
				if (pack.prices.containsValue(0.0)){
					PurchaseDatabase db = new PurchaseDatabase(getActivity());
					// Free packs get a made-up order ID of "000" plus the pack ID, so pack "abc"
					// is stored as order "000abc" with payload "free".
					db.updatePurchase("000"+pack.packId, pack.packId, Consts.PurchaseState.PURCHASED, System.currentTimeMillis(), "free");
					db.close();

					Intent downloadIntent = new Intent(getActivity(), DownloadService.class);
					downloadIntent.putExtra("urlToFolder", getActivity().getString(R.string.valsabex_server_url));
					downloadIntent.putExtra("resPrefix", Utils.getResolutionPrefix(getActivity()));
					downloadIntent.putExtra("packName", pack.packId);
					downloadIntent.putExtra("defaultPack", false);
					DownloadService.addNewDownloadIdToQueue(pack.packId);

					getActivity().startService(downloadIntent);
					
					Log.d(TAG, "Starting DownloadService for packId: "+pack.packId);
				}
				else{
					// Defaults to "0.0" when no USA price exists. The string is the last
					// launchPurchaseFlow argument, and the purchase listener later parses the
					// developer payload as a number.
					String price = String.valueOf(0.0);
					if (pack.prices.containsKey("USA")){
						price = String.valueOf(pack.prices.get("USA"));
					}

					mHelper.launchPurchaseFlow(getActivity(), pack.packId, RC_REQUEST, mPurchaseFinishedListener, price);
					Log.d(TAG, "starting purchase..");
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// compute your public key and store it in base64EncodedPublicKey
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY"; 

		// Create the helper, passing it our context and the public key to verify signatures with
		Log.d(TAG, "Creating IAB helper.");
		// Must exist before onActivityResult, onDestroy or isCurrentPackDownloaded touch mHelper.
		mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// Notifies before checking the result, so waiters wake even when setup fails; they
				// then see the helper's state themselves.
				synchronized (IAPLock){
					IAPLock.notifyAll();
					Log.d(TAG, "Breaking lock");
				}
				Log.d(TAG, "Setup finished.");
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
				}
				else {
					// Only a successful setup triggers the inventory query that drives
					// mGotInventoryListener.
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}


			}
		});

		// Opened here and closed in onDestroy.
		mPurchaseDatabase = new PurchaseDatabase(getActivity());

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			// Results with mHelper's request code are consumed there; anything else goes to the
			// superclass.
			Log.i(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mPurchaseDatabase.close();
		if(mHelper != null) {
			mHelper.dispose();
		}
		// Nulled after disposal so isCurrentPackDownloaded takes its not-set-up branch instead of
		// using a disposed helper.
		mHelper = null;
	}

	private void restoreDatabase(boolean override) {
		getActivity().getPreferences(Activity.MODE_PRIVATE).getBoolean(DB_INITIALIZED, false);
	}

	private void initializeOwnedItems() {
		new Thread(new Runnable() {
			public void run() {
				doInitializeOwnedItems();
			}
		}).start();
	}

	/**
	 * Retrieves all the purchased items from the database and adds them to
	 * mOwnedItems on the UI thread. Meant to run on a separate thread so as
	 * not to tie up the UI.
	 */
	private void doInitializeOwnedItems() {
		Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
		if (cursor == null) {
			return;
		}

		final Set<String> ownedItems = new HashSet<String>();
		try {
			// Throws if the cursor lacks an _id column; the finally block still closes the cursor.
			int productIdCol = cursor.getColumnIndexOrThrow("_id");
			while (cursor.moveToNext()) {
				String productId = cursor.getString(productIdCol);
				ownedItems.add(productId);
			}
		} finally {
			cursor.close();
		}

		// mOwnedItems is only mutated on the handler's thread, not the worker thread that built
		// the set.
		mHandler.post(new Runnable() {
			public void run() {
				mOwnedItems.addAll(ownedItems);
			}
		});
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			if (inventory.hasPurchase(pack.packId)){
				Purchase thisPurchase = inventory.getPurchase(pack.packId);
				// Only purchase state 0 sets the flag; any other state leaves it false.
				if (thisPurchase.getPurchaseState()==0){
					currentPackIsPurchased = true;
				}
			}
			
			packVerificationTask = new PackVerificationTask(getActivity());
			// Checks every purchased ID, not just the current pack, so earlier purchases with
			// missing files are downloaded too.
			packVerificationTask.execute(inventory.getAllPurchaseIDs());


		}


	};	



	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
			Log.i(TAG,"Purchase finished: " + result + ", purchase: " + purchase);

			// Is it a failure?
			if (result.isFailure()) {
				// A response of -1005 skips the error dialog, but every failure restores the buy
				// button.
				if (result.getResponse() != -1005)
					complain("Error purchasing: " + result);

				buttonSwitcher.setDisplayedChild(1);
				return;
			}
			
			Log.i(TAG, "Purchase successful.");
			final Context context = getActivity();
			// The fragment may have been detached by the time billing returns; then nothing is
			// recorded here.
			if (context == null) return;
			// Database write, download start and analytics run off the calling thread.
			new Thread(new Runnable() {
				public void run() {

					if (mPurchaseDatabase != null) {
						

						// Begin downloading this now that the purchase went OK
						mPurchaseDatabase.updatePurchase(purchase.getOrderId(), purchase.getSku(), Consts.PurchaseState.valueOf(purchase.getPurchaseState()), purchase.getPurchaseTime(), purchase.getDeveloperPayload());

						Intent downloadIntent = new Intent(context, DownloadService.class);
						downloadIntent.putExtra("urlToFolder", context.getString(R.string.valsabex_server_url));
						downloadIntent.putExtra("resPrefix", Utils.getResolutionPrefix(context));
						downloadIntent.putExtra("packName", purchase.getSku());
						downloadIntent.putExtra("defaultPack", false);
						DownloadService.addNewDownloadIdToQueue(purchase.getSku());

						context.startService(downloadIntent);
						
						Log.i(TAG, "Starting DownloadService for packId: "+purchase.getSku());
						
						try{
							// The developer payload is read as a price and scaled by one million:
							// a payload of "2.5" gives 2500000. A non-numeric payload throws and
							// is caught, which skips only analytics.
							long priceAsLong = (long) (Double.valueOf(purchase.getDeveloperPayload()) * 1000000f);
							Transaction myTrans = new Transaction.Builder(purchase.getOrderId(), priceAsLong)
							.setAffiliation("Google Play Store")
							.build();
							myTrans.addItem(
									new Transaction.Item.Builder(purchase.getSku(), purchase.getSku(), priceAsLong, 1)
									.setProductCategory("Closet Packs")
									.build());
							EasyTracker.getInstance().setContext(context);
							Tracker myTracker = EasyTracker.getTracker();
							// With no tracker available, the transaction and event are dropped
							// silently.
							if (myTracker!=null){
								myTracker.sendTransaction(myTrans);
								myTracker.sendEvent("Closets", "Paid Purchase Confirmation", purchase.getSku(), null);
							}
						}catch (Exception e){
							e.printStackTrace();
						}
					}

				}

			}).start();
		}
	};



	/**
	 * Logs the message, then shows it in a dialog.
	 */
	void complain(String message) {
		Log.e(TAG, "**** TrivialDrive Error: " + message);
		alert("Error: " + message);
	}

	void alert(String message) {
		Context con = getActivity();
		// No dialog is shown when the fragment has no activity.
		if (con !=null){
			final AlertDialog.Builder bld = new AlertDialog.Builder(con);
			bld.setMessage(message);
			bld.setNeutralButton("OK", null);
			Log.d(TAG, "Showing alert dialog: " + message);
			bld.create().show();
		}
	}

	@Override
	protected boolean isCurrentPackDownloaded() {
		// Once purchased, true is returned without consulting billing. Otherwise the caller blocks
		// on IAPLock until setup signals, then runs a synchronous inventory query.
		if (!currentPackIsPurchased){
			synchronized (IAPLock){
				try {
					// wait for the billing service to be initialized
					if (mHelper == null || !mHelper.isSetupDone()){
						Log.d(TAG, "Lock on wait");
						IAPLock.wait();
					}
					
					if (mHelper != null){
						Inventory inventory = mHelper.queryInventory(true, null);
						// True means Play holds a purchase for this pack, whatever its state, not
						// that files exist locally.
						if (inventory.hasPurchase(pack.packId)){
							return true;
						}
						else {
							return false;
						}
					}
					else {
						Log.e(TAG, "Fatal error, IabHelper is not setup");
						return false;
					}
					
				} catch (IabException e) {
					Log.e(TAG, "Failed to query inventory");
					return false;
				} catch (InterruptedException e) {
					return false;
				}
				
				
			}
		}
		else {
			return true;
		}
		
	}
	
	/**
	 * Filters purchased pack IDs in the background, then starts one DownloadService per remaining
	 * pack on the UI thread.
	 */
	class PackVerificationTask extends AsyncTask<List<String>, Void, ArrayList<String>>{

		/**
		 * Captured when the task is created; null if the fragment was detached when the inventory
		 * listener ran.
		 */
		Activity activity = null;
		
		public PackVerificationTask(Activity activity){
			this.activity = activity;
		}

		@Override
		protected ArrayList<String> doInBackground(List<String>... purchases) {
			ArrayList<String> packsToDownload = new ArrayList<String>();
			// Only the first list argument is read; a null list yields an empty result.
			if (purchases!=null && purchases[0]!=null){
				for (String purchase : purchases[0]){
					// A pack is skipped if it already exists locally or a download for it is
					// running, so repeated inventory queries don't start duplicate downloads.
					if (!AssetPackManager.checkIfPackExists(purchase) && !DownloadService.isDownloadInProgress(purchase)){
						packsToDownload.add(purchase);
					}
				}

			}
			return packsToDownload;
		}
		
		protected void onPostExecute(ArrayList<String> result) {
			if (activity!=null){
				for (String packName : result){
					Intent downloadIntent = new Intent(activity, DownloadService.class);
					downloadIntent.putExtra("urlToFolder", activity.getString(R.string.valsabex_server_url));
					downloadIntent.putExtra("resPrefix", Utils.getResolutionPrefix(activity));
					downloadIntent.putExtra("packName", packName);
					downloadIntent.putExtra("defaultPack", false);
					if (activity!=null){
						// The ID is queued before the service starts, matching the order used by
						// the buy and purchase paths.
						DownloadService.addNewDownloadIdToQueue(packName);
						activity.startService(downloadIntent);
					}
				}
			}
		}
	
	}
	
	
}
