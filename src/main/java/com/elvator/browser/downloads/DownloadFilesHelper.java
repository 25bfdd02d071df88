package com.elvator.browser.downloads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.media.MediaScannerConnection;

import com.elvator.browser.provider.DownloadProviderContract;
import com.elvator.common.CallHelper;

public class DownloadFilesHelper {
	/**
	 * Hands a finished file to the media scanner and clears the row's scanned flag (set while a
	 * scan is due). CallHelper.context is the download service here.
	 */
	public static void scanFile(ContentResolver resolver, long id, String filename, String mediaType) {
		MediaScannerConnection.scanFile(CallHelper.context, new String[] { filename },
				new String[] { mediaType }, null);
		ContentValues values = new ContentValues();
		values.put("scanned", 0);
		resolver.update(ContentUris.withAppendedId(DownloadProviderContract.CONTENT_URI, id), values, null, null);
	}
}
