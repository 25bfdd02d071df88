/*
 * Keeps an in-memory map of DownloadInfo objects in step with the downloads provider and drives
 * their execution. onCreate, onStartCommand and the content observer all call scheduleUpdate,
 * which sets updatePending and starts an UpdateThread if none is running. The thread trims old
 * rows and deletes unreferenced cache files. It then repeats passes that read every provider row,
 * create or update its DownloadInfo, drop entries whose rows are gone and refresh notifications.
 * When nothing is pending it stops the service unless a download still needs it, and sets an alarm
 * for the earliest retry.
 */
package com.elvator.browser.downloads;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.elvator.browser.provider.DownloadProviderContract;
import com.elvator.common.SpeechManager;
import com.elvator.common.CallHelper;

import remote.service.api.IRemoteService;
import support.lib.option.IDownloadOptionService;
import support.lib.option.ISystemOptionService;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Service that keeps the downloads in the database in sync with the running
 * downloads and schedules updates when the content of the provider changes.
 */
public class DownloadService extends Service {

	/**
	 * Guarded by the service monitor; it is non-null only while an update thread runs, which keeps
	 * at most one such thread alive.
	 */
	UpdateThread updateThread;
	/** Indicates that a change has been detected */
	private boolean updatePending;
	/**
	 * Created in onCreate only when not already set; it supplies the clock, thread start and
	 * notification cancellation.
	 */
	DownloadSystem downloadSystem;
	/** Notifier updated with the current downloads */
	private DownloadNotifier notifier;

	/**
	 * This is the map between database ID and the DownloadInfo structure for
	 * that download.
	 */
	private Map<Long, DownloadInfo> downloads = new HashMap<Long, DownloadInfo>();

	/**
	 * The service intents used to connect to the option service
	 */
	public static final Intent systemOptionIntent = new Intent(
			"com.elvator.download.SystemOptionService");

	/**
	 * Both option intents are static; onCreate sets their target package only when an option
	 * service resolves.
	 */
	public static final Intent downloadOptionIntent = new Intent(
			"com.elvator.SystemOptionService.fordownload");

	/**
	 * The system option service
	 */
	private static ISystemOptionService systemOptionService;

	/**
	 * The download option service
	 */
	private static IDownloadOptionService downloadOptionService;

	/**
	 * Set and cleared by commonServiceConnection, and each change is passed to SpeechManager.
	 */
	public static IRemoteService commonService = null;

