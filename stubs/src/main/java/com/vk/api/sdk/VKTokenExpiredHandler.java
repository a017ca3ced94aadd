// Stand-in for the VK Android SDK 4.x (com.vk:android-sdk-core/-api, not available here): told when a request finds the token expired.
package com.vk.api.sdk;

public interface VKTokenExpiredHandler {
    void onTokenExpired();
}
