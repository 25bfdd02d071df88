package com.elvator.common.gesture;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.elvator.common.TouchFormActivity;

/**
 * Reads a view's touches, recognises gestures and calls the listener registered for each code.
 * Its own defaults (swipe left = back, single tap = help) apply where nothing is registered.
 */
public class TouchGestureHandler implements View.OnTouchListener, GestureRecognizer.Listener {

    public interface OnTouchActionListener {
        void onTouchActionPerformed(MotionEvent event, GestureRecognizer.Gesture gesture);
    }

    private final Activity mActivity;
    private final GestureRecognizer mRecognizer;
    private final SparseArray<OnTouchActionListener> mActions = new SparseArray<OnTouchActionListener>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PendingTap mPendingTap;
    private boolean mEnabled = true;
    private boolean mDefaultActionsEnabled = true;

    public TouchGestureHandler(Activity activity, View view) {
        mActivity = activity;
        mRecognizer = new GestureRecognizer(view.getResources().getDisplayMetrics().density, this);
        view.setOnTouchListener(this);
    }

    public void registerAction(int code, OnTouchActionListener listener) {
        mActions.put(code, listener);
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setDefaultActionsEnabled(boolean enabled) {
        mDefaultActionsEnabled = enabled;
    }

    /** Passes a gesture on to the speech host app; the activity's own listeners are not called. */
    public static void notifyGesture(Activity activity, int code) {
        Intent intent = new Intent("com.elvator.phoneapp.action.GESTURE");
        intent.setPackage("com.elvator.phoneapp");
        intent.putExtra("GestureCode", code);
        intent.putExtra("PackageName", activity.getPackageName());
        activity.sendBroadcast(intent);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!mEnabled) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mPendingTap != null) {
            // A touch within the wait may end as a double tap: what it ends as settles the tap.
            mHandler.removeCallbacks(mPendingTap);
        }
        mRecognizer.onTouchEvent(event);
        return true;
    }

    @Override
    public void onGesture(MotionEvent event, GestureRecognizer.Gesture gesture) {
        int code = gesture.code;
        if (mPendingTap != null) {
            if (code == GestureRecognizer.LIFTED && mPendingTap.mLift == null) {
                mPendingTap.mLift = gesture;
                return;
            }
            // Any other gesture settles the held tap: a double tap drops it, the rest let it go first.
            mHandler.removeCallbacks(mPendingTap);
            PendingTap tap = mPendingTap;
            mPendingTap = null;
            if (code != GestureRecognizer.DOUBLE_TAP) {
                tap.run();
            }
        }
        if (code == GestureRecognizer.SINGLE_TAP) {
            // Held back, with the lift that follows it, until a second tap can no longer make
            // it a double tap.
            mPendingTap = new PendingTap(event, gesture);
            mHandler.postDelayed(mPendingTap, GestureRecognizer.DOUBLE_TAP_TIMEOUT);
            return;
        }
        perform(event, gesture);
    }

    private class PendingTap implements Runnable {
        final MotionEvent mEvent;
        final GestureRecognizer.Gesture mTap;
        GestureRecognizer.Gesture mLift;

        PendingTap(MotionEvent event, GestureRecognizer.Gesture tap) {
            mEvent = MotionEvent.obtain(event);
            mTap = tap;
        }

        @Override
        public void run() {
            mPendingTap = null;
            perform(mEvent, mTap);
            if (mLift != null) {
                perform(mEvent, mLift);
            }
        }
    }

    private void perform(MotionEvent event, GestureRecognizer.Gesture gesture) {
        OnTouchActionListener listener = mActions.get(gesture.code);
        if (listener != null) {
            listener.onTouchActionPerformed(event, gesture);
        } else if (mDefaultActionsEnabled) {
            if (gesture.code == GestureRecognizer.SWIPE_LEFT) {
                mActivity.onBackPressed();
            } else if (gesture.code == GestureRecognizer.SINGLE_TAP && mActivity instanceof TouchFormActivity) {
                ((TouchFormActivity) mActivity).speakHelp();
            }
        }
    }
}
