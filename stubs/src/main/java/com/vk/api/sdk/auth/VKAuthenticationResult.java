// Stand-in for the VK Android SDK 4.x (com.vk:android-sdk-core/-api, not available here): the result of a login: Success or Failed.
package com.vk.api.sdk.auth;

public abstract class VKAuthenticationResult {
    private VKAuthenticationResult() {
    }

    public static final class Success extends VKAuthenticationResult {
        private final VKAccessToken mToken;

        public Success(VKAccessToken token) {
            mToken = token;
        }

        public VKAccessToken getToken() {
            return mToken;
        }
    }

    public static final class Failed extends VKAuthenticationResult {
        private final Exception mException;

        public Failed(Exception exception) {
            mException = exception;
        }

        public Exception getException() {
            return mException;
        }
    }
}
