package com.elvator.browser.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.elvator.browser.kc.R;
import com.elvator.common.CallHelper;
import com.elvator.common.SpeechManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The download manager's view of the downloads table: queries giving the public columns, with the
 * status as the public flags 1 pending, 2 running, 4 paused, 8 successful, 16 failed, and the
 * operations on downloads.
 */
public class DownloadDao {
	// The status codes of the flags 1, 2, 4, 8 and 16; 16 stands for every code from 400 up.
	private static final int[] STATUS_CODES = { DownloadProviderContract.STATUS_PENDING,
			DownloadProviderContract.STATUS_RUNNING, DownloadProviderContract.STATUS_PAUSED,
			DownloadProviderContract.STATUS_SUCCESS, 400 };
	private static final String[] COLUMNS = { "_id", "title", "status", "reason", "total_size",
			"bytes_so_far", "media_type", "last_modified_timestamp", "local_uri", "uri" };

	private final ContentResolver mResolver;
	private final String mPackageName;
	private boolean mObserverEnabled;

	public DownloadDao(ContentResolver resolver, String packageName) {
		mResolver = resolver;
		mPackageName = packageName;
	}

	public static class Query {
		private boolean mIncludeAll;
		private String mPackage;
		private int mStatusFlags;
		private String mOrderBy = "lastmod DESC";

		/** Includes the downloads of every package, not only the caller's. */
		public void setIncludeAll(boolean includeAll) {
			mIncludeAll = includeAll;
		}

		/** direction 2 sorts newest (largest) first, 1 oldest first. */
		public void orderBy(String column, int direction) {
			mOrderBy = ("last_modified_timestamp".equals(column) ? "lastmod" : column)
					+ (direction == 2 ? " DESC" : " ASC");
		}

		public void setPackageFilter(String packageName) {
			mPackage = packageName;
		}

		public void setStatusFilter(int flags) {
			mStatusFlags = flags;
		}
	}

	public static class DownloadRequest {
		private final Uri mUri;
		private String mPath;
		private String mTitle;

		public DownloadRequest(Uri uri) {
			mUri = uri;
		}

		public void setDestinationDir(String dir, String name) {
			mPath = new File(dir, name).getAbsolutePath();
		}

		/** The engine fetches on any network, which is what the one caller asks: 3, mobile and Wi-Fi. */
		public void setAllowedNetworkTypes(int types) {
		}

		public void setTitle(String title) {
			mTitle = title;
		}
	}

	/** The folder downloads go to: the package's kept folder, else Download on the storage root. */
	public static String getDefaultDownloadPath(Context context, String packageName) {
		return SpeechManager.getInstance().resolvePath(packageName,
				CallHelper.getStorageDirectory(context).getAbsolutePath() + context.getString(R.string.download_1));
	}

	/** Adds a pending download of this package; DownloadService starts it. */
	public long enqueue(DownloadRequest request) {
		ContentValues values = new ContentValues();
		values.put("uri", request.mUri.toString());
		values.put("_data", request.mPath);
		values.put("title", request.mTitle);
		values.put("package", mPackageName);
		values.put("status", DownloadProviderContract.STATUS_PENDING);
		return ContentUris.parseId(mResolver.insert(DownloadProviderContract.CONTENT_URI, values));
	}

	/** Returned cursors are told of changes to the downloads when enabled. */
	public void setObserverEnabled(boolean enabled) {
		mObserverEnabled = enabled;
	}

