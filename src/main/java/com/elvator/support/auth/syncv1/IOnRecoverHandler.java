package com.elvator.support.auth.syncv1;

/** Called when the user chooses a stored backup to restore. */
public interface IOnRecoverHandler {
    void run(SyncFile file);
}
