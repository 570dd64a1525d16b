// Stand-in for Google Play In-app Billing v3's Inventory, which no registry here serves: the purchases
// the billing stand-in holds by SKU.
package com.valsabex.weemeeLibrary.activity.packstore.googleiap.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Inventory
{
	private final Map<String, Purchase> mPurchaseMap = new TreeMap<String, Purchase>();

	Inventory(List<Purchase> purchases)
	{
		for (Purchase p : purchases)
		{
			mPurchaseMap.put(p.getSku(), p);
		}
	}

	public boolean hasPurchase(String sku)
	{
		return mPurchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}

	public List<String> getAllPurchaseIDs()
	{
		return new ArrayList<String>(mPurchaseMap.keySet());
	}
}
