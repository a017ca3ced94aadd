// Stand-in for the VK Android SDK 4.x (com.vk:android-sdk-core/-api, not available here): builds the friends.get and friends.getAppUsers requests.
package com.vk.sdk.api.friends;

import com.vk.api.sdk.requests.VKRequest;
import com.vk.dto.common.id.UserId;
import com.vk.sdk.api.friends.dto.FriendsGetFieldsResponseDto;
import com.vk.sdk.api.friends.dto.FriendsGetOrderDto;
import com.vk.sdk.api.users.UsersService;
import com.vk.sdk.api.users.dto.UsersFieldsDto;
import com.vk.sdk.api.users.dto.UsersUserFullDto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FriendsService {
    public VKRequest<List<UserId>> friendsGetAppUsers() {
        return new VKRequest<>("friends.getAppUsers", new VKRequest.ResponseParser<List<UserId>>() {
            public List<UserId> parse(Object response) throws JSONException {
                JSONArray array = (JSONArray) response;
                List<UserId> ids = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    ids.add(new UserId(array.getLong(i)));
                }
                return ids;
            }
        });
    }

    public VKRequest<FriendsGetFieldsResponseDto> friendsGet(UserId userId, FriendsGetOrderDto order, Integer listId, Integer count,
                                                             Integer offset, List<UsersFieldsDto> fields, String ref) {
        return new VKRequest<>("friends.get", new VKRequest.ResponseParser<FriendsGetFieldsResponseDto>() {
            public FriendsGetFieldsResponseDto parse(Object response) throws JSONException {
                JSONObject json = (JSONObject) response;
                JSONArray array = json.getJSONArray("items");
                List<UsersUserFullDto> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    items.add(UsersUserFullDto.fromJson(array.getJSONObject(i)));
                }
                // Unlike the SDK's answer, which also carries the total count, this keeps only the
                // items and drops the count the local server sends.
                return new FriendsGetFieldsResponseDto(items);
            }
        }).addParam("user_id", userId).addParam("order", order).addParam("list_id", listId).addParam("count", count)
                .addParam("offset", offset).addParam("fields", UsersService.fieldList(fields)).addParam("ref", ref);
    }
}
