/*
 * Tests adding a book from the two web pages behind the shelf's add-a-book tabs. Each test opens
 * the shelf with the tutorial flag set and clicks a tab to reach BookRegisterTopActivity. It then
 * fetches the page that the WebView loaded from the book server, takes its first actibook: link,
 * and hands that link to the WebView's client as a tap would. The server's registration count for
 * sample1 is read before and compared after, so an accepted add adds exactly one registration and
 * a refused one adds none.
 */
package com.dalvivo.myapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.dalvivo.actibook.activity.viewer.RichViewerActivity;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.myapp.R;
import com.dalvivo.myapp.activity.bookshelf.BookShelfActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.BookServer;
import testhost.Host;

@RunWith(RobolectricTestRunner.class)
public class AddBookTest {

    @Before
    public void setUp() {
        // Resets the static models and starts the server before each test; firstBookLink fetches
        // its pages over HTTP from this server.
        Host.server();
    }

    /** The page's first book link, as the WebView would show it. */
    private static String firstBookLink(String pageUrl) throws Exception {
        // Reads the page over HTTP, since only its URL is known from the WebView; the "\\A"
        // delimiter makes Scanner return the whole stream as one token.
        try (InputStream in = new URL(pageUrl).openStream()) {
            Matcher m = Pattern.compile("href=\"(actibook:[^\"]+)\"").matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            assertTrue(m.find());
            // Attributes in HTML write & as &amp;, so it is unescaped to get the link the WebView
            // would pass on: a&amp;b becomes a&b.
            return m.group(1).replace("&amp;", "&");
        }
    }

    /** The shelf of a user who has seen the tutorial; a tab opens the add-a-book screen. */
    private static BookRegisterTopActivity openTab(int tab) {
        // Setting "message" marks the tutorial as seen, so the shelf stays open instead of
        // finishing into the tutorial.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("message", true).commit();
        BookShelfActivity shelf = Host.launch(BookShelfActivity.class, new Intent());
        shelf.findViewById(tab).performClick();
        // The tab starts the add-a-book screen; Host.next opens it and stops the shelf.
        return (BookRegisterTopActivity) Host.next(shelf);
    }

    @Test
    public void bookFromTheShopPageGoesOnTheShelfAndOpens() throws Exception {
        int counted = Host.server().registrations("sample1");
        BookRegisterTopActivity top = openTab(R.id.latestbook);
        WebView web = (WebView) top.findViewById(R.id.webview);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.shop_url), shadowOf(web).getLastLoadedUrl());

        String link = firstBookLink(shadowOf(web).getLastLoadedUrl());
        // A true result means the client handled the link itself instead of letting the WebView
        // load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        // Confirms the dialog that the link raised. The top screen then starts a receiver screen,
        // which in turn starts the registering screen.
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Activity receiver = Host.next(top);
        Activity register = Host.next(receiver);
        // Registration runs in the background and the registering screen finishes when it ends, so
        // the looper is run until then.
        Host.waitFor("the registration to end", register::isFinishing);
        assertEquals(counted + 1, Host.server().registrations("sample1"));
        HistoryBook shelved = HistoryBookModel.getInstance(top).getHistoryBookByBookId("sample1", 1);
        assertTrue(shelved.isInBookShelf());
        assertEquals(BookServer.baseUrl() + "books/book1/", shelved.getBookUrl());

        // Handing the registering screen's result back makes the receiver start the viewer.
        Host.returnTo(receiver, register);
        Activity viewer = Host.next(receiver);
        assertTrue(viewer instanceof RichViewerActivity);
    }

    @Test
    public void wrongPasswordFromTheIdPasswordPageIsRefused() throws Exception {
        int counted = Host.server().registrations("sample1");
        BookRegisterTopActivity top = openTab(R.id.idpass);
        WebView web = (WebView) top.findViewById(R.id.webview);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.idpass_regist_url_en), shadowOf(web).getLastLoadedUrl());
        // The swapped password makes the server refuse the book, so the app shows its alert,
        // nothing is shelved and the count stays the same.
        String link = firstBookLink(shadowOf(web).getLastLoadedUrl()).replace("pwd=pass1", "pwd=wrong");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        ShadowAlertDialog refusal = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        assertEquals(top.getString(R.string.outer_alert_book_alert_dialog_message), refusal.getMessage());
        assertNull(HistoryBookModel.getInstance(top).getHistoryBookByBookId("sample1", 1));
        assertEquals(counted, Host.server().registrations("sample1"));
    }
}
