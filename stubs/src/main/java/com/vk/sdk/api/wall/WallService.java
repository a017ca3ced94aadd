// Stand-in for the VK Android SDK 4.x (com.vk:android-sdk-core/-api, not available here): builds the wall.post request. Empty attachments are left
// out; the rest are sent comma-separated, as the API takes them.
package com.vk.sdk.api.wall;

import android.text.TextUtils;

import com.vk.api.sdk.requests.VKRequest;
import com.vk.dto.common.id.UserId;
import com.vk.sdk.api.wall.dto.WallPostResponseDto;
import com.vk.sdk.api.wall.dto.WallPostTopicIdDto;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one wall.post request, whose parser reads post_id from the JSON object answer. An empty
 * message is left out like a null one; join drops null and empty entries and gives null when none
 * remain, so ["", "a"] sends "a" and [""] sends no attachments parameter.
 */
public class WallService {
    public VKRequest<WallPostResponseDto> wallPost(UserId ownerId, Boolean friendsOnly, Boolean fromGroup, String message,
                                                   List<String> attachments, List<String> primaryAttachments, String services,
                                                   Boolean signed, Integer publishDate, Float lat, Float lon, Integer placeId,
                                                   Integer postId, String guid, Boolean markAsAds, Boolean closeComments,
                                                   Integer donutPaidDuration, Boolean muteNotifications, String copyright,
                                                   WallPostTopicIdDto topicId) {
        return new VKRequest<>("wall.post", new VKRequest.ResponseParser<WallPostResponseDto>() {
            public WallPostResponseDto parse(Object response) throws JSONException {
                return new WallPostResponseDto(((JSONObject) response).getInt("post_id"));
            }
        }).addParam("owner_id", ownerId).addParam("friends_only", friendsOnly).addParam("from_group", fromGroup)
                .addParam("message", message != null && !message.isEmpty() ? message : null)
                .addParam("attachments", join(attachments)).addParam("primary_attachments", join(primaryAttachments))
                .addParam("services", services).addParam("signed", signed).addParam("publish_date", publishDate)
                .addParam("lat", lat).addParam("long", lon).addParam("place_id", placeId).addParam("post_id", postId)
                .addParam("guid", guid).addParam("mark_as_ads", markAsAds).addParam("close_comments", closeComments)
                .addParam("donut_paid_duration", donutPaidDuration).addParam("mute_notifications", muteNotifications)
                .addParam("copyright", copyright).addParam("topic_id", topicId);
    }

    private static String join(List<String> values) {
        List<String> kept = new ArrayList<>();
        if (values != null) {
            for (String value : values) {
                if (value != null && !value.isEmpty()) {
                    kept.add(value);
                }
            }
        }
        return kept.isEmpty() ? null : TextUtils.join(",", kept);
    }
}
