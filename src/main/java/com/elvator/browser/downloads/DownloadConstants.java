package com.elvator.browser.downloads;

/** Switches for the download service's log output. */
public class DownloadConstants {
	public static final boolean VERBOSE = false;
	public static final boolean DEBUG = false;
}
