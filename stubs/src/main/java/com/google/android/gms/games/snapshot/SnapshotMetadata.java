// Stand-in for the Play Games services v1 client API (not available here): the description of a saved game.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {
    private final String mUniqueName;

    SnapshotMetadata(String uniqueName) {
        mUniqueName = uniqueName;
    }

    public String getUniqueName() {
        return mUniqueName;
    }
}
