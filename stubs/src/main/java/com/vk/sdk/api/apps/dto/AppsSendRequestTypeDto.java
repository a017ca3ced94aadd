// Stand-in for the VK Android SDK 4.x (com.vk:android-sdk-core/-api, not available here): the kind of an app request.
package com.vk.sdk.api.apps.dto;

public enum AppsSendRequestTypeDto {
    INVITE("invite");

    private final String mValue;

    AppsSendRequestTypeDto(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
