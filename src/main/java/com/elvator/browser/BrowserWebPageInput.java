/*
 * Collects one line of text for a web page field or a JavaScript prompt and hands it back to the
 * caller as the "WebPageInputResult" extra with RESULT_OK, while Back returns RESULT_CANCELED.
 * onCreate reads the launch extras and fills the field, onResume speaks what is expected and what
 * the field holds, and onConfirm, fired by the confirm button or the editor action, ends the
 * activity with the typed text.
 */
package com.elvator.browser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.elvator.browser.kc.R;
import com.elvator.common.InputTouchFormActivity;
import com.elvator.common.SpeechManager;

public class BrowserWebPageInput extends InputTouchFormActivity {
	EditText inputField = null;
	/**
	 * Non-null only when launched with a "jsprompt" extra; it switches both the label and the
	 * spoken prompt to the dialog form.
	 */
	String jsPrompt = null;  

	@Override
	protected void onConfirm() {
		Intent intent = new Intent();
		intent.putExtra("WebPageInputResult", inputField.getText().toString());
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		SpeechManager.getInstance().speakNow(getString(R.string.cancel));
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String initialText = intent.getStringExtra("WebPageInputInitialStr");
		setContentView(R.layout.web_page_input);
		jsPrompt = intent.getStringExtra("jsprompt");
		String promptText = intent.getStringExtra("defaultprompt");

		mContextHelpString = getString(R.string.web_page_input_w);

		TextView inputName = (TextView) findViewById(R.id.web_page_input_name);
		inputField = (EditText) findViewById(R.id.web_page_input);

		if(jsPrompt!=null) {
			inputName.setText(getString(R.string.dialog)+jsPrompt);
			inputField.setText(promptText);
		}
		inputField.setOnEditorActionListener(onEditorActionListener);
		// Applied after the prompt default, so an initial string overrides the "defaultprompt"
		// text.
		if (initialText != null) {
			inputField.setText(initialText);
		}
		inputField.requestFocus();
		// Puts the cursor after any prefilled text so that typing appends to it.
		inputField.setSelection(inputField.getText().length());
		bindConfirmButton(R.id.bt_ok);
		registerEditText(inputField);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Speaks only while the field holds focus; the spoken name is either the generic input
		// label or the dialog prefix plus the prompt, and the current text is added when the field
		// is not empty.
		if (inputField.hasFocus()) {
			if(jsPrompt == null) {
				if (TextUtils.isEmpty(inputField.getText()))
					SpeechManager.getInstance().speak(
							getString(R.string.web_page_input_enter_w,
									getString(R.string.web_page_input_w)));
				else
					SpeechManager.getInstance().speak(
							getString(
									R.string.web_page_input_enter_1_w,
									getString(R.string.web_page_input_w), inputField.getText()
											.toString()));
			} else {
				if (TextUtils.isEmpty(inputField.getText()))
					SpeechManager.getInstance().speak(
							getString(R.string.web_page_input_enter_w,
									getString(R.string.dialog)+jsPrompt));
				else
					SpeechManager.getInstance().speak(
							getString(
									R.string.web_page_input_enter_1_w,
									getString(R.string.dialog)+jsPrompt, inputField.getText()
											.toString()));
			}
		}	
	}
}
