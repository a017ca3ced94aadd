// Stand-in for the VK Android SDK 4.x (com.vk:android-sdk-core/-api, not available here): the topic of a post (the project passes none, so no
// topic is defined here).
package com.vk.sdk.api.wall.dto;

public enum WallPostTopicIdDto {
}
