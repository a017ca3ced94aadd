/*
 * Checks that activity lifecycle and window-focus changes reach the engine only after it has been
 * initialised. It also checks that a Back press, or a quit request from the engine, shows a
 * confirmation dialog whose positive button finishes the activity. The shared helper
 * yesInTheQuitDialogEnds clicks that button and drains the main looper before checking
 * isFinishing.
 */
package com.norroren.godsandglory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Lifecycle to the engine, focus and music, quit confirmation. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    @Before
    public void setUp() {
        Engine.clear();
    }

    @Test
    public void lifecycleAndFocusReachTheEngine() throws Exception {
        GameHost host = GameHost.start();
        Engine.clear();
        // This pause and resume are expected to log both the engine pause/resume calls and the
        // music pause/resume calls listed below.
        host.controller.pause();
        host.controller.resume();
        host.activity.onWindowFocusChanged(false);
        host.activity.onWindowFocusChanged(true);
        host.controller.pause().stop().destroy();
        // Idling runs posted main-looper work, so calls made during destroy are in the log before
        // it is read.
        host.idle();
        for (String call : new String[] {"GameView.nativeOnPause()", "GameView.nativeOnResume()",
                "GameView.nativeOnPauseMusic()", "GameView.nativeOnResumeMusic()", "GameView.nativeOnFocusChanged(false)",
                "GameView.nativeOnFocusChanged(true)", "GameView.nativeOnStop()", "GameView.nativeOnDestroy()"}) {
            // Only the presence of each call is checked, not its order or its count.
            assertTrue(call + " in " + Engine.lines(), !Engine.received(call).isEmpty());
        }
    }

    @Test
    public void nothingReachesTheEngineBeforeItIsInitialised() throws Exception {
        // Unlike the other tests, this one builds the activity directly instead of going through
        // GameHost.start, and pause/resume must then leave no engine calls in the log.
        GameHost.grantPermissions();
        org.robolectric.Robolectric.buildActivity(StrategyActivity.class).setup().pause().resume();
        assertTrue(Engine.received("GameView.nativeOnPause()").isEmpty());
        assertTrue(Engine.received("GameView.nativeOnResume()").isEmpty());
    }

    @Test
    public void backWithoutTheGameAsksBeforeQuitting() throws Exception {
        GameHost.grantPermissions();
        StrategyActivity activity = org.robolectric.Robolectric.buildActivity(StrategyActivity.class).setup().get();
        // Back is delivered as a key-up straight to the activity, without a game view taking part.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        yesInTheQuitDialogEnds(activity);
    }

    @Test
    public void engineQuitRequestAsksBeforeQuitting() throws Exception {
        GameHost host = GameHost.start();
        host.gameView().terminateGame();
        host.idle();
        yesInTheQuitDialogEnds(host.activity);
        assertTrue(Engine.lines().toString(), !Engine.received("GameView.nativeOnDestroy()").isEmpty());
    }

    private static void yesInTheQuitDialogEnds(StrategyActivity activity) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effect is posted, so the main looper is drained before isFinishing is
        // checked.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
