// Stand-in for the Zendesk Support SDK (com.zendesk:support, not available here): the Support singleton. init
// works only with an initialized Zendesk; until then provider() is null.
package zendesk.support;

import android.util.Log;

import zendesk.core.Zendesk;

public enum Support {
    INSTANCE;

    private ProviderStore mProviderStore;

    public synchronized void init(Zendesk zendesk) {
        if (zendesk == null || !zendesk.isInitialized()) {
            Log.e("ZendeskStandIn", "Support.init: Zendesk is not initialized");
            return;
        }
        if (mProviderStore == null) {
            mProviderStore = new ProviderStore();
        }
    }

    public synchronized ProviderStore provider() {
        return mProviderStore;
    }
}
