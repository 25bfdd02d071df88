/*
 * Serves the downloads table through two kinds of path: CONTENT_URI for the whole table and
 * CONTENT_URI/<id> for one row. rowSelection and rowArgs add the id condition and its argument
 * together, so placeholders and arguments stay in step. Inserts and updates stamp lastmod with the
 * current time. Update and delete report a change only when at least one row was hit, and
 * DownloadThread relies on this: a conditional write that finds no running row returns 0 and
 * triggers nothing.
 */
package com.elvator.browser.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.elvator.browser.downloads.DownloadService;

/**
 * Keeps the downloads in one SQLite table. Every write notifies CONTENT_URI and starts
 * DownloadService, which acts on the change.
 */
public class DownloadProvider extends ContentProvider {
	static final String TABLE = "downloads";

	private SQLiteOpenHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		mOpenHelper = new SQLiteOpenHelper(getContext(), "downloads.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// total_size defaults to -1 for an unknown size and scanned defaults to 0; status
				// has no default, so callers must put it, as DownloadDao.enqueue does with
				// pending.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " uri TEXT, _data TEXT, title TEXT, media_type TEXT, package TEXT,"
						+ " status INTEGER, visibility INTEGER DEFAULT 0,"
						+ " total_size INTEGER DEFAULT -1, bytes_so_far INTEGER DEFAULT 0,"
						+ " scanned INTEGER DEFAULT 0, lastmod INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** Narrows the selection to the row a CONTENT_URI/<id> names. */
	private static String rowSelection(Uri uri, String selection) {
		// A path with two segments, such as my_downloads/5, names a single row; the table path
		// alone has one segment.
		if (uri.getPathSegments().size() < 2) {
			return selection;
		}
		return selection == null ? "_id=?" : "(" + selection + ") AND _id=?";
	}

	/** The selection arguments, with the row's id last where rowSelection added it. */
	private static String[] rowArgs(Uri uri, String[] selectionArgs) {
		if (uri.getPathSegments().size() < 2) {
			return selectionArgs;
		}
		// Example: selection status=? with args {192} on CONTENT_URI/5 gives {"192","5"}, matching
		// '(status=?) AND _id=?'.
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 0, n);
		}
		args[n] = String.valueOf(ContentUris.parseId(uri));
		return args;
	}

	private void changed() {
		Context context = getContext();
		context.getContentResolver().notifyChange(DownloadProviderContract.CONTENT_URI, null);
		context.startService(new Intent(context, DownloadService.class));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return mOpenHelper.getReadableDatabase().query(TABLE, projection,
				rowSelection(uri, selection), rowArgs(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The caller's values map is changed in place to carry the stamp.
		values.put("lastmod", System.currentTimeMillis());
		long id = mOpenHelper.getWritableDatabase().insert(TABLE, null, values);
		changed();
		return ContentUris.withAppendedId(DownloadProviderContract.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		values.put("lastmod", System.currentTimeMillis());
		int count = mOpenHelper.getWritableDatabase().update(TABLE, values,
				rowSelection(uri, selection), rowArgs(uri, selectionArgs));
		// A miss, such as a pause on a row that has already finished, starts no service.
		if (count > 0) {
			changed();
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().delete(TABLE, rowSelection(uri, selection),
				rowArgs(uri, selectionArgs));
		if (count > 0) {
			changed();
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
