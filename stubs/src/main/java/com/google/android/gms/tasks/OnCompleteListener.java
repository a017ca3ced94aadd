// Stand-in for the Google Play services Tasks API (not available here): the listener told when a Task ends.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
