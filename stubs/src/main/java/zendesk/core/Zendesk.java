// Stand-in for the Zendesk Support SDK (com.zendesk:support, not available here): the core singleton. init needs
// an https URL of the Zendesk account, an app id and a client id, else it stays uninitialized; an identity can
// only be set once it is initialized.
package zendesk.core;

import android.content.Context;
import android.util.Log;

public enum Zendesk {
    INSTANCE;

    private static final String TAG = "ZendeskStandIn";

    private boolean mInitialized;
    private Identity mIdentity;

    public synchronized void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
        if (context == null || zendeskUrl == null || !zendeskUrl.startsWith("https://")
                || applicationId == null || applicationId.isEmpty()
                || oauthClientId == null || oauthClientId.isEmpty()) {
            Log.e(TAG, "init: an https Zendesk URL, an application id and a client id are required");
            return;
        }
        mInitialized = true;
        Log.i(TAG, "initialized for " + zendeskUrl + " app " + applicationId);
    }

    public synchronized boolean isInitialized() {
        return mInitialized;
    }

    public synchronized Identity getIdentity() {
        return mIdentity;
    }

    public synchronized void setIdentity(Identity identity) {
        if (!mInitialized) {
            Log.e(TAG, "setIdentity: Zendesk is not initialized, identity ignored");
            return;
        }
        mIdentity = identity;
        Log.i(TAG, "identity " + identity);
    }
}
