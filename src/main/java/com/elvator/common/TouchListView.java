/*
 * Creates one TouchGestureHandler for itself and hands it each gesture-code listener. The context
 * is cast to Activity, so inflating this view with a context that is not an Activity throws
 * ClassCastException.
 */
package com.elvator.common;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.elvator.common.gesture.TouchGestureHandler;

/**
 * The list of a ListTouchFormActivity, driven by gestures rather than by scrolling.
 */
public class TouchListView extends ListView {
    private TouchGestureHandler mGestureHandler;

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureHandler = new TouchGestureHandler((Activity) context, this);
    }

    public void setGestureActionListener(int code, TouchGestureHandler.OnTouchActionListener listener) {
        mGestureHandler.registerAction(code, listener);
    }
}
