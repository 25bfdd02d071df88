/*
 * Static helpers shared by the support classes: asking the connectivity service what kind of
 * network is up, treating a null or empty collection alike, speaking text through the shared
 * SpeechManager, and showing a short toast.
 */
package com.elvator.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.elvator.common.SpeechManager;

import java.util.Collection;

public class Fusion {

    /**
     * -1 without a connection, 0 on mobile data (ConnectivityManager.TYPE_MOBILE), otherwise the
     * connected network's type (1 and up).
     */
    public static int getNetworkType(Context context) {
        // The connectivity service is looked up on every call, so the answer reflects the network
        // at that moment.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, and a network can be present
        // but not yet connected; both cases report -1.
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType();
    }

    /**
     * A null collection counts as empty, so callers need no separate null check before a size
     * test.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Goes through the shared SpeechManager instance with speak; syncForceTTS is the variant that
     * cuts in.
     */
    public static void syncTTS(String text) {
        SpeechManager.getInstance().speak(text);
    }

    /** Cuts in on whatever is being spoken. */
    public static void syncForceTTS(String text) {
        SpeechManager.getInstance().speakNow(text);
    }

    public static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
