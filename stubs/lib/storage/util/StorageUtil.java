// Stand-in for the storage library's helper: the roots of the device's storage volumes.
package lib.storage.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StorageUtil {
	/**
	 * The root folders of the mounted storage volumes, the primary one first; null when there are
	 * none. Both callers pass false for includeUnmounted, the only case written.
	 */
	public static String[] getStoragePaths(Context context, boolean includeUnmounted) {
		List<String> paths = new ArrayList<String>();
		File primary = Environment.getExternalStorageDirectory();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			paths.add(primary.getAbsolutePath());
		}
		// A volume's app folder is <root>/Android/data/<package>/files.
		for (File dir : context.getExternalFilesDirs(null)) {
			int end = dir == null ? -1 : dir.getAbsolutePath().indexOf("/Android/data/");
			if (end > 0) {
				File root = new File(dir.getAbsolutePath().substring(0, end));
				if (!root.equals(primary) && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(root))) {
					paths.add(root.getAbsolutePath());
				}
			}
		}
		return paths.isEmpty() ? null : paths.toArray(new String[0]);
	}
}
