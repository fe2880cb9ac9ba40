/*
 * Stores the viewer's spread display choice on the history book matching a book ID and CSID,
 * fetched through the shared HistoryBookModel. An unknown book leaves everything unchanged, and
 * the model is not closed after the call.
 */
package com.dalvivo.actibook.service;

import android.content.Context;

import com.dalvivo.actibook.activity.viewer.BaseViewerActivity;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.model.HistoryBookModel;

public class ViewConfigHelper implements BaseViewerActivity.ViewConfigListener
{
    private Context mContext;
    private HistoryBook mHistoryBook;
    private HistoryBookModel mHistoryBookModel;

    public ViewConfigHelper(Context context)
    {
        mContext = context;
    }

    @Override
    public void setViewSpreadConfig(String bookId, int bookCsid, boolean isSpread)
    {
        mHistoryBookModel = HistoryBookModel.getInstance(mContext);
        mHistoryBook = mHistoryBookModel.getHistoryBookByBookId(bookId, bookCsid);
        if (mHistoryBook == null)
        {
            return;
        }
        mHistoryBook.setSpread(isSpread);
        mHistoryBookModel.updateHistoryBook(mHistoryBook);
    }
}
