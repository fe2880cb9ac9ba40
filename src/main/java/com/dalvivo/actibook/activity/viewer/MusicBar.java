/*
 * A playback bar for page or link music that inflates its own layout once its XML inflation
 * finishes and then mirrors a shared MediaState in its controls. The host must pass in the state
 * through setBgmState and itself through setActivity before the user taps, because the click
 * handlers use both without null checks. Taps on play, close and the seek bar reach BgmUtil to
 * pause, resume or seek, while updateSeekBar, when called, redraws the button, times and progress
 * from the state. The state codes used are 1 loading, 2 playing and 3 paused.
 */
package com.dalvivo.actibook.activity.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvivo.actibook.bgm.entity.BgmInfo;
import com.dalvivo.actibook.bgm.util.BgmUtil;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.media.entity.MediaState;
import com.dalvivo.actibook.util.DeviceUtil;
import com.dalvivo.actibook.util.TimeUtil;

@SuppressLint("HandlerLeak")
public class MusicBar extends RelativeLayout {
    private Context context;
    private ImageButton mPlayBtn;
    private ImageButton mCloseBar;
    private ProgressBar mProgressBar;
    private TextView mCurrentTime;
    private SeekBar mSeekBar;
    private TextView mDurationTime;
    /**
     * Shared with the caller rather than owned: setLoadingState, the play button and onDestroy all
     * write into it.
     */
    private MediaState mediaState;
    /**
     * True only between the start and end of a touch on the seek bar; while true, updateSeekBar
     * leaves progress and the current-time label alone so the thumb does not jump under the
     * finger.
     */
    private boolean isDragSeekBar;
    private BaseViewerActivity activity;

    public MusicBar(Context context) {
        super(context);
    }

