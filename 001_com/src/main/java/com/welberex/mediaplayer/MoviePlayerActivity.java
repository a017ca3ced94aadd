/*
 * Plays one video stored inside a pack file, full screen, with timed subtitles, and closes when
 * playback ends. onCreate checks the pack resolutions, loads the layout, then startVideo reads the
 * pack name, byte offset, size, volume and subtitle list from the intent extras. startVideo points
 * the view at that byte range and starts the subtitle runnable. GameView.mPlayingMovie is set
 * while the movie runs and cleared in onCompletion.
 */
package com.welberex.mediaplayer;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.welberex.GameView;
import com.welberex.PackFilesManager;
import com.welberex.R;
import com.welberex.Test;

import java.util.ArrayList;

public class MoviePlayerActivity extends Activity implements View.OnTouchListener, MediaPlayer.OnCompletionListener {
    private VideoViewPatched mVideoView = null;

    private MediaPlayerSubtitlesRunnable mUpdateSubtitlesRunnable = null;
    private PackFilesManager mPackFilesManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Test.setupOrientationForActivity(this);

        mPackFilesManager = new PackFilesManager();
        mPackFilesManager.Init(this);
        // finish() does not return from onCreate, so the layout and startVideo still run after a
        // failed check.
        if (false == mPackFilesManager.SetUpAndCheckResolutions(this)) {
            finish();
        }

        setContentView(R.layout.video);
        mVideoView = (VideoViewPatched) findViewById(R.id.video_view);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setFocusable(true);
        mVideoView.requestFocus();
        mVideoView.requestLayout();
        mVideoView.invalidate();

        if (false == startVideo()) {
            finish();
        }
    }

    private boolean startVideo() {
        Bundle extras = getIntent().getExtras();
        String packName = extras.getString("packName");
        int offset = extras.getInt("offset");
        int size = extras.getInt("size");
        float volume = extras.getFloat("volume");

        AssetFileDescriptor afd = mPackFilesManager.GetAssetFileDescriptorByName(packName, false);
        if (afd == null) {
            Log.w("MoviePlayerActivity", "startVideo failed. Cant open file descriptor.");
            return false;
        }

        // The offset in the extras is relative to the pack's own start. For example, a descriptor
        // start offset of 4096 and an offset of 100 make playback read size bytes from byte 4196.
        mVideoView.setDataSource(afd.getFileDescriptor(), offset + afd.getStartOffset(), size);
        mVideoView.setVolume(volume);

        TextView subtitleTextView = (TextView)findViewById(R.id.subtitle_text_view);
        subtitleTextView.setPadding(0, 0, 0, 20);

        // This list goes straight to the subtitle runnable, which needs it to be non-null.
        ArrayList<MoviesSubtitleItem> subtitles = getIntent().getParcelableArrayListExtra("subtitles");

        mUpdateSubtitlesRunnable = new MediaPlayerSubtitlesRunnable(mVideoView, subtitles, subtitleTextView);

        // This flag stays true until onCompletion clears it.
        GameView.mPlayingMovie = true;
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Test.setupOrientationForActivity(this);
    }

    @Override
    protected void onPause() {
        Log.w("MoviePlayerActivity", "onPause");
        super.onPause();
        mVideoView.pause();

        try {
            // After pausing, the UI thread is blocked for 100 ms.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        Log.w("MoviePlayerActivity", "onResume");
        super.onResume();
        // Each resume restarts the video from the beginning rather than continuing where it
        // paused.
        mVideoView.seekTo(0);
        mVideoView.start();
    }

    @Override
    protected void onDestroy() {
        // The subtitle runnable reposts itself until stopped.
        if (mUpdateSubtitlesRunnable != null) {
            mUpdateSubtitlesRunnable.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        mUpdateSubtitlesRunnable.getCurrentPosition();
        // Returning true consumes every touch event passed to this listener.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.w("MoviePlayerActivity", "onCompletion");

        GameView.mPlayingMovie = false;
        finish();
        // The activity closes with no transition animation.
        overridePendingTransition(0,0);
    }
}
