package com.valsabex.weemeeLibrary.assetpackmanager;

/**
 * Wrapper class used to pass information (progress & message describing it)
 * from AsyncTask doInBackground to onProgressUpdate.
 * 
 * @see PurchasedAssetPackDownload
 * 
 */
public class MessageProgress {
	/**
	 * Percent complete, 0 to 100 for the notification bar; -1 when only a message is carried.
	 */
	public int progress;
	public String message;
	
	/**
	 * Create new instance of MessageProgress
	 * @param prog
	 * @param mess
	 */
	public MessageProgress(int prog, String mess) {
		progress = prog;
		message = mess;
	}
	
	/**
	 * Create new instance of MessageProgress with just progress value. ( message will be null).
	 * @param prog
	 */
	public MessageProgress(int prog) {
		progress = prog;
		message = null;
	}
	
	/**
	 * Create new instance of MessageProgress with just message value. (progress will be -1).
	 * @param mess
	 */
	public MessageProgress(String mess) {
		// -1 marks "no progress value"; onProgressUpdate passes it to the bar as it stands.
		progress = -1;
		message = mess;
	}
	
}
