/*
 * Gson-mapped page of a cursored Twitter user list: the users on the page plus the cursors for the
 * next and previous pages, each kept both as a long and as a string. All fields are final and are
 * filled by the constructor or by Gson through the serialized key names.
 */
package com.norroren.socialconnect;

import com.google.gson.annotations.SerializedName;
import com.twitter.sdk.android.core.models.User;

import java.io.Serializable;
import java.util.List;

public class FriendsResult implements Serializable {

    @SerializedName("users")
    public final List<User> users;

    @SerializedName("next_cursor")
    public final long nextCursor;

    @SerializedName("next_cursor_str")
    public final String nextCursorStr;

    @SerializedName("previous_cursor")
    public final long previousCursor;

    @SerializedName("previous_cursor_str")
    public final String previousCursorStr;

    public FriendsResult(List<User> users, long nextCursor, String nextCursorStr, long previousCursor, String previousCursorStr) {
        this.previousCursor = previousCursor;
        this.nextCursor = nextCursor;
        this.previousCursorStr = previousCursorStr;
        this.nextCursorStr = nextCursorStr;
        this.users = users;
    }
}
