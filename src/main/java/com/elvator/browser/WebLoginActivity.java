/*
 * Asks for a site's user name and password and returns them as the "passname" and "password"
 * extras with RESULT_OK. Confirming is a two-step flow that depends on focus: from the name field
 * it moves focus to the password field and speaks a prompt, and from the password field it
 * finishes with both values. When neither field has focus, confirming does nothing.
 */
package com.elvator.browser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.elvator.browser.kc.R;
import com.elvator.common.InputTouchFormActivity;
import com.elvator.common.SpeechManager;

public class WebLoginActivity extends InputTouchFormActivity {
	private EditText passNameField = null;
	private EditText passwordField = null;

	@Override
	protected void onConfirm() {
		if (passNameField.hasFocus()) {
			passwordField.requestFocus();
			SpeechManager.getInstance().speak(getString(R.string.please_enter_passwo));
		} else if (passwordField.hasFocus()) {
			Intent intent = new Intent();
			intent.putExtra("passname", passNameField.getText().toString());
			intent.putExtra("password", passwordField.getText().toString());
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weblogin);

		passNameField = (EditText) findViewById(R.id.webpassname);
		passwordField = (EditText) findViewById(R.id.webpassword);
		passNameField.setOnEditorActionListener(onEditorActionListener);
		passwordField.setOnEditorActionListener(onEditorActionListener);
		SpeechManager.getInstance().speak(getString(R.string.this_site_requires));

		bindConfirmButton(R.id.btn_Login);
		registerEditText(passNameField);
		registerEditText(passwordField);
	}
}
