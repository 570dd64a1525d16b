package com.valsabex.weemeeLibrary.activity.packstore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.valsabex.weemeeLibrary.R;
import com.valsabex.weemeeLibrary.assetpackmanager.AssetPackManager;
import com.valsabex.weemeeLibrary.assetpackmanager.DownloadService;
import com.valsabex.weemeeLibrary.assetpackmanager.Pack;
import com.valsabex.weemeeLibrary.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The closet list of the Amazon Appstore (pack_store_mode 1). Packs bought there are known from the
 * Appstore's receipts, which a restore asks for.
 */
public class AmazonClosetListFragment extends ClosetListFragment {

	private static final String TAG = "AmazonClosetListFragment";

	/**
	 * SKUs of the receipts the last restore found; read by the list's load task on its own thread.
	 */
	private final Set<String> mEntitledItems = Collections.synchronizedSet(new HashSet<String>());

	@Override
	protected void passPackDataToIAPManager(ArrayList<Pack> packList) {
		// The Appstore is asked for purchases by SKU, so it needs no pack data.
	}

	@Override
	protected List<String> getAdditionalBoughtItems() {
		synchronized (mEntitledItems) {
			return new ArrayList<String>(mEntitledItems);
		}
	}

	@Override
	void restorePurchases() {
		Log.d(TAG, "RestorePurchases in Amazon");
		PurchasingManager.registerObserver(new RestoreObserver(getActivity()));
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
	}

	/**
	 * Downloads every pack of the user's receipts that is neither on the device nor downloading.
	 */
	private class RestoreObserver extends BasePurchasingObserver {

		RestoreObserver(Context context) {
			super(context);
		}

		@Override
		public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
			if (response.getPurchaseUpdatesRequestStatus() != PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
				Log.e(TAG, "Failed to fetch purchase updates");
				return;
			}
			ArrayList<String> packsToDownload = new ArrayList<String>();
			for (Receipt receipt : response.getReceipts()) {
				mEntitledItems.add(receipt.getSku());
				if (!AssetPackManager.checkIfPackExists(receipt.getSku()) && !DownloadService.isDownloadInProgress(receipt.getSku())) {
					packsToDownload.add(receipt.getSku());
				}
			}
			Activity activity = getActivity();
			if (activity != null && packsToDownload.size() > 0) {
				Toast.makeText(activity, "Restoring " + packsToDownload.size() + " closets...", Toast.LENGTH_LONG).show();
				for (String s : packsToDownload) {
					Intent intent = new Intent(activity, DownloadService.class);
					intent.putExtra("urlToFolder", activity.getString(R.string.valsabex_server_url));
					intent.putExtra("resPrefix", Utils.getResolutionPrefix(activity));
					intent.putExtra("packName", s);
					intent.putExtra("defaultPack", false);
					DownloadService.addNewDownloadIdToQueue(s);
					activity.startService(intent);
				}
			}
		}
	}
}
