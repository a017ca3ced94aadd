// Stand-in for the Play Games services v1 client API (not available here): the games client. The stand-in shows
// no pop-ups, so the view given for them is not used.
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GamesClient {
    GamesClient() {
    }

    public Task<Void> setViewForPopups(View view) {
        return Tasks.forResult(null);
    }
}
