// Stand-in for the VK Android SDK 4.x (com.vk:android-sdk-core/-api, not available here): the token of the logged-in local user.
package com.vk.api.sdk.auth;

import com.vk.dto.common.id.UserId;

public final class VKAccessToken {
    private final UserId mUserId;
    private final String mAccessToken;

    public VKAccessToken(UserId userId, String accessToken) {
        mUserId = userId;
        mAccessToken = accessToken;
    }

    public UserId getUserId() {
        return mUserId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }
}
