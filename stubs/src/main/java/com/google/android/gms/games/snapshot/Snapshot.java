// Stand-in for the Play Games services v1 client API (not available here): an open saved game.
package com.google.android.gms.games.snapshot;

public class Snapshot {
    private final SnapshotMetadata mMetadata;
    private final SnapshotContents mContents;

    public Snapshot(String uniqueName, byte[] data) {
        mMetadata = new SnapshotMetadata(uniqueName);
        mContents = new SnapshotContents(data);
    }

    public SnapshotMetadata getMetadata() {
        return mMetadata;
    }

    public SnapshotContents getSnapshotContents() {
        return mContents;
    }
}
