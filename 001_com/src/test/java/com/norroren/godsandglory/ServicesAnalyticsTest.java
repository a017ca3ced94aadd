/*
 * Robolectric tests that drive GameView's analytics, BI, crash-key, purchase and deep-link calls,
 * then check what each service wrote to the Android log under its tag. Every test starts from a
 * cleared Engine record, a blank deep link scheme in the MarketingManager singleton, and a freshly
 * started GameHost. That host's activity is placed in NativeCallsReciever's static field, so the
 * static calls read from it. Assertions search ShadowLog by tag and message fragment through
 * logged. The purchase test borrows GooglePlayBillingTest's gem product, order-id parsing and
 * await, and resets the Play store in finally so later tests start clean.
 */
package com.norroren.godsandglory;

import static com.norroren.godsandglory.GooglePlayBillingTest.GEMS;
import static com.norroren.godsandglory.GooglePlayBillingTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.norroren.GameView;
import com.norroren.MarketingManager;
import com.norroren.NativeCallsReciever;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Analytics, BI events, crash keys, purchases and the deep link scheme. */
@RunWith(RobolectricTestRunner.class)
public class ServicesAnalyticsTest {

    private GameHost host;

    @Before
    public void setUp() throws Exception {
        // Cleared before the start so the recorded engine calls are only those this test's host
        // makes.
        Engine.clear();
        // The MarketingManager singleton lives on across tests in one JVM, so a scheme left by an
        // earlier test would otherwise still be there.
        ReflectionHelpers.setField(MarketingManager.instance(), "mDeepLinkScheme", ""); // as in a new process
        host = GameHost.start();
        // Static NativeCallsReciever calls read their activity from sm_activity; without this they
        // would see an earlier test's activity or none.
        ReflectionHelpers.setStaticField(NativeCallsReciever.class, "sm_activity", host.activity);
    }

    @Test
    public void engineEventsReachTheAnalyticsAndCrashReports() throws Exception {
        // The organic conversion-data callback has already reached the engine during the start,
        // before any call below; on failure the message lists every engine line.
        assertTrue(Engine.lines().toString(), Engine.received("MarketingManager.nativeOnConversionData(").get(0).contains("\"af_status\":\"Organic\""));
        GameView view = host.gameView();
        // "777" becomes the user id that every later analytics line ends with and that the crash
        // reports log, so this call has to come first.
        view.startMarketingSDKs("777");
        // The trailing "orphan" has no value to pair with, and the expected line shows only
        // level=5, so an unpaired last key is dropped.
        view.sendCustomFirebaseStatistics("level_up", new String[] {"level", "5", "orphan"});
        view.sendCustomBIEvent("battle", "{\"won\":true}");
        // A payload that is not JSON is expected to arrive whole under a single data key.
        view.sendCustomBIEvent("note", "plain text");
        view.sendCustomBIEventJson("shop", new JSONObject().put("item", "sword"));
        // The account id given here is added to each Shushu event, next to the payload's own
        // fields.
        view.startMarketingSDKsShushu("acc9");
        view.sendShushuBIData("{\"step\":1}");
        view.sendCrashValue("server", "eu1");

        assertEquals("event level_up { level=5 } user 777", logged("FirebaseAnalyticsStandIn", "event level_up ").get(0));
        assertEquals("event battle { won=true } user 777", logged("FirebaseAnalyticsStandIn", "event battle ").get(0));
        assertEquals("event note { data=plain text } user 777", logged("FirebaseAnalyticsStandIn", "event note ").get(0));
        assertEquals("event shop { item=sword } user 777", logged("FirebaseAnalyticsStandIn", "event shop ").get(0));
        String shushu = logged("FirebaseAnalyticsStandIn", "event shushu_data ").get(0);
        assertTrue(shushu, shushu.contains(" step=1") && shushu.contains(" account_id=acc9"));
        // Setting the user id must also send exactly one user_id_obtained event, and one user id
        // to the crash reports.
        assertEquals(1, logged("AppsFlyerStandIn", "trackEvent user_id_obtained").size());
        assertEquals(1, logged("CrashlyticsStandIn", "user id 777").size());
        assertEquals(1, logged("CrashlyticsStandIn", "custom key server = eu1").size());
    }

