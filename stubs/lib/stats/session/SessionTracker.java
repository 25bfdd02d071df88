// Stand-in for the analytics library's session tracker (lib.stats.session): screen pauses and resumes
// are not sent anywhere.
package lib.stats.session;

import android.content.Context;

public class SessionTracker {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
