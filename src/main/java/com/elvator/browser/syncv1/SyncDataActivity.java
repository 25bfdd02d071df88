/*
 * Opens the bookmark cloud-sync screen, logging in first when needed. onCreate calls loginAndSync.
 * If the user is logged in, it enters a SyncFragment at once; otherwise it starts a cloud login
 * whose callback opens the fragment on code 200 and speaks a login-required message on any other
 * code. The fragment's restore and backup handlers pass the current auth token to
 * BookmarkSyncHelper.
 */
package com.elvator.browser.syncv1;

import android.content.Context;
import android.os.Bundle;

import com.elvator.browser.kc.R;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.auth.IDAuthTask;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.auth.syncv1.IOnBackupHandler;
import com.elvator.support.auth.syncv1.IOnRecoverHandler;
import com.elvator.support.auth.syncv1.SyncFile;
import com.elvator.support.auth.syncv1.SyncFragment;
import com.elvator.support.auth.syncv1.SyncType;
import com.elvator.support.ui.CommonListActivity;

import stats.event.core.EventTracker;

public class SyncDataActivity extends CommonListActivity {

    private void loginAndSync() {
        if (NewDAuth.isLogin()) {
            openSyncFragment(this);
            return;
        }

        // The prompt is set before the login flow starts, so the screen shows it while login is in
        // progress.
        setPrompt(getString(R.string.cloud_sync_interfac));
        NewDAuth.getInstance().loginCloud(this, getPackageName(), new IDAuthTask() {
            @Override
            public int runAfter(Context context, AsyncTaskDialog atd, String message) {
                // Always returns 200, so the outcome depends only on the code postTask receives.
                return 200;
            }

            @Override
            public void postTask(Context ctx, int code, String msg) {
                if (code == 200) {
                    openSyncFragment(SyncDataActivity.this);
                } else {
                    Fusion.syncTTS(SyncDataActivity.this.getString(R.string.you_need_to_log_in));
                }
            }
        });
    }

    /**
     * The token is read when a handler runs, not when the fragment is built, so each backup or
     * restore uses the token current at that moment.
     */
    private static void openSyncFragment(final CommonListActivity activity) {
        activity.enter(new SyncFragment(activity, SyncType.FAVOURITE, new IOnRecoverHandler() {

            @Override
            public void run(SyncFile file) {
                BookmarkSyncHelper.restoreBrowserData(activity, NewDAuth.getInstance().getAuthToken(), file.getId());
            }
        }, new IOnBackupHandler() {

            @Override
            public void run(SyncType type) {
                // The backup event is recorded before backupBrowserData starts, so it counts
                // attempts, whatever their outcome.
                EventTracker.onEvent(activity, "BrowserBackUp");
                BookmarkSyncHelper.backupBrowserData(activity, NewDAuth.getInstance().getAuthToken());
            }
        }));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loginAndSync();
    }

}
