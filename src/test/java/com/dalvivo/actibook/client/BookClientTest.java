package com.dalvivo.actibook.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.myapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.BookServer;
import testhost.Host;

@RunWith(RobolectricTestRunner.class)
public class BookClientTest {

    @Test
    public void contentCheckAnswersTheBookUrlOnlyForItsPassword() throws Exception {
        Host.server();
        Context app = RuntimeEnvironment.getApplication();
        int[] logins = {R.string.login_url_japan, R.string.login_url_taiwan, R.string.login_url_singapore, R.string.login_url_china};
        for (int login : logins) {
            assertEquals(BookServer.baseUrl() + "books/book1/",
                    BookClient.checkContentsResult("sample1", "pass1", "android", app.getString(login)));
        }
        assertEquals("0", BookClient.checkContentsResult("sample1", "pass2", "android", app.getString(R.string.login_url_japan)));
        assertTrue(app.getString(R.string.regist_book_url_japan).startsWith(BookServer.baseUrl()));
        assertTrue(app.getString(R.string.shop_url).startsWith(BookServer.baseUrl()));
        assertTrue(AppInfo.getString("token_url").startsWith(BookServer.baseUrl()));
    }
}
