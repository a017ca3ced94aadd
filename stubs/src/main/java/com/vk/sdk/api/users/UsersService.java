// Stand-in for the VK Android SDK 4.x (com.vk:android-sdk-core/-api, not available here): builds the users.get request.
package com.vk.sdk.api.users;

import android.text.TextUtils;

import com.vk.api.sdk.requests.VKRequest;
import com.vk.dto.common.id.UserId;
import com.vk.sdk.api.users.dto.UsersFieldsDto;
import com.vk.sdk.api.users.dto.UsersUserFullDto;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the users.get request, whose parser turns each object of the JSON array answer into a
 * UsersUserFullDto; fieldList joins the asked fields by comma.
 */
public class UsersService {
    public VKRequest<List<UsersUserFullDto>> usersGet(List<UserId> userIds, List<UsersFieldsDto> fields, String nameCase) {
        return new VKRequest<>("users.get", new VKRequest.ResponseParser<List<UsersUserFullDto>>() {
            public List<UsersUserFullDto> parse(Object response) throws JSONException {
                JSONArray array = (JSONArray) response;
                List<UsersUserFullDto> users = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    users.add(UsersUserFullDto.fromJson(array.getJSONObject(i)));
                }
                return users;
            }
        }).addParam("user_ids", userIds != null ? TextUtils.join(",", userIds) : null)
                .addParam("fields", fieldList(fields)).addParam("name_case", nameCase);
    }

    /** The fields as the API takes them: "photo_100,photo_200". */
    public static String fieldList(List<UsersFieldsDto> fields) {
        if (fields == null) {
            return null;
        }
        List<String> values = new ArrayList<>();
        for (UsersFieldsDto field : fields) {
            values.add(field.getValue());
        }
        return TextUtils.join(",", values);
    }
}