    @Test
    public void closedPurchasesAreReportedOnlyWhenServerAndBuildAgree() throws Exception {
        GameHost.resetStore(GameHost.PLAY_STORE);
        GameHost.setPaid(GameHost.PLAY_STORE, true);
        try {
            GameView view = host.gameView();
            view.enableInAppPurchases();
            // Idling lets the store connection finish before the first purchase is requested.
            host.idle(); // connected to the store
            // With neither server nor build production, the closed purchase is reported: one
            // af_purchase carrying product, order id as receipt, revenue 0.99 and USD, plus one
            // transaction hit.
            view.setIsServerProduction(false); // the build is not a production one either
            String orderId = buyAndClose(view, 1);
            List<String> purchases = logged("AppsFlyerStandIn", "trackEvent af_purchase ");
            assertEquals(purchases.toString(), 1, purchases.size());
            for (String expected : new String[] {"af_content_id=" + GEMS, "af_receipt_id=" + orderId, "af_revenue=0.99", "af_currency=USD"}) {
                assertTrue(purchases.get(0), purchases.get(0).contains(expected));
            }
            assertEquals(1, logged("GoogleAnalyticsStandIn", "hitType=transaction").size());

            // With a production server but a non-production build, the second purchase is closed
            // without a new af_purchase, so the count stays at 1.
            view.setIsServerProduction(true);
            buyAndClose(view, 2);
            assertEquals(1, logged("AppsFlyerStandIn", "trackEvent af_purchase ").size());
        } finally {
            // Runs even when an assertion fails, so the paid store state cannot leak into other
            // tests.
            GameHost.resetStore(GameHost.PLAY_STORE);
        }
    }

    /** The n-th purchase of the gems, delivered to the engine and closed by it, until the store has consumed it. */
    private static String buyAndClose(GameView view, int n) {
        view.requestPurchase(GEMS);
        // await waits until n PURCHASED lines exist; index n - 1 picks this call's purchase, so
        // the second call does not reread the first order.
        String orderId = GooglePlayBillingTest.orderId(await(GooglePlayBillingTest.PURCHASED, n).get(n - 1));
        // The 0.99 price passed here is what shows up as af_revenue=0.99.
        view.closePurchaseTransaction(orderId, 0.99f);
        // Waiting for the consumed line means the work started by the close has run before the
        // caller counts log lines.
        await(() -> !logged("BillingService", "'" + orderId + "' consumed").isEmpty(), "the purchase consumed");
        return orderId;
    }

    @Test
    public void deferredDeepLinkIsReadByTheEngineSavedAndRestoredOnTheNextStart() throws Exception {
        // The deferred link is already read during the start, before any link handling in this
        // test.
        assertEquals("fbcampaign", NativeCallsReciever.getDeepLinkScheme()); // Facebook's godsandglory://fbcampaign?source=facebook
        // Destroying the activity saves the scheme to the default shared preferences under
        // deeplinkscheme.
        host.controller.pause().stop().destroy();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.activity);
        assertEquals("fbcampaign", prefs.getString("deeplinkscheme", null));

        ReflectionHelpers.setField(MarketingManager.instance(), "mDeepLinkScheme", ""); // this start brings no link of its own
        GameHost next = GameHost.start();
        // Blanked again after the start, so the scheme the engine gets next can only come from the
        // saved preference.
        ReflectionHelpers.setField(MarketingManager.instance(), "mDeepLinkScheme", "");
        ReflectionHelpers.setStaticField(NativeCallsReciever.class, "sm_activity", next.activity);
        assertEquals("fbcampaign", NativeCallsReciever.getDeepLinkScheme());
        // Once restored, the saved entry is left as an empty string.
        assertEquals("", prefs.getString("deeplinkscheme", null));
    }

    @Test
    public void appOpenLinkWithoutAQueryGivesItsScheme() throws Exception {
        // The first activity is destroyed so only the new one handles the link.
        host.controller.pause().stop().destroy();
        // The link has no path or query; its host part, spring, is the scheme expected in the log.
        Robolectric.buildActivity(StrategyActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("godsandglory://spring"))).setup();
        host.idle();
        assertEquals(1, logged("MarketingManager", "setDeepLinkScheme = spring").size());
    }

    /**
     * Messages under the tag that contain the fragment, in log order; an empty list when none
     * match.
     */
    private static List<String> logged(String tag, String part) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(part)) {
                found.add(item.msg);
            }
        }
        return found;
    }
}
