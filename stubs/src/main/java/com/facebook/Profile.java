// Stand-in for the Facebook Android SDK (not available here): the profile of the logged-in local user.
package com.facebook;

import com.facebook.internal.LocalFacebook;

import org.json.JSONObject;

public final class Profile {
    private static Profile sCurrent;

    private final String mId;
    private final String mName;

    public Profile(String id, String name) {
        mId = id;
        mName = name;
    }

    static Profile ofUser(String id) {
        JSONObject user = LocalFacebook.findUser(id);
        return new Profile(id, user != null ? user.optString("name") : "");
    }

    public static synchronized Profile getCurrentProfile() {
        return sCurrent;
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        sCurrent = profile;
    }

    public String getName() {
        return mName;
    }
}
