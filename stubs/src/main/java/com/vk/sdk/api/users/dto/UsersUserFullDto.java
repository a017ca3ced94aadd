// Stand-in for the VK Android SDK 4.x (com.vk:android-sdk-core/-api, not available here): a user profile; a field that was not asked for is null.
package com.vk.sdk.api.users.dto;

import com.vk.dto.common.id.UserId;

import org.json.JSONException;
import org.json.JSONObject;

public final class UsersUserFullDto {
    private final UserId mId;
    private final String mFirstName;
    private final String mLastName;
    private final String mPhoto100;
    private final String mPhoto200;

    public UsersUserFullDto(UserId id, String firstName, String lastName, String photo100, String photo200) {
        mId = id;
        mFirstName = firstName;
        mLastName = lastName;
        mPhoto100 = photo100;
        mPhoto200 = photo200;
    }

    /** Reads one user object of an API answer. */
    public static UsersUserFullDto fromJson(JSONObject json) throws JSONException {
        return new UsersUserFullDto(new UserId(json.getLong("id")), json.optString("first_name", null), json.optString("last_name", null),
                json.optString("photo_100", null), json.optString("photo_200", null));
    }

    public UserId getId() {
        return mId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getPhoto100() {
        return mPhoto100;
    }

    public String getPhoto200() {
        return mPhoto200;
    }
}
