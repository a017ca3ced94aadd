// Stand-in for the VK Android SDK 4.x (com.vk:android-sdk-core/-api, not available here): the answer of friends.get with fields.
package com.vk.sdk.api.friends.dto;

import com.vk.sdk.api.users.dto.UsersUserFullDto;

import java.util.List;

public final class FriendsGetFieldsResponseDto {
    private final List<UsersUserFullDto> mItems;

    public FriendsGetFieldsResponseDto(List<UsersUserFullDto> items) {
        mItems = items;
    }

    public List<UsersUserFullDto> getItems() {
        return mItems;
    }
}
