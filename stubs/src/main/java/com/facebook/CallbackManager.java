// Stand-in for the Facebook Android SDK (not available here): login and the dialogs answer their callbacks directly
// (no Facebook activity is started), so there is never an activity result to route and onActivityResult
// reports false.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
