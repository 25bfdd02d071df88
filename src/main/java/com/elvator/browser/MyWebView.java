/*
 * WebView that adjusts the editor attributes it reports to the keyboard and remembers the
 * resulting InputConnection, so performImeAction can later send a search action to the focused web
 * field. Touch events are passed on to WebView but always reported as handled.
 */
package com.elvator.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

public class MyWebView extends WebView {		
	public MyWebView(Context context) {
		super(context);
	}
	
	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Tests whether type contains all the bits of any of the three web text variations.
	 */
	private boolean isWebTextVariation(int type) {
		if((type & InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT)==InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT)
			return true;
		if((type & InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)==InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)
			return true;
		if((type & InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)==InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
			return true;
		return false;
	}
	
	/**
	 * Both are captured in onCreateInputConnection and stay zero and null until the keyboard first
	 * connects.
	 */
	private int imeAction;
	private InputConnection inputConnection;
	
	public void performImeAction() {
		// Only the search action is forwarded; any other stored action, or having no connection
		// yet, makes this call do nothing.
		if(imeAction == EditorInfo.IME_ACTION_SEARCH  && inputConnection!=null) {
			inputConnection.performEditorAction(imeAction);
		}
	}
	
	 @Override  
     public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection ic = super.onCreateInputConnection(outAttrs);          
		int type = outAttrs.inputType;
		// A plain text type gets the web edit variation; other variations (password, URI, email)
		// are kept.
		if(!isWebTextVariation(type) && (type & InputType.TYPE_MASK_VARIATION) == InputType.TYPE_TEXT_VARIATION_NORMAL)
			outAttrs.inputType = type | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT;
		
		inputConnection = ic;
		// IME_MASK_ACTION keeps just the action bits, dropping the flag bits in imeOptions.
		imeAction = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
		
		return ic; 	
	} 

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		return true;
	}
}
