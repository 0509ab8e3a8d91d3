// Stand-in for GSYVideoPlayer's com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer: a player view inflated
// from getLayoutId(), whose views carry GSY's id names (start, thumb, progress, surface_container), with a
// start button, a seek bar fed from the playing MediaPlayer, and the video drawn into a TextureView.
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoView;

public class StandardGSYVideoPlayer extends GSYVideoView implements SeekBar.OnSeekBarChangeListener {
    private static final long PROGRESS_INTERVAL = 300;

    protected View mStartButton;
    protected View mThumbImageViewLayout;
    protected SeekBar mProgressBar;
    protected ViewGroup mTextureViewContainer;
    protected GSYVideoProgressListener mGSYVideoProgressListener;
    /**
     * These touch and rotation flags are only stored here, since this stub has no gesture handling
     * or orientation following, which GSYVideoPlayer drives from them.
     */
    protected boolean mIsTouchWiget = true;
    protected boolean mIsTouchWigetFull = true;
    protected boolean mRotateViewAuto = true;

    private final Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            if (mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_PAUSE) {
                int duration = getDuration();
                int position = getCurrentPositionWhenPlaying();
                int progress = duration > 0 ? (int) (position * 100L / duration) : 0;
                setProgressAndTime(progress, mBufferPoint, position, duration, false);
            }
            if (mCurrentState == CURRENT_STATE_PLAYING) {
                postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public StandardGSYVideoPlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public StandardGSYVideoPlayer(Context context) {
        super(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getLayoutId() {
        // Returns 0 here, so this class inflates no layout and finds no views unless a subclass
        // returns its own layout; GSYVideoPlayer's standard player returns its built-in layout.
        return 0;
    }

    private View gsyView(String name) {
        int id = getResources().getIdentifier(name, "id", getContext().getPackageName());
        return id == 0 ? null : findViewById(id);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        if (getLayoutId() != 0) {
            View.inflate(context, getLayoutId(), this);
        }
        mStartButton = gsyView("start");
        mThumbImageViewLayout = gsyView("thumb");
        mProgressBar = (SeekBar) gsyView("progress");
        mTextureViewContainer = (ViewGroup) gsyView("surface_container");
        if (mStartButton != null) {
            mStartButton.setOnClickListener(v -> clickStartIcon());
        }
        if (mProgressBar != null) {
            mProgressBar.setOnSeekBarChangeListener(this);
        }
        if (mTextureViewContainer != null) {
            TextureView textureView = new TextureView(context);
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    getGSYVideoManager().setDisplay(new Surface(surface));
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    getGSYVideoManager().setDisplay(null);
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
            mTextureViewContainer.addView(textureView, 0, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mTextureViewContainer.setOnClickListener(v -> onClickUiToggle());
        }
    }

    public void setIsTouchWiget(boolean isTouchWiget) {
        mIsTouchWiget = isTouchWiget;
    }

    public void setIsTouchWigetFull(boolean isTouchWigetFull) {
        mIsTouchWigetFull = isTouchWigetFull;
    }

    public void setRotateViewAuto(boolean rotateViewAuto) {
        mRotateViewAuto = rotateViewAuto;
    }

    public void setGSYVideoProgressListener(GSYVideoProgressListener listener) {
        mGSYVideoProgressListener = listener;
    }

    @Override
    protected void setStateAndUi(int state) {
        super.setStateAndUi(state);
        removeCallbacks(mProgressTask);
        if (state == CURRENT_STATE_PLAYING) {
            post(mProgressTask);
        } else if (state == CURRENT_STATE_NORMAL && mProgressBar != null) {
            mProgressBar.setProgress(0);
        }
    }

    @Override
    protected void resolveUIState(int state) {
        setViewShowState(mThumbImageViewLayout, state == CURRENT_STATE_PLAYING ? INVISIBLE : VISIBLE);
        setViewShowState(mStartButton, state == CURRENT_STATE_PLAYING ? GONE : VISIBLE);
        updateStartImage();
    }

    protected void setViewShowState(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Empty here. GSYVideoPlayer's standard player swaps the start button's play and pause images
     * by state.
     */
    protected void updateStartImage() {
    }

    protected void clickStartIcon() {
        switch (mCurrentState) {
            case CURRENT_STATE_PLAYING:
                onVideoPause();
                break;
            case CURRENT_STATE_PAUSE:
                onVideoResume();
                break;
            case CURRENT_STATE_PREPAREING:
            case CURRENT_STATE_PLAYING_BUFFERING_START:
                break;
            default:
                startPlayLogic();
        }
    }

    /**
     * Empty here. In GSYVideoPlayer a tap on the video shows or hides the control bars.
     */
    protected void onClickUiToggle() {
    }

    protected void touchDoubleUp() {
        clickStartIcon();
    }

    protected void hideAllWidget() {
        setViewShowState(mStartButton, INVISIBLE);
    }

    /**
     * Only the seek bar and the progress listener are updated here; GSYVideoPlayer also writes the
     * current and total time texts.
     */
    protected void setProgressAndTime(int progress, int secProgress, int currentTime, int totalTime, boolean forceChange) {
        if (mGSYVideoProgressListener != null && mCurrentState == CURRENT_STATE_PLAYING) {
            mGSYVideoProgressListener.onProgress(progress, secProgress, currentTime, totalTime);
        }
        if (mProgressBar != null && !mHadSeekTouch) {
            mProgressBar.setProgress(progress);
        }
    }

    protected void setTextAndProgress(int secProgress) {
        int duration = getDuration();
        int position = getCurrentPositionWhenPlaying();
        setProgressAndTime(duration > 0 ? (int) (position * 100L / duration) : 0, secProgress, position, duration, false);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mHadSeekTouch = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mHadSeekTouch = false;
        int duration = getDuration();
        if (duration > 0) {
            seekTo((long) seekBar.getProgress() * duration / 100);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(mProgressTask);
    }
}
