package com.dalvivo.actibook.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.myapp.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryBookModelTest {

    @Test
    public void bookRowIsListedOnItsGroupAndGoneAfterDelete() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        HistoryBookModel model = HistoryBookModel.getInstance(AppApplication.getInstance());
        HistoryBook book = new HistoryBook();
        book.setId("book1");
        book.setCsid(1);
        book.setTitle("First book");
        book.setBookGroupId(2);
        book.setIsInBookShelf(true);
        assertTrue(model.insertOrUpdateHistoryBook(book));

        assertEquals("First book", model.getHistoryBookByBookId("book1", 1).getTitle());
        assertEquals(1, model.getHistoryBooksInBookShelf(2).size());
        assertEquals(0, model.getHistoryBooksInBookShelf(1).size());

        assertTrue(model.deleteHistoryBook(model.getHistoryBookByBookId("book1", 1)));
        assertNull(model.getHistoryBookByBookId("book1", 1));
        model.close();
    }
}
