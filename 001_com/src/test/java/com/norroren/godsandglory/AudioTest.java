/*
 * Plays sounds through AudioSystem's worker thread the way the engine does and checks the
 * MediaPlayer shadows it drives. setUp makes every byte range a one-second clip named by its
 * absolute file offset, so player(offset) can find which player took which sound. Tests post
 * events and then poll, since the worker applies them on its own thread. tearDown stops both
 * sounds the tests use before shutting the worker down.
 */
package com.norroren.godsandglory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.pelrovia.zge.AudioSystem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Engine audio from the audio pack, driven as the engine drives AudioSystem; audio focus pauses and resumes it. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    /**
     * Idling for 1.5 times this length lets a sound played once end while a looped one starts its
     * second round.
     */
    private static final int SOUND_MS = 1000;
    private final List<MediaPlayer> players = new ArrayList<>();
    private GameHost host;
    private AudioSystem audio;
    private long packStart;

    @Before
    public void setUp() throws Exception {
        // the host's part: the media player plays any byte range for SOUND_MS, known by its offset in the file
        DataSource.setFileDescriptorTransform((fd, offset) -> "at " + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The event queue is static, so events left over from an earlier test are dropped before
        // this test's worker starts.
        ReflectionHelpers.<BlockingQueue<?>>getStaticField(AudioSystem.class, "mEvents").clear();

        host = GameHost.start();
        // Sound offsets are relative to the pack's start in its file, so player() adds this value
        // back.
        packStart = host.activity.getAssetsFileDescriptorData("dataAudio.afgpack").Offset;
        audio = new AudioSystem(host.activity);
        audio.init();
        audio.SetPackFilesManager(host.gameView().getPackFilesManager());
    }

    @After
    public void tearDown() throws Exception {
        // Code 2 stops one sound by its pack offset; both are stopped and awaited before shutdown.
        AudioSystem.postCommandEvent(2, 8); // what a test left playing
        AudioSystem.postCommandEvent(2, 60);
        await(() -> !audio.IsSoundPlaying(8) && !audio.IsSoundPlaying(60));
        audio.shutdown();
        AudioSystem.postCommandEvent(2, -1);
        // join waits at most two seconds, so a worker that does not stop cannot hang the run.
        audio.join(2000);
    }

    @Test
    public void playsLoopsStopsAndFollowsFocus() throws Exception {
        // The first argument picks looped (1) or once (0) play, matching event codes 1 and 0;
        // sounds are then known by pack offsets 8 and 60.
        audio.postPlayEventNew(1, 8, 40);
        audio.postPlayEventNew(0, 60, 40);
        await(() -> audio.IsSoundPlaying(8) && audio.IsSoundPlaying(60));
        MediaPlayer music = player(8);
        MediaPlayer effect = player(60);
        assertEquals(State.STARTED, shadowOf(music).getState());
        assertTrue(music.isLooping());

        // Only the left channel is checked, at 0.25.
        audio.postSetVolumeEvent(8, 0.25);
        await(() -> shadowOf(music).getLeftVolume() == 0.25f);
        // Losing window focus pauses the music and regaining it restarts it, each awaited because
        // the worker acts asynchronously.
        host.controller.windowFocusChanged(false);
        await(() -> shadowOf(music).getState() == State.PAUSED);
        host.controller.windowFocusChanged(true);
        await(() -> shadowOf(music).getState() == State.STARTED);

        idle(SOUND_MS * 3 / 2); // the effect ends and its player goes back to the pool; the music goes round
        assertFalse(audio.IsSoundPlaying(60));
        assertEquals(State.IDLE, shadowOf(effect).getState());
        assertEquals(State.STARTED, shadowOf(music).getState());

        // Codes 3, 4 and 2 pause, resume and stop one sound; after the stop its player is back in
        // IDLE.
        AudioSystem.postCommandEvent(3, 8);
        await(() -> shadowOf(music).getState() == State.PAUSED);
        AudioSystem.postCommandEvent(4, 8);
        await(() -> shadowOf(music).getState() == State.STARTED);
        AudioSystem.postCommandEvent(2, 8);
        await(() -> !audio.IsSoundPlaying(8));
        assertEquals(State.IDLE, shadowOf(music).getState());
    }

    @Test
    public void aSoundNoLongerLoopedEndsAndAnOnceSoundSetToLoopGoesOn() throws Exception {
        audio.postPlayEventNew(1, 8, 40);
        audio.postPlayEventNew(0, 60, 40);
        await(() -> audio.IsSoundPlaying(8) && audio.IsSoundPlaying(60));
        // Looping is changed on sounds already playing: after 1.5 s the music has ended its first
        // round and stopped, while the effect, now looped, goes on.
        audio.SetSoundLoop(8, false);
        audio.SetSoundLoop(60, true);
        idle(SOUND_MS * 3 / 2);
        assertFalse(audio.IsSoundPlaying(8));
        assertTrue(audio.IsSoundPlaying(60));
    }

    /** The player that plays the sound at this offset of the audio pack. */
    private MediaPlayer player(int offset) {
        // Data sources compare by the "at" string set up in setUp, so the absolute offset is the
        // pack start plus the sound's offset.
        DataSource source = DataSource.toDataSource("at " + (packStart + offset));
        for (MediaPlayer p : players) {
            if (source.equals(shadowOf(p).getDataSource())) {
                return p;
            }
        }
        throw new AssertionError("no player for offset " + offset);
    }

    private static void idle(int ms) {
        // Advances the paused main looper by ms so completion callbacks fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for the audio worker thread. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 checks 10 ms apart, then one last check whose failure fails the test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
