/*
 * Lets the user browse directories on the device's storage and pick one, which is returned to the
 * calling activity. onCreate collects the storage roots and pushes a root level built by
 * rootListCallback. Tapping a root or a directory makes it currentPath, appends it to pathHistory
 * and pushes an operate level built by pathListCallback. That level either opens a list of
 * subdirectories or ends the activity with the chosen path. currentPath, currentFiles and
 * pathHistory are shared by every level, so each level's callbacks rebuild mItemList from them.
 */
package com.elvator.browser.downloadmanager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import lib.storage.util.StorageUtil;

import com.elvator.browser.kc.R;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.CommandListItem;
import com.elvator.common.SpeechManager;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileExplorer extends ListTouchFormActivity {

	// 存储卡根目录
	private File[] storageRoots = new File[16];
	/**
	 * Number of filled slots at the front of storageRoots; onCreate fills them in order, so
	 * entries 0 to storageCount-1 are the usable roots.
	 */
	private int storageCount;
	/**
	 * Only three labels exist, which is why the multi-storage root list stops after the first
	 * three roots.
	 */
	private String[] storageLabels;
	private boolean hasMultipleStorage;

	/**
	 * Used both to build the root list and to rebuild it on return. Each item carries the root's
	 * absolute path as its description, which rootItemClickListener reads.
	 */
	private ItemListProvider rootListCallback = new ItemListProvider() {
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			if (hasMultipleStorage) {
				int index = 0;
				for (int i = 0; i < storageCount; i++) {
					if (i < 3) {
						mItemList.add(new CommandListItem(index++, storageLabels[i],
								storageRoots[i].getAbsolutePath()));
					}
				}
			} else {
				// Leaves the list empty when neither of the first two slots holds a root;
				// otherwise only slot 0 is listed.
				if (storageRoots[0] == null && storageRoots[1] == null)
					return;
				
				int index = 0;
				for (int i = 0; i < 1; i++) {
					mItemList.add(new CommandListItem(index++, storageLabels[i],
							storageRoots[i].getAbsolutePath()));
				}
			}
		}
	};


	private String currentPath = null;
	private ArrayList<String> pathHistory = new ArrayList<String>();
	// 根目录下存储介质的点击事件
	private AdapterView.OnItemClickListener rootItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View arg1, int pos,
				long arg3) {
			// Also serves the file-list level, where items carry a subdirectory path, so each tap
			// there descends one level deeper and extends pathHistory.
			CommandListItem actionItem = (CommandListItem) mItemList.get(pos);
			currentPath = actionItem.cmdDes;
			pathHistory.add(currentPath);
			// The same pathListCallback builds the level and rebuilds it on return, because it
			// reads only currentPath.
			LevelInfo newForm = new LevelInfo(
					null, pathItemClickListener, pathListCallback,
					pathListCallback);
			newForm.setStrings(
					getString(R.string.operate_level),
					getString(R.string.operate_level));
			notifyNewLevelEnter(FileExplorer.this, newForm);
		}
	};
	// 当前路径下的子目录列表
	private List<File> currentFiles = null; 

	/**
	 * Refreshes currentFiles as a side effect, and the open item's list later reads it. The open
	 * entry appears only when visible subdirectories exist; the set-path entry always appears,
	 * with currentPath as its description.
	 */
	private ItemListProvider pathListCallback = new ItemListProvider() {
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			File f = new File(currentPath);
			currentFiles = listSubdirectories(f);
			if (currentFiles != null && currentFiles.size() > 0) {
				mItemList.add(new CommandListItem(R.string.open_file,
						getString(R.string.open_file)));
			}
			mItemList.add(new CommandListItem(R.string.set_path,
					getString(R.string.set_path), currentPath));
		}
	};
	// 可以打开该目录或者设定为所选目录的点击事件
	private AdapterView.OnItemClickListener pathItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapter, View arg1, int pos,
				long arg3) {
			CommandListItem actionItem = (CommandListItem) mItemList.get(pos);
			// Items are told apart by the string resource id stored as cmdStrId.
			switch (actionItem.cmdStrId) {
			case R.string.open_file:
				// Lists currentFiles as pathListCallback last captured it; it is non-empty here
				// because the open item is shown only in that case.
				ItemListProvider openListCallback = new ItemListProvider() {
					@Override
					public void doSomethingWithItemList() {
						mItemList.clear();
						for (int i = 0; i < currentFiles.size(); i++) {
							mItemList.add(new CommandListItem(i, currentFiles.get(i)
									.getName(), currentFiles.get(i).getPath()));
						}
					}
				};
				// Runs on return to the file list from a deeper level. It drops the history entry
				// of the level being left and restores the previous path. Example: history [/a,
				// /a/b] becomes [/a], and the list shows the subdirectories of /a again.
				ItemListProvider backCallback = new ItemListProvider() {
					@Override
					public void doSomethingWithItemList() {
						mItemList.clear();
						pathHistory.remove(pathHistory.size() - 1);
						currentPath = pathHistory.get(pathHistory.size() - 1);
						File f = new File(currentPath);
						currentFiles = listSubdirectories(f);
						for (int i = 0; currentFiles != null && i < currentFiles.size(); i++) {
							mItemList.add(new CommandListItem(i, currentFiles.get(i)
									.getName(), currentFiles.get(i).getPath()));
						}
					}
				};
				LevelInfo newForm = new LevelInfo(
						null, rootItemClickListener, openListCallback,
						backCallback);
				newForm.setStrings(getString(R.string.file_list),
						getString(R.string.file_list));
				notifyNewLevelEnter(FileExplorer.this, newForm);
				break;
			case R.string.set_path:
				// cmdDes holds currentPath as it was when this operate list was built.
				String thisPath = actionItem.cmdDes;
				returnSelectedPath(thisPath);
			}
		}
	};

	/**
	 * Returns null rather than an empty list when f is missing, is not a directory, cannot be
	 * listed or has no visible subdirectories. Otherwise it returns the non-hidden subdirectories
	 * sorted by case-sensitive String order, so "Zeta" comes before "alpha".
	 */
	private List<File> listSubdirectories(File f) {
		List<File> dirList = null;
		if (f.exists() && f.isDirectory()) {
			File[] listDir = f.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.isDirectory() && !pathname.isHidden();
				}
			});
			if (listDir != null && listDir.length > 0) {
				dirList = Arrays.asList(listDir);
				Collections.sort(dirList, new Comparator<File>() {
					@Override
					public int compare(File lhs, File rhs) {
						return lhs.getName().compareTo(rhs.getName());
					}
				});
			}
		}
		return dirList;
	}

	/**
	 * The caller receives the chosen path under the extra key "changePath" with RESULT_OK.
	 */
	private void returnSelectedPath(String thisPath) {
		Intent data = new Intent();
		data.putExtra("changePath", thisPath);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		// At the first level, back leaves the activity; at any deeper level it pops one level.
		if (mCurrentLevel == 1)
			super.onBackPressed();
		else {
			notifyBackToPreviousLevel(FileExplorer.this);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		storageCount = 0;
		storageLabels = new String[] { getString(R.string.memory_card_1),
				getString(R.string.memory_card_2),
				getString(R.string.memory_card_3) };
		String[] storages = StorageUtil.getStoragePaths(this,
				false);

		// With no storage paths at all, the activity announces that there is no card and closes
		// before any level is pushed.
		if (storages == null) {
			SpeechManager.getInstance().speak(getString(R.string.no_sdcard));
			FileExplorer.this.finish();
			return;
		} else {
			
				for (String path : storages) {
					File f = new File(path);
					// Keeps only paths that exist and report a nonzero total size, so unusable
					// entries never reach the root list.
					if (f.exists() && f.getTotalSpace() > 0)
						storageRoots[storageCount++] = f;
				}
			
		}
		// Decides which branch rootListCallback takes.
		hasMultipleStorage = storageCount >= 2;
		LevelInfo newLevel = new LevelInfo(
				null, rootItemClickListener, rootListCallback,
				rootListCallback);
		newLevel.setStrings(getString(R.string.file_list),
				getString(R.string.file_list));
		notifyNewLevelEnter(this, newLevel);
	}
}
