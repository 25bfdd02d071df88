/*
 * Lists this app's own downloads by category (finished, in progress, failed), lets the user act on
 * one entry, and lets the user choose the default download folder, with spoken feedback
 * throughout. Each menu is a level entered through notifyNewLevelEnter, with a click listener and
 * an ItemListProvider that refills the shared mItemList. The chosen category's Query and its open
 * Cursor are kept in fields so the ContentObserver and reloadList can rerun them. Picking an entry
 * stores it in selectedItem; most actions then open a DialogActivity confirmation, and
 * onActivityResult maps its request code back to a DownloadDao call. File deletions go through the
 * bound option service when it is connected and otherwise use File.delete.
 */
package com.elvator.browser.downloadmanager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Toast;

import system.option.aidl.IDownloadService;

import com.elvator.browser.downloads.DownloadFiles;
import com.elvator.browser.downloads.DownloadService;
import com.elvator.browser.provider.DownloadDao;
import com.elvator.browser.provider.DownloadDao.Query;
import com.elvator.browser.provider.DownloadProviderContract;
import com.elvator.browser.kc.R;
import com.elvator.common.CallHelper;
import com.elvator.common.CommandListItem;
import com.elvator.common.DialogActivity;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeechManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * 下载管理器。
 */
public class DownloadMainActivity extends ListTouchFormActivity {
	private DateFormat dateFormat;	// 用于格式化日期
	private DateFormat timeFormat; // 用于格式化时间
	
	// 数据库中响应列的序号
	private int idColumn;
	/**
	 * Filled once in onCreate from a base query and then reused by downloadListBuilder for every
	 * later cursor, so each later query must return these columns at the same positions.
	 */
	private int titleColumn;
	private int statusColumn;
	private int reasonColumn;
	private int totalSizeColumn;
	private int bytesSoFarColumn;
	private int mediaTypeColumn;
	private int lastModifiedColumn;
	private int localUriColumn;
	private int uriColumn;
	
