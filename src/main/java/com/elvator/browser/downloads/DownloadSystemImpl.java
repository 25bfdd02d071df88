package com.elvator.browser.downloads;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.elvator.browser.kc.R;

public class DownloadSystemImpl implements DownloadSystem {
	/** The notification channel of the download notifications. */
	static final String CHANNEL = "downloads";

	private final Context mContext;
	private final NotificationManager mNotificationManager;

	public DownloadSystemImpl(Context context) {
		mContext = context;
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void initialize() {
		if (Build.VERSION.SDK_INT >= 26) {
			mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL,
					mContext.getString(R.string.download_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void startThread(Thread thread) {
		thread.start();
	}

	@Override
	public void cancelNotification(long id) {
		mNotificationManager.cancel((int) id);
	}

	@Override
	public long currentTimeMillis() {
		return System.currentTimeMillis();
	}
}
