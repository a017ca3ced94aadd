// Stand-in for the VK Android SDK 4.x (com.vk:android-sdk-core/-api, not available here): an API call: the method name, its parameters (as the API
// takes them, text) and how the JSON answer becomes the result type. VK.execute answers it.
package com.vk.api.sdk.requests;

import org.json.JSONException;

import java.util.LinkedHashMap;
import java.util.Map;

public class VKRequest<T> {
    public interface ResponseParser<T> {
        T parse(Object response) throws JSONException;
    }

    private final String mMethod;
    private final Map<String, String> mParams = new LinkedHashMap<>();
    private final ResponseParser<T> mParser;

    public VKRequest(String method, ResponseParser<T> parser) {
        mMethod = method;
        mParser = parser;
    }

    /** Leaves out a null value, as an absent optional parameter. */
    public VKRequest<T> addParam(String name, Object value) {
        if (value != null) {
            mParams.put(name, value.toString());
        }
        return this;
    }

    public String getMethod() {
        return mMethod;
    }

    public Map<String, String> getParams() {
        return mParams;
    }

    public T parse(Object response) throws JSONException {
        return mParser.parse(response);
    }
}
