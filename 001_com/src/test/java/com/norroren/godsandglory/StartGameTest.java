/*
 * Robolectric tests of startup and the loading screen. One test starts the game, checks the
 * application type and where the GameView sits, then checks the order and arguments of the first
 * native calls in Engine's record. The other drives logo loading, progress, logo stop and the
 * progress view, idling the main looper so posted UI changes take effect before visibility and
 * progress are checked.
 */
package com.norroren.godsandglory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;

import com.norroren.GameApp;
import com.norroren.GameView;
import com.norroren.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starting the game, and the loading screen, logos and progress. */
@RunWith(RobolectricTestRunner.class)
public class StartGameTest {

    @Before
    public void setUp() {
        Engine.clear();
    }

    @Test
    public void startsThroughTheWholeStartupFlowToTheGameScreen() throws Exception {
        GameHost host = GameHost.start();
        // The running application is the game's own GameApp.
        assertTrue(RuntimeEnvironment.getApplication() instanceof GameApp);

        GameView view = host.gameView();
        assertNotNull(view);
        assertEquals(R.id.game_view_id, view.getId());
        // Identity check: the view must sit directly in the GameLayout container.
        assertTrue(view.getParent() == host.activity.findViewById(R.id.GameLayout));

        List<String> calls = Engine.lines();
        int start = indexOf(calls, "GameView.nativeOnStart()");
        int init = indexOf(calls, "GameView.nativeInit(");
        int initGl = indexOf(calls, "GameView.nativeInitGL()");
        int resize = indexOf(calls, "GameView.nativeResize(");
        // indexOf gives -1 when absent, so start >= 0 plus the strict order proves all four calls
        // happened in this order.
        assertTrue(calls.toString(), start >= 0 && start < init && init < initGl && initGl < resize);
        String nativeInit = calls.get(init);
        String dataFolder = host.activity.GetPackFilesManager().getDataFolder();
        // Both paths come from the activity's pack files manager.
        assertTrue(nativeInit, nativeInit.contains("dataFolder=\"" + dataFolder + "\""));
        assertTrue(nativeInit, nativeInit.contains("userDataDir=\"" + host.activity.GetPackFilesManager().getUserDataDir() + "\""));
        assertTrue(nativeInit, nativeInit.contains("language=\"en\""));
        assertTrue(nativeInit, nativeInit.contains("textureCompressionType=1"));
        assertTrue(nativeInit, nativeInit.contains("googleplus"));
        // Fails only if neither standBy nor update has reached the engine.
        assertFalse(Engine.received("GameView.nativeStandBy()").isEmpty() && Engine.received("GameView.nativeUpdate()").isEmpty());

        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.GameLayout).getVisibility());
        assertEquals(View.GONE, host.activity.findViewById(R.id.BlackBackground).getVisibility());
        assertEquals(View.GONE, host.activity.findViewById(R.id.LogoLayoutInMain).getVisibility());
    }

    @Test
    public void loadingScreenShowsProgressAndGivesWayToTheGame() throws Exception {
        GameHost host = GameHost.start();
        host.activity.showLogoLoading();
        // Logo loading and the loading screen make the black background visible.
        host.activity.launchLoadingScreen();
        View black = host.activity.findViewById(R.id.BlackBackground);
        assertEquals(View.VISIBLE, black.getVisibility());

        // Progress 0.42 must read 42 on the logo bar.
        host.gameView().setProgressValue(0.42);
        host.idle();
        assertEquals(42, ((ProgressBar) host.activity.findViewById(R.id.LogoProgressBarInMain)).getProgress());

        // Stopping the logos hides the black background and shows the game layout.
        host.gameView().stopLogos(false);
        host.idle();
        assertEquals(View.GONE, black.getVisibility());
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.GameLayout).getVisibility());

        // 0.5 reads 50 on the progress view's bar.
        host.activity.ShowProgressView(0.5f);
        View progressView = host.activity.findViewById(R.id.progress_view_id);
        assertEquals(View.VISIBLE, progressView.getVisibility());
        assertEquals(50, ((ProgressBar) host.activity.findViewById(R.id.progressViewProgressBar)).getProgress());
        host.activity.ShowProgressView(1.0f);
        // At 1.0 the view is hidden after a delay; idling the main looper one second runs that
        // delayed hide.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.GONE, progressView.getVisibility());
    }

    /**
     * Index of the first engine line that begins with the call, or -1 when there is none.
     */
    static int indexOf(List<String> calls, String call) {
        for (int i = 0; i < calls.size(); i++) {
            if (calls.get(i).startsWith("[engine] " + call)) {
                return i;
            }
        }
        return -1;
    }
}
