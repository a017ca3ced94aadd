// Stand-in for the VK Android SDK 4.x (com.vk:android-sdk-core/-api, not available here): a yes/no answer.
package com.vk.sdk.api.base.dto;

public enum BaseBoolIntDto {
    NO(0),
    YES(1);

    private final int mValue;

    BaseBoolIntDto(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
