/*
 * Holds one page of a cursor-paged list of users from the Twitter SDK's User model. Gson maps the
 * snake_case JSON keys onto the fields through @SerializedName, keeping both the numeric and
 * string forms of the previous and next cursors.
 */
package com.welberex.socialconnect;

import com.google.gson.annotations.SerializedName;
import com.twitter.sdk.android.core.models.User;

import java.io.Serializable;
import java.util.List;

public class FriendsResult implements Serializable {
		@SerializedName("previous_cursor") public final long previousCursor;
		@SerializedName("next_cursor") public final long nextCursor;
		@SerializedName("previous_cursor_str") public final String previousCursorStr;
		@SerializedName("next_cursor_str") public final String nextCursorStr;
		@SerializedName("users") public final List<User> users;

		/**
		 * Takes the next cursor before the previous one, the reverse of the field order, so
		 * callers must pass (users, next, nextStr, prev, prevStr).
		 */
		public FriendsResult(List<User> users, long next, String nextStr, long prev, String prevStr) {
			previousCursor = prev;
			nextCursor = next;
			previousCursorStr = prevStr;
			nextCursorStr = nextStr;
			this.users = users;
		}
	}
