/*
 * Tests the shelf's list and history displays over two books put on the shelf through direct
 * links. setUp shelves sample1, waits just over a second, shelves sample2 and opens the shelf past
 * the tutorial. display opens the display-switch dialog and launches the item chosen in it. row
 * measures and lays out the ListView before taking a child, because a ListView creates its row
 * views during layout and getChildAt indexes those rows.
 */
package com.dalvivo.myapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivo.actibook.activity.viewer.RichViewerActivity;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.myapp.R;
import com.dalvivo.myapp.activity.bookshelf.BookShelfActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import testhost.Host;

/** The shelf's other displays: the book list and the reading history. */
@RunWith(RobolectricTestRunner.class)
public class BookListTest {
    private BookShelfActivity shelf;

    @Before
    public void setUp() {
        Host.shelve("sample1", "pass1");
        try {
            // Without this gap both books could share one date, and the newest-first history order
            // checked below would not be determined.
            Thread.sleep(1100); // the reading dates count seconds
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        Host.shelve("sample2", "pass2");
        // The "message" flag skips the tutorial, so the shelf stays open.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("message", true).commit();
        shelf = Host.launch(BookShelfActivity.class, new Intent());
    }

    /** The display switch of the shelf, and the display chosen in its dialog. */
    private android.app.Activity display(int item) {
        // In the display dialog, item 1 opens the book list and item 2 opens the history, as the
        // two tests use them.
        shelf.findViewById(R.id.displayconfig_button).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
        return Host.next(shelf);
    }

    private static View row(ListView list, int position) {
        // 320 x 470 is the screen size the tests lay views out at; without a layout pass the list
        // would have no row views to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
        return list.getChildAt(position);
    }

    @Test
    public void bookListShowsInfoDeletesOnLongPressAndOpensOnTap() {
        BookListActivity books = (BookListActivity) display(1);
        ListView list = (ListView) books.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View second = row(list, 1);
        // in the shelf's order: the book put on the shelf first comes second
        assertEquals("Sample Book", ((TextView) second.findViewById(R.id.book_title)).getText().toString());
        assertTrue(((TextView) second.findViewById(R.id.book_id)).getText().toString().contains("sample1"));

        // The details button opens a dialog whose save line starts with the save-in label.
        second.findViewById(R.id.bookdetails).performClick();
        TextView saved = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.booksave);
        assertTrue(saved.getText().toString().startsWith(books.getString(R.string.outer_alert_save_in)));
        ShadowDialog.getLatestDialog().dismiss();

        // A long press on row 1 (sample1) asks for deletion. Confirming it removes the book from
        // the adapter and from shelf group 0 in the model.
        list.getOnItemLongClickListener().onItemLongClick(list, second, 1, 1);
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, HistoryBookModel.getInstance(books).getHistoryBooksInBookShelf(0).size());

        // Opening the book may start the viewer at once or first show a dialog. The wait accepts
        // either, and a showing dialog is confirmed before the viewer intent is checked.
        shadowOf(list).performItemClick(0);
        Host.waitFor("the viewer", () -> shadowOf(books).peekNextStartedActivity() != null
                || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        if (shadowOf(books).peekNextStartedActivity() == null) {
            Host.answer(DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals(RichViewerActivity.class.getName(), shadowOf(books).getNextStartedActivity().getComponent().getClassName());
    }

    private static String title(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.history_book_title)).getText().toString();
    }

    @Test
    public void historyListsNewestFirstReversesReAddsAndForgets() {
        HistoryBookModel model = HistoryBookModel.getInstance(shelf);
        // sample1 is taken off the shelf but stays in the history, so the history still lists both
        // books and tapping sample1 later puts it back.
        com.dalvivo.actibook.entity.HistoryBook first = model.getHistoryBookByBookId("sample1", 1);
        model.deleteHistoryBookFromBookShelf(first, 0);

        HistoryBookListActivity history = (HistoryBookListActivity) display(2);
        ListView list = (ListView) history.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Newest first: sample2 was read last, so Second Book leads.
        assertEquals("Second Book", title(list, 0));
        // The sort button reverses the order; the list is looked up again before its rows are
        // read.
        history.findViewById(R.id.sortbutton_up).performClick();
        list = (ListView) history.findViewById(android.R.id.list);
        assertEquals("Sample Book", title(list, 0));

        shadowOf(list).performItemClick(0);
        // Two confirmations answer the dialogs raised by opening a book that is off the shelf,
        // after which sample1 is back on the shelf.
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.waitFor("the viewer", () -> shadowOf(history).peekNextStartedActivity() != null);
        assertTrue(model.getHistoryBookByBookId("sample1", 1).isInBookShelf());

        // After the reversal, row 1 is Second Book (sample2). Deleting it leaves one history row
        // and clears the book's history flag.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, ((ListView) history.findViewById(android.R.id.list)).getAdapter().getCount());
        assertTrue(!model.getHistoryBookByBookId("sample2", 1).isInHistoryList());
    }
}
