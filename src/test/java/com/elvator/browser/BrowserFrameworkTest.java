/*
 * Robolectric tests that drive a fresh BrowserActivity through the Screens helpers. In the calls
 * here, swipe(v, 0, 200) moves down one item and (0, -200) moves up; a left swipe goes back and a
 * right swipe confirms. tap(v, true) activates an item and tap(v, false) is a single tap. The
 * checks read what was spoken, either the whole record (said) or the last phrase (last). Many
 * tests first take the first-run confirmation request off the queue, so their own nextForResult
 * calls see only the requests the menus make.
 */
package com.elvator.browser;

import static com.elvator.browser.Screens.idle;
import static com.elvator.browser.Screens.key;
import static com.elvator.browser.Screens.last;
import static com.elvator.browser.Screens.said;
import static com.elvator.browser.Screens.swipe;
import static com.elvator.browser.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.elvator.browser.bean.BookmarkItem;
import com.elvator.browser.download.InputActivity;
import com.elvator.browser.kc.R;
import com.elvator.common.CommandListItem;
import com.elvator.common.ConfigManager;
import com.elvator.common.DialogActivity;
import com.elvator.common.ListItem;
import com.elvator.common.ViewIds;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Drives BrowserActivity's menus, the bookmark and history lists, settings and DialogActivity. */
@RunWith(RobolectricTestRunner.class)
public class BrowserFrameworkTest {
    /**
     * Rebuilt for every test by setUp, so no level position or spoken record carries over between
     * tests.
     */
    private BrowserActivity act;
    private View list;
    private BookmarkManager db;

    @Before
    public void setUp() {
        // setup() takes the activity through its full start-up, so the opening speech and the
        // first-run dialog request have already happened.
        act = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        idle();
        list = act.findViewById(com.elvator.support.R.id.touch_list);
        // A second BookmarkManager on the same activity; tests use it to insert and count rows
        // directly, without the menus.
        db = new BookmarkManager(act);
    }

    // ---- helpers ----

    private String s(int id, Object... args) {
        return act.getString(id, args);
    }

    private static void down(View v, int times) {
        // Each call is one downward swipe, which moves one item.
        for (int i = 0; i < times; i++) swipe(v, 0, 200);
    }

    /** Moves to the item at index (from the level's start) and activates it by double tap. */
    private void choose(int index) {
        // A level starts before its first item, so index + 1 swipes are needed. For example,
        // choose(1) swipes twice, landing on item 0 and then on item 1, before the double tap.
        down(list, index + 1);
        tap(list, true);
    }

    /** A double tap whose second tap ends after the single tap's wait (300 ms) has run out. */
    private void slowDoubleTap() {
        // The wait ends 300 ms after the first tap's lift at d + 50, that is at d + 350. The
        // second touch goes down at d + 250, before that, and lifts at d + 400, after it.
        long d = SystemClock.uptimeMillis();
        long[][] events = { { d, d, MotionEvent.ACTION_DOWN }, { d, d + 50, MotionEvent.ACTION_UP },
                { d + 250, d + 250, MotionEvent.ACTION_DOWN }, { d + 250, d + 400, MotionEvent.ACTION_UP } };
        for (long[] e : events) {
            // Advances the main looper's clock to each event's time before dispatching it, so any
            // callback posted for an earlier time runs first. For the first event the step is
            // zero.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(e[1] - SystemClock.uptimeMillis()));
            // Arguments are down time, event time, action, x = 150, y = 150 and meta state 0.
            list.dispatchTouchEvent(MotionEvent.obtain(e[0], e[1], (int) e[2], 150, 150, 0));
        }
    }

    private int cmd(int i) {
        // The string id each command item was built with, used to tell which level is showing.
        return ((CommandListItem) act.mItemList.get(i)).cmdStrId;
    }

    private List<String> titles() {
        List<String> r = new ArrayList<String>();
        // The cast expects the bookmark or history list to be showing.
        for (ListItem item : act.mItemList) r.add(((BookmarkItem) item).title);
        return r;
    }

    private Intent nextForResult(Class<?> cls) {
        // Takes the next start-for-result off the queue and checks its target class. Requests must
        // be consumed in order, which is why tests drop the first-run request first.
        ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(cls.getName(), r.intent.getComponent().getClassName());
        return r.intent;
    }

    private DialogActivity dialog(Intent intent) {
        // Runs the dialog through its full start-up, so its text has already been spoken when this
        // returns.
        return Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
    }

    /**
     * Counts exact matches, used to check that a phrase was spoken only once or was repeated.
     */
    private static int count(List<String> list, String text) {
        int n = 0;
        for (String x : list) if (x.equals(text)) n++;
        return n;
    }

