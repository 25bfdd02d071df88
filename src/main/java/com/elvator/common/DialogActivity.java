/*
 * A full-screen confirmation screen, driven by gestures and keys and set up by the launching
 * intent. onCreate reads the intent type (default "Delete"), the prompt texts and text size, adds
 * the instruction for that type and registers three gestures. Swipe right or the center/enter key
 * confirms: "Call" places a call, other types set RESULT_OK. Swipe left or back cancels with
 * RESULT_CANCELED, and a single tap repeats the prompt. The fields set in onCreate are read later
 * by these handlers, and onResume speaks the prompt each time the screen comes back.
 */
package com.elvator.common;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.elvator.common.gesture.GestureRecognizer;
import com.elvator.common.gesture.TouchGestureHandler;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class DialogActivity extends TouchFormActivity {
    /**
     * Comes from the intent's MIME type. "Delete", "Call", "Weiboregister" and "Alarm" change
     * behaviour; any other value gets no added instruction.
     */
    String actionType = null;
    String phoneNumber = null;
    /**
     * Read as the int extra "TextSize". -1 means the size from the layout is kept.
     */
    float textSize = -1;
    private String promptString = null; // 要显示的提示
    private String promptStringForSpeak = null; // 传给TTS的提示，如果没有，就用promptString
    TouchGestureHandler gestureHandler = null;

    @Override
    public void onBackPressed() {
        SpeechManager.getInstance().speakNow(getString(ResourceIds.cancel_return));
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.dialog_activity);

        Intent intent = getIntent();

        textSize = intent.getIntExtra("TextSize", -1);
        actionType = intent.getType();
        if (actionType == null) {
            actionType = "Delete";
        }
        // For "Alarm" the window shows over the lock screen, dismisses the keyguard, turns the
        // screen on and keeps it on; no instruction is added to the prompt.
        if (actionType.equals("Alarm")) {
            getWindow().addFlags(LayoutParams.FLAG_DISMISS_KEYGUARD 
                         | LayoutParams.FLAG_SHOW_WHEN_LOCKED 
                         | LayoutParams.FLAG_KEEP_SCREEN_ON
                         | LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        promptString = intent.getStringExtra("PromptString");
        promptStringForSpeak = intent.getStringExtra("PromptStringForSpeak");

        View mainLayout = findViewById(ViewIds.linearlayout);
        TextView tv = (TextView)findViewById(ViewIds.text);
        if (actionType.equals("Delete")) {
			// With no prompt extra, "Delete" shows a default are-you-sure text; otherwise the
			// swipe-right instruction is appended. The spoken variant gets the instruction only if
			// it was supplied.
			promptString = promptString != null ? promptString + getString(ResourceIds.stroke_right_to_con) : getString(ResourceIds.are_you_sure_del);
			if (promptStringForSpeak != null) {
				promptStringForSpeak += getString(ResourceIds.stroke_right_to_con);
			}
        } else if (actionType.equals("Call")) {
            // Read only for "Call". The confirm paths use it, and only while it is non-empty.
            phoneNumber = intent.getStringExtra("PhoneNumber");
            promptString += getString(ResourceIds.right_stroke_call);
			if (promptStringForSpeak != null) {
				promptStringForSpeak += getString(ResourceIds.stroke_right_to_con);
			}
        } else if (actionType.equals("Weiboregister")) {
            promptString += getString(ResourceIds.stroke_right_to_con);
			if (promptStringForSpeak != null) {
				promptStringForSpeak += getString(ResourceIds.stroke_right_to_con);
			}
        }

        tv.setText(promptString);
        if (textSize != -1) {
            tv.setTextSize(textSize);
        }

        // 信息提示
        mContextHelpString = getString(ResourceIds.confirmdialog_w) + "," + promptString;

        gestureHandler = new TouchGestureHandler(this, mainLayout);
        // With the default actions off, only the three gestures registered below respond.
        gestureHandler.setDefaultActionsEnabled(false);
        gestureHandler.registerAction(GestureRecognizer.SWIPE_RIGHT, new TouchGestureHandler.OnTouchActionListener(){
        		@Override
        		public void onTouchActionPerformed(MotionEvent event, GestureRecognizer.Gesture gesture) {
                    if (actionType.equals("Call")) {
                        // An empty number still finishes the screen without a call, and no result
                        // is set, so the caller sees Android's default RESULT_CANCELED.
                        if (phoneNumber.length() > 0) {
                            CallHelper.call(DialogActivity.this, mContext, phoneNumber, -1);
                        }
                    } else {
                        SpeechManager.getInstance().speak(getString(ResourceIds.ok));
                        setResult(RESULT_OK);
                    }
                    finish();
                }});
        gestureHandler.registerAction(GestureRecognizer.SWIPE_LEFT, new TouchGestureHandler.OnTouchActionListener() {
        		@Override
        		public void onTouchActionPerformed(MotionEvent event, GestureRecognizer.Gesture gesture) {
                    SpeechManager.getInstance().speakNow(getString(ResourceIds.cancel_return));
                    setResult(RESULT_CANCELED);
                    finish();
                }});
        gestureHandler.registerAction(GestureRecognizer.SINGLE_TAP, new TouchGestureHandler.OnTouchActionListener() {
        		@Override
        		public void onTouchActionPerformed(MotionEvent event, GestureRecognizer.Gesture gesture) {
                    if(promptString != null) {
                        // Uses the display prompt with the same "[n1]" prefix as onResume, but
                        // never the separate spoken variant.
                        SpeechManager.getInstance().speak("[n1]" + promptString);
                    }
			}});
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// The center and enter keys confirm exactly as swipe right does.
    	if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
            if (actionType.equals("Call")) {
                if (phoneNumber.length() > 0) {
                    CallHelper.call(this, mContext, phoneNumber, -1);
                }
            }  else {
                SpeechManager.getInstance().speak(getString(ResourceIds.ok));
                setResult(RESULT_OK);
            }
            finish();
            return true;
        }
        
        // Any other key goes to TouchFormActivity's handling.
        return super.onKeyUp(keyCode, event);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();

    	// Runs on every resume, so returning to the screen repeats the prompt. The spoken variant
    	// is used first, then the display prompt.
    	if (promptStringForSpeak != null) {
    		SpeechManager.getInstance().speak("[n1]" + promptStringForSpeak);
    	} else if (promptString != null) {
    		SpeechManager.getInstance().speak("[n1]" + promptString);    		
    	}
    }
}
