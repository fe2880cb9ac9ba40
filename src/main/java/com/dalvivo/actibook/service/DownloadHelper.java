/*
 * Saves download progress reported by the viewer onto the matching history book record. Each
 * method fetches the shared HistoryBookModel and loads the record by book ID and CSID. The writing
 * methods then change one field and save it through updateHistoryBook. Nothing is written when no
 * record matches. saveDownloadFileCount and saveDownloadFileTotalCount close the model in finally
 * and clear the field, and onDownloadCompleted does the same only after a record was found, so the
 * next call fetches an instance again through getInstance.
 */
package com.dalvivo.actibook.service;

import android.content.Context;

import com.dalvivo.actibook.activity.viewer.BaseViewerActivity;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.model.HistoryBookModel;

public class DownloadHelper implements BaseViewerActivity.DownloadProcessListener
{
    private Context mContext;
    /**
     * Overwritten by every lookup, so it carries no state between calls.
     */
    private HistoryBook mHistoryBook;
    private HistoryBookModel mHistoryBookModel;

    /**
     * Leaves mContext null until setContext supplies one; every lookup passes mContext to
     * getInstance.
     */
    public DownloadHelper()
    {
    }

    public DownloadHelper(Context context)
    {
        mContext = context;
    }


    /**
     * ダウンロード済みファイル数を保存
     *
     * @param bookId   ブックID
     * @param bookCsid ブックCSID
     * @param count    ダウンロード数
     */
    @Override
    public void saveDownloadFileCount(String bookId, int bookCsid, int count)
    {
        mHistoryBookModel = HistoryBookModel.getInstance(mContext);
        mHistoryBook = mHistoryBookModel.getHistoryBookByBookId(bookId, bookCsid);
        try
        {
            if (mHistoryBook != null)
            {
                // The count is stored as text, which getDownloadFileCount parses back to an int.
                mHistoryBook.setDownloadedFileCount(String.valueOf(count));
                mHistoryBookModel.updateHistoryBook(mHistoryBook);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (mHistoryBookModel != null)
            {
                mHistoryBookModel.close();
                mHistoryBookModel = null;
            }
        }
    }


    /**
     * ダウンロード完了を適用
     *
     * @param bookId   ブックID
     * @param bookCsid ブックCSID
     */
    @Override
    public void onDownloadCompleted(String bookId, int bookCsid)
    {
        mHistoryBookModel = HistoryBookModel.getInstance(mContext);
        mHistoryBook = mHistoryBookModel.getHistoryBookByBookId(bookId, bookCsid);
        if (mHistoryBook != null)
        {
            // Only the completion flag changes; counts saved by the other methods stay as they
            // are.
            mHistoryBook.setDownloadCompleted(true);
            try
            {
                mHistoryBookModel.updateHistoryBook(mHistoryBook);
            } catch (Exception e)
            {
                e.printStackTrace();
            } finally
            {
                if (mHistoryBookModel != null)
                {
                    mHistoryBookModel.close();
                    mHistoryBookModel = null;
                }
            }
        }
    }

    /**
     * Contextを設定する
     */
    @Override
    public void setContext(Context context)
    {
        mContext = context;
    }

    /**
     * 総ファイル数を保存
     *
     * @param bookId   ブックID
     * @param bookCsid ブックCSID
     * @param count    総ダウンロード数
     */
    @Override
    public void saveDownloadFileTotalCount(String bookId, int bookCsid, int count)
    {
        mHistoryBookModel = HistoryBookModel.getInstance(mContext);
        mHistoryBook = mHistoryBookModel.getHistoryBookByBookId(bookId, bookCsid);
        try
        {
            if (mHistoryBook != null)
            {
                mHistoryBook.setDownloadedTotalFileCount(count);
                mHistoryBookModel.updateHistoryBook(mHistoryBook);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (mHistoryBookModel != null)
            {
                mHistoryBookModel.close();
                mHistoryBookModel = null;
            }
        }
    }

    /**
     * ダウンロード済みファイル数を取得
     *
     * @param bookId   ブックID
     * @param bookCsid ブックCSID
     * @return ダウンロード数
     */
    @Override
    public int getDownloadFileCount(String bookId, int bookCsid)
    {
        mHistoryBookModel = HistoryBookModel.getInstance(mContext);
        mHistoryBook = mHistoryBookModel.getHistoryBookByBookId(bookId, bookCsid);
        String currentCount = mHistoryBook.getDownloadedFileCount();
        // A null or empty stored count reads as 0, e.g. "" gives 0 and "12" gives 12.
        if (currentCount == null || currentCount.equals(""))
        {
            currentCount = "0";
        }
        int downloadCount = Integer.parseInt(currentCount);
        return downloadCount;
    }
}
