/*
 * Robolectric tests of the rich viewer's buttons and menus for book sample1: thumbnails, contents,
 * search, links, help, bookmarks, settings and sharing. Each test opens a screen from a viewer
 * button, acts on it through Robolectric shadows, returns to the viewer with Host.returnTo and
 * checks the page the viewer then shows. A fresh viewer is opened before every test, and setUp
 * waits for the first page's common bitmap so page changes can be asserted.
 */
package com.dalvivo.actibook.activity.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivo.actibook.activity.BrowserActivity;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.viewer.index.IndexListActivity;
import com.dalvivo.actibook.viewer.index.ThumbnailListActivity;
import com.dalvivo.actibook.viewer.linklist.LinkListActivity;
import com.dalvivo.actibook.viewer.search.TextSearchActivity;
import com.dalvivo.myapp.activity.ManualActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import testhost.Host;

/** The viewer's menus and the screens they open, each returning to the page chosen there. */
@RunWith(RobolectricTestRunner.class)
public class ViewerToolsTest {
    private RichViewerActivity viewer;

    @Before
    public void setUp() {
        viewer = (RichViewerActivity) Host.next(Host.shelve("sample1", "pass1"));
        Host.waitFor("the first page", () -> viewer.mState.isCommonBitmapDownloaded(1, 1));
    }

    /**
     * Looks up a viewer view by its id resource name.
     */
    private View button(String id) {
        return viewer.findViewById(AppInfo.getIdIdentifier(id));
    }

    private static View row(AbsListView list, int position) {
        // Lists build their rows only when measured and laid out; 320 by 470 pixels gives them
        // room. getChildAt counts visible rows, which match adapter positions while the list is
        // unscrolled.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
        return list.getChildAt(position);
    }

