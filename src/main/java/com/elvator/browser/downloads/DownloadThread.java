package com.elvator.browser.downloads;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.elvator.browser.provider.DownloadProviderContract;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The transfer of one download: an HTTP GET of its uri into its file. Progress, the total size
 * and the final status go into the row while it is still running; once it is paused or deleted
 * the writes find no row and the transfer stops.
 */
class DownloadThread extends Thread {
	/** Progress is written after every so many bytes. */
	private static final long PROGRESS_STEP = 64 * 1024;
	private static final String[] RUNNING = { String.valueOf(DownloadProviderContract.STATUS_RUNNING) };

	private final Context context;
	private final DownloadInfo info;

	DownloadThread(Context context, DownloadInfo info) {
		super("Download " + info.id);
		this.context = context;
		this.info = info;
	}

	/** Writes the values into the row if it is still running; false when it is not. */
	private boolean write(ContentValues values) {
		ContentResolver resolver = context.getContentResolver();
		return resolver.update(info.getRowUri(), values, "status=?", RUNNING) > 0;
	}

	@Override
	public void run() {
		ContentValues values = transfer();
		if (values != null) {
			write(values);
		}
		info.transfer = null;
		// The service looks at the row again: it may have been resumed meanwhile, or the service may stop.
		context.getContentResolver().notifyChange(DownloadProviderContract.CONTENT_URI, null);
	}

	/** Fetches the file; gives the row's final values, or null once the row stopped running. */
	private ContentValues transfer() {
		ContentValues values = new ContentValues();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(info.uri).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				values.put("status", DownloadProviderContract.STATUS_FAILED);
				return values;
			}
			String type = connection.getContentType();
			values.put("media_type", type == null ? null : type.split(";")[0].trim());
			long length = connection.getContentLengthLong();
			values.put("total_size", length);
			if (!write(values)) {
				return null;
			}
			long bytes = 0;
			long written = 0;
			try (InputStream in = connection.getInputStream();
					OutputStream out = DownloadFiles.createOutputStream(context, new File(info.filename))) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					bytes += count;
					if (bytes - written >= PROGRESS_STEP) {
						written = bytes;
						values.clear();
						values.put("bytes_so_far", bytes);
						if (!write(values)) {
							return null;
						}
					}
				}
			}
			if (length >= 0 && bytes != length) {
				throw new IOException("connection closed after " + bytes + " of " + length + " bytes");
			}
			values.clear();
			values.put("status", DownloadProviderContract.STATUS_SUCCESS);
			values.put("bytes_so_far", bytes);
			values.put("total_size", bytes);
			values.put("scanned", 1);
		} catch (IOException e) {
			values.put("status", DownloadProviderContract.STATUS_FAILED);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return values;
	}
}
