// Stand-in for the Facebook Android SDK (not available here): the result callback of login and the dialogs.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
