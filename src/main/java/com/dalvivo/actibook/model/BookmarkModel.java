/*
 * Reads and writes bookmark rows for a book identified by a book id together with a csid. One
 * instance is shared through getInstance, and each query method keeps its open Cursor in the
 * cursor field, closes it itself, and close() closes it again after the superclass's close.
 * getBookmark(Cursor) maps a single row to a Bookmark and serves both query methods. The insert
 * and delete methods return false only when the database call throws.
 */
package com.dalvivo.actibook.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dalvivo.actibook.entity.Bookmark;

import java.util.ArrayList;

public class BookmarkModel extends Model {

	private static BookmarkModel mBookmarkModel = null;

	/**
	 * Creates the instance on the first call only; later calls return that instance and ignore
	 * their context argument.
	 */
	public static BookmarkModel getInstance(Context context) {		
		if(mBookmarkModel == null) {			
			mBookmarkModel = new BookmarkModel(context);			
		} 
		
		return mBookmarkModel;
	}	

	private BookmarkModel(Context context) {
		super(context);
	}
	
	/**
	 * Holds the most recent query's cursor so close() can release it; each query method overwrites
	 * it.
	 */
	private Cursor cursor;
	
	@Override
	public void close()
	{
		super.close();
		if (cursor != null) {
			cursor.close();
		}
	}
	
	/**
	 * book_id is bound as a parameter, while page_num and bookCsid are written into the SQL as
	 * integers. Rows come highest id first, so when several match, the one with the largest id is
	 * returned.
	 */
	public Bookmark getBookmark(String book_id,int bookCsid,int page_num) {
		
		String sql_select = "SELECT id, book_url, " + COLUMN_BOOKMARK_BOOK_ID + ", " + COLUMN_BOOKMARK_BOOK_CSID + ", " + COLUMN_BOOKMARK_PAGE_NUM + ", " + COLUMN_BOOKMARK_PAGE_NAME 
			+ " FROM " + BOOKMARK_TB_NAME + " WHERE " + COLUMN_BOOKMARK_BOOK_ID + " = ? "
			+ " AND " + COLUMN_BOOKMARK_PAGE_NUM + " = " + page_num + " "
			+ " AND " + COLUMN_BOOKMARK_BOOK_CSID + " = " + bookCsid + " "
			+ " ORDER BY " + COLUMN_BOOKMARK_ID + " DESC";
		
		cursor = mDatabase.rawQuery(sql_select, new String[]{ String.valueOf(book_id) });	
		cursor.moveToFirst();
		
		Bookmark bookmark = getBookmark(cursor);
		
		cursor.close();
		
		return bookmark;
	}
	
