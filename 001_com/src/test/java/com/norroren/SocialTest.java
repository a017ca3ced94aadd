/*
 * Drives each social network's engine-facing calls and checks the exact argument text of the
 * callback the engine gets back. Each check clears the engine's record, makes one call, then polls
 * until the named callback shows up, so every assertion sees only the lines that call produced.
 * The jobs tests walk one network through login, token, profile, friends, sharing, requests and
 * logout in that order, because the later calls rely on the session the login opened. The
 * without-login tests make the same calls with no login in the test and expect false answers with
 * empty arrays.
 */
package com.norroren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norroren.godsandglory.Engine;
import com.norroren.godsandglory.GameHost;
import com.norroren.socialconnect.SocialConnectMng;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Facebook (1), VK (2) and Odnoklassniki (3) through NativeCallsReciever's social statics and
 * SocialConnectMng, each answer reaching the engine. The stand-ins' local user, friends and groups are
 * those of stubs/src/main/resources/social/users.json.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    private GameHost host;

    @Before
    public void setUp() throws Exception {
        // A host is started before every test, and the without-login tests rely on no login having
        // been made earlier in the same test.
        host = GameHost.start();
        // Odnoklassniki's requests (AsyncTasks) run in turn with the main looper, as the stand-ins' screens answer at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Makes the engine's call, then waits (main looper and worker threads) for the callback; its arguments. */
    private String answer(Runnable engineCall, String callback) throws Exception {
        // Clearing drains the lines still held on the native side as well as the buffered ones, so
        // the search below can only match lines caused by this call.
        Engine.clear();
        engineCall.run();
        // Up to 200 rounds with a 10 ms sleep each, so roughly two seconds plus idle time before
        // the test fails.
        for (int i = 0; i < 200; i++) {
            host.idle();
            List<String> found = received(callback);
            if (!found.isEmpty()) {
                // Only the first match is returned; a second line for the same callback is left
                // for a later received() check, as the cached group answer in vkJobs uses.
                return found.get(0);
            }
            Thread.sleep(10);
        }
        // The failure message lists every line the engine did get, which shows whether another
        // callback or other arguments came back instead.
        fail(callback + " not in " + Engine.lines());
        // fail throws AssertionError, so this return is never reached; Java still needs a value on
        // this path.
        return null;
    }

    /** The arguments of each callback of that name received since the last engine call. */
    private static List<String> received(String callback) {
        List<String> found = new ArrayList<>();
        for (String line : Engine.lines()) {
            // Requiring "." before the name and "(" after it stops nativeOnSocialLogin from
            // matching a longer name that starts or ends with the same text.
            if (line.contains("." + callback + "(")) {
                // Keeps the text from the first '(' on, so "[engine]
                // Class.nativeOnSocialLogin(true, \"100001\")" yields "(true, \"100001\")", the
                // form every assertion compares.
                found.add(line.substring(line.indexOf('(')));
            }
        }
        return found;
    }

    @Test
    public void facebookJobs() throws Exception {
        // Login comes first because the wake-up, name, friend, avatar, share and request calls
        // below answer true only with this session open; facebookWithoutLoginAnswersFalse shows
        // the false answers.
        assertEquals("(true, \"100001\")", answer(() -> NativeCallsReciever.socialLogin(1), "nativeOnSocialLogin"));
        // The getter answers at once, and the same token must already have reached the engine
        // during login, with the network code as second argument.
        String token = NativeCallsReciever.socialGetAccessToken(1);
        assertTrue(received("nativeOnSocialAccessTokenChanged").contains("(\"" + token + "\", 1)"));
        // Network 1 has no secret, and the getter gives an empty string rather than null.
        assertEquals("", NativeCallsReciever.socialGetSecret(1));
        assertEquals("(true, \"100001\")", answer(() -> NativeCallsReciever.socialWakeUp(1), "nativeOnSocialWakeUp"));
        assertEquals("(true, \"Alex Player\")", answer(() -> NativeCallsReciever.socialGetUserName(1), "nativeOnSocialUserName"));
        // Arrays print as [count]{items}; the three parallel arrays are ids, names and URLs, and
        // only the start of the URL array is compared.
        assertTrue(answer(() -> NativeCallsReciever.socialGetFriendList(1), "nativeOnSocialFriendList")
                .startsWith("(true, [2]{\"100002\",\"100003\"}, [2]{\"Boris Ally\",\"Clara Ally\"}, [2]{\"https://"));
        // The avatar lookup goes straight to SocialConnectMng, and its answer repeats the
        // requested id before the URL.
        assertEquals("(true, \"100002\", \"https://example.org/avatars/fb/100002.png\")",
                answer(() -> SocialConnectMng.instance().GetFacebookAvatar("100002"), "nativeOnSocialUserAvatarUrl"));
        assertEquals("(true)", answer(() -> NativeCallsReciever.socialShare("Gods", "I won", "https://example.org/i.png",
                "https://example.org/game", 1), "nativeOnSocialShare"));
        // With the last argument true, network 1 answers with the requested ids.
        assertEquals("(true, [1]{\"100004\"})", answer(() -> NativeCallsReciever.socialSendAppRequest(
                new String[] {"100004"}, "Join me", "Gods and Glory", 1, true), "nativeOnSocialSendAppRequest"));
        // After logout the token getter returns null for network 1, whereas network 2 answers an
        // empty string.
        assertEquals("()", answer(() -> NativeCallsReciever.socialLogout(1), "nativeOnSocialLogout"));
        assertNull(NativeCallsReciever.socialGetAccessToken(1));
    }

    @Test
    public void facebookWithoutLoginAnswersFalse() throws Exception {
        // Without a session every call still answers, with false and empty values; the avatar
        // answer keeps the requested id.
        assertEquals("(false, \"\")", answer(() -> NativeCallsReciever.socialWakeUp(1), "nativeOnSocialWakeUp"));
        assertEquals("(false, \"\")", answer(() -> NativeCallsReciever.socialGetUserName(1), "nativeOnSocialUserName"));
        assertEquals("(false, [0]{}, [0]{}, [0]{})", answer(() -> NativeCallsReciever.socialGetFriendList(1), "nativeOnSocialFriendList"));
        assertEquals("(false, \"100002\", \"\")",
                answer(() -> SocialConnectMng.instance().GetFacebookAvatar("100002"), "nativeOnSocialUserAvatarUrl"));
        assertEquals("(false)", answer(() -> NativeCallsReciever.socialShare("Gods", "I won", "", "https://example.org/game", 1),
                "nativeOnSocialShare"));
        assertEquals("(false, [0]{})", answer(() -> NativeCallsReciever.socialSendAppRequest(
                new String[] {"100004"}, "Join me", "Gods and Glory", 1, true), "nativeOnSocialSendAppRequest"));
    }

    @Test
    public void vkJobs() throws Exception {
        assertEquals("(true, \"200001\")", answer(() -> NativeCallsReciever.socialLogin(2), "nativeOnSocialLogin"));
        // For network 2 only a non-empty token is required, and its announcement to the engine is
        // not checked.
        assertNotEquals("", NativeCallsReciever.socialGetAccessToken(2));
        assertEquals("(true, \"200001\")", answer(() -> NativeCallsReciever.socialWakeUp(2), "nativeOnSocialWakeUp"));
        assertEquals("(true, \"Alex Player\")", answer(() -> NativeCallsReciever.socialGetUserName(2), "nativeOnSocialUserName"));
        assertTrue(answer(() -> NativeCallsReciever.socialGetFriendList(2), "nativeOnSocialFriendList")
                .startsWith("(true, [3]{\"200002\",\"200003\",\"200004\"}, [3]{\"Boris Ally\",\"Clara Friend\",\"Dmitri Friend\"}"));
        // The invite list is a subset of the friend list, here the last two of the three friends.
        assertTrue(answer(() -> NativeCallsReciever.socialGetFriendInviteList(2), "nativeOnSocialFriendInviteList")
                .startsWith("(true, [2]{\"200003\",\"200004\"}, [2]{\"Clara Friend\",\"Dmitri Friend\"}"));
        assertEquals("(true)", answer(() -> NativeCallsReciever.socialShare("Gods", "I won", "https://example.org/i.png",
                "https://example.org/game", 2), "nativeOnSocialShare"));
        // With the last argument false, network 2 answers an id list whose single entry is not the
        // requested friend id.
        assertEquals("(true, [1]{\"1\"})", answer(() -> NativeCallsReciever.socialSendAppRequest(
                new String[] {"200003"}, "Join me", "Gods and Glory", 2, false), "nativeOnSocialSendAppRequest"));
        // Group 300002 starts unjoined and reads as joined after Vk_GroupJoin, while group 300001
        // reads as joined from the start.
        assertEquals("(\"300002\", false)", answer(() -> NativeCallsReciever.Vk_IsGroupJoined("300002"), "nativeOnIsVkGroupJoined"));
        assertEquals("(true)", answer(() -> NativeCallsReciever.Vk_GroupJoin("300002"), "nativeOnVkGroupJoin"));
        assertEquals("(\"300002\", true)", answer(() -> NativeCallsReciever.Vk_IsGroupJoined("300002"), "nativeOnIsVkGroupJoined"));
        assertEquals("(\"300001\", true)", answer(() -> NativeCallsReciever.Vk_IsGroupJoined("300001"), "nativeOnIsVkGroupJoined"));
        assertEquals("(\"300001\", true)", answer(() -> NativeCallsReciever.Vk_IsGroupJoined("300001"), "nativeOnIsVkGroupJoined"));
        // answer() cleared the record before the repeat query, so finding one line after an extra
        // idle shows the repeat produced a single callback and no late second one.
        host.idle();
        assertEquals(1, received("nativeOnIsVkGroupJoined").size()); // the cached answer, once
        assertEquals("()", answer(() -> NativeCallsReciever.socialLogout(2), "nativeOnSocialLogout"));
        // After logout the token is empty and wake-up fails, so the session does not outlive
        // socialLogout.
        assertEquals("", NativeCallsReciever.socialGetAccessToken(2));
        assertEquals("(false, \"\")", answer(() -> NativeCallsReciever.socialWakeUp(2), "nativeOnSocialWakeUp"));
    }

    @Test
    public void vkErrorsAnswerFalse() throws Exception {
        // No login in this test, so the profile, list and share calls all fail.
        assertEquals("(false, \"\")", answer(() -> NativeCallsReciever.socialGetUserName(2), "nativeOnSocialUserName"));
        assertEquals("(false, [0]{}, [0]{}, [0]{})", answer(() -> NativeCallsReciever.socialGetFriendList(2), "nativeOnSocialFriendList"));
        assertEquals("(false, [0]{}, [0]{}, [0]{})",
                answer(() -> NativeCallsReciever.socialGetFriendInviteList(2), "nativeOnSocialFriendInviteList"));
        assertEquals("(false)", answer(() -> NativeCallsReciever.socialShare("Gods", "I won", "", "", 2), "nativeOnSocialShare"));
        // Without a session even group 300001, which reads as joined after login in vkJobs,
        // answers false.
        assertEquals("(\"300001\", false)", answer(() -> NativeCallsReciever.Vk_IsGroupJoined("300001"), "nativeOnIsVkGroupJoined"));
        // Login is made here only so that the two failures below come from the ids themselves and
        // not from a missing session; its answer is not checked.
        answer(() -> NativeCallsReciever.socialLogin(2), "nativeOnSocialLogin");
        assertEquals("(false)", answer(() -> NativeCallsReciever.Vk_GroupJoin("399999"), "nativeOnVkGroupJoin"));
        assertEquals("(false, [0]{})", answer(() -> NativeCallsReciever.socialSendAppRequest(
                new String[] {"299999"}, "Join me", "Gods and Glory", 2, false), "nativeOnSocialSendAppRequest"));
    }

    @Test
    public void odnoklassnikiJobs() throws Exception {
        assertEquals("(true, \"500001\")", answer(() -> NativeCallsReciever.socialLogin(3), "nativeOnSocialLogin"));
        String token = NativeCallsReciever.socialGetAccessToken(3);
        assertTrue(received("nativeOnSocialAccessTokenChanged").contains("(\"" + token + "\", 3)"));
        // Unlike network 1, network 3 has a non-empty secret once logged in.
        assertNotEquals("", NativeCallsReciever.socialGetSecret(3));
        // The tag's log entry may be written off the test thread, so it is polled for up to about
        // two seconds before the first entry is read.
        for (int i = 0; i < 200 && ShadowLog.getLogsForTag("OkStandIn").isEmpty(); i++) {
            Thread.sleep(10);
        }
        // The first entry must carry the app version as a JSON field, the same version
        // DeviceFactsTest expects from GetAppVersion.
        assertTrue(ShadowLog.getLogsForTag("OkStandIn").get(0).msg.contains("\"version\":\"6.1.1\""));
        assertEquals("(true, \"500001\")", answer(() -> NativeCallsReciever.socialWakeUp(3), "nativeOnSocialWakeUp"));
        assertEquals("(true, \"Alex Player\")", answer(() -> NativeCallsReciever.socialGetUserName(3), "nativeOnSocialUserName"));
        // Network 3 lists four friends, of which the invite list below holds two.
        assertTrue(answer(() -> NativeCallsReciever.socialGetFriendList(3), "nativeOnSocialFriendList")
                .startsWith("(true, [4]{\"500002\",\"500003\",\"500004\",\"500005\"}, [4]{\"Boris Ally\","));
        assertTrue(answer(() -> NativeCallsReciever.socialGetFriendInviteList(3), "nativeOnSocialFriendInviteList")
                .startsWith("(true, [2]{\"500003\",\"500004\"}, [2]{\"Clara Friend\",\"Dmitri Friend\"}"));
        assertEquals("(true)", answer(() -> NativeCallsReciever.socialShare("Gods", "I won", "", "https://example.org/i.png", 3),
                "nativeOnSocialShare"));
        // For network 3 the general request call succeeds with an empty id list, while
        // Odnoklassniki_SendAppRequest answers with the invited id; both report through the same
        // callback.
        assertEquals("(true, [0]{})", answer(() -> NativeCallsReciever.socialSendAppRequest(
                new String[] {"500003"}, "Join me", "Gods and Glory", 3, false), "nativeOnSocialSendAppRequest"));
        assertEquals("(true, [1]{\"500003\"})", answer(() -> NativeCallsReciever.Odnoklassniki_SendAppRequest(
                new String[] {"500003"}, "Join me"), "nativeOnSocialSendAppRequest")); // the invite dialog
        assertEquals("()", answer(() -> NativeCallsReciever.socialLogout(3), "nativeOnSocialLogout"));
        // Logout announces an empty token for network 3, and it is the only token line since
        // answer() cleared, so the list has exactly one entry.
        assertEquals("[(\"\", 3)]", received("nativeOnSocialAccessTokenChanged").toString());
        // Concatenation checks token and secret in one assert: a null would print as "null" and
        // fail.
        assertEquals("", NativeCallsReciever.socialGetAccessToken(3) + NativeCallsReciever.socialGetSecret(3));
    }

    @Test
    public void odnoklassnikiWithoutLoginAnswersFalse() throws Exception {
        // The same calls as odnoklassnikiJobs with no login, each answering false.
        assertEquals("(false, \"\")", answer(() -> NativeCallsReciever.socialWakeUp(3), "nativeOnSocialWakeUp"));
        assertEquals("(false, \"\")", answer(() -> NativeCallsReciever.socialGetUserName(3), "nativeOnSocialUserName"));
        assertEquals("(false, [0]{}, [0]{}, [0]{})", answer(() -> NativeCallsReciever.socialGetFriendList(3), "nativeOnSocialFriendList"));
        assertEquals("(false, [0]{}, [0]{}, [0]{})",
                answer(() -> NativeCallsReciever.socialGetFriendInviteList(3), "nativeOnSocialFriendInviteList"));
        assertEquals("(false)", answer(() -> NativeCallsReciever.socialShare("Gods", "I won", "", "https://example.org/i.png", 3),
                "nativeOnSocialShare"));
        assertEquals("(false, [0]{})", answer(() -> NativeCallsReciever.socialSendAppRequest(
                new String[] {"500003"}, "Join me", "Gods and Glory", 3, true), "nativeOnSocialSendAppRequest"));
    }

    @Test
    public void twitterAndUnknownNetworksAreIgnored() throws Exception {
        // Cleared once before the loop, so the final check covers all three network codes.
        Engine.clear();
        // These codes are outside the three handled networks, and none of them may answer the
        // engine.
        for (int network : new int[] {0, 4, 7}) {
            NativeCallsReciever.socialLogin(network);
            NativeCallsReciever.socialGetFriendList(network);
            // The sum is "" only when both getters return empty strings; a null would show as
            // "null".
            assertEquals("", NativeCallsReciever.socialGetAccessToken(network) + NativeCallsReciever.socialGetSecret(network));
        }
        // One idle after all the calls gives any late callback a chance to arrive before checking
        // that none did.
        host.idle();
        assertTrue(received("nativeOnSocialLogin").isEmpty() && received("nativeOnSocialFriendList").isEmpty());
    }
}
