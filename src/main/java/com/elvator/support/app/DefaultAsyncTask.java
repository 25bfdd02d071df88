package com.elvator.support.app;

/**
 * Work run by AsyncTaskDialog: doInBackground off the main thread, then onSuccess (result 200)
 * or onFail (any other result) on the main thread. Returning true from those closes the dialog.
 */
public abstract class DefaultAsyncTask {

    public abstract Integer doInBackground(AsyncTaskDialog atd);

    public abstract boolean onSuccess();

    public abstract boolean onFail(int code);
}
