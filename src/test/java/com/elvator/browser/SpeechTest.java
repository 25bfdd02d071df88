/*
 * Robolectric tests of the speech paths. They cover choosing a voice engine from the browser menu
 * and checking that the reader then speaks through it, auto-reading advancing when an utterance
 * completes and stopping when it is cut off, and a bound remote host service taking the speech
 * over from the platform engine until it disconnects. Each test starts from a set-up
 * BrowserActivity. Page-script messages come from element(), which stamps them with the reader's
 * current sequence so they are not treated as stale. tearDown restores the two statics a test may
 * change.
 */
package com.elvator.browser;

import static com.elvator.browser.Screens.idle;
import static com.elvator.browser.Screens.key;
import static com.elvator.browser.Screens.last;
import static com.elvator.browser.Screens.said;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;

import com.elvator.browser.kc.R;
import com.elvator.common.CommandListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lib.service.speech.TtsCallback;
import remote.service.api.IRemoteService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** Speech paths: voice settings, the engine the reader speaks through, auto-reading, the host app. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    private BrowserActivity act;

    @Before
    public void setUp() {
        // The idle lets speech and other work posted at start-up finish, so every test begins from
        // the main menu's settled state.
        act = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        // Both outlive the test otherwise.
        WebReaderActivity.loadingPage = true;
        ReflectionHelpers.setStaticField(TtsSettings.class, "preference", null);
    }

    /** Moves down the given number of items from the level's start and activates the last. */
    private void choose(int index) {
        // From the level's start the first press lands on item 0, so index 0 needs one press. For
        // example, choose(4) presses down five times before pressing Enter.
        key(act, KeyEvent.KEYCODE_DPAD_DOWN, index + 1);
        key(act, KeyEvent.KEYCODE_ENTER, 1);
    }

    private String voiceItem() {
        // The first item's description is where the settings list shows the engine now in use.
        return ((CommandListItem) act.mItemList.get(0)).cmdDes;
    }

    /** A page-script message reporting the element being read, for the current sequence. */
    private static String element(String text) {
        // The head is 35 zeros, then the type digit 0 at index 35, then 15 zeros, then the
        // five-digit sequence at index 51, with the text from index 56. A sequenceCounter of 3
        // gives "00003".
        String pad = "00000000000000000000000000000000000";
        return pad + "0" + pad.substring(0, 15)
                + String.format(Locale.ENGLISH, "%05d", WebReaderActivity.sequenceCounter) + text;
    }

    @Test
    public void voiceSettingsChangeTheEngineAndTheReadersPath() {
        // choose(4) opens the voice settings and choose(0) opens their first entry, the engine
        // list.
        choose(4);
        choose(0);
        assertEquals(act.getString(R.string.voice_engine_settings), last());
        assertEquals(4, act.mItemList.size());
        // Two presses reach item 1, the engine that is current by default. One more reaches item
        // 2, the "follow" choice, which Enter selects.
        key(act, KeyEvent.KEYCODE_DPAD_DOWN, 2);
        assertEquals("the current engine is marked", act.getString(R.string.voice_engine_iflytek) + ", "
                + act.getString(R.string.voice_engine_current), last());
        key(act, KeyEvent.KEYCODE_DPAD_DOWN, 1);
        key(act, KeyEvent.KEYCODE_ENTER, 1);
        String follow = act.getString(R.string.voice_engine_follow);
        assertTrue(said().contains(act.getString(R.string.voice_engine_set, follow)));
        // After a choice, the screen returns to the voice settings level rather than staying in
        // the engine list.
        assertEquals("back in the settings", R.string.voicesettings, ((CommandListItem) act.mItemList.get(0)).cmdStrId);
        assertEquals(follow, voiceItem());

        // Enter reopens the engine list from the voice item. Item 3, the third-party engine, only
        // announces that none is installed while the package manager finds none.
        key(act, KeyEvent.KEYCODE_ENTER, 1);
        choose(3);
        assertEquals("no engine installed: stays", act.getString(R.string.third_tts_none), last());
        ResolveInfo engine = new ResolveInfo();
        engine.serviceInfo = new ServiceInfo();
        engine.serviceInfo.packageName = "org.example.tts";
        engine.serviceInfo.name = "org.example.tts.Engine";
        engine.nonLocalizedLabel = "Example TTS";
        // Registering a resolver entry for the TTS service action makes the package manager report
        // one installed engine.
        shadowOf(act.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), engine);
        // The same item now opens a chooser instead of refusing.
        key(act, KeyEvent.KEYCODE_ENTER, 1);
        assertEquals(act.getString(R.string.third_tts_choose), last());
        choose(0);
        assertEquals(act.getString(R.string.voice_engine_third), voiceItem());

        WebReaderActivity reader = Robolectric.buildActivity(WebReaderActivity.class).setup().get();
        idle();
        // The reader builds its TextToSpeech when it first speaks, so the last instance is the one
        // the reader used.
        reader.sendToAndroid(element("Hello"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // mRequestedEngine is the platform TextToSpeech field holding the engine package given at
        // construction.
        assertEquals("spoken by the chosen engine", "org.example.tts", ReflectionHelpers.getField(tts, "mRequestedEngine"));
        assertEquals("Hello", last());
    }

    @Test
    public void autoReadingMovesOnWhenSaidAndEndsWhenCutOff() {
        // The controller is kept so the test can pause and resume the reader later.
        ActivityController<WebReaderActivity> c = Robolectric.buildActivity(WebReaderActivity.class).setup();
        WebReaderActivity reader = c.get();
        idle();
        // The flag is cleared so the key is acted on; tearDown sets it back.
        WebReaderActivity.loadingPage = false;
        // The right key starts auto-reading. seq is read afterwards, so it already counts the
        // request this key sent.
        key(reader, KeyEvent.KEYCODE_DPAD_RIGHT, 1);
        int seq = WebReaderActivity.sequenceCounter;
        reader.sendToAndroid(element("First"));
        assertEquals("the voice markup is stripped", "First", last());
        // Idling lets the shadow engine report the utterance as done, and the reader then requests
        // the next element, raising the counter by one.
        idle();
        assertEquals("said to the end: the next element is asked for", seq + 1, WebReaderActivity.sequenceCounter);

        reader.sendToAndroid(element("Second"));
        // Coming back to the screen says its name, cutting "Second" off.
        c.pause().resume();
        idle();
        assertEquals("cut off: reading ends", seq + 1, WebReaderActivity.sequenceCounter);
        // Once reading has ended, an element still gets said, but it no longer leads to a new
        // request.
        reader.sendToAndroid(element("Third"));
        idle();
        assertEquals(seq + 1, WebReaderActivity.sequenceCounter);
    }

    @Test
    public void aConnectedHostGetsTheSpeechUntilItGoes() {
        // Records each call the stub receives, formatted so the asserts can match it.
        final List<String> host = new ArrayList<String>();
        IRemoteService.Stub service = new IRemoteService.Stub() {
            @Override
            public void speak(String key, String text, int mode) {
                host.add(key + ":" + text + ":" + mode);
            }

            @Override
            public void speakWithCallback(String key, int execId, String text, int type, TtsCallback cb) {
                host.add(text);
            }

            @Override
            public void stop(String key) {
                host.add("stop");
            }
        };
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "org.example.host";
        info.serviceInfo.name = "org.example.host.Speech";
        // An entry for an intent named by the interface lets the app find the host service.
        shadowOf(act.getPackageManager()).addResolveInfoForIntent(new Intent(IRemoteService.class.getName()), info);
        // Binding to this component hands back the stub as the binder.
        shadowOf(act.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("org.example.host", "org.example.host.Speech"), service);
        // The activity is rebuilt after the registration so that its bind finds the host.
        act = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        idle();
        // The number of platform utterances so far; the host path must leave it unchanged.
        int platform = said().size();

        key(act, KeyEvent.KEYCODE_DPAD_DOWN, 1);
        String item = act.getString(R.string.inputwebaddress);
        // The host gets the app's package as key, the item text, and QUEUE_FLUSH as mode.
        assertTrue(host.contains(act.getPackageName() + ":" + item + ":" + TextToSpeech.QUEUE_FLUSH));
        WebReaderActivity reader = Robolectric.buildActivity(WebReaderActivity.class).setup().get();
        reader.sendToAndroid(element("Hello"));
        // The reader's text arrives through speakWithCallback with the voice-markup prefix still
        // on it.
        assertEquals("the host gets the voice markup", TtsSettings.iflytekPrefix + "Hello", host.get(host.size() - 1));
        assertEquals(platform, said().size());

        // Calling the static connection's disconnect callback directly stands for the host going
        // away.
        WebSessionState.serviceConnection.onServiceDisconnected(null);
        host.clear();
        key(act, KeyEvent.KEYCODE_DPAD_DOWN, 1);
        // After the disconnect, the next item is spoken by the platform engine and nothing more
        // reaches the host.
        assertEquals(act.getString(R.string.webbookmark), last());
        assertTrue(host.isEmpty());
    }
}