	public Cursor queryDownloads(Query query) {
		List<String> args = new ArrayList<String>();
		String selection = selection(query.mIncludeAll ? query.mPackage
				: query.mPackage != null ? query.mPackage : mPackageName, query.mStatusFlags, args);
		Cursor raw = mResolver.query(DownloadProviderContract.CONTENT_URI, null, selection,
				args.toArray(new String[0]), query.mOrderBy);
		// The title shown is the file's name; the stored title heads the download's notification.
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		while (raw.moveToNext()) {
			int status = raw.getInt(raw.getColumnIndexOrThrow("status"));
			String path = raw.getString(raw.getColumnIndexOrThrow("_data"));
			cursor.addRow(new Object[] { raw.getLong(raw.getColumnIndexOrThrow("_id")),
					new File(path).getName(), publicStatus(status), status,
					raw.getLong(raw.getColumnIndexOrThrow("total_size")),
					raw.getLong(raw.getColumnIndexOrThrow("bytes_so_far")),
					raw.getString(raw.getColumnIndexOrThrow("media_type")),
					raw.getLong(raw.getColumnIndexOrThrow("lastmod")),
					Uri.fromFile(new File(path)).toString(),
					raw.getString(raw.getColumnIndexOrThrow("uri")) });
		}
		raw.close();
		if (mObserverEnabled) {
			cursor.setNotificationUri(mResolver, DownloadProviderContract.CONTENT_URI);
		}
		return cursor;
	}

	private static int publicStatus(int status) {
		switch (status) {
		case DownloadProviderContract.STATUS_PENDING:
			return 1;
		case DownloadProviderContract.STATUS_RUNNING:
			return 2;
		case DownloadProviderContract.STATUS_PAUSED:
			return 4;
		case DownloadProviderContract.STATUS_SUCCESS:
			return 8;
		}
		return 16;
	}

	/** Selection for the rows of a package (all when null) whose status is among the flags. */
	private static String selection(String packageName, int flags, List<String> args) {
		StringBuilder statuses = new StringBuilder();
		for (int i = 0; i < STATUS_CODES.length; i++) {
			if ((flags & (1 << i)) != 0) {
				statuses.append(statuses.length() > 0 ? " OR " : "").append(i == 4 ? "status>=?" : "status=?");
				args.add(String.valueOf(STATUS_CODES[i]));
			}
		}
		String selection = statuses.length() > 0 ? "(" + statuses + ")" : null;
		if (packageName != null) {
			args.add(packageName);
			selection = (selection == null ? "" : selection + " AND ") + "package=?";
		}
		return selection;
	}

	private void update(long id, ContentValues values, String selection, int status) {
		mResolver.update(ContentUris.withAppendedId(DownloadProviderContract.CONTENT_URI, id),
				values, selection, new String[] { String.valueOf(status) });
	}

	/** Pauses running or pending downloads; a running transfer stops. */
	public void pauseDownloads(long[] ids) {
		ContentValues values = new ContentValues();
		values.put("status", DownloadProviderContract.STATUS_PAUSED);
		for (long id : ids) {
			update(id, values, "status<?", DownloadProviderContract.STATUS_SUCCESS);
		}
	}

	public void resumeDownload(long id) {
		ContentValues values = new ContentValues();
		values.put("status", DownloadProviderContract.STATUS_PENDING);
		update(id, values, "status=?", DownloadProviderContract.STATUS_PAUSED);
	}

	/** Downloads finished downloads again from the start. */
	public void restartDownloads(long[] ids) {
		ContentValues values = new ContentValues();
		values.put("status", DownloadProviderContract.STATUS_PENDING);
		values.put("bytes_so_far", 0);
		values.put("total_size", -1);
		for (long id : ids) {
			update(id, values, "status>=?", DownloadProviderContract.STATUS_SUCCESS);
		}
	}

	public void deleteDownloads(long[] ids) {
		for (long id : ids) {
			mResolver.delete(ContentUris.withAppendedId(DownloadProviderContract.CONTENT_URI, id), null, null);
		}
	}

	private void delete(String packageName, int flags) {
		List<String> args = new ArrayList<String>();
		mResolver.delete(DownloadProviderContract.CONTENT_URI, selection(packageName, flags, args),
				args.toArray(new String[0]));
	}

	public void deleteRunning(String packageName) {
		delete(packageName, 7);
	}

	public void deleteFailed(String packageName) {
		delete(packageName, 16);
	}

	public void deleteSuccessful(String packageName) {
		delete(packageName, 8);
	}
}
