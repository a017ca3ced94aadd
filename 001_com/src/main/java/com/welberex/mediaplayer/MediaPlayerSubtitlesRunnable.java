/*
 * Shows the subtitle cue that matches the video's playback position, polling every 100 ms on the
 * main thread's Handler. The constructor posts the first run, and each run reposts itself until
 * stop sets the volatile flag.
 */
package com.welberex.mediaplayer;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import com.norroren.mediaplayer.MoviesSubtitleItem;
import com.norroren.mediaplayer.VideoViewPatched;

import java.util.ArrayList;

public class MediaPlayerSubtitlesRunnable implements Runnable {

    private volatile boolean killMe = false;
    String current_subtitle = "";
    private VideoViewPatched mVideoView = null;
    private ArrayList<MoviesSubtitleItem> mSubtitles = null;
    private TextView mSubtitleTextView = null;

    private Handler mUpdateSubtitleHandler = null;
    private int mCurrentPosition = 0;

    public MediaPlayerSubtitlesRunnable(VideoViewPatched videoView, ArrayList<MoviesSubtitleItem> subtitles, TextView subtitleTextView) {
        mVideoView = videoView;
        mSubtitles = subtitles;
        mSubtitleTextView = subtitleTextView;
        // The subtitles list must be non-null because isEmpty is called on it directly. An empty
        // list gets a transparent background, and any other list gets a tinted one.
        if (mSubtitles.isEmpty() == true) {
            Log.w("MoviePlayerActivity", "subtitles empty");
            mSubtitleTextView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            mSubtitleTextView.setBackgroundColor(0x7D2E3A6F);
        }

        mUpdateSubtitleHandler = new Handler(Looper.getMainLooper());
        mUpdateSubtitleHandler.postDelayed(this, 100);
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    public void run() {
        if (killMe) {
            return;
        }

        // The position is refreshed only while playing, so during a pause the last cue stays on
        // screen.
        if (mVideoView.isPlaying()) {
            mCurrentPosition = mVideoView.getCurrentPosition();
        }

        boolean found = false;
        for (int i = 0; i < mSubtitles.size(); ++i) {
            MoviesSubtitleItem item = mSubtitles.get(i);

            // Cue bounds are scaled by 1000 and are exclusive. For example, start 1.5 and end 3.0
            // give 1500 to 3000, so position 2000 matches while 1500 does not. The first matching
            // cue wins.
            if (mCurrentPosition > (item.start*1000.0f) && mCurrentPosition < (item.end*1000.0f)) {
                // The view is rewritten only when the matched text differs from the one shown.
                if (current_subtitle != item.text) {
                    current_subtitle = item.text;
                    mSubtitleTextView.setText(current_subtitle);
                }
                found = true;
                break;
            }
        }

        if (!found) {
            current_subtitle = "";
            mSubtitleTextView.setText(current_subtitle);
        }

        mUpdateSubtitleHandler.postDelayed(this, 100);
    }

    public void stop() {
        // After this flag is set, the next run returns without reposting, which ends the loop.
        killMe = true;

        try {
            synchronized (this) {
                this.wait(300);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
};
