// Stand-in for the maker's cloud sign-in service: signs in locally, with no server and no
// account, so the code that needs a signed-in user can run.
package com.elvator.support.auth;

import android.app.Activity;

import com.elvator.support.R;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.DefaultAsyncTask;

import java.util.UUID;

public class NewDAuth {
    private static final NewDAuth INSTANCE = new NewDAuth();
    private static String sToken;

    public static NewDAuth getInstance() {
        return INSTANCE;
    }

    public static boolean isLogin() {
        return sToken != null;
    }

    public String getAuthToken() {
        return sToken;
    }

    /** Signs in for packageName, then runs task.runAfter in the background and task.postTask. */
    public void loginCloud(final Activity activity, final String packageName, final IDAuthTask task) {
        final String message = activity.getString(R.string.sync_signing_in);
        AsyncTaskDialog.open(activity, activity.getString(R.string.app_name), message, new DefaultAsyncTask() {

            @Override
            public Integer doInBackground(AsyncTaskDialog atd) {
                sToken = packageName + ":" + UUID.randomUUID();
                return task.runAfter(activity, atd, message);
            }

            @Override
            public boolean onSuccess() {
                task.postTask(activity, 200, message);
                return true;
            }

            @Override
            public boolean onFail(int code) {
                task.postTask(activity, code, message);
                return true;
            }
        });
    }
}
