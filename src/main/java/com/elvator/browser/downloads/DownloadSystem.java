package com.elvator.browser.downloads;

/** What the download service needs from the system; DownloadSystemImpl is the real one. */
public interface DownloadSystem {
	void initialize();

	void startThread(Thread thread);

	void cancelNotification(long id);

	long currentTimeMillis();
}
