/*
 * Downloads a purchased asset pack in the background and reports its progress and outcome through
 * status-bar notifications. doInBackground fetches the pack's server manifest and keeps the sizes
 * of its first entry. It then streams the pack zip into a per-pack folder under the storage
 * folder, downloads the manifest again and saves it there, and that saved copy must parse for the
 * run to succeed. Progress goes through publishProgress to onProgressUpdate, which refreshes the
 * notification built in onPreExecute. onPostExecute replaces it with a completion or retry
 * notification, reading mPack and progressNotificationId that the background step set.
 */
package com.valsabex.weemeeLibrary.assetpackmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.valsabex.weemeeLibrary.R;
import com.valsabex.weemeeLibrary.activity.packstore.ClosetListActivity;
import com.valsabex.weemeeLibrary.activity.SplashScreen;
import com.valsabex.weemeeLibrary.ui.asset.AssetPack;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Handles downloading of purchased asset packs
 *
 */
public abstract class PurchasedAssetPackDownload extends AsyncTask<Pack, MessageProgress, ResultWrapper> {

	private static final String TAG = "PurchasedAssetDownload";
	
	/**
	 * The completion and error notifications in onPostExecute are both posted under this fixed id,
	 * so each new outcome replaces the previous one instead of stacking.
	 */
	private static final int NOTIFICATION_DOWNLOAD_COMPLETE = 323;
	private static final int NOTIFICATION_DOWNLOAD_FAILED = 999;

	private Notification progressNotification;
	private Context context;
	/**
	 * Hash of the pack id, set in doInBackground, so downloads of different packs update separate
	 * progress notifications unless their hashes collide.
	 */
	private int progressNotificationId;
	private NotificationManager notificationManager;
	private boolean completed;
	/**
	 * Density folder name read from the "DPI" setting, defaulting to "hdpi"; it chooses which
	 * manifest and zip the server paths point to.
	 */
	private String postfix;
	/**
	 * Pack being downloaded, kept so that a failed run can attach it to the retry intent; it stays
	 * null when doInBackground was given a null pack.
	 */
	private Pack mPack;

