package com.elvator.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Base of the accessible screens. A screen says its own words when it opens; mEnterString is what
 * a list level says when it has no text of its own, and mContextHelpString is said on request
 * (single tap, menu key).
 */
public class TouchFormActivity extends Activity {
    protected Context mContext;
    protected String mEnterString;
    protected String mContextHelpString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
    }

    public void speakHelp() {
        String help = mContextHelpString != null ? mContextHelpString : mEnterString;
        if (help != null) {
            SpeechManager.getInstance().speakNow(help);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            speakHelp();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    protected int getCenterKeyCode() {
        return KeyEvent.KEYCODE_DPAD_CENTER;
    }

    protected int getEnterKeyCode() {
        return KeyEvent.KEYCODE_ENTER;
    }

    protected int getUpKeyCode() {
        return KeyEvent.KEYCODE_DPAD_UP;
    }

    protected int getDownKeyCode() {
        return KeyEvent.KEYCODE_DPAD_DOWN;
    }

    protected int getLeftKeyCode() {
        return KeyEvent.KEYCODE_DPAD_LEFT;
    }

    protected int getRightKeyCode() {
        return KeyEvent.KEYCODE_DPAD_RIGHT;
    }
}
