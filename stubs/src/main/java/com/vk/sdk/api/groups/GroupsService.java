// Stand-in for the VK Android SDK 4.x (com.vk:android-sdk-core/-api, not available here): builds the groups.isMember and groups.join requests.
package com.vk.sdk.api.groups;

import android.text.TextUtils;

import com.vk.api.sdk.requests.VKRequest;
import com.vk.dto.common.id.UserId;
import com.vk.sdk.api.base.dto.BaseBoolIntDto;
import com.vk.sdk.api.base.dto.BaseOkResponseDto;

import java.util.List;

/**
 * Each method chains addParam onto a new VKRequest, so a null argument leaves its parameter out,
 * and its parser turns the answer into the DTO.
 */
public class GroupsService {
    public VKRequest<BaseBoolIntDto> groupsIsMember(UserId groupId, UserId userId, List<UserId> userIds, Boolean extended) {
        return new VKRequest<>("groups.isMember", new VKRequest.ResponseParser<BaseBoolIntDto>() {
            public BaseBoolIntDto parse(Object response) {
                return ((Integer) response) == 1 ? BaseBoolIntDto.YES : BaseBoolIntDto.NO;
            }
        }).addParam("group_id", groupId).addParam("user_id", userId)
                .addParam("user_ids", userIds != null ? TextUtils.join(",", userIds) : null).addParam("extended", extended);
    }

    public VKRequest<BaseOkResponseDto> groupsJoin(UserId groupId, String notSure) {
        return new VKRequest<>("groups.join", new VKRequest.ResponseParser<BaseOkResponseDto>() {
            public BaseOkResponseDto parse(Object response) {
                return BaseOkResponseDto.OK;
            }
        }).addParam("group_id", groupId).addParam("not_sure", notSure);
    }
}
