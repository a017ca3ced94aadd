// Stand-in for the VK Android SDK 4.x (com.vk:android-sdk-core/-api, not available here): the "ok" answer.
package com.vk.sdk.api.base.dto;

public enum BaseOkResponseDto {
    OK(1);

    private final int mValue;

    BaseOkResponseDto(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
