/*
 * Robolectric tests drive the browser's download flow against a local HTTP server on a free
 * loopback port, with a substitute media provider that records which paths it is asked to delete.
 * setUp grants storage permission, builds a DownloadDao over the app's content resolver and
 * registers three handlers: a complete 100 KB body, a body cut short of its announced length, and
 * a body that stalls until the release latch opens. Tests insert rows through the dao, start
 * DownloadService from the intent the provider queued, and poll provider columns with await until
 * the background transfer settles. Menu tests click items by command string id or by displayed
 * text, and hand the results of started activities back by hand.
 */
package com.elvator.browser.downloads;

import static com.elvator.browser.Screens.idle;
import static com.elvator.browser.Screens.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;


import com.elvator.browser.WebReaderActivity;
import com.elvator.browser.download.DownloadManagerActivity;
import com.elvator.browser.download.InputActivity;
import com.elvator.browser.downloadmanager.DownloadMainActivity;
import com.elvator.browser.kc.R;
import com.elvator.browser.provider.DownloadDao;
import com.elvator.browser.provider.DownloadProviderContract;
import com.elvator.common.CommandListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeechManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The web download, the download engine, the download manager and the folder pickers. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
	/**
	 * 100 KB of zeros sent by every handler; tests compare file length and total_size against its
	 * length.
	 */
	private static final byte[] BODY = new byte[100 * 1024];
	/**
	 * Granted in setUp and denied again by the permission test.
	 */
	private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The slow handler waits on this for up to 10 seconds before streaming without end; the pause
	 * test opens it only after asking for the pause.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Volatile because the server's executor thread sets it while the test thread reads it inside
	 * await.
	 */
	private volatile boolean hungUp;
	/**
	 * Counts requests to /slow.bin, so only the first gets the huge announced length and the
	 * stall, and a resumed download gets the plain file.
	 */
	private int slowRequests;
	/**
	 * First selection argument of each delete sent to the media provider; the delete test expects
	 * the deleted file's absolute path here.
	 */
	private final List<String> mediaDeleted = new ArrayList<String>();
	private HttpServer server;
	private String base;
	private DownloadDao dao;
	private File dir;

	@Before
	public void setUp() throws IOException {
		// Storage is reported mounted and writable before any download code runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(WRITE);
		SpeechManager.getInstance().init(app);
		dao = new DownloadDao(app.getContentResolver(), app.getPackageName());
		// The folder the dao reports as default; row() creates files here and downloads are
		// expected to land here.
		dir = new File(DownloadDao.getDefaultDownloadPath(app, app.getPackageName()));
		// Port 0 lets the system choose a free port; base is built from the real port after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool keeps a stalled /slow.bin exchange from blocking the other handlers.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/report.txt", x -> {
			x.sendResponseHeaders(200, BODY.length);
			x.getResponseBody().write(BODY);
			x.close();
		});
		// Announces twice the bytes it sends, then hangs up.
		server.createContext("/cut.bin", x -> {
			// Announces 200 KB but closes after 100 KB, so the client sees a short body and the
			// row must end with a status of 400 or more.
			x.sendResponseHeaders(200, 2 * BODY.length);
			x.getResponseBody().write(BODY);
			x.close();
		});
		// First 100 KB of a huge file, then (once released) more until the client hangs up; then
		// the whole 100 KB file.
		server.createContext("/slow.bin", x -> {
			// Post-increment: the first request reads 0 and gets first true, every later one gets
			// false.
			boolean first = slowRequests++ == 0;
			// 1L << 30 announces 1 GiB, so the first transfer can never complete from its first
			// 100 KB.
			x.sendResponseHeaders(200, first ? 1L << 30 : BODY.length);
			try (OutputStream out = x.getResponseBody()) {
				out.write(BODY);
				// Flushing lets the client record bytes_so_far above zero while the handler is
				// still waiting on the latch.
				out.flush();
				// If the latch times out the handler just ends the body; once released it writes
				// until a write throws because the client closed the connection.
				if (first && release.await(10, TimeUnit.SECONDS)) {
					while (true) {
						out.write(BODY);
					}
				}
			} catch (IOException | InterruptedException e) {
				// Set when the client's hang-up breaks the write or the wait is interrupted; the
				// pause test waits for this flag.
				hungUp = true;
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Stands in for the system media store (Robolectric's fake deletes single items only).
		ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				return null;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				mediaDeleted.add(args[0]);
				return 1;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
	}

	@After
	public void tearDown() {
		// Stops at once without waiting for exchanges still in progress, such as a stalled slow
		// stream.
		server.stop(0);
	}

	// ---- helpers ----

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 1000 times, calling idle and sleeping 10 ms between checks, about 10 seconds
		// in all, then asserts the condition once more so a timeout fails the test.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	private long col(long id, String column) {
		try (Cursor c = app.getContentResolver().query(
				ContentUris.withAppendedId(DownloadProviderContract.CONTENT_URI, id), null, null, null, null)) {
			// Returns -1 when no row has the id, which tests use to assert a row was deleted; an
			// unknown column throws.
			return c.moveToFirst() ? c.getLong(c.getColumnIndexOrThrow(column)) : -1;
		}
	}

	/** Starts DownloadService as the host does for the intent the provider sent. */
	private void startService() {
		Intent intent;
		do {
			// Skips queued service intents without a component or for another class until it
			// reaches the one for DownloadService.
			intent = shadowOf(app).getNextStartedService();
		} while (intent.getComponent() == null
				|| !DownloadService.class.getName().equals(intent.getComponent().getClassName()));
		// Creates the service with that intent and delivers a start command with flags 0 and start
		// id 1.
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
	}

	/** A download row of the given raw status, with its file when successful. */
	private long row(String name, int status) throws IOException {
		DownloadDao.DownloadRequest request = new DownloadDao.DownloadRequest(Uri.parse(base + "/" + name));
		request.setDestinationDir(dir.getPath(), name);
		// Enqueues a normal request, then overwrites status straight through the provider so a row
		// can sit in any state without a transfer.
		long id = dao.enqueue(request);
		ContentValues values = new ContentValues();
		values.put("status", status);
		app.getContentResolver().update(ContentUris.withAppendedId(DownloadProviderContract.CONTENT_URI, id),
				values, null, null);
		// Only successful rows get an (empty) file, so the open and delete-with-file tests have
		// something on disk.
		if (status == 200) {
			dir.mkdirs();
			new File(dir, name).createNewFile();
		}
		return id;
	}

	private static String shown(ListTouchFormActivity a, int i) {
		// Renders item i through the adapter with a fresh parent and reads its text view, so the
		// result is the text a user would see.
		return ((TextView) a.mListAdapter.getView(i, null, new FrameLayout(a))
				.findViewById(com.elvator.support.R.id.touch_list_item_text)).getText().toString();
	}

	private static List<String> shownList(ListTouchFormActivity a) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < a.mItemList.size(); i++) {
			list.add(shown(a, i));
		}
		return list;
	}

	private static void clickAt(ListTouchFormActivity a, int pos) {
		((ListView) a.findViewById(com.elvator.support.R.id.touch_list)).performItemClick(null, pos, pos);
	}

	/** Clicks the command with the string id, or the item whose text starts with the name. */
	private static void click(ListTouchFormActivity a, Object what) {
		// A String matches the first item whose shown text starts with it; an Integer matches the
		// first CommandListItem whose cmdStrId equals it; no match fails the test.
		for (int i = 0; i < a.mItemList.size(); i++) {
			if (what instanceof String ? shown(a, i).startsWith((String) what)
					: ((CommandListItem) a.mItemList.get(i)).cmdStrId == (Integer) what) {
				clickAt(a, i);
				return;
			}
		}
		fail("no item " + what);
	}

	private DownloadMainActivity main() {
		return Robolectric.buildActivity(DownloadMainActivity.class).setup().get();
	}

	/** Opens a list, picks an item and runs an operation, confirming its dialog when it has one. */
	private DownloadMainActivity operate(int list, String item, int operation, boolean confirm) {
		// A new DownloadMainActivity per call, so each operation sees the current provider rows.
		DownloadMainActivity m = main();
		click(m, list);
		click(m, item);
		click(m, operation);
		if (confirm) {
			// The confirmation screen is the next started activity; handing it RESULT_OK stands
			// for the user agreeing.
			shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivity(), Activity.RESULT_OK, null);
		}
		return m;
	}

	// ---- downloading a file (WebReaderActivity > DownloadManagerActivity > DownloadService) ----

	@Test
	public void webDownloadIsConfirmedRenamedAndFetchedIntoTheDownloadFolder() throws Exception {
		// The reader opens at the server root, and onDownloadStart is then called directly on the
		// WebView's listener, as a link to report.txt would trigger it.
		WebReaderActivity reader = Robolectric.buildActivity(WebReaderActivity.class,
				new Intent().putExtra("WebAddress", base + "/")).setup().get();
		WebView web = reader.findViewById(R.id.webview);
		shadowOf(web).getDownloadListener().onDownloadStart(base + "/report.txt", "", "attachment; filename=\"report.txt\"", "text/plain", BODY.length);
		Intent confirm = shadowOf(reader).getNextStartedActivity();
		String prompt = confirm.getStringExtra("PromptString");
		// The prompt must name the file and give its size formatted for display.
		assertTrue(prompt, prompt.contains("report.txt") && prompt.contains(Formatter.formatFileSize(app, BODY.length)));
		shadowOf(reader).receiveResult(confirm, Activity.RESULT_OK, null);

		DownloadManagerActivity dm = Robolectric.buildActivity(DownloadManagerActivity.class,
				shadowOf(reader).getNextStartedActivity()).setup().get();
		click(dm, R.string.chane_file_name);
		Intent rename = shadowOf(dm).getNextStartedActivity();
		InputActivity input = Robolectric.buildActivity(InputActivity.class, rename).setup().get();
		EditText edit = input.findViewById(R.id.inputeditText);
		// The new name is typed without an extension; item 1 must then read notes.txt, so the
		// original extension is kept.
		edit.setText("notes");
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		shadowOf(dm).receiveResult(rename, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
		assertEquals("notes.txt", ((CommandListItem) dm.mItemList.get(1)).cmdDes);
		click(dm, R.string.load_file_name);
		// Choosing load closes the manager and leaves a service intent queued for startService.
		assertTrue(dm.isFinishing());

		startService();
		// Id 1 is the row this test's download created; waiting for success with scanned at 0
		// makes the file length and scan checks below stable.
		await(() -> col(1, "status") == 200 && col(1, "scanned") == 0);
		File file = new File(dir, "notes.txt");
		assertEquals(BODY.length, file.length());
		assertEquals(BODY.length, col(1, "total_size"));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
	}

	@Test
	public void withoutPermissionTheAppSettingsAreOffered() {
		shadowOf(app).denyPermissions(WRITE);
		DownloadManagerActivity dm = Robolectric.buildActivity(DownloadManagerActivity.class, new Intent()
				.putExtra("DownloadUri", base + "/report.txt").putExtra("mDownloadFileName", "report.txt")).setup().get();
		assertTrue(dm.mItemList.isEmpty());
		// With permission denied the list stays empty and a dialog appears; Enter on it must open
		// this app's details in settings and close the manager.
		ShadowDialog.getLatestDialog().onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(dm).getNextStartedActivity().getAction());
		assertTrue(dm.isFinishing());
	}

	@Test
	public void pauseStopsTheTransferAndResumeFetchesTheFileAgain() throws Exception {
		// Status 190 is the state the service picks up and transfers.
		long id = row("slow.bin", 190);
		startService();
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		await(() -> col(id, "bytes_so_far") > 0 && shadowOf(nm).getNotification((int) id) != null);
		// The notification shares the row's id and its progress bar has a maximum of 100.
		assertEquals(100, shadowOf(nm).getNotification((int) id).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		// Pause comes before release, so the handler's endless writes fail only once the service
		// drops the connection; hungUp plus the cleared notification show the transfer stopped,
		// leaving status 193.
		dao.pauseDownloads(new long[] { id });
		release.countDown();
		await(() -> hungUp && shadowOf(nm).getNotification((int) id) == null);
		assertEquals(193, col(id, "status"));

		// Resume makes a second request, which slowRequests answers with the plain 100 KB body, so
		// the file ends at exactly that length.
		dao.resumeDownload(id);
		await(() -> col(id, "status") == 200);
		assertEquals(BODY.length, new File(dir, "slow.bin").length());
	}

	@Test
	public void aMissingOrCutOffFileEndsInTheFailedList() throws Exception {
		// No context matches missing.bin, so the server answers 404, while cut.bin ends early;
		// both must land in the failed list.
		long missing = row("missing.bin", 190);
		long cut = row("cut.bin", 190);
		startService();
		await(() -> col(missing, "status") >= 400 && col(cut, "status") >= 400);
		DownloadMainActivity m = main();
		click(m, R.string.downloadfails);
		assertEquals(2, m.mItemList.size());
	}

	// ---- the download manager (DownloadMainActivity) ----

	@Test
	public void eachListShowsItsDownloadsAndAnEmptyOneIsAnnounced() throws Exception {
		DownloadMainActivity m = main();
		int[] lists = { R.string.downloadcompletes, R.string.downloadings, R.string.downloadfails };
		int[] empty = { R.string.no_downloaded_tasks, R.string.no_tasks_are_downlo, R.string.no_download_failed };
		// With no rows each list announces its empty message, read back through last().
		for (int i = 0; i < 3; i++) {
			click(m, lists[i]);
			assertEquals(app.getString(empty[i]), last());
		}
		row("done.txt", 200);
		row("paused.bin", 193);
		row("failed.bin", 491);
		String[] names = { "done.txt", "paused.bin", "failed.bin" };
		// Statuses 200, 193 and 491 put one row in each of the complete, running and failed lists,
		// in that order; back returns to the list menu.
		for (int i = 0; i < 3; i++) {
			click(m, lists[i]);
			assertEquals(1, m.mItemList.size());
			assertTrue(shown(m, 0).startsWith(names[i]));
			m.onBackPressed();
		}
	}

	@Test
	public void operationsPauseResumeRetryAndDelete() throws Exception {
		long running = row("run.bin", 192);
		long failed = row("fail.bin", 491);
		long done = row("done.txt", 200);
		long kept = row("kept.txt", 200);

		// Pause needs confirmation and gives 193; resume needs none and gives 190.
		operate(R.string.downloadings, "run.bin", R.string.pause_my_download, true);
		assertEquals(193, col(running, "status"));
		operate(R.string.downloadings, "run.bin", R.string.resume_my_download, false);
		assertEquals(190, col(running, "status"));
		// Retry sets the failed row to 190, which moves it into the running list, so
		// delete-all-running removes both rows.
		operate(R.string.downloadfails, "fail.bin", R.string.retry_my_download, true);
		assertEquals(190, col(failed, "status"));
		operate(R.string.downloadings, "fail.bin", R.string.delete_all_running, true);
		assertEquals(-1, col(running, "status"));
		assertEquals(-1, col(failed, "status"));

		// Deleting with the file removes row and file and sends one media delete for its path;
		// deleting without it keeps the file.
		operate(R.string.downloadcompletes, "done.txt", R.string.delete_my_download_and_file, true);
		assertEquals(-1, col(done, "status"));
		assertFalse(new File(dir, "done.txt").exists());
		assertEquals(Arrays.asList(new File(dir, "done.txt").getAbsolutePath()), mediaDeleted);
		operate(R.string.downloadcompletes, "kept.txt", R.string.delete_my_download, true);
		assertEquals(-1, col(kept, "status"));
		assertTrue(new File(dir, "kept.txt").exists());
	}

	@Test
	public void aDownloadedFileOpensByItsType() throws Exception {
		row("book.txt", 200);
		row("paper.pdf", 200);
		// A text file opens through an explicit component in the com.elvator.book package with its
		// path in BookPathName; a pdf opens with ACTION_VIEW and a file uri.
		Intent book = shadowOf(operate(R.string.downloadcompletes, "book.txt", com.elvator.support.R.string.open, false))
				.getNextStartedActivity();
		assertEquals("com.elvator.book", book.getComponent().getPackageName());
		assertEquals(new File(dir, "book.txt").getAbsolutePath(), book.getStringExtra("BookPathName"));
		Intent view = shadowOf(operate(R.string.downloadcompletes, "paper.pdf", com.elvator.support.R.string.open, false))
				.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(dir, "paper.pdf")), view.getData());
	}

	@Test
	public void theDefaultFolderIsCheckedWritableKeptAndShown() throws Exception {
		DownloadMainActivity m = main();
		click(m, R.string.download_setting);
		click(m, R.string.set_default_path);
		Intent pick = shadowOf(m).getNextStartedActivity();
		assertEquals(com.elvator.browser.downloadmanager.FileExplorer.class.getName(), pick.getComponent().getClassName());
		// A plain file is rejected with the failure message; an existing folder is accepted, shown
		// in item 0 and stored as the default.
		File notAFolder = new File(app.getFilesDir(), "plain");
		notAFolder.createNewFile();
		shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("changePath", notAFolder.getPath()));
		assertEquals(app.getString(R.string.setting_failed_you), last());

		File folder = new File(app.getFilesDir(), "mine");
		folder.mkdirs();
		shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("changePath", folder.getPath()));
		assertEquals(app.getString(R.string.set_successfully), last());
		assertTrue(((CommandListItem) m.mItemList.get(0)).cmdDes.contains(folder.getPath()));
		assertEquals(folder.getPath(), DownloadDao.getDefaultDownloadPath(app, app.getPackageName()));
	}

	// ---- folder picking (both FileExplorer screens) ----

	@Test
	public void bothFolderPickersListRootsAndSubfoldersAndReturnTheChosenOne() throws Exception {
		File primary = Environment.getExternalStorageDirectory();
		File music = new File(primary, "Music");
		// note.txt next to Music checks that the pickers list folders only.
		music.mkdirs();
		new File(primary, "note.txt").createNewFile();
		// A second volume: the one holding the app's external files, reported mounted.
		String files = app.getExternalFilesDirs(null)[0].getPath();
		// The second volume's root is the app's external files path cut before /Android/, reported
		// mounted so both card entries appear.
		ShadowEnvironment.setExternalStorageState(new File(files.substring(0, files.indexOf("/Android/"))),
				Environment.MEDIA_MOUNTED);
		for (Class<? extends ListTouchFormActivity> c : Arrays.asList(com.elvator.browser.download.FileExplorer.class,
				com.elvator.browser.downloadmanager.FileExplorer.class)) {
			ListTouchFormActivity f = Robolectric.buildActivity(c).setup().get();
			assertEquals(Arrays.asList(app.getString(R.string.memory_card_1), app.getString(R.string.memory_card_2)),
					shownList(f));
			// Opening card 1 shows only Music; choosing it returns RESULT_OK with its path in
			// changePath.
			clickAt(f, 0);
			click(f, R.string.open_file);
			assertEquals(Arrays.asList("Music"), shownList(f));
			clickAt(f, 0);
			click(f, R.string.set_path);
			assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
			assertEquals(music.getPath(), shadowOf(f).getResultIntent().getStringExtra("changePath"));
		}
	}

	/** A device with three more storage volumes, each holding the app's folder. */
	@Implements(className = "android.app.ContextImpl")
	public static class ThreeVolumes extends ShadowContextImpl {
		/**
		 * Static, so the test clears it before filling it with this run's roots.
		 */
		static final List<File> roots = new ArrayList<File>();

		@Implementation
		protected File[] getExternalFilesDirs(String type) {
			List<File> dirs = new ArrayList<File>();
			for (File root : roots) {
				// One app folder path under each root, in the order the roots were added.
				dirs.add(new File(root, "Android/data/com.elvator.browser/files"));
			}
			return dirs.toArray(new File[0]);
		}
	}

	@Test
	@Config(shadows = ThreeVolumes.class)
	public void theCardPickerListsTheExistingRootsItHasNamesFor() throws Exception {
		// The primary volume is gone; three others are mounted.
		ShadowEnvironment.setExternalStorageDirectory(new File(app.getCacheDir(), "gone").toPath());
		ThreeVolumes.roots.clear();
		for (String name : Arrays.asList("a", "b", "c")) {
			File root = new File(app.getCacheDir(), name);
			root.mkdirs();
			ShadowEnvironment.setExternalStorageState(root, Environment.MEDIA_MOUNTED);
			ThreeVolumes.roots.add(root);
		}
		ListTouchFormActivity f = Robolectric.buildActivity(com.elvator.browser.download.FileExplorer.class).setup().get();
		assertEquals(Arrays.asList(app.getString(R.string.memory_card_1), app.getString(R.string.memory_card_2)),
				shownList(f));
		for (Object item : f.mItemList) {
			assertTrue(((CommandListItem) item).cmdDes, new File(((CommandListItem) item).cmdDes).exists());
		}
	}
}
