/*
 * Polls the video position on the main looper every 100 ms and shows the subtitle whose time
 * window contains it. The constructor styles the text view and schedules the first run, so
 * creating an instance starts polling. Each run reposts itself until stop sets the kill flag. The
 * list is scanned in order on every tick, and the first matching item wins.
 */
package com.norroren.mediaplayer;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.bosphere.filelogger.FL;

import java.util.ArrayList;

public class MediaPlayerSubtitlesRunnable implements Runnable {
    private ArrayList<MoviesSubtitleItem> mSubtitles;
    String current_subtitle = "";
    private Handler mUpdateSubtitleHandler = null;
    /**
     * This is the last position read while playing, in milliseconds; it is left unchanged while
     * paused, so the current subtitle stays on screen.
     */
    private int mCurrentPosition = 0;
    private VideoViewPatched mVideoView;
    private TextView mSubtitleTextView;

    /**
     * Read at the start of each run; volatile, so a write from any thread is visible to the looper
     * thread.
     */
    private volatile boolean killMe = false;

    public MediaPlayerSubtitlesRunnable(VideoViewPatched videoView,
                                       ArrayList<MoviesSubtitleItem> subtitles,
                                       TextView subtitle_text_view) {
        mVideoView = videoView;
        mSubtitles = subtitles;
        mSubtitleTextView = subtitle_text_view;
        if (subtitles.isEmpty()) {
            FL.w("MoviePlayerActivity", "subtitles empty");
            mSubtitleTextView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            mSubtitleTextView.setBackgroundColor(0x7D2E3A6F); // A,R,G,B
        }

        mUpdateSubtitleHandler = new Handler(Looper.getMainLooper());
        mUpdateSubtitleHandler.postDelayed(this, 100); // every Tenth of a sec
    }


    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    @Override
    public void run() {
        boolean found_subtitle = false;

        if (killMe) {
            return;
        }

        if(mVideoView.isPlaying()) {
            mCurrentPosition = mVideoView.getCurrentPosition();
        }
        // go over all subtitles in array and compare to currentTime in millis
        for (int i = 0; i < mSubtitles.size(); i++) {
            MoviesSubtitleItem item = mSubtitles.get(i);

            // Start and end are in seconds and both bounds are strict: with start 2.5 and end 4,
            // the item shows for positions 2501 to 3999 ms.
            if (mCurrentPosition > item.start * 1000f) {
                if (mCurrentPosition < item.end * 1000f) {
                    // setText is skipped while the same text object is still shown.
                    if (current_subtitle != item.text) {
                        current_subtitle = item.text;
                        mSubtitleTextView.setText(current_subtitle);
                    }
                    found_subtitle = true;
                    break;//found_subtitle.
                }
            }
        }
        // When no window matches, the view is cleared; this also happens on every tick in the gaps
        // between subtitles.
        if (!found_subtitle) {
            current_subtitle = "";
            mSubtitleTextView.setText(current_subtitle);
        }

        mUpdateSubtitleHandler.postDelayed(this, 100); // every Tenth of a sec
    }

    /**
     * Setting the flag makes the next run return without reposting, which ends the chain; the wait
     * then holds the caller for up to 300 ms.
     */
    public void stop() {
        killMe = true;
        try {
            synchronized (this) {
                this.wait(300);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
