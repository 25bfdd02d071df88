/*
 * Single-field text editor that returns the entered text as "changeName" with RESULT_OK. The
 * "oldName" or "oldCollection" extra picks the mode, which sets the prefilled text, title, spoken
 * prompts and the prompt onResume speaks. onConfirm speaks a message and keeps the screen open
 * when the text is empty or equals the original.
 */
package com.elvator.browser.download;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.elvator.browser.kc.R;
import com.elvator.common.CallHelper;
import com.elvator.common.InputTouchFormActivity;
import com.elvator.common.SpeechManager;

public class InputActivity extends InputTouchFormActivity {
	private String titleText = null;
	private EditText inputEditText = null;
	private String originalName = null;
	private String originalCollection = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.input_activity);

		Intent intent = getIntent();
		originalName = intent.getStringExtra("oldName");
		originalCollection = intent.getStringExtra("oldCollection");
		TextView inputTextView = (TextView) findViewById(R.id.inputtextView);
		inputEditText = (EditText) findViewById(R.id.inputeditText);

		if (originalName != null) {
			titleText = getString(R.string.filename_change);
			inputTextView.setText(titleText);
			inputEditText.setText(originalName);
			mEnterString = getString(R.string.filename_change_activity);
			mContextHelpString = getString(R.string.filename_change);
		}
		// If both extras are present, this block runs second and its collection settings replace
		// the file-name ones.
		if (originalCollection != null) {
			titleText = getString(R.string.collection_change);
			inputTextView.setText(titleText);
			inputEditText.setText(originalCollection);
			mEnterString = getString(R.string.collection_change);
			mContextHelpString = getString(R.string.collection_change);
		}

		inputEditText.setOnEditorActionListener(onEditorActionListener);
		inputEditText.requestFocus();
		CallHelper.showKeyboard(inputEditText);

		bindConfirmButton(R.id.bt_ok);
		registerEditText(inputEditText);
	}

	@Override
	protected void onConfirm() {
		// Emptiness is checked first; equals on a null original is false, so only the extra that
		// was supplied can block as unchanged.
		if (inputEditText.getText().length() <= 0) {
			SpeechManager.getInstance().speak(getString(R.string.modify_name_cannot));
			return;
		} else if (inputEditText.getText().toString().equals(originalName)
				|| inputEditText.getText().toString().equals(originalCollection)) {
			SpeechManager.getInstance().speak(getString(R.string.you_have_not_made_a));
			return;
		}
		Intent intent = new Intent();
		// Both modes return the text under this key; DownloadManagerActivity reads it as the new
		// base name.
		intent.putExtra("changeName", inputEditText.getText().toString());
		setResult(RESULT_OK, intent);
		finish();
	}

    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	SpeechManager.getInstance().speakNow(getString(R.string.backpress));
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Speaks the mode's prompt each time the screen resumes, not only on first display.
		if (originalName != null) {
			SpeechManager.getInstance().speak(getString(R.string.filename_change_activity));
		}
		if (originalCollection != null) {
			SpeechManager.getInstance().speak(getString(R.string.collection_change_activity));
		}
	}
}
