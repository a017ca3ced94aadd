// Stand-in for the VK Android SDK 4.x (com.vk:android-sdk-core/-api, not available here): the answer of wall.post.
package com.vk.sdk.api.wall.dto;

public final class WallPostResponseDto {
    private final int mPostId;

    public WallPostResponseDto(int postId) {
        mPostId = postId;
    }

    public int getPostId() {
        return mPostId;
    }
}
