/*
 * Builds one embedded movie player for each kind-9 page link on the shown page or spread, and
 * keeps those players aligned with the page view's zoom and pan. init must run first;
 * showPageMovies then creates the players, and load decides for each one whether to resume,
 * autoplay or show a pause mask, based on the shared MediaState. When a file is missing after a
 * play error, a Timer polls for it and reloads the player. changePageMovieScale sizes the players
 * and their play icon, scrollPageMovie follows the page's translation, and hidePageMovie stops and
 * tears everything down, timers included.
 */
package com.dalvivo.actibook.viewer.movie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.dalvivo.actibook.Broadcast.NetBroadcastReceiver;
import com.dalvivo.actibook.activity.viewer.BaseViewerActivity;
import com.dalvivo.actibook.activity.viewer.ViewerState;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.bgm.util.BgmUtil;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.media.entity.MediaState;
import com.dalvivo.actibook.service.interfaces.PageEmbedVideoViewListener;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.DeviceUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class MovieAreasView extends AbsoluteLayout implements NetBroadcastReceiver.NetEventHandler {
    private final static String TAG = "MovieAreasView";
    /**
     * Links for the current book, taken from the application's map. This may be null, in which
     * case showPageMovies parses the link file instead.
     */
    private ArrayList<PageLink> mMoviesList;

    /**
     * load starts a movie only while this is false and then sets it, so one page display starts at
     * most one movie through load. showPageMovies (on an empty layout), hidePageMovie and onPause
     * clear it.
     */
    private boolean isPageMoviePlaying;

    private PageMovieView currentPlayingMovie;

    /**
     * Every player created since the last stopAllMovies. This list can hold players that are no
     * longer children, and it is what isAllVideoStop and backFromFullScreen search.
     */
    private ArrayList<PageMovieView> mVideoViewsLayoutList = new ArrayList<>();

    private BaseViewerActivity activity;
    private ViewerState viewerState;
    private AppApplication application;
    private MediaState mediaState;

    /**
     * The touch start point and the tap-or-swipe flag are shared by the touch listeners of every
     * player.
     */
    private PointF mStartPoint = new PointF();
    private boolean mIsChildEvent;

    /**
     * Holds every live poll timer, so that hidePageMovie can cancel them all at once.
     */
    private final ArrayList<Timer> mPollTimers = new ArrayList<>();

    public MovieAreasView(Context context) {
        super(context);
    }

    public MovieAreasView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public MovieAreasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Must run before showPageMovies. The sort works in place on the list held in the
     * application's map, using PageLink's own ordering.
     */
    public void init(BaseViewerActivity activity) {
        this.activity = activity;
        viewerState = activity.mState;
        application = (AppApplication) activity.getApplication();

        mMoviesList = application.getPageLinkListMap().get(viewerState.mBookId);
        if (mMoviesList != null) {
            Collections.sort(mMoviesList);
        }

        mediaState = application.getMediaState();
    }

    /**
     * Sets the link's book id and its storage path before building the player. The one-element
     * timer array gives the listener and its handlers a shared, replaceable reference to the
     * current poll timer.
     */
    private PageMovieView createVideoViewLayout(final PageLink movieLink) {
        final PageMovieView playerLayout = new PageMovieView(activity);
        final Timer[] pollTimer = new Timer[1];

        movieLink.setBookId(viewerState.mBookId);
        String path = viewerState.mStorage.getSDCardMoviePath(viewerState.mBookId, viewerState.mBookCsid, movieLink.getUrl());
        path = FileCache.replaceSystemFileName(path);
        movieLink.setPath(path);
        playerLayout.setBookUrl(viewerState.mBookUrl);
        playerLayout.setAuthorString(viewerState.mAuthorString);
        playerLayout.setMovieLink(movieLink);
        playerLayout.setMovieAreasView(this);
        playerLayout.setActivity(activity);
        playerLayout.setMediaState(mediaState);
        playerLayout.setApplication(application);
        // init runs only after every setter above, so the player starts with all of its
        // collaborators in place.
        playerLayout.init();

        mVideoViewsLayoutList.add(playerLayout);

        playerLayout.setOnTouchListener(new PageEmbedVideoViewTouchListener(playerLayout));

        playerLayout.setPageEmbedVideoViewDownloadListener(new PageEmbedVideoViewListener() {

            @Override
            public void onLoadingComplete() {
                // If the file is already on disk, the player is marked downloaded and loaded with
                // flag true. Otherwise the loading layout stays up.
                if (FileCache.isExists(movieLink.getPath())) {
                    playerLayout.setDownloaded(true);
                    load(playerLayout, movieLink, true);
                } else {
                    playerLayout.showLoadingLayout();
                }
            }

            @Override
            public void onPlayError() {
                playerLayout.showLoadingLayout();
                // Polls every 1000 ms, starting after 1000 ms, until the movie file exists; the
                // timer is cancelled on that reload, on a newer error, or when the movies are hidden.
                if (pollTimer[0] != null) {
                    pollTimer[0].cancel();
                    mPollTimers.remove(pollTimer[0]);
                }
                final Timer timer = new Timer();
                pollTimer[0] = timer;
                mPollTimers.add(timer);
                //利用Handler实现消息的传送
                final Handler handler = new Handler() {
                    @Override
                    public void dispatchMessage(Message msg) {
                        // Messages from a timer that a later error has replaced are ignored.
                        // Nulling the reference also drops any extra messages already queued from
                        // this timer.
                        if (msg.what == 1 && pollTimer[0] == timer) {
                            timer.cancel();
                            mPollTimers.remove(timer);
                            pollTimer[0] = null;
                            // Reloads only if the player is still a child, since hidePageMovie
                            // removes all views.
                            if (playerLayout.getParent() == MovieAreasView.this) {
                                load(playerLayout, movieLink, true);
                            }
                        }
                    }
                };

                MyTimerTask task = new MyTimerTask(handler, movieLink);
                timer.schedule(task, 1000, 1000);
            }
        });

        // Flag true lets load pick play or pause mask for the new player straight away.
        videoHandler(playerLayout, true);

        return playerLayout;
    }

    /**
     * Checks once per tick whether the movie file exists. While it does, the task sends message 1
     * on each tick until the handler cancels the timer.
     */
    private class MyTimerTask extends TimerTask {

        PageLink movieLink;
        Handler handler;

        public MyTimerTask(Handler handler, PageLink movieLink) {
            this.movieLink = movieLink;
            this.handler = handler;
        }

        @Override
        public void run() {
            if (FileCache.isExists(movieLink.getPath())) {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Re-runs load with flag false on every child, which assumes all children are PageMovieView.
     * With flag false, autoplay never happens, and a non-matching movie of media type 5 keeps its
     * current mask state.
     */
    public void initPlayer() {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final PageMovieView pageMovieView = (PageMovieView) getChildAt(i);
            videoHandler(pageMovieView, false);
        }
    }

    private void videoHandler(final PageMovieView playerLayout, boolean flag) {
        final PageLink movieLink = playerLayout.getMovieLink();
        load(playerLayout, movieLink, flag);
    }

    /**
     * The thumbnail is set first in every case. If the saved media page equals the link's page,
     * media type 5 resumes only the link matching the saved rectangle, while types 4 or 3 show the
     * mask. Example: saved page 3, type 5, link on page 3 with the same rectangle and nothing
     * playing, so it loads. On any other page, an auto link autoplays only under the conditions
     * below.
     */
    private void load(final PageMovieView pageMovieView, final PageLink movieLink, boolean flag) {
        pageMovieView.setVideoThumbnail(movieLink.getW(), movieLink.getH(), viewerState.mVideoThumDownloadManager, viewerState.mKey, viewerState.mIsDrm);
        if (mediaState.getPageNo() == movieLink.getPageNo()) {
            if (mediaState.getMediaType() == 5) {
                if (isEquals(movieLink, mediaState) && !isPageMoviePlaying) {
                    isPageMoviePlaying = true;
                    pageMovieView.showLoadingLayout();
                    BgmUtil.pause(activity);
                    pageMovieView.load();
                } else {
                    if (flag)
                        pageMovieView.displayPauseMaskLayout();
                }
            } else if (mediaState.getMediaType() == 4 || mediaState.getMediaType() == 3) {
                pageMovieView.displayPauseMaskLayout();
            }
        } else {
            if (movieLink.isAuto() && canAutoPlay() && !isPageMoviePlaying && (mediaState.getMediaType() == 0 || mediaState.getMediaType() == 5) && flag) {
                isPageMoviePlaying = true;
                pageMovieView.showLoadingLayout();
                BgmUtil.pause(activity);
                // Resets the shared media state to media type 5 at position 0 before the player
                // loads.
                mediaState.setState(2);
                mediaState.setCurrentPosition(0);
                mediaState.setMediaType(5);
                pageMovieView.load();
            } else {
                pageMovieView.displayPauseMaskLayout();
            }
        }
    }

    /**
     * Can Auto play pagelink video
     */
    private boolean canAutoPlay() {
        // Returns false while the activity's static video flag is set, a movie here has already
        // started, or page-link or link music is playing.
        return !BaseViewerActivity.mIsVideoPlay
                && !isPageMoviePlaying
                && !activity.isPagelinkOrLinkMusicPlaying();
    }

    /**
     * Keeps the overlay aligned during the scroll. Returning false leaves the gesture unconsumed.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        scrollPageMovie();
        return false;
    }

    /**
     * Builds players only when there are no children, so calls made while players are shown do
     * nothing; hidePageMovie must run first to rebuild. In single-page mode, saved type-5 state
     * from another page is reset before the links are matched.
     */
    public void showPageMovies(int pageno) {
        if (mMoviesList == null) {
            DebugUtil.w(TAG, "Sorry, moviesList is null, you can't see movies.");
            mMoviesList = activity.paserPageLinkFile();
            if (mMoviesList == null) {
                DebugUtil.e(TAG, "paser pagelinks.xml file failure.");
                return;
            }
            DebugUtil.i(TAG, "paser pagelinks.xml file success.");
        }

        if (getChildCount() <= 0) {
            isPageMoviePlaying = false;
            if (mediaState.getMediaType() == 5 &&
                    (viewerState.isPortrait() || !viewerState.mIsSpread)) {
                if (mediaState.getPageNo() != viewerState.getCurrentPageNo()) {
                    mediaState.reset();
                }
            }
            //only play movies in the current page
            for (PageLink movieLink : mMoviesList) {
                if (movieLink.getKind() == 9) {
                    // In landscape spread mode, links on either the left or the right page of the
                    // spread get players.
                    if (!viewerState.isPortrait() && viewerState.mIsSpread) {
                        if (movieLink.getPageNo() == viewerState.getSpreadLeftPageNo(pageno)) {
                            addView(createVideoViewLayout(movieLink));
                        }
                        if (movieLink.getPageNo() == viewerState.getSpreadRightPageNo(pageno)) {
                            addView(createVideoViewLayout(movieLink));
                        }
                    } else {
                        if (movieLink.getPageNo() == pageno) {
                            addView(createVideoViewLayout(movieLink));
                        }
                    }
                }
            }

            // Runs after the players are created, because their loads may have set
            // isPageMoviePlaying, which suppresses music.
            playBgmMusic(pageno);
        }
    }

    /**
     * Only acts when no movie started. For media types 4 or 3 in single-page mode, background
     * music is paused if the saved page differs from pageno; for any other type, the activity
     * plays book or page music.
     */
    private void playBgmMusic(int pageno) {
        if (!isPageMoviePlaying) {
            //check the current state of the book or page music
            if (mediaState.getMediaType() == 4 || mediaState.getMediaType() == 3) {
                if (viewerState.isPortrait() || !viewerState.mIsSpread) {
                    if (mediaState.getPageNo() != pageno) {
                        //如果已经跳转到另外的一页
                        BgmUtil.pause(getContext());
                    }
                }
            } else {
                activity.playBookOrPageMusic();
            }
        }
    }

    /**
     * Makes the overlay visible, recomputes player sizes, then re-applies the pan.
     */
    public void displayMovie(int pageNo, boolean isPushMenu) {
        setVisibility(View.VISIBLE);
        changePageMovieScale();
        scrollPageMovie();
    }

    public void displayMovie(int pageNo) {
        displayMovie(pageNo, false);
        displayMovie(pageNo - 1, false);
    }


    /**
     * The order matters here. Players are stopped while they are still children, because
     * stopAllMovies walks the children. Timers are cancelled so that none reloads a removed
     * player, and only then are the views dropped.
     */
    public void hidePageMovie() {
        setVisibility(View.GONE);
        isPageMoviePlaying = false;
        stopAllMovies();
        for (Timer pollTimer : mPollTimers) {
            pollTimer.cancel();
        }
        mPollTimers.clear();
        removeAllViews();
    }

    /**
     * Stops every child player and empties the created-player list.
     */
    public void stopAllMovies() {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final PageMovieView pageMovieView = (PageMovieView) getChildAt(i);
            pageMovieView.stop();
            clearVideoViewsLayoutLst();
        }
    }

    /**
     * Scrolls by the negated page translation, so that children placed in page coordinates follow
     * the pan. Example: a translateX of -200 gives scrollTo(200, …), which shifts the players 200
     * px left.
     */
    public void scrollPageMovie() {
        scrollTo((int) -viewerState.getCurrentView().getTranslateX(), (int) -viewerState.getCurrentView().getTranslateY());
    }

    public void changePageMovieScale() {
        int sdkVersion = DeviceUtil.getDeviceAndroidSDKVersion();
        // On SDK 8 to 13, movies are shown only at minimum scale. Otherwise hidePageMovie removes
        // them, and the loop below then has no children.
        if ((sdkVersion >= 8) && (sdkVersion < 14)) {
            if (!viewerState.isMinScale()) {
                hidePageMovie();
            } else {
                setVisibility(View.VISIBLE);
            }
        }

        final int childCount = getChildCount();
        // These are minimum sizes of 180 by 85 density-independent pixels, converted to pixels. At
        // 320 dpi they come to 360 by 170.
        float minWidth = 180 * (viewerState.mDisplayInfo.getDensityDpi() / 160f);
        float minHeight = 85 * (viewerState.mDisplayInfo.getDensityDpi() / 160f);

        // The play drawable is decoded only to read its size, which is used to scale the mask
        // icon.
        Bitmap bit = BitmapFactory.decodeResource(getResources(), AppInfo.getDrawableIdentifier("play"));
        float bitW = bit.getWidth();
        float bitH = bit.getHeight();
        for (int i = 0; i < childCount; i++) {
            PageMovieView playerLayout = (PageMovieView) getChildAt(i);
            PageLink movieLink = playerLayout.getMovieLink();
            float postScale = viewerState.mPageSize;
            float scale = viewerState.getCurrentScale();
            float bookScale = 1f;

            if (viewerState.isHasHDBook()) {
                bookScale = viewerState.getBookWf() / viewerState.mBook.getW();
            }

            // Link coordinates are multiplied by the HD book ratio and the page size and
            // truncated, then the current zoom is applied. Example: w 400, bookScale 1, pageSize
            // 0.5 and scale 2 give w 200 and a width of 400 px.
            float w = (int) (movieLink.getW() * bookScale * postScale);
            float h = (int) (movieLink.getH() * bookScale * postScale);

            float x = (int) (movieLink.getX() * bookScale * postScale);
            float y = (int) (movieLink.getY() * bookScale * postScale);

            LayoutParams lp = new LayoutParams((int) (w * scale), (int) (h * scale), (int) (x * scale), (int) (y * scale));
            ImageView markView = playerLayout.getPauseMaskView();
            Matrix matrix = new Matrix();
            float tempScale;
            float tempX;
            float tempY;
            // The icon is scaled to half the shorter side. Example: w 200, h 300 and scale 1 give
            // an icon width of 100, tempX 50 and tempY (300-100)/2 = 100.
            if (w <= h) {
                tempScale = (w * scale / 2) / bitW;
                matrix.postScale(tempScale, tempScale);
                tempX = (w * scale) / 4;
                tempY = (h * scale - (w * scale / 2)) / 2;
                matrix.postTranslate(tempX, tempY);
            } else {
                tempScale = (h * scale / 2) / bitH;
                matrix.postScale(tempScale, tempScale);
                tempX = (w * scale - (h * scale / 2)) / 2;
                tempY = (h * scale) / 4;
                matrix.postTranslate(tempX, tempY);
            }
            markView.setImageMatrix(matrix);

            // A player on the right page of a spread is shifted by one scaled page width.
            if (viewerState.isLandscape() && viewerState.mIsSpread) {
                if (movieLink.getPageNo() == viewerState.getSpreadRightPageNo(viewerState.getCurrentPageNo())) {
                    lp.x += (int) (viewerState.getBookWf() * postScale * scale);
                }
            }

            getChildAt(i).setLayoutParams(lp);

            // The controller bar is disabled and hidden when the scaled width or height is at or
            // below the minimum.
            if (((w * scale) <= minWidth) || ((h * scale) <= minHeight)) {
                playerLayout.setControllerBarDisable(true);
                playerLayout.forceHideControllerBar();
            } else {
                playerLayout.setControllerBarDisable(false);
            }
        }
        // Resets the scroll before re-applying the pan, so the old offset is not left on the new
        // layout.
        scrollTo(0, 0);
        scrollPageMovie();
    }

    public void clearVideoViewsLayoutLst() {
        mVideoViewsLayoutList.clear();
    }

    /**
     * Returns true for an empty list. Players with no video view count as stopped.
     */
    public boolean isAllVideoStop() {
        boolean isAllVideoStop = true;
        if (mVideoViewsLayoutList != null) {
            for (PageMovieView layout : mVideoViewsLayoutList) {
                PageEmbedVideoView videoView = layout.getVideoView();
                if (videoView != null) {
                    if (videoView.isPlaying()) {
                        isAllVideoStop = false;
                        break;
                    }
                }
            }
        }
        return isAllVideoStop;
    }

    /**
     * Saves the movie position only while the activity is not stopped.
     */
    public void onConfigurationChanged() {
        if (!activity.isStop()) {
            saveMoviePosition();
        }
    }

    /**
     * Copies position and state into the media state only when the media type is 5.
     */
    private void saveMoviePosition() {
        if (currentPlayingMovie != null) {
            MediaState mediaState = application.getMediaState();
            if (mediaState.getMediaType() == 5) {
                mediaState.setCurrentPosition(currentPlayingMovie.getCurrentPosition());
                DebugUtil.i(TAG, "Position : " + currentPlayingMovie.getCurrentPosition());
                mediaState.setState(currentPlayingMovie.getState());
            }
        }
    }

    /**
     * Reloads the remembered movie, if there is one.
     */
    public void onResume() {
        if (currentPlayingMovie != null) {
            currentPlayingMovie.load();
        }
    }

    /**
     * Searches the created-player list, not the children, and reloads every player whose link
     * equals the given one.
     */
    public void backFromFullScreen(PageLink movieLink) {
        for (PageMovieView layout : mVideoViewsLayoutList) {
            PageLink layoutMovieLink = layout.getMovieLink();

            if (layoutMovieLink.isEquals(movieLink)) {
                layout.load();
            }
        }
    }

    public void stop() {
        if (currentPlayingMovie != null) {
            currentPlayingMovie.stop();
        }
    }

    /**
     * Identifies the saved movie by book id, page and exact rectangle. The link's book id is set
     * in createVideoViewLayout.
     */
    private boolean isEquals(PageLink movieLink, MediaState mediaState) {
        return (StringUtil.isEquals(mediaState.getBookId(), movieLink.getBookId()))
                && (mediaState.getPageNo() == movieLink.getPageNo())
                && (mediaState.getX() == movieLink.getX())
                && (mediaState.getY() == movieLink.getY())
                && (mediaState.getW() == movieLink.getW())
                && (mediaState.getH() == movieLink.getH());
    }

    public boolean isPageMoviePlaying() {
        return isPageMoviePlaying;
    }

    public void setPageMoviePlaying(boolean isPageMoviePlaying) {
        this.isPageMoviePlaying = isPageMoviePlaying;
    }

    public void setCurrentPlayingMovie(PageMovieView currentPlayingMovie) {
        this.currentPlayingMovie = currentPlayingMovie;
    }

    public PageMovieView getCurrentPlayingMovie() {
        return currentPlayingMovie;
    }

    /**
     * Clears the flag so that a later load can start a movie. The player is paused rather than
     * stopped.
     */
    public void onPause() {
        isPageMoviePlaying = false;
        if (currentPlayingMovie != null) {
            currentPlayingMovie.pausePlayer();
            currentPlayingMovie.forceHideControllerBar();
        }
    }

    /**
     * Only forgets the reference; the player itself is not stopped.
     */
    public void reset() {
        currentPlayingMovie = null;
    }

    public void stopCurrentPlayingMovie() {
        if (currentPlayingMovie != null) {
            currentPlayingMovie.stop();
        }
    }

    /**
     * Passes network changes on to the current movie only.
     */
    @Override
    public void onNetChange() {
        if (currentPlayingMovie != null) {
            currentPlayingMovie.onNetChange();
        }
    }

    /**
     * Tells a tap on a player apart from a page swipe, and forwards every event except a tap to
     * the activity.
     */
    private class PageEmbedVideoViewTouchListener implements OnTouchListener {
        private PageMovieView mPlayerLayout;

        public PageEmbedVideoViewTouchListener(PageMovieView playerLayout) {
            mPlayerLayout = playerLayout;
        }

        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            final int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mStartPoint.set(event.getX(), event.getY());
                    mIsChildEvent = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float mvX = event.getX() - mStartPoint.x;
                    float mvY = event.getY() - mStartPoint.y;
                    float mvL = (float) Math.sqrt(mvX * mvX + mvY * mvY);
                    // A move becomes a swipe only when horizontal travel exceeds 100 px. Example:
                    // a move of (120, 10) gives a swipe.
                    if ((mvL > 30) && (Math.abs(mvX) > 100)) {
                        mIsChildEvent = false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // A tap goes to the player and is consumed here. After a swipe, control falls
                    // through to the forwarding below.
                    if (mIsChildEvent) {
                        mPlayerLayout.onSingleTapConfirmed();
                        mIsChildEvent = false;
                        return true;
                    }
                default:
                    break;
            }
            // Replaces the coordinates with raw screen coordinates before handing the event to the
            // activity, so the activity does not receive the child's local coordinates.
            event.setLocation(event.getRawX(), event.getRawY());
            activity.onTouchEvent(event);
            return true;
        }

    }

}
