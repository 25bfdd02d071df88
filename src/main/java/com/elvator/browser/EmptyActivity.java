/*
 * Keeps a static reference to the most recently created instance so other code can close it with
 * finishActive, which does nothing when no instance exists.
 */
package com.elvator.browser;

import android.app.Activity;
import android.os.Bundle;

public class EmptyActivity extends Activity {
	private static EmptyActivity instance = null;
	
	public static void finishActive() {
		if(instance!=null)
			instance.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
	}

	@Override
	protected void onDestroy() {
		if (instance == this)
			instance = null;
		super.onDestroy();
	}
}
