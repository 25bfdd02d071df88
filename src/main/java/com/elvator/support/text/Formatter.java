package com.elvator.support.text;

import android.content.Context;

public class Formatter {

    /** A byte count the way the system shows file sizes, e.g. "3.2 MB". */
    public static String formatSize(Context context, long bytes) {
        return android.text.format.Formatter.formatFileSize(context, bytes);
    }
}
