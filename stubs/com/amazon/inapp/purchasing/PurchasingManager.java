// Stand-in for the Amazon Appstore in-app purchasing SDK's PurchasingManager, which no registry here
// serves. There is no Appstore: every purchase request fails and a purchase-updates request finds no
// receipt. Responses reach the registered observer on the main thread, as the SDK's do.
package com.amazon.inapp.purchasing;

import java.util.HashSet;

import android.os.Handler;
import android.os.Looper;

public final class PurchasingManager
{
	private static BasePurchasingObserver sObserver;
	private static int sRequestCount = 0;

	private PurchasingManager() {}

	public static void registerObserver(BasePurchasingObserver observer)
	{
		sObserver = observer;
	}

	public static String initiatePurchaseRequest(String sku)
	{
		String requestId = nextRequestId();
		final BasePurchasingObserver observer = sObserver;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				observer.onPurchaseResponse(new PurchaseResponse(
						PurchaseResponse.PurchaseRequestStatus.FAILED));
			}
		});
		return requestId;
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset)
	{
		String requestId = nextRequestId();
		final BasePurchasingObserver observer = sObserver;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
						PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, new HashSet<Receipt>()));
			}
		});
		return requestId;
	}

	private static synchronized String nextRequestId()
	{
		return String.valueOf(++sRequestCount);
	}
}
