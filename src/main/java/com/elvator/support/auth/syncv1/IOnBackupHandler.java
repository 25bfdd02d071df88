package com.elvator.support.auth.syncv1;

/** Called when the user chooses to back up data of this type now. */
public interface IOnBackupHandler {
    void run(SyncType type);
}
