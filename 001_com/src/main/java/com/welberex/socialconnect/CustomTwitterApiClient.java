/*
 * Extends the Twitter Kit API client with three Retrofit service interfaces for listing friends,
 * listing followers and looking up one user, each obtained through the inherited getService.
 */
package com.welberex.socialconnect;

import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.models.User;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class CustomTwitterApiClient extends TwitterApiClient {
	public CustomTwitterApiClient(TwitterSession session) {
		super(session);
	}
	
	public CustomTwitterApiClient() {
		super();
	}
	
	public FriendsService getFriendsService() {
		return getService(FriendsService.class);
	}
	
	public FollowersService getFollowesService() {
		return getService(FollowersService.class);
	}
	
	public FindUserService getFindUserService() {
		return getService(FindUserService.class);
	}
	
	interface FriendsService {
		/**
		 * The query is fixed in the path, so every call returns only the first page (cursor -1)
		 * with no next-page cursor passed.
		 */
		@GET("/1.1/friends/list.json?cursor=-1&skip_status=true&include_user_entities=false")
		public Call<FriendsResult> friends();
	}
	
	interface FollowersService {
		/**
		 * Cursor and count are boxed, so a null leaves Retrofit to omit that parameter, deferring
		 * to the server's default.
		 */
		@GET("/1.1/followers/list.json")
		Call<FriendsResult> followers(@Query("cursor") Long cursor, @Query("count") Integer count, @Query("skip_status") boolean skipStatus, @Query("include_user_entities") boolean includeUserEntities);
	}
	
	interface FindUserService {
		@GET("/1.1/users/show.json")
		Call<User> find(@Query("user_id") long userId, @Query("include_entities") boolean includeEntities);
	}
}
