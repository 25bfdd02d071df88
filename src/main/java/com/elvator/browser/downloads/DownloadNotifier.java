/*
 * Turns the service's downloads into notifications keyed by each download's id cast to int. A
 * running download gets an ongoing notification with its title, file name and percent progress,
 * and any other status has its notification cancelled.
 */
package com.elvator.browser.downloads;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.elvator.browser.provider.DownloadProviderContract;

import java.io.File;
import java.util.Collection;

/** Shows a notification with its progress for each running download and removes the others. */
public class DownloadNotifier {
	private final Context context;
	private final NotificationManager notificationManager;

	public DownloadNotifier(Context context, DownloadSystem system) {
		this.context = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void updateWith(Collection<DownloadInfo> downloads) {
		for (DownloadInfo download : downloads) {
			if (download.status != DownloadProviderContract.STATUS_RUNNING) {
				notificationManager.cancel((int) download.id);
				continue;
			}
			Notification.Builder builder = new Notification.Builder(context);
			// Percent is currentBytes*100/totalBytes, so 300 of 1200 bytes gives 25; with an
			// unknown size (totalBytes -1 or 0) the bar is indeterminate at 0.
			builder.setSmallIcon(android.R.drawable.stat_sys_download)
					.setContentTitle(download.title)
					.setContentText(new File(download.filename).getName())
					.setOngoing(true)
					.setProgress(100, download.totalBytes > 0 ? (int) (download.currentBytes * 100 / download.totalBytes) : 0,
							download.totalBytes <= 0);
			notificationManager.notify((int) download.id, builder.build());
		}
	}
}
