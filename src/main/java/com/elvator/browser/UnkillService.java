/*
 * Runs in the foreground with an empty notification and asks the system to restart it with its
 * last intent if killed; getInstance returns null until onCreate runs, and shutDown stops the
 * service.
 */
package com.elvator.browser;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UnkillService extends Service {

	private static UnkillService instance = null;

	public static UnkillService getInstance() {
		return instance;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void shutDown() {
		stopSelf();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onCreate() {
		startForeground(1, new Notification());
		instance = this;
		super.onCreate();
	}

}
