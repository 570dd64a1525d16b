// Stand-in for Google Play In-app Billing v3's Purchase, which no registry here serves: one purchase.
package com.valsabex.weemeeLibrary.activity.packstore.googleiap.util;

/**
 * Takes each field as given, while the billing sample's Purchase parses them from signed purchase
 * JSON.
 */
public class Purchase
{
	private final String mOrderId;
	private final String mSku;
	private final long mPurchaseTime;
	private final int mPurchaseState;
	private final String mDeveloperPayload;

	public Purchase(String orderId, String sku, long purchaseTime, int purchaseState, String developerPayload)
	{
		mOrderId = orderId;
		mSku = sku;
		mPurchaseTime = purchaseTime;
		mPurchaseState = purchaseState;
		mDeveloperPayload = developerPayload;
	}

	public String getOrderId()
	{
		return mOrderId;
	}

	public String getSku()
	{
		return mSku;
	}

	public long getPurchaseTime()
	{
		return mPurchaseTime;
	}

	public int getPurchaseState()
	{
		return mPurchaseState;
	}

	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}

	@Override
	public String toString()
	{
		return "Purchase " + mSku + " order " + mOrderId;
	}
}
