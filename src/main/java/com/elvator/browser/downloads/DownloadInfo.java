package com.elvator.browser.downloads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.elvator.browser.provider.DownloadProviderContract;

/** The service's copy of one row of the downloads table. */
public class DownloadInfo {
	public long id;
	public String uri;
	public String filename;
	public String title;
	public String mediaType;
	public int status;
	public int visibility;
	public long totalBytes;
	public long currentBytes;
	/** Set while the finished file still waits for the media scanner. */
	public boolean scanned;

	private final Context context;
	private final DownloadSystem system;
	/** The transfer of this download while it runs. */
	volatile Thread transfer;

	private DownloadInfo(Context context, DownloadSystem system) {
		this.context = context;
		this.system = system;
	}

	Uri getRowUri() {
		return ContentUris.withAppendedId(DownloadProviderContract.CONTENT_URI, id);
	}

	/** Starts the transfer of a pending download unless one still runs. */
	public void startIfReady(long now) {
		if (status != DownloadProviderContract.STATUS_PENDING || transfer != null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("status", DownloadProviderContract.STATUS_RUNNING);
		values.put("bytes_so_far", 0);
		if (context.getContentResolver().update(getRowUri(), values, "status=?",
				new String[] { String.valueOf(DownloadProviderContract.STATUS_PENDING) }) == 0) {
			return;
		}
		status = DownloadProviderContract.STATUS_RUNNING;
		transfer = new DownloadThread(context, this);
		system.startThread(transfer);
	}

	/** Also while a stopped download's transfer still winds down, so no second one starts beside it. */
	public boolean isActive() {
		return transfer != null || status == DownloadProviderContract.STATUS_PENDING || status == DownloadProviderContract.STATUS_RUNNING;
	}

	/** 0 when the download is due to start now, -1 when nothing waits on time. */
	public long nextActionMillis(long now) {
		return status == DownloadProviderContract.STATUS_PENDING ? 0 : -1;
	}

	public void logVerboseInfo() {
		Log.v("DownloadManager", "download " + id + " " + uri + " -> " + filename + " status " + status);
	}

	/** Reads rows of the downloads table from a cursor. */
	public static class Updater {
		private final Cursor cursor;

		public Updater(ContentResolver resolver, Cursor cursor) {
			this.cursor = cursor;
		}

		public DownloadInfo newDownloadInfo(Context context, DownloadSystem system) {
			DownloadInfo info = new DownloadInfo(context, system);
			updateFromDatabase(info);
			return info;
		}

		public void updateFromDatabase(DownloadInfo info) {
			info.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			info.uri = cursor.getString(cursor.getColumnIndexOrThrow("uri"));
			info.filename = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
			info.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
			info.mediaType = cursor.getString(cursor.getColumnIndexOrThrow("media_type"));
			info.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
			info.visibility = cursor.getInt(cursor.getColumnIndexOrThrow("visibility"));
			info.totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow("total_size"));
			info.currentBytes = cursor.getLong(cursor.getColumnIndexOrThrow("bytes_so_far"));
			info.scanned = cursor.getInt(cursor.getColumnIndexOrThrow("scanned")) != 0;
		}
	}
}
