/*
 * Drives Google sign-in and achievements through the entry points the engine uses, the static
 * methods of NativeCallsReciever, and through GameView. The test plays the user's part on the
 * screens the game opens for a result. Each screen is built from the intent the game started, a
 * button on it is clicked, and its result code and data go back to the game's activity as the
 * system would deliver them. Sign-in state and unlocked achievements are read back from
 * GoogleSignIn and LocalPlayerStore. The engine's part is checked through the lines it received;
 * some of these come from a worker thread and need a short wait.
 */
package com.norroren.godsandglory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.LocalPlayerStore;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.android.gms.games.AchievementsActivity;
import com.norroren.NativeCallsReciever;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

/** Google sign-in (GooglePlayManager, GooglePlusSC) and achievements (unlock, show). */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {

    private static final String CONNECTED = "GooglePlayManager.nativeOnGooglePlayConnected(";
    private GameHost host;

    @Before
    public void setUp() throws Exception {
        host = GameHost.start();
        // The static entry points act on the activity held in this field. Pointing it at this
        // run's activity makes the engine's calls reach the one GameHost just started.
        ReflectionHelpers.setStaticField(NativeCallsReciever.class, "sm_activity", host.activity);
        Engine.clear();
    }

    /** The engine calls a static method of NativeCallsReciever. */
    private Object engineCalls(String method) {
        // Only methods without arguments can be called this way; entry points that take an
        // argument are called directly. The idle lets the work posted by the call run.
        Object result = ReflectionHelpers.callStaticMethod(NativeCallsReciever.class, method);
        host.idle();
        return result;
    }

    /** The screen the program opened for a result; the host builds it, as the system would. */
    private IntentForResult opened(Class<? extends Activity> screen) {
        // Takes the next screen opened for a result, so each call consumes one; a second call sees
        // the next screen or none.
        IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** The user taps a button on the sign-in screen; its result goes back to the game's activity. */
    private void answerSignIn(IntentForResult started, String button) {
        giveResult(started, tap(started, button));
    }

    private SignInActivity tap(IntentForResult started, String button) {
        // The screen is built from the intent the game started it with.
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, started.intent).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // Matches views by their text and clicks only the Buttons among them, so a label that also
        // appears as plain text triggers nothing extra.
        screen.getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button) {
                view.performClick();
            }
        }
        return screen;
    }

    private void giveResult(IntentForResult started, Activity screen) {
        // Hands the screen's result code and intent to the game's activity for the intent it
        // started, as onActivityResult would receive them.
        shadowOf(host.activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        host.idle();
    }

    /** Waits for the GooglePlayManager's worker thread to call the engine. */
    private List<String> awaitEngine(String call) throws InterruptedException {
        // Runs at most 100 rounds of a 20 ms sleep plus a looper idle, about two seconds of real
        // time. The list may still be empty afterwards, which the callers' assertions catch.
        for (int i = 0; i < 100 && Engine.received(call).isEmpty(); i++) {
            Thread.sleep(20);
            host.idle();
        }
        return Engine.received(call);
    }

    private void signIn() throws Exception {
        engineCalls("GooglePlay_Login");
        answerSignIn(opened(SignInActivity.class), "Sign in");
        // A successful sign-in is followed by exactly one connection call.
        assertEquals(1, awaitEngine(CONNECTED).size());
    }

    @Test
    public void engineLoginSignsInWithTheSignInScreenAndLogoutSignsOut() throws Exception {
        engineCalls("GooglePlay_Login");
        IntentForResult screen = opened(SignInActivity.class);
        // The sign-in screen is opened with request code 9001, the same code checked below when
        // achievements ask for a sign-in.
        assertEquals(9001, screen.requestCode);
        answerSignIn(screen, "Sign in");
        String connected = awaitEngine(CONNECTED).get(0);
        // The connection call carries a token of at least 20 word characters or hyphens, then the
        // signed-in player's id.
        assertTrue(connected, connected.matches(".*\\(\"[\\w-]{20,}\", \"" + LocalPlayerStore.playerId() + "\"\\)"));

        engineCalls("GooglePlay_Logout");
        // Logout clears the last signed-in account, so the next login opens the sign-in screen
        // again instead of connecting silently.
        assertNull(GoogleSignIn.getLastSignedInAccount(host.activity));
        engineCalls("GooglePlay_Login");
        opened(SignInActivity.class);
    }

    @Test
    public void achievementsAreUnlockedAndShownForTheSignedInPlayer() throws Exception {
        signIn();
        host.gameView().unlockAchievement("ach_first_victory");
        host.gameView().showAchievement();
        host.idle();
        assertTrue(LocalPlayerStore.unlockedAchievements(host.activity).contains("ach_first_victory"));
        // For a signed-in player, showing achievements opens their screen with request code 5001.
        assertEquals(5001, opened(AchievementsActivity.class).requestCode);
    }

    @Test
    public void googlePlusSignsInShowsAchievementsAndUpdatesTheEngineButtons() throws Exception {
        engineCalls("GooglePlus_SingIn");
        answerSignIn(opened(SignInActivity.class), "Sign in");
        assertEquals(true, engineCalls("GooglePlus_Connected"));
        // This entry point takes the achievement id, so it is called directly with a typed
        // parameter rather than through engineCalls.
        ReflectionHelpers.callStaticMethod(NativeCallsReciever.class, "GooglePlus_UnlockAchievement",
                ReflectionHelpers.ClassParameter.from(String.class, "ach_first_victory"));
        engineCalls("GooglePlus_ShowAchievement");
        assertTrue(LocalPlayerStore.unlockedAchievements(host.activity).contains("ach_first_victory"));
        opened(AchievementsActivity.class);
        engineCalls("GooglePlus_SingOut");
        assertEquals(false, engineCalls("GooglePlus_Connected"));
        // The engine's buttons are updated exactly twice: true on sign-in and false on sign-out.
        assertEquals("[[engine] GooglePlusSC.nativeUpdateGoogleButtons(true), [engine] GooglePlusSC.nativeUpdateGoogleButtons(false)]",
                Engine.received("GooglePlusSC.").toString());
    }

    @Test
    public void withoutASignInNothingIsUnlockedAndAchievementsAskToSignIn() throws Exception {
        engineCalls("GooglePlay_Login");
        // Cancel makes the connection fail with false, unlike the failed player lookup below,
        // which reports true.
        answerSignIn(opened(SignInActivity.class), "Cancel");
        assertEquals(1, Engine.received("GooglePlayManager.nativeOnGooglePlayFailedToConnect(false)").size());

        host.gameView().unlockAchievement("ach_first_victory");
        host.gameView().showAchievement();
        host.idle();
        assertTrue(LocalPlayerStore.unlockedAchievements(host.activity).isEmpty());
        // Without a signed-in player, showing achievements opens the sign-in screen instead.
        assertEquals(9001, opened(SignInActivity.class).requestCode);
    }

    @Test
    public void playerLookupFailingAfterTheSignInTellsTheEngine() throws Exception {
        engineCalls("GooglePlay_Login");
        IntentForResult started = opened(SignInActivity.class);
        SignInActivity screen = tap(started, "Sign in");
        engineCalls("GooglePlus_SingOut"); // signed out elsewhere before the result arrives
        giveResult(started, screen);
        // The sign-in result now arrives with nobody signed in, so the player lookup fails and the
        // engine hears true.
        assertEquals(1, awaitEngine("GooglePlayManager.nativeOnGooglePlayFailedToConnect(true)").size());
    }

    @Test
    public void signedInPlayerIsReconnectedSilentlyWhenTheGameStartsAgain() throws Exception {
        signIn();
        Engine.clear();
        // A full stop and restart of the activity reconnects the signed-in player without any
        // screen: one connection call, and nothing opened for a result.
        host.controller.pause().stop().restart().resume();
        assertEquals(1, awaitEngine(CONNECTED).size());
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
    }

    @Test
    public void signOutElsewhereWhileAchievementsAreOpenTellsTheEngineOfTheLogout() throws Exception {
        signIn();
        host.gameView().showAchievement();
        host.idle();
        IntentForResult started = opened(AchievementsActivity.class);
        engineCalls("GooglePlus_SingOut");
        // The achievements screen returns while nobody is signed in. The game reports this to the
        // engine as a logout, and later unlocks are not recorded.
        giveResult(started, Robolectric.buildActivity(AchievementsActivity.class, started.intent).setup().get());
        assertEquals(1, Engine.received("GooglePlayManager.nativeOnGooglePlayLogout()").size());
        host.gameView().unlockAchievement("ach_first_victory");
        assertFalse(LocalPlayerStore.unlockedAchievements(host.activity).contains("ach_first_victory"));
    }
}
