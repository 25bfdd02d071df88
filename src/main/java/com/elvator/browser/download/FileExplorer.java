/*
 * Lets the user pick a storage folder and returns its path as the "changePath" result. onCreate
 * collects the storage roots that exist and enters a level listing them. Picking a folder stores
 * selectedPath and opens an operations level: "open" descends into the folder's subfolders, and
 * "set path" returns the path and finishes. showFolderList stages subfolders in fileItems before
 * entering a level, and directoryListUpdater moves them into mItemList and clears the staging
 * list. The navigatingUp flag, set by onBackPressed, makes directoryListUpdater move selectedPath
 * to its parent and list that folder instead.
 */
package com.elvator.browser.download;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import lib.storage.util.StorageUtil;

import com.elvator.browser.kc.R;
import com.elvator.common.CommandListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeechManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileExplorer extends ListTouchFormActivity {
	/**
	 * onCreate fills slots 0 to sdCardCount-1 in order, leaving the rest null.
	 */
	private File[] sdCardDirs = new File[16];
	private int sdCardCount;
	private String[] sdCardNames;
	private String[] sdCardPaths;
	private boolean hasMultipleSdCards;

	private ListTouchFormActivity.ItemListProvider sdCardListUpdater = new ListTouchFormActivity.ItemListProvider() {
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			if (hasMultipleSdCards) {
				// The bound on sdCardNames, which has two entries, caps the list at two roots even
				// when more exist.
				for (int i = 0; i < sdCardCount && i < sdCardNames.length; i++) {
					mItemList.add(new CommandListItem(i, sdCardNames[i], sdCardDirs[i].getPath()));
				}
			} else if (sdCardDirs[0] != null || sdCardDirs[1] != null) {
				for (int i = 0; i < 1; i++) {
					mItemList.add(new CommandListItem(i, sdCardNames[i], sdCardDirs[i].getPath()));
				}
			}
		}
	};

	private String selectedPath = null;

	private AdapterView.OnItemClickListener folderClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
			CommandListItem item = (CommandListItem) mItemList.get(pos);
			// cmdDes carries the full path that the list providers stored for each entry.
			selectedPath = item.cmdDes;
			ListTouchFormActivity.LevelInfo level = new ListTouchFormActivity.LevelInfo(null, operationClickListener, operationListUpdater, operationListUpdater);
			level.setStrings(getString(R.string.operate_level), getString(R.string.operate_level));
			notifyNewLevelEnter(FileExplorer.this, level);
		}
	};

	private ListTouchFormActivity.ItemListProvider operationListUpdater = new ListTouchFormActivity.ItemListProvider() {
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			mItemList.add(new CommandListItem(R.string.open_file, getString(R.string.open_file)));
			mItemList.add(new CommandListItem(R.string.set_path, getString(R.string.set_path), selectedPath));
			// Resets the flag that onBackPressed sets, so it cannot carry over into a later
			// folder-level rebuild.
			navigatingUp = false;
		}
	};

	private AdapterView.OnItemClickListener operationClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
			CommandListItem cmd = (CommandListItem) mItemList.get(pos);
			switch (cmd.cmdStrId) {
			case R.string.open_file:
				showFolderList(selectedPath);
				break;
			case R.string.set_path:
				// This item's description was set to selectedPath when the level was built.
				returnPathResult(cmd.cmdDes);
				break;
			}
		}
	};

	/**
	 * Staging list, filled before a folder level is entered and emptied by directoryListUpdater
	 * after it copies the entries.
	 */
	private List<CommandListItem> fileItems = new ArrayList<CommandListItem>();

	ListTouchFormActivity.ItemListProvider directoryListUpdater = new ListTouchFormActivity.ItemListProvider() {
		@Override
		public void doSomethingWithItemList() {

			if (navigatingUp) {
				// Climbs one level, for example from /storage/emulated/0/Download to
				// /storage/emulated/0.
				selectedPath = new File(selectedPath).getParent();
				File[] files = new File(selectedPath).listFiles();
				// An empty folder only shows a toast, and an unreadable one (null listing) is only
				// logged; in both cases no entries are added.
				if((files != null) && (files.length == 0)){
					Toast.makeText(getApplicationContext(), getString(R.string.no_files), Toast.LENGTH_SHORT).show();
				}
				else if(files == null){
					Log.d("Debug", "111"+selectedPath);
				} else {
					for (int x = 0; x < files.length; x++) {
						// listFiles is non-null only for directories, so only subfolders are kept;
						// ids are positions in the full listing, not in the filtered list.
						if (files[x].listFiles() != null) {
							fileItems.add(new CommandListItem(x,files[x].getName(),files[x].getPath()));
						}
					}
				}
			}

			// When not navigating up, this copies whatever showFolderList staged.
			mItemList.clear();
			mItemList.addAll(fileItems);
			// Clearing here lets the next showFolderList start from an empty staging list.
			fileItems.clear();
			navigatingUp = false;
		}
	};

	/**
	 * Stages the subfolders of path and enters a folder level only if there are any; otherwise it
	 * speaks a "no folders" message and stays on the current level.
	 */
	private void showFolderList(String path) {
		File[] files = new File(path).listFiles();
		if((files != null) && (files.length == 0)){
			Toast.makeText(getApplicationContext(), getString(R.string.no_files), Toast.LENGTH_SHORT).show();
		}
		else if(files != null){
			for (int x = 0; x < files.length; x++) {
				if (files[x].listFiles() != null) {
					fileItems.add(new CommandListItem(x,files[x].getName(),files[x].getPath()));
				}
			}
		}
		if (fileItems.size() > 0) {
			ListTouchFormActivity.LevelInfo level = new ListTouchFormActivity.LevelInfo(null, folderClickListener, directoryListUpdater, directoryListUpdater);
			level.setStrings(getString(R.string.file_list), getString(R.string.file_list));
			notifyNewLevelEnter(FileExplorer.this, level);
		} else {
			SpeechManager.getInstance().speakNow(getString(R.string.there_are_no_folder));
		}
	}

	private void returnPathResult(String path) {
		Intent intent = new Intent();
		intent.putExtra("changePath", path);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Level 1 is the storage-root list, so back there leaves the activity; from deeper levels
		// it flags an upward move before returning to the previous level.
		if (mCurrentLevel == 1) {
			super.onBackPressed();
		}else {
			navigatingUp = true;
			notifyBackToPreviousLevel(FileExplorer.this);
		}
	}

	private boolean navigatingUp = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sdCardCount = 0;
		sdCardNames = new String[] { getString(R.string.memory_card_1), getString(R.string.memory_card_2) };
		sdCardPaths = StorageUtil.getStoragePaths(this, false);
		// With no storage paths the activity speaks a message and finishes before any level is
		// entered.
		if (sdCardPaths == null) {
			SpeechManager.getInstance().speakNow(getString(R.string.no_sdcard));
			finish();
			return;
		} else {
			for (String spath : sdCardPaths) {
				File file = new File(spath);
				// Only paths that exist on disk are counted and stored.
				if (file.exists()) {
					sdCardDirs[sdCardCount++] = file;
				}
			}
		}

		hasMultipleSdCards = sdCardCount >= 2;

		ListTouchFormActivity.LevelInfo level = new ListTouchFormActivity.LevelInfo(null, folderClickListener, sdCardListUpdater, sdCardListUpdater);
		level.setStrings(getString(R.string.file_list), getString(R.string.file_list));
		notifyNewLevelEnter(FileExplorer.this, level);
	}
}