    private void back(Activity screen) {
        // Idling after the return lets the viewer apply the chosen page before asserting.
        Host.returnTo(viewer, screen);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void thumbnailsAndContentsChooseThePageShown() {
        button("BookInfoButton").performClick();
        ThumbnailListActivity thumbnails = (ThumbnailListActivity) Host.next(viewer);
        GridView grid = (GridView) thumbnails.findViewById(AppInfo.getIdIdentifier("PhoneImageGrid"));
        assertEquals(4, grid.getAdapter().getCount());
        // Grid positions start at 0, so item 3 is the fourth thumbnail, page 4.
        shadowOf(grid).performItemClick(3);
        back(thumbnails);
        assertEquals(4, viewer.mState.getCurrentPageNo());

        button("BookInfoButton").performClick();
        thumbnails = (ThumbnailListActivity) Host.next(viewer);
        // After the contents button and the return, the next screen taken from the viewer is the
        // contents list.
        thumbnails.findViewById(AppInfo.getIdIdentifier("IndexButton")).performClick();
        back(thumbnails);
        IndexListActivity contents = (IndexListActivity) Host.next(viewer);
        ListView list = (ListView) contents.findViewById(AppInfo.getIdIdentifier("ListView"));
        // Row 1, "The dragon", leads to page 3.
        assertEquals("The dragon", ((TextView) row(list, 1)).getText().toString().trim());
        shadowOf(list).performItemClick(1);
        back(contents);
        assertEquals(3, viewer.mState.getCurrentPageNo());
    }

    @Test
    public void searchFindsAWordAndHighlightsItOnItsPage() {
        button("SearchButton").performClick();
        TextSearchActivity search = (TextSearchActivity) Host.next(viewer);
        TextView info = (TextView) search.findViewById(AppInfo.getIdIdentifier("text_search_info"));
        // Searching before a word is entered shows the no-word message.
        search.findViewById(AppInfo.getIdIdentifier("search")).performClick();
        assertEquals(search.getString(AppInfo.getStringIdentifier("viewer_textview_search_not_word_message")), info.getText().toString());

        ((EditText) search.findViewById(AppInfo.getIdIdentifier("SearchWord"))).setText("dragon");
        search.findViewById(AppInfo.getIdIdentifier("search")).performClick();
        ListView results = (ListView) search.findViewById(AppInfo.getIdIdentifier("ListView"));
        // The hit arrives later, so the test waits for the adapter to hold exactly one row.
        Host.waitFor("the search", () -> results.getAdapter() != null && results.getAdapter().getCount() == 1);
        assertTrue(((TextView) row(results, 0).findViewById(AppInfo.getIdIdentifier("text_txt"))).getText().toString().contains("dragon"));
        row(results, 0).performClick();
        back(search);
        // Choosing the hit opens its page, 3, and the highlight layer there gets children.
        assertEquals(3, viewer.mState.getCurrentPageNo());
        ViewGroup highlights = (ViewGroup) viewer.findViewById(AppInfo.getIdIdentifier("TextHightLights"));
        assertTrue(highlights.getChildCount() > 0);
    }

    @Test
    public void clearingASearchDropsTheHitsStillOnTheirWay() throws Exception {
        // the page texts are on the device, so the search does not wait for the network
        Host.waitFor("the whole book", () -> !com.dalvivo.actibook.service.CollectiveFileDownloader.isDownloading
                && com.dalvivo.actibook.model.HistoryBookModel.getInstance(viewer).getHistoryBookByBookId("sample1", 1).getIsDownloadCompleted());
        button("SearchButton").performClick();
        TextSearchActivity search = (TextSearchActivity) Host.next(viewer);
        ((EditText) search.findViewById(AppInfo.getIdIdentifier("SearchWord"))).setText("dragon");
        search.findViewById(AppInfo.getIdIdentifier("search")).performClick();
        // the hit has been found and waits for the screen when the user clears
        java.lang.reflect.Field handler = TextSearchActivity.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        for (long end = System.currentTimeMillis() + 60000; !((android.os.Handler) handler.get(search)).hasMessages(17); ) {
            assertTrue("timed out waiting for the hit", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        search.findViewById(AppInfo.getIdIdentifier("clear")).performClick();
        // Clearing comes first; idling then runs the queued message, which must add no row.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(0, ((ListView) search.findViewById(AppInfo.getIdIdentifier("ListView"))).getAdapter().getCount());
    }

    @Test
    public void linksJumpAndOpenTheBrowserFromTheListAndThePage() {
        button("LinkButton").performClick();
        LinkListActivity links = (LinkListActivity) Host.next(viewer);
        ListView list = links.getListView();
        // The book has three links; the first jumps to page 3.
        assertEquals(3, list.getAdapter().getCount());
        row(list, 0).performClick();
        back(links);
        assertEquals(3, viewer.mState.getCurrentPageNo());

        // The viewer is put back on page 1, with mDisplayId 0, so the later hot-area jump to page
        // 3 is visible.
        viewer.mState.mDisplayId = 0;
        viewer.setPage(1);
        button("LinkButton").performClick();
        links = (LinkListActivity) Host.next(viewer);
        row(links.getListView(), 1).performClick();
        // The second link asks first; answering yes starts the browser from the link list.
        Host.answer(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(BrowserActivity.class.getName(), shadowOf(links).getNextStartedActivity().getComponent().getClassName());

        ViewGroup hotAreas = (ViewGroup) viewer.findViewById(AppInfo.getIdIdentifier("PageLinks"));
        // Hot areas appear once the page's links are drawn; the first gets a down and an up at (5,
        // 5) inside it.
        Host.waitFor("the page's hot areas", () -> hotAreas.getChildCount() == 3);
        long t = android.os.SystemClock.uptimeMillis();
        hotAreas.getChildAt(0).dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        hotAreas.getChildAt(0).dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        Activity hotArea = Host.next(viewer);
        // The activity the hot area starts is already finishing, and the viewer then shows page 3.
        assertTrue(hotArea.isFinishing());
        back(hotArea);
        assertEquals(3, viewer.mState.getCurrentPageNo());
    }

    @Test
    public void helpOpensTheManual() {
        button("OtherButton").performClick();
        // Help starts the manual screen.
        assertEquals(ManualActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }

    /** Chooses an item of the dialog that the personal button opens. */
    private void personal(String item) {
        button("PersonalButton").performClick();
        // The item is clicked by its position among the dialog's items, found from its string
        // resource.
        shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog())
                .clickOnItem(java.util.Arrays.asList(shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog()).getItems())
                        .indexOf(viewer.getString(AppInfo.getStringIdentifier(item))));
    }

    @Test
    public void bookmarkIsAddedListedJumpedToAndDeleted() {
        // Page 2 with mDisplayId 1 is the page bookmarked.
        viewer.mState.mDisplayId = 1;
        viewer.setPage(2);
        personal("util_viewer_alertandlable_add_bookmark");
        Activity bookmarks = Host.next(viewer);
        // Adding from the bookmark screen lists exactly one bookmark.
        bookmarks.findViewById(AppInfo.getIdIdentifier("TransitionToAddBookmarkButton")).performClick();
        ListView list = (ListView) bookmarks.findViewById(AppInfo.getIdIdentifier("ListView"));
        assertEquals(1, list.getAdapter().getCount());
        // The viewer moves to page 1 first so that the jump back to 2 is visible.
        viewer.mState.mDisplayId = 0;
        viewer.setPage(1);
        row(list, 0).performClick();
        back(bookmarks);
        assertEquals(2, viewer.mState.getCurrentPageNo());
        assertTrue(viewer.mState.isBookmarked());

        // The second add opens the same screen with the bookmark already listed.
        personal("util_viewer_alertandlable_add_bookmark");
        bookmarks = Host.next(viewer);
        list = (ListView) bookmarks.findViewById(AppInfo.getIdIdentifier("ListView"));
        // Deleting from the row's button removes the bookmark from BookmarkModel for sample1 at
        // once.
        row(list, 0).findViewById(AppInfo.getIdIdentifier("bookmark_delete_button")).performClick();
        assertEquals(0, com.dalvivo.actibook.model.BookmarkModel.getInstance(viewer).getBookmarks("sample1", 1).size());
    }

    @Test
    public void viewerSettingsReopenTheBookWithThem() {
        button("configButton").performClick();
        android.app.Dialog settings = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Toggling the rich-text check box starts SlideViewerActivity for the same book.
        settings.findViewById(AppInfo.getIdIdentifier("chkRichText")).performClick();
        android.content.Intent reopened = shadowOf(viewer).getNextStartedActivity();
        assertEquals(SlideViewerActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals("sample1", reopened.getStringExtra("book_id"));
    }

    @Test
    public void shareOffersTheBookShareUrl() {
        // Registers a handler for text/plain ACTION_SEND with the package manager before sharing.
        android.content.pm.ResolveInfo mail = new android.content.pm.ResolveInfo();
        mail.activityInfo = new android.content.pm.ActivityInfo();
        mail.activityInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "Send";
        shadowOf(viewer.getPackageManager()).addResolveInfoForIntent(
                new android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain"), mail);
        personal("viewer_alert_share_other");
        android.content.Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        // The shared text is the book's URL on the test server, under books/book1/.
        assertEquals(Host.server().baseUrl() + "books/book1/", send.getStringExtra(android.content.Intent.EXTRA_TEXT));
    }
}
