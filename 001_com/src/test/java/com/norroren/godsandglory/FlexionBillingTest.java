/*
 * Drives the game's billing on the flexion channel end to end under Robolectric. Each test starts
 * the game through GameHost, which installs the tester app's service and walks the kit's startup
 * flow. It then calls GameView's billing entry points and waits, with GooglePlayBillingTest's
 * await, for the matching lines the engine receives. The kit keeps its state in statics for the
 * whole JVM, so setUp puts the kit and the tester store back to a fresh process's state and sets
 * the channel before any activity starts. tearDown forgets the store's purchases. The assertions
 * compare the exact lines the engine records, so argument formats such as localized prices matter.
 */
package com.norroren.godsandglory;

import static com.norroren.godsandglory.GooglePlayBillingTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.norroren.Billing.FlexionBillingService;
import com.norroren.GameView;
import com.solsalor.fdk.FLX;
import com.solsalor.fdk.activity.GameRestartActivity;
import com.solsalor.fdktester.CoreService;
import com.solsalor.sdk.FDKTestBillingService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Flexion channel purchases through the kit (002_fdk) and the tester app stand-in (stubs, fdk/catalogue.json). */
@RunWith(RobolectricTestRunner.class)
public class FlexionBillingTest {

    /**
     * Both ids come back with prices in the first test. An id the store does not sell is reported
     * in the last list instead.
     */
    private static final String GEMS_1 = "gods.and.glory.gems_pack_1";
    private static final String GEMS_3 = "gods.and.glory.gems_pack_3";
    /**
     * Prefixes matched against the engine's recorded lines. RESTORED, with an empty id and zero,
     * is the call that ends a flow that delivered nothing, so the tests wait for it before reading
     * errors.
     */
    private static final String PURCHASED = "BillingService.nativeOnProductPurchased(";
    private static final String RESTORED = "BillingService.nativeOnProductRestored(\"\", 0)";

    @Before
    public void setUp() throws Exception {
        // Must come before setChannel and any activity, or flags, the remote service and event-bus
        // subscribers left by an earlier test would carry that test's startup into this one.
        GameHost.resetFlexionKit();
        // The app reads the channel only when readChannel is called, so the meta-data is set and
        // then read here, before GameHost.start checks MainActivity.IS_FLEXION_CHANNEL.
        GameHost.setChannel("flexion");
        Engine.clear();
    }

    @After
    public void tearDown() {
        // Without this, a paid flag or an owned purchase would stay in the same JVM for the next
        // test.
        GameHost.resetStore(GameHost.TESTER_STORE);
    }

