// Stand-in for the VK Android SDK 4.x (com.vk:android-sdk-core/-api, not available here): a user or group id.
package com.vk.dto.common.id;

public final class UserId {
    /** The id VK.getUserId() gives while nobody is logged in. */
    public static final UserId DEFAULT = new UserId(0);

    private final long mValue;

    public UserId(long value) {
        mValue = value;
    }

    public long getValue() {
        return mValue;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UserId && ((UserId) other).mValue == mValue;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mValue);
    }

    @Override
    public String toString() {
        return Long.toString(mValue);
    }
}
