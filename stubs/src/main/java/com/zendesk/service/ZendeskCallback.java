// Stand-in for the Zendesk Support SDK (com.zendesk:support, not available here): the callback through which a
// provider answers, on the main thread.
package com.zendesk.service;

public abstract class ZendeskCallback<T> {
    public abstract void onSuccess(T result);

    public abstract void onError(ErrorResponse error);
}
