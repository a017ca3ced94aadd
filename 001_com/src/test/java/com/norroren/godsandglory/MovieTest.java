/*
 * Plays a movie through the engine's PlayMovieFromPack request and checks what the host does with
 * it. The host starts MoviePlayerActivity, whose media player opens the pack at the given offset,
 * applies the volume, shows subtitles as playback time passes and finishes when playback ends.
 * setUp configures Robolectric's media shadows so that every data source reports a length of 3000
 * ms and every created player is recorded. GameView.isMoviePlaying is expected to stay true until
 * the movie activity is torn down or the paused game resumes. idle advances the main looper clock,
 * which drives playback and subtitle timing.
 */
package com.norroren.godsandglory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import com.norroren.GameView;
import com.norroren.R;
import com.norroren.mediaplayer.MoviePlayerActivity;
import com.norroren.mediaplayer.MoviesSubtitleItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A movie from a pack, with subtitles, in MoviePlayerActivity. */
@RunWith(RobolectricTestRunner.class)
public class MovieTest {

    /**
     * Every MediaPlayer created is appended here, so the last entry is the movie's player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private GameHost host;

    @Before
    public void setUp() throws Exception {
        // the host's part: the media player plays any byte range for 3 s, known by its offset in the file
        DataSource.setFileDescriptorTransform((fd, offset) -> "at " + offset);
        // Every source reports a 3000 ms length, and the timings in the first test are based on
        // it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        host = GameHost.start();
    }

    @Test
    public void playsTheMovieWithSubtitlesAndClosesWhenItEnds() throws Exception {
        ArrayList<MoviesSubtitleItem> subtitles = new ArrayList<>();
        subtitles.add(subtitle("The gods awaken", 0.5f, 1.5f));
        subtitles.add(subtitle("Glory to the victor", 2f, 2.5f));
        ActivityController<MoviePlayerActivity> movie = playMovie("data.afgpack", subtitles);
        TextView text = movie.get().findViewById(R.id.subtitle_text_view);
        MediaPlayer player = players.get(players.size() - 1);
        // The expected source is the pack's start offset in the assets plus the 10 passed to
        // PlayMovieFromPack; a pack starting at 1000 would give "at 1010".
        long packStart = host.activity.getAssetsFileDescriptorData("data.afgpack").Offset;
        assertEquals(DataSource.toDataSource("at " + (packStart + 10)), shadowOf(player).getDataSource());
        // The 0.7f passed with the request must arrive as the player's volume.
        assertEquals(0.7f, shadowOf(player).getLeftVolume(), 0f);

        // Cumulative time traced against the subtitles: at 1000 ms the first one (0.5 to 1.5 s)
        // shows, and at 2200 ms the second one (2 to 2.5 s). At 2700 ms the text is empty, and at
        // 3200 ms, past the 3000 ms length, the activity is finishing.
        idle(1000);
        assertTrue(player.isPlaying());
        assertEquals("The gods awaken", text.getText().toString());
        idle(1200);
        assertEquals("Glory to the victor", text.getText().toString());
        idle(500);
        assertEquals("", text.getText().toString());
        assertTrue(GameView.isMoviePlaying());

        idle(500);
        assertTrue(movie.get().isFinishing());
        assertFalse(GameView.isMoviePlaying());
        movie.pause().stop().destroy();
        // After destroy, text set by hand must survive another 300 ms, which shows that subtitle
        // updates stop with the activity.
        text.setText("after the movie");
        idle(300);
        assertEquals("after the movie", text.getText().toString());
    }

    @Test
    public void aMovieThatCannotBeOpenedClosesAndTheGameResumes() throws Exception {
        // The game is paused first, so the test can show that the movie flag clears only when the
        // host resumes.
        host.controller.pause();
        ActivityController<MoviePlayerActivity> movie = playMovie("missing.afgpack", new ArrayList<>());
        // A pack that cannot be opened finishes the activity at once, yet the flag stays set until
        // the game resumes.
        assertTrue(movie.get().isFinishing());
        assertTrue(GameView.isMoviePlaying());
        movie.pause().stop().destroy();
        host.controller.resume();
        assertFalse(GameView.isMoviePlaying());
    }

    /** The engine asks for the movie; the host starts the activity the game asked for. */
    private ActivityController<MoviePlayerActivity> playMovie(String pack, ArrayList<MoviesSubtitleItem> subtitles) {
        host.gameView().PlayMovieFromPack(pack, 10, 500, subtitles, 0.7f);
        assertTrue(GameView.isMoviePlaying());
        host.idle();
        // The host must already have started the movie activity, and its intent is reused to build
        // that activity.
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(MoviePlayerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MoviePlayerActivity.class, intent).setup();
    }

    /**
     * Start and end are in seconds, as the timeline in the first test shows.
     */
    private static MoviesSubtitleItem subtitle(String text, float start, float end) {
        MoviesSubtitleItem item = new MoviesSubtitleItem();
        item.text = text;
        item.start = start;
        item.end = end;
        return item;
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
