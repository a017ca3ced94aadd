/*
 * Full-screen player for a movie clip stored at an offset inside a pack file. It is launched with
 * extras naming the pack, byte offset, size, volume and a parcelable subtitle list. onCreate
 * checks resolutions through PackFilesManager, binds the patched video view and starts the clip,
 * and a failed start finishes the activity. Playback restarts from zero on every resume, and
 * completion clears the GameView playing flag and closes without an exit animation.
 */
package com.norroren.mediaplayer;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bosphere.filelogger.FL;
import com.norroren.GameView;
import com.norroren.MainActivity;
import com.norroren.PackFilesManager;
import com.norroren.R;

import java.util.ArrayList;

public class MoviePlayerActivity extends Activity implements View.OnTouchListener, MediaPlayer.OnCompletionListener {

    private VideoViewPatched mVideoView = null;
    private MediaPlayerSubtitlesRunnable mUpdateSubtitlesRunnable = null;

    private PackFilesManager mPackFilesManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MainActivity.setupOrientationForActivity(this);

        mPackFilesManager = new PackFilesManager();
        mPackFilesManager.Init(this);
        // finish only schedules the close, so the rest of onCreate still runs after a failed
        // check.
        if (!mPackFilesManager.setUpAndCheckResolutions(this)) {
            finish();
        }

        setContentView(R.layout.video);

        mVideoView = (VideoViewPatched) findViewById(R.id.video_view);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnTouchListener(this);

        mVideoView.setFocusable(true);
        mVideoView.requestFocus();
        mVideoView.requestLayout();
        mVideoView.invalidate();
        if(!startVideo())
            finish();
    }

    private boolean startVideo() {
        final Bundle bundle = getIntent().getExtras();
        final String packName = bundle.getString("packName");
        // getInt and getFloat give 0 when an extra is missing.
        final int offset = bundle.getInt("offset");
        final int size = bundle.getInt("size");
        final float volume = bundle.getFloat("volume");

        AssetFileDescriptor afd = mPackFilesManager.getAssetFileDescriptorByName(packName, false);
        if (afd == null) {
            FL.w("MoviePlayerActivity","startVideo failed. Cant open file descriptor.");
            return false;
        }
        // The clip begins at the requested offset plus the descriptor's own start within the file
        // and spans size bytes; for example, offset 1000 in a pack whose descriptor starts at 4096
        // begins reading at byte 5096.
        mVideoView.setDataSource(afd.getFileDescriptor(), offset + afd.getStartOffset(), size);
        mVideoView.setVolume(volume);

        TextView subtitle_text_view = (TextView) findViewById(R.id.subtitle_text_view);
        subtitle_text_view.setPadding(0,0,0,20);

        // Retrieve the ArrayList<MoviesSubtitleItem> from the intent
        ArrayList<MoviesSubtitleItem> subtitles = getIntent().getParcelableArrayListExtra("subtitles");

        // The subtitle list is handed straight to the runnable, whose constructor starts polling
        // at once.
        mUpdateSubtitlesRunnable = new MediaPlayerSubtitlesRunnable(mVideoView, subtitles, subtitle_text_view);

        // This flag is set only once the data source is ready, and onCompletion clears it.
        GameView.mPlayingMovie = true;
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
          MainActivity.setupOrientationForActivity(this);
    }

    @Override
    protected void onPause() {
        FL.w("MoviePlayerActivity","onPause");
        super.onPause();
        // After pausing, the main thread blocks for a further 100 ms.
        mVideoView.pause();

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        FL.w("MoviePlayerActivity","onResume");
        super.onResume();
        // Seeking to 0 means every resume, including a return from the background, replays the
        // clip from the start.
        mVideoView.seekTo(0);
        mVideoView.start();
    }

    @Override
    protected void onDestroy() {
        // The subtitle poller reposts itself until stopped.
        if (mUpdateSubtitlesRunnable != null)
            mUpdateSubtitlesRunnable.stop();
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        mUpdateSubtitlesRunnable.getCurrentPosition();
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        FL.w("MoviePlayerActivity","onCompletion");
        GameView.mPlayingMovie = false;
        finish();
        // Passing zero for both animations after finish suppresses the exit transition.
        overridePendingTransition(0, 0);
    }
}
