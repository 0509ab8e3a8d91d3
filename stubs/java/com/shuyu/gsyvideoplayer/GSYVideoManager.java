// Stand-in for GSYVideoPlayer's com.shuyu.gsyvideoplayer.GSYVideoManager: the one shared player, here an
// android.media.MediaPlayer, driving the video view that prepared it last.
package com.shuyu.gsyvideoplayer;

import android.media.MediaPlayer;
import android.view.Surface;

import com.shuyu.gsyvideoplayer.video.base.GSYVideoView;

public class GSYVideoManager {
    private static GSYVideoManager sInstance;

    private MediaPlayer mMediaPlayer;
    private GSYVideoView mListener;
    private Surface mSurface;

    public static synchronized GSYVideoManager instance() {
        if (sInstance == null) {
            sInstance = new GSYVideoManager();
        }
        return sInstance;
    }

    /** Stops and frees the player, returning the view that used it to its first state. */
    public static void releaseAllVideos() {
        GSYVideoView listener = instance().mListener;
        instance().releaseMediaPlayer();
        if (listener != null) {
            listener.onCompletion();
        }
    }

    public static void onPause() {
        if (instance().mListener != null) {
            instance().mListener.onVideoPause();
        }
    }

    public static void onResume() {
        if (instance().mListener != null) {
            instance().mListener.onVideoResume();
        }
    }

    public GSYVideoView listener() {
        return mListener;
    }

    /** Opens a local file ("file:/..." or a plain path) for the view; its callbacks arrive on the main thread. */
    public void prepare(String url, GSYVideoView listener) {
        // This prepare takes only the URL and the view. In GSYVideoPlayer the view registers
        // itself as listener first, and prepare also takes headers, looping, speed and cache
        // settings.
        releaseMediaPlayer();
        mListener = listener;
        MediaPlayer player = new MediaPlayer();
        mMediaPlayer = player;
        player.setOnPreparedListener(mp -> {
            if (mMediaPlayer == mp && mListener != null) mListener.onPrepared();
        });
        player.setOnCompletionListener(mp -> {
            if (mMediaPlayer == mp && mListener != null) mListener.onAutoCompletion();
        });
        player.setOnErrorListener((mp, what, extra) -> {
            if (mMediaPlayer == mp && mListener != null) mListener.onError(what, extra);
            return true;
        });
        player.setOnBufferingUpdateListener((mp, percent) -> {
            if (mMediaPlayer == mp && mListener != null) mListener.onBufferingUpdate(percent);
        });
        try {
            String path = url.startsWith("file:") ? url.replaceFirst("^file:/+", "/") : url;
            player.setDataSource(path);
            if (mSurface != null) player.setSurface(mSurface);
            player.prepareAsync();
        } catch (Exception e) {
            listener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void setDisplay(Surface surface) {
        mSurface = surface;
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(surface);
        }
    }

    public void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.release();
            } catch (Exception ignored) {
            }
            mMediaPlayer = null;
        }
        mListener = null;
    }

    public void start() {
        if (mMediaPlayer != null) mMediaPlayer.start();
    }

    public void pause() {
        if (mMediaPlayer != null) mMediaPlayer.pause();
    }

    public void seekTo(long time) {
        if (mMediaPlayer != null) mMediaPlayer.seekTo((int) time);
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public int getDuration() {
        try {
            return mMediaPlayer != null ? mMediaPlayer.getDuration() : 0;
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public int getCurrentPosition() {
        try {
            return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : 0;
        } catch (IllegalStateException e) {
            return 0;
        }
    }
}