    @Test
    public void pricesOfTheStoreReachTheEngineOnceTheIdsAreSet() throws Exception {
        GameHost host = GameHost.start();
        GameView view = host.gameView();
        assertTrue(GameView.IsFlexionSDK());
        assertEquals("flexion", view.getChannel());
        view.enableInAppPurchases();
        // A store not ready in time gets a new service from the activity: ask the one it holds now.
        await(() -> ReflectionHelpers.<FlexionBillingService>getField(host.activity, "mFlexionBillingService")
                .isProductQueryPending(), "the store ready, the product query waiting for ids");
        // The product query has been waiting for these ids. Only sold ids get prices, given both
        // formatted for display ("0,99 €") and as a plain amount with its currency; the unknown id
        // lands in the last array.
        view.SetProductIds(new String[] {GEMS_1, GEMS_3, "gods.and.glory.unknown"});
        assertEquals("[engine] GameView.nativeOnPurchaseInfoRecieved([2]{\"" + GEMS_1 + "\",\"" + GEMS_3 + "\"}, "
                + "[2]{\"0,99 €\",\"19,99 €\"}, [2]{\"0.99\",\"19.99\"}, [2]{\"EUR\",\"EUR\"}, [1]{\"gods.and.glory.unknown\"})",
                await("GameView.nativeOnPurchaseInfoRecieved(", 1).get(0));
        // The kit also reports the price update as an analytics event, logged under this tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalyticsStandIn").stream() // the kit's BI events
                .anyMatch(log -> log.msg.startsWith("event flexionsdk_event {") && log.msg.contains("event_name=update_price")));
    }

    @Test
    public void purchaseAskedBeforeThePricesWaitsForThemAndEndsUnpaid() throws Exception {
        GameHost host = GameHost.start();
        GameView view = host.gameView();
        view.enableInAppPurchases();
        view.SetProductIds(new String[] {GEMS_1});
        // The request comes before the prices arrive. It is accepted (true) and held until they
        // come, which the line order below proves: the price line precedes the cancellation that
        // the unpaid store answers with.
        assertTrue(view.requestPurchase(GEMS_1));
        await(RESTORED, 1);
        List<String> lines = Engine.lines();
        assertTrue(lines.toString(), lines.indexOf("[engine] GameView.nativeOnPurchaseInfoRecieved([1]{\"" + GEMS_1
                + "\"}, [1]{\"0,99 €\"}, [1]{\"0.99\"}, [1]{\"EUR\"}, [0]{})")
                < lines.indexOf("[engine] BillingService.nativeOnProductError(\"Purchase cancelled by the user.\", false)"));
        // The unpaid store delivers nothing.
        assertTrue(Engine.received(PURCHASED).isEmpty());
    }

    @Test
    public void purchaseOfAnUnsoldIdAskedBeforeThePricesEndsWithAnError() throws Exception {
        GameHost host = GameHost.start();
        GameView view = host.gameView();
        view.enableInAppPurchases();
        // The unsold id is asked for before any ids are set. After SetProductIds, the flow ends
        // with a refusal naming the id, followed by the closing restore call.
        assertTrue(view.requestPurchase("gods.and.glory.gems_pack_404"));
        view.SetProductIds(new String[] {GEMS_1});
        await(RESTORED, 1);
        assertEquals("[engine] BillingService.nativeOnProductError(\"purchase of gods.and.glory.gems_pack_404 refused\", false)",
                Engine.received("BillingService.nativeOnProductError(").get(0));
    }

    @Test
    public void paidPurchaseIsDeliveredAndConsumedOneFlowAtATime() throws Exception {
        // Payment is switched on before the start, so the very first purchase is charged.
        GameHost.setPaid(GameHost.TESTER_STORE, true);
        GameHost host = GameHost.start();
        GameView view = host.gameView();
        view.enableInAppPurchases();
        view.SetProductIds(new String[] {GEMS_1, GEMS_3});
        await("GameView.nativeOnPurchaseInfoRecieved(", 1);
        assertTrue(view.requestPurchase(GEMS_1));
        // A second request while the first flow runs is refused (false): only one purchase flow
        // runs at a time.
        assertFalse(view.requestPurchase(GEMS_3));
        String bought = await(PURCHASED, 1).get(0);
        // The purchase is delivered as the id, quantity 1 and an order id that begins with
        // FDKTEST.
        assertTrue(bought, bought.startsWith("[engine] " + PURCHASED + "\"" + GEMS_1 + "\", 1, \"FDKTEST."));
        assertTrue(view.requestPurchase(GEMS_1)); // consumed, so it can be bought again
        assertTrue(await(PURCHASED, 2).get(1).startsWith("[engine] " + PURCHASED + "\"" + GEMS_1 + "\", 1, \"FDKTEST."));
        // Neither the two flows nor the refused request reported an error.
        assertTrue(Engine.received("BillingService.nativeOnProductError(").isEmpty());
    }

    @Test
    public void purchaseLeftFromAnEarlierRunIsDeliveredOnceItsProductIsKnown() throws Exception {
        // The purchase is made straight through the tester app's binder before the game starts, as
        // one left unconsumed by an earlier run. Paying is switched off again so that the game's
        // own flows stay unpaid.
        Application app = RuntimeEnvironment.getApplication();
        FDKTestBillingService store = FDKTestBillingService.Stub.asInterface(
                Robolectric.buildService(CoreService.class).get().onBind(new Intent()));
        GameHost.setPaid(GameHost.TESTER_STORE, true);
        store.purchase(app.getPackageName(), GEMS_3, "inapp", "");
        GameHost.setPaid(GameHost.TESTER_STORE, false);

        GameHost host = GameHost.start();
        GameView view = host.gameView();
        view.enableInAppPurchases();
        // Only GEMS_1 is known, so the restore at start finds GEMS_3 outside its product map and
        // reports that nothing was delivered.
        view.SetProductIds(new String[] {GEMS_1});
        await(RESTORED, 1);
        assertEquals("[engine] BillingService.nativeOnProductError(\"no products delivered (SKU not in productMap)\", false)",
                Engine.received("BillingService.nativeOnProductError(").get(0));
        view.SetProductIds(new String[] {GEMS_1, GEMS_3});
        // The price query with no extra ids refreshes the map from both set ids. Waiting for a
        // two-product answer ensures GEMS_3 is in the map before the restore.
        view.getPurchasesPrice(new String[0], false);
        await("GameView.nativeOnPurchaseInfoRecieved([2]", 1);
        view.restorePurchase();
        assertTrue(await(PURCHASED, 1).get(0).startsWith("[engine] " + PURCHASED + "\"" + GEMS_3 + "\", 1, \"FDKTEST."));
        // Delivery consumes the purchase in the store, so its list of purchase data empties.
        await(() -> store.getPurchases(app.getPackageName(), "inapp")
                .getStringArrayList(FDKTestBillingService.KEY_PURCHASE_DATA_LIST).isEmpty(), "the purchase consumed");
    }

    @Test
    public void startupFlowFailsAtOnceWhenTheTesterAppIsNotInstalled() throws Exception {
        // Permissions are granted but, unlike in GameHost.start, the tester app is not installed,
        // so the kit's startup flow fails at once with a toast.
        GameHost.grantPermissions();
        StrategyActivity activity = Robolectric.buildActivity(StrategyActivity.class).setup().get();
        await(() -> "Tester app not installed, can't continue!".equals(ShadowToast.getTextOfLatestToast()), "the toast");
        activity.enableInAppPurchases(); // billing hears at once that the startup flow failed
        await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("onBillingSetupFinished billingResult:1001")), "the billing setup's end");
    }

    @Test
    public void gameRestartsWhenAnActivityStartsBeforeTheStartupFlowHasStarted() throws Exception {
        // A plain activity built before any startup flow makes the kit's lifecycle tracker ask for
        // a restart of the game.
        Robolectric.buildActivity(Activity.class).setup();
        List<Intent> restarts = restartsAfterTheTrackersChecks();
        assertEquals(1, restarts.size());
        List<Intent> then = restarts.get(0).getParcelableArrayListExtra("restartIntents");
        // The restart carries the intents to start again, and the first one relaunches
        // StrategyActivity.
        assertEquals(StrategyActivity.class.getName(), then.get(0).getComponent().getClassName());

        GameHost.start(); // its activity starts the startup flow
        Robolectric.buildActivity(Activity.class).setup();
        // With the flow started, a new activity asks for no restart. The first call drained the
        // activities started earlier, so only new starts are counted here.
        assertTrue(restartsAfterTheTrackersChecks().isEmpty());
    }

    @Test
    public void billingStartsANewServiceEachTimeTheStoreIsNotReadyInTime() throws Exception {
        // With an empty app token the tester app refuses the sign-in, so the store never becomes
        // ready.
        GameHost.setMetaData("com.solsalor.fdk.apptoken", ""); // the tester app refuses the sign-in
        GameHost host = GameHost.start();
        host.gameView().enableInAppPurchases();
        host.idle();
        // The activity counts the billing services it starts. There is one at start, a second
        // within 11 more seconds of looper time, and a third within the 10 seconds after that.
        assertEquals(1, host.activity.getFlexionServiceGeneration());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(2, host.activity.getFlexionServiceGeneration());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(3, host.activity.getFlexionServiceGeneration());
    }

    /** The restarts of the game asked for, once the kit's lifecycle tracker has made its checks (on its own thread). */
    private static List<Intent> restartsAfterTheTrackersChecks() throws Exception {
        // The tracker hangs off the kit's static core service, and its checks run on the tracker's
        // executor.
        Object tracker = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(FLX.class, "CORE_SERVICE"), "fdkPhoenix");
        ((ExecutorService) ReflectionHelpers.getField(tracker, "executor")).submit(() -> { }).get();
        List<Intent> restarts = new ArrayList<>();
        // Drains every activity started so far, restart or not, so a later call sees only newer
        // starts.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (started.getComponent().getClassName().equals(GameRestartActivity.class.getName())) {
                restarts.add(started);
            }
        }
        return restarts;
    }
}
