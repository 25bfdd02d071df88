/*
 * Builds a FullScreenDialog whose text is the message followed by a swipe-right-to-confirm prompt
 * from resources, and shows it at once.
 */
package com.elvator.support.app;

import android.app.Activity;

import com.elvator.support.R;

/**
 * Asks the user to confirm a message; the answer goes to the listener.
 */
public class ConfirmDialog extends FullScreenDialog {

    private ConfirmDialog(Activity activity, String text, onResultListener listener) {
        super(activity, text, listener);
    }

    public static void open(Activity activity, String message, onResultListener listener) {
        // The prompt is appended to the text, so it is both shown and spoken when the dialog
        // opens.
        new ConfirmDialog(activity, message + activity.getString(R.string.stroke_right_to_con), listener).show();
    }

    public static void open(Activity activity, String title, String message, onResultListener listener) {
        // For example, title "Delete" and message "Are you sure" become "Delete, Are you sure".
        open(activity, title + ", " + message, listener);
    }
}
