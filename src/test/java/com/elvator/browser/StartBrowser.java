package com.elvator.browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elvator.browser.kc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;

/**
 * The start example (mvn -q test -Dtest=StartBrowser): launches the browser as Android would,
 * then prints the main menu it shows and the words it spoke.
 */
@RunWith(RobolectricTestRunner.class)
public class StartBrowser {
    @Test
    public void start() {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The host's part: create the service the activity started.
        Intent service = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(UnkillService.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        System.out.println("Menu:");
        FrameLayout parent = new FrameLayout(activity);
        for (int i = 0; i < activity.mListAdapter.getCount(); i++) {
            TextView text = activity.mListAdapter.getView(i, null, parent).findViewById(R.id.touch_list_item_text);
            System.out.println("  " + text.getText());
        }
        System.out.println("Spoken:");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        for (String words : shadowOf(tts).getSpokenTextList()) {
            System.out.println("  " + words);
        }
    }
}