    // ---- tests ----

    @Test
    public void mainMenuLevelsByGestureAndKey() {
        assertTrue(said().contains(act.getString(com.elvator.support.R.string.app_name)));
        assertEquals("the opening words are said once", 1, count(said(), s(R.string.browser_w)));
        // The first level has five items, indices 0 to 4.
        assertEquals(5, act.mItemList.size());

        down(list, 1);
        assertEquals(s(R.string.inputwebaddress), last());
        swipe(list, 0, -200);
        // From item 0, moving up lands on the last item, the settings entry.
        assertEquals("moving up from the first item wraps", s(R.string.browsersetting), last());
        down(list, 1);
        // The slow double tap opens item 0, the web-address entry, and its level's heading is
        // spoken.
        slowDoubleTap();
        assertEquals(s(R.string.search_mode_selecti), last());
        // The opening words were spoken once at launch. A single tap would speak them as help, so
        // the count staying at 1 shows the held tap was dropped.
        assertEquals("a slow double tap is no single tap (help) first", 1, count(said(), s(R.string.browser_w)));
        assertEquals(R.string.inputadress, cmd(0));
        // Two swipes from the level's start land on index 1.
        down(list, 2);
        assertEquals(s(R.string.google), last());
        tap(list, false);
        assertEquals("single tap says the level's help", s(R.string.search_mode_selecti), last());
        // A left swipe goes back up one level, saying the back phrase and then the first level's
        // heading.
        swipe(list, -200, 0);
        assertEquals(s(R.string.browser_w), last());
        assertTrue(said().contains(s(R.string.back)));
        assertEquals(5, act.mItemList.size());

        // The cursor is restored to item 0, so one more step lands on item 1 (bookmarks), and
        // three more reach item 4.
        key(act, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("the level's place is kept", s(R.string.webbookmark), last());
        key(act, KeyEvent.KEYCODE_DPAD_DOWN);
        key(act, KeyEvent.KEYCODE_DPAD_DOWN);
        key(act, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(s(R.string.browsersetting), last());
        key(act, KeyEvent.KEYCODE_ENTER);
        assertEquals(s(R.string.browsersettings), last());
        assertEquals(R.string.voicesettings, cmd(0));
        // Back from the settings level behaves like the left swipe and returns to the first level.
        key(act, KeyEvent.KEYCODE_BACK);
        assertEquals(s(R.string.browser_w), last());
        key(act, KeyEvent.KEYCODE_MENU);
        assertEquals(s(R.string.browser_w), last());
        key(act, KeyEvent.KEYCODE_BACK);
        // Back with no level above finishes the activity.
        assertTrue("Back at the first level leaves", act.isFinishing());
    }

    @Test
    public void firstRunAsksOnceForConfirmation() {
        ShadowActivity.IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
        // Launch asks for the first-run confirmation as a DialogActivity with request code 1000.
        assertEquals(1000, r.requestCode);
        assertEquals(DialogActivity.class.getName(), r.intent.getComponent().getClassName());
        shadowOf(act).receiveResult(r.intent, Activity.RESULT_OK, null);
        // A new instance started after an OK answer asks nothing, so the answer outlives the first
        // activity.
        BrowserActivity again = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    @Test
    public void bookmarksListVisitRenameDelete() {
        // Drops the first-run request so that nextForResult below sees the bookmark menu's
        // requests.
        shadowOf(act).getNextStartedActivityForResult();
        choose(1);
        // With no bookmarks the list level is not entered, and the cursor stays on the bookmarks
        // item.
        assertEquals("no bookmarks: the list is not entered", s(R.string.collection_list_is), last());
        db.insertBookmark("http://a.example/", "Alpha");
        db.insertBookmark("http://b.example/", "Beta");
        // The rows now exist, so activating the same item opens the list.
        tap(list, true);
        assertEquals(s(R.string.webbookmarklist_w), last());
        assertEquals(2, act.mItemList.size());
        BookmarkItem first = (BookmarkItem) act.mItemList.get(0);
        down(list, 1);
        assertEquals(first.title, last());

        // Activating a bookmark opens its own menu: visit, rename, then delete.
        tap(list, true);
        assertEquals(s(R.string.webbookmarklistmenu_w), last());
        down(list, 1);
        tap(list, true);
        Intent visit = shadowOf(act).getNextStartedActivity();
        assertEquals(WebReaderActivity.class.getName(), visit.getComponent().getClassName());
        // The visit passes the chosen bookmark's URL as the WebAddress extra.
        assertEquals(first.url, visit.getStringExtra("WebAddress"));

        // The cursor stays on visit, so one step reaches rename.
        down(list, 1);
        tap(list, true);
        Intent rename = nextForResult(InputActivity.class);
        assertEquals(first.title, rename.getStringExtra("oldCollection"));
        InputActivity input = Robolectric.buildActivity(InputActivity.class, rename).setup().get();
        EditText field = input.findViewById(R.id.inputeditText);
        // An empty name is refused. Then an unchanged name is refused, and the input activity
        // stays open.
        field.setText("");
        input.findViewById(R.id.bt_ok).performClick();
        assertEquals(s(R.string.modify_name_cannot), last());
        field.setText(first.title);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(s(R.string.you_have_not_made_a), last());
        assertFalse(input.isFinishing());
        field.setText("Renamed");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        // The input's result has to be fed back to the browser for the rename to take effect and
        // be spoken.
        shadowOf(act).receiveResult(rename, Activity.RESULT_OK, shadowOf(input).getResultIntent());
        assertTrue(said().contains(s(R.string.modified_successful)));
        assertTrue(titles().contains("Renamed"));
        assertFalse(titles().contains(first.title));

        tap(list, true);
        // From the menu's start, three steps land on index 2, the delete entry.
        down(list, 3);
        tap(list, true);
        Intent ask = nextForResult(DialogActivity.class);
        DialogActivity confirm = dialog(ask);
        // The confirm text is the question followed by the swipe-right prompt.
        assertEquals(s(R.string.are_you_sure_you_wa_3) + s(R.string.stroke_right_to_con),
                ((TextView) confirm.findViewById(ViewIds.text)).getText().toString());
        // A right swipe in DialogActivity answers RESULT_OK.
        swipe(confirm.findViewById(ViewIds.linearlayout), 200, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        shadowOf(act).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals(s(R.string.webbookmarklist_w), last());
        assertEquals(1, act.mItemList.size());

        tap(list, true);
        down(list, 3);
        tap(list, true);
        shadowOf(act).receiveResult(nextForResult(DialogActivity.class), Activity.RESULT_OK, null);
        assertEquals(0, db.countBookmarks());
        // Deleting the last bookmark leaves the empty list and returns to the five-item first
        // level.
        assertEquals("deleting the last one leaves the list", 5, act.mItemList.size());
        assertEquals(s(R.string.browser_w), last());
    }

    @Test
    public void historyListVisitDeleteOneDeleteAll() {
        shadowOf(act).getNextStartedActivityForResult();
        db.insertHistory("http://a.example/", "Alpha");
        db.insertHistory("http://b.example/", "Beta");
        db.insertHistory("http://c.example/", "Gamma");
        choose(2);
        assertEquals(s(R.string.webhistorylist_w), last());
        assertEquals(3, act.mItemList.size());
        BookmarkItem first = (BookmarkItem) act.mItemList.get(0);
        // The first choose(0) opens the first entry's menu. The second choose(0) picks visit, the
        // menu's first entry.
        choose(0);
        assertEquals(s(R.string.webhistorylistmenu_w), last());
        choose(0);
        assertEquals(first.url, shadowOf(act).getNextStartedActivity().getStringExtra("WebAddress"));

        down(list, 1);
        tap(list, true);
        // A cancelled confirmation deletes nothing.
        shadowOf(act).receiveResult(nextForResult(DialogActivity.class), Activity.RESULT_CANCELED, null);
        assertEquals("cancelled: nothing deleted", 3, db.countHistory());
        // The cursor is still on the delete entry, so activating it again asks again.
        tap(list, true);
        shadowOf(act).receiveResult(nextForResult(DialogActivity.class), Activity.RESULT_OK, null);
        assertEquals(2, act.mItemList.size());
        assertFalse(titles().contains(first.title));

        tap(list, true);
        // Three steps land on the history menu's third entry. Confirming it leaves no history at
        // all, and the first level shows again.
        down(list, 3);
        tap(list, true);
        shadowOf(act).receiveResult(nextForResult(DialogActivity.class), Activity.RESULT_OK, null);
        assertEquals(0, db.countHistory());
        assertEquals(5, act.mItemList.size());
    }

    @Test
    public void settingsTogglesCacheAndAccessibility() throws Exception {
        // Item 4 is the settings level.
        choose(4);
        down(list, 2);
        // The current state is spoken after the option's name.
        assertEquals(s(R.string.wideview) + ", " + s(R.string.open_setting), last());
        tap(list, true);
        assertEquals(s(R.string.has_close), last());
        // The tap switches the option and stores false under "wideview".
        assertFalse(ConfigManager.getInstance().getBoolean("wideview", true));
        swipe(list, 0, -200);
        // Moving away and back speaks the item again, now with its new state.
        swipe(list, 0, 200);
        assertEquals(s(R.string.wideview) + ", " + s(R.string.close_setting), last());

        down(list, 1);
        tap(list, true);
        assertEquals(s(R.string.has_close), last());
        CommandListItem img = (CommandListItem) act.mItemList.get(2);
        assertEquals(s(R.string.close_setting), img.cmdDes);
        assertEquals(s(R.string.when_enabled_image), img.detailedIntro);
        // Re-reading the config file shows the change was written to disk, not only held in
        // memory.
        ConfigManager.init(new File(act.getFilesDir(), "config.data").getPath());
        assertFalse("saved to the config file", ConfigManager.getInstance().getBoolean("BrowserLoadImage", true));
        WebReaderActivity reader = Robolectric.buildActivity(WebReaderActivity.class,
                new Intent().putExtra("WebAddress", "http://a.example/")).setup().get();
        WebSettings page = ((WebView) reader.findViewById(R.id.webview)).getSettings();
        // A reader built afterwards turns off both the wide viewport and automatic image loading.
        assertFalse("the reader applies both", page.getUseWideViewPort() || page.getLoadsImagesAutomatically());
        tap(list, true);
        assertEquals(s(R.string.has_open), last());
        assertTrue(ConfigManager.getInstance().getBoolean("BrowserLoadImage", false));

        down(list, 1);
        tap(list, true);
        // This entry opens the system accessibility settings.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());

        // The cache is emptied, then filled with two one-byte files dated 1000 ms, so the expected
        // count is exactly 2.
        for (File f : act.getCacheDir().listFiles()) f.delete();
        for (String name : new String[] { "a", "b" }) {
            File f = new File(act.getCacheDir(), name);
            Files.write(f.toPath(), new byte[] { 1 });
            f.setLastModified(1000);
        }
        down(list, 1);
        tap(list, true);
        assertEquals(s(R.string.cache_file_s_cleared, 2), last());
        // Tapping again with those files gone speaks the other message.
        tap(list, true);
        assertEquals(s(R.string.cache_cleared), last());
    }

    @Test
    public void dialogTypesConfirmAndCancel() {
        // With no type set, the dialog asks the stock delete question.
        DialogActivity stock = dialog(new Intent(act, DialogActivity.class));
        String question = s(R.string.are_you_sure_del);
        assertEquals(question, ((TextView) stock.findViewById(ViewIds.text)).getText().toString());
        // The spoken text matches the shown text, with no voice markup left in it.
        assertEquals("said without its markup", question, last());
        tap(stock.findViewById(ViewIds.linearlayout), false);
        // A single tap repeats the question, so it has now been spoken twice.
        assertEquals(2, count(said(), question));
        // A left swipe cancels, finishes the dialog and speaks the cancel phrase.
        swipe(stock.findViewById(ViewIds.linearlayout), -200, 0);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(stock).getResultCode());
        assertTrue(stock.isFinishing());
        assertEquals(s(R.string.cancel_return), last());

        DialogActivity weibo = dialog(new Intent(act, DialogActivity.class).setType("Weiboregister").putExtra("PromptString", "Sign up?"));
        // This type shows the PromptString extra followed by the swipe-right prompt.
        assertEquals("Sign up?" + s(R.string.stroke_right_to_con), last());
        // The D-pad centre key confirms, as a right swipe does.
        key(weibo, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(Activity.RESULT_OK, shadowOf(weibo).getResultCode());
        assertEquals(s(R.string.ok), last());

        DialogActivity alarm = dialog(new Intent(act, DialogActivity.class).setType("Alarm").putExtra("PromptString", "Wake up"));
        // The Alarm type sets the window flag that shows it over the lock screen.
        assertTrue((alarm.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        swipe(alarm.findViewById(ViewIds.linearlayout), 200, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(alarm).getResultCode());

        DialogActivity call = dialog(new Intent(act, DialogActivity.class).setType("Call")
                .putExtra("PromptString", "Call Bob").putExtra("PhoneNumber", "12345"));
        assertEquals("Call Bob" + s(R.string.right_stroke_call), ((TextView) call.findViewById(ViewIds.text)).getText().toString());
        // For the Call type, a right swipe starts ACTION_CALL with a tel: URI made from the
        // PhoneNumber extra, then finishes.
        swipe(call.findViewById(ViewIds.linearlayout), 200, 0);
        Intent dial = shadowOf(call).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:12345", dial.getDataString());
        assertTrue(call.isFinishing());
    }
}
