// Stand-in for Firebase Cloud Messaging (not available here): a message received, read from the extras of the
// MESSAGING_EVENT intent: "from" is the sender, every other string extra is a data pair.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String mFrom;
    private final Map<String, String> mData = new HashMap<>();

    RemoteMessage(Bundle extras) {
        mFrom = extras.getString("from");
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (!"from".equals(key) && value instanceof String) {
                mData.put(key, (String) value);
            }
        }
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return Collections.unmodifiableMap(mData);
    }
}
