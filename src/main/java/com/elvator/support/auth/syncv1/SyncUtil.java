package com.elvator.support.auth.syncv1;

import android.content.Context;

import java.io.File;

public class SyncUtil {

    /** The cache folder named name, emptied, for one backup or restore to work in. */
    public static File syncDir(Context context, String name) {
        File dir = new File(context.getCacheDir(), name);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.mkdirs();
        return dir;
    }
}
