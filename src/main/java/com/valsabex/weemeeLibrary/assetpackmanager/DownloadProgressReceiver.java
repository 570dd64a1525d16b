/*
 * Turns pack-download broadcasts into a single status notification: a progress bar for the
 * in-progress action, a done notice for the complete action, and an error notice for any other
 * action. All three share one tag and id, so each broadcast replaces the previous notification,
 * and tapping any of them opens SplashScreen.
 */
package com.valsabex.weemeeLibrary.assetpackmanager;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.valsabex.weemeeLibrary.activity.SplashScreen;

public class DownloadProgressReceiver extends BroadcastReceiver {
	/**
	 * Used together with the tag "packDownload" in notify; that pair identifies the one
	 * notification every update replaces.
	 */
	public static final int NOTIF_DOWNLOAD_PROGRESS = 462;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onReceive(Context context, Intent intent) {
		Notification notif;
		int progress;
		
		final NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Open the splash screen when the notification is tapped
		Intent notificationIntent = new Intent(context, SplashScreen.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With request code 0 and no flags, an existing matching PendingIntent is reused
		// unchanged.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		// The action is compared ignoring case.
		if (intent.getAction().equalsIgnoreCase("com.valsabex.action.PACK_DOWNLOAD_IN_PROGRESS")){
			// A missing "progress" extra reads as 0. The value fills the text as a percentage and
			// a determinate bar with maximum 100.
			progress = intent.getExtras().getInt("progress");
			notif = new NotificationCompat.Builder(context)
				.setContentTitle("Downloading WeeMee closet")
				.setContentText(progress+"%")
				.setContentIntent(pIntent)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setProgress(100, progress, false)
				.setAutoCancel(true)
				.build();
		
		} else if (intent.getAction().equalsIgnoreCase("com.valsabex.action.PACK_DOWNLOAD_COMPLETE")){
			
			notif = new NotificationCompat.Builder(context)
					.setContentTitle("WeeMee Closet Downloaded")
					.setContentIntent(pIntent)
					.setAutoCancel(true)
					.setSmallIcon(android.R.drawable.stat_sys_download_done)
					.build();

		} else {
			
			notif = new NotificationCompat.Builder(context)
					.setContentTitle("WeeMee Error")
					.setContentText("Your closet couldn't download. Try again.")
					.setContentIntent(pIntent)
					.setAutoCancel(true)
					.setSmallIcon(android.R.drawable.stat_sys_warning)
					.build();
			
		}
		
		mNotificationManager.notify("packDownload", NOTIF_DOWNLOAD_PROGRESS, notif);

	}

}
