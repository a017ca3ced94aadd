// Stand-in for the Play Games services v1 client API (not available here): changes to a saved game's description
// made on commit; the stand-in keeps no description beyond the name, so only the empty change exists.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
    public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();

    private SnapshotMetadataChange() {
    }
}
