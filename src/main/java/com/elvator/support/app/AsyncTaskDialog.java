/*
 * Opens a progress dialog that cannot be cancelled, speaks its message, then runs the task's work
 * on an AsyncTask. When the work ends, its result code picks onSuccess or onFail on the main
 * thread, and that hook's return value decides whether the dialog closes.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvator.support.Fusion;

/**
 * A progress dialog that shows and speaks its message while a DefaultAsyncTask runs.
 */
public class AsyncTaskDialog extends ProgressDialog {

    private AsyncTaskDialog(Activity activity) {
        super(activity);
    }

    public static void open(Activity activity, String title, String message, final DefaultAsyncTask task) {
        final AsyncTaskDialog dialog = new AsyncTaskDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // Not cancelable, so Back cannot close the dialog while the background work is still
        // running.
        dialog.setCancelable(false);
        dialog.show();
        Fusion.syncTTS(message);
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                // The task receives the dialog itself along with the work.
                return task.doInBackground(dialog);
            }

            @Override
            protected void onPostExecute(Integer code) {
                // Only 200 counts as success; any other code, e.g. 404, calls onFail(404). A hook
                // that returns false leaves the dialog showing.
                if (code == 200 ? task.onSuccess() : task.onFail(code)) {
                    dialog.dismiss();
                }
            }
        }.execute();
    }
}
