package com.elvator.browser.downloads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the DOWNLOAD_WAKEUP alarm the service schedules and starts DownloadService. */
public class DownloadReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, DownloadService.class));
	}
}
