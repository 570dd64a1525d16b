// Stand-in for the Amazon Appstore in-app purchasing SDK's Receipt, which no registry here serves: one
// entitlement (the stand-in never makes one).
package com.amazon.inapp.purchasing;

public class Receipt
{
	private final String mSku;

	Receipt(String sku)
	{
		mSku = sku;
	}

	public String getSku()
	{
		return mSku;
	}
}
