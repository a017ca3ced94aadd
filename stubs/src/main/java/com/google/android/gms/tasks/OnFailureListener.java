// Stand-in for the Google Play services Tasks API (not available here): the listener told when a Task fails.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
