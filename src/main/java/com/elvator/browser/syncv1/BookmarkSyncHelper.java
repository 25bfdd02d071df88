/*
 * Backs up the browser's bookmarks to the cloud sync service and restores them from a downloaded
 * archive. On backup, a background task reads every bookmark row into a list, writes it as JSON
 * into the "browsersync" cache directory and zips that directory's files into browser.zip. The
 * success callback then checks the zip's size and the network type before handing the zip to
 * Sync.upload. On restore, Sync.restore supplies a zip, which is unpacked into the same cache
 * directory; the first file is parsed and its bookmarks are saved in ascending id order. Both
 * paths report outcomes as spoken messages or a toast.
 */
package com.elvator.browser.syncv1;

import android.app.Activity;
import android.database.Cursor;
import android.net.ConnectivityManager;

import json.core.util.JsonUtil;

import com.elvator.browser.BookmarkManager;
import com.elvator.browser.bean.BookmarkItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.R;
import com.elvator.support.Zip;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.auth.syncv1.Sync;
import com.elvator.support.auth.syncv1.SyncType;
import com.elvator.support.auth.syncv1.SyncUtil;
import com.elvator.support.file.FileUtil;
import com.elvator.support.text.Formatter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BookmarkSyncHelper {

    // 3 MB
    private static final long MAX_FILE_SIZE = 3145728L;

    /**
     * The cache directory, zip file and bookmark list are final locals so the background step and
     * the callbacks share them. The list is new on each call, and the token is passed unchanged to
     * Sync.upload.
     */
    public static void backupBrowserData(final Activity activity, final String token) {
        final File cacheDir = SyncUtil.syncDir(activity, "browsersync");
        final File zipFile = new File(activity.getFilesDir() + File.separator + "browser.zip");
        final BookmarkManager bookmarkManager = new BookmarkManager(activity);
        final List<BookmarkItem> bookmarkItems = new ArrayList<BookmarkItem>();
        AsyncTaskDialog.open(activity, activity.getString(R.string.app_name), activity.getString(com.elvator.browser.kc.R.string.data_ready_to_sync), new DefaultAsyncTask() {

            @Override
            public Integer doInBackground(AsyncTaskDialog atd) {
                // 检查网络
                int networkType = Fusion.getNetworkType(activity);
                // A negative type means there is no connection. The -3 code makes onFail speak the
                // no-network message, and nothing is read or written.
                if (networkType < 0) {
                    return -3;
                }
                Cursor cursor = bookmarkManager.queryBookmarks();
                // The do-while body runs before its first check, so the count test keeps
                // moveToFirst and getLong off an empty or null cursor.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        long id = cursor.getLong(cursor.getColumnIndex("url_id"));
                        String title = cursor.getString(cursor.getColumnIndex("url_title"));
                        String url = cursor.getString(cursor.getColumnIndex("url_urlStr"));
                        bookmarkItems.add(new BookmarkItem(id, title, url));
                        cursor.moveToNext();
                    } while (!cursor.isAfterLast());
                }
                if (cursor != null) {
                    cursor.close();
                }
                // No bookmarks gives -2, which onFail turns into the "no data to sync" message; no
                // file is written.
                if (Fusion.isEmpty(bookmarkItems)) {
                    return -2;
                }
                // The zip takes every file listFiles returns from the cache directory, not only
                // browser.txt. Anything else left there, such as files unpacked by a restore, is
                // archived too.
                FileUtil.writeContent(cacheDir.getAbsolutePath() + File.separator + "browser.txt",
                        JsonUtil.toJson(bookmarkItems));
                File[] files = cacheDir.listFiles();
                try {
                    Zip.zipFiles(files, zipFile);
                    // 200 marks a finished zip. The negative codes are the ones onFail tells
                    // apart: -3 no network, -2 no data, -1 zip error.
                    return 200;
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }
            }

            @Override
            public boolean onSuccess() {
                // An oversized zip only shows a dialog. Whichever button is chosen, the listener
                // just speaks the cancel message, and the method returns without uploading.
                if (zipFile.length() > MAX_FILE_SIZE) {
                    ConfirmDialog.open(activity,
                            activity.getString(com.elvator.browser.kc.R.string.cannot_back_up_more),
                            new FullScreenDialog.onResultListener() {

                                @Override
                                public void onResult(boolean result) {
                                    Fusion.syncTTS(activity.getString(com.elvator.browser.kc.R.string.cancel_backup_unab));
                                }
                            });
                    return true;
                }
                int networkType = Fusion.getNetworkType(activity);
                // The network type is read again here rather than reused from the background step.
                // Mobile data asks first and shows the zip size; any other non-negative type uploads
                // directly.
                if (networkType > -1) {
                    // On mobile data the dialog shows the zip size, for example 1.2 MB from
                    // Formatter.formatSize. The upload runs only if the user confirms.
                    if (networkType == ConnectivityManager.TYPE_MOBILE) {
                        ConfirmDialog
                                .open(activity,
                                        activity.getString(com.elvator.browser.kc.R.string.this_synchronized_consume_data_w,
                                                Formatter.formatSize(activity, zipFile.length())),
                                        new FullScreenDialog.onResultListener() {

                                            @Override
                                            public void onResult(boolean result) {
                                                if (result) {
                                                    Sync.upload(activity, token, SyncType.FAVOURITE, zipFile);
                                                }
                                            }
                                        });
                    } else {
                        Sync.upload(activity, token, SyncType.FAVOURITE, zipFile);
                    }
                } else {
                    // The network dropped between the background step and this check, so the zip
                    // is kept and nothing is uploaded.
                    Fusion.toast(activity, activity.getString(com.elvator.browser.kc.R.string.you_do_not_seem_to));
                }
                return true;
            }

            @Override
            public boolean onFail(int code) {
                // -2 gives the no-data message and -3 the no-network message; any other code, such
                // as -1 from a zip IOException, gives the backup-failed message.
                Fusion.syncForceTTS(activity.getString(code == -2 ? com.elvator.browser.kc.R.string.no_data_to_sync : (code == -3 ? com.elvator.browser.kc.R.string.no_network_connecti
                        : com.elvator.browser.kc.R.string.backup_failed_unab)));
                return true;
            }
        });
    }

    /**
     * The id selects which stored backup Sync.restore downloads. The token is passed straight
     * through.
     */
    public static void restoreBrowserData(final Activity activity, String token, int id) {
        final File cacheDir = SyncUtil.syncDir(activity, "browsersync");
        Sync.restore(activity, token, SyncType.FAVOURITE, id, new Sync.IRestoreHandler() {

            @Override
            public boolean onDownload(File zip) {
                try {
                    Zip.upZipFile(zip, cacheDir.getAbsolutePath());
                    // Only the first entry that listFiles returns is read and parsed as the
                    // bookmark JSON.
                    String content = FileUtil.getContent(cacheDir.listFiles()[0]);
                    Log.d(content);
                    List<BookmarkItem> bookmarkItems = JsonUtil.parseList(content, BookmarkItem.class);
                    if (Fusion.isEmpty(bookmarkItems)) {
                        Fusion.syncForceTTS(activity.getString(com.elvator.browser.kc.R.string.no_data_to_recover));
                        return true;
                    }
                    // The list is sorted by ascending id so bookmarks are re-added in their stored
                    // order; ids 5, 2 and 9 are saved as 2, 5, 9.
                    Collections.sort(bookmarkItems, new Comparator<BookmarkItem>() {

                        @Override
                        public int compare(BookmarkItem b1, BookmarkItem b2) {
                            return (int) (b1.getId() - b2.getId());
                        }
                    });
                    BookmarkManager bookmarkManager = new BookmarkManager(activity);
                    for (BookmarkItem bookmarkItem : bookmarkItems) {
                        // Only the url and title are passed on, so saved bookmarks do not keep the
                        // ids from the backup.
                        bookmarkManager.saveBookmark(bookmarkItem.getUrl(), bookmarkItem.getTitle());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Fusion.syncForceTTS(activity.getString(com.elvator.browser.kc.R.string.failed_to_restore_d));
                    return true;
                }
                // False is returned only after every bookmark was saved; the empty and failure
                // paths return true.
                return false;
            }
        });
    }

}