	/**
	 * Stays null until the option service connects, and is reset to null when it disconnects; the
	 * delete-with-file paths in onActivityResult fall back to File.delete while it is null.
	 */
	private IDownloadService downloadServiceBinder;
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			downloadServiceBinder = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			downloadServiceBinder = IDownloadService.Stub.asInterface(service);
		}
	};

	/**
	 * Set to this app's own package in onCreate; it limits every category query and the bulk
	 * deletes to this package's downloads, and keys the default download path.
	 */
	private String targetPackage = null;
	
	/**
	 * The single open cursor behind the current download list. Every place that replaces it calls
	 * closeCursor first, so only one cursor is held at a time.
	 */
	private Cursor cursor = null;
	
	/**
	 * The query of the last category chosen on the main level; the observer and reloadList rerun
	 * it to refresh the list.
	 */
	private Query query = null;
	
	private DownloadDao downloadDao;
	
	private DownloadObserver observer = new DownloadObserver();
	
	/**
	 * Refreshes the visible download list whenever the download provider reports a change; the
	 * Handler passed to super makes onChange run on the thread that created the activity, here the
	 * UI thread.
	 */
	private class DownloadObserver extends ContentObserver {

		public DownloadObserver() {
			super(new Handler());
		}

		@Override
		public void onChange(boolean selfChange) {
			// Only acts while the visible level is a download list. The main, settings and operate
			// levels hold plain CommandListItems and are left alone.
			if (mItemList.size() > 0 && mItemList.get(0) instanceof DownloadItem) {
				// Rerunning the stored query rather than reusing the old cursor picks up rows that
				// were added, removed or changed since the list was built.
				closeCursor();
				cursor = downloadDao.queryDownloads(query);
				// An emptied category leaves nothing to show, so the screen steps back one level
				// instead of showing a blank list.
				if (cursor.getCount() == 0) {
					notifyBackToPreviousLevel(DownloadMainActivity.this);
					return;
				} else {
					int status = ((DownloadItem) mItemList.get(0)).status;
					// 已完成或失败的列表只在条目数变化时刷新
					if (status == 8 || status == 16) {
						if (mItemList.size() == cursor.getCount()) {
							return;
						}
					}
				}
				downloadListBuilder.doSomethingWithItemList();
				mListAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * A negative size yields an empty string rather than a formatted value; for example, -1 gives
	 * "" while 2048 gives the platform's readable size text.
	 */
	public static String formatSize(Context context, long size) {
		return (size >= 0) ? Formatter.formatFileSize(context, size) : "";
	}
	
	/**
	 * Safe to call repeatedly or before any cursor exists, because it checks both for null and for
	 * an already closed cursor.
	 */
	private void closeCursor() {
		if (cursor != null && !cursor.isClosed())
			cursor.close();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The option service is bound only when DownloadService reports it as available;
		// onDestroy's unbind is wrapped in a try because no binding exists otherwise.
		if (DownloadService.isOptionServiceAvailable(this)) {
			Intent optionService = new Intent("com.elvator.SystemOptionService");
			optionService.setPackage("com.elvator.dmoption");
			bindService(optionService, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		targetPackage = this.getPackageName();

		// Observation is enabled on the DAO before the first query, and the provider observer is
		// registered below, before the main level is shown.
		downloadDao = new DownloadDao(getContentResolver(),
				getPackageName());
		downloadDao.setObserverEnabled(true);
		Query baseQuery = new Query();
		baseQuery.setIncludeAll(true);
		baseQuery.orderBy("last_modified_timestamp", 2);
		// Queries every download only to learn the column positions; the cursor is closed right
		// after reading them.
		cursor = downloadDao.queryDownloads(baseQuery);
		
		dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
		timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		if (cursor != null) {
			idColumn = cursor.getColumnIndexOrThrow("_id");
			titleColumn = cursor
					.getColumnIndexOrThrow("title");
			statusColumn = cursor
					.getColumnIndexOrThrow("status");
			reasonColumn = cursor
					.getColumnIndexOrThrow("reason");
			totalSizeColumn = cursor
					.getColumnIndexOrThrow("total_size");
			bytesSoFarColumn = cursor
					.getColumnIndexOrThrow("bytes_so_far");
			mediaTypeColumn = cursor
					.getColumnIndexOrThrow("media_type");
			lastModifiedColumn = cursor
					.getColumnIndexOrThrow("last_modified_timestamp");
			localUriColumn = cursor
					.getColumnIndexOrThrow("local_uri");
			uriColumn = cursor.getColumnIndexOrThrow("uri");
			cursor.close();
		}
		
		// Passing true also reports changes to URIs below CONTENT_URI, so changes to individual
		// download rows reach the observer as well.
		getContentResolver().registerContentObserver(DownloadProviderContract.CONTENT_URI, true,
				observer);
		// The main level has four commands: three download categories and the folder setting. Its
		// click listener chooses the next level.
		LevelInfo mainLevel = new LevelInfo(new int[] { 
				R.string.downloadcompletes,
				R.string.downloadings,
				R.string.downloadfails, 
				R.string.download_setting,
		}, mainItemClickListener, null, null);
		mainLevel.setStrings(
				getString(R.string.main_activity),
				getString(R.string.main_activity));
		notifyNewLevelEnter(this, mainLevel);
	}

	@Override
	protected void onDestroy() {
		try {
			unbindService(serviceConnection);
		} catch (Exception e) {}
		closeCursor();
		getContentResolver().unregisterContentObserver(observer);
		super.onDestroy();
	}

	/**
	 * 第一层响应动作
	 */
	private AdapterView.OnItemClickListener mainItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			LevelInfo newLevel = null;
			// The three category branches follow the same steps: close the old cursor, store a new
			// query filtered by this package and a status, open it, and enter the list level only
			// if it has rows. An empty result speaks a message and stays on the main level; a null
			// cursor stays silently.
			switch (((CommandListItem) mItemList.get(position)).cmdStrId) {
			case R.string.downloadcompletes:
				closeCursor();
				query = new Query();
				query.setPackageFilter(targetPackage);
				query.setStatusFilter(8);
				query.orderBy("last_modified_timestamp", 2);
				cursor = downloadDao.queryDownloads(query);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						newLevel = new LevelInfo(null,
								downloadListClickListener,
								downloadListBuilder, downloadListBuilder);
						newLevel.setStrings(
								getString(R.string.download_list_level),
								getString(R.string.download_list_level));
					} else {
						SpeechManager.getInstance().speakShort(
								getString(R.string.no_downloaded_tasks));
						return;
					}
				} else {
					return;
				}
				break;
			case R.string.downloadings:
				closeCursor();
				query = new Query();
				query.setPackageFilter(targetPackage);
				// 等待、下载中、暂停
				query.setStatusFilter(7);
				query.orderBy("last_modified_timestamp", 2);
				cursor = downloadDao.queryDownloads(query);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						newLevel = new LevelInfo(null,
								downloadListClickListener,
								downloadListBuilder, downloadListBuilder);
						newLevel.setStrings(
								getString(R.string.download_list_level),
								getString(R.string.download_list_level));
					} else {
						SpeechManager.getInstance().speakShort(
								getString(R.string.no_tasks_are_downlo));
						return;
					}
				} else {
					return;
				}
				break;
			case R.string.downloadfails:
				closeCursor();
				query = new Query();
				query.setPackageFilter(targetPackage);
				query.setStatusFilter(16);
				query.orderBy("last_modified_timestamp", 2);
				cursor = downloadDao.queryDownloads(query);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						newLevel = new LevelInfo(null,
								downloadListClickListener,
								downloadListBuilder, downloadListBuilder);
						newLevel.setStrings(
								getString(R.string.download_list_level),
								getString(R.string.download_list_level));
					} else {
						SpeechManager.getInstance().speakShort(
								getString(R.string.no_download_failed));
						return;
					}
				} else {
					return;
				}
				break;
			case R.string.download_setting:
				newLevel = new LevelInfo(null, pathClickListener,
						pathListBuilder, pathListBuilder);
				newLevel.setStrings(getString(R.string.download_setting_level),
						getString(R.string.download_setting_level));
				break;
			}
			// newLevel stays null for an unmatched command id, so the click then does nothing.
			if (newLevel != null) {
				notifyNewLevelEnter(DownloadMainActivity.this, newLevel);
			}
		}
	};

	/**
	 * 根据所选类别填充列表内容
	 */
	private ItemListProvider downloadListBuilder = new ItemListProvider() {

		// Rebuilds mItemList from the field cursor, one DownloadItem per row in query order; it
		// assumes the cursor is open and uses the column positions captured in onCreate.
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
					.moveToNext()) {
				mItemList.add(new DownloadItem(
						cursor.getInt(idColumn),
						cursor.getString(titleColumn),
						cursor.getInt(statusColumn),
						cursor.getInt(reasonColumn),
						cursor.getLong(totalSizeColumn),
						cursor.getLong(bytesSoFarColumn),
						cursor.getLong(lastModifiedColumn),
						cursor.getString(localUriColumn),
						cursor.getString(mediaTypeColumn),
						cursor.getString(uriColumn)));
			}
		}
	};
	
	/**
	 * The entry the user chose in a download list. The operate level and every confirmation result
	 * in onActivityResult act on it.
	 */
	private DownloadItem selectedItem = null;
	
	/**
	 * 列表项目响应动作
	 */
	private AdapterView.OnItemClickListener downloadListClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Stored before the operate level is entered, because operateListBuilder reads
			// selectedItem.status to decide which commands to offer.
			selectedItem = (DownloadItem) mItemList.get(position);
			LevelInfo operateLevel = new LevelInfo(null,
					operateClickListener, operateListBuilder, operateListBuilder);
			operateLevel.setStrings(getString(R.string.operateview),
					getString(R.string.operateview));
			notifyNewLevelEnter(DownloadMainActivity.this, operateLevel);
		}
	};

	/**
	 * 操作响应动作
	 */
	private AdapterView.OnItemClickListener operateClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Activity activity = null;
			Intent intent = null;
			int requestCode = 0;
			// Resume and open act at once; every other command only opens a DialogActivity
			// confirmation, and the request code set here tells onActivityResult which action to
			// perform when the user confirms.
			switch (((CommandListItem) mItemList.get(position)).cmdStrId) {
			case R.string.resume_my_download:
				downloadDao.resumeDownload(selectedItem.taskId);
				reloadList();
				break;
			case R.string.pause_my_download:
				intent = new Intent(DownloadMainActivity.this, DialogActivity.class);
				intent.putExtra("PromptString", getString(R.string.del_downloadcomplete_task_keepfile_w));
				activity = DownloadMainActivity.this;
				requestCode = 2;
				break;
			case R.string.retry_my_download:
			case R.string.retry_my_download2:
				intent = new Intent(DownloadMainActivity.this, DialogActivity.class);
				intent.putExtra("PromptString", getString(R.string.are_you_sure_you_wa_6));
				activity = DownloadMainActivity.this;
				requestCode = 5;
				break;
			case R.string.delete_my_download:
				intent = new Intent(DownloadMainActivity.this, DialogActivity.class);
				intent.putExtra("PromptString", getString(R.string.are_you_sure_you_wa));
				activity = DownloadMainActivity.this;
				requestCode = 3;
				break;
			case R.string.delete_my_download_and_file:
				intent = new Intent(DownloadMainActivity.this, DialogActivity.class);
				intent.putExtra("PromptString", getString(R.string.are_you_sure_you_wa_2));
				activity = DownloadMainActivity.this;
				requestCode = 4;
				break;
			case R.string.delete_all_running:
				intent = new Intent(DownloadMainActivity.this, DialogActivity.class);
				intent.putExtra("PromptString", getString(R.string.del_all_downloading_tasks_w));
				activity = DownloadMainActivity.this;
				requestCode = 6;
				break;
			case R.string.delete_all_successful:
				intent = new Intent(DownloadMainActivity.this, DialogActivity.class);
				intent.putExtra("PromptString", getString(R.string.del_downloadcomplete_task_w));
				activity = DownloadMainActivity.this;
				requestCode = 8;
				break;
			case R.string.delete_all_successful_and_file:
				intent = new Intent(DownloadMainActivity.this, DialogActivity.class);
				intent.putExtra("PromptString", getString(R.string.download_w));
				activity = DownloadMainActivity.this;
				requestCode = 9;
				break;
			case R.string.delete_all_fail:
				intent = new Intent(DownloadMainActivity.this, DialogActivity.class);
				intent.putExtra("PromptString", getString(R.string.are_you_sure_you_wa_3));
				activity = DownloadMainActivity.this;
				requestCode = 7;
				break;
			case com.elvator.support.R.string.open:
				// localUri is parsed as a file URI, so a value that is not a file: URI makes
				// File's constructor throw.
				File file = new File(URI.create(selectedItem.localUri));
				if (file.exists()) {
					openFile(file);
				} else {
					SpeechManager.getInstance().speak(
							getString(R.string.file_does_not_exist));
				}
				break;
			default:
				break;
			}
			if (activity != null) {
				activity.startActivityForResult(intent, requestCode);
			}
		}
	};
	
	/**
	 * 打开文件
	 * 
	 * @param file
	 *            要打开的文件
	 */
	private void openFile(File file) {
		String fileName = file.getName();
		// With no dot in the name, lastIndexOf gives -1 and substring(0) returns the whole name;
		// for example "readme" becomes the extension "readme" and is handled as unknown, while
		// "Song.MP3" becomes "mp3" and is handled as audio.
		int dotIndex = fileName.lastIndexOf(".");
		String fileNameForm = fileName.substring(dotIndex + 1);
		String fileTypeString = "unknow";
		if (fileNameForm.toLowerCase(Locale.CHINA).equals("mp3")
				|| fileNameForm.toLowerCase(Locale.CHINA).equals("m4a")
				|| fileNameForm.toLowerCase(Locale.CHINA).equals("3gp")
				|| fileNameForm.toLowerCase(Locale.CHINA).equals("wav")
				|| fileNameForm.toLowerCase(Locale.CHINA).equals("amr")
				|| fileNameForm.toLowerCase(Locale.CHINA).equals("aac")
				|| fileNameForm.toLowerCase(Locale.CHINA).equals("wma"))
			fileTypeString = "audio";
		else if (fileNameForm.toLowerCase(Locale.CHINA).equals("txt")
				|| fileNameForm.toLowerCase(Locale.CHINA).equals("dmzip"))
			fileTypeString = "book";
		else if (fileNameForm.toLowerCase(Locale.CHINA).equals("apk"))
			fileTypeString = "apk";
		else if (fileNameForm.toLowerCase(Locale.CHINA).equals("rar"))
			fileTypeString = "rar";
		else if (fileNameForm.toLowerCase(Locale.CHINA).equals("zip"))
			fileTypeString = "zip";
		// Books and audio go to dedicated reader and player screens, APKs go to the installer
		// helper, and everything else is offered to any app through ACTION_VIEW.
		if (fileTypeString.equals("book"))
			openInBookReader(this, file);
		else if (fileTypeString.equals("audio"))
			playInMusicPlayer(this, file);
		else if (fileTypeString.equals("apk")) {
			CallHelper.installApk(this, file);
		} else if (fileTypeString.equals("unknow") || fileTypeString.equals("rar")
				|| fileTypeString.equals("zip")) {
			try {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				String filename = Uri.fromFile(file).toString();
				// MimeTypeMap returns null for an extension it does not know, in which case the
				// intent carries the file URI without a type.
				String extension = MimeTypeMap.getFileExtensionFromUrl(filename);
				String mimetypestring = MimeTypeMap.getSingleton()
						.getMimeTypeFromExtension(extension);
				viewIntent.setDataAndType(Uri.fromFile(file), mimetypestring);
				startActivity(viewIntent);
			} catch (Exception e) {
				SpeechManager.getInstance().speak(
						getString(R.string.view_app_not_found_w));
				Toast.makeText(this,
						getString(R.string.view_app_not_found_w),
						Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	}

	/**
	 * 操作列表
	 */
	private ItemListProvider operateListBuilder = new ItemListProvider() {
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			// The commands depend on the selected entry's status: 1 and 2 offer pause, 4 offers
			// resume, 8 offers open and file deletion, 16 offers retry. Any other status leaves
			// the list empty.
			switch (selectedItem.status) {
			case 1:
			case 2:
				mItemList.add(new CommandListItem(R.string.pause_my_download,
						getString(R.string.pause_my_download)));
				mItemList.add(new CommandListItem(R.string.delete_my_download,
						getString(R.string.delete_my_download)));
				mItemList.add(new CommandListItem(R.string.delete_all_running,
						getString(R.string.delete_all_running)));
				break;
			case 4:
				mItemList.add(new CommandListItem(R.string.resume_my_download,
						getString(R.string.resume_my_download)));
				mItemList.add(new CommandListItem(R.string.delete_my_download,
						getString(R.string.delete_my_download)));
				mItemList.add(new CommandListItem(R.string.delete_all_running,
						getString(R.string.delete_all_running)));
				break;
			case 8:
				mItemList.add(new CommandListItem(
						com.elvator.support.R.string.open,
						getString(com.elvator.support.R.string.open)));
				// Retry is left out when targetPackage is the same package that playInMusicPlayer
				// launches.
				if (!"com.elvator.music".equals(targetPackage))
					mItemList.add(new CommandListItem(
							R.string.retry_my_download2,
							getString(R.string.retry_my_download2)));
				mItemList.add(new CommandListItem(R.string.delete_my_download,
						getString(R.string.delete_my_download)));
				mItemList.add(new CommandListItem(
						R.string.delete_my_download_and_file,
						getString(R.string.delete_my_download_and_file)));
				mItemList.add(new CommandListItem(R.string.delete_all_successful,
						getString(R.string.delete_all_successful)));
				mItemList.add(new CommandListItem(
						R.string.delete_all_successful_and_file,
						getString(R.string.delete_all_successful_and_file)));
				break;
			case 16:
				if (!"com.elvator.music".equals(targetPackage))
					mItemList.add(new CommandListItem(
							R.string.retry_my_download,
							getString(R.string.retry_my_download)));
				mItemList.add(new CommandListItem(R.string.delete_my_download,
						getString(R.string.delete_my_download)));
				mItemList.add(new CommandListItem(R.string.delete_all_fail,
						getString(R.string.delete_all_fail)));
				break;
			}
		}
	};

	/**
	 * 用音乐播放器播放下载的文件
	 * 
	 * @param file
	 *            文件
	 */
	public static void playInMusicPlayer(Activity activity, File file) {
		// Launches a fixed player component by explicit name and passes the file path as an extra.
		// A missing file is reported by speech, and any failure to start, such as the player not
		// being installed, speaks the install prompt instead.
		if (file != null && file.exists()) {
			try {
				ComponentName com = new ComponentName("com.elvator.music",
						"com.elvator.music.MusicPlayUI");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.putExtra("MusicPathName", file.getAbsolutePath());
				intent.setComponent(com);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activity.startActivity(intent);
			} catch (Exception e) {
				SpeechManager.getInstance().speak(
						activity.getString(R.string.please_install_spot));
			}
		} else {
			SpeechManager.getInstance().speak(
					activity.getString(R.string.file_does_not_exist));
		}
	}


	/*
	 * 今天零点的时间
	 */
	private Date todayStart() {
		// Zeroes the time fields of a calendar for the current moment in the default time zone,
		// which gives local midnight at the start of today.
		Calendar day = new GregorianCalendar();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day.getTime();
	}

	public int percent(long total, long soFar) {
		// Zero or negative totals return 0, which also avoids dividing by zero.
		if (total <= 0) {
			return 0;
		}
		// Multiplying before dividing keeps integer precision: total 2048 and soFar 512 give
		// 51200 / 2048 = 25.
		return (int) (soFar * 100 / total);
	}

	private String formatDate(long timestamp) {
		Date date = new Date(timestamp);
		DateFormat dateFormat;
		// Entries from before today show the long date, while entries from today show only the
		// short time; for example, a download from yesterday shows a full date and one from this
		// morning shows only its clock time.
		if (date.before(todayStart())) {
			dateFormat = this.dateFormat;
		} else {
			dateFormat = this.timeFormat;
		}
		return dateFormat.format(date);
	}

	/**
	 * A list row for one download. It keeps only the fields that the display text and the actions
	 * read.
	 */
	class DownloadItem extends CommandListItem {
		public int taskId;
		public String title;
		public int status;
		public long totalSize;
		public long bytesSoFar;
		public long lastModified;
		public String localUri;

		public DownloadItem(int taskId, String title, int status, int reason,
				long totalSize, long bytesSoFar, long lastModified,
				String localUri, String mediaType, String uri) {
			this.taskId = taskId;
			this.title = title;
			this.status = status;
			this.totalSize = totalSize;
			this.bytesSoFar = bytesSoFar;
			this.lastModified = lastModified;
			this.localUri = localUri;
		}

		/**
		 * Returns null for a status outside 1, 2, 4, 8 and 16, which getDescription would then
		 * show as the text "null".
		 */
		public String statusText() {
			switch (status) {
			case 16:
				return getString(R.string.download_failed_status);
			case 1:
			case 2:
				return getString(R.string.download_downloading_status);
			case 4:
				return getString(R.string.download_pause_status);
			case 8:
				return getString(R.string.download_finish_status);
			}
			return null;
		}

		@Override
		protected String getItem() {
			// A null or empty title shows the unknown-file text with no size; otherwise the title
			// and the formatted size are joined by "--".
			if (title == null || title.length() <= 0)
				return getString(R.string.unknown_file);
			return title + "--" + formatSize(DownloadMainActivity.this, totalSize);
		}

		@Override
		protected String getDescription() {
			return statusText() + "   "
					+ percent(totalSize, bytesSoFar) + "%   "
					+ formatDate(lastModified);
		}

		@Override
		protected String getSpeakString() {
			// Finished downloads are spoken without a percentage; every other status uses the
			// format that includes the percentage.
			if (status == 8)
				return getString(R.string.downloadcompleted_info_w, title,
						formatSize(DownloadMainActivity.this, totalSize),
						statusText(), formatDate(lastModified));
			return getString(R.string.downloading_info_w, title,
					formatSize(DownloadMainActivity.this, totalSize),
					statusText(), percent(totalSize, bytesSoFar),
					formatDate(lastModified));
		}
	}

	/**
	 * 用读书软件打开文件
	 * 
	 * @param file
	 *            文件
	 */
	public static void openInBookReader(Activity activity, File file) {
		// Works like playInMusicPlayer but targets the book reader component and also passes a
		// start position of 0.
		if (file != null && file.exists()) {
			try {
				ComponentName com = new ComponentName(
						"com.elvator.book",
						"com.elvator.book.BookContentRead");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.putExtra("BookPathName", file.getAbsolutePath());
				intent.putExtra("StartFrom", 0);
				intent.setComponent(com);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activity.startActivity(intent);
			} catch (Exception e) {
				SpeechManager.getInstance().speak(
						activity.getString(R.string.please_download_book));
			}
		} else {
			SpeechManager.getInstance().speak(
					activity.getString(R.string.file_does_not_exist));
		}
	}

	/*
	 * set download dirs
	 */
	private ItemListProvider pathListBuilder = new ItemListProvider() {
		@Override
		public void doSomethingWithItemList() {
			// The setting level always holds a single entry whose spoken text includes the current
			// default download path for targetPackage.
			mItemList.clear();
			mItemList
					.add(new CommandListItem(
							R.string.set_default_path,
							getString(R.string.set_default_path),
							SpeechManager
									.getInstance()
									.formatPathItem(
											targetPackage,
											DownloadDao
													.getDefaultDownloadPath(
															DownloadMainActivity.this,
															targetPackage))));
		}
	};

	private AdapterView.OnItemClickListener pathClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			switch (((CommandListItem) mItemList.get(position)).cmdStrId) {
			case R.string.set_default_path: {
				Intent intent = new Intent(mContext, FileExplorer.class);
				// Request code 1 is the only one that onActivityResult expects to carry data,
				// namely the chosen folder under "changePath".
				startActivityForResult(intent, 1);
			}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Reruns the stored query after an action. If rows remain, the screen goes back one level to
	 * the list; if the category is now empty, it goes back to level 2 when deeper than that;
	 * otherwise it speaks that no tasks remain and closes the activity.
	 */
	private void reloadList() {
		closeCursor();
		cursor = downloadDao.queryDownloads(query);
		if (cursor.getCount() > 0) {
			notifyBackToPreviousLevel(DownloadMainActivity.this);
		} else if (mCurrentLevel > 2) {
			notifyBackToPreviousLevel(DownloadMainActivity.this, 2);
		} else {
			SpeechManager.getInstance().speak(
					getString(R.string.no_more_download_ta));
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A folder-picker result with no data is not handled here and falls into the switch below,
		// where code 1 matches no case.
		if (data != null && requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				String changePath = data.getStringExtra("changePath");
				boolean succ = false;
				// When the option service is available, the write check is skipped and the path is
				// accepted as given.
				if (DownloadService.isOptionServiceAvailable(this)) {
					succ = true;
				} else {
					// 写入测试文件以确认目录可写
					File testFile = new File(changePath + "/test.txt");
					OutputStream os = null;
					try {
						os = DownloadFiles.createOutputStream(this, testFile);
						succ = true;
					} catch (Exception e) {
						succ = false;
					} finally {
						if (os != null) {
							try {
								os.close();
							} catch (IOException e) {}
						}
						testFile.delete();
					}
				}
				if (!succ) {
					SpeechManager.getInstance().speakShort(getString(R.string.setting_failed_you));
					return;
				}
				// The new path is stored and refreshed first, so the rebuilt setting entry below
				// already shows it.
				SpeechManager.getInstance().setDefaultPath(targetPackage,
						changePath);
				SpeechManager.getInstance().refresh();
				SpeechManager.getInstance().speakShort(
						getString(R.string.set_successfully));
				pathListBuilder.doSomethingWithItemList();
				mListAdapter.notifyDataSetChanged();
			}
		} else {
			switch (requestCode) {
			case 2:
				if (resultCode == Activity.RESULT_OK) {
					downloadDao.pauseDownloads(new long[] { selectedItem.taskId });
					reloadList();
				}
				break;
			case 3:
				if (resultCode == Activity.RESULT_OK) {
					downloadDao.deleteDownloads(new long[] { selectedItem.taskId });
					reloadList();
					SpeechManager.getInstance().speakShort(
							getString(R.string.deleted_successfull));
				}
				break;
			case 4:
				if (resultCode == Activity.RESULT_OK) {
					// The record is removed before the file; selectedItem still holds localUri, so
					// the file can be found after reloadList has replaced the list.
					downloadDao.deleteDownloads(new long[] { selectedItem.taskId });
					reloadList();
					File file = new File(URI.create(selectedItem.localUri));
					if (file.exists()) {
						boolean ret = false;
						if (downloadServiceBinder != null) {
							try {
								ret = downloadServiceBinder
										.deleteFile(file.getAbsolutePath());
							} catch (RemoteException e) {
							}
						} else {
							ret = file.delete();
						}
						// The media store row for the path is removed only when the file deletion
						// reported success.
						if (ret) {
							String path = file.getAbsolutePath();
							getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
									"_data=?", new String[] { path });
						}
					}
					SpeechManager.getInstance().speakShort(
							getString(R.string.deleted_successfull));
				}
				break;
			case 5:
				if (resultCode == Activity.RESULT_OK) {
					downloadDao.restartDownloads(new long[] { selectedItem.taskId });
					reloadList();
				}
				break;
			case 6:
				if (resultCode == Activity.RESULT_OK) {
					downloadDao.deleteRunning(targetPackage);
					reloadList();
					SpeechManager.getInstance().speakShort(
							getString(R.string.deleted_successfull));
				}
				break;
			case 7:
				if (resultCode == Activity.RESULT_OK) {
					downloadDao.deleteFailed(targetPackage);
					reloadList();
					SpeechManager.getInstance().speakShort(
							getString(R.string.deleted_successfull));
				}
				break;
			case 8:
				if (resultCode == Activity.RESULT_OK) {
					downloadDao.deleteSuccessful(targetPackage);
					reloadList();
					SpeechManager.getInstance().speakShort(
							getString(R.string.deleted_successfull));
				}
				break;
			case 9:
				if (resultCode == Activity.RESULT_OK) {
					// These locals shadow the query and cursor fields, so the list's own cursor is
					// left open. The finished files are deleted first, while their rows still give
					// local_uri; deleteSuccessful runs afterwards, because once it has run those
					// paths could no longer be read.
					Query query = new Query();
					query.setPackageFilter(targetPackage);
					query.setStatusFilter(8);
					Cursor cursor = downloadDao.queryDownloads(query);
					if (cursor != null) {
						if (cursor.getCount() > 0) {
							int uriColumn = cursor
									.getColumnIndexOrThrow("local_uri");
							for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
									.moveToNext()) {
								String uri = cursor.getString(uriColumn);
								File file = new File(URI.create(uri));
								boolean ret = false;
								if (downloadServiceBinder != null) {
									try {
										ret = downloadServiceBinder
												.deleteFile(file
														.getAbsolutePath());
									} catch (RemoteException e) {
									}
								} else {
									ret = file.delete();
								}
								if (ret) {
									String absPath = file.getAbsolutePath();
									getContentResolver().delete(
											MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
											"_data=?",
											new String[] { absPath });
								}
							}
						}
						cursor.close();
					}
					downloadDao.deleteSuccessful(targetPackage);
					reloadList();
					SpeechManager.getInstance().speakShort(
							getString(R.string.deleted_successfull));
				}
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A deeper level that comes back empty, for example after its last entry was removed while
		// another screen was in front, is left at once.
		if (mCurrentLevel > 1 && mItemList.size() == 0)
			notifyBackToPreviousLevel(this);
	}

	@Override
	public void onBackPressed() {
		// Back leaves the activity only from the main level; from any deeper level it steps back
		// one level.
		if (mCurrentLevel == 1) {
			super.onBackPressed();
		} else {
			notifyBackToPreviousLevel(this);
		}
	}
	
}
