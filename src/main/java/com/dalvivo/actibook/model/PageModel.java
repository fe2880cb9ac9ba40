/*
 * Reads and writes per-page video download settings in the page table, keyed by book ID and page
 * number. getInstance hands out one shared instance, which reuses a single cursor field for each
 * query. close shuts the database and the cursor, then clears the shared instance so the next
 * getInstance opens a fresh one. The static helpers borrow that instance and close it only when
 * they created it, so an instance opened by another caller stays usable.
 */
package com.dalvivo.actibook.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dalvivo.actibook.entity.Page;

/**
 * 是否有视频流数据模型
 */
public class PageModel extends Model {
    // インスタンス
    private static PageModel mPageModel = null;

    /**
     * Shared by the query methods, each of which closes it after reading.
     */
    private Cursor c = null;

    /**
     * ページモデルインスタンス取得
     */
    public static PageModel getInstance(Context context) {
        // Created lazily: the first caller's context builds the helper, and later contexts are
        // ignored until close resets it.
        if (mPageModel == null)
            mPageModel = new PageModel(context);
        return mPageModel;
    }

    private PageModel(Context context) {
        super(context);
    }

    @Override
    public void close() {
        super.close();
        if (c != null)
            c.close();
        // Clearing the instance lets the next getInstance build a new open helper instead of
        // returning a closed one.
        mPageModel = null;
    }

    public Page getPage(String bookId, int pageNo) {

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append("book_id");
        sql.append(", ");
        sql.append("page_no");
        sql.append(", ");
        sql.append("download_video");
        sql.append(", ");
        sql.append("download_video_size");
        sql.append(" FROM ");
        sql.append("page");
        sql.append(" WHERE ");
        sql.append("book_id");
        sql.append(" = ?");
        sql.append("  AND ");
        sql.append("page_no");
        sql.append(" = ");
        // page_no is appended as a number while book_id is bound as an argument.
        sql.append(pageNo);
        sql.append(" ");

        c = mDatabase.rawQuery(sql.toString(), new String[] { String.valueOf(bookId) });

        // A missing row yields a blank Page rather than null, so callers always get an object
        // back.
        Page page = new Page();

        if (c.getCount() <= 0) {
            c.close();
            return page;
        }

        c.moveToFirst();

        page.setBookID(c.getString(c.getColumnIndex("book_id")));
        page.setPageNo(c.getInt(c.getColumnIndex("page_no")));
        int intdownload_video = c.getInt(c.getColumnIndex("download_video"));
        // Only the stored value 1 counts as true; 0 or any other value means false.
        if (intdownload_video == 1) {
            page.setDownloadVideo(true);
        } else {
            page.setDownloadVideo(false);
        }
        // Column 3 is download_video_size by the SELECT order above; the string concatenation
        // turns a null size into the text "null".
        page.setMovieSize("" + c.getString(3));
        c.close();

        return page;
    }

    /**
     * ページレコードのinsertorUpdate
     */
    public boolean insertOrUpdatePage(Page page) {

        String isB = "SELECT * FROM page WHERE book_id = ? AND   page_no = " + page.getPageNo() + " ";

        c = mDatabase.rawQuery(isB, new String[] { String.valueOf(page.getBookID()) });

        boolean isHavePageData = false;

        if (c.getCount() > 0)
            isHavePageData = true;

        c.close();

        try {
            ContentValues contentMovie = new ContentValues();
            contentMovie.put("book_id", page.getBookID());
            contentMovie.put("page_no", page.getPageNo());
            contentMovie.put("download_video_size", page.getMovieSize());
            contentMovie.put("download_video", page.isDownloadVideoi());

            if (!isHavePageData) {
                mDatabase.insert("page", null, contentMovie);
            } else {
                mDatabase.update("page", contentMovie, "book_id = ? AND   page_no = " + page.getPageNo() + " ",
                        new String[] { String.valueOf(page.getBookID()) });
            }

            // Returns true once the insert or update call finishes without an exception; the row
            // ID or row count they return is not checked.
            return true;
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
    }

    /**
     * 指定ブックのページレコード削除
     */
    public boolean deletePagesByBookId(String bookId) {
        try {
            mDatabase.delete("page", "book_id = ?", new String[] { String.valueOf(bookId) });

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 指定ブック群（カンマ区切りのID一覧）のページレコード削除
     */
    public boolean delePagesByBookId(String ids) {

        try {
            StringBuilder placeholders = new StringBuilder();
            java.util.List<String> args = new java.util.ArrayList<String>();
            if (ids != null) {
                // Splits a comma list into one bound argument per part and drops empty parts; e.g.
                // "'a', \"b\",,c" gives placeholders "?,?,?" with a, b and c.
                for (String part : ids.split(",")) {
                    String id = unquoteId(part.trim());
                    if (id == null) {
                        continue;
                    }
                    if (placeholders.length() > 0) {
                        placeholders.append(",");
                    }
                    placeholders.append("?");
                    args.add(id);
                }
            }
            // With null or only-empty input the IN list has no placeholders and no arguments.
            String sql = "DELETE FROM page WHERE book_id IN (" + placeholders + ")";
            mDatabase.execSQL(sql, args.toArray(new Object[args.size()]));

        } catch (Exception e) {
            e.printStackTrace();
            e.getStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns null for an empty string so the caller skips it. A value of at least two characters
     * wrapped in matching single or double quotes loses them, and doubled inner quotes collapse,
     * e.g. 'O''B' becomes O'B. Anything else, including a lone quote, comes back unchanged.
     */
    private static String unquoteId(String value) {
        if (value.length() == 0) {
            return null;
        }
        if (value.length() >= 2) {
            char first = value.charAt(0);
            char last = value.charAt(value.length() - 1);
            if ((first == '\'' || first == '"') && first == last) {
                String quote = String.valueOf(first);
                return value.substring(1, value.length() - 1).replace(quote + quote, quote);
            }
        }
        return value;
    }

    /**
     * Uses the shared instance and closes it only when this call created it, so any other holder
     * keeps an open helper.
     */
    public static void deletePagesByBookId(Context context, String bookId) {
        boolean created = mPageModel == null;
        PageModel pageModel = PageModel.getInstance(context);
        pageModel.deletePagesByBookId(bookId);
        if (created)
            pageModel.close();
    }

    /**
     * Same ownership rule as the single-book helper above, passing the comma-separated list to the
     * instance method.
     */
    public static void delePagesByBookId(Context context, String ids) {
        boolean created = mPageModel == null;
        PageModel pageModel = PageModel.getInstance(context);
        pageModel.delePagesByBookId(ids);
        if (created)
            pageModel.close();
    }
}
