// Stand-in for the Amazon Appstore in-app purchasing SDK's PurchaseResponse, which no registry here
// serves: the outcome of a purchase request.
package com.amazon.inapp.purchasing;

public class PurchaseResponse
{
	public enum PurchaseRequestStatus
	{
		SUCCESSFUL, FAILED, ALREADY_ENTITLED
	}

	private final PurchaseRequestStatus mStatus;

	PurchaseResponse(PurchaseRequestStatus status)
	{
		mStatus = status;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus()
	{
		return mStatus;
	}
}
