/*
 * Checks pen notes written over page 1. PaintActivity is opened from the viewer's personal menu,
 * strokes are drawn by sending touch events to its PenView, and btnRelease saves the note to the
 * page's pen file. After that, the viewer's getPenImage shows whether anything was drawn. Undo
 * removes the last stroke, delete all empties the note, and the big marker is saved with
 * see-through ink. The pen is only opened after the whole book has been downloaded.
 */
package com.dalvivo.actibook.viewer.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dalvivo.actibook.activity.viewer.RichViewerActivity;
import com.dalvivo.actibook.global.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;

import testhost.Host;

/** Pen notes: written over a page, saved, shown by the viewer; undo and delete all. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PenNoteTest {

    /**
     * Draws one stroke from fromX to toX: a touch down, two moves through the midpoint, then a
     * touch up. The y value goes from 150 to 170, so the line is slightly slanted.
     */
    private static void stroke(View pen, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 150, 0));
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 160, 0));
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, toX, 170, 0));
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 170, 0));
    }

    private static PaintActivity openPen(RichViewerActivity viewer) {
        viewer.findViewById(AppInfo.getIdIdentifier("PersonalButton")).performClick();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Finds the pen item by its text rather than by a fixed position, so the click still works
        // if the menu order changes.
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(viewer.getString(AppInfo.getStringIdentifier("viewer_alert_write_with_pen"))));
        PaintActivity paint = (PaintActivity) Host.next(viewer);
        // Waits until the page image under the pen has loaded, before any strokes are drawn.
        Host.waitFor("the page under the pen", () -> paint.mPageView.getDrawable() != null);
        return paint;
    }

    /**
     * Returns the first PenView among the children of Frame and fails the test if there is none.
     */
    private static PenView pen(PaintActivity paint) {
        ViewGroup frame = (ViewGroup) paint.findViewById(AppInfo.getIdIdentifier("Frame"));
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof PenView) {
                return (PenView) frame.getChildAt(i);
            }
        }
        throw new AssertionError("no pen view");
    }

    /**
     * Checks every second pixel in each direction, a quarter of the pixels in all, and reports
     * true at the first pixel with any alpha above 0.
     */
    private static boolean inked(Bitmap note) {
        for (int x = 0; x < note.getWidth(); x += 2) {
            for (int y = 0; y < note.getHeight(); y += 2) {
                if (Color.alpha(note.getPixel(x, y)) > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Opens the book and waits until the pen may be used. */
    private static RichViewerActivity downloadedBook() {
        RichViewerActivity viewer = (RichViewerActivity) Host.next(Host.shelve("sample1", "pass1"));
        // the pen waits for the whole book to be downloaded
        Host.waitFor("the whole book", () -> !com.dalvivo.actibook.service.CollectiveFileDownloader.isDownloading
                && com.dalvivo.actibook.model.HistoryBookModel.getInstance(viewer).getHistoryBookByBookId("sample1", 1).getIsDownloadCompleted());
        return viewer;
    }

    @Test
    public void strokeIsSavedShownOverThePageUndoneAndDeleted() {
        RichViewerActivity viewer = downloadedBook();
        // The pen file path for page 1, which must exist once the note is saved.
        String notePath = viewer.mState.mStorage.getCachePenPath(1);

        PaintActivity paint = openPen(viewer);
        PenView pen = pen(paint);
        stroke(pen, 40, 200);
        stroke(pen, 40, 200);
        // Each touch-up ends one stroke, so two strokes give two paths, and the undo below leaves
        // one.
        assertEquals(2, pen.getPathListSize());
        paint.findViewById(AppInfo.getIdIdentifier("btnUndo")).performClick();
        assertEquals(1, pen.getPathListSize());
        paint.findViewById(AppInfo.getIdIdentifier("btnRelease")).performClick();
        assertTrue(new File(notePath).isFile());
        Host.returnTo(viewer, paint);
        // Lets the viewer reload the saved note before getPenImage is checked for ink.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(inked(viewer.mState.getPenImage(1)));

        paint = openPen(viewer);
        paint.findViewById(AppInfo.getIdIdentifier("btnDeleteAll")).performClick();
        // Answers the confirmation for delete all with its negative button, after which the saved
        // note has to show no ink at all.
        Host.answer(DialogInterface.BUTTON_NEGATIVE);
        paint.findViewById(AppInfo.getIdIdentifier("btnRelease")).performClick();
        Host.returnTo(viewer, paint);
        assertFalse(inked(viewer.mState.getPenImage(1)));
    }

    @Test
    public void markerIsSavedAsSeeThroughAsItIsDrawn() {
        RichViewerActivity viewer = downloadedBook();
        PaintActivity paint = openPen(viewer);
        paint.findViewById(AppInfo.getIdIdentifier("StrokeMenu")).findViewWithTag("bigMarker").performClick();
        stroke(pen(paint), 40, 200);
        paint.findViewById(AppInfo.getIdIdentifier("btnRelease")).performClick();
        Host.returnTo(viewer, paint);
        Bitmap note = viewer.mState.getPenImage(1);
        // Unlike inked, this checks every pixel, because it looks for the highest alpha anywhere
        // on the note.
        int darkest = 0;
        for (int x = 0; x < note.getWidth(); x++) {
            for (int y = 0; y < note.getHeight(); y++) {
                darkest = Math.max(darkest, Color.alpha(note.getPixel(x, y)));
            }
        }
        // The darkest pixel must have an alpha of exactly 0x88 rather than full alpha. This shows
        // the marker ink stays see-through when saved, even where the stroke overlaps itself.
        assertEquals(0x88, darkest);
    }
}
