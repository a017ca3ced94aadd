// Stand-in for the Zendesk Support SDK (com.zendesk:support, not available here): a custom ticket field (id and
// value) of a new request.
package zendesk.support;

import java.io.Serializable;

public class CustomField implements Serializable {
    private final Long mId;
    private final String mValue;

    public CustomField(Long id, String value) {
        mId = id;
        mValue = value;
    }

    @Override
    public String toString() {
        return mId + "=" + mValue;
    }
}
