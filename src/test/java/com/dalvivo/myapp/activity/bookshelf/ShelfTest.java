/*
 * Tests the shelf's grid of book covers: turning groups by swipe, searching, opening a cover, and
 * edit mode's move, delete and drag. setUp shelves sample1 then sample2 and opens the shelf past
 * the tutorial. The book cells are the DraggableRelativeLayout children of the grid, collected
 * afresh on every call so each call sees the grid as it is at that moment. Cover images are
 * awaited with Host.waitFor, since they arrive only as the looper runs. NATIVE graphics mode lets
 * seen compare real drawn pixels.
 */
package com.dalvivo.myapp.activity.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivo.actibook.activity.viewer.RichViewerActivity;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.myapp.R;
import com.dalvivo.myapp.activity.BookGroupListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import testhost.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShelfTest {
    private BookShelfActivity shelf;

    @Before
    public void setUp() {
        Host.shelve("sample1", "pass1");
        Host.shelve("sample2", "pass2");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("message", true).commit();
        shelf = Host.launch(BookShelfActivity.class, new Intent());
    }

    private ViewGroup grid() {
        return (ViewGroup) shelf.findViewById(R.id.book_shelf_grid);
    }

    /** The shelf's book cells, in their order. */
    private java.util.List<DraggableRelativeLayout> books() {
        // Other children of the grid are skipped, so indexes count only book cells.
        java.util.List<DraggableRelativeLayout> books = new java.util.ArrayList<>();
        for (int i = 0; i < grid().getChildCount(); i++) {
            if (grid().getChildAt(i) instanceof DraggableRelativeLayout) {
                books.add((DraggableRelativeLayout) grid().getChildAt(i));
            }
        }
        return books;
    }

    /** Lays the shelf out on the tests' 320 x 470 screen. */
    private View layOut() {
        // Lays out the whole window so views get sizes and positions; seen and the drag test need
        // both.
        View root = shelf.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 470);
        return root;
    }

    /** Whether the screen, drawn as the user sees it, shows the view at its middle. */
    private boolean seen(View view) {
        // Compares the pixel at the view's centre on the full screen with the same pixel of the
        // view drawn alone, so the two differ when something else is drawn over that point. Only
        // the centre is checked. A view with zero width or height makes createBitmap throw, and a
        // centre outside 320 x 470 makes getPixel throw.
        View root = layOut();
        Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        Bitmap alone = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(alone));
        int[] at = new int[2];
        // Window coordinates match the screen bitmap's coordinates because the decor view was laid
        // out at 0,0.
        view.getLocationInWindow(at);
        return screen.getPixel(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2) == alone.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    private ImageView cover(int index) {
        // The cover image sits at a fixed child index inside each cell.
        return (ImageView) books().get(index).getChildAt(DraggableRelativeLayout.CHILD_INDEX_BOOK_IMAGE);
    }

    /** Types the word in the shelf's search field and presses done. */
    private void search(String word) {
        EditText search = (EditText) shelf.findViewById(R.id.search_in_bookshelf);
        search.setText(word);
        // Pressing done runs the field's editor action, which is what applies the search.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static void swipe(View view, float fromX, float toX) {
        // Sends a down, a move halfway and an up, 20 ms apart, with y drifting from 300 to 304
        // only, so the gesture is almost purely horizontal; from 400 to 100 is a right-to-left
        // swipe of 300 px.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 302, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 304, 0));
    }

    @Test
    public void shelfShowsItsCoversTurnsGroupsAndSearches() {
        assertEquals(shelf.getString(R.string.util_outer_label_bookshelfname1), ((TextView) shelf.findViewById(R.id.textView1)).getText());
        // Covers load after the shelf opens, so the test waits for both drawables before checking
        // that they are seen.
        Host.waitFor("both books' covers", () -> books().size() == 2 && cover(0).getDrawable() != null && cover(1).getDrawable() != null);
        assertTrue(seen(cover(0)) && seen(cover(1)));

        // A right-to-left swipe turns to the second group, which is empty. The opposite swipe
        // turns back, and its books appear only after the looper runs, hence the wait.
        swipe(shelf.findViewById(R.id.bookshelf_scroll_view), 400, 100);
        assertEquals(shelf.getString(R.string.util_outer_label_bookshelfname2), ((TextView) shelf.findViewById(R.id.textView1)).getText());
        assertEquals(0, books().size());
        swipe(shelf.findViewById(R.id.bookshelf_scroll_view), 100, 400);
        Host.waitFor("the first group again", () -> books().size() == 2);

        // "Second" matches one book. A word that fits nothing empties the grid and shows the
        // no-match dialog.
        search("Second");
        assertEquals(1, books().size());
        search("nothing like it");
        assertEquals(0, books().size());
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(shelf.getString(R.string.util_outer_alert_no_books_fit_search_condition), message.getText().toString());
    }

    @Test
    public void coverOpensTheBookInTheViewer() {
        Host.waitFor("the covers", () -> cover(0).getDrawable() != null);
        cover(0).performClick();
        // The viewer may start only after the looper runs, so the test peeks until the intent
        // exists and then consumes it.
        Host.waitFor("the viewer", () -> shadowOf(shelf).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(shelf).getNextStartedActivity();
        assertEquals(RichViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // the book put on the shelf last comes first
        assertEquals("sample2", viewer.getStringExtra("book_id"));
    }

    @Test
    public void editModeMovesTwoBooksToAnotherGroupAndDeletesOne() {
        HistoryBookModel model = HistoryBookModel.getInstance(shelf);
        // In edit mode a cover tap selects its book instead of opening it; both books are selected
        // here.
        shelf.findViewById(R.id.editmode).performClick();
        cover(0).performClick();
        cover(1).performClick();
        View editBar = shelf.findViewById(R.id.editmodetoolbar);
        editBar.findViewById(R.id.move).performClick();
        BookGroupListActivity groups = (BookGroupListActivity) Host.next(shelf);
        ListView list = (ListView) groups.findViewById(android.R.id.list);
        // Item 2 of the group list picks shelf group 2. Returning the result to the shelf moves
        // both books there and leaves group 0 empty.
        shadowOf(list).performItemClick(2);
        Host.returnTo(shelf, groups);
        assertEquals(0, model.getHistoryBooksInBookShelf(0).size());
        assertEquals(2, model.getHistoryBooksInBookShelf(2).size());

        // Two left turns bring the shelf to group 2, where both books now are, and edit mode is
        // switched on for it.
        shelf.turnLeftBookShelf();
        shelf.turnLeftBookShelf();
        shelf.findViewById(R.id.editmode).performClick();
        cover(0).performClick();
        shelf.findViewById(R.id.editmodetoolbar).findViewById(R.id.delete).performClick();
        // Confirming the deletion removes the selected book from the grid and from group 2.
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, books().size());
        assertEquals(1, model.getHistoryBooksInBookShelf(2).size());
    }

    @Test
    public void dragInEditModeReordersTheShelf() {
        HistoryBookModel model = HistoryBookModel.getInstance(shelf);
        // The id of group 0's first book is kept so the test can show later that a different book
        // leads.
        String first = model.getHistoryBooksInBookShelf(0).get(0).getId();
        shelf.findViewById(R.id.editmode).performClick();
        layOut();
        android.graphics.Rect target = new android.graphics.Rect();
        books().get(1).getHitRect(target);
        // The drop point is the second cell's hit-rect centre, moved down by twice the
        // sub-toolbar's height; a 40 px toolbar, for example, adds 80 px.
        int toolbar = shelf.findViewById(R.id.sub_tool).getHeight();
        long t = SystemClock.uptimeMillis();
        ImageView cover = cover(0);
        cover.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Down at (10, 10) in the cover, a move 300 ms later to the drop point, and an up 100 ms
        // after that.
        cover.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, target.centerX(), target.centerY() + 2 * toolbar, 0));
        cover.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, target.centerX(), target.centerY() + 2 * toolbar, 0));
        // Runs the main looper over two seconds of its clock, so work posted or delayed by the
        // drop runs before the order is read.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // Only a change of the leading book is checked, not the whole new order.
        assertTrue(!first.equals(model.getHistoryBooksInBookShelf(0).get(0).getId()));
    }
}
