/*
 * Lets the user type a web address (searchmode 1) or search text (searchmode 2) and opens
 * WebReaderActivity with the text and the mode. onCreate reads the mode and sets the hint, input
 * type and help text, and onResume speaks the matching prompt. onConfirm, from the button or the
 * editor action, checks the text and launches the reader without finishing this screen.
 */
package com.elvator.browser;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.elvator.browser.kc.R;
import com.elvator.common.InputTouchFormActivity;
import com.elvator.common.SpeechManager;
import com.elvator.common.CallHelper;

public class WebAddressCompose extends InputTouchFormActivity {
	private EditText addressField = null;
	/**
	 * Defaults to 0 when the extra is missing; mode 0 keeps the layout's hint and speaks nothing
	 * on resume.
	 */
	private int searchMode = 0;
	private TextView hintView = null;
	
	@Override
	protected void onConfirm() {
		if(TextUtils.isEmpty(addressField.getText())) {
			SpeechManager.getInstance().speak(getString(R.string.web_address_cannot));
		} else if(searchMode == 1 && addressField.getText().toString().indexOf('.') <= 0) {
			SpeechManager.getInstance().speak(getString(R.string.the_web_address_for));
		} else {
			String url = addressField.getText().toString();
			Intent nextActivity = new Intent(getApplication(),WebReaderActivity.class);
			nextActivity.putExtra("WebAddress", url);
			nextActivity.putExtra("searchmode", searchMode);
			startActivity(nextActivity);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		SpeechManager.getInstance().speakNow(getString(R.string.back));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.urladdress_compose);
		hintView = (TextView)findViewById(R.id.inputadresstext);
		addressField = (EditText) findViewById(R.id.urladdresscontent);
		addressField.setOnEditorActionListener(onEditorActionListener);
		addressField.requestFocus();
		CallHelper.prepareEditText(addressField);
		searchMode = this.getIntent().getIntExtra("searchmode", 0);
		if (searchMode == 1) { //url跳转
			hintView.setText(getString(R.string.please_enter_web_ad));
			// Only address mode switches the field to URI input; search mode keeps the type set in
			// the layout.
			addressField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			mContextHelpString = getString(R.string.webaddresscompose_w1);
		} else if(searchMode == 2) { //搜索
			hintView.setText(getString(R.string.enter_what_you_want));
			mContextHelpString = getString(R.string.webaddresscompose_w2);
		}
		
		bindConfirmButton(R.id.bt_ok);
		registerEditText(addressField);
	}

	@Override
	protected void onResume() {
		super.onResume();
		switch(searchMode) {
			case 1://url跳转
				SpeechManager.getInstance().speak(getString(R.string.webaddresscompose_w1)+getString(R.string.please_enter_the));
				break;
			case 2:///搜索
				SpeechManager.getInstance().speak(getString(R.string.webaddresscompose_w2)+getString(R.string.enter_what_you_wa));
				break;
			default:
				break;
		}
	}
}
