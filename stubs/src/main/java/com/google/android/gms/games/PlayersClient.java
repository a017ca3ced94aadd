// Stand-in for the Play Games services v1 client API (not available here): the signed-in local player.
// Fails with status 4 (sign-in required) once the player has signed out.
package com.google.android.gms.games;

import android.content.Context;

import com.google.android.gms.auth.api.signin.LocalPlayerStore;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.Callable;

public class PlayersClient {
    private final Context mContext;

    PlayersClient(Context context) {
        mContext = context;
    }

    public Task<Player> getCurrentPlayer() {
        return Tasks.call(new Callable<Player>() {
            @Override
            public Player call() throws Exception {
                if (!LocalPlayerStore.isSignedIn(mContext)) {
                    throw new ApiException(4, "SIGN_IN_REQUIRED");
                }
                return new Player(LocalPlayerStore.playerId());
            }
        });
    }
}
