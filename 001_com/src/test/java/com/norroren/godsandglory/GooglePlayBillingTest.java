/*
 * Drives the game's Google Play billing end to end under Robolectric. Each test starts the game
 * through GameHost, turns on in-app purchases and clears the engine record so setup's calls are
 * not counted, then calls GameView or the activity and waits for the engine's lines. The store
 * starts unpaid with nothing owned; tests that buy switch it to paid. Its state lives for the
 * whole JVM, so setUp and tearDown reset it. The await helpers are package-visible and shared with
 * FlexionBillingTest. They advance the main looper's clock while giving other threads real time,
 * because answers come from both.
 */
package com.norroren.godsandglory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.norroren.GameView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Google Play purchases through the Play Billing stand-in (stubs, catalogue billing/catalogue.json). */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {

    static final String GEMS = "gods.and.glory.gems_pack_1";
    /** A subscription that BillingService does not list as one: bought through the SUBS fallback. */
    static final String VIP = "gods.and.glory.vip_subscription";
    static final String PURCHASED = "BillingService.nativeOnProductPurchased(";

    private GameHost host;
    private GameView view;

    @Before
    public void setUp() throws Exception {
        GameHost.resetStore(GameHost.PLAY_STORE);
        host = GameHost.start();
        view = host.gameView();
        // Purchases are enabled before the record is cleared, so the billing connection and the
        // restore at start belong to setup, not to the tests.
        view.enableInAppPurchases();
        host.idle();
        Engine.clear();
    }

    @After
    public void tearDown() {
        GameHost.resetStore(GameHost.PLAY_STORE);
    }

    @Test
    public void pricesOfTheCatalogueReachTheEngine() {
        assertFalse(GameView.IsFlexionSDK());
        // Only catalogue ids get prices, given both formatted for display and as plain amounts
        // with their currency. The unknown id comes back in the last list.
        view.getPurchasesPrice(new String[] {GEMS, "gods.and.glory.sovereign_sub", "gods.and.glory.unknown"}, true);
        assertEquals("[engine] GameView.nativeOnPurchaseInfoRecieved([2]{\"" + GEMS + "\",\"gods.and.glory.sovereign_sub\"}, "
                + "[2]{\"$0.99\",\"$14.99\"}, [2]{\"0.99\",\"14.99\"}, [2]{\"USD\",\"USD\"}, [1]{\"gods.and.glory.unknown\"})",
                await("GameView.nativeOnPurchaseInfoRecieved(", 1).get(0));
        assertTrue(view.isEnabled()); // blocked only while the requests were sent
    }

    @Test
    public void unpaidAndUnknownPurchasesEndWithTheErrorAndRestorePair() {
        String[] products = {GEMS, "gods.and.glory.unknown"};
        // Each flow ends with the restore call. Waiting for its (i+1)th arrival before the next
        // request keeps the two flows from overlapping.
        for (int i = 0; i < products.length; i++) {
            view.requestPurchase(products[i]);
            await("BillingService.nativeOnProductRestored(\"\", 0)", i + 1);
        }
        // The unpaid store's cancellation carries response code 1 and true. A product the store
        // does not know fails at the details lookup with false.
        assertEquals(Arrays.asList("[engine] BillingService.nativeOnProductError(\"code: 1, msg:'user cancelled'\", true)",
                "[engine] BillingService.nativeOnProductError(\"Could not get product details, cancelling purchase\", false)"),
                Engine.received("BillingService.nativeOnProductError("));
        assertTrue(Engine.received(PURCHASED).isEmpty());
    }

    @Test
    public void paidPurchaseIsRestoredUntilItsTransactionIsClosed() {
        GameHost.setPaid(GameHost.PLAY_STORE, true);
        view.requestPurchase(GEMS);
        String bought = await(PURCHASED, 1).get(0);
        // The purchase is delivered as the id, quantity 1 and an order id starting with GPA.,
        // which orderId extracts.
        assertTrue(bought, bought.startsWith("[engine] " + PURCHASED + "\"" + GEMS + "\", 1, \"GPA."));
        view.enableInAppPurchases(); // the next start of the game
        // An unconsumed purchase is delivered again, with the same line, at each start and at each
        // restore.
        assertEquals(bought, await(PURCHASED, 2).get(1));
        view.restorePurchase();
        assertEquals(bought, await(PURCHASED, 3).get(2));

        // Closing the transaction consumes the purchase, so a later restore delivers nothing and
        // the count stays at three.
        view.closePurchaseTransaction(orderId(bought), 0.99f);
        await(() -> owned(BillingClient.ProductType.INAPP).isEmpty(), "the purchase consumed");
        view.restorePurchase();
        host.idle();
        assertEquals(3, Engine.received(PURCHASED).size());
    }

    @Test
    public void subscriptionIsAcknowledgedOnCloseAndThenReportedAsRenewed() {
        GameHost.setPaid(GameHost.PLAY_STORE, true);
        view.requestPurchase(VIP);
        String orderId = orderId(await(PURCHASED + "\"" + VIP + "\"", 1).get(0));
        // Closing a subscription acknowledges it while it stays owned. getRenewedSubscriptions
        // then reports it, with its order id in the last list.
        view.closePurchaseTransaction(orderId, 1.99f);
        await(() -> owned(BillingClient.ProductType.SUBS).get(0).isAcknowledged(), "the subscription acknowledged");
        view.getRenewedSubscriptions();
        String renewed = await("GameView.nativeOnRenewedSubscriptionsReceived(", 1).get(0);
        assertTrue(renewed, renewed.startsWith("[engine] GameView.nativeOnRenewedSubscriptionsReceived([1]{\"" + VIP + "\"}, [1]{"));
        assertTrue(renewed, renewed.endsWith(", [1]{\"" + orderId + "\"})"));
    }

    @Test
    public void pendingPurchasesAreListedEmptyAndCancelledByConsumingThem() {
        // Nothing is pending yet, so the list comes back empty ([0]{}).
        view.getPendingPurchases();
        await("GameView.nativeOnPendingPurchasesReceived([0]{})", 1);
        GameHost.setPaid(GameHost.PLAY_STORE, true);
        view.requestPurchase(GEMS);
        await(PURCHASED, 1);
        // Cancelling consumes what is owned, so the paid purchase leaves the store.
        view.cancelPendingPurchases();
        await(() -> owned(BillingClient.ProductType.INAPP).isEmpty(), "the pending purchase consumed");
    }

    @Test
    public void billingDisconnectedTellsTheEngineThatBillingIsUnavailable() {
        host.activity.BillingDisconnected();
        assertEquals(Arrays.asList("[engine] GameView.nativeOnPurchase(-1, \"\", 0, \"\")"), Engine.received("GameView.nativeOnPurchase("));
        assertEquals(Arrays.asList("[engine] GameView.nativeOnPurchaseError(\"NO_ID\", \"Billing is unavailable\", false)"),
                Engine.received("GameView.nativeOnPurchaseError("));
    }

    /** What the user owns of the product type, as the game's billing service lists it. */
    private List<Purchase> owned(String type) {
        // The query answers through a callback. Idling the main looper lets that callback run, and
        // get(0) fails if no answer came within the idle.
        List<List<Purchase>> answer = new ArrayList<>();
        if (type.equals(BillingClient.ProductType.INAPP)) {
            host.activity.getBillingService().queryPurchases((result, list) -> answer.add(list));
        } else {
            host.activity.getBillingService().queryPurchasedSubscriptions((result, list) -> answer.add(list));
        }
        host.idle();
        return answer.get(0);
    }

    static String orderId(String purchased) {
        // Captures the third argument of a purchased line: from ("id", 1, "GPA.7" it yields GPA.7.
        // A line with any other quantity does not match.
        Matcher m = Pattern.compile("\\(\"[^\"]*\", 1, \"([^\"]*)\"").matcher(purchased);
        assertTrue(purchased, m.find());
        return m.group(1);
    }

    /** Lets the main looper run until the engine has received the call n times (answers come from other threads too). */
    static List<String> await(String call, int n) {
        // The check accepts n or more lines, so the returned list may hold more than n. The
        // failure message is built once, with the lines received when the wait began.
        await(() -> Engine.received(call).size() >= n, n + " x " + call + " in " + Engine.lines());
        return Engine.received(call);
    }

    /** The looper's clock runs at most ten times as fast as the other threads' real time, so their work is not timed out. */
    static void await(Callable<Boolean> done, String what) {
        // Each round advances the looper clock by 100 ms and parks for 10 ms of real time. The
        // 20-second cap is real time, so a wait can cover up to about 200 seconds of looper time
        // (2000 rounds of 100 ms).
        for (long end = System.currentTimeMillis() + 20000; !call(done); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Waited in vain for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            LockSupport.parkNanos(10_000_000L);
        }
    }

    private static boolean call(Callable<Boolean> check) {
        // Wraps a failing check's exception in an AssertionError, so the lambdas may throw checked
        // exceptions.
        try {
            return check.call();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
