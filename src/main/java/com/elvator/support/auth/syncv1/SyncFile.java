/*
 * A list item for one stored backup: it keeps the backup's id and uses the name both as the shown
 * text and as the spoken text.
 */
package com.elvator.support.auth.syncv1;

import com.elvator.common.ListItem;

/** One stored backup, as the sync list shows it. */
public class SyncFile extends ListItem {
    private final int mId;
    private final String mName;

    public SyncFile(int id, String name) {
        mId = id;
        mName = name;
    }

    /**
     * Kept for picking this backup; it is neither shown nor spoken.
     */
    public int getId() {
        return mId;
    }

    @Override
    protected String getItem() {
        return mName;
    }

    @Override
    protected String getDescription() {
        // The description is empty, so nothing appears under the name.
        return "";
    }

    @Override
    protected String getSpeakString() {
        return mName;
    }
}