    public MusicBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MusicBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        context = getContext();
        // Resources are resolved by name at runtime through AppInfo, and the layout is attached to
        // this view itself. initViews must run after this, since findViewById only finds the
        // children added here, and initListeners needs the fields initViews fills.
        LayoutInflater.from(context).inflate(AppInfo.getIdentifier("music_bar", "layout"), this);
        initViews();
        initListeners();
    }

    private void initViews() {
        mPlayBtn = (ImageButton) findViewById(AppInfo.getIdIdentifier("mPlayButton"));
        mProgressBar = (ProgressBar) findViewById(AppInfo.getIdIdentifier("progressBar"));
        mCurrentTime = (TextView) findViewById(AppInfo.getIdIdentifier("mCurrentTime"));
        mSeekBar = (SeekBar) findViewById(AppInfo.getIdIdentifier("mSeekBar"));
        mDurationTime = (TextView) findViewById(AppInfo.getIdIdentifier("mDurationTime"));
        mCloseBar = (ImageButton) findViewById(AppInfo.getIdIdentifier("close_link_bar"));
        // The button starts with the pause look, which matches state 2 (playing) rather than
        // paused.
        mPlayBtn.setBackgroundResource(AppInfo.getDrawableIdentifier("btn_video_pause_style"));
    }

    private void initListeners() {
        mPlayBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // state 2 = playing, 3 = paused
                if (mediaState.getState() == 2) {
                    mediaState.setState(3);
                    // The seek bar progress is written back to the state before pausing, so the
                    // state holds where playback stopped.
                    mediaState.setCurrentPosition(mSeekBar.getProgress());
                    mPlayBtn.setBackgroundResource(AppInfo.getDrawableIdentifier("btn_video_play_style"));
                    pause();
                    // Once the link music is paused, the activity is asked to resume its book or
                    // page music.
                    activity.playBookOrPageMusic();
                } else {
                    // Any state other than 2, including loading (1), is treated as stopped and
                    // switches to playing.
                    mediaState.setState(2);
                    mPlayBtn.setBackgroundResource(AppInfo.getDrawableIdentifier("btn_video_pause_style"));
                    play();
                }
            }
        });
        mCloseBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters: animate away, then reset the state and pause BgmUtil, and only
                // then let the activity start its own music.
                close();
                onDestroy();
                activity.playBookOrPageMusic();
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isDragSeekBar = true;
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isDragSeekBar = false;
                // Seeking happens only on release, not on every move; progress is in milliseconds
                // because updateSeekBar sets the maximum to the duration.
                BgmUtil.seekTo(context, seekBar.getProgress());
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    seekBar.setProgress(progress);
                    // Only user drags update the label here; programmatic setProgress calls arrive
                    // with fromUser false.
                    mCurrentTime.setText(TimeUtil.millisToDate(progress));
                }
            }
        });
    }

    public void setWidth() {
        // Only device type 2 gets its width capped.
        if (DeviceUtil.getDeviceType(context) == 2) {
            setMargin();
        }
    }

    private void setMargin() {
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) getLayoutParams();
        if (layoutParams != null) {
            int screenWidth = DeviceUtil.getWidth(context);
            int screenHeight = DeviceUtil.getHeight(context);
            // The width becomes the shorter screen side. For example, 1920x1200 gives 1200 in
            // either orientation, so the bar keeps one width when rotated. With no layout params
            // yet, nothing changes.
            if (screenWidth > screenHeight) {
                layoutParams.width = screenHeight;
            } else {
                layoutParams.width = screenWidth;
            }
            setLayoutParams(layoutParams);
        }

    }

    public void setBgmState(MediaState mediaState) {
        this.mediaState = mediaState;
    }

    public MediaState getBgmState() {
        return mediaState;
    }

    public boolean isDragSeekBar() {
        return isDragSeekBar;
    }

    public void pause() {
        BgmUtil.pause(context);
    }

    public void play() {
        BgmInfo bgmInfo = new BgmInfo();
        bgmInfo.setBookId(mediaState.getBookId());
        bgmInfo.setPageNo(mediaState.getPageNo());
        bgmInfo.setPath(mediaState.getPath());
        bgmInfo.setUrl(mediaState.getUrl());
        bgmInfo.setType(mediaState.getMediaType());
        // Resumes from the seek bar's progress, not from the state's stored position.
        bgmInfo.setCurrentPosition(mSeekBar.getProgress());
        BgmUtil.playPageLinkOrLinkMusic(context, bgmInfo);
    }

    public void close() {
        // The animation is attached and the view is set to GONE at once; the listener only clears
        // the animation when it ends. A bar that is already hidden is left as is.
        if (getVisibility() == VISIBLE) {
            AnimationSet zoomOut = (AnimationSet) AnimationUtils.loadAnimation(context, AppInfo.getAnimIdentifier("zoom_out"));
            zoomOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    clearAnimation();
                }
            });
            setAnimation(zoomOut);
            setVisibility(GONE);
        }
    }

    public void open() {
        // The view must become visible before its enter animation is attached, otherwise the
        // animation would not be seen.
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
            AnimationSet zoomEnter = (AnimationSet) AnimationUtils.loadAnimation(context, AppInfo.getAnimIdentifier("zoom_enter"));
            zoomEnter.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    clearAnimation();
                }
            });
            setAnimation(zoomEnter);
        }
    }

    public void hideLoadingView() {
        if (mProgressBar.getVisibility() != View.INVISIBLE) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
        if (mPlayBtn.getVisibility() != View.VISIBLE) {
            mPlayBtn.setVisibility(View.VISIBLE);
        }
        // Seeking is enabled again only once loading has ended.
        mSeekBar.setEnabled(true);
    }

    public void setLoadingState() {
        if (mProgressBar.getVisibility() != VISIBLE) {
            mProgressBar.setVisibility(VISIBLE);
        }
        if (mPlayBtn.getVisibility() != View.INVISIBLE) {
            mPlayBtn.setVisibility(View.INVISIBLE);
        }
        // During loading the spinner replaces the play button and seeking is blocked. The state is
        // also forced to 1, so mediaState must be set.
        mSeekBar.setEnabled(false);
        mediaState.setState(1);
    }

    public void reset() {
        mSeekBar.setProgress(0);
        mCurrentTime.setText("00:00");
        mDurationTime.setText("00:00");
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void updateSeekBar() {
        if (mediaState != null) {
            // state 1 = loading, 2 = playing, 3 = paused
            switch (mediaState.getState()) {
                case 1:
                    setLoadingState();
                    break;
                case 2:
                    mPlayBtn.setBackgroundResource(AppInfo.getDrawableIdentifier("btn_video_pause_style"));
                    break;
                case 3:
                    mPlayBtn.setBackgroundResource(AppInfo.getDrawableIdentifier("btn_video_play_style"));
                    break;
                default:
                    // Unknown state codes return before any time or progress is touched.
                    return;
            }
            // While dragging, the position comes straight from the state and the current-time
            // label keeps the value set by onProgressChanged. Otherwise updateCurrentTime also
            // redraws that label.
            int currentPosition = isDragSeekBar ? mediaState.getCurrentPosition() : updateCurrentTime();
            int duration = mediaState.getDuration();  //单位毫秒
            mDurationTime.setText(TimeUtil.millisToDate(duration));
            if (!isDragSeekBar) {
                // The maximum is reset on every call, so the duration can change mid-play. For
                // example, duration 180000 and position 60000 put the thumb one third along.
                mSeekBar.setMax(duration);
                mSeekBar.setProgress(currentPosition);
            }
        }
    }

    private int updateCurrentTime() {
        int currentPosition = mediaState.getCurrentPosition();
        mCurrentTime.setText(TimeUtil.millisToDate(currentPosition));
        return currentPosition;
    }

    public void setActivity(BaseViewerActivity activity) {
        this.activity = activity;
    }

    public void onPause() {
        // Only the icon changes to the play look; the state and the audio are left untouched.
        mPlayBtn.setBackgroundResource(AppInfo.getDrawableIdentifier("btn_video_play_style"));
    }

    public void onDestroy() {
        if (mediaState != null) {
            // Resets the shared state if one was given, and pauses background music even when none
            // was.
            mediaState.reset();
        }
        BgmUtil.pause(context);

    }


}
