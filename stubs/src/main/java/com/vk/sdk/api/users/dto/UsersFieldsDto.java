// Stand-in for the VK Android SDK 4.x (com.vk:android-sdk-core/-api, not available here): the profile fields a request can ask for.
package com.vk.sdk.api.users.dto;

public enum UsersFieldsDto {
    FIRST_NAME_NOM("first_name_nom"),
    LAST_NAME_NOM("last_name_nom"),
    PHOTO_200("photo_200"),
    PHOTO_100("photo_100");

    private final String mValue;

    UsersFieldsDto(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
