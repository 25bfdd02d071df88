package com.elvator.support.auth.syncv1;

/** The kinds of data kept in the cloud. */
public enum SyncType {
    FAVOURITE
}
