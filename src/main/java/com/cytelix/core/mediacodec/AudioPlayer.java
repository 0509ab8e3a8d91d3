/*
 * Streams audio from a URL through one MediaPlayer and reports to a caller-supplied Handler with
 * messages whose what is one of the HANDLER_ constants. playUrl resets the player and prepares
 * asynchronously; onPrepared then applies the stored seek position, starts playback and posts the
 * duration. A timer posts the position every second while audio plays. loopPlayUrl also makes
 * onCompletion seek back to the stored position. stop releases and drops the player, and no method
 * here creates a new one.
 */
package com.cytelix.core.mediacodec;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    private Handler mRemoteHandler;
    private MediaPlayer mMediaPlayer;
    /**
     * Position in milliseconds, applied when preparation finishes and on each loop completion; a
     * negative value disables that seek.
     */
    private int mSeekToTime = 0;
    public static final int HANDLER_COMPLETE = 0;
    public static final int HANDLER_CUR_TIME = 1;
    public static final int HANDLER_PREPARED = 2;
    public static final int HANDLER_PROGRESS = 3;
    public static final int HANDLER_ERROR=-28;
    private Timer mTimer;
    private TimerTask mTimerTask;
    private String TAG = "AudioPlayer";
    private boolean isLoopPlayer = false;
    /**
     * True from onPrepared until the next playUrl or onError; seekTo only moves the player while
     * this is true.
     */
    private boolean prepared = false;
    private String playUrl = "";
    /**
     * Counts the extra attempts made by playUrl, which resets it to 0 once prepareAsync is reached
     * without throwing.
     */
    private int mRetryPlayCount = 0;
    private static int RETRY_PLAY_MAX_COUNT = 3;

    private AudioManager mAudioManager;

    public AudioPlayer(Context context, Handler handler) {
        mRemoteHandler = handler;

        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int loopPlayUrl(String url, int seekToTime) {
        mSeekToTime = seekToTime;
        int result = playUrl(url);
        // Set after playUrl returns, which is before the async onCompletion can run, so it covers
        // this playback; it is set even when playUrl returned -1.
        isLoopPlayer = true;
        return result;
    }

    public boolean isPlaying() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.isPlaying();
        }

        return false;
    }

    public int playUrl(String url) {
        try {
            playUrl = url;
            prepared = false;

            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            // Reset returns the player to the idle state, which setDataSource requires when a
            // source was set before.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(url);
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // Each failure calls playUrl again, up to RETRY_PLAY_MAX_COUNT (3) retries, but this
            // call still returns -1. For example, if the first attempt fails and the retry
            // succeeds, the count goes 1 then back to 0 and the timer starts, yet the caller sees
            // -1.
            if (mRetryPlayCount < RETRY_PLAY_MAX_COUNT) {
                mRetryPlayCount++;
                Log.e("AudioPlayer", "play error and retry : " + mRetryPlayCount);
                playUrl(url);
            }
            return -1;
        }

        mRetryPlayCount = 0;

        // Reports the current playback position to the handler every second
        if (mTimer != null) {
            mTimer.cancel();
        }
        // The old timer is cancelled first so only one position reporter runs at a time.
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    if (mMediaPlayer != null) {
                        if (mMediaPlayer.isPlaying()) {
                            Message msg = new Message();
                            msg.arg1 = mMediaPlayer.getCurrentPosition();
                            msg.what = HANDLER_PROGRESS;
                            // An uptime of 0 is earlier than any queued message, so this goes to
                            // the front of the handler's queue.
                            mRemoteHandler.sendMessageAtTime(msg, 0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // First report after 500 ms, then every 1000 ms.
        mTimer.schedule(mTimerTask, 500, 1000);
        // 100 signals success and -1 failure.
        return 100;
    }

    public void pause() {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.pause();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    public Boolean resume() {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
                return true;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // Reached when the player was released or start threw, for example before preparation.
        return false;
    }

    public boolean stop() {
        try {
            if (mTimer != null) {
                mTimer.cancel();
            }

            if (null != mMediaPlayer) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
                isLoopPlayer = false;
                return true;
            }

            // Only reached when the player was already null, because a live player returns true
            // above.
            if (null != mRemoteHandler) {
                mRemoteHandler.removeMessages(HANDLER_COMPLETE);
                mRemoteHandler.removeMessages(HANDLER_PREPARED);
                mRemoteHandler.removeMessages(HANDLER_PROGRESS);
            }
        } catch (Exception e) {
            e.printStackTrace();

            mMediaPlayer = null;
            isLoopPlayer = false;
        }
        Log.d("LogUtils.getTAG()", "停止播放");
        return false;
    }

    private void seekTo() {
        if (mSeekToTime >= 0) {
            seekTo(mSeekToTime);
        }
    }

    public void seekTo(int seekToTime) {
        try {
            if (mMediaPlayer != null) {
                mSeekToTime = seekToTime;
                // Before preparation the position is only recorded and onPrepared applies it;
                // after it, seeking also restarts paused playback.
                if (prepared) {
                    if (!mMediaPlayer.isPlaying()) {
                        mMediaPlayer.start();
                    }
                    mMediaPlayer.seekTo(seekToTime);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The guard applies the stored seek once per preparation.
        if (!prepared) {
            prepared = true;
            seekTo();
        }
        try {
            if (!mp.isPlaying()) {
                mp.start();
            }
        } catch (Exception e) {
            Log.e(TAG, "onPrepared=" + e.toString());
        }

        if (mRemoteHandler != null) {
            Message msg = new Message();
            // Duration in milliseconds, boxed as an Integer.
            msg.obj = mMediaPlayer.getDuration();
            msg.what = HANDLER_PREPARED;
            mRemoteHandler.sendMessageAtTime(msg, 0);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mRemoteHandler != null) {
            Message msg = new Message();
            msg.what = HANDLER_COMPLETE;
            mRemoteHandler.sendMessageAtTime(msg, 0);
            Log.d("MediaPlayer", "onCompletion");
            // Looping works by seeking back, which also restarts playback since prepared is still
            // true, so HANDLER_COMPLETE is posted on every pass.
            if (isLoopPlayer) {
                seekTo();
                Log.d("MediaPlayer", "onCompletion isLoopPlayer");
            }
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d("MediaPlayer", "onError , extra = " + extra + " , what = " + what);
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        prepared = false;
        return true;
    }

    public void changeVolume(float volume) {
        // The same level, normally 0.0 to 1.0, is applied to both left and right channels.
        if (mMediaPlayer != null)
            mMediaPlayer.setVolume(volume, volume);
    }
}
