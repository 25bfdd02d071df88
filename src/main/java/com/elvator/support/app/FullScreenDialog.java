/*
 * The constructor fills the dialog with one TextView and gives it a TouchGestureHandler that has
 * three registered gestures and its defaults turned off. A cancel is mapped to a false answer, and
 * the key handler adds Enter and centre. Every route ends in answer(), which closes the dialog and
 * tells the listener. The listener hears at most once, however many gestures, keys or cancels
 * arrive.
 */
package com.elvator.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.elvator.common.SpeechManager;
import com.elvator.common.gesture.GestureRecognizer;
import com.elvator.common.gesture.TouchGestureHandler;

/**
 * A dialog over the whole screen that shows and says its text and answers true (swipe right,
 * centre or Enter) or false (swipe left, Back); a single tap says the text again.
 */
public class FullScreenDialog extends Dialog {

    public interface onResultListener {
        void onResult(boolean result);
    }

    private final String mText;
    private final onResultListener mListener;
    /**
     * Set on the first answer and never cleared, so a second gesture or a cancel after a swipe
     * cannot call the listener again.
     */
    private boolean mAnswered;

    protected FullScreenDialog(Activity activity, String text, onResultListener listener) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        mText = text;
        mListener = listener;
        TextView view = new TextView(activity);
        view.setText(text);
        setContentView(view);
        // The handler listens on the TextView, which is the whole content, so any touch on the
        // screen is read. Swipe-left and single-tap defaults would act on the activity behind the
        // dialog.
        TouchGestureHandler handler = new TouchGestureHandler(activity, view);
        // With defaults off, a gesture with no registered action does nothing.
        handler.setDefaultActionsEnabled(false);
        handler.registerAction(GestureRecognizer.SWIPE_RIGHT, new TouchGestureHandler.OnTouchActionListener() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, GestureRecognizer.Gesture gesture) {
                answer(true);
            }
        });
        handler.registerAction(GestureRecognizer.SWIPE_LEFT, new TouchGestureHandler.OnTouchActionListener() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, GestureRecognizer.Gesture gesture) {
                answer(false);
            }
        });
        // TouchGestureHandler holds a single tap back until the double-tap wait has run out, so
        // the text is repeated only after that delay.
        handler.registerAction(GestureRecognizer.SINGLE_TAP, new TouchGestureHandler.OnTouchActionListener() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, GestureRecognizer.Gesture gesture) {
                // speakNow cuts in on whatever is being said, so a repeat does not queue behind
                // the first reading.
                SpeechManager.getInstance().speakNow(mText);
            }
        });
        // Back cancels a cancelable dialog; that path becomes a false answer, as a left swipe
        // does.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                answer(false);
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // Spoken only after super.show(), so the speech starts once the dialog is on screen.
        SpeechManager.getInstance().speakNow(mText);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Handled on key up and consumed by returning true, so Enter or centre confirms just once
        // per press.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            answer(true);
            return true;
        }
        // Every other key gets the default handling, which includes Back and therefore the cancel
        // route to false.
        return super.onKeyUp(keyCode, event);
    }

    private void answer(boolean result) {
        if (mAnswered) {
            return;
        }
        mAnswered = true;
        // The dialog is dismissed before the listener runs, so the listener sees it already
        // closed.
        dismiss();
        mListener.onResult(result);
    }
}
