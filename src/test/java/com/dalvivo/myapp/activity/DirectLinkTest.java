/*
 * Tests following direct links. Host.shelve and Host.follow build a view intent on the app's
 * scheme, run the receiving and registering screens, and return the viewer intent. The first test
 * follows the same link twice and checks that the book is shelved and registered with the server
 * only once. The second shelves sample1 with csid 2, then follows a link that carries only the
 * book's URL and checks that the viewer receives sample1 with csid 2.
 */
package com.dalvivo.myapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalvivo.actibook.activity.viewer.RichViewerActivity;
import com.dalvivo.actibook.model.HistoryBookModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.BookServer;
import testhost.Host;

@RunWith(RobolectricTestRunner.class)
public class DirectLinkTest {

    @Test
    public void directLinkShelvesTheBookOnceAndOpensIt() throws Exception {
        int counted = Host.server().registrations("sample1");
        Intent viewer = Host.shelve("sample1", "pass1");
        assertEquals(RichViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("sample1", viewer.getStringExtra("book_id"));
        assertTrue(viewer.getStringExtra("book_url").endsWith("/books/book1/"));

        // Following the link a second time must add neither a second shelf entry nor a second
        // registration.
        Host.shelve("sample1", "pass1");
        HistoryBookModel books = HistoryBookModel.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(1, books.getHistoryBooksInBookShelf(0).size());
        assertEquals(counted + 1, Host.server().registrations("sample1"));
    }

    @Test
    public void linkByAddressOpensTheShelvedBookInItsRegion() {
        Host.follow("bid=sample1&pwd=pass1&csid=2");
        // a link by address carries the book's URL as the code points plus 2105, joined by "s"
        String address = (BookServer.baseUrl() + "books/book1/").chars().mapToObj(c -> String.valueOf(c + 2105))
                .collect(java.util.stream.Collectors.joining("s"));
        Intent viewer = Host.follow("urlprm=" + address);
        assertEquals("sample1", viewer.getStringExtra("book_id"));
        assertEquals(2, viewer.getIntExtra("book_csid", 0));
    }
}
