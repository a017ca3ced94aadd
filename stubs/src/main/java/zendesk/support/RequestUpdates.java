// Stand-in for the Zendesk Support SDK (com.zendesk:support, not available here): the unread updates of the
// device's support requests, by request id.
package zendesk.support;

import java.util.HashMap;
import java.util.Map;

public class RequestUpdates {
    private final Map<String, Integer> mUpdates;

    RequestUpdates(Map<String, Integer> updates) {
        mUpdates = new HashMap<>(updates);
    }

    public boolean hasUpdatedRequests() {
        return totalUpdates() > 0;
    }

    public int totalUpdates() {
        int total = 0;
        for (int count : mUpdates.values()) {
            total += count;
        }
        return total;
    }
}
