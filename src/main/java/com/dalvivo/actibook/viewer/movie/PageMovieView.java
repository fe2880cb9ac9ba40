/*
 * Embeds one page video in a book viewer. It inflates a layout holding a video view, a pause-mask
 * overlay with a thumbnail, a loading overlay and a controller bar with seek bar, play, pause and
 * full-screen buttons, and it drives them from MediaPlayer callbacks and touches. A single-finger
 * tap on the mask runs onClickLargePlayBtn, which records a fresh start in the MediaState; load
 * then picks a local file or a remote URL, and the prepared listener restores the position and
 * either plays or pauses. A ProgressHandler ticks the seek bar each second and hides the
 * controller bar after a delay. The setters must run before playback starts, and init() must run
 * before any method that touches views; three flags are static, so they are shared by every
 * instance.
 */
package com.dalvivo.actibook.viewer.movie;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvivo.actibook.activity.viewer.BaseViewerActivity;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.bgm.util.BgmUtil;
import com.dalvivo.actibook.entity.Page;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.media.entity.MediaState;
import com.dalvivo.actibook.model.PageModel;
import com.dalvivo.actibook.service.asynctask.VideoThumbnailAsyncTask;
import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.PageEmbedVideoViewListener;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.TimeUtil;

import java.io.File;

public class PageMovieView extends AbsoluteLayout {
    /**
     * Message code for ProgressHandler: refresh the seek bar and played-time label, then post
     * itself again after DELAY_MILLSSECONDS.
     */
    private static final int UPDATE_PROGRESS = 0;
    private static final String TAG = "PageEmbedVideoViewsLayout";
    /**
     * Message code that hides the controller bar; it is posted with a delay and removed whenever
     * the hide timer restarts.
     */
    private static final int HIDE_CONTROLER = 1;
    /**
     * Base delay in milliseconds: the progress tick interval, and multiplied by 2 or 4 for hide
     * timers (2000 ms, 4000 ms).
     */
    private static final int DELAY_MILLSSECONDS = 1000;

    private MovieAreasView movieAreasView;

    /**
     * Set true by the full-screen button and cleared in onPrepared once the return from full
     * screen has been handled.
     */
    private boolean mIsFullScreen = false;
    /**
     * Static, so a completion in one instance is seen by all; onPrepared reads it on return from
     * full screen and shows the pause mask instead of resuming, and a tap on the movie clears it.
     */
    private static boolean mIsPlayCompleted;
    /**
     * Static flag set through setIsBackFromFullScreen; onPrepared uses it to show the controller
     * bar when the video is not playing, then clears it.
     */
    private static boolean mIsBackFromFullScreen;

    /**
     * Static flag set through setVideoViewStatu; when true, onPrepared pauses the player after a
     * return from full screen.
     */
    private static boolean mFullScreenVideoViewIsPause;

    private LinearLayout mControlerLayout;
    private PageEmbedVideoView mVideoView;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mEnterFullScreenButton;
    private ImageButton mExitFullScreenButton;
    private ImageView mPauseMaskView;
    private ImageView mVideoThumbnail;
    private RelativeLayout mLoadingLayout;
    private FrameLayout mPauseMarkLayout;
    private RelativeLayout mPlayerLayout;
    private TextView mTotalTimeLabel;
    private TextView mPlayedTimeLabel;
    private SeekBar mSeekBar;

    private AppApplication application;
    private PageLink movieLink;

    /**
     * When true, displayControllerBar does nothing and onSingleTapConfirmed only hides the bar.
     */
    private boolean mControllerDisable;
    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that constructs this view.
     */
    private ProgressHandler mProgressHandler = new ProgressHandler();

    /**
     * Set by ready() and cleared by stop(); onPrepared does nothing while it is false.
     */
    private boolean isActive;
    /**
     * Set once the user taps the movie; the error listener uses it to choose between reporting to
     * the listener and showing a dialog.
     */
    private boolean isMovieClicked;

    private boolean isDownloaded;

    private PointF mStartPoint = new PointF();
    private int mPointerCount;

    /**
     * True while the current touch still counts as a tap on the pause mask; a horizontal swipe
     * clears it.
     */
    protected boolean mIsChildEvent;

    private BaseViewerActivity activity;
    private String mBookUrl;
    private String mAuthorString;

    private MediaState mediaState;

    public PageMovieView(Context context) {
        super(context);
    }

