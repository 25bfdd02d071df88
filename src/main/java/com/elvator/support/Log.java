/*
 * Sends debug text to the Android log, always under one fixed tag.
 */
package com.elvator.support;

public class Log {
    private static final String TAG = "elvator";

    public static void d(String text) {
        android.util.Log.d(TAG, text);
    }
}
