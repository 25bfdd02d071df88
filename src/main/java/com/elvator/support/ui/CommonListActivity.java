package com.elvator.support.ui;

import android.widget.TextView;

import com.elvator.common.ListTouchFormActivity;
import com.elvator.support.R;

/**
 * A list screen that can also enter levels built by support classes ("fragments") and show a
 * prompt while its list is empty. The prompt becomes the help but is not said, so the level
 * entered after it does not say the same words twice.
 */
public class CommonListActivity extends ListTouchFormActivity {

    public void enter(ListTouchFormActivity.LevelInfo fragment) {
        notifyNewLevelEnter(this, fragment);
    }

    public void setPrompt(String text) {
        ((TextView) findViewById(R.id.touch_list_prompt)).setText(text);
        mContextHelpString = text;
    }
}