    public PageMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageMovieView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public void setActivity(BaseViewerActivity activity) {
        this.activity = activity;
    }

    public void setMovieAreasView(MovieAreasView movieAreasView) {
        this.movieAreasView = movieAreasView;
    }

    public void setMovieLink(PageLink movieLink) {
        this.movieLink = movieLink;
    }

    public void setMediaState(MediaState mediaState) {
        this.mediaState = mediaState;
    }

    public void setApplication(AppApplication application) {
        this.application = application;
    }

    public void setBookUrl(String bookUrl) {
        mBookUrl = bookUrl;
    }

    public void setAuthorString(String authorString) {
        mAuthorString = authorString;
    }

    /**
     * Must run once after construction: initListeners needs the views that initViews finds.
     */
    public void init() {
        initViews();
        initListeners();
    }

    private void initViews() {
        Context context = getContext();
        // With attachToRoot true, the layout's children are added to this view and v is this view
        // itself; ids are looked up by resource name through AppInfo.
        View v = LayoutInflater.from(context).inflate(AppInfo.getLayoutIdentifier("embed_videos_layout"), this, true);
        mControlerLayout = (LinearLayout) v.findViewById(AppInfo.getIdIdentifier("controler_layout"));
        mVideoView = (PageEmbedVideoView) v.findViewById(AppInfo.getIdIdentifier("videoview"));
        mVideoView.setKeepScreenOn(true);
        mPlayButton = (ImageButton) v.findViewById(AppInfo.getIdIdentifier("startButton"));
        mPauseButton = (ImageButton) v.findViewById(AppInfo.getIdIdentifier("pauseButton"));
        mEnterFullScreenButton = (ImageButton) v.findViewById(AppInfo.getIdIdentifier("fullScreenButton"));
        mExitFullScreenButton = (ImageButton) v.findViewById(AppInfo.getIdIdentifier("unFullScreenButton"));
        mPauseMaskView = (ImageView) v.findViewById(AppInfo.getIdIdentifier("pause_mark_view"));
        mLoadingLayout = (RelativeLayout) v.findViewById(AppInfo.getIdIdentifier("loading_layout"));
        mPauseMarkLayout = (FrameLayout) v.findViewById(AppInfo.getIdIdentifier("pause_mark_layout"));
        mPlayerLayout = (RelativeLayout) v.findViewById(AppInfo.getIdIdentifier("player_layout"));
        mTotalTimeLabel = (TextView) v.findViewById(AppInfo.getIdIdentifier("duration"));
        mPlayedTimeLabel = (TextView) v.findViewById(AppInfo.getIdIdentifier("has_played"));
        mVideoThumbnail = (ImageView) v.findViewById(AppInfo.getIdIdentifier("video_thumbnail"));
        mSeekBar = (SeekBar) v.findViewById(AppInfo.getIdIdentifier("video_seekbar"));
    }

