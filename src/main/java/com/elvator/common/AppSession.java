package com.elvator.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elvator.support.R;

/**
 * Says the app's name on start. The first time the app runs (remembered under its key) it asks
 * through DialogActivity, request code 1000, for the user's confirmation; onConfirmed() remembers
 * the answer.
 */
public class AppSession {
    private final String mAppName;
    private final String mKey;
    private final Activity mActivity;
    private final SharedPreferences mPrefs;

    public AppSession(String appName, String key, Activity activity) {
        mAppName = appName;
        mKey = key;
        mActivity = activity;
        mPrefs = activity.getSharedPreferences("app_session", Context.MODE_PRIVATE);
    }

    public void start() {
        SpeechManager.getInstance().speak(mAppName);
        if (!mPrefs.getBoolean(mKey, false)) {
            Intent intent = new Intent(mActivity, DialogActivity.class);
            intent.putExtra("PromptString", mActivity.getString(R.string.app_session_first_run, mAppName));
            mActivity.startActivityForResult(intent, 1000);
        }
    }

    public void onConfirmed() {
        mPrefs.edit().putBoolean(mKey, true).apply();
    }
}
