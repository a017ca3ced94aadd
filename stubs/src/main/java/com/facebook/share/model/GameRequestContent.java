// Stand-in for the Facebook Android SDK (not available here): the content of a game request.
package com.facebook.share.model;

import java.util.List;

public final class GameRequestContent {
    private final String mMessage;
    private final List<String> mRecipients;

    private GameRequestContent(Builder builder) {
        mMessage = builder.mMessage;
        mRecipients = builder.mRecipients;
    }

    public String getMessage() {
        return mMessage;
    }

    public List<String> getRecipients() {
        return mRecipients;
    }

    public static final class Builder {
        private String mMessage;
        private String mTitle;
        private List<String> mRecipients;

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        /**
         * The title stays in the builder; unlike the SDK's content, the built content has no
         * getTitle.
         */
        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            mRecipients = recipients;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
