package com.elvator.support.auth;

import android.content.Context;

import com.elvator.support.app.AsyncTaskDialog;

/**
 * Steps run around a cloud sign-in: runAfter in the background once signed in (its result is the
 * sign-in's result), then postTask on the main thread with that result (200 when signed in).
 */
public interface IDAuthTask {

    int runAfter(Context context, AsyncTaskDialog atd, String message);

    void postTask(Context context, int code, String message);
}
