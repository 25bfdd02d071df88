/*
 * Shows a spoken, touch-driven menu for one download passed in by intent. It offers two items:
 * start the download, or rename the target file through InputActivity. The menu level is entered
 * only after WRITE_EXTERNAL_STORAGE is granted, and itemListUpdater fills it only when a
 * "DownloadUri" extra was supplied. Clicks either enqueue a DownloadDao request or launch a child
 * activity for a result. onActivityResult stores the new base name and rebuilds the list, so
 * buildFileName and startDownload both see the edited name.
 */
package com.elvator.browser.download;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import lib.permission.runtime.DeniedResult;
import lib.permission.runtime.PermissionCallback;
import lib.permission.runtime.PermissionHelper;
import lib.permission.runtime.builder.PermissionRequest;

import com.elvator.browser.provider.DownloadDao;
import com.elvator.browser.kc.R;
import com.elvator.common.CallHelper;
import com.elvator.common.CommandListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeechManager;
import com.elvator.support.app.ConfirmDialog;

public class DownloadManagerActivity extends ListTouchFormActivity {
	DownloadDao downloadDao;
	private String downloadUri = null;
	private String downloadFileName = null;
	private int changeNameRequestCode = 0;
	private int changePathRequestCode = 1;
	private String fileExtension = null;
	private String fileBaseName = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (intent != null) {
			// The returned text replaces only the base name, and the extension saved at click time
			// is kept, so rebuilding the list shows base plus extension.
			if (requestCode == changeNameRequestCode && resultCode == RESULT_OK) {
				fileBaseName = intent.getStringExtra("changeName");
				itemListUpdater.doSomethingWithItemList();
				mListAdapter.notifyDataSetChanged();
			}
			if (requestCode == changePathRequestCode && resultCode == RESULT_OK) {
				itemListUpdater.doSomethingWithItemList();
				mListAdapter.notifyDataSetChanged();
			}
		}
		// The superclass is called in every case, including when the result intent is null.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
			Intent intent = null;
			int requestCode = 0;

			// pos indexes mItemList in the order itemListUpdater added the items.
			CommandListItem cmd = (CommandListItem) mItemList.get(pos);
			switch (cmd.cmdStrId) {
			case R.string.load_file_name:
				// Returns instead of breaking, so no child activity is started for this item.
				startDownload(downloadUri);
				return;
			case R.string.chane_file_name:
				// Split the name into its base and a four-character extension
				fileBaseName = cmd.cmdDes.substring(0, cmd.cmdDes.length() - 4);
				fileExtension = cmd.cmdDes.substring(cmd.cmdDes.length() - 4);
				intent = new Intent(getApplication(), InputActivity.class);
				intent.putExtra("oldName", fileBaseName);
				requestCode = changeNameRequestCode;
				break;
			case R.string.change_file_path:
				intent = new Intent(getApplication(), FileExplorer.class);
				requestCode = changePathRequestCode;
				break;
			// Unknown ids return here, so startActivityForResult is only reached with a non-null
			// intent.
			default:
				return;
			}

			startActivityForResult(intent, requestCode);
		}
	};

	private ListTouchFormActivity.ItemListProvider itemListUpdater = new ListTouchFormActivity.ItemListProvider() {

		@Override
		public void doSomethingWithItemList() {
			// Clearing first keeps a rebuild after a result from adding the items twice.
			mItemList.clear();
			if (downloadUri != null) {
				mItemList.add(new CommandListItem(R.string.load_file_name, getString(R.string.load_file_name)));
				// The description shows the name the download will be saved under, edited or not.
				mItemList.add(new CommandListItem(R.string.chane_file_name, getString(R.string.chane_file_name), buildFileName(downloadFileName)));
			}
		}
	};

	/**
	 * Returns the edited name once a rename has set both parts, for example "notes" and ".txt"
	 * give "notes.txt"; before any rename it returns the intent's downloadFileName, which may be
	 * null.
	 */
	private String buildFileName(String fileName) {
		if (fileBaseName != null && fileExtension != null) {
			return fileBaseName + fileExtension;
		}
		return downloadFileName;
	}

	private void startDownload(String uri) {
		Uri srcUri = Uri.parse(uri);
		DownloadDao.DownloadRequest request = new DownloadDao.DownloadRequest(srcUri);
		
		String destinationDir = CallHelper.getStorageDirectory(this).getAbsolutePath() + getString(R.string.download_1);
		request.setDestinationDir(SpeechManager.getInstance().resolvePath(getApplication().getPackageName(), destinationDir),
				buildFileName(downloadFileName));
		request.setAllowedNetworkTypes(3);
		request.setTitle(getString(com.elvator.support.R.string.app_name));

		// On success the confirmation is spoken and the activity closes; any exception is printed,
		// a different message is spoken and the activity stays open.
		try {
			downloadDao.enqueue(request);
			SpeechManager.getInstance().speakNow(getString(R.string.added_to_download_t));
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			SpeechManager.getInstance().speak(getString(R.string.data_initializing));
		}
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		downloadUri = intent.getStringExtra("DownloadUri");
		downloadFileName = intent.getStringExtra("mDownloadFileName");
		// The DAO is created before the permission request, so it exists by the time a granted
		// menu can call startDownload.
		downloadDao = new DownloadDao(getContentResolver(), getPackageName());
		
		PermissionRequest permissionRequest = PermissionHelper.with(this);
		permissionRequest.addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		permissionRequest.request(110, new PermissionCallback() {
			
			@Override
			public void onDenied(DeniedResult denial) {
				// Either dialog answer finishes the activity; a true answer first opens this app's
				// settings screen.
				ConfirmDialog.open(DownloadManagerActivity.this, getString(R.string.detected_incorrectl), getString(R.string.deset), value ->  {
					if (value) {
						CallHelper.openAppSettings(DownloadManagerActivity.this);
					}
					finish();
				});
			}
			
			@Override
			public void onGranted() {
				// The same provider is passed in both provider slots of the level.
				ListTouchFormActivity.LevelInfo level = new ListTouchFormActivity.LevelInfo(null, itemClickListener, 
						itemListUpdater, itemListUpdater);
				level.setStrings(getString(R.string.download_activity), getString(R.string.download_activity));
				notifyNewLevelEnter(DownloadManagerActivity.this, level);
			}
		});
    }
}
