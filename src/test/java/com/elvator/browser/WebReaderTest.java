/*
 * Robolectric tests of WebReaderActivity with no page script running. A shadow WebView records
 * each javascript: URL the reader runs, and the tests play the script's side by calling the "cpjs"
 * interface with headed messages. Most tests begin with openLoaded, which walks the reader through
 * page start, script load and finish. Gestures on the overlay, keys and client callbacks then make
 * the reader run scripts, which ran() drains for comparison. Screens the reader opens are found
 * with next(), built and operated, and their results are fed back with answer(). setUp clears the
 * static state that outlives a test.
 */
package com.elvator.browser;

import static com.elvator.browser.Screens.key;
import static com.elvator.browser.Screens.last;
import static com.elvator.browser.Screens.swipe;
import static com.elvator.browser.Screens.swipe2;
import static com.elvator.browser.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;

import com.elvator.browser.kc.R;
import com.elvator.common.ClipboardHelper;
import com.elvator.common.CommandListItem;
import com.elvator.common.DialogActivity;
import com.elvator.common.SpeechManager;
import com.elvator.common.ViewIds;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The reader: loading a page, reading it through the page script's messages, acting on it, and its
 * command menu. The WebView runs no script here: the test sends the script's messages itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebReaderTest.RecordingWebView.class, qualifiers = "qwerty")
public class WebReaderTest {
    /** Keeps each script the reader runs; as on a device, a javascript: URL leaves the page's URL alone. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so every shadow instance writes to one list; setUp clears it.
         */
        static final List<String> scripts = new ArrayList<String>();

