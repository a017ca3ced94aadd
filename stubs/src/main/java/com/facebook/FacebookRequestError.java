// Stand-in for the Facebook Android SDK (not available here): the error of a Graph request answered by GraphRequest.
package com.facebook;

public final class FacebookRequestError {
    public enum Category {
        LOGIN_RECOVERABLE,
        OTHER,
        TRANSIENT
    }

    private final Category mCategory;
    private final String mMessage;

    FacebookRequestError(Category category, String message) {
        mCategory = category;
        mMessage = message;
    }

    public Category getCategory() {
        return mCategory;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError category: " + mCategory + ", errorMessage: " + mMessage + "}";
    }
}