    private void initListeners() {
        // Seek bar values are milliseconds, because its maximum is set from the video duration.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                // Only user drags seek the video; setProgress calls from the progress tick also
                // reach here and must not seek back.
                if (fromUser) {
                    mediaState.setCurrentPosition(progress);
                    updatePlayedTime(progress);
                    mVideoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Keeps the bar visible while the user drags the thumb.
                mProgressHandler.removeMessages(HIDE_CONTROLER);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Restarts a 4-second hide timer when the drag ends.
                mProgressHandler.sendEmptyMessageDelayed(HIDE_CONTROLER, 4000);
            }
        });

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (isActive) {
                    // Only media type 5, set by a tap, the pause button, the full-screen button or
                    // updateMediaState, goes on to playback; any other value, such as 0 after an
                    // early error, leaves the pause mask shown.
                    if (mediaState.getMediaType() != 5) {
                        displayPauseMaskLayout();
                    } else {
                        showPlayingLayout();

                        final int mills = mVideoView.getDuration();
                        mSeekBar.setMax((int) mills);
                        mTotalTimeLabel.setText(TimeUtil.getTimeFromMisec((int) mills));

                        // Restores the position kept in mediaState; for example, 90000 of a 300000
                        // ms video sets the bar max to 300000, progress to 90000, and seeks there
                        // before starting.
                        int currentPosition = mediaState.getCurrentPosition();
                        mSeekBar.setProgress((int) (currentPosition));
                        mPlayedTimeLabel.setText(TimeUtil.getTimeFromMisec((int) currentPosition));

                        mVideoView.seekTo(currentPosition);
                        // getState returns 2 while playing, so state 2 here means playback was
                        // running; it restarts and the progress tick begins. Otherwise the video
                        // is started, then paused through pause(), which also resumes book or page
                        // music.
                        if (mediaState.getState() == 2) {
                            mVideoView.start();
                            mProgressHandler.sendEmptyMessage(UPDATE_PROGRESS);
                        } else {
                            mVideoView.start();
                            pause();
                        }
                        // Copies the link geometry and the now-current position and state back
                        // into mediaState after the play or pause decision.
                        updateMediaState();

                        if (mIsFullScreen) {
                            // A completion while in full screen ends here: the mask is shown and
                            // the three flags are cleared before returning, skipping the clears
                            // below.
                            if (mIsPlayCompleted) {
                                mVideoView.pause();
                                displayPauseMaskLayout();
                                mFullScreenVideoViewIsPause = false;
                                mIsFullScreen = false;
                                mIsPlayCompleted = false;
                                return;
                            }
                            // Seeks again to the position updateMediaState just stored.
                            mVideoView.seekTo(mediaState.getCurrentPosition());
                            if (mFullScreenVideoViewIsPause) {
                                pausePlayer();
                            } else if (!mVideoView.isPlaying() && mIsBackFromFullScreen) {
                                cancelDelayHideControllerBar();
                                displayControllerBar(DELAY_MILLSSECONDS * 2);
                            }
                        }

                        // Clears the one-shot flags so a later prepare does not repeat the
                        // full-screen handling.
                        mIsBackFromFullScreen = false;
                        mFullScreenVideoViewIsPause = false;
                        mIsFullScreen = false;
                    }
                }
            }
        });

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Rewinds to 0 and records state 3, so the next play of this movie starts from the
                // beginning.
                mediaPlayer.seekTo(0);
                mediaState.setCurrentPosition(0);
                mediaState.setState(3);

                application.getMediaState().reset();

                if (movieAreasView != null) {movieAreasView.setPageMoviePlaying(false);}

                mIsPlayCompleted = true;
                // Drops pending ticks and hide messages so no tick overwrites the seek bar after
                // the reset below.
                cancelAllPostMsg();
                if (mControlerLayout.getVisibility() == View.VISIBLE) {
                    forceHideControllerBar();
                }
                // stopPlayback releases the player, so playing again needs load() through a new
                // tap.
                mVideoView.stopPlayback();
                resetControllerBar();
                mPauseMarkLayout.setVisibility(View.VISIBLE);
                mPauseMarkLayout.bringToFront();
                mPlayerLayout.setVisibility(View.GONE);

                if (activity != null) {activity.playBookOrPageMusic();}
            }
        });

        // Every error code is handled the same way. Returning true marks every error as handled, so
        // MediaPlayer does not go on to call the completion listener. Before the user has tapped
        // the movie, an error resets the media type to 0 and reports through the listener; after a
        // tap it shows a dialog.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    default:
                        if (!isMovieClicked) {
                            mediaState.setMediaType(0);
                            movieAreasView.setPageMoviePlaying(false);
                            mPageEmbedVideoViewListener.onPlayError();
                        } else {
                            showVideoPlayErrorMessage();
                        }
                        break;
                }
                return true;
            }
        });

        mVideoView.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                DebugUtil.i(TAG, "video buffer update. " + percent);
            }
        });

        // Shows the pause button, restarts the 4-second hide timer and marks state 2 before
        // resumePlayer starts the video and the tick.
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayButton.setVisibility(View.GONE);
                mPauseButton.setVisibility(View.VISIBLE);
                cancelDelayHideControllerBar();
                sendHideControllerBarMsg(DELAY_MILLSSECONDS * 4);
                mediaState.setState(2);
                resumePlayer();
            }
        });

        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDelayHideControllerBar();
                // Acts only while the video is actually playing; the position and state 3 are
                // saved before pausePlayer stops the tick and shows the bar.
                if (getState() == 2) {
                    mediaState.setState(3);
                    mediaState.setCurrentPosition(getCurrentPosition());
                    mediaState.setMediaType(5);

                    pausePlayer();

                    if (activity != null) {activity.playBookOrPageMusic();}
                }
            }
        });

        mEnterFullScreenButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Position and state are read before pause(), because once paused getState would
                // report 3 instead of the running state.
                mIsFullScreen = true;
                mFullScreenVideoViewIsPause = false;

                mediaState.setCurrentPosition(getCurrentPosition());
                mediaState.setState(getState());
                mediaState.setUrl(movieLink.getPath());
                mediaState.setMediaType(5);

                pause();

                Intent intent = new Intent(activity, FullScreenVideoViewActivity.class);
                intent.putExtra("author_string", mAuthorString);
                intent.putExtra("movie_link", movieLink);
                intent.putExtra("book_url", mBookUrl);

                // The full-screen activity gets the author string, link and book URL and is
                // started for a result with request code 0.
                activity.startActivityForResult(intent, 0);
            }
        });

        mPauseMaskView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                float len;
                int action = event.getAction();
                // ACTION_MASK strips the pointer index, so any extra finger lands in the
                // pointer-down case.
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        mStartPoint.set(event.getX(), event.getY());
                        mPointerCount = 1;
                        mIsChildEvent = true;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float xv = event.getX() - mStartPoint.x;
                        float yv = event.getY() - mStartPoint.y;
                        len = (float) Math.sqrt(xv * xv + yv * yv);
                        // A move cancels the tap once it runs more than 100 px sideways; for
                        // example, dx 120 and dy 10 cancels it, while dx 20 and dy 80 keeps it.
                        if (len > 30 && Math.abs(xv) > 100) {
                            mIsChildEvent = false;
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_1_DOWN:
                        // A second finger makes the touch a gesture, so the up event is not
                        // treated as a tap.
                        mPointerCount++;
                        break;

                    case MotionEvent.ACTION_UP:
                        // A one-finger tap that did not swipe starts the movie and is consumed
                        // here, not forwarded to the activity.
                        if (mIsChildEvent && mPointerCount == 1) {
                            mIsChildEvent = false;
                            onClickLargePlayBtn();
                            event.setLocation(event.getRawX(), event.getRawY());
                            return true;
                        }
                        break;

                    default:
                        break;
                }
                // モーション値をbaseviewerActivityへ送る。
                event.setLocation(event.getRawX(), event.getRawY());
                // Returning true on the down event keeps this view receiving the rest of the
                // gesture; swipes and multi-touch are handed on with raw screen coordinates.
                if (activity != null) activity.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * 動画をクリックしたときの処理
     */
    private void onClickLargePlayBtn() {
        // Shows the offline dialog only when FileCache reports no file for the path and there is
        // no connection; a cached file plays offline.
        if (!FileCache.isExists(movieLink.getPath()) && !NetworkUtil.isConnected(getContext())) {
            showOfflineMessage();
        } else {
            // Clears the static completion flag so a later return from full screen does not treat
            // this run as finished.
            mIsPlayCompleted = false;
            isMovieClicked = true;
            mediaState.setMovieClicked(true);

            if (activity != null) { activity.closeMusicBar(); }
            // Stops any other movie on the page through movieAreasView before this one starts.
            if (movieAreasView != null) { movieAreasView.stopCurrentPlayingMovie(); }

            showPlayingLayout();

            mediaState.setBookId(movieLink.getBookId());
            mediaState.setPageNo(movieLink.getPageNo());
            // A fresh start: position 0, state 2 and type 5 make onPrepared play from the
            // beginning.
            mediaState.setCurrentPosition(0);
            mediaState.setState(2);
            mediaState.setMediaType(5);

            load();
        }
    }

    private Bitmap getVideoThumbnail(String videoPath, float width, float height) {
        Bitmap bitmap;
        // Takes a micro-size frame from the file; extractThumbnail then scales and crops it to the
        // requested size, recycling the intermediate bitmap.
        bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, Thumbnails.MICRO_KIND);

        return ThumbnailUtils.extractThumbnail(bitmap, (int) width, (int) height,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * 网络改变接口
     */
    public void onNetChange() {
        // Any network state other than 0 reloads a video that is not playing; load() also runs
        // ready(), which marks this view active and pauses background music.
        if (NetworkUtil.getNetworkState(getContext()) != 0) {
            DebugUtil.i(TAG, "current net state is : " + NetworkUtil.getNetworkState(getContext()));
            if (!mVideoView.isPlaying()) {
                load();
            }
        }
    }

    private void ready() {
        // Makes onPrepared act, pauses background music and registers this view as the page's
        // playing movie.
        isActive = true;

        BgmUtil.pause(getContext());

        if (movieAreasView != null) {
            movieAreasView.setPageMoviePlaying(true);
            movieAreasView.setCurrentPlayingMovie(this);
        }
    }

    public void load() {

        ready();
        // 当前操作视频,设置播放路径
        PageModel pageModel = PageModel.getInstance((getContext()));
        Page page = pageModel.getPage(movieLink.getBookId(), movieLink.getPageNo());
        pageModel.close();
        // Streams when the page records a nonzero size that differs from the local file length;
        // for example, a size of "5242880" with a 1048576-byte file streams. A non-numeric size
        // makes Long.parseLong throw.
        if (page.getMovieSize() != null && !page.getMovieSize().equals("0")
                && new File(movieLink.getPath()).length() != Long.parseLong(page.getMovieSize())) {

            String videoUrl = mBookUrl + "system/" + movieLink.getUrl() + mAuthorString;
            DebugUtil.i(TAG, "online play video, url is : " + videoUrl);
            showLoadingLayout();

            mVideoView.setVideoPath(videoUrl);
        } else if (new File(movieLink.getPath()).length() == 0) {
            String videoUrl = mBookUrl + "system/" + movieLink.getUrl() + mAuthorString;
            DebugUtil.i(TAG, "online play video, url is : " + videoUrl);
            showLoadingLayout();

            mVideoView.setVideoPath(videoUrl);
        } else {
            mVideoView.setVideoPath(movieLink.getPath());
        }
    }

    /**
     * Copies the link's book, page and geometry plus the live position and state into the shared
     * MediaState.
     */
    private void updateMediaState() {
        mediaState.setBookId(movieLink.getBookId());
        mediaState.setPageNo(movieLink.getPageNo());
        mediaState.setH(movieLink.getH());
        mediaState.setW(movieLink.getW());
        mediaState.setX(movieLink.getX());
        mediaState.setY(movieLink.getY());
        mediaState.setCurrentPosition(getCurrentPosition());
        mediaState.setState(getState());
        mediaState.setMediaType(5);
    }

    /**
     * Pauses without touching the controller bar or saving the position, and resumes book or page
     * music.
     */
    public void pause() {
        if (movieAreasView != null) {
            movieAreasView.setPageMoviePlaying(false);
        }
        mVideoView.pause();

        if (activity != null) {
            activity.playBookOrPageMusic();
        }
    }

    /**
     * Saves the position only for media type 5, stops the tick, and shows the bar for 4 seconds
     * with the play button, since getState now reports 3.
     */
    public void pausePlayer() {
        if (mediaState.getMediaType() == 5) {
            mediaState.setCurrentPosition(getCurrentPosition());
        }
        if (movieAreasView != null) {
            movieAreasView.setPageMoviePlaying(false);
        }
        cancelUpdateSeekBar();
        mVideoView.pause();
        displayControllerBar(DELAY_MILLSSECONDS * 4);
    }

    private void resumePlayer() {
        ready();
        mVideoView.start();
        mProgressHandler.sendEmptyMessage(UPDATE_PROGRESS);
    }

    /**
     * Clearing isActive first makes onPrepared ignore any later preparation until ready() runs
     * again.
     */
    public void stop() {
        isActive = false;
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView.destroyDrawingCache();
        }
        cancelAllPostMsg();
        displayPauseMaskLayout();
    }

    public void setVideoViewSeekPosition(int currentPosition) {
        if (mVideoView != null) {
            if (currentPosition == 0) {
                currentPosition = 1;
            }
            mVideoView.seekTo(currentPosition);
            updatePlayedTime(currentPosition);
        }
    }

    public ImageButton getExitFullScreenButton() {
        return mExitFullScreenButton;
    }

    public PageEmbedVideoView getVideoView() {
        return mVideoView;
    }

    public PageLink getMovieLink() {
        return movieLink;
    }

    private void cancelUpdateSeekBar() {
        mProgressHandler.removeMessages(UPDATE_PROGRESS);
    }

    public void cancelAllPostMsg() {
        // A null token removes every pending message, both progress ticks and hide requests.
        mProgressHandler.removeCallbacksAndMessages(null);
    }

    private void hideControllerBar() {
        mControlerLayout.setVisibility(View.GONE);
    }

    public void forceHideControllerBar() {
        // Also removes a pending hide message, so an earlier timer cannot act after the bar is
        // shown again.
        cancelDelayHideControllerBar();
        mControlerLayout.setVisibility(View.GONE);
    }

    public void displayControllerBar(int hideTime) {
        if (!mControllerDisable) {
            // The seek bar is set from mediaState, not from the player, so it shows the last
            // stored position.
            mSeekBar.setProgress(mediaState.getCurrentPosition());
            mControlerLayout.setVisibility(View.VISIBLE);
            // The pause button shows while playing and the play button otherwise; the hide timer
            // then restarts with hideTime.
            if (getState() == 2) {
                displayPauseStatusBar();
            } else {
                displayPlayStatusBar();
            }
            cancelDelayHideControllerBar();
            sendHideControllerBarMsg(hideTime);
        }
    }

    public void setIsFullscreen(boolean isFullScreen) {
        mIsFullScreen = isFullScreen;
    }

    public void displayExitFullScreenBtn() {
        mEnterFullScreenButton.setVisibility(View.GONE);
        mExitFullScreenButton.setVisibility(View.VISIBLE);
    }

    private void sendHideControllerBarMsg(int hideTime) {
        mProgressHandler.sendEmptyMessageDelayed(HIDE_CONTROLER, hideTime);
    }

    private void cancelDelayHideControllerBar() {
        mProgressHandler.removeMessages(HIDE_CONTROLER);
    }

    public void setVideoThumbnail(float width, float height) {
        // Decodes the thumbnail from the local file on the calling thread.
        mVideoThumbnail.setImageBitmap(getVideoThumbnail(movieLink.getPath(), width, height));
        mVideoThumbnail.setVisibility(View.VISIBLE);
    }

    public void setVideoThumbnail(float width, float height, HttpDownloadManager mDownloadManager, String key, boolean isDrm) {
        // Unlike the overload above, the thumbnail is loaded by a task queued on the given
        // manager, which receives the target image view, the key and the DRM flag.
        VideoThumbnailAsyncTask videoThumbnailDownloadTask = new VideoThumbnailAsyncTask(movieLink.getPath(),
                (int) width, (int) height, mVideoThumbnail, key, isDrm);
        mDownloadManager.setMaxTaskNumber(1);
        mDownloadManager.addTask(videoThumbnailDownloadTask);
    }

    /**
     * Idle look: the mask and thumbnail on top, the player and loading overlay gone, and the bar
     * hidden and reset to zero.
     */
    public void displayPauseMaskLayout() {
        mPauseMarkLayout.setVisibility(View.VISIBLE);
        mPauseMarkLayout.bringToFront();
        mVideoThumbnail.setVisibility(View.VISIBLE);
        mPlayerLayout.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.GONE);
        forceHideControllerBar();
        resetControllerBar();
    }

    public void showLoadingLayout() {
        mLoadingLayout.setVisibility(View.VISIBLE);
        mLoadingLayout.bringToFront();
        // The player layout becomes INVISIBLE rather than GONE while the video prepares.
        mPlayerLayout.setVisibility(View.INVISIBLE);
        mPauseMarkLayout.setVisibility(View.GONE);
    }

    public void showPlayingLayout() {
        mLoadingLayout.setVisibility(View.GONE);
        mPauseMarkLayout.setVisibility(View.GONE);
        mPlayButton.setVisibility(View.GONE);
        mPlayerLayout.setVisibility(View.VISIBLE);
        mPlayerLayout.bringToFront();
        mVideoView.setVisibility(View.VISIBLE);
        mPauseButton.setVisibility(View.VISIBLE);
    }

    public void setControllerBarDisable(boolean flag) {
        mControllerDisable = flag;
    }

    public void setVideoViewStatu(boolean isPause) {
        mFullScreenVideoViewIsPause = isPause;
    }

    public boolean getVideoViewStatu() {
        return mFullScreenVideoViewIsPause;
    }

    private void displayPauseStatusBar() {
        mPauseButton.setVisibility(View.VISIBLE);
        mPlayButton.setVisibility(View.GONE);
    }

    private void displayPlayStatusBar() {
        mPlayButton.setVisibility(View.VISIBLE);
        mPauseButton.setVisibility(View.GONE);
    }

    public void updatePlayedTime(int currentPosition) {
        // The max is refreshed from the duration on each call, so progress stays in range once the
        // duration is known.
        mSeekBar.setMax(mVideoView.getDuration());
        mSeekBar.setProgress(currentPosition);
        mPlayedTimeLabel.setText(TimeUtil.getTimeFromMisec(currentPosition));
    }

    private void resetControllerBar() {
        if (mVideoView != null) {
            // update progressBar
            if (mSeekBar != null) {
                mSeekBar.setProgress(0);
            }

            if (mPlayedTimeLabel != null) {
                // Resets the label to zero hours, minutes and seconds.
                mPlayedTimeLabel.setText(String.format("%02d:%02d:%02d", 0, 0, 0));
            }
        }
    }

    public ImageView getPauseMaskView() {
        return mPauseMaskView;
    }

    public void setPauseMaskScaleType(ImageView.ScaleType scaleType) {
        if (mPauseMaskView != null) {
            mPauseMaskView.setScaleType(scaleType);
        }
    }

    public void setIsBackFromFullScreen(boolean isBackFromFullScreen) {
        mIsBackFromFullScreen = isBackFromFullScreen;
    }

    public boolean isFullScreen() {
        return mIsFullScreen;
    }

    public void setPageEmbedVideoViewDownloadListener(PageEmbedVideoViewListener l) {
        mPageEmbedVideoViewListener = l;
    }

    public RelativeLayout getPlayerLayout() {
        return mPlayerLayout;
    }

    public void onSingleTapConfirmed() {
        // Toggles the bar: shows it for 4 seconds when hidden and enabled, otherwise hides it.
        if (!mControllerDisable
                && (mControlerLayout.getVisibility() == View.GONE || mControlerLayout.getVisibility() == View.INVISIBLE)) {
            displayControllerBar(DELAY_MILLSSECONDS * 4);
        } else {
            forceHideControllerBar();
        }
    }

    public void seekTo(int mSec) {
        mVideoView.seekTo(mSec);
    }

    public int getState() {
        // Reports 2 while playing and 3 otherwise, including when there is no video view yet.
        if (mVideoView != null && mVideoView.isPlaying()) {
            return 2;
        }
        return 3;
    }

    public int getCurrentPosition() {
        return mVideoView.getCurrentPosition();
    }

    public void stopPlayback() {
        mVideoView.stopPlayback();
    }

    public boolean isAutoPlay() {
        return movieLink.isAuto();
    }

    /**
     * Receives onPlayError when playback fails before the user has tapped the movie; set through
     * setPageEmbedVideoViewDownloadListener.
     */
    private PageEmbedVideoViewListener mPageEmbedVideoViewListener;

    private void showOfflineMessage() {
        final AlertDialog.Builder mDialog = new AlertDialog.Builder(getContext());
        mDialog.setMessage(AppInfo.getStringIdentifier("offline_msg"));
        mDialog.setPositiveButton(
                AppInfo.getStringIdentifier("util_ok"),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dial, int which) {
                        // OK stops playback and shows the pause mask again.
                        stop();
                        dial.dismiss();
                    }
                });
        AlertDialog dial = mDialog.create();
        dial.show();
    }

    private void showVideoPlayErrorMessage() {
        final AlertDialog.Builder mDialog = new AlertDialog.Builder(getContext());
        mDialog.setMessage(AppInfo.getStringIdentifier("util_viewer_alert_download_now_contents_not_use_message"));
        mDialog.setPositiveButton(
                AppInfo.getStringIdentifier("util_ok"),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dial, int which) {
                        // OK stops playback and shows the pause mask again.
                        stop();
                        dial.dismiss();
                    }
                });
        AlertDialog dial = mDialog.create();
        dial.show();
    }

    private class ProgressHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_PROGRESS:
                    // Each tick reads the live position, updates the bar and label, and posts the
                    // next tick after 1000 ms until cancelUpdateSeekBar or cancelAllPostMsg
                    // removes it.
                    int currentMillSeconds = mVideoView.getCurrentPosition();
                    updatePlayedTime(currentMillSeconds);
                    if (mVideoView != null) {
                        sendEmptyMessageDelayed(UPDATE_PROGRESS, DELAY_MILLSSECONDS);
                    } else {
                        removeMessages(UPDATE_PROGRESS);
                    }
                    break;

                case HIDE_CONTROLER:
                    hideControllerBar();
                    break;

                default:
                    break;
            }
        }
    }
}
