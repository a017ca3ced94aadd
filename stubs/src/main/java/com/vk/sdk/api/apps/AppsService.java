// Stand-in for the VK Android SDK 4.x (com.vk:android-sdk-core/-api, not available here): builds the apps.sendRequest request; the answer is the
// request id.
package com.vk.sdk.api.apps;

import com.vk.api.sdk.requests.VKRequest;
import com.vk.dto.common.id.UserId;
import com.vk.sdk.api.apps.dto.AppsSendRequestTypeDto;

public class AppsService {
    public VKRequest<Integer> appsSendRequest(UserId userId, String text, AppsSendRequestTypeDto type, String name, String key, Boolean separate) {
        return new VKRequest<>("apps.sendRequest", new VKRequest.ResponseParser<Integer>() {
            public Integer parse(Object response) {
                return (Integer) response;
            }
        }).addParam("user_id", userId).addParam("text", text).addParam("type", type != null ? type.getValue() : null)
                .addParam("name", name).addParam("key", key).addParam("separate", separate);
    }
}