	public static ServiceConnection commonServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			commonService = IRemoteService.Stub.asInterface(service);
			SpeechManager.getInstance().onRemoteServiceChanged(commonService,
					CallHelper.serviceKey, commonServiceConnection);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			commonService = null;
			SpeechManager.getInstance().onRemoteServiceChanged(commonService,
					CallHelper.serviceKey, commonServiceConnection);
		}
	};
	/**
	 * The system option service connection
	 */
	private static final ServiceConnection systemOptionConnection = new ServiceConnection() {

		// These binders are static, so they outlive a single service instance; onDestroy unbinds
		// only while they are non-null.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			systemOptionService = ISystemOptionService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			systemOptionService = null;
		}
	};

	/**
	 * The download option service connection( to get the download option service)
	 */
	private static final ServiceConnection downloadOptionConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			downloadOptionService = IDownloadOptionService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			downloadOptionService = null;
		}
	};

	/**
	 * Receives notifications when the content of the database changes
	 */
	private DownloadObserver downloadObserver;

	/*
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent i) {
		// The service can only be started, never bound.
		throw new UnsupportedOperationException(
				"Cannot bind to Download Manager Service");
	}

	/*
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		if (DownloadConstants.VERBOSE) {
			Log.v("DownloadManager", "Service onCreate");
		}
		// Must be set before binding, because the connection callbacks pass CallHelper.serviceKey on.
		CallHelper.context = this;
		CallHelper.prepare(this);
		SpeechManager.getInstance();
		SpeechManager.bind(this, commonServiceConnection);
		// Binding happens only when the package manager resolves at least one of the option
		// intents.
		if (isOptionServiceAvailable(this)) {
			downloadOptionIntent.setPackage("com.elvator.dmoption");
			systemOptionIntent.setPackage("com.elvator.dmoption");

			// bind to download option service
			bindService(downloadOptionIntent, downloadOptionConnection,
					Context.BIND_AUTO_CREATE);

			// bind to system optionService
			bindService(systemOptionIntent, systemOptionConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (downloadSystem == null)
			downloadSystem = new DownloadSystemImpl(this);

		downloadObserver = new DownloadObserver();
		// Registered with descendant notifications, so a change to any single download's URI also
		// schedules an update.
		getContentResolver().registerContentObserver(
				DownloadProviderContract.CONTENT_URI, true,
				downloadObserver);

		notifier = new DownloadNotifier(this, downloadSystem);

		downloadSystem.initialize();

		// The first pass starts only after the notifier exists and the download system is
		// initialized, because the thread uses both.
		scheduleUpdate();
	}

	/*
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(downloadObserver);

		if (DownloadConstants.VERBOSE) {
			Log.v("DownloadManager", "Service onDestroy");
		}

		// Unbind failures, such as for a connection that was never bound, are ignored so shutdown
		// continues.
		try{
			unbindService(commonServiceConnection);
		}catch(Exception e)
		{
			
		}
		
		try {
			// unbind the option services
			if (systemOptionService != null)
				unbindService(systemOptionConnection);
			if (downloadOptionService != null)
				unbindService(downloadOptionConnection);
		} catch (Exception e) {

		}

		super.onDestroy();
	}

	/*
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start request triggers another update pass; the base class's return value is kept.
		int i = super.onStartCommand(intent, flags, startId);

		if (DownloadConstants.VERBOSE) {
			Log.v("DownloadManager", "Service onStart");
		}

		scheduleUpdate();

		return i;
	}

	/**
	 * The updater reads the cursor's current row. The new object enters the map before
	 * startIfReady, so later passes update it instead of creating it again.
	 */
	private DownloadInfo createDownload(DownloadInfo.Updater info, long now) {
		DownloadInfo download = info.newDownloadInfo(this, downloadSystem);
		downloads.put(download.id, download);
		if (DownloadConstants.VERBOSE) {
			download.logVerboseInfo();
		}
		download.startIfReady(now);
		return download;
	}

	private void deleteDownload(long id) {
		// A running row is switched to 490 before cleanup. Its file is deleted unless it
		// succeeded or totalBytes is 0.
		DownloadInfo download = downloads.get(id);
		if (download.status == DownloadProviderContract.STATUS_RUNNING) {
			download.status = 490;
		}
		if (download.status != DownloadProviderContract.STATUS_SUCCESS
				&& download.totalBytes != 0) {
			if (download.filename != null) {
				File file = new File(download.filename);
				file.delete();
			}
		}
		// Whatever the status, the notification is cancelled and the entry leaves the map.
		downloadSystem.cancelNotification(download.id);
		downloads.remove(download.id);
	}

	private void updateDownload(DownloadInfo.Updater updater,
			DownloadInfo download, long now) {
		// The old visibility and status are captured before the row is reread, so transitions can
		// be detected.
		int oldVisibility = download.visibility;
		int oldStatus = download.status;

		updater.updateFromDatabase(download);

		// A notification is cancelled when a completed download stops using visibility 1, or when
		// its status has just become completed.
		final boolean lostVisibility = oldVisibility == 1
				&& download.visibility != 1
				&& DownloadProviderContract.isStatusCompleted(download.status);
		final boolean lostBecauseSuccess = !DownloadProviderContract.isStatusCompleted(oldStatus)
				&& DownloadProviderContract.isStatusCompleted(download.status);
		if (lostVisibility || lostBecauseSuccess) {
			downloadSystem.cancelNotification(download.id);
		}

		// startIfReady runs on every pass, so a download that was not ready is reconsidered each
		// time.
		download.startIfReady(now);
	}

	/**
	 * Check whether there is a valid option service or not.
	 * 
	 * @param context
	 */
	public static boolean isOptionServiceAvailable(Context context) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> systemOptionServiceDetail = pm
				.queryIntentServices(systemOptionIntent, 1);
		List<ResolveInfo> downloadOptionServiceDetail = pm
				.queryIntentServices(downloadOptionIntent, 1);
		// Returns true if either option intent resolves to a service.
		if (systemOptionServiceDetail.isEmpty()
				&& downloadOptionServiceDetail.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * @return the downloadOptionService
	 */
	public static IDownloadOptionService getDownloadOptionService() {
		return downloadOptionService;
	}

	/**
	 * @return the systemOptionService
	 */
	public static ISystemOptionService getSystemOptionService() {
		return systemOptionService;
	}

	/**
	 * Test whether the option service is bound successfully or not.
	 */
	public static boolean isOptionServiceBound() {
		// True when either binder is connected, not necessarily both.
		if (systemOptionService != null || downloadOptionService != null) {
			return true;
		}

		return false;
	}

	/**
	 * Removes files that may have been left behind in the cache directory
	 */
	private void removeOrphanFiles() {
		File[] orphanFiles = Environment.getDownloadCacheDirectory().listFiles();

		if (orphanFiles == null) {
			return;
		}
		// Candidates are every entry of the download cache directory except lost+found and
		// recovery.
		HashSet<String> orphanFilePaths = new HashSet<String>();
		for (int i = 0; i < orphanFiles.length; i++) {
			if (orphanFiles[i].getName().equals("lost+found")
					|| orphanFiles[i].getName().equalsIgnoreCase("recovery")) {
				continue;
			}
			orphanFilePaths.add(orphanFiles[i].getPath());
		}
		// Any path stored in a row's _data column is spared and the rest are deleted; if the query
		// yields no cursor, no candidate is spared.
		Cursor cursor = getContentResolver().query(
				DownloadProviderContract.CONTENT_URI,
				new String[] { "_data" }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					orphanFilePaths.remove(cursor.getString(0));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		Iterator<String> iterator = orphanFilePaths.iterator();
		while (iterator.hasNext()) {
			String filename = iterator.next();
			new File(filename).delete();
		}
	}

	/**
	 * Drops old rows from the database to prevent it from growing too large
	 */
	private void trimDatabase() {
		// Rows matching the status filter come back oldest lastmod first.
		Cursor cursor = getContentResolver().query(
				DownloadProviderContract.CONTENT_URI,
				new String[] { "_id" }, "status >= '200'", null,
				"lastmod");
		if (cursor == null) {
			// This isn't good - if we can't do basic queries in our database,
			// nothing's gonna work
			Log.e("DownloadManager", "null cursor in trimDatabase");
			return;
		}
		if (cursor.moveToFirst()) {
			// Only rows beyond the newest 1000 are deleted, oldest first. Example: 1003 rows give
			// numDelete 3, so the first three rows are deleted and the loop stops at 0.
			int numDelete = cursor.getCount()
					- 1000;
			int columnId = cursor
					.getColumnIndexOrThrow("_id");
			while (numDelete > 0) {
				Uri downloadUri = ContentUris.withAppendedId(
						DownloadProviderContract.CONTENT_URI,
						cursor.getLong(columnId));
				getContentResolver().delete(downloadUri, null, null);
				if (!cursor.moveToNext()) {
					break;
				}
				numDelete--;
			}
		}
		cursor.close();
	}

	/*
	 * Sets the flag to perform an update
	 */

	private void scheduleUpdate() {
		// The flag is set under the same lock the thread uses to check it and to clear
		// updateThread. A change is therefore either seen by the running loop or starts a new
		// thread, and is never lost.
		synchronized (this) {
			updatePending = true;
			if (updateThread == null) {
				updateThread = new UpdateThread();
				downloadSystem.startThread(updateThread);
			}
		}
	}

	/** Thread that updates the downloads DB */
	private class UpdateThread extends Thread {

		public UpdateThread() {
			super("Download Service");
		}

		/*
		 * Updates the database and triggers any additionally necessary action.
		 */
		@Override
		public void run() {
			// When an option service is installed, the thread waits up to four times 500 ms for
			// the system option binder, then proceeds with or without it; otherwise it proceeds at
			// once.
			int count = 4;

			while (count > 0) {
				if (isOptionServiceAvailable(DownloadService.this)) {
					if (systemOptionService != null) {
						break;
					}
				} else {
					break;
				}

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count--;
			}

			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

			// drop old rows from the database
			trimDatabase();
			// manage files
			removeOrphanFiles();

			long nextRetry = Long.MAX_VALUE;
			// Keeps the service running after this pass
			boolean keepRunning = false;
			// Each pass clears updatePending at its start, so a change arriving mid-pass causes
			// one more pass; the thread exits only when a check finds nothing pending.
			for (;;) {
				synchronized (DownloadService.this) {
					if (updateThread != this) {
						throw new IllegalStateException(
								"multiple UpdateThreads in DownloadService");
					}

					if (!updatePending) {
						updateThread = null;
						// keepRunning and nextRetry come from the last completed pass.
						if (!keepRunning) {
							stopSelf();
						}

						if (nextRetry != Long.MAX_VALUE) {
							scheduleRetry(nextRetry);
						}
						return;
					}

					updatePending = false;
				}

				long now = downloadSystem.currentTimeMillis();
				// Starts with every known id; each row read removes its own, leaving the ids whose
				// rows were deleted.
				Set<Long> idsNoLongerInDatabase = new HashSet<Long>(
						downloads.keySet());

				Cursor cursor = getContentResolver().query(
						DownloadProviderContract.CONTENT_URI,
						null, null, null, null);

				// Without a cursor the pass counts as idle, so the next check stops the service
				// unless another change is pending.
				if (cursor == null) {
					nextRetry = Long.MAX_VALUE;
					keepRunning = false;
					continue;
				}

				try {

					DownloadInfo.Updater updater = new DownloadInfo.Updater(
							getContentResolver(), cursor);

					int idColumn = cursor
							.getColumnIndexOrThrow("_id");
					nextRetry = Long.MAX_VALUE;
					keepRunning = false;
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						long id = cursor.getLong(idColumn);
						idsNoLongerInDatabase.remove(id);

						DownloadInfo download = downloads.get(id);
						if (download != null) {
							updateDownload(updater, download, now);
						} else {
							download = createDownload(updater, now);
						}

						if (download.isActive()) {
							keepRunning = true;
						}
						// A result of 0 means an action is due now and keeps the service alive;
						// positive results compete for the earliest retry, and negative ones are
						// ignored. Example: results 30000 and 5000 leave nextRetry at 5000.
						final long next = download.nextActionMillis(now);

						if (next == 0) {
							keepRunning = true;
						} else if (next > 0 && next < nextRetry) {
							nextRetry = next;
						}
					}
				} finally {
					cursor.close();
				}

				for (Long id : idsNoLongerInDatabase) {
					deleteDownload(id);
				}

				// Any download with its scanned flag set keeps the service running, and each such
				// download is passed to scanFile after the notifier update.
				boolean isAllScanned = true;
				for (DownloadInfo download : downloads.values()) {
					if (download.scanned) {
						isAllScanned = false;
						break;
					}
				}

				if (!isAllScanned) {
					keepRunning = true;
				}

				// The notifier sees the map after removals, so deleted downloads are not shown.
				notifier.updateWith(downloads.values());
				for (DownloadInfo download : downloads.values()) {
					if (download.scanned) {
						DownloadFilesHelper
								.scanFile(getContentResolver(), download.id, download.filename,
										download.mediaType);
					}
				}
			}
		}

		/** Schedule the next update at the given interval */
		private void scheduleRetry(long nextRetry) {
			// nextRetry is a delay in milliseconds added to the download system's clock; the alarm
			// wakes the device and sends a one-shot broadcast to DownloadReceiver.
			AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

			if (alarms == null) {
				Log.e("DownloadManager",
						"couldn't get alarm manager");
				return;
			}

			if (DownloadConstants.DEBUG) {
				Log.v("DownloadManager",
						"scheduling retry in " + nextRetry + "ms");
			}

			Intent intent = new Intent("android.intent.action.DOWNLOAD_WAKEUP");
			intent.setClassName(getPackageName(),
					DownloadReceiver.class.getName());
			alarms.set(
					AlarmManager.RTC_WAKEUP,
					downloadSystem.currentTimeMillis() + nextRetry,
					PendingIntent.getBroadcast(
							DownloadService.this, 0, intent,
							PendingIntent.FLAG_ONE_SHOT));
		}
	}

	/**
	 * Receives notifications when the data in the content provider changes
	 */
	private class DownloadObserver extends ContentObserver {
		public DownloadObserver() {
			// The Handler binds to the looper of the thread that builds the observer, which is
			// onCreate's thread, so onChange runs there.
			super(new Handler());
		}

		/*
		 * @see android.database.ContentObserver#onChange(boolean)
		 */
		@Override
		public void onChange(boolean selfChange) {
			if (DownloadConstants.VERBOSE) {
				Log.v("DownloadManager",
						"Service ContentObserver received notification");
			}
			// Only the flag is set here; the pass itself runs on the update thread.
			scheduleUpdate();
		}

	}

}
