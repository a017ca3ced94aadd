// Stand-in for the Zendesk Support SDK (com.zendesk:support, not available here): the providers of an initialized
// Support.
package zendesk.support;

public class ProviderStore {
    private final RequestProvider mRequestProvider = new RequestProvider();

    ProviderStore() {
    }

    public RequestProvider requestProvider() {
        return mRequestProvider;
    }
}
