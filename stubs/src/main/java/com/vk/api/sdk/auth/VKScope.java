// Stand-in for the VK Android SDK 4.x (com.vk:android-sdk-core/-api, not available here): the access rights a login asks for.
package com.vk.api.sdk.auth;

public enum VKScope {
    NOTIFY, OFFLINE, FRIENDS, WALL, PHOTOS, GROUPS
}
