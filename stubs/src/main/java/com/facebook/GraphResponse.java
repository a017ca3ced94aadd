// Stand-in for the Facebook Android SDK (not available here): the answer of a Graph request: a JSON object or an error.
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {
    private final JSONObject mJson;
    private final FacebookRequestError mError;

    GraphResponse(JSONObject json, FacebookRequestError error) {
        mJson = json;
        mError = error;
    }

    public FacebookRequestError getError() {
        return mError;
    }

    public JSONObject getJSONObject() {
        return mJson;
    }

    public String getRawResponse() {
        return mJson != null ? mJson.toString() : null;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + mJson + ", error: " + mError + "}";
    }
}
