// Stand-in for the analytics library (stats.event.core): events are not sent anywhere.
package stats.event.core;

import android.content.Context;

public class EventTracker {

    public static void onEvent(Context context, String name) {
    }
}
