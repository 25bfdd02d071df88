/*
 * Keeps one shared checker that asks a remote endpoint whether use is valid and caches the answer
 * for an hour of elapsed time since boot.
 */
package com.elvator.support.tts;

import android.os.SystemClock;

import b.a.a.a_2;
import b.a.a.e;

import com.elvator.support.net.HttpRequest;

public class NaverTTSChecker {
    private static final NaverTTSChecker INSTANCE = new NaverTTSChecker();
    private static final String URL = "http://203.0.113.5:8080/mcloud/api/user/getclienttime.do";
    /**
     * -1 means no successful check yet, so the first call always sends a request.
     */
    private long checkTime = -1;
    private boolean valid = true;
    private long validTime = -1;

    private NaverTTSChecker() {
    }

    public static NaverTTSChecker getInstance() {
        return INSTANCE;
    }

    public boolean check() {
        // Reuse the cached result for one hour
        if (checkTime != -1 && SystemClock.elapsedRealtime() - checkTime < 60 * 60 * 1000) {
            return valid;
        }

        final HttpRequest request = HttpRequest.get(URL);
        if (request.ok()) {
            final e object = a_2.b(request.body()).e("object");
            valid = object.c("valid");
            validTime = object.f("time");
            // Only a successful response sets checkTime, so a failed request is retried on the
            // next call.
            checkTime = SystemClock.elapsedRealtime();
            return valid;
        }
        // A failed request returns false but leaves valid unchanged, so isValid can still report
        // true.
        return false;
    }

    public boolean isValid() {
        return valid;
    }
}
