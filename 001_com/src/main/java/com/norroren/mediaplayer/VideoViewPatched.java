/*
 * Plays a movie through a MediaPlayer that is rebuilt on each setDataSource, prepared
 * asynchronously and drawn on this view's surface. The shared flags mPrepared, mStartWhenPrepared
 * and mSeekWhenPrepared decide whether a call acts on the player now or is deferred to onPrepared.
 * The surface callbacks attach and detach the display as the surface comes and goes. The video
 * size callback stores the movie's dimensions, which onMeasure uses to keep the aspect ratio.
 */
package com.norroren.mediaplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bosphere.filelogger.FL;

import java.io.FileDescriptor;

/**
 * A video view that plays a byte range of an open file (a movie inside a pack), which the stock
 * VideoView cannot, and that has its own volume. The MediaPlayer is prepared asynchronously:
 * start() and seekTo() before that are remembered and done once it is prepared. A failed data
 * source or a playback error ends playback as a completion would, so the listener always hears
 * the end.
 */
public class VideoViewPatched extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Null before the first setDataSource and after release. Each setDataSource replaces it with a
     * new player.
     */
    private MediaPlayer mMediaPlayer = null;
    private MediaPlayer.OnCompletionListener mOnCompletionListener = null;
    /**
     * Set only by onPrepared and cleared by release. MediaPlayer accepts start and seekTo only
     * after preparation, so the public methods check this flag first.
     */
    private boolean mPrepared = false;
    /**
     * start sets this; pause, completion and release clear it. onPrepared reads it to decide
     * whether to start playback.
     */
    private boolean mStartWhenPrepared = false;
    /**
     * A pending seek in milliseconds, where 0 means none. A later call overwrites an earlier one,
     * so seekTo(5000) followed by seekTo(0) leaves no seek and playback starts from the beginning.
     */
    private int mSeekWhenPrepared = 0;
    /**
     * Filled by the size callback. While either dimension is 0, onMeasure keeps the default size.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;

    public VideoViewPatched(Context context) {
        this(context, null);
    }

    public VideoViewPatched(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers this view for its own surface events, so the player can be attached when the
        // surface exists and detached when it goes away.
        getHolder().addCallback(this);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    /**
     * Plays length bytes of fd from offset on. The caller keeps fd open until this returns.
     */
    public void setDataSource(FileDescriptor fd, long offset, long length) {
        // Releases any earlier player, which also clears mPrepared and the pending start.
        // mSeekWhenPrepared is not reset here, so a seek requested before this call still applies
        // to the new source.
        release();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Applies the remembered seek before starting, so playback begins at the requested
                // position. The seek is then cleared so it happens only once.
                mPrepared = true;
                if (mSeekWhenPrepared != 0) {
                    mp.seekTo(mSeekWhenPrepared);
                    mSeekWhenPrepared = 0;
                }
                if (mStartWhenPrepared) {
                    mp.start();
                }
            }
        });
        // requestLayout makes onMeasure run again with the size reported here.
        mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                mVideoWidth = width;
                mVideoHeight = height;
                requestLayout();
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Clears the start request so the flags match a stopped player. The outside
                // listener then receives the same player.
                mStartWhenPrepared = false;
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(mp);
                }
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not also call its
                // completion listener. endWithError notifies the listener itself, after releasing
                // the player.
                FL.w("VideoViewPatched", "playback error " + what + "/" + extra);
                endWithError(mp);
                return true;
            }
        });
        try {
            // The offset and length pick the movie's bytes out of the larger file.
            mMediaPlayer.setDataSource(fd, offset, length);
            // The display is set here only if the surface already exists. Otherwise surfaceCreated
            // attaches it later.
            if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
                mMediaPlayer.setDisplay(getHolder());
            }
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            FL.w("VideoViewPatched", "setDataSource failed: " + e);
            // Captures this player so endWithError can check that it is still current when the
            // runnable runs. If setDataSource is called again in between, nothing is reported.
            final MediaPlayer mp = mMediaPlayer;
            // The failure is posted, not reported at once, so the listener hears of it after
            // setDataSource has returned rather than from inside it.
            post(new Runnable() {
                @Override
                public void run() {
                    endWithError(mp);
                }
            });
        }
    }

    public void setVolume(float volume) {
        if (mMediaPlayer != null) {
            // Sets the same level on both channels. Without a player the call does nothing, and
            // the level is not kept for the next one.
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    public void start() {
        // The request is recorded first, so a call made before preparation is carried out by
        // onPrepared.
        mStartWhenPrepared = true;
        if (mPrepared) {
            mMediaPlayer.start();
        }
    }

    public void pause() {
        // This also cancels a start that is still waiting for preparation.
        mStartWhenPrepared = false;
        if (mPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    public void seekTo(int msec) {
        if (mPrepared) {
            mMediaPlayer.seekTo(msec);
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    public boolean isPlaying() {
        return mPrepared && mMediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        // Reports 0 until the player is prepared.
        return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    private void endWithError(MediaPlayer mp) {
        // Ignores reports about a player that has already been replaced or released.
        if (mp != mMediaPlayer) {
            return;
        }
        // The player is released before the listener runs, so the listener sees the view without a
        // player and may call setDataSource again.
        release();
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(mp);
        }
    }

    private void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
        mStartWhenPrepared = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    // Keeps the movie's aspect ratio inside the space the layout gives.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize takes the video size when the parent leaves a dimension unspecified, and
        // the parent's size otherwise.
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // Compares aspect ratios by cross-multiplying. Example: a 1920x1080 movie in a
            // 1000x1000 space gives 1920*1000 > 1000*1080, so height becomes 1000*1080/1920 = 562
            // and the width stays 1000.
            if (mVideoWidth * height > width * mVideoHeight) {
                height = width * mVideoHeight / mVideoWidth;
            } else {
                width = height * mVideoWidth / mVideoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mMediaPlayer != null) {
            // Detaches the display before the surface goes away. surfaceCreated attaches the next
            // surface.
            mMediaPlayer.setDisplay(null);
        }
    }
}
