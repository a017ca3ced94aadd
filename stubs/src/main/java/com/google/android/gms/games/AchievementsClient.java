// Stand-in for the Play Games services v1 client API (not available here): unlocks achievements for the signed-in
// local player (kept by LocalPlayerStore) and opens AchievementsActivity, which lists them.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.LocalPlayerStore;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Callable;

public class AchievementsClient {
    private static final String TAG = "AchievementsClient";
    private final Context mContext;

    AchievementsClient(Context context) {
        mContext = context;
    }

    // Fire and forget, as in the real API: a player who has signed out unlocks nothing.
    public void unlock(String id) {
        if (!LocalPlayerStore.isSignedIn(mContext)) {
            Log.w(TAG, "unlock " + id + " ignored: not signed in");
            return;
        }
        LocalPlayerStore.unlockAchievement(mContext, id);
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.call(new Callable<Intent>() {
            @Override
            public Intent call() throws Exception {
                if (!LocalPlayerStore.isSignedIn(mContext)) {
                    throw new ApiException(4, "SIGN_IN_REQUIRED");
                }
                return new Intent(mContext, AchievementsActivity.class);
            }
        });
    }
}
