package com.elvator.browser.downloads;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class DownloadFiles {
	/** Opens the file for writing, making its folder first; throws when it cannot be written. */
	public static OutputStream createOutputStream(Context context, File file) throws FileNotFoundException {
		file.getParentFile().mkdirs();
		return new FileOutputStream(file);
	}
}
