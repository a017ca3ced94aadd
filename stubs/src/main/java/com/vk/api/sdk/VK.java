// Stand-in for the VK Android SDK 4.x (com.vk:android-sdk-core/-api, not available here): the entry point. Login shows no screen: the launcher
// logs in the local user of the data file and answers the callback on the main Looper; execute answers a
// request from the local state (LocalVkServer) on the main Looper, through success or fail.
package com.vk.api.sdk;

import android.content.Context;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.app.ActivityOptionsCompat;

import com.vk.api.sdk.auth.VKAuthenticationResult;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.requests.VKRequest;
import com.vk.dto.common.id.UserId;

import java.util.Collection;

public final class VK {
    private VK() {
    }

    public static void initialize(Context context) {
        LocalVkServer.init(context);
    }

    public static ActivityResultLauncher<Collection<VKScope>> login(ComponentActivity activity,
                                                                     final ActivityResultCallback<VKAuthenticationResult> callback) {
        return new ActivityResultLauncher<Collection<VKScope>>() {
            @Override
            public void launch(final Collection<VKScope> scopes, ActivityOptionsCompat options) {
                LocalVkServer.post(new Runnable() {
                    public void run() {
                        callback.onActivityResult(LocalVkServer.logIn(scopes));
                    }
                });
            }

            @Override
            public void unregister() {
            }

            /** No activity is started, so there is no contract. */
            @Override
            public ActivityResultContract<Collection<VKScope>, ?> getContract() {
                return null;
            }
        };
    }

    public static void addTokenExpiredHandler(VKTokenExpiredHandler handler) {
        LocalVkServer.addTokenExpiredHandler(handler);
    }

    public static boolean isLoggedIn() {
        return LocalVkServer.isLoggedIn();
    }

    /** UserId.DEFAULT itself while nobody is logged in. */
    public static UserId getUserId() {
        return LocalVkServer.userId();
    }

    public static void logout() {
        LocalVkServer.logOut();
    }

    public static <T> void execute(final VKRequest<T> request, final VKApiCallback<T> callback) {
        LocalVkServer.post(new Runnable() {
            public void run() {
                T result;
                try {
                    result = request.parse(LocalVkServer.call(request.getMethod(), request.getParams()));
                } catch (Exception e) {
                    callback.fail(e);
                    return;
                }
                callback.success(result);
            }
        });
    }
}
