// Stand-in for the VK Android SDK 4.x (com.vk:android-sdk-core/-api, not available here): the sort order of friends.get (the project passes none,
// so no order is defined here).
package com.vk.sdk.api.friends.dto;

public enum FriendsGetOrderDto {
}
