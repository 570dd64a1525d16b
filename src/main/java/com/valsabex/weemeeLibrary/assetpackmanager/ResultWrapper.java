package com.valsabex.weemeeLibrary.assetpackmanager;

/**
 * Result of a purchased-pack download: whether it succeeded, and the pack's start and notification
 * ids that the follow-up notification needs.
 *
 * @see PurchasedAssetPackDownload
 */
public class ResultWrapper {
	private boolean result;
	private String startId;
	private String notificationId;

	public ResultWrapper(boolean result, String startId, String notificationId) {
		this.result = result;
		this.startId = startId;
		this.notificationId = notificationId;
	}

	public boolean isResult() {
		return result;
	}

	public String getStartId() {
		return startId;
	}

	public String getNotificationId() {
		return notificationId;
	}
}
