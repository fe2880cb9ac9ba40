/*
 * Checks that the viewer writes the reading log each book asks for, in one of two ways. Books with
 * a map log get an access key in the heatmap_sp preferences, their records go into a stream file
 * on external storage, and closing the viewer ends its log timer thread. A book without a map log
 * instead sends page views to Firebase Analytics, which is seen through the log captured by
 * ShadowLog. Every test first opens a book and turns one page through openAndTurnAPage.
 */
package com.dalvivo.actibook.maplog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.dalvivo.actibook.activity.viewer.RichViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import testhost.Host;

/** The reading logs a book asks for: the map log (HL) or analytics (GA). */
@RunWith(RobolectricTestRunner.class)
public class ReadingLogTest {

    /**
     * Waits until the first page's image is drawn before tapping, so the tap turns from page 1 to
     * page 2 and a turn record can be written.
     */
    private static RichViewerActivity openAndTurnAPage(String bookId, String password) {
        RichViewerActivity viewer = (RichViewerActivity) Host.next(Host.shelve(bookId, password));
        Host.waitFor("the first page", () -> viewer.mCurrentPageView != null && viewer.mCurrentPageView.getDrawable() != null);
        long t = SystemClock.uptimeMillis();
        viewer.onSingleTapConfirmed(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 315, 200, 0));
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        return viewer;
    }

    @Test
    public void mapLogRecordsOpeningAndTurningAndSubmitsThemToTheStream() throws Exception {
        RichViewerActivity viewer = openAndTurnAPage("sample1", "pass1");
        // Opening the book must have stored a non-empty access key; the default "" makes a missing
        // key fail the check.
        assertFalse(viewer.getSharedPreferences("heatmap_sp", Context.MODE_PRIVATE).getString("accessKey", "").isEmpty());
        File stream = new File(Environment.getExternalStorageDirectory(), "KinesisTemp/streams/prod-log-kinesis");
        // A turn record has the text ",ac=tp,pn=2," in it, so this waits for a line logging the
        // turn to page 2. The isFile check comes first so that lines is never asked to read a file
        // that does not exist yet.
        Host.waitFor("the submitted turn to page 2", () -> stream.isFile() && lines(stream).stream().anyMatch(r -> r.contains(",ac=tp,pn=2,")));
        // The first line in the stream has to be about this book, so it must carry the book id.
        assertTrue(lines(stream).get(0).contains("sample1"));
    }

    @Test
    public void closingTheViewerEndsItsLogTimer() {
        RichViewerActivity viewer = openAndTurnAPage("sample1", "pass1");
        // Counts timer threads before closing, since other timers may already be running; the test
        // only expects exactly one of them to end.
        int open = logTimers();
        viewer.onBackPressed();
        Host.close(viewer);
        Host.waitFor("the viewer's log timer to end", () -> logTimers() == open - 1);
    }

    /**
     * Threads started by java.util.Timer without a name get names beginning with "Timer-", so
     * counting those gives the number of live timers.
     */
    private static int logTimers() {
        return (int) Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /**
     * Wraps IOException in an unchecked exception, so this method can be called inside the lambdas
     * passed to Host.waitFor.
     */
    private static List<String> lines(File file) {
        try {
            return Files.readAllLines(file.toPath());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void analyticsLogsPageViewsWhenTheBookHasNoMapLog() {
        openAndTurnAPage("sample2", "pass2");
        // The message must contain "_page2", which shows that the turn to page 2 was logged as a
        // page view under the FirebaseAnalytics tag.
        Host.waitFor("the page view", () -> ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(e -> e.msg.contains("_page2")));
    }
}
