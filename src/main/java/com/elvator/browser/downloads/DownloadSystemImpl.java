/*
 * Carries out DownloadSystem on the device: threads start at once, notifications are cancelled by
 * id and time is the wall clock.
 */
package com.elvator.browser.downloads;

import android.app.NotificationManager;
import android.content.Context;

public class DownloadSystemImpl implements DownloadSystem {
	private final NotificationManager mNotificationManager;

	public DownloadSystemImpl(Context context) {
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Nothing to prepare: below target SDK 26 notifications need no channel. */
	@Override
	public void initialize() {
	}

	@Override
	public void startThread(Thread thread) {
		thread.start();
	}

	/**
	 * The int cast matches the ids DownloadNotifier posts under, so this removes that download's
	 * notification.
	 */
	@Override
	public void cancelNotification(long id) {
		mNotificationManager.cancel((int) id);
	}

	@Override
	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}
}
