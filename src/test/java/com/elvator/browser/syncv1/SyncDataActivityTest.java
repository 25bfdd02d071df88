/*
 * Tests that drive SyncDataActivity under Robolectric through signing in, backing up bookmarks and
 * restoring them. setUp signs out, starts speech, runs background tasks inline and selects Wi-Fi,
 * so each test begins signed out, on Wi-Fi and with no backups. Each test opens the screen with
 * open(), picks list rows with click() and answers dialogs with confirm(), each of which ends in
 * idle(). It then checks the texts from said() and last(), the numbered zips in the store folder,
 * or the bookmark rows read back by savedUrls().
 */
package com.elvator.browser.syncv1;

import static com.elvator.browser.Screens.idle;
import static com.elvator.browser.Screens.last;
import static com.elvator.browser.Screens.said;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import com.elvator.browser.BookmarkManager;
import com.elvator.browser.bean.BookmarkItem;
import com.elvator.browser.kc.R;
import com.elvator.common.CommandListItem;
import com.elvator.common.ListItem;
import com.elvator.common.SpeechManager;
import com.elvator.support.auth.NewDAuth;
import com.elvator.support.auth.syncv1.SyncFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import json.core.util.JsonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Bookmark cloud backup and restore, from SyncDataActivity through the stand-in store. */
@RunWith(RobolectricTestRunner.class)
public class SyncDataActivityTest {
    private Application app;
    private BookmarkManager bookmarks;
    private File store;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the token makes isLogin() false, so the first open() in each test goes through
        // loginCloud.
        ReflectionHelpers.setStaticField(NewDAuth.class, "sToken", null);
        // The browser starts speech before this screen is opened.
        SpeechManager.getInstance().init(app);
        // Background work runs at once; its result is handed to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        bookmarks = new BookmarkManager(app);
        // The folder Sync keeps for the FAVOURITE type, files/cloud/FAVOURITE, where each backup
        // is stored as <id>.zip.
        store = new File(app.getFilesDir(), "cloud/FAVOURITE");
        // Wi-Fi is the default so a backup goes ahead without the mobile-data question; the tests
        // switch network when they need another case.
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        // Dropping the SpeechManager instance lets the next test's init start from a new one.
        ReflectionHelpers.setStaticField(SpeechManager.class, "sInstance", null);
    }

    private void network(int type) {
        // A negative type means no active network at all, as network(-1) does in the refusal test.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static SyncDataActivity open() {
        // setup() takes the activity through create, start and resume; idle() then runs what the
        // sign-in task posted to the main looper.
        SyncDataActivity a = Robolectric.buildActivity(SyncDataActivity.class).setup().get();
        idle();
        return a;
    }

    private static void click(SyncDataActivity a, int position) {
        ((ListView) a.findViewById(com.elvator.support.R.id.touch_list)).performItemClick(null, position, position);
        idle();
    }

    /** Answers the confirmation on screen with the centre key. */
    private static void confirm() {
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        idle();
    }

    private List<String> savedUrls() {
        List<String> urls = new ArrayList<String>();
        // Reads bookmark rows straight from the database in url_id order, so the restore test can
        // check the order in which rows were written.
        Cursor c = app.openOrCreateDatabase("db_url", 0, null)
                .rawQuery("select url_urlStr from url_info where isbookmark = 1 order by url_id", null);
        while (c.moveToNext()) {
            urls.add(c.getString(0));
        }
        c.close();
        return urls;
    }

    @Test
    public void signsInFirstThenOpensAtOnce() {
        SyncDataActivity a = open();
        List<String> said = said();
        assertTrue(said.contains(app.getString(R.string.sync_signing_in)));
        // Row 0 is always the backup command; stored backups follow it.
        assertEquals(R.string.sync_backup_now, ((CommandListItem) a.mItemList.get(0)).cmdStrId);
        assertEquals(app.getString(R.string.cloud_sync_interfac), last());

        // On the second open the token is still set, so no sign-in runs, and one row means no
        // backups are stored yet.
        int before = said.size();
        a = open();
        assertEquals(1, a.mItemList.size());
        assertFalse("signed in: no second sign-in", said().subList(before, said().size())
                .contains(app.getString(R.string.sync_signing_in)));
    }

    @Test
    public void backUpAsksFirstOnMobileDataThenStoresTheBookmarksAsJson() throws Exception {
        bookmarks.insertBookmark("http://a.example/", "A");
        bookmarks.insertBookmark("http://b.example/", "B");
        network(ConnectivityManager.TYPE_MOBILE);
        SyncDataActivity a = open();
        click(a, 0);
        // browser.zip is already written when the question is asked, and its formatted size is
        // part of the prompt.
        String size = android.text.format.Formatter.formatFileSize(app, new File(app.getFilesDir(), "browser.zip").length());
        assertTrue(last().startsWith(app.getString(R.string.this_synchronized_consume_data_w, size)));
        assertFalse("nothing sent before the answer", store.exists() && store.list().length > 0);
        confirm();
        assertEquals(app.getString(R.string.sync_backup_done), last());
        // The store was empty, so the upload gets id 1; each later upload takes the newest id plus
        // one.
        try (ZipFile zip = new ZipFile(new File(store, "1.zip"))) {
            String json = new String(zip.getInputStream(zip.getEntry("browser.txt")).readAllBytes(), StandardCharsets.UTF_8);
            List<BookmarkItem> items = JsonUtil.parseList(json, BookmarkItem.class);
            assertEquals(2, items.size());
            assertTrue(json.contains("http://a.example/") && json.contains("http://b.example/"));
        }

        network(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi the click uploads at once, as 2.zip.
        click(a, 0);
        assertTrue("not asked on Wi-Fi", new File(store, "2.zip").exists());
    }

    @Test
    public void backUpRefusesWithoutBookmarksOrNetworkAndAbove3Mb() {
        SyncDataActivity a = open();
        click(a, 0);
        assertEquals(app.getString(R.string.no_data_to_sync), last());

        bookmarks.insertBookmark("http://a.example/", "A");
        // With bookmarks present but no network, the check that browser.zip does not exist shows
        // that the network is checked before anything is zipped.
        network(-1);
        click(a, 0);
        assertEquals(app.getString(R.string.no_network_connecti), last());
        assertFalse(new File(app.getFilesDir(), "browser.zip").exists());

        // Random text hardly shrinks: about 3.6 MB zipped.
        Random random = new Random(1);
        // 60 URLs of 80,000 letters each make 4.8 million characters; a roll of 3 with false gives
        // 'a' + 3 - 32, which is 'D'.
        for (int i = 0; i < 60; i++) {
            StringBuilder url = new StringBuilder("http://");
            for (int j = 0; j < 80000; j++) {
                url.append((char) ('a' + random.nextInt(26) + (random.nextBoolean() ? 0 : 'A' - 'a')));
            }
            bookmarks.insertBookmark(url.toString(), "big");
        }
        network(ConnectivityManager.TYPE_WIFI);
        click(a, 0);
        assertTrue(last().startsWith(app.getString(R.string.cannot_back_up_more)));
        // Confirming the over-size warning only cancels, so the store stays empty.
        confirm();
        assertEquals(app.getString(R.string.cancel_backup_unab), last());
        assertEquals(0, store.list().length);
    }

    @Test
    public void restoreBringsBackupsBackInIdOrderAndReportsEmptyOrCorruptOnes() throws Exception {
        bookmarks.insertBookmark("http://a.example/", "A");
        // B is newer, so the backup lists it first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        bookmarks.insertBookmark("http://b.example/", "B");
        // This first backup becomes 1.zip; both bookmarks are then deleted so the restore has to
        // bring them back.
        click(open(), 0);
        bookmarks.deleteBookmark("http://a.example/");
        bookmarks.deleteBookmark("http://b.example/");
        // 2.zip is a valid zip whose browser.txt holds an empty array, and 3.zip is not a zip at
        // all.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(store, "2.zip")))) {
            zip.putNextEntry(new ZipEntry("browser.txt"));
            zip.write("[]".getBytes(StandardCharsets.UTF_8));
        }
        Files.write(new File(store, "3.zip").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));

        SyncDataActivity a = open();
        List<Integer> ids = new ArrayList<Integer>();
        // Row 0 is skipped because it is the command; the rest are SyncFile rows sorted by id,
        // highest first.
        for (ListItem item : a.mItemList.subList(1, a.mItemList.size())) {
            ids.add(((SyncFile) item).getId());
        }
        assertEquals("newest first", List.of(3, 2, 1), ids);
        // Position 3 is id 1, the real backup; its rows come back as A then B by url_id, even
        // though the JSON lists B first.
        click(a, 3);
        assertEquals(app.getString(R.string.sync_restored), last());
        assertEquals(List.of("http://a.example/", "http://b.example/"), savedUrls());
        // Position 2 is the empty backup; the handler reports no data itself, so Sync does not
        // announce a restore.
        click(a, 2);
        assertEquals(app.getString(R.string.no_data_to_recover), last());
        click(a, 1);
        assertEquals(app.getString(R.string.failed_to_restore_d), last());
        // Neither failed restore added a row, so only the two bookmarks from 1.zip remain.
        assertEquals(2, savedUrls().size());
    }
}