	public PurchasedAssetPackDownload(Context context) {
		this.context = context;
		SharedPreferences settings = context.getSharedPreferences("WeeMeeSettings", Context.MODE_PRIVATE);
		postfix = settings.getString("DPI", "hdpi");
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Download the asset pack that comes as parameter
	 * @param params pack
	 */
	@Override
	protected ResultWrapper doInBackground(Pack params[]) {
		// Only the first pack is used; any further params are ignored.
		Pack pack = params[0];
		if (pack == null) {
			return null;
		} else {
			mPack = pack;

			progressNotificationId = params[0].packId.hashCode();
			
			/** first, get manifest, then download the pack zip. */
			ArrayList<AssetPack> assetsToDownload = downloadManifest(pack.packId);
			// downloadManifest swallows its errors, so an empty list covers a failed request as
			// well as a manifest with no assets; both lead to deleting the pack folder and a false
			// result.
			if (assetsToDownload.size() > 0) {
				AssetPack currentAsset = assetsToDownload.get(0);
				// Only the first manifest entry's sizes are recorded; uncompressedSize becomes the
				// denominator of the progress percentage in downloadAssetPack.
				pack.uncompressedSize = currentAsset.getUncompressedSize();
				pack.fileSize = currentAsset.getFileSize();

				boolean downloadresult = downloadAssetPack(pack);

				// The manifest is saved only after the zip extracts without error, and
				// checkManifest then decides the final result; a manifest not saved fails it, since
				// an older one may still be on the device.
				if (downloadresult) {
					// Save manifest to machine
					downloadresult = saveManifest(pack);
				} else {
					return new ResultWrapper(false, pack.startId, pack.notificationId);
				}
				boolean manifestResult = downloadresult && checkManifest(pack);
				return new ResultWrapper(manifestResult, pack.startId, pack.notificationId);
			}
			/** delete any installed files for the pack */
			deletePackFromDevice(pack.packId);
			return new ResultWrapper(false, pack.startId, pack.notificationId);
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPreExecute() {
		Intent notificationIntent = new Intent(context, ClosetListActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context
				.getApplicationContext(), 0, notificationIntent, 0);

		// This notification is only built here. It first appears when onProgressUpdate posts it
		// under progressNotificationId, and tapping it opens ClosetListActivity.
		progressNotification = new Notification(android.R.drawable.stat_sys_download,
				context.getString(R.string.notification_downloading), System.currentTimeMillis());
		progressNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		
		progressNotification.contentView = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.download_progress);
        progressNotification.contentIntent = contentIntent;
        progressNotification.contentView.setImageViewResource(R.id.status_icon, R.drawable.icon);
        progressNotification.contentView.setTextViewText(R.id.status_text, context.getString(R.string.notification_downloading_body));
        // The bar runs from 0 to 100, the same scale as the percentages sent from
        // downloadAssetPack.
        progressNotification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);
	}
	
	@Override
	protected void onPostExecute(ResultWrapper result) {
		// The progress notification is removed before the outcome notification is shown.
		notificationManager.cancel(progressNotificationId);
		Log.v(TAG,"Resultreceived: " + result.isResult() + " startid:" + result.getStartId() + " notifid:" + result.getNotificationId());
		Intent notificationIntent = new Intent(context, SplashScreen.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context
				.getApplicationContext(), 0, notificationIntent, 0);
        if (result.isResult()) {
        	AssetPackManager.invalidateExistingPacks();
        	// Set preference to be true so that all tabs in splashscreen know to refresh. (Stuff has been downloaded).
			SharedPreferences settings = context.getSharedPreferences("WeeMeeSettings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("newPackDownloaded", true);
			editor.commit();

			Toast.makeText(context, context.getString(R.string.notification_complete),
					Toast.LENGTH_SHORT).show();
			
			Notification completeNotif = new Notification(android.R.drawable.stat_sys_download_done,
					context.getString(R.string.notification_complete), System.currentTimeMillis());
			completeNotif.flags |= Notification.FLAG_AUTO_CANCEL;
			completeNotif.setLatestEventInfo(context, context.getString(R.string.notification_complete),
					context.getString(R.string.notification_complete_body), contentIntent);
			
			notificationManager.notify(NOTIFICATION_DOWNLOAD_COMPLETE, completeNotif);
			
			// The subclass callback runs only for a non-empty notification id; Pack's
			// field-setting constructors set it to an empty string, so packs built that way skip
			// the callback.
			if (result.getNotificationId() != null && !result.getNotificationId().equalsIgnoreCase("")) {
				sendNotificationOfPackDownload(result);
			}
        } else {
        	Intent errorIntent = new Intent(context, ClosetListActivity.class);
        	if (mPack != null) {
        		// Pack is Parcelable, so the whole pack travels in this extra to
        		// ClosetListActivity when the "Tap to try again" notification is opened.
        		errorIntent.putExtra("packToDownload", mPack);
        	}
        	// The progress notification's intent has the same target and request code, so the
        	// pending intent is updated to carry this pack.
        	PendingIntent errorContentIntent = PendingIntent.getActivity(context
    				.getApplicationContext(), 0, errorIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    		Toast.makeText(context, "Download failed",
    				Toast.LENGTH_LONG).show();
    		
    		Notification errorNotif = new Notification(android.R.drawable.stat_notify_error,
    				"Download error", System.currentTimeMillis());
    		errorNotif.flags |= Notification.FLAG_AUTO_CANCEL;
    		errorNotif.setLatestEventInfo(context, "Failed to download closet",
    				"Tap to try again", errorContentIntent);	
    		
    		notificationManager.notify(NOTIFICATION_DOWNLOAD_COMPLETE, errorNotif);
        }
        
    }
	
	/**
	 * Subclass hook, called on the UI thread from onPostExecute after a successful download, and
	 * only when the result carries a notification id.
	 */
	public abstract void sendNotificationOfPackDownload(ResultWrapper result);
	
	/**
	 * Removes the pack's folder under the storage folder together with everything in it; it does
	 * nothing if the folder is absent.
	 */
	private static void deletePackFromDevice(String packName) {
		File storageFolder = AssetPackManager.getStorageFolder();
		File packFolder = new File(storageFolder, packName);
		if (packFolder.exists())
			deleteRecursive(packFolder);
	}

	/**
	 * Depth-first: children are deleted before their parent, because File.delete does not remove a
	 * directory that still has contents.
	 */
	private static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);

		fileOrDirectory.delete();
	}
	
	@Override
	public void onProgressUpdate(MessageProgress... args) {
		// Only the first MessageProgress is used. A text-only instance carries progress -1, and a
		// progress-only instance carries a null message; both values go straight to the views.
		progressNotification.contentView.setTextViewText(R.id.status_text, args[0].message);
		progressNotification.contentView.setProgressBar(R.id.status_progress, 100, args[0].progress, false);
		notificationManager.notify(progressNotificationId, progressNotification);
	}

	
	/**
	 * Fetches and parses the server manifest into a fresh list. Any URL or I/O error is printed
	 * and the list is returned as it stands, which doInBackground treats as failure when it is
	 * empty.
	 */
	private ArrayList<AssetPack> downloadManifest(String packName) {
		ArrayList<AssetPack> assetPacks = new ArrayList<AssetPack>();
		
		publishProgress(new MessageProgress("Getting wardrobe..."));

		try {
			URL url = new URL(getManifestLocation(context.getString(R.string.valsabex_server_url), packName));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Caching is off here, so each request fetches the manifest from the server instead of
			// using a cached response.
			conn.setUseCaches(false);
			conn.connect();
			
			AssetPackManager.parseManifest(conn.getInputStream(), assetPacks);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return assetPacks;
	}

	/**
	 * Generate location of manifest file from package name and URL of root files.
	 * @param urlToRoot
	 * @param packName
	 * @return
	 */
	private String getManifestLocation(String urlToRoot, String packName) {
		// For root "R/", pack "p1" and postfix "hdpi" this gives "R/p1/hdpi-manifest.xml"; a root
		// without the trailing separator gets one inserted, which gives the same result.
		if (urlToRoot.endsWith(File.separator)) {
			return urlToRoot + packName + File.separator + postfix + "-manifest.xml";
		} else {
			return urlToRoot + File.separator + packName + File.separator + postfix + "-manifest.xml";
		}
	}

	/**
	 * Generate location of folder with files.
	 * @param urlToRoot
	 * @param packName
	 * @return
	 */
	@SuppressWarnings("unused")
	private String getAssetFolder(String urlToRoot, String packName) {
		if (urlToRoot.endsWith(File.separator)) {
			return urlToRoot + packName + File.separator + postfix + File.separator;
		} else {
			return urlToRoot + File.separator + packName + File.separator + postfix + File.separator;
		}
	}

	/**
	 * Generate location of zip.
	 * @param urlToRoot
	 * @param packName
	 * @return
	 */
	private String getAssetZipLocation(String urlToRoot, String packName) {
		// For root "R", pack "p1" and postfix "hdpi" this gives "R/p1/hdpi/p1.zip".
		if (urlToRoot.endsWith(File.separator)) {
			return urlToRoot + packName + File.separator + postfix + File.separator + packName + ".zip";
		} else {
			return urlToRoot + File.separator + packName + File.separator + postfix + File.separator + packName + ".zip";
		}
	}

	/**
	 * Downloads assets contained in the assetpack and puts them in storage directory.
	 *
	 * @param pack the pack to download
	 * @return
	 */
	private boolean downloadAssetPack(Pack pack) {
		File destFolder = new File(AssetPackManager.getStorageFolder(), pack.packId);
		// mkdir creates only the last level, so the storage folder must already exist. Its result
		// is ignored, and an existing folder is reused with its old files overwritten by name.
		destFolder.mkdir();

		boolean success = true;
		// With this flag true, every file goes through TranslateOutputStream, which XORs its bytes
		// with the given id; TranslateInputStream applies the same XOR to read them back.
		boolean encrypt = true;
		publishProgress(new MessageProgress(0, "Downloading " + pack.title));
		// This one instance is reused for every progress update after the first.
		MessageProgress msg = new MessageProgress(0);
		
		URL url;

		HttpURLConnection conn;
		InputStream is = null;
		FileOutputStream fos;
		BufferedOutputStream os;
		ZipInputStream zipIn = null;

		try {
			url = new URL(getAssetZipLocation(context.getString(R.string.valsabex_server_url), pack.packId));
			conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(true);
			conn.connect();

			is = conn.getInputStream();
			zipIn = new ZipInputStream(is);

			long currentTotal = 0;
			long total = pack.uncompressedSize;
			int currentProgress = 0;
			int previousProgress = 0;
			
			byte[] buffer = new byte[8096];

			while (true) {
				ZipEntry zipEntry = zipIn.getNextEntry();
				if (zipEntry == null) break;
				
				// Only the text after the last '/' is kept, so every file lands directly in
				// destFolder. A directory entry ends in '/', which gives an empty name and maps to
				// destFolder itself.
				String fileName = zipEntry.getName().substring(zipEntry.getName().lastIndexOf('/')+1);
				File newFile = new File(destFolder, fileName);
				if (zipEntry.isDirectory()) {
					newFile.mkdirs();
				} else {
					if (encrypt) {
						fos = new TranslateOutputStream(newFile, AssetObfuscator.getId());
					} else {
						fos = new FileOutputStream(newFile);
					}
					os = new BufferedOutputStream(fos, 8192);

					int count;
					try {
						// read returns -1 at the end of the current entry, so currentTotal counts
						// uncompressed bytes, the same unit as the uncompressedSize denominator.
						while ((count = zipIn.read(buffer)) != -1) {
							os.write(buffer, 0, count);
							currentTotal += count;
						}
					} finally {
						os.close();
					}

					// Progress is updated once per finished entry
					currentProgress = (int)(((float) currentTotal/total)*100);
					// For example, 512000 of 1024000 bytes gives 0.5 * 100 = 50. A repeated
					// percentage is skipped, so the notification is re-posted only when the
					// integer value changes.
					if (currentProgress != previousProgress) {
						msg.progress = currentProgress;
						msg.message = "Downloading " + pack.title;
						publishProgress(msg);
						previousProgress = currentProgress;
					}
				}
			}
			
			// This final update has a null message.
			publishProgress(new MessageProgress(100));

		} catch (SocketException e) {
			Log.d(TAG, "Socket exception while downloading..");
			e.printStackTrace();
			success = false;
		} catch (Exception e) {
			Log.d(TAG, "Error occurred during download");
			Log.d(TAG, e.toString());
			e.printStackTrace();
			success = false;
		} finally {
			if (zipIn != null) {
				try {
					// Closing the ZipInputStream also closes the connection stream it wraps.
					zipIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return success;
	}

	@SuppressWarnings("unused")
	private void showServerDownError(String packName) {
		// Clears every notification this app has posted, then shows an error under
		// NOTIFICATION_DOWNLOAD_FAILED that opens SplashScreen.
		notificationManager.cancelAll();
		Toast.makeText(context, "Failed to download " + packName,
				Toast.LENGTH_LONG).show();

		Notification notification = new Notification(android.R.drawable.stat_notify_error,
				"WeeMee Error", System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		CharSequence contentTitle = "WeeMee failed to download your pack.";
		CharSequence contentText = "Check your internet connection and try again.";
		Intent notificationIntent = new Intent(context, SplashScreen.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		notificationManager.notify(NOTIFICATION_DOWNLOAD_FAILED, notification);
	}
	
	/**
	 * Save server manifest to storage folder to later be used for wardrobe
	 * @param pack
	 * @return whether the manifest was saved
	 */
	private boolean saveManifest(Pack pack) {
		// Requests the manifest a second time and copies it byte for byte to manifest.xml in the
		// pack folder; FileOutputStream truncates any earlier copy. Returns true only after the
		// copy finishes and the output closes, and any I/O error gives false.
		HttpURLConnection conn = null;
		try {
			URL url;
			url = new URL(getManifestLocation(context.getString(R.string.valsabex_server_url), pack.packId));
			conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(false);
			conn.connect();
			InputStream is = null;
			BufferedOutputStream os;
			File folder = new File(AssetPackManager.getStorageFolder(), pack.packId);
			is = new BufferedInputStream(conn.getInputStream(), 8192);
			File manifestFile = new File(folder, "manifest.xml");
			// The file may already exist; the result is ignored because the FileOutputStream below
			// creates or truncates it anyway.
			manifestFile.createNewFile();
			os = new BufferedOutputStream(new FileOutputStream(manifestFile), 8192);
			
			byte[] buffer = new byte[8096];

			int count;
			try {
				while ((count = is.read(buffer)) != -1) {
					os.write(buffer, 0, count);
				}
			} finally {
				os.close();
			}
			return true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Disconnecting also closes the connection's input stream.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return false;
	}
	
	/**
	 * Check locally saved manifest.
	 * @param pack
	 * @return
	 */
	private boolean checkManifest(Pack pack) {
		// Success is parseManifest's return value for the saved copy. A missing file leaves false,
		// and the parsed list is thrown away.
		boolean result = false;
		File folder = new File(AssetPackManager.getStorageFolder(), pack.packId);
		File manifestFile = new File(folder, "manifest.xml");
		if (manifestFile.exists()) {
			try {
				InputStream packIn = new FileInputStream(manifestFile);
				ArrayList<AssetPack> assetsToDownload = new ArrayList<AssetPack>();
				result = AssetPackManager.parseManifest(packIn, assetsToDownload);
			} catch (FileNotFoundException e) {
			}
			
		}
		return result;
	}
}
