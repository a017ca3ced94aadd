/*
 * Adds three Retrofit services to the Twitter SDK's API client: a paged follower list, a
 * first-page friend list and a user lookup by numeric id. Each getter asks the base class's
 * getService for an implementation built on this client, which carries the session given to the
 * constructor, or none with the no-argument form.
 */
package com.norroren.socialconnect;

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

    public FindUserService getFindUserService(){
        return  getService(FindUserService.class);
    }

    interface FollowersService {
        /**
         * Cursor -1 asks for the first page; the nextCursor in the returned FriendsResult can be
         * passed back here to fetch the following page.
         */
        @GET("/1.1/followers/list.json")
        Call<FriendsResult> followers(@Query("cursor") Long cursor, @Query("count") Integer count, @Query("skip_status") boolean skipStatus,
                                      @Query("include_user_entities") boolean includeEntities);
    }

    interface FriendsService {
        /**
         * Every query value is fixed in the path, so this call always returns the first page,
         * without statuses or user entities.
         */
        @GET("/1.1/friends/list.json?cursor=-1&skip_status=true&include_user_entities=false")
        Call<FriendsResult> friends();
    }

    interface FindUserService{
        @GET("/1.1/users/show.json")
        Call<User> find(@Query("user_id") long userId, @Query("include_entities") boolean includeEntities);
    }

}
