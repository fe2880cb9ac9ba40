/*
 * Checks the two ways a book shows movies. A page movie (page 3) opens a separate player activity,
 * and back returns to the same page. A movie embedded in page 4 plays in place, goes full screen,
 * and comes back keeping its position. setUp picks a device listed as having internal storage,
 * makes the shadow players able to play media, opens the book, and waits for the whole book to
 * download, so every movie file is in the cache.
 */
package com.dalvivo.actibook.viewer.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.dalvivo.actibook.activity.VideoPlayerActivity;
import com.dalvivo.actibook.activity.viewer.RichViewerActivity;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.service.CollectiveFileDownloader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import testhost.Host;

/** Page movies and movies embedded in a page. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private RichViewerActivity viewer;

    @Before
    public void setUp() {
        // a device with internal storage for movies, which plays the book's media
        ShadowBuild.setDevice(org.robolectric.RuntimeEnvironment.getApplication().getResources()
                .getStringArray(AppInfo.getIdentifier("get_internal_sd_device_name", "array"))[0]);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        viewer = (RichViewerActivity) Host.next(Host.shelve("sample1", "pass1"));
        // Checks both the downloader flag and the book's saved history, so the wait only ends once
        // the download is finished and recorded.
        Host.waitFor("the whole book", () -> !CollectiveFileDownloader.isDownloading
                && HistoryBookModel.getInstance(viewer).getHistoryBookByBookId("sample1", 1).getIsDownloadCompleted());
    }

    /**
     * Uses the same single tap at (315, 200) as the other tests to turn one page forward, then
     * lets the delayed work of the turn run.
     */
    private void turnToNextPage() {
        long t = SystemClock.uptimeMillis();
        viewer.onSingleTapConfirmed(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 315, 200, 0));
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void pageMovieOpensThePlayerAndBackReturnsToThePage() {
        // Two turns from page 1 reach page 3, the page with a movie of its own.
        turnToNextPage();
        turnToNextPage();
        assertEquals(3, viewer.mState.getCurrentPageNo());
        // Reaching page 3 makes the viewer start the player activity by itself; Host.next returns
        // that activity.
        VideoPlayerActivity player = (VideoPlayerActivity) Host.next(viewer);
        PageEmbedVideoView video = (PageEmbedVideoView) player.findViewById(AppInfo.getIdIdentifier("video"));
        // The player plays the cached copy, which is named movie3.dat under the system folder
        // rather than movie3.mp4.
        assertTrue(shadowOf(video).getVideoPath().endsWith("movie3.dat"));
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        player.onBackPressed();
        Host.returnTo(viewer, player);
        assertEquals(3, viewer.mState.getCurrentPageNo());
    }

    @Test
    public void embeddedMoviePlaysInPlaceAndGoesFullScreenAndBackKeepingItsPosition() {
        viewer.findViewById(AppInfo.getIdIdentifier("BookInfoButton")).performClick();
        com.dalvivo.actibook.viewer.index.ThumbnailListActivity thumbnails = (com.dalvivo.actibook.viewer.index.ThumbnailListActivity) Host.next(viewer);
        // Clicking item index 3 in the thumbnail grid chooses the fourth thumbnail, which opens
        // page 4.
        shadowOf((android.widget.GridView) thumbnails.findViewById(AppInfo.getIdIdentifier("PhoneImageGrid"))).performItemClick(3);
        Host.returnTo(viewer, thumbnails);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(4, viewer.mState.getCurrentPageNo());
        MovieAreasView movies = (MovieAreasView) viewer.findViewById(AppInfo.getIdIdentifier("VideoViews"));
        // The page's embedded movies are added as child views after the page is shown, so the test
        // waits for the single movie area to appear.
        Host.waitFor("the embedded movie", () -> movies.getChildCount() == 1);
        PageMovieView movie = (PageMovieView) movies.getChildAt(0);
        movie.findViewById(AppInfo.getIdIdentifier("startButton")).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        PageEmbedVideoView video = movie.getVideoView();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Seeks to 400 ms, giving the movie a position for the full-screen player to carry over.
        video.seekTo(400);

        movie.findViewById(AppInfo.getIdIdentifier("fullScreenButton")).performClick();
        FullScreenVideoViewActivity full = (FullScreenVideoViewActivity) Host.next(viewer);
        PageMovieView fullMovie = (PageMovieView) full.findViewById(AppInfo.getIdIdentifier("full_screen_video_view"));
        // the device has the movie ready
        shadowOf(fullMovie.getVideoView()).getOnPreparedListener().onPrepared(new android.media.MediaPlayer());
        ShadowLooper.idleMainLooper();
        // The full-screen player must resume from the same 400 ms.
        assertEquals(400, fullMovie.getVideoView().getCurrentPosition());
        full.onBackPressed();
        Host.returnTo(viewer, full);
        // After going back, the position is kept in the application's shared media state, where
        // the page can read it again.
        assertEquals(400, ((com.dalvivo.actibook.application.AppApplication) viewer.getApplication()).getMediaState().getCurrentPosition());
    }
}