	/**
	 * Reads the row at the cursor's current position by column name, so the cursor must sit on a
	 * row and its query must select all six bookmark columns; the literal id and book_url in the
	 * queries equal COLUMN_BOOKMARK_ID and COLUMN_BOOKMARK_BOOK_URL.
	 */
	public Bookmark getBookmark(Cursor cursor) {
		Bookmark bookmark = new Bookmark();
		bookmark.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_BOOKMARK_ID)));
		bookmark.setBookUrl(cursor.getString(cursor.getColumnIndex(COLUMN_BOOKMARK_BOOK_URL)));
		bookmark.setBookId(cursor.getString(cursor.getColumnIndex(COLUMN_BOOKMARK_BOOK_ID)));
		bookmark.setBookCsid(cursor.getInt(cursor.getColumnIndex(COLUMN_BOOKMARK_BOOK_CSID)));
		bookmark.setPageNum(cursor.getInt(cursor.getColumnIndex(COLUMN_BOOKMARK_PAGE_NUM)));
		bookmark.setPageName(cursor.getString(cursor.getColumnIndex(COLUMN_BOOKMARK_PAGE_NAME)));
		
		return bookmark;
	}
	
	public ArrayList<Bookmark> getBookmarks(String book_id,int bookCsid) {
		
		String sql_select = "SELECT id, book_url, " + COLUMN_BOOKMARK_BOOK_ID + ", "+COLUMN_BOOKMARK_BOOK_CSID+", " + COLUMN_BOOKMARK_PAGE_NUM + ", " + COLUMN_BOOKMARK_PAGE_NAME 
			+ " FROM " + BOOKMARK_TB_NAME + " WHERE " + COLUMN_BOOKMARK_BOOK_ID + " = ? "
			+ " AND " + COLUMN_BOOKMARK_BOOK_CSID + " = " + bookCsid + " "
			+ " ORDER BY " + COLUMN_BOOKMARK_ID + " DESC";
		
		cursor = mDatabase.rawQuery(sql_select, new String[]{ String.valueOf(book_id) });
		
		ArrayList<Bookmark> records = new ArrayList<Bookmark>();
		// Returns an empty list, never null, when nothing matches.
		if(cursor.getCount() <= 0) {
			cursor.close();
			return records;
		}
		
		cursor.moveToFirst();
		// Walks exactly getCount rows from the first, so the list keeps the query's descending id
		// order.
		for (int i = 0; i < cursor.getCount(); i++ ) {
			Bookmark bookmark = getBookmark(cursor);
			records.add(bookmark);
			cursor.moveToNext();
		}
		cursor.close();
		
		return records;
	}
	
	public boolean addBookmark(Bookmark bookmark) {
		boolean isReg = true;
		// Looks for an existing bookmark on the same book id, csid and page number before
		// inserting.
		String sql = "SELECT * FROM " + BOOKMARK_TB_NAME + " WHERE " + COLUMN_BOOKMARK_BOOK_ID + " = ? AND " + COLUMN_BOOKMARK_BOOK_CSID + " = " + bookmark.getBookCsid() + " AND " + COLUMN_BOOKMARK_PAGE_NUM + " = '" + bookmark.getPageNum()+"'";
		cursor = mDatabase.rawQuery(sql, new String[]{ String.valueOf(bookmark.getBookId()) });
		// A match skips the insert but still leaves isReg true, so true is returned both for a new
		// row and for a duplicate.
		if (cursor.getCount() > 0) {
			cursor.close();
		} else {
			cursor.close();
			try {
				ContentValues values = new ContentValues();
				values.put(COLUMN_BOOKMARK_BOOK_URL, bookmark.getBookUrl());
				values.put(COLUMN_BOOKMARK_BOOK_ID, bookmark.getBookId());
				values.put(COLUMN_BOOKMARK_BOOK_CSID, bookmark.getBookCsid());
				values.put(COLUMN_BOOKMARK_PAGE_NUM, bookmark.getPageNum());
				values.put(COLUMN_BOOKMARK_PAGE_NAME, bookmark.getPageName());
				mDatabase.insert(BOOKMARK_TB_NAME, null, values);
			} catch (Exception e) {
				e.getStackTrace();
				isReg = false;
			}
		}
		return isReg;
	}
	
	public boolean deleteBookmark(Bookmark bookmark) {
		boolean isDel = true;
		try {
			// Matches on the row id and the csid, so the bookmark needs its id set, as
			// getBookmark(Cursor) does.
			mDatabase.delete(BOOKMARK_TB_NAME, COLUMN_BOOKMARK_ID + " = ? AND "+COLUMN_BOOKMARK_BOOK_CSID + " = ? ", new String[]{ String.valueOf(bookmark.getId()),String.valueOf(bookmark.getBookCsid())});
		} catch (Exception e) {
			e.getStackTrace();
			isDel = false;
		}
		return isDel;
	}
	
	public boolean deleteBookmarks(String book_id,int bookCsid) {
		boolean isDel = true;
		try {
			mDatabase.delete(BOOKMARK_TB_NAME, COLUMN_BOOKMARK_BOOK_ID + " = ? AND "+COLUMN_BOOKMARK_BOOK_CSID + " = ? ", new String[]{ book_id,String.valueOf(bookCsid)});
		} catch (Exception e) {
			e.getStackTrace();
			isDel = false;
		}
		return isDel;
	}	
	
	/**
	 * Builds one DELETE with an OR group per pair; for two books the WHERE becomes (book_id = ?
	 * AND book_csid = ?) OR (book_id = ? AND book_csid = ?) with bindArgs [id0, csid0, id1,
	 * csid1]. book_csids must be at least as long as book_id; a shorter array throws inside the
	 * try and the method returns false.
	 */
	public boolean deleBookmarksBybookidAndCsid(String[] book_id,String[] book_csids)
	{
		boolean isDel = false;
		try {
			
			StringBuffer deleteSql = new StringBuffer();
			Object[] bindArgs = new Object[book_id.length * 2];
			for( int i = 0 ;i<book_id.length;i++ )
			{
				if( i ==0 )
				{
					deleteSql.append("DELETE FROM " + BOOKMARK_TB_NAME + " WHERE ("+COLUMN_BOOKMARK_BOOK_ID+" = ?  AND "+COLUMN_BOOKMARK_BOOK_CSID+" = ?)");
				}else
				{
					deleteSql.append(" OR ("+COLUMN_BOOKMARK_BOOK_ID+" = ?  AND "+COLUMN_BOOKMARK_BOOK_CSID+" = ?)");
				}
				bindArgs[i * 2] = book_id[i];
				bindArgs[i * 2 + 1] = book_csids[i];
			}
			mDatabase.execSQL(deleteSql.toString(), bindArgs);
			isDel = true;
		} catch (Exception e) {
			e.printStackTrace();
			isDel = false;
		}
		return isDel;
	}
}
