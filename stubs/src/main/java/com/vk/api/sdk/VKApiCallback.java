// Stand-in for the VK Android SDK 4.x (com.vk:android-sdk-core/-api, not available here): the answer of VK.execute.
package com.vk.api.sdk;

public interface VKApiCallback<T> {
    void success(T result);

    void fail(Exception error);
}
