// Stand-in for the Facebook Android SDK (not available here): the error the stand-in reports.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
