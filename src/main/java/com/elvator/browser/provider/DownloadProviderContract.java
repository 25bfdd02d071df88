package com.elvator.browser.provider;

import android.net.Uri;

/**
 * The downloads table behind CONTENT_URI (single rows at CONTENT_URI/<id>) and its status codes:
 * 190 pending, 192 running, 193 paused, 200 success, 400 and up failed (490 cancelled).
 */
public final class DownloadProviderContract {
	public static final Uri CONTENT_URI = Uri.parse("content://com.elvator.browser.downloads/my_downloads");

	public static final int STATUS_PENDING = 190;
	public static final int STATUS_RUNNING = 192;
	public static final int STATUS_PAUSED = 193;
	public static final int STATUS_SUCCESS = 200;
	public static final int STATUS_FAILED = 491;

	/** True once a download has finished, well or not. */
	public static boolean isStatusCompleted(int status) {
		return status >= 200;
	}
}
