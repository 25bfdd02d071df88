// Stand-in for the maker's cloud store: backups are kept as numbered zip files in a local folder
// (files/cloud/<type>/<id>.zip) that stands for the server.
package com.elvator.support.auth.syncv1;

import android.app.Activity;
import android.content.Context;

import com.elvator.support.Fusion;
import com.elvator.support.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Sync {

    public interface IRestoreHandler {
        /** Gets the downloaded zip; returns true when it has reported a problem itself. */
        boolean onDownload(File zip);
    }

    private static File store(Context context, SyncType type) {
        File dir = new File(context.getFilesDir(), "cloud" + File.separator + type.name());
        dir.mkdirs();
        return dir;
    }

    /** The stored backups of this type, newest first. */
    public static List<SyncFile> getFiles(Context context, SyncType type) {
        List<SyncFile> files = new ArrayList<SyncFile>();
        for (File file : store(context, type).listFiles()) {
            String date = DateFormat.getDateTimeInstance().format(new Date(file.lastModified()));
            files.add(new SyncFile(Integer.parseInt(file.getName().replace(".zip", "")),
                    context.getString(R.string.sync_backup_item, date)));
        }
        Collections.sort(files, (f1, f2) -> f2.getId() - f1.getId());
        return files;
    }

    public static void upload(Activity activity, String token, SyncType type, File zip) {
        List<SyncFile> files = getFiles(activity, type);
        int id = files.isEmpty() ? 1 : files.get(0).getId() + 1;
        try {
            Files.copy(zip.toPath(), new File(store(activity, type), id + ".zip").toPath());
            Fusion.syncTTS(activity.getString(R.string.sync_backup_done));
        } catch (IOException e) {
            Fusion.syncForceTTS(activity.getString(R.string.backup_failed_unab));
        }
    }

    public static void restore(Activity activity, String token, SyncType type, int id, IRestoreHandler handler) {
        if (!handler.onDownload(new File(store(activity, type), id + ".zip"))) {
            Fusion.syncTTS(activity.getString(R.string.sync_restored));
        }
    }
}
