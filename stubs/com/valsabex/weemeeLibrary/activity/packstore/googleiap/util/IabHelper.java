// Stand-in for Google Play In-app Billing v3's IabHelper, which no registry here serves. There is no
// billing service: setup succeeds, the inventory holds no purchase and every purchase flow ends as a
// purchase that did not happen (billing unavailable). Only a test's own call to recordPurchase puts a
// purchase in the inventory (and clearPurchases takes them out).
package com.valsabex.weemeeLibrary.activity.packstore.googleiap.util;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class IabHelper
{
	private static final String TAG = "IabHelper";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	/** Purchases recorded by tests; empty in the app. */
	private static final List<Purchase> sPurchases = new ArrayList<Purchase>();

	private boolean mSetupDone = false;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx, String base64PublicKey)
	{
	}

	/** For tests only: makes the inventory hold the purchase. */
	public static void recordPurchase(Purchase purchase)
	{
		synchronized (sPurchases)
		{
			sPurchases.add(purchase);
		}
	}

	/** For tests only: empties the inventory again. */
	public static void clearPurchases()
	{
		synchronized (sPurchases)
		{
			sPurchases.clear();
		}
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		mSetupDone = true;
		// Calls back before returning, unlike the real helper, which waits for the billing
		// service.
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public boolean isSetupDone()
	{
		return mSetupDone;
	}

	public void dispose()
	{
		mSetupDone = false;
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException
	{
		return inventory();
	}

	private static Inventory inventory()
	{
		synchronized (sPurchases)
		{
			return new Inventory(sPurchases);
		}
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		final Inventory inv = inventory();
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		Log.d(TAG, "No billing service: purchase of " + sku + " not made");
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Unable to buy item, billing unavailable"), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Always false, unlike the real helper, which returns true for its own purchase request.
		return false;
	}
}
