package com.dalvivo.actibook.activity.viewer;

import static org.junit.Assert.assertEquals;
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

    static MotionEvent tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0);
    }

    static String text(BaseViewerActivity viewer, String id) {
        return ((TextView) viewer.findViewById(AppInfo.getIdIdentifier(id))).getText().toString();
    }

    @Test
    public void richViewerShowsTheFirstPageTurnsByTapAndZoomsByDoubleTap() {
        RichViewerActivity viewer = (RichViewerActivity) Host.next(Host.shelve("sample1", "pass1"));
        Host.waitFor("the first page", () -> viewer.mRichPage.getDrawable() != null && viewer.mState.isCommonBitmapDownloaded(1, 1));
        assertEquals("1", text(viewer, "CurrentPageNo"));
        assertEquals("4", text(viewer, "TotalPageNo"));

        float width = viewer.mState.mDisplayInfo.getWidthPixels();
        viewer.onSingleTapConfirmed(tap(width - 5, 200));
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(2, viewer.mState.getCurrentPageNo());
        assertEquals("2", text(viewer, "CurrentPageNo"));
        viewer.onSingleTapConfirmed(tap(5, 200));
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, viewer.mState.getCurrentPageNo());

        float scale = viewer.mRichPage.getCurrentScale();
        viewer.onDoubleTap(tap(width / 2, 200));
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(viewer.mRichPage.getCurrentScale() > scale);
    }
}
