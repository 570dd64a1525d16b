package com.valsabex.weemeeLibrary.activity.packstore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.valsabex.weemeeLibrary.R;
import com.valsabex.weemeeLibrary.activity.packstore.googleiap.Consts;
import com.valsabex.weemeeLibrary.activity.packstore.googleiap.PurchaseDatabase;
import com.valsabex.weemeeLibrary.assetpackmanager.AssetPackManager;
import com.valsabex.weemeeLibrary.assetpackmanager.DownloadService;
import com.valsabex.weemeeLibrary.utils.Utils;

/**
 * The closet detail of the Amazon Appstore (pack_store_mode 1): a free pack is recorded and
 * downloaded at once, a paid one is bought through the Appstore first.
 */
public class AmazonClosetDetailFragment extends ClosetDetailFragment {

	static final String TAG = "AmazonClosetDetailFragment";

	/** Id of the purchase request in flight, kept as the order id of the purchase. */
	private String mRequestId;

	@Override
	public View.OnClickListener getBuyButtonListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonSwitcher.setDisplayedChild(0);
				logButtonPress();

				if (pack.prices.containsValue(0.0)) {
					recordAndDownload("000" + pack.packId, "free");
				} else {
					PurchasingManager.registerObserver(new PurchaseObserver(getActivity()));
					mRequestId = PurchasingManager.initiatePurchaseRequest(pack.packId);
					Log.d(TAG, "starting purchase..");
				}
			}
		};
	}

	@Override
	protected boolean isCurrentPackDownloaded() {
		return AssetPackManager.checkIfPackExists(pack.packId);
	}

	private void recordAndDownload(String orderId, String payload) {
		Activity activity = getActivity();
		PurchaseDatabase db = new PurchaseDatabase(activity);
		db.updatePurchase(orderId, pack.packId, Consts.PurchaseState.PURCHASED, System.currentTimeMillis(), payload);
		db.close();

		Intent downloadIntent = new Intent(activity, DownloadService.class);
		downloadIntent.putExtra("urlToFolder", activity.getString(R.string.valsabex_server_url));
		downloadIntent.putExtra("resPrefix", Utils.getResolutionPrefix(activity));
		downloadIntent.putExtra("packName", pack.packId);
		downloadIntent.putExtra("defaultPack", false);
		DownloadService.addNewDownloadIdToQueue(pack.packId);
		activity.startService(downloadIntent);
		Log.d(TAG, "Starting DownloadService for packId: " + pack.packId);
	}

	/**
	 * A bought (or already owned) pack is recorded and downloaded; any other answer shows the error
	 * and the buy button again.
	 */
	private class PurchaseObserver extends BasePurchasingObserver {

		PurchaseObserver(Context context) {
			super(context);
		}

		@Override
		public void onPurchaseResponse(PurchaseResponse response) {
			Activity activity = getActivity();
			if (activity == null) {
				return;
			}
			PurchaseResponse.PurchaseRequestStatus status = response.getPurchaseRequestStatus();
			if (status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL
					|| status == PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED) {
				String price = String.valueOf(pack.prices.get("USA"));
				recordAndDownload(mRequestId, price);
			} else {
				Log.e(TAG, "Error purchasing: " + status);
				new AlertDialog.Builder(activity)
						.setMessage("Error: Error purchasing: " + status)
						.setNeutralButton("OK", null)
						.create().show();
				buttonSwitcher.setDisplayedChild(1);
			}
		}
	}
}