        @Implementation
        protected void loadUrl(String url) {
            // The reader's wrapper is stripped from both ends, so "javascript:(function() {
            // GET_ALLNODES() })();" is kept as "GET_ALLNODES()". A script in any other form would
            // be cut wrongly.
            if (url.startsWith("javascript:")) {
                scripts.add(url.substring("javascript:(function() { ".length(), url.length() - " })();".length()));
            } else {
                // Other URLs go to ShadowWebView, which records them as the last loaded URL that
                // tests read.
                super.loadUrl(url);
            }
        }
    }

    private static final String URL = "http://example.com/";
    private WebReaderActivity reader;
    private MyWebView web;
    private View overlay;

    @Before
    public void setUp() {
        // Clearing the singleton gives each test a fresh session instead of the previous test's.
        ReflectionHelpers.setStaticField(WebSessionState.class, "instance", null);
        // Requests count up from here, so the first read call sends '00001'.
        WebReaderActivity.sequenceCounter = 0;
        WebReaderActivity.pendingLinkUrl = null;
        RecordingWebView.scripts.clear();
    }

    // ---- helpers ----

    private static void idle() {
        // Unlike Screens.idle, this advances the clock 1.5 s, so delayed work also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    private String s(int id) {
        return reader.getString(id);
    }

    /** The scripts run in the page since the last call, less the collecting each key release asks for. */
    private static List<String> ran() {
        // The list is copied and then cleared, so each call returns only the scripts run since the
        // previous call.
        List<String> r = new ArrayList<String>(RecordingWebView.scripts);
        RecordingWebView.scripts.clear();
        // removeAll drops every occurrence, not just the first.
        r.removeAll(Arrays.asList("INIT_GLOBAL_ALLNODES()"));
        return r;
    }

    private void open(Intent intent) {
        reader = Robolectric.buildActivity(WebReaderActivity.class, intent).setup().get();
        web = (MyWebView) reader.findViewById(R.id.webview);
        overlay = reader.findViewById(R.id.gestureoverlayview);
        idle();
    }

    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    private WebChromeClient chrome() {
        return shadowOf(web).getWebChromeClient();
    }

    /** A message from the page script: 56-character head with the type at 35 and the sequence at 51. */
    private void send(int type, int seq, String payload) {
        ((WebReaderActivity) shadowOf(web).getJavascriptInterface("cpjs"))
                .sendToAndroid(String.format("%035d%d%015d%05d%s", 0, type, 0, seq, payload));
    }

    /** The messages of one element read by the call of the given sequence. */
    private void element(int seq, String state, String text) {
        // Each element arrives as an NTS marker carrying the sequence, then the state as a type-2
        // message, then the text as a type-0 message.
        send(2, seq, "NTS:" + seq);
        send(2, seq, state);
        send(0, seq, text);
        idle();
    }

    private void openLoaded() {
        open(new Intent().putExtra("WebAddress", URL).putExtra("searchmode", 1));
        client().onPageStarted(web, URL, null);
        // The script-loaded message carries the page URL straight after its tag.
        send(2, 0, "LOAD_SCRIPT_SUCCESS" + URL);
        client().onPageFinished(web, URL);
        send(2, 0, "LOADFINISHED");
        idle();
        // Draining here means tests see only the scripts they cause.
        ran();
    }

    /** The next activity the given one started, skipping others. */
    private static Intent next(Activity a, Class<?> cls) {
        // Intents of other classes are consumed and discarded on the way, so a later call cannot
        // find them.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        throw new AssertionError(cls.getSimpleName() + " not started");
    }

    private static <T extends Activity> T build(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands the finished screen's result back to the reader. */
    private void answer(Intent request, Activity done) {
        // The result exists only once the screen has finished, hence the check first.
        assertTrue(done.isFinishing());
        // The result goes to the reader under the request intent, the way the platform would
        // return it.
        shadowOf(reader).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    private static void type(Activity a, int field, String text, int button) {
        ((EditText) a.findViewById(field)).setText(text);
        a.findViewById(button).performClick();
        idle();
    }

    // ---- tests ----

    @Test
    public void addressFromMenuAndIntentsLoad() {
        // Mode 1 is the address entry and mode 2 the search entry, picked by one or two presses in
        // the submenu that the first menu item opens.
        for (int mode = 1; mode <= 2; mode++) {
            BrowserActivity menu = build(BrowserActivity.class, null);
            key(menu, KeyEvent.KEYCODE_DPAD_DOWN);
            key(menu, KeyEvent.KEYCODE_ENTER);
            for (int i = 0; i < mode; i++) key(menu, KeyEvent.KEYCODE_DPAD_DOWN);
            key(menu, KeyEvent.KEYCODE_ENTER);
            WebAddressCompose compose = build(WebAddressCompose.class, next(menu, WebAddressCompose.class));
            // Clearing here keeps intents started before this point out of the later next() and
            // null checks.
            shadowOf(compose).clearNextStartedActivities();
            if (mode == 1) {
                // An empty address and a bare word are each refused with spoken advice, and
                // neither starts the reader.
                type(compose, R.id.urladdresscontent, "", R.id.bt_ok);
                assertEquals(compose.getString(R.string.web_address_cannot), last());
                type(compose, R.id.urladdresscontent, "example", R.id.bt_ok);
                assertEquals(compose.getString(R.string.the_web_address_for), last());
                assertNull("refused input starts nothing", shadowOf(compose).getNextStartedActivity());
            }
            if (mode == 1) {
                type(compose, R.id.urladdresscontent, "example.com", R.id.bt_ok);
            } else {
                ((EditText) compose.findViewById(R.id.urladdresscontent)).setText("cats");
                // The Enter key submits the search, just as the OK button does.
                key(compose, KeyEvent.KEYCODE_ENTER);
            }
            open(next(compose, WebReaderActivity.class));
            assertNull("one press starts one reader", shadowOf(compose).getNextStartedActivity());
            assertEquals(mode == 1 ? "http://example.com" : "https://www.google.com/search?q=cats", shadowOf(web).getLastLoadedUrl());
        }
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a")));
        assertEquals("https://example.org/a", shadowOf(web).getLastLoadedUrl());
        // HTML given as WebContent is loaded as data rather than from a URL.
        open(new Intent().putExtra("WebContent", "<p>Hi</p>"));
        assertEquals("<p>Hi</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);

        // A typed address that fails is searched for once; a later failure stays where it is.
        open(new Intent().putExtra("WebAddress", "example.com").putExtra("searchmode", 1));
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. When the failing URL is the typed address, the
        // reader loads a Baidu search for the text that was typed.
        client().onReceivedError(web, -2, "", "http://example.com/");
        assertEquals("http://m.baidu.com/s?word=example.com", shadowOf(web).getLastLoadedUrl());
        // A failure on a different URL, after the search is already loaded, leaves the last loaded
        // URL where it is.
        client().onReceivedError(web, -2, "", "http://other.org/");
        assertEquals("http://m.baidu.com/s?word=example.com", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pageStartAndFinish() throws Exception {
        open(new Intent().putExtra("WebAddress", URL).putExtra("searchmode", 1));
        client().onPageStarted(web, URL, null);
        assertEquals(s(R.string.loading_please_wai_1), last());
        // Progress is what makes the reader inject its loader, which is the first script recorded.
        chrome().onProgressChanged(web, 50);
        String loader = ran().get(0);
        // The loader points a script tag at the page URL plus the files path. That URL matches
        // what shouldInterceptRequest serves below.
        assertTrue(loader, loader.contains("a.src=\"" + URL + "/data/data/com.elvator.browser/files/webjs/ideal-all.js\""));
        assertTrue(loader.contains("GET_ALLNODES()"));
        WebResourceResponse js = client().shouldInterceptRequest(web, URL + "/data/data/com.elvator.browser/files/webjs/ideal-all.js");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = js.getData();
        // Read byte by byte until read() returns -1 at the end of the stream.
        for (int b; (b = in.read()) >= 0; ) out.write(b);
        assertTrue("the page script is served", out.toString("UTF-8").contains("function IDEAL_INTERFACE_ReadNext("));

        // Before the script reports itself loaded, a swipe is answered with the please-wait
        // message instead of a read.
        swipe(overlay, 0, 200);
        assertEquals("no reading before the page is ready", s(R.string.loading_please_wai), last());
        send(2, 0, "LOAD_SCRIPT_SUCCESS" + URL);
        client().onPageFinished(web, URL);
        // onPageFinished is reported twice; the history check below shows the page is still stored
        // once.
        client().onPageFinished(web, URL);
        assertEquals(Arrays.asList("GET_ALLNODES()", "GET_ALLNODES_ON_LOAD_PAGE_FINISH()"), ran().subList(0, 2));
        send(2, 0, "LOADFINISHED");
        idle();
        assertEquals(s(R.string.load_complete), last());
        // A fresh manager on the reader's context reads the same database the reader wrote to.
        BookmarkManager db = new BookmarkManager(reader);
        assertEquals("the page is in the history once", 1, db.countHistory());
        db.close();
    }

    @Test
    public void readingSpeaksTheScriptsMessagesAndMovesFocus() {
        openLoaded();
        // A downward swipe reads the next element, and the sequence in the call becomes '00001'.
        swipe(overlay, 0, 200);
        assertEquals(Arrays.asList("IDEAL_INTERFACE_ReadNext('00001');"), ran());
        int w = reader.getResources().getDisplayMetrics().widthPixels;
        // A RECT message gives left, top, right and bottom, then the screen width and twice it.
        // With these numbers the overlay keeps the rectangle unchanged.
        send(0, 1, "RECT10_20_110_60_" + w + "_" + w * 2);
        // The METAHeading_ prefix is spoken as a suffix, giving "Welcome, heading".
        element(1, "NoInput", "METAHeading_Welcome");
        assertEquals("Welcome, heading", last());
        assertEquals(new Rect(10, 20, 110, 60), ReflectionHelpers.getField(overlay, "bounds"));
        // A single tap repeats the current text without its type.
        tap(overlay, 1);
        assertEquals("Welcome", last());
        // A sequence below the current one, 0 against 1, is ignored.
        element(0, "NoInput", "METALink_Stale");
        assertEquals("an element of an older call is not said", "Welcome", last());

        // Each read call takes the next sequence: the upward swipe sends ReadPrevious '00002' and
        // DPAD_DOWN sends ReadNext '00003'. Keys 8 and 2 move to the next and previous page.
        swipe(overlay, 0, -200);
        key(reader, KeyEvent.KEYCODE_DPAD_DOWN);
        key(reader, KeyEvent.KEYCODE_8);
        key(reader, KeyEvent.KEYCODE_2);
        assertEquals("a released key has the page collected again", "INIT_GLOBAL_ALLNODES()",
                RecordingWebView.scripts.get(RecordingWebView.scripts.size() - 1));
        assertEquals(Arrays.asList("IDEAL_INTERFACE_ReadPrevious('00002');", "IDEAL_INTERFACE_ReadNext('00003');",
                "IDEAL_DOM_GET_NEXTPAGE();", "IDEAL_DOM_GET_PREVPAGE();"), ran());
        // A state message starting with PageisEnd_ is announced as the last page.
        send(2, 3, "PageisEnd_");
        assertEquals(s(R.string.last_page_reached), last());
        // A type-1 message is spoken exactly as it came.
        send(1, 3, "Said as it is");
        assertEquals("Said as it is", last());

        // A two-finger swipe sideways hands the page's text to the platform's screen reader.
        swipe2(overlay, 200);
        assertEquals(Arrays.asList("IDEAL_INTERFACE_GET_VIRTUAL()"), ran());
        // The lines between VIRTUAL_START and VIRTUAL_END are joined with newlines, and the blank
        // one is dropped, giving "Welcome\nNext\n".
        for (String m : Arrays.asList("VIRTUAL_START", "VIRTUAL Welcome", "VIRTUAL  ", "VIRTUAL Next", "VIRTUAL_END")) {
            send(2, 3, m);
        }
        idle();
        assertEquals("Welcome\nNext\n", web.getContentDescription());

        // Auto read stops at the page's end or on back.
        swipe(overlay, 200, 0);
        assertTrue(ran().contains("IDEAL_INTERFACE_ReadNext('00004');"));
        // METAPageEnd_ is said as "End of the page" and requests nothing further.
        element(4, "NoInput", "METAPageEnd_");
        assertEquals("End of the page", last());
        assertTrue(ran().isEmpty());
        // A right swipe restarts reading and a left swipe stops it with a message. A second left
        // swipe, with no history, closes the reader.
        swipe(overlay, 200, 0);
        swipe(overlay, -200, 0);
        assertEquals(s(R.string.stop_reading), last());
        assertFalse(reader.isFinishing());
        swipe(overlay, -200, 0);
        assertTrue("back with nothing to go back to leaves", reader.isFinishing());
    }

    @Test
    public void actingOnEditFieldAndDropDowns() {
        openLoaded();
        // The text after "EditTextInput:" becomes the initial value, and a double tap acts on the
        // element under sequence '00001'.
        element(0, "EditTextInput:dogs", "METAEdit_Search dogs");
        tap(overlay, 2);
        assertTrue(ran().contains("IDEAL_INTERFACE_ActOnCurrentElem('00001');"));
        Intent request = next(reader, BrowserWebPageInput.class);
        assertEquals("dogs", request.getStringExtra("WebPageInputInitialStr"));
        BrowserWebPageInput input = build(BrowserWebPageInput.class, request);
        type(input, R.id.web_page_input, "it's", R.id.bt_ok);
        answer(request, input);
        // The apostrophe is escaped with a backslash, so it cannot end the script's quoted string.
        assertEquals(Arrays.asList("IDEAL_INTERFACE_SetCurrentElemValue('it\\'s')"), ran());

        // Each row holds the state message, the number of down presses to make in the list, and
        // the value the reader must write back.
        String[][] combos = { { "ComboBoxValue:0_DM_0r_DM_Red_DM_1b_DM_Blue", "1", "0" },
                { "ComboBoxValue:1_DM_1r_DM_Red_DM_0b_DM_Blue", "2", "1,1" } };
        for (String[] c : combos) {
            element(1, c[0], "METAComboBox_Colour");
            tap(overlay, 2);
            request = next(reader, BrowserWebPageComboSelect.class);
            BrowserWebPageComboSelect select = build(BrowserWebPageComboSelect.class, request);
            assertEquals(2, select.mItemList.size());
            for (int i = 0; i < Integer.parseInt(c[1]); i++) key(select, KeyEvent.KEYCODE_DPAD_DOWN);
            key(select, KeyEvent.KEYCODE_ENTER);
            // A right swipe on the list confirms the choice and closes the select screen.
            swipe(select.findViewById(com.elvator.support.R.id.touch_list), 200, 0);
            answer(request, select);
            assertTrue(ran().contains("IDEAL_INTERFACE_SetCurrentElemValue('" + c[2] + "')"));
        }
        // The page puts the focus in a field itself.
        send(2, 1, "EditTextInput:typed");
        send(2, 1, "CHANGE_FOCUSE");
        idle();
        assertEquals("typed", next(reader, BrowserWebPageInput.class).getStringExtra("WebPageInputInitialStr"));
    }

    @Test
    public void scriptDialogsLoginAndPhoneLinks() {
        openLoaded();
        // The receivers do nothing; the asserts read each result's own confirmed or cancelled
        // state.
        JsResult alert = new JsResult(r -> { }), confirm = new JsResult(r -> { });
        chrome().onJsAlert(web, URL, "Hello", alert);
        Intent request = next(reader, DialogActivity.class);
        assertEquals(s(R.string.dialog) + "Hello", request.getStringExtra("PromptString"));
        DialogActivity dialog = build(DialogActivity.class, request);
        // A right swipe on the dialog confirms it and a left swipe cancels it, as the two asserts
        // below show.
        swipe(dialog.findViewById(ViewIds.linearlayout), 200, 0);
        answer(request, dialog);
        chrome().onJsConfirm(web, URL, "Sure?", confirm);
        request = next(reader, DialogActivity.class);
        dialog = build(DialogActivity.class, request);
        swipe(dialog.findViewById(ViewIds.linearlayout), -200, 0);
        answer(request, dialog);
        assertTrue(alert.getResult());
        assertTrue(shadowOf(confirm).wasCancelled());

        JsPromptResult prompt = new JsPromptResult(r -> { }), refused = new JsPromptResult(r -> { });
        for (JsPromptResult p : new JsPromptResult[] { prompt, refused }) {
            chrome().onJsPrompt(web, URL, "Name?", "Bob", p);
            request = next(reader, BrowserWebPageInput.class);
            BrowserWebPageInput input = build(BrowserWebPageInput.class, request);
            assertEquals("Bob", ((EditText) input.findViewById(R.id.web_page_input)).getText().toString());
            if (p == prompt) {
                // OK returns the field's text, which is still the page's default "Bob"; back
                // cancels the prompt.
                input.findViewById(R.id.bt_ok).performClick();
            } else {
                key(input, KeyEvent.KEYCODE_BACK);
            }
            answer(request, input);
        }
        assertEquals("Bob", prompt.getStringResult());
        assertTrue("a refused prompt answers the page too", shadowOf(refused).wasCancelled());

        final List<String> login = new ArrayList<String>();
        // The handler records proceed calls, so the assert shows what the login form finally sent.
        client().onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
            @Override
            public void proceed(String name, String password) {
                login.add(name + ":" + password);
            }
        }, "example.com", "realm");
        request = next(reader, WebLoginActivity.class);
        WebLoginActivity form = build(WebLoginActivity.class, request);
        // The first press, with the password still empty, produces no proceed call. The second
        // press, with both fields filled, produces exactly one.
        form.findViewById(R.id.webpassname).requestFocus();
        type(form, R.id.webpassname, "ann", R.id.btn_Login);
        type(form, R.id.webpassword, "pw", R.id.btn_Login);
        answer(request, form);
        assertEquals(Arrays.asList("ann:pw"), login);

        for (boolean yes : new boolean[] { false, true }) {
            // A tel: link is taken over by the reader and asks first. Refusing starts no dial
            // intent, and accepting starts one carrying the number.
            assertTrue(client().shouldOverrideUrlLoading(web, "tel:123"));
            request = next(reader, DialogActivity.class);
            assertEquals(s(R.string.are_you_sure_you_wa_13), request.getStringExtra("PromptString"));
            dialog = build(DialogActivity.class, request);
            swipe(dialog.findViewById(ViewIds.linearlayout), yes ? 200 : -200, 0);
            answer(request, dialog);
            Intent dial = shadowOf(reader).getNextStartedActivity();
            assertEquals(yes ? "tel:123" : null, dial == null ? null : dial.getDataString());
        }
    }

    /** Opens the page menu by long press and chooses the command. */
    private WebPageCommandsActivity command(int strId) {
        // Kind 3 is the long press that opens the page command menu.
        tap(overlay, 3);
        Intent request = next(reader, WebPageCommandsActivity.class);
        WebPageCommandsActivity menu = build(WebPageCommandsActivity.class, request);
        View list = menu.findViewById(com.elvator.support.R.id.touch_list);
        for (int i = 0; i < menu.mItemList.size(); i++) {
            if (((CommandListItem) menu.mItemList.get(i)).cmdStrId == strId) {
                ((AdapterView<?>) list).performItemClick(null, i, i);
                idle();
                if (menu.isFinishing()) {
                    answer(request, menu);
                }
                return menu;
            }
        }
        // Thrown when the menu does not list the command.
        throw new AssertionError("no command " + menu.getString(strId));
    }

    private String clip() {
        return ClipboardHelper.getClipboardText(reader);
    }

    @Test
    public void pageCommands() {
        openLoaded();
        command(R.string.readcontent);
        assertTrue(ran().contains("IDEAL_INTERFACE_ReadNext('00001');"));
        command(R.string.refresh);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // Two history entries make both back and forward possible.
        shadowOf(web).pushEntryToHistory(URL);
        shadowOf(web).pushEntryToHistory(URL + "a");
        command(R.string.gobackwardpage);
        command(R.string.goforwardpage);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals(1, shadowOf(web).getGoForwardInvocations());

        command(R.string.copypagelink);
        assertEquals(URL, clip());
        // Sharing starts a chooser whose inner intent carries the title and the URL on separate
        // lines.
        Intent share = shadowOf(command(R.string.sharepagelink)).getNextStartedActivity();
        assertEquals(web.getTitle() + "\n" + web.getUrl(),
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        // The link from GETLINK_ is percent-decoded when copied, so %25 becomes %.
        send(2, 0, "GETLINK_http://example.com/a%25b");
        element(0, "NoInput", "METALink_First");
        command(R.string.copylink);
        assertEquals("http://example.com/a%b", clip());
        command(R.string.copytoclipboard);
        assertEquals("First", clip());
        // The start point marks "First"; after "Second" is read, the block copy joins the two with
        // a fullwidth comma, U+FF0C.
        command(R.string.setstartpoint);
        element(0, "NoInput", "Second");
        command(R.string.copyblocktoclipboard);
        assertEquals("First\uff0cSecond", clip());
        command(R.string.reportclipboardcontent);
        assertEquals("First\uff0cSecond", last());

        command(R.string.addbookmark);
        assertEquals(s(R.string.favorites_successfu), last());
        // The same page added twice is reported as already present.
        command(R.string.addbookmark);
        assertEquals(s(R.string.link_already_exists), last());
        WebPageCommandsActivity menu = command(R.string.browserhidequit);
        assertTrue(shadowOf(menu).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // Starting a load gives the stop command something to stop.
        client().onPageStarted(web, URL + "b", null);
        command(R.string.stopload);
        command(R.string.backfromwebview);
        assertTrue(reader.isFinishing());

        // The menu may come back with no web view left to reload.
        SpeechManager.getInstance().setWebView(null);
        menu = build(WebPageCommandsActivity.class, new Intent());
        ((AdapterView<?>) menu.findViewById(com.elvator.support.R.id.touch_list)).performItemClick(null, 1, 1);
        assertTrue(menu.isFinishing());
    }
}
