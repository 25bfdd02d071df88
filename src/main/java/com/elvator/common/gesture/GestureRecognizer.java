/*
 * Turns the raw MotionEvents given to onTouchEvent into gesture codes for one Listener. Each
 * ACTION_DOWN resets the per-gesture state. For two fingers, moves record pointer 0's travel; for
 * one finger, they record whether the slop was crossed and whether that happened late enough to
 * start a drag. On ACTION_UP, classify() picks a code unless a drag was running, and LIFTED always
 * follows. mLastTapTime carries over between gestures so a second tap can become a double tap.
 */
package com.elvator.common.gesture;

import android.view.MotionEvent;

/**
 * Classifies the touches of one view into gesture codes: 1 swipe up, 2 swipe down, 3 swipe left,
 * 4 swipe right, 20 single tap, 21 double tap, 16 long press, 23 two-finger tap, -11 and -10
 * two-finger swipe up and down, 6 two-finger swipe left or right, 25 each one-finger move of a
 * slow drag, 27 finger lifted (after the gesture's own code).
 */
public class GestureRecognizer {
    public static final int SWIPE_UP = 1, SWIPE_DOWN = 2, SWIPE_LEFT = 3, SWIPE_RIGHT = 4;
    public static final int LONG_PRESS = 16, SINGLE_TAP = 20, DOUBLE_TAP = 21, TWO_FINGER_TAP = 23;
    public static final int MOVE = 25, LIFTED = 27, TWO_FINGER_UP = -11, TWO_FINGER_DOWN = -10;
    public static final int TWO_FINGER_SIDEWAYS = 6;

    /**
     * Largest gap in ms allowed between the first tap's lift and the second tap's down.
     */
    static final long DOUBLE_TAP_TIMEOUT = 300;
    private static final long LONG_PRESS_TIMEOUT = 600;
    // A finger that rests this long before moving explores (code 25) instead of swiping.
    private static final long DRAG_DELAY = 300;

    public static class Gesture {
        public final int code;

        Gesture(int code) {
            this.code = code;
        }
    }

    public interface Listener {
        void onGesture(MotionEvent event, Gesture gesture);
    }

    private final Listener mListener;
    private final float mSlop;
    private final float mSwipeDistance;
    private float mDownX, mDownY, mMultiDx, mMultiDy, mMultiStartX, mMultiStartY;
    /**
     * -1 means no earlier tap is waiting to pair into a double tap.
     */
    private long mDownTime, mLastTapTime = -1;
    private float mLastTapX, mLastTapY;
    private int mMaxPointers;
    private boolean mMoved, mDragging;

    public GestureRecognizer(float density, Listener listener) {
        mListener = listener;
        // Thresholds scale with density: at density 2 the slop is 24 px and a swipe needs 100 px.
        mSlop = 12 * density;
        mSwipeDistance = 50 * density;
    }

    public void onTouchEvent(MotionEvent e) {
        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = e.getX();
            mDownY = e.getY();
            mDownTime = e.getEventTime();
            mMaxPointers = 1;
            mMoved = false;
            mDragging = false;
            mMultiDx = 0;
            mMultiDy = 0;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            mMaxPointers = Math.max(mMaxPointers, e.getPointerCount());
            // Two-finger travel is measured on pointer 0, from the moment a further finger lands.
            mMultiStartX = e.getX(0);
            mMultiStartY = e.getY(0);
            break;
        case MotionEvent.ACTION_MOVE:
            if (e.getPointerCount() >= 2) {
                mMultiDx = e.getX(0) - mMultiStartX;
                mMultiDy = e.getY(0) - mMultiStartY;
            } else if (mMaxPointers == 1) {
                if (!mMoved && Math.hypot(e.getX() - mDownX, e.getY() - mDownY) > mSlop) {
                    mMoved = true;
                    // A finger that stays still for 300 ms or more before crossing the slop starts
                    // a drag; a quicker move stays a swipe candidate.
                    mDragging = e.getEventTime() - mDownTime >= DRAG_DELAY;
                }
                if (mDragging) {
                    emit(e, MOVE);
                }
            }
            break;
        case MotionEvent.ACTION_UP:
            // A drag has already reported its moves as code 25, so no gesture is chosen for it.
            if (!mDragging) {
                emit(e, classify(e));
            }
            emit(e, LIFTED);
            break;
        default:
            break;
        }
    }

    private int classify(MotionEvent e) {
        if (mMaxPointers >= 2) {
            // Sideways needs horizontal travel that beats the vertical travel and reaches a swipe
            // distance. With dx 80 px, dy 30 px and a 100 px distance, neither test passes, so the
            // touch counts as a two-finger tap.
            if (Math.abs(mMultiDx) > Math.abs(mMultiDy) && Math.abs(mMultiDx) >= mSwipeDistance) {
                return TWO_FINGER_SIDEWAYS;
            }
            if (Math.abs(mMultiDy) >= mSwipeDistance) {
                return mMultiDy < 0 ? TWO_FINGER_UP : TWO_FINGER_DOWN;
            }
            return TWO_FINGER_TAP;
        }
        float dx = e.getX() - mDownX, dy = e.getY() - mDownY;
        if (Math.hypot(dx, dy) >= mSwipeDistance) {
            // A swipe discards any tap waiting to be paired.
            mLastTapTime = -1;
            if (Math.abs(dx) > Math.abs(dy)) {
                return dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT;
            }
            return dy < 0 ? SWIPE_UP : SWIPE_DOWN;
        }
        if (Math.hypot(dx, dy) > mSlop) {
            // Moved past the slop but short of a swipe: code 0, which emit drops, so only LIFTED
            // is reported.
            return 0;
        }
        if (e.getEventTime() - mDownTime >= LONG_PRESS_TIMEOUT) {
            mLastTapTime = -1;
            return LONG_PRESS;
        }
        // With a tap lifted at 1000 ms and the next down at 1250 ms, landing within a swipe
        // distance of it, the touch is a double tap.
        if (mLastTapTime >= 0 && mDownTime - mLastTapTime <= DOUBLE_TAP_TIMEOUT
                && Math.hypot(e.getX() - mLastTapX, e.getY() - mLastTapY) <= mSwipeDistance) {
            mLastTapTime = -1;
            return DOUBLE_TAP;
        }
        // A plain tap is remembered so the next one can pair with it.
        mLastTapTime = e.getEventTime();
        mLastTapX = e.getX();
        mLastTapY = e.getY();
        return SINGLE_TAP;
    }

    private void emit(MotionEvent e, int code) {
        // Code 0 stands for no gesture and is never passed to the listener.
        if (code != 0) {
            mListener.onGesture(e, new Gesture(code));
        }
    }
}
