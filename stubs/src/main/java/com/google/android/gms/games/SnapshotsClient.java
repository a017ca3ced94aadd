// Stand-in for the Play Games services v1 client API (not available here): saved games of the signed-in local
// player, kept by LocalPlayerStore. Fails with status 4 (sign-in required) once the player has signed out.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.LocalPlayerStore;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Callable;

public class SnapshotsClient {
    private static final int SNAPSHOT_NOT_FOUND = 26570;
    private final Context mContext;

    SnapshotsClient(Context context) {
        mContext = context;
    }

    public Task<DataOrConflict<Snapshot>> open(final String fileName, final boolean createIfNotFound) {
        return Tasks.call(new Callable<DataOrConflict<Snapshot>>() {
            @Override
            public DataOrConflict<Snapshot> call() throws Exception {
                checkSignedIn();
                byte[] data = LocalPlayerStore.readSavedGame(mContext, fileName);
                if (data == null && !createIfNotFound) {
                    throw new ApiException(SNAPSHOT_NOT_FOUND, "SNAPSHOT_NOT_FOUND");
                }
                // Never holds a conflict in this stub, unlike the real DataOrConflict, which can
                // carry a conflict between saved versions to resolve.
                return new DataOrConflict<>(new Snapshot(fileName, data == null ? new byte[0] : data));
            }
        });
    }

    /**
     * The change is ignored here, while the real client applies it to the saved game's metadata.
     */
    public Task<SnapshotMetadata> commitAndClose(final Snapshot snapshot, SnapshotMetadataChange change) {
        return Tasks.call(new Callable<SnapshotMetadata>() {
            @Override
            public SnapshotMetadata call() throws Exception {
                checkSignedIn();
                byte[] data = snapshot.getSnapshotContents().close();
                LocalPlayerStore.writeSavedGame(mContext, snapshot.getMetadata().getUniqueName(), data);
                return snapshot.getMetadata();
            }
        });
    }

    private void checkSignedIn() throws ApiException {
        if (!LocalPlayerStore.isSignedIn(mContext)) {
            throw new ApiException(4, "SIGN_IN_REQUIRED");
        }
    }

    public static class DataOrConflict<T> {
        private final T mData;

        DataOrConflict(T data) {
            mData = data;
        }

        public T getData() {
            return mData;
        }
    }
}
