/*
 * Downloads the app's asset packs in the background, shows progress in a dialog and an ongoing
 * notification, and then loads the assets. doInBackground first reads which packs exist locally.
 * If there are fewer than two, it fetches the "Default" manifest chosen for the screen density and
 * downloads each missing pack as a zip stream. It unpacks each pack into the storage folder and
 * saves that pack's own manifest beside it. Progress flows through publishProgress to
 * onProgressUpdate. The outcome reaches the attached SplashScreen via onPostExecute, or later via
 * setActivity if the activity was swapped while the task ran.
 */
package com.valsabex.weemeeLibrary.assetpackmanager;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.RemoteViews;

import com.flurry.android.FlurryAgent;
import com.valsabex.weemeeLibrary.R;
import com.valsabex.weemeeLibrary.activity.SplashScreen;
import com.valsabex.weemeeLibrary.ui.asset.AssetPack;
import com.valsabex.weemeeLibrary.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AssetPackDownload extends AsyncTask<Void, MessageProgress, Boolean>
{
	/**
	 * Fixed ids passed to notify and cancel, so each new progress or result notification replaces
	 * the earlier one with the same id.
	 */
	public static final int NOTIFICATION_DOWNLOAD_PROGRESS = 142342353;
	public static final int NOTIFICATION_DOWNLOAD_COMPLETE = 254636464;
	
	/**
	 * Can be replaced through setActivity while the task runs. All dialogs, strings and callbacks
	 * go through whichever activity is current.
	 */
	private SplashScreen activity;
	private ProgressDialog dialog;
	private final static String TAG = AssetPackDownload.class.getSimpleName();
	private Notification notification;
	private NotificationManager notificationManager;
	/**
	 * Set only once every missing pack has downloaded. A run that finds nothing to fetch still
	 * succeeds, but then posts no completion notification.
	 */
	private boolean didDownloadSomething = false;
	private boolean succeeded;
	
	/**
	 * Static, so the last constructed task sets it for all instances. Folder names are appended
	 * with no separator added in between.
	 */
	private static String valsaBexPackServer;
	/**
	 * Together with succeeded, this records a result that has already been delivered, so
	 * setActivity can repeat it.
	 */
	public boolean completed;
	
	public AssetPackDownload(SplashScreen activity)
	{
		super();
		this.activity = activity;
		AssetPackDownload.valsaBexPackServer = activity.getString(R.string.valsabex_server_url);
		completed = false;
		
		notificationManager = (NotificationManager) activity.getApplicationContext().getSystemService
		(
			Context.NOTIFICATION_SERVICE
		);
	}
	
	// We don't want to accidentally download high density images on low screen sizes.
	// Get screen size and create URL based on screen size.
	public String getAssetManifestURL(String folder)
	{
		// Default prefix for xhdpi or other densities, and for every screen larger than normal,
		// since the tablet branch below also sets "hdpi".
		String densityPrefix = "hdpi";
		DisplayMetrics metrics = new DisplayMetrics();
		
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		int dpi = metrics.densityDpi;
		
		Configuration configuration = activity.getResources().getConfiguration();
		
		if ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) <= Configuration.SCREENLAYOUT_SIZE_NORMAL)
		{
			switch(metrics.densityDpi)
			{
			case DisplayMetrics.DENSITY_HIGH:
			{
				densityPrefix = "hdpi";
				break;
			}
			
			case DisplayMetrics.DENSITY_LOW:
			{
				densityPrefix = "ldpi";
				break;
			}
			
			case DisplayMetrics.DENSITY_MEDIUM:
			{
				densityPrefix = "mdpi";
				break;
			}
			
			default:
			{
				densityPrefix = "hdpi";
				break;
			}
			}
		}
		else
		{
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;
			if(width>500 && height>900){
				// For tablet use only High DPI images
				densityPrefix="hdpi";
			}
			
			
		}
		// Tagging density value
		String deviceDensity = String.valueOf(dpi);
		Map<String, String> densityParameters = new HashMap<String, String>();
		densityParameters.put("DensityValue",deviceDensity );
		FlurryAgent.logEvent("DensityOfDevice",densityParameters);
		// Example: folder "Default" on a normal-size mdpi screen gives the server URL followed by
		// "Default/mdpi-manifest.xml".
		return AssetPackDownload.valsaBexPackServer + folder + "/" + densityPrefix + "-manifest.xml";
		
	}
	
	/**
	 * If the task finished while no activity was attached, a new activity is told of its outcome at
	 * once so the result is not lost.
	 */
	public void setActivity(SplashScreen activity)
	{
		this.activity = activity;
		
		// An activity attached before the task finishes gets nothing here; it is notified by
		// onPostExecute instead.
		if(completed && succeeded)
		{
			notifyActivityTaskCompleted();
		}
		else if(completed)
		{
			notifyActivityTaskFailure();
		}
	}
	
	/**
	 * Dismisses the progress dialog before the callback, so the activity never sees it still on
	 * screen.
	 */
	private void notifyActivityTaskCompleted()
	{
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
		
		if (activity != null)
		{
			activity.onAssetDownloadCompleted();
		}
	}
	
	private void notifyActivityTaskFailure()
	{
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
		
		if (activity != null)
		{
			activity.onAssetDownloadFailure();
		}
	}
	
	private boolean downloadAssetPack(AssetPack assetPackToDownload)
	{
		ZipInputStream fileIn = null;
		boolean wasSuccessful = false;
		// Every pack unpacks into a folder named after the pack, under the storage folder, except
		// "pre-installs".
		File packLocation = new File
		(
			AssetPackManager.getStorageFolder(),
			assetPackToDownload.getName()
		);
		boolean translateFiles = true;
		
		// A pack name from the server's manifest must not lead out of the storage folder, where
		// the pack would be written, or deleted on failure.
		try
		{
			if (!isInsideFolder(AssetPackManager.getStorageFolder(), packLocation))
			{
				return false;
			}
		}
		catch (IOException e)
		{
			return false;
		}
		packLocation.mkdirs();
		
		// "pre-installs" goes to the avatar image folder instead. It is written as plain files
		// rather than through TranslateOutputStream, and its files are kept if the download fails.
		if (assetPackToDownload.getName().equals("pre-installs"))
		{
			packLocation = new File(Utils.AVATAR_IMAGE_FILE_DIR);
			packLocation.mkdirs();
			
			translateFiles = false;
		}
		
		if (assetPackToDownload.getName().equalsIgnoreCase("default") || assetPackToDownload.getName().length()<1)
		{
			publishProgress
			(
				new MessageProgress(0, "Downloading main closet")
			);
		}
		else
		{
			publishProgress
			(
				new MessageProgress(0, "Downloading " + assetPackToDownload.getName())
			);
		}
		
		MessageProgress progressMessager = new MessageProgress(0);
		int progressInt = 0;
		
		try
		{
			URL fileURL = null;
			
			// "pre-installs" is served from the "Default" folder on the server. Other packs are
			// served from a folder named after the pack, plus the pack's path.
			if (assetPackToDownload.getName().equals("pre-installs"))
			{
				fileURL = new URL
				(
					AssetPackDownload.valsaBexPackServer + "Default/" + 
					assetPackToDownload.getPath()
				);
			}
			else
			{
				fileURL = new URL
				(
					AssetPackDownload.valsaBexPackServer + assetPackToDownload.getName() +
					"/" + assetPackToDownload.getPath()
				);
			}
			
			HttpURLConnection conn = (HttpURLConnection) fileURL.openConnection();
			conn.setUseCaches(true);
			conn.connect();
			
			fileIn = new ZipInputStream(conn.getInputStream());
			
			// currentSize keeps growing across all entries, so progress covers the whole pack. For
			// example, 3,000,000 of 12,000,000 uncompressed bytes gives 25.
			long currentSize = 0;
			long totalExpectedSize = assetPackToDownload.getUncompressedSize();
			
			final int BUFFER_SIZE = 8192;
			byte[] buffer = new byte[8096];
			
			for
			(
				ZipEntry entry = fileIn.getNextEntry(); entry != null;	entry = 
				fileIn.getNextEntry()
			)
			{
				File innerFile = new File(packLocation, entry.getName());
				
				// Rejects entry names such as "../x" that would escape the pack folder. The whole
				// pack then fails through the catch below and its folder is deleted.
				if (!isInsideFolder(packLocation, innerFile))
				{
					throw new IOException("Invalid entry in asset pack: " + entry.getName());
				}
				
				if (entry.isDirectory())
				{
					innerFile.mkdirs();
					continue;
				}
				
				// Each file entry is created fresh. Translated files go through
				// TranslateOutputStream with an id, and plain files go straight to disk.
				innerFile.createNewFile();
				FileOutputStream fileOut = null;
				
				if (translateFiles == true)
				{
					fileOut = new TranslateOutputStream
					(
						innerFile,
						AssetObfuscator.getId()
					);
				}
				else
				{
					fileOut = new FileOutputStream(innerFile);
				}
				
				BufferedOutputStream output = new BufferedOutputStream
				(
					fileOut,
					BUFFER_SIZE
				);
				
				int count;
				int tempCount = 0;
				
				// A ZipInputStream read returns -1 at the end of the current entry, not the end of
				// the stream, so this loop copies exactly one file; a failed read or write closes it.
				try
				{
					while ((count = fileIn.read(buffer)) != -1)
					{
						output.write(buffer, 0, count);
						
						currentSize += count;
					}
				}
				finally
				{
					output.close();
				}
				
				//get current total progress
				tempCount = (int) ((float) currentSize / totalExpectedSize * 100);
				
				//if the total progress has actually changed then publish progress
				if (tempCount != progressInt)
				{
					// Progress is checked only after a whole entry is written, and published only
					// when the whole-number percentage changes, to limit UI updates.
					progressInt = tempCount;
					progressMessager.progress = progressInt;
					
					publishProgress(progressMessager);
				}
			}
			
			// Forces the bar to 100 even if rounding or the expected size left it short.
			publishProgress(new MessageProgress(100));
			
			wasSuccessful = true;
		}
		catch (SocketException e)
		{
			Log.d(TAG, "Socket exception while downloading..");
			e.printStackTrace();
			
			// A failed pack's partial folder is removed, so a later run sees it as missing and
			// downloads it again.
			if (!assetPackToDownload.getName().equals("pre-installs"))
			{
				deleteRecursive(packLocation);
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "Error occurred during download");
			Log.d(TAG, e.toString());
			e.printStackTrace();
			
			if (!assetPackToDownload.getName().equals("pre-installs"))
			{
				deleteRecursive(packLocation);
			}
		}
		finally
		{
			if (fileIn != null)
			{
				try
				{
					fileIn.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// True only if every entry was read and written without an exception.
		return wasSuccessful;
	}
	
	/**
	 * Depth-first: children are deleted before their directory, because deleting a directory that
	 * still has entries fails.
	 */
	private void deleteRecursive(File fileOrDirectory)
	{
		if (fileOrDirectory.isDirectory())
		{
			for (File child : fileOrDirectory.listFiles())
			{
				deleteRecursive(child);
			}
		}
		
		fileOrDirectory.delete();
	}
	
	/**
	 * Canonical paths resolve "..", "." and links before the comparison. The separator in the
	 * prefix keeps a sibling like "/packs2" from matching "/packs".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException
	{
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
		
		// The folder itself counts as inside it.
		return filePath.equals(folderPath) || filePath.startsWith(prefix);
	}
	
	/**
	 * Saves the pack's density-specific manifest as manifest.xml in its folder, with caching
	 * disabled. Errors are only printed, so a pack can stay unpacked without a manifest and the
	 * run still succeeds.
	 */
	private void saveManifest(AssetPack assetPack)
	{
		HttpURLConnection conn = null;
		
		try
		{
			// Uses the same density choice as the default manifest, with the pack name as the
			// server folder.
			URL manifestURL = new URL(getAssetManifestURL(assetPack.getName()));
			
			conn = ((HttpURLConnection) manifestURL.openConnection());
			conn.setUseCaches(false);
			conn.connect();
			
			File packFolder = new File
			(
				AssetPackManager.getStorageFolder(),
				assetPack.getName()
			);
			
			BufferedInputStream input = new BufferedInputStream
			(
				conn.getInputStream(),
				8192
			);
			
			File manifestFile = new File(packFolder, "manifest.xml");
			manifestFile.createNewFile();
			
			FileOutputStream fileOut = new FileOutputStream(manifestFile);
			BufferedOutputStream output = new BufferedOutputStream(fileOut, 8192);
			
			byte[] data = new byte[8096];
			int count;
			
			try
			{
				while ((count = input.read(data)) != -1)
				{
					output.write(data, 0, count);
				}
			}
			finally
			{
				output.close();
			}
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Disconnecting also closes the connection's input stream.
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}
	
	/**
	 * Returns the pack list parsed from the default manifest. On any network or URL error it
	 * returns an empty list, which doInBackground treats as the server being down when no packs
	 * exist locally.
	 */
	private ArrayList<AssetPack> downloadDefaultManifest()
	{
		ArrayList<AssetPack> packs = new ArrayList<AssetPack>();
		
		publishProgress(new MessageProgress("Getting wardrobe..."));
		
		try
		{
			URL manifestURL = new URL(getAssetManifestURL("Default"));
			
			HttpURLConnection conn = ((HttpURLConnection) manifestURL.openConnection());
			conn.setUseCaches(false);
			conn.connect();
			
			AssetPackManager.parseManifest(conn.getInputStream(), packs);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return packs;
	}
	
	/**
	 * doInBackground runs off the UI thread, so the dialog and notification are built via
	 * runOnUiThread. Until that runs, dialog and notification stay null, which onProgressUpdate
	 * checks for.
	 */
	private void createProgressDialog()
	{
		activity.runOnUiThread
		(
			new Runnable()
			{
				public void run()
				{
					dialog = new ProgressDialog(activity);
					dialog.setMessage(activity.getString(R.string.dialog_download_progress_body));
					dialog.setIndeterminate(false);
					dialog.setMax(100);
					dialog.setTitle(R.string.dialog_download_progress_title);
					dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					// Not cancelable, so the user cannot dismiss it mid-download; only
					// notifyActivityTaskCompleted or notifyActivityTaskFailure closes it.
					dialog.setCancelable(false);
					dialog.getWindow().setGravity(Gravity.CENTER);
					
					dialog.show();
					
					// Create the notification
					Intent notificationIntent = new Intent(activity, SplashScreen.class);
					PendingIntent contentIntent = PendingIntent.getActivity
					(
						activity.getApplicationContext(),0,
						notificationIntent,0
					);
					
					notification = new Notification
					(
						android.R.drawable.stat_sys_download,
						activity.getString(R.string.notification_downloading),
						System.currentTimeMillis()
					);
					// Ongoing, so the user cannot swipe it away while the download runs.
					// sendCompleteNotification and sendFailedNotification cancel it.
					notification.flags |= Notification.FLAG_ONGOING_EVENT;
					
					notification.contentView = new RemoteViews
					(
						activity.getApplicationContext().getPackageName(),
						R.layout.download_progress
					);
					
					notification.contentIntent = contentIntent;
					notification.contentView.setImageViewResource(R.id.status_icon, R.drawable.icon);
					notification.contentView.setTextViewText
					(
						R.id.status_text,
						activity.getString
						(
							R.string.notification_downloading_body
						)
					);
					notification.contentView.setProgressBar
					(
						R.id.status_progress,
						100,
						0,
						false
					);
					
					notificationManager.notify(NOTIFICATION_DOWNLOAD_PROGRESS, notification);
				}
			}
		);
	}
	
	/**
	 * Removes any download notifications and shows a blocking alert. Its only button finishes the
	 * activity.
	 */
	private void showServerDownDialog()
	{
		activity.runOnUiThread
		(
			new Runnable()
			{
				public void run()
				{
					notificationManager.cancel(NOTIFICATION_DOWNLOAD_PROGRESS);
					notificationManager.cancel(NOTIFICATION_DOWNLOAD_COMPLETE);
					
					AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
					dialog.setTitle(R.string.dialog_server_down_title);
					dialog.setMessage(R.string.dialog_server_down_body)
					.setCancelable(false)
					.setPositiveButton
					(
						R.string.dialog_ok,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								activity.finish();
							}
						}
					);
					
					AlertDialog alert = dialog.create();
					alert.show();
				}
			}
		);
	}
	
	/**
	 * Shown before any download starts. Its only button finishes the activity.
	 */
	private void showNoSpaceDialog()
	{
		activity.runOnUiThread
		(
			new Runnable()
			{
				public void run()
				{
					AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
					dialog.setTitle(R.string.dialog_insufficient_space_title);
					dialog.setMessage(R.string.dialog_insufficient_space_body).setCancelable(false)
					.setPositiveButton
					(
						R.string.dialog_ok,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								activity.finish();
							}
						}
					);
					
					AlertDialog alert = dialog.create();
					alert.show();
				}
			}
		);
	}
	
	/**
	 * Sums uncompressed sizes as a double. The check is against the unpacked total, not the size
	 * of the zips.
	 */
	private double getRequiredSize(ArrayList<AssetPack> toCheck)
	{
		double result = 0;
		
		for (int i = 0; i < toCheck.size(); i++)
		{
			result += toCheck.get(i).getUncompressedSize();
		}
		
		return result;
	}
	
	@Override
	protected Boolean doInBackground(Void... params)
	{
		// Clears notifications left by an earlier run before starting.
		notificationManager.cancel(NOTIFICATION_DOWNLOAD_PROGRESS);
		notificationManager.cancel(NOTIFICATION_DOWNLOAD_COMPLETE);
		
		ArrayList<AssetPack> existingPacks = AssetPackManager.getExistingAssetPacks();
		//check to see if default has been downloaded
		if(existingPacks.size()<2){
			ArrayList<AssetPack> packsToDownload = downloadDefaultManifest();
			// Both lists empty means nothing is stored and nothing could be fetched. If packs
			// already exist but the manifest failed, the run continues and finds nothing to
			// download.
			if (existingPacks.size() > 0 || packsToDownload.size() > 0)
			{
				//remove all assetpacks that already exist from the ones to download

				packsToDownload.removeAll(existingPacks);
				
				if (packsToDownload.size() > 0)
				{
					// Space is checked for all missing packs together before any download begins.
					if (hasEnoughSpace(getRequiredSize(packsToDownload)))
					{
						createProgressDialog();
						
						for (int i = 0; i < packsToDownload.size(); i++)
						{
							AssetPack toDownload = packsToDownload.get(i);
							
							boolean result = downloadAssetPack(toDownload);
							
							// Stops at the first failed pack. Packs fetched before it stay on disk
							// and are not fetched again on the next run.
							if (!result)
							{
								return false;
							}
							
							if (!toDownload.getName().equalsIgnoreCase("pre-installs"))
							{
								saveManifest(toDownload);
							}
						}
						
						didDownloadSomething = true;
					}
					else
					{
						showNoSpaceDialog();
					
						return false;
					}
				}
			}
			else
			{
				showServerDownDialog();
				
				return false;
			}
			
		}
		
		
		
		// Runs on every successful path, whether or not anything was downloaded.
		AssetPackManager.loadResources();
		
		return true;
	}
	
	/**
	 * Left empty; the progress dialog is created from doInBackground, and only when there is
	 * something to download.
	 */
	@Override
	protected void onPreExecute()
	{
		
	}
	
	/**
	 * Uses external storage's available blocks times block size. Example: 1,000 blocks of 4,096
	 * bytes is 4,096,000 bytes, which fails a request for exactly 4,096,000, since the test is
	 * strict.
	 */
	public boolean hasEnoughSpace(double required)
	{
		boolean result = false;
		
		StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());
		
		double available = ((double) stats.getAvailableBlocks()) * stats.getBlockSize();
		
		if (available > required)
		{
			result = true;
		}
		
		return result;
	}
	
	public void sendCompleteNotification()
	{
		// The progress notification is removed even when no completion notice follows.
		notificationManager.cancel(NOTIFICATION_DOWNLOAD_PROGRESS);
		
		if (didDownloadSomething)
		{
			Intent notificationIntent = new Intent(activity.getApplicationContext(), SplashScreen.class);
			PendingIntent contentIntent = PendingIntent.getActivity
			(
				activity.getApplicationContext(),
				0,
				notificationIntent,
				0
			);
			
			notification = new Notification
			(
				android.R.drawable.stat_sys_download_done,
				activity.getString(R.string.notification_complete),
				System.currentTimeMillis()
			);
			
			notification.setLatestEventInfo
			(
				activity.getApplicationContext(),
				activity.getString(R.string.app_name),
				activity.getString(R.string.notification_complete_body),
				contentIntent
			);
			
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			notificationManager.notify(NOTIFICATION_DOWNLOAD_COMPLETE, notification);
		}
	}
	
	/**
	 * Posts under the completion id, so a failure notice replaces any earlier completion notice.
	 * The user can tap it to reopen SplashScreen.
	 */
	public void sendFailedNotification()
	{
		notificationManager.cancel(NOTIFICATION_DOWNLOAD_PROGRESS);
		
		Intent notificationIntent = new Intent(activity.getApplicationContext(), SplashScreen.class);
		PendingIntent contentIntent = PendingIntent.getActivity
		(
			activity.getApplicationContext(),
			0,
			notificationIntent,
			0
		);
		
		notification = new Notification
		(
			android.R.drawable.stat_sys_warning,
			activity.getString(R.string.notification_fail),
			System.currentTimeMillis()
		);
		
		notification.setLatestEventInfo
		(
			activity.getApplicationContext(),
			activity.getString(R.string.app_name),
			activity.getString(R.string.notification_fail_body),
			contentIntent
		);
		
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		notificationManager.notify(NOTIFICATION_DOWNLOAD_COMPLETE, notification);
	}
	
	@Override
	protected void onPostExecute(Boolean result)
	{
		// Set before notifying, so an activity attached later via setActivity also gets the
		// outcome: the completion callback, or the failure one.
		completed = true;
		succeeded = result;
		
		// Both branches first replace the progress notification, then close the dialog and call
		// the activity.
		if (result == true)
		{
			sendCompleteNotification();
			
			notifyActivityTaskCompleted();
		}
		else
		{
			sendFailedNotification();
			
			notifyActivityTaskFailure();
		}
	}
	
	//update the progress bar
	@Override
	public void onProgressUpdate(MessageProgress... values)
	{
		// A message updates the dialog text and the notification's status line. Each change
		// re-posts the notification under the same id, replacing the old one.
		if (values[0].message != null)
		{
			if (dialog != null)
			{
				dialog.setMessage(values[0].message);
			}
			
			if (notification != null)
			{
				notification.contentView.setTextViewText
				(
					R.id.status_text,
					values[0].message
				);
				
				notificationManager.notify(NOTIFICATION_DOWNLOAD_PROGRESS, notification);
			}
		}
		
		// A negative progress leaves both bars unchanged, so a message-only update does not reset
		// them.
		if (values[0].progress >= 0)
		{
			if (dialog != null)
			{
				dialog.setProgress(values[0].progress);
			}
			
			if (notification != null)
			{
				notification.contentView.setProgressBar
				(
					R.id.status_progress,
					100,
					values[0].progress,
					false
				);
				
				notificationManager.notify(NOTIFICATION_DOWNLOAD_PROGRESS, notification);
			}
		}
	}
}
