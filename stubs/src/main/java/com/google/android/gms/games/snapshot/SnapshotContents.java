// Stand-in for the Play Games services v1 client API (not available here): the bytes of an open saved game.
package com.google.android.gms.games.snapshot;

public class SnapshotContents {
    private byte[] mData;
    private boolean mClosed;

    SnapshotContents(byte[] data) {
        mData = data;
    }

    // false once the saved game has been committed and closed.
    public synchronized boolean writeBytes(byte[] content) {
        if (mClosed) {
            return false;
        }
        mData = content.clone();
        return true;
    }

    // For SnapshotsClient.commitAndClose: ends writing and gives the bytes to keep.
    public synchronized byte[] close() {
        if (mClosed) {
            throw new IllegalStateException("Snapshot already closed");
        }
        mClosed = true;
        return mData;
    }
}
