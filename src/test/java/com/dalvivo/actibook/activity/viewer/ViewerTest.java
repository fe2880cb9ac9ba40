/*
 * Robolectric tests that open book sample1 with pass1 through Host and drive the viewer: turning
 * pages by tap, drag and fling, zooming by double tap, downloading the whole book into the cache,
 * and keeping a stopped download stopped across network changes. Helpers build touch events, read
 * view text, compare the shown page with a tile file and fake connectivity broadcasts. The main
 * looper is driven by hand, so each gesture is followed by idleMainLooper so that delayed work
 * runs before the assertions.
 */
package com.dalvivo.actibook.activity.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.dalvivo.actibook.global.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;


import testhost.Host;

/** Reading a book in the viewer, as the shelf opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest {

    /**
     * Down time and event time are both now, as for a single finished tap.
     */
    static MotionEvent tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0);
    }

    static String text(BaseViewerActivity viewer, String id) {
        return ((TextView) viewer.findViewById(AppInfo.getIdIdentifier(id))).getText().toString();
    }

    /** Whether the page's first zoom tile is drawn over the page's top-left quarter. */
    static boolean showsFirstTile(BaseViewerActivity viewer, String book, int page) {
        // The shown bitmap's pixels are compared from its origin, so it must be at least as large
        // as the tile, or getPixel throws.
        android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) viewer.mCurrentPageView.getDrawable()).getBitmap();
        android.graphics.Bitmap tile;
        try {
            byte[] jpeg = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/books", book, "3/g_" + page, "x1y1.jpg"));
            tile = android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        for (int y = 0; y < tile.getHeight(); y++) {
            for (int x = 0; x < tile.getWidth(); x++) {
                // Only the red channel is compared, allowing up to 40 levels of difference: 120
                // against 155 passes, 120 against 165 fails.
                if (Math.abs(android.graphics.Color.red(shown.getPixel(x, y)) - android.graphics.Color.red(tile.getPixel(x, y))) > 40) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void richViewerShowsTheFirstPageTurnsByTapAndDragAndZoomsByDoubleTap() {
        RichViewerActivity viewer = (RichViewerActivity) Host.next(Host.shelve("sample1", "pass1"));
        // The test goes on only once the page view has a drawable and isCommonBitmapDownloaded(1,
        // 1) holds.
        Host.waitFor("the first page", () -> viewer.mRichPage.getDrawable() != null && viewer.mState.isCommonBitmapDownloaded(1, 1));
        assertEquals("1", text(viewer, "CurrentPageNo"));
        assertEquals("4", text(viewer, "TotalPageNo"));

        float width = viewer.mState.mDisplayInfo.getWidthPixels();
        // A tap five pixels from the right edge turns forward; one at x = 5 turns back.
        viewer.onSingleTapConfirmed(tap(width - 5, 200));
        // Two seconds of main-looper time let the page change and its delayed work finish.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(2, viewer.mState.getCurrentPageNo());
        assertEquals("2", text(viewer, "CurrentPageNo"));
        viewer.onSingleTapConfirmed(tap(5, 200));
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, viewer.mState.getCurrentPageNo());
        // After turning back, page 1 must again show its first zoom tile.
        Host.waitFor("the first page's zoom tiles again", () -> showsFirstTile(viewer, "book1", 1));

        long t = SystemClock.uptimeMillis();
        // A drag from x 300 to 40 within 150 ms, 260 pixels leftward with a slight downward drift,
        // turns forward.
        viewer.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 200, 0));
        viewer.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 205, 0));
        viewer.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 205, 0));
        viewer.onTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 40, 205, 0));
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(2, viewer.mState.getCurrentPageNo());

        // The scale before the double tap is the baseline; the tap at mid-width must enlarge it.
        float scale = viewer.mRichPage.getCurrentScale();
        viewer.onDoubleTap(tap(width / 2, 200));
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(viewer.mRichPage.getCurrentScale() > scale);
    }

    @Test
    public void slideViewerTurnsPagesBySwipe() {
        // With is_rich written as false before the book opens, the book opens in
        // SlideViewerActivity, as the cast requires; commit writes synchronously.
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putBoolean("is_rich", false).commit();
        SlideViewerActivity viewer = (SlideViewerActivity) Host.next(Host.shelve("sample1", "pass1"));
        Host.waitFor("the first page", () -> viewer.mSlidePage.getDrawable() != null && viewer.mState.isCommonBitmapDownloaded(1, 1));
        long t = SystemClock.uptimeMillis();
        // A leftward fling at -3000 px/s turns forward; the rightward one at 3000 px/s turns back.
        viewer.onFling(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, 200, 0),
                MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 40, 205, 0), -3000, 0);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(2, viewer.mState.getCurrentPageNo());
        assertEquals("2", text(viewer, "CurrentPageNo"));
        viewer.onFling(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 200, 0),
                MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 280, 205, 0), 3000, 0);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, viewer.mState.getCurrentPageNo());
    }

    @Test
    public void wholeBookDownloadsIntoTheCacheWithItsProgressRecorded() {
        BaseViewerActivity viewer = (BaseViewerActivity) Host.next(Host.shelve("sample1", "pass1"));
        com.dalvivo.actibook.model.HistoryBookModel books = com.dalvivo.actibook.model.HistoryBookModel.getInstance(viewer);
        // Waits on the history record of sample1 reporting its download complete.
        Host.waitFor("the whole book", () -> books.getHistoryBookByBookId("sample1", 1).getIsDownloadCompleted());
        com.dalvivo.actibook.entity.HistoryBook book = books.getHistoryBookByBookId("sample1", 1);
        assertTrue(book.getDownloadedTotalFileCount() > 0);
        android.widget.ProgressBar progress = (android.widget.ProgressBar) viewer.findViewById(AppInfo.getIdIdentifier("downloadProgressBar"));
        assertEquals(100, progress.getProgress());
        com.dalvivo.actibook.util.Storage cache = viewer.mState.mStorage;
        // Each of the four pages must have its page image, thumbnail, x2y2 zoom tile and text in
        // the cache.
        for (int page = 1; page <= 4; page++) {
            assertTrue(new java.io.File(cache.getCachePagePath(page)).isFile());
            assertTrue(new java.io.File(cache.getCacheThumbnailPath(page)).isFile());
            assertTrue(new java.io.File(cache.getCacheZoomPagePath(page, "x2y2.jpg")).isFile());
            assertTrue(new java.io.File(cache.getCacheTextPath(page)).isFile());
        }
        assertTrue(com.dalvivo.actibook.util.FileCache.isExists(cache.getCacheSystemPath("bgm.mp3")));
    }

    @Test
    public void aDownloadStoppedOnLeavingStaysStoppedWhenTheNetworkComesBack() {
        BaseViewerActivity viewer = (BaseViewerActivity) Host.next(Host.shelve("sample1", "pass1"));
        // The static isDownloading flag is already set right after the viewer opens.
        assertTrue(com.dalvivo.actibook.service.CollectiveFileDownloader.isDownloading);
        // Leaving the viewer must stop the download for good, even after the network drops and
        // returns.
        viewer.onBackPressed();
        network(viewer, false);
        network(viewer, true);
        assertFalse(com.dalvivo.actibook.service.CollectiveFileDownloader.isDownloading);
    }

    /** Connects or disconnects the device's networks, which tells the app by broadcast. */
    private static void network(android.content.Context context, boolean up) {
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Mobile and Wi-Fi are set alike; Wi-Fi comes last, so it ends as the active network when
        // up, and there is none when down.
        for (int type : new int[] {android.net.ConnectivityManager.TYPE_MOBILE, android.net.ConnectivityManager.TYPE_WIFI}) {
            android.net.NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    up ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED, type, 0, up,
                    up ? android.net.NetworkInfo.State.CONNECTED : android.net.NetworkInfo.State.DISCONNECTED);
            org.robolectric.Shadows.shadowOf(connectivity).setNetworkInfo(type, info);
            org.robolectric.Shadows.shadowOf(connectivity).setActiveNetworkInfo(up ? info : null);
        }
        // The broadcast is sent after the shadow state is set, so receivers read the new state;
        // idling the main looper delivers it.
        context.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }
}
