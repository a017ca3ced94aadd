/*
 * Drives a started game host with synthetic multi-pointer touch sequences and key events, then
 * checks the engine call log kept by Engine. Each test clears the log after GameHost.start so that
 * calls made during start-up do not count. The touch test compares the filtered log against the
 * exact list of native calls, in order. Volume keys are checked through the AudioManager music
 * stream rather than through the log.
 */
package com.norroren.godsandglory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.norroren.GameView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Touches, keys, volume keys and Back reach the engine. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {

    @Before
    public void setUp() {
        // Clearing before every test keeps log lines from an earlier test out of the assertions.
        Engine.clear();
    }

    @Test
    public void touchesReachTheEngineWithEachPointersIdAndPosition() throws Exception {
        GameView view = GameHost.start().gameView();
        // Start-up itself logs engine calls, so clearing here leaves only the touch traffic sent
        // below.
        Engine.clear();
        long t = SystemClock.uptimeMillis();
        // The two pointers get distinct ids, 5 and 9, so the log shows that the PointerProperties
        // id reaches the engine rather than the pointer index.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 5;
        props[1].id = 9;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 10; coords[0].y = 20;
        coords[1].x = 100; coords[1].y = 200;
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Index 1 in the action's high bits marks the second pointer (id 9, at 100,200) as the one
        // going down.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        view.onTouchEvent(MotionEvent.obtain(t, t, pointerDown, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        int pointerUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        view.onTouchEvent(MotionEvent.obtain(t, t, pointerUp, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));

        // Expected order: ACTION_DOWN gives action 0 for pointer 5, POINTER_DOWN gives 0 for
        // pointer 9, and MOVE gives 2 for both pointers. POINTER_UP then gives 1 for pointer 9, UP
        // gives 1 for pointer 5, and the track clear comes last. Filtering on "Touch" drops
        // unrelated lines.
        assertEquals(java.util.Arrays.asList(
                "[engine] GameView.nativeOnTouchEvent(0, 10, 20, 5)",
                "[engine] GameView.nativeOnTouchEvent(0, 100, 200, 9)",
                "[engine] GameView.nativeOnTouchEvent(2, 10, 20, 5)",
                "[engine] GameView.nativeOnTouchEvent(2, 100, 200, 9)",
                "[engine] GameView.nativeOnTouchEvent(1, 100, 200, 9)",
                "[engine] GameView.nativeOnTouchEvent(1, 10, 20, 5)",
                "[engine] GameView.nativeClearTouchTracks()"), // the ad id may arrive meanwhile, from its own thread
                Engine.lines().stream().filter(line -> line.contains("Touch")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void keysGoToTheEngineAndVolumeKeysToTheMusicVolume() throws Exception {
        GameHost host = GameHost.start();
        // The game view is given focus before the key events are sent to the activity.
        host.gameView().requestFocus();
        Engine.clear();
        host.activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        host.activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        host.gameView().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Each logged triple starts with the action (0 down, 1 up) and the key code: KEYCODE_A is
        // 29 and Back is 4. The third value is 97 for A and 0 for Back.
        assertTrue(Engine.lines().toString(), Engine.lines().contains("[engine] GameView.nativeOnKeyEvent(0, 29, 97)"));
        assertTrue(Engine.lines().contains("[engine] GameView.nativeOnKeyEvent(1, 29, 97)"));
        assertTrue(Engine.lines().contains("[engine] GameView.nativeOnKeyEvent(0, 4, 0)"));

        AudioManager audio = (AudioManager) host.activity.getSystemService(Context.AUDIO_SERVICE);
        // The level is read back after setting it, and both volume assertions are made against
        // that reading rather than against 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Volume down and then volume up must each move the music stream by exactly one step,
        // ending at the starting level.
        host.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        host.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
