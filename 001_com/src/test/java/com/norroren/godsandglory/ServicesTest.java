/*
 * Robolectric tests for rewarded ads, install-referrer broadcasts, the support help center, and
 * the connection test against game servers. Each test starts a fresh GameHost and sets its
 * activity as NativeCallsReciever's static activity. Engine's record is cleared both before and
 * after the start, so each test sees only the engine calls its own steps cause. The connection
 * test runs a local MockWebServer that accepts WebSocket upgrades, alongside a port with nothing
 * listening, then reads the resulting BI events back as JSON from the MarketingManager log.
 */
package com.norroren.godsandglory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.norroren.NativeCallsReciever;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import zendesk.support.guide.HelpCenterActivity;

/** Rewarded ads, install referrer, support desk and connection test. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private GameHost host;

    @Before
    public void setUp() throws Exception {
        Engine.clear();
        host = GameHost.start();
        ReflectionHelpers.setStaticField(NativeCallsReciever.class, "sm_activity", host.activity);
        // The second clear drops startup's engine calls from what Engine.received returns.
        Engine.clear();
    }

    @Test
    public void rewardedAdEndsTrueForAViewFalseForAFailureAndNothingWithoutUnityId() {
        // After idle has run the queued callbacks, a viewed ad reports true to the engine.
        host.gameView().showAd();
        host.idle();
        assertEquals(Arrays.asList("[engine] UnityAdsManager.nativeOnFinishAd(true)"), Engine.received("UnityAdsManager."));

        Engine.clear();
        host.gameView().showAd();
        host.gameView().showAd(); // the second show finds the one loaded ad used up
        host.idle();
        // Order matters: the successful show reports first, then the failed one.
        assertEquals(Arrays.asList("[engine] UnityAdsManager.nativeOnFinishAd(true)",
                "[engine] UnityAdsManager.nativeOnFinishAd(false)"), Engine.received("UnityAdsManager."));

        Engine.clear();
        // With no ads manager, showAd reaches no UnityAdsManager callback at all.
        ReflectionHelpers.setField(host.activity, "mUnityAdsManager", null); // as a build without unityId
        host.gameView().showAd();
        host.idle();
        assertTrue(Engine.received("UnityAdsManager.").isEmpty());
    }

    @Test
    public void installReferrerIsStoredByTheReceiversAndReadByTheEngine() {
        // The stored value is both returned by MarketReferrer and kept in the default preferences
        // under referrer.
        referrer("utm_source=campaign");
        assertEquals("utm_source=campaign", NativeCallsReciever.MarketReferrer());
        assertEquals("utm_source=campaign", PreferenceManager.getDefaultSharedPreferences(host.activity).getString("referrer", null));
        // An empty referrer leaves the stored one in place.
        referrer("");
        assertEquals("utm_source=campaign", NativeCallsReciever.MarketReferrer());
    }

    private void referrer(String value) {
        // setPackage limits the broadcast to this app's own receivers.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(host.activity.getPackageName()).putExtra("referrer", value));
        // The receivers run on the main looper, so idling finishes them before the caller reads
        // the result.
        host.idle();
    }

    @Test
    public void helpCenterOpensWithUserDetailsTagsAndLogsAndTicketsReachTheEngine() {
        // With the flag true and category "gems&billing", the request gets the billing tag and a
        // logs.zip attachment; the subject carries user id and server name.
        host.gameView().showZendeskHelpCenter("1001", "fb42", "europe-3", "gems&billing", true, "text", "tags", "category");
        Intent started = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(HelpCenterActivity.class.getName(), started.getComponent().getClassName());
        // The UI config extra is turned into text so the request's fields can be searched as
        // strings.
        String request = String.valueOf(started.getSerializableExtra("zendesk.ui_configs"));
        assertTrue(request, request.contains("Request subject: Gods&Glory Ticket User id: 1001 Server name: europe-3"));
        assertTrue(request, request.contains("Tags: [billing]"));
        assertTrue(request, request.contains("UserId: 1001\nSocialId: fb42\nServer Name: europe-3"));
        assertTrue(request, request.contains("Purchase category: gems&billing"));
        // (?s) lets .* cross the newlines; the attached file is any path without spaces ending in
        // /logs.zip.
        assertTrue(request, request.matches("(?s).*Files: \\[\\S+/logs\\.zip\\].*"));

        // With the flag false and category "gems", the tag is gems and no file is attached.
        host.gameView().showZendeskHelpCenter("1001", "fb42", "europe-3", "gems", false, "text", "tags", "category");
        request = String.valueOf(shadowOf(host.activity).getNextStartedActivity().getSerializableExtra("zendesk.ui_configs"));
        assertTrue(request, request.contains("Tags: [gems]") && request.contains("Files: []"));

        host.gameView().checkZendeskTickets();
        host.idle();
        // After idle the engine is told of one ticket.
        assertEquals(Arrays.asList("[engine] MainActivity.nativeOnCheckZendeskTickets(1)"), Engine.received("MainActivity."));
    }

    @Test
    public void connectionTestSendsOneBiEventPerServerWithItsResult() throws Exception {
        MockWebServer server = new MockWebServer();
        // Every request is upgraded to a WebSocket; echoing the client's close frame lets its
        // close handshake finish.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        webSocket.close(code, reason);
                    }
                });
            }
        });
        // Port 0 picks a free port on the loopback address.
        server.start(InetAddress.getLoopbackAddress(), 0);
        // Binding and then closing a socket yields a local port with nothing listening, so
        // connections to it fail.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        HashMap<String, String> list = new HashMap<>();
        list.put("game-eu", "ws://127.0.0.1:" + server.getPort() + "/game");
        // A one-entry list, game-eu, so the test covers exactly that server plus the failing one
        // passed in the call.
        ReflectionHelpers.setField(host.gameView(), "m_testServerList", list); // as the downloaded list would

        // The failing server, game-us at the closed port, plus game-eu from the list make two
        // connection tests, hence two events.
        host.gameView().StartTestConnect("1006", "closed", "more", "extra", "game-us", "ws://127.0.0.1:" + closed.getLocalPort());
        List<JSONObject> events = waitForConnectionTests(2);
        server.shutdown();
        assertEquals(2, events.size());
        for (JSONObject event : events) {
            boolean up = event.getString("server_name").equals("game-eu");
            // The reachable server scores 3 WebSocket and 3 TCP successes; the closed port scores
            // 0 of each.
            assertEquals(event.toString(), up ? 3 : 0, event.getInt("ws_success_count"));
            assertEquals(event.toString(), up ? 3 : 0, event.getInt("tcp_success_count"));
            assertEquals(up ? list.get("game-eu") : "ws://127.0.0.1:" + closed.getLocalPort(), event.getString("server_url"));
            assertEquals("1006", event.getString("error_code"));
            assertEquals("game-us", event.getString("error_server_name"));
        }

        // Called again right after, within the cooldown, so no new test starts; after a second's
        // wait the count is still 2.
        host.gameView().StartTestConnect("1006", "closed", "more", "extra", "game-us", "ws://127.0.0.1:1"); // within the cooldown
        Thread.sleep(1000);
        // A count of 0 returns at once with every event logged so far.
        assertEquals(2, waitForConnectionTests(0).size());
    }

    /** The CONNECTION_TEST BI events sent so far, once there are count of them (or after 30 s). */
    private static List<JSONObject> waitForConnectionTests(int count) throws Exception {
        // Up to 300 rounds of 100 ms, about 30 s. After that it returns whatever it found, so
        // callers must check the size.
        for (int i = 0; ; i++) {
            List<JSONObject> events = new ArrayList<>();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MarketingManager")) {
                if (item.msg.startsWith("BI event CONNECTION_TEST ")) {
                    // The JSON payload follows the fixed prefix.
                    events.add(new JSONObject(item.msg.substring("BI event CONNECTION_TEST ".length())));
                }
            }
            if (events.size() >= count || i == 300) {
                return events;
            }
            Thread.sleep(100);
        }
    }
}
