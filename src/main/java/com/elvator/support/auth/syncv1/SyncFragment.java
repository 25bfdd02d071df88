/*
 * A list level that serves as its own click listener, enter loader and back loader. Entering it,
 * or returning to it, rebuilds the activity's shared item list: a backup-now command at index 0,
 * then the entries from Sync.getFiles. A click at index 0 calls the backup handler for this
 * level's type. Any other click goes to the recover handler with that entry.
 */
package com.elvator.support.auth.syncv1;

import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.CommandListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.support.R;

/**
 * The sync level: "back up now", then the stored backups of one type, newest first. Choosing an
 * entry hands it to the backup or the recover handler.
 */
public class SyncFragment extends ListTouchFormActivity.LevelInfo
        implements AdapterView.OnItemClickListener, ListTouchFormActivity.ItemListProvider {
    private final ListTouchFormActivity mActivity;
    private final SyncType mType;
    private final IOnRecoverHandler mRecoverHandler;
    private final IOnBackupHandler mBackupHandler;

    public SyncFragment(ListTouchFormActivity activity, SyncType type, IOnRecoverHandler recover, IOnBackupHandler backup) {
        // The loaders and listener cannot be given to super because this is not usable in that
        // call, so the inherited fields are set right after it.
        super(null, null, null, null);
        mClickListener = this;
        // The same provider serves entry and return, so the list is rebuilt both times. A return
        // therefore shows the stored backups again as Sync.getFiles reports them.
        mEnterLoader = this;
        mBackLoader = this;
        mActivity = activity;
        mType = type;
        mRecoverHandler = recover;
        mBackupHandler = backup;
        setStrings(activity.getString(R.string.cloud_sync_interfac), activity.getString(R.string.sync_help));
    }

    @Override
    public void doSomethingWithItemList() {
        // mItemList belongs to the activity and is shared by every level, so this level's rows
        // must replace whatever the last level left there.
        mActivity.mItemList.clear();
        mActivity.mItemList.add(new CommandListItem(R.string.sync_backup_now,
                mActivity.getString(R.string.sync_backup_now), mActivity.getString(R.string.sync_backup_now_intro)));
        // The stored backups follow the command, starting at index 1.
        mActivity.mItemList.addAll(Sync.getFiles(mActivity, mType));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Index 0 is always the backup command, because every rebuild puts it first.
        if (position == 0) {
            mBackupHandler.run(mType);
        } else {
            // The cast expects every entry after index 0 to come from Sync.getFiles as a SyncFile.
            mRecoverHandler.run((SyncFile) mActivity.mItemList.get(position));
        }
    }
}
