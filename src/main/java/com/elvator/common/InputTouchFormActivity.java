package com.elvator.common;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * A screen of edit fields: the keyboard's action, Enter, the centre key on a registered field or
 * the confirm button all call onConfirm().
 */
public abstract class InputTouchFormActivity extends TouchFormActivity {

    protected abstract void onConfirm();

    protected TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // An Enter key calls this on its down and again on its up: confirm once, on down.
            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                onConfirm();
            }
            return true;
        }
    };

    protected void bindConfirmButton(int id) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });
    }

    protected void registerEditText(EditText editText) {
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode != getCenterKeyCode()) {
                    return false;
                }
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    onConfirm();
                }
                return true;
            }
        });
    }
}
