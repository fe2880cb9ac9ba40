/*
 * Stores and reads book records in the Android SQLite table history_book_master, where each row
 * serves both a bookshelf (is_in_bookshelf, grouped by book_group_id) and a reading history list
 * (is_in_historylist), and rows are matched by id together with book_csid. One shared instance
 * comes from getInstance and lives until close() drops it. Each public method is synchronized on
 * that instance, reopens the inherited mDatabase if it is closed, and runs its query through the
 * shared cursor field, closing it before returning. getHistoryBook turns a row into a HistoryBook
 * and getContentValues turns one back, so the two must cover the same columns. The sort_no column
 * orders shelves: an insert pushes every row back and puts the new one first, deleteHistoryBook
 * pulls later rows forward, and repairSortNo renumbers one shelf from 1.
 */
package com.dalvivo.actibook.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.HistoryBook;

import java.util.ArrayList;

public class HistoryBookModel extends Model {
	/**
	 * Shared instance handed out by getInstance; close() sets it back to null so the next
	 * getInstance call builds a fresh model.
	 */
	private static HistoryBookModel mHistoryBookModel = null;
	/**
	 * Cursor shared by every query method: each one assigns it, reads it and closes it before
	 * returning, and close() closes whatever it last held.
	 */
	private Cursor c;

	/**
	 * Lazily creates the single instance; the context is used only on the first call, or the first
	 * after close(), and is ignored otherwise.
	 */
	public static HistoryBookModel getInstance(Context context) {
		if (mHistoryBookModel == null)
			mHistoryBookModel = new HistoryBookModel(context);

		return mHistoryBookModel;
	}

	/**
	 * Closes the inherited database, then the last cursor, then forgets the instance, so a later
	 * getInstance builds a new model.
	 */
	@Override
	public void close() {
		super.close();
		if (c != null)
			c.close();
		mHistoryBookModel = null;
	}

	private HistoryBookModel(Context context) {
		super(context);
	}

	/**
	 * Returns every row, in and out of shelves and history, ordered by sort_no; an empty table
	 * gives an empty list. The private sort-shifting helpers use this full list, so they touch
	 * rows of all shelf groups.
	 */
	public synchronized ArrayList<HistoryBook> getHistoryBooks() {
		String sql = "select * from history_book_master"
				+ " ORDER BY sort_no";
		// mDatabase may have been closed through close(); reopening here lets a caller that still
		// holds this instance keep using it.
		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}
		c = mDatabase.rawQuery(sql, null);
		ArrayList<HistoryBook> records = new ArrayList<HistoryBook>();
		if (c.getCount() <= 0) {
		} else {
			// Moves to the first row and steps once per row, so each row is converted exactly
			// once, in query order.
			c.moveToFirst();
			for (int j = 0; j < c.getCount(); j++) {
				HistoryBook item = getHistoryBook(c);
				records.add(item);
				c.moveToNext();
			}
		}
		c.close();
		return records;
	}
	
	/*
	 * 获取搜索结果的个数
	 */
	public synchronized int getSearchResultCountInBookShelf(int bookGroupId,String key) {
		// Counts shelf books in one group whose title contains the trimmed key; count(*) yields
		// one row even when nothing matches, so the result is 0 in that case.
		int resultCount = 0;
		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}
		String trimKey = key.replaceAll("^[ \t\u3000]+|[ \t\u3000]+$", "");
		// The group id is joined into the text as an integer, while the title pattern is passed as
		// a bound argument.
		String sql = "select count(*) from "
				+ "history_book_master WHERE "
				+ "title LIKE ? " + " AND "
				+ "book_group_id = "
				+ bookGroupId + " AND "
				+ "is_in_bookshelf = "
				+ 1 + " ";
		// Wraps the key as "%key%" so LIKE matches it anywhere in the title; SQLite LIKE ignores
		// case for ASCII letters, and any % or _ in the key keeps its wildcard meaning.
		c = mDatabase.rawQuery(sql, new String[] { "%" + trimKey + "%" });
		if (c.getCount() <= 0) {
		} else {
			c.moveToFirst();
			resultCount = c.getInt(0);
		}
		c.close();
		return resultCount;
	}
	
	/*
	 * 只返回书架中book个数
	 * */
	public synchronized int getHistoryBooksCountInBookShelf(int bookGroupId) {
		int resultCount = 0;
		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}
		// Same count as the search variant, without a title filter: all rows of the group with
		// is_in_bookshelf = 1.
		String sql = "select count(*) from "
				+ "history_book_master WHERE "
				+ "book_group_id = "
				+ bookGroupId + " AND "
				+ "is_in_bookshelf = "
				+ 1 + " ";
		c = mDatabase.rawQuery(sql, null);
		if (c.getCount() <= 0) {
		} else {
			c.moveToFirst();
			resultCount = c.getInt(0);
		}
		c.close();
		return resultCount;
	}
	
	/*
	 * 根据关键词从指定ID的书架中获取书籍的信息
	 * */
	public synchronized ArrayList<HistoryBook> getSearchResultInBookShelf(int bookGroupId,String key) {
		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}
		// Same trimming as getSearchResultCountInBookShelf, so the count and the list for one key
		// always agree.
		String trimKey = key.replaceAll("^[ \t\u3000]+|[ \t\u3000]+$", "");
		// Selects full rows of matching shelf books in one group, ordered by sort_no so the result
		// follows the shelf order.
		String sql = "select * from "
				+ "history_book_master WHERE "
				+ "title LIKE ? " + " AND "
				+ "book_group_id = "
				+ bookGroupId + " AND "
				+ "is_in_bookshelf = "
				+ 1 + " "
				+ " ORDER BY sort_no";
		c = mDatabase.rawQuery(sql, new String[] { "%" + trimKey + "%" });
		ArrayList<HistoryBook> records = new ArrayList<HistoryBook>();
		if (c.getCount() <= 0) {
		} else {
			c.moveToFirst();
			for (int j = 0; j < c.getCount(); j++) {
				HistoryBook item = getHistoryBook(c);
				records.add(item);
				c.moveToNext();
			}
		}
		c.close();
		return records;
	}
	
	/*
	 * 只返回书架中的book 
	 * */
	public synchronized ArrayList<HistoryBook> getHistoryBooksInBookShelf(int bookGroupId) {
		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}
		// Full rows of one shelf group ordered by sort_no; the per-group sort helpers and
		// repairSortNo rely on this order.
		String sql = "select * from "
				+ "history_book_master WHERE "
				+ "book_group_id = "
				+ bookGroupId + " AND "
				+ "is_in_bookshelf = "
				+ 1 + " "
				+ " ORDER BY sort_no";
		c = mDatabase.rawQuery(sql, null);
		ArrayList<HistoryBook> records = new ArrayList<HistoryBook>();
		if (c.getCount() <= 0) {
		} else {
			c.moveToFirst();
			for (int j = 0; j < c.getCount(); j++) {
				HistoryBook item = getHistoryBook(c);
				records.add(item);
				c.moveToNext();
			}
		}
		c.close();
		return records;
	}
	
	/*
	 * 从History表中返回History记录
	 * */
	public synchronized ArrayList<HistoryBook> getHistoryBooksInHistoryBookListDescendingHistoryDate() {
		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}
		// History list rows, newest first by history_date; the order is a text comparison if the
		// stored value is text, so it follows time only when the stored format sorts that way.
		String sql = "select * from "
				+ "history_book_master WHERE "
				+ "is_in_historylist = "
				+ 1 + " "
				+ " ORDER BY history_date DESC";
		c = mDatabase.rawQuery(sql, null);
		ArrayList<HistoryBook> records = new ArrayList<HistoryBook>();
		if (c.getCount() <= 0) {
		} else {
			c.moveToFirst();
			for (int j = 0; j < c.getCount(); j++) {
				HistoryBook item = getHistoryBook(c);
				records.add(item);
				c.moveToNext();
			}
		}
		c.close();
		return records;
	}
	
	/*
	 * 从History表中返回History记录
	 * */
	public synchronized ArrayList<HistoryBook> getHistoryBooksInHistoryBookListAscendingHistoryDate() {
		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}
		// Same rows as the descending variant, oldest history_date first.
		String sql = "select * from "
				+ "history_book_master WHERE "
				+ "is_in_historylist = "
				+ 1 + " "
				+ " ORDER BY history_date ASC";
		c = mDatabase.rawQuery(sql, null);
		ArrayList<HistoryBook> records = new ArrayList<HistoryBook>();
		if (c.getCount() <= 0) {
		} else {
			c.moveToFirst();
			for (int j = 0; j < c.getCount(); j++) {
				HistoryBook item = getHistoryBook(c);
				records.add(item);
				c.moveToNext();
			}
		}
		c.close();
		return records;
	}
	
	/**
	 * Reads the row the cursor is on, by column name, into a new HistoryBook. The cursor must
	 * carry every column read below, so a partial select such as the one in
	 * getDeleteHistoryBookByBookId cannot be passed here.
	 */
	private HistoryBook getHistoryBook(Cursor c) {
		HistoryBook history_book = new HistoryBook();
		history_book.setId(c.getString(c.getColumnIndex("id")));
		history_book
				.setCsid(c.getInt(c.getColumnIndex("book_csid")));
		history_book.setPassword(c.getString(c
				.getColumnIndex("password")));
		history_book.setBookUrl(c.getString(c.getColumnIndex("book_url")));
		history_book.setUserID(c.getString(c
				.getColumnIndex("user_id")));
		history_book.setUserGroupID(c.getString(c.getColumnIndex("user_group_id")));
		history_book.setAuthorString(c.getString(c
				.getColumnIndex("author_string")));
		history_book.setAuthVersion(c.getString(c
				.getColumnIndex("auth_version")));
		history_book.setName(c.getString(c.getColumnIndex("name")));
		history_book
				.setTitle(c.getString(c.getColumnIndex("title")));
		history_book.setTotal(c
				.getString(c.getColumnIndex("total")));
		// Flags are stored as integers: 0 reads as false and any other value as true, the reverse
		// of getContentValues writing 1 or 0.
		history_book.setToright((c.getInt(c
				.getColumnIndex("toright")) == 0) ? false : true);
		history_book.setCover((c.getInt(c.getColumnIndex("cover")) == 0) ? false
				: true);
		history_book.setW(c
				.getString(c.getColumnIndex("w")));
		history_book.setH(c
				.getString(c.getColumnIndex("h")));
		history_book.setDivW(c
				.getString(c.getColumnIndex("div_w")));
		history_book.setDivH(c
				.getString(c.getColumnIndex("div_h")));
		history_book.setXmlkey(c.getString(c.getColumnIndex("xml_key")));
		history_book.setBookMusicFileName(c.getString(c.getColumnIndex("book_music_file_name")));
		history_book.setZooms(c
				.getString(c.getColumnIndex("zooms")));
		history_book.setParsingName((c.getInt(c
				.getColumnIndex("is_parsing_name")) == 0) ? false : true);
		history_book
				.setParsingTitle((c.getInt(c
						.getColumnIndex("is_parsing_title")) == 0) ? false
						: true);
		history_book.setParsingTotal((c.getInt(c
				.getColumnIndex("is_parsing_total")) == 0) ? false
				: true);
		history_book.setParsingW((c.getInt(c
				.getColumnIndex("is_parsing_w")) == 0) ? false : true);
		history_book.setParsingH((c.getInt(c
				.getColumnIndex("is_parsing_h")) == 0) ? false : true);
		history_book
				.setParsingDiv((c.getInt(c
						.getColumnIndex("is_parsing_div")) == 0) ? false
						: true);
		history_book
				.setParsingStep((c.getInt(c
						.getColumnIndex("is_parsing_step")) == 0) ? false
						: true);
		history_book.setParsingXmlKey((c.getInt(c
				.getColumnIndex("is_parsing_xml_key")) == 0) ? false : true);
		history_book.setParsingBookMusic((c.getInt(c.getColumnIndex("is_parsing_book_music")) == 0) ? false : true);
		history_book
				.setParsedError((c.getInt(c
						.getColumnIndex("is_parsed_error")) == 0) ? false
						: true);
		history_book.setBookXMLParsedLocalOnly((c.getInt(c.getColumnIndex("is_book_xml_parsed_local_only"))==0)? false:true);
		history_book.setHavingCover((c.getInt(c.getColumnIndex("is_having_cover"))==0)? false:true);
		history_book.setToLeft((c.getInt(c.getColumnIndex("is_to_left"))==0)? false:true);
		history_book.setHavingDownloadMode((c.getInt(c.getColumnIndex("is_having_download_mode"))==0)? false:true);
		history_book.setHavingisNoCache((c.getInt(c.getColumnIndex("is_having_nocache"))==0)? false:true);
		// sort_no is the position within a shelf, starting at 1 for a newly inserted book.
		history_book.setSortNo(c.getInt(c.getColumnIndex("sort_no")));
		history_book.setDownloadCompleted((c.getInt(c.getColumnIndex("is_download_completed"))==0)? false:true);
		history_book.setDownloadedFileCount(c.getString(c.getColumnIndex("downloaded_file_count")));
		history_book.setDownloadedTotalFileCount(c.getInt(c.getColumnIndex("downloaded_file_totalcount")));
		history_book.setIsDrm((c.getInt(c.getColumnIndex("is_drm")) == 0) ? false : true);
		history_book.setBookGroupId(c.getInt(c.getColumnIndex("book_group_id")));
		// history_date is kept as the string stored in the row; the history queries sort on this
		// column.
		history_book.setHistory_date((c.getString(c.getColumnIndex("history_date"))));
		history_book.setReaded((c.getInt(c.getColumnIndex("is_readed"))==0)? false:true);
		history_book.setIsInBookShelf((c.getInt(c.getColumnIndex("is_in_bookshelf"))==0)? false:true);
		history_book.setIsInHistoryList((c.getInt(c.getColumnIndex("is_in_historylist"))==0)? false:true);
		history_book.setSpread((c.getInt(c.getColumnIndex("is_spread")) == 0) ? false : true);
		return history_book;
	}
	
	/**
	 * Looks up one book by id and csid and returns the first row by sort_no, or null when no row
	 * matches.
	 */
	public synchronized HistoryBook getHistoryBookByBookId(String bookId,int bookCsid) {
		HistoryBook history_book = null;
		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}
		String sql = "select * from history_book_master"
				+ " where id = ?"
				+ " AND "
				+ "book_csid = "
				+ bookCsid
				+ " ORDER BY sort_no";
		c = mDatabase.rawQuery(sql, new String[] { String.valueOf(bookId) });
		if (c.getCount() <= 0) {
		} else {
			c.moveToFirst();
			history_book = getHistoryBook(c);
		}
		c.close();
		return history_book;
	}

	// 获取删除的book或History
	public synchronized HistoryBook getDeleteHistoryBookByBookId(String bookId,
			int bookCsid) {
		HistoryBook history_book = null;
		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}
		// Reads only the key, name, sort and history-flag columns, so the returned object has
		// every other field at HistoryBook's defaults and must not be written back through
		// updateHistoryBook.
		String sql = "select id , "
				+ "name , "
				+ "book_csid , "
				+ "is_in_historylist , "
				+ "sort_no from "
				+ "history_book_master where "
				+ "id = ?"
				+ " AND book_csid = "
				+ bookCsid
				+ " ORDER BY sort_no";
		c = mDatabase.rawQuery(sql, new String[] { String.valueOf(bookId) });
		if (c.getCount() <= 0) {
		} else {
			// Fills the object by hand because the cursor lacks most columns that getHistoryBook
			// reads.
			c.moveToFirst();
			history_book = new HistoryBook();
			history_book.setId(c.getString(c
					.getColumnIndex("id")));
			history_book.setCsid(c.getInt(c
					.getColumnIndex("book_csid")));
			history_book.setName(c.getString(c
					.getColumnIndex("name")));
			history_book.setSortNo(c.getInt(c
					.getColumnIndex("sort_no")));
			history_book
					.setIsInHistoryList((c.getInt(c
							.getColumnIndex("is_in_historylist"))==0)? false:true);
		}
		c.close();
		return history_book;
	}
	
	/**
	 * Pulls every row with a larger sort number forward by one, across all shelf groups; for rows
	 * 1,2,3,4 and sortNo 2, row 3 becomes 2 and row 4 becomes 3, while row 2 itself is left for
	 * the caller to delete.
	 */
	private void moveSortNoAhead(int sortNo){
		ArrayList<HistoryBook> arr = getHistoryBooks();
		for (int i = 0; i < arr.size(); i++) {
			if(arr.get(i).getSortNo() > sortNo){
				arr.get(i).setSortNo(arr.get(i).getSortNo() - 1);
				updateHistoryBook(arr.get(i));
			}
		}
	}
	
	/*
	 * 对于指定的书架，只将该书架中排在其后的sortNo前移
	 * */
	public synchronized void moveSortNoAhead(int sortNo,int book_group_id){
		// Same shift as the private overload, limited to the shelf books of one group; each
		// changed row is written back with a full updateHistoryBook.
		ArrayList<HistoryBook> arr = getHistoryBooksInBookShelf(book_group_id);
		for (int i = 0; i < arr.size(); i++) {
			if(arr.get(i).getSortNo() > sortNo){
				arr.get(i).setSortNo(arr.get(i).getSortNo() - 1);
				updateHistoryBook(arr.get(i));
			}
		}
	}

	/**
	 * Adds one to the sort number of every row in the table, any group, making room for a new row
	 * at position 1; rows 1,2,3 become 2,3,4.
	 */
	private void moveSortNoBehind(){
		ArrayList<HistoryBook> arr = getHistoryBooks();
		for (int i = 0; i < arr.size(); i++) {
				arr.get(i).setSortNo(arr.get(i).getSortNo() + 1);
				updateHistoryBook(arr.get(i));
		}
	}
	
	/*
	 * 修复指定书架的sortNo
	 * */
	public synchronized void repairSortNo(int book_group_id) {
		// Renumbers the group's shelf books 1, 2, 3 ... in their current sort_no order, closing
		// gaps; sort numbers 1, 3, 7 become 1, 2, 3. Rows with equal sort numbers get consecutive
		// numbers in the order the query returns them.
		ArrayList<HistoryBook> arr = getHistoryBooksInBookShelf(book_group_id);
		for (int i = 0; i < arr.size(); i++) {
				arr.get(i).setSortNo(i+1);
				updateHistoryBook(arr.get(i));
		}
	}

	/**
	 * Updates the row matching the book's id and csid if one exists, otherwise inserts it at sort
	 * position 1 after shifting every row back. Returns false when the update or insert throws;
	 * the shift itself is not undone then.
	 */
	public synchronized boolean insertOrUpdateHistoryBook(HistoryBook history_book) {
		boolean ret = true;
		String sql = "select * from history_book_master"
				+ " WHERE id = ?"
				+ " AND book_csid = "
				+ history_book.getCsid() + " ";
		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}
		c = mDatabase.rawQuery(sql, new String[] { String.valueOf(history_book.getId()) });
		// On an existing row the whole record is overwritten with the object's values, including
		// its current sort number.
		if (c.getCount() > 0) {
			// The cursor is closed before the update, and on the other branch before
			// moveSortNoBehind, whose getHistoryBooks call reassigns the shared cursor field.
			c.close();
			try {
				mDatabase.update("history_book_master", getContentValues(history_book),
						"id =  ? AND "+
						"book_csid = ?",
						new String[] { history_book.getId(),String.valueOf(history_book.getCsid())});
			} catch (Exception e) {
				ret = false;
				e.getStackTrace();
			}
		} else {
			c.close();
			//新增时，将所有记录的sortNo后移，新记录排在第一位。
			moveSortNoBehind();
			// The new book takes the first position that moveSortNoBehind has just freed.
			history_book.setSortNo(1);
			try {
				mDatabase.insert("history_book_master", null,
						getContentValues(history_book));
			} catch (Exception e2) {
				ret = false;
				e2.getStackTrace();
			}
		}
		return ret;
	}

	/*
	 * 删除某本HistoryBook Table记录
	 * */
	public synchronized boolean deleteHistoryBook(HistoryBook history_book) {
		boolean ret = true;
		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}
		// The forward shift runs before the delete and uses the sort number held by the passed
		// object, not one read from the database, and it spans all shelf groups.
		try {
			//删除前，将排在其后的记录的sortNo前移。
			moveSortNoAhead(history_book.getSortNo());
			mDatabase.delete("history_book_master",
					"id =  ? AND "+
					"book_csid = ?", new String[] { history_book.getId(),String.valueOf(history_book.getCsid())});
		} catch (Exception e) {
			ret = false;
			e.getStackTrace();
		}
		return ret;
	}
	
	/*
	 * 如果在historyList中，则只将is_in_bookshelf设为false，否则删除该记录
	 */
	public synchronized boolean deleteHistoryBookFromBookShelf(HistoryBook history_book,int groupId) {
		boolean ret = true;
		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}

		try {
			// Decides from the flags on the passed object, not the stored row: if the book is also
			// in the history list, only its shelf flag is cleared and the whole object is written
			// back; otherwise the row is removed. Sort numbers of the remaining books are not
			// shifted here.
			if(history_book.isInHistoryList()){
				history_book.setIsInBookShelf(false);
				mDatabase.update("history_book_master", getContentValues(history_book),
						"id =  ? AND "+
						"book_csid = ?",
						new String[] { history_book.getId(),String.valueOf(history_book.getCsid())});
			}else{
				mDatabase.delete("history_book_master",
						"id =  ? AND "+
						"book_csid = ?",
						new String[] { history_book.getId(),String.valueOf(history_book.getCsid())});
			}
		} catch (Exception e) {
			ret = false;
			e.getStackTrace();
		}
		return ret;
	}
	
	/*
	 * 从书架中删除多个选中点的Book
	 * */
	public synchronized boolean deleteHistoryBookFromBookShelf(String[] deleteBookIds,String[] deleteBookCsids) {
		boolean ret = true;
		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}
		try {
			StringBuffer sql = new StringBuffer();
			StringBuffer sqlDelete = new StringBuffer();
			ArrayList<Object> sqlArgs = new ArrayList<Object>();
			ArrayList<Object> sqlDeleteArgs = new ArrayList<Object>();
			// Builds one UPDATE whose CASE clears is_in_bookshelf only for listed books that are
			// also in the history list; every other row keeps its value through the ELSE branch.
			sql.append("UPDATE history_book_master SET is_in_bookshelf = CASE ");
			// Loops over the csid array, so the id array must be at least as long; each csid
			// string must parse as an integer, otherwise Integer.valueOf throws and the method
			// returns false.
			for (int i = 0; i < deleteBookCsids.length; i++) {
				sql.append(" WHEN id = ? AND "
						+"book_csid = ? AND "+ 
						"is_in_historylist = 1 THEN 0");
				sqlArgs.add(deleteBookIds[i]);
				sqlArgs.add(Integer.valueOf(deleteBookCsids[i]));
				// Builds one DELETE for listed books not in the history list; with two books the
				// text is "(…) OR (…)" and the arguments are id0, csid0, id1, csid1, in the order
				// of the placeholders.
				if(i==0){
					sqlDelete.append("DELETE FROM history_book_master WHERE (id = ? AND "
							+"book_csid = ? AND "+ 
							"is_in_historylist = 0)");
				}else{
					sqlDelete.append(" OR (id = ? AND "
							+"book_csid = ? AND "+ 
							"is_in_historylist = 0)");
				}
				sqlDeleteArgs.add(deleteBookIds[i]);
				sqlDeleteArgs.add(Integer.valueOf(deleteBookCsids[i]));
			}
			// Neither statement adjusts sort_no, so the shelf may be left with gaps.
			sql.append(" ELSE is_in_bookshelf END");
			//如果不是historyList中的记录 则直接删除该条记录。
			mDatabase.execSQL(sqlDelete.toString(), sqlDeleteArgs.toArray());
			//如果是historyList中的记录 则将is_in_bookshelf设为0。
			mDatabase.execSQL(sql.toString(), sqlArgs.toArray());
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		}
		return ret;
	}

	/*
	 * 如果在书架中，则只将is_in_historylist设为false，否则删除该记录
	 */
	public synchronized boolean deleteHistoryBookFromHistoryBookList(HistoryBook history_book) {
		boolean ret = true;
		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}
		try {
			// Mirror of the shelf removal: if the book is still on a shelf, only its history flag
			// is cleared and the object is written back, otherwise the row is deleted; the choice
			// uses the object's flags.
			if(history_book.isInBookShelf()){
				history_book.setIsInHistoryList(false);
				mDatabase.update("history_book_master", getContentValues(history_book),
						"id =  ? AND "+
						"book_csid = ?",
						new String[] { history_book.getId(),String.valueOf(history_book.getCsid())});
			}else{
				mDatabase.delete("history_book_master",
						"id =  ? AND "+
						"book_csid = ?",
						new String[] { history_book.getId(),String.valueOf(history_book.getCsid())});
			}
		} catch (Exception e) {
			ret = false;
			e.getStackTrace();
		}
		return ret;
	}
	
	/*
	 * 将sortNo值更新
	 */
	public synchronized boolean updateSortNoHistoryBook(ArrayList<HistoryBook> remainedList) {
		boolean ret = true;
		try {
			if (!mDatabase.isOpen()) {
				mDatabase = getWritableDatabase();
			}
			// Writes many sort numbers in one UPDATE: each listed book gets a WHEN branch, and the
			// ELSE branch keeps the current sort_no for every other row, since the statement has
			// no WHERE clause.
			String sql = "UPDATE history_book_master SET sort_no = CASE ";
			ArrayList<Object> sqlArgs = new ArrayList<Object>();
			// Ids are bound in list order to match the placeholders, while the csid and sort
			// number go into the text; for a book with csid 5 and sort number 2 the branch reads
			// "WHEN id = ? AND book_csid = 5 THEN '2'".
			for (HistoryBook hist : remainedList) {
				sql += " WHEN id = ? AND "
				+"book_csid = " + hist.getCsid()+ " THEN '"
				+(hist.getSortNo()) +"'";
				sqlArgs.add(hist.getId());
			}
			sql += " ELSE sort_no END ";
			mDatabase.execSQL(sql, sqlArgs.toArray());
		} catch (Exception e) {
			ret = false;
			e.getStackTrace();
		}
		return ret;
	}
	
	/*
	 * 更新某一个book(||History)的信息
	 * */
	public synchronized boolean updateHistoryBook(HistoryBook history_book) {
		boolean ret = true;
		try {
			if (!mDatabase.isOpen()) {
				mDatabase = getWritableDatabase();
			}
			// Rewrites every column of the row matching the book's id and csid from the object, so
			// the object should have been read whole with getHistoryBook first. Returns false only
			// if the update throws; zero matched rows still return true.
			mDatabase.update("history_book_master",
							getContentValues(history_book),
							"id = ? "+" AND "
							+"book_csid = ?",
							new String[] { history_book.getId(),String.valueOf(history_book.getCsid())});
		} catch (Exception e) {
			ret = false;
			e.getStackTrace();
		}
		return ret;
	}
	/*
	 * 将historyBook里面多个book的is_in_bookshelf、is_readed、downloaded_file_count、is_download_completed字段全部初始化。
	 * */
	public synchronized boolean updateHistoryBook(String[] deleteBookIds,String[] deleteBookCsids) {
		boolean ret = true;
		try {
			if (!mDatabase.isOpen()) {
				mDatabase = getWritableDatabase();
			}
			// Resets shelf, read and download columns, but only for rows that are also in the
			// history list; rows with is_in_historylist = 0 are left unchanged.
			String sql = "UPDATE history_book_master SET is_in_bookshelf= 0"
					+",is_readed = 0"
					+",downloaded_file_count = 0"
					+",is_download_completed = 0"
					+" WHERE id = ? AND "
					+"book_csid = ? AND "+ 
					"is_in_historylist = 1";
			// execSQL只执行单条语句，所以逐条执行
			for(int i=0;i<deleteBookIds.length;i++){
				// Each id is paired with the csid at the same index; if one statement throws, the
				// earlier updates stay applied and the method returns false.
				mDatabase.execSQL(sql, new Object[] { deleteBookIds[i], Integer.valueOf(deleteBookCsids[i]) });
			}
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		}
		return ret;
	}
	

	/**
	 * Maps every HistoryBook field to its column, booleans as 1 or 0. The key columns id and
	 * book_csid are included, so an update also writes them with the object's values.
	 */
	private ContentValues getContentValues(HistoryBook history_book) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("id",
				history_book.getId());
		initialValues
				.put("book_csid", history_book.getCsid());
		initialValues.put("password",
				history_book.getPassword());
		initialValues.put("book_url", history_book.getBookUrl());
		initialValues.put("user_id",
				history_book.getUserID());
		initialValues.put("user_group_id",
				history_book.getUserGroupID());
		initialValues.put("author_string",
				history_book.getAuthorString());
		initialValues.put("auth_version",
				history_book.getAuthVersion());
		initialValues
				.put("name", history_book.getName());
		initialValues.put("title",
				history_book.getTitle());
		initialValues.put("total",
				history_book.getTotal());
		initialValues.put("toright",
				(history_book.getToright()) ? 1 : 0);
		initialValues.put("cover",
				(history_book.getCover()) ? 1 : 0);
		initialValues.put("w",
				history_book.getW());
		initialValues
				.put("h", history_book.getH());
		initialValues.put("div_w",
				history_book.getDivW());
		initialValues.put("div_h",
				history_book.getDivH());
		initialValues.put("xml_key",
				history_book.getXmlkey());
		initialValues.put("book_music_file_name",
				history_book.getBookMusicFileName());
		initialValues.put("zooms",
				history_book.getZooms());
		initialValues.put("is_parsing_name",
				(history_book.isParsingName()) ? 1 : 0);
		initialValues.put("is_parsing_title",
				(history_book.isParsingTitle()) ? 1 : 0);
		initialValues.put("is_parsing_total",
				(history_book.isParsingTotal()) ? 1 : 0);
		initialValues.put("is_parsing_w",
				(history_book.isParsingW()) ? 1 : 0);
		initialValues.put("is_parsing_h",
				(history_book.isParsingH()) ? 1 : 0);
		initialValues.put("is_parsing_div",
				(history_book.isParsingDiv()) ? 1 : 0);
		initialValues.put("is_parsing_step",
				(history_book.isParsingStep()) ? 1 : 0);
		initialValues.put(
				"is_parsing_xml_key",
				(history_book.isParsingXmlKey()) ? 1 : 0);
		initialValues.put(
				"is_parsing_book_music",
				(history_book.isParsingBookMusic()) ? 1 : 0);
		initialValues.put(
				"is_parsed_error",
				(history_book.isParsedError()) ? 1 : 0);
		initialValues.put("is_book_xml_parsed_local_only", (history_book.isBookXMLParsedLocalOnly()) ? 1:0);
		initialValues.put("is_having_cover", (history_book.isHavingCover()) ? 1:0);
		initialValues.put("is_to_left", (history_book.isToLeft()) ? 1:0);
		initialValues.put("is_having_download_mode", (history_book.isHavingDownloadMode()) ? 1:0);
		initialValues.put("is_having_nocache", (history_book.isHavingisNoCache()) ? 1:0);
		initialValues.put("sort_no",
				history_book.getSortNo());
		initialValues.put("is_download_completed",
				(history_book.getIsDownloadCompleted()) ? 1 : 0);
		initialValues.put("downloaded_file_count",
				history_book.getDownloadedFileCount());
		initialValues.put("downloaded_file_totalcount",
				history_book.getDownloadedTotalFileCount());
		initialValues.put("is_drm",
				(history_book.isDrm()) ? 1 : 0);
		initialValues.put("book_group_id",
				history_book.getBookGroupId());
		initialValues.put("history_date",
				history_book.getHistory_date());
		initialValues.put("is_readed", (history_book.isReaded()) ? 1:0);
		initialValues.put("is_in_bookshelf", (history_book.isInBookShelf()) ? 1:0);
		initialValues.put("is_in_historylist", (history_book.isInHistoryList()) ? 1:0);
		initialValues.put("is_spread", (history_book.isSpread()) ? 1:0);
		return initialValues;
	}

	
	/**
	 * Copies book metadata from a Book onto the HistoryBook in memory without touching the
	 * database; the caller must persist it, for example with insertOrUpdateHistoryBook. Fields not
	 * set here, such as id, csid, sort number and the history flag, keep their values.
	 */
	public synchronized void setHistoryBookData(HistoryBook history_book,Book book,Boolean downloadMode,boolean downloadZero) {
		history_book.setAuthVersion(book.getAuthVersion());
		history_book.setName(book.getName());
		history_book.setTitle(book.getTitle());
		history_book.setTotal(book.getTotal());
		history_book.setToright(book.getToRight());
		history_book.setCover(book.getCover());
		// A missing width or height is stored as an empty string rather than null.
		if(book.getW() == null)
			history_book.setW("");
		else
			history_book.setW(book.getW().toString());
		if(book.getH() == null)
			history_book.setH("");
		else
			history_book.setH(book.getH().toString());
		history_book.setDivW(book.getDivW());
		history_book.setDivH(book.getDivH());
		history_book.setXmlkey(book.getXmlkey());
		history_book.setBookMusicFileName(book.getBookMusicFileName());
		history_book.setZooms(book.getZooms());
		history_book.setParsingDiv(book.getIsParsingDiv());
		history_book.setParsingStep(book.getIsParsingStep());
		history_book.setParsedError(book.getIsParsedError());
		history_book.setBookXMLParsedLocalOnly(book.getIsBookXMLParsedLocalOnly());
		history_book.setHavingCover(book.getIsHavingCover());
		history_book.setToLeft(book.getIsToLeft());
		history_book.setHavingDownloadMode(book.getIsHavingDownloadMode());
		history_book.setHavingisNoCache(book.getIsHavingNoCache());
		// When downloadZero is true, download progress restarts at zero files and not completed;
		// otherwise the existing progress is kept.
		if(downloadZero){
			history_book.setDownloadedFileCount("0");
			history_book.setDownloadCompleted(false);
			history_book.setDownloadedTotalFileCount(0);
		}
		//in BookShelf is true.
		history_book.setIsInBookShelf(true);
	}
	
	/*
	 * 返回指定书架的所有记录
	 */
	public synchronized ArrayList<HistoryBook> getHistoryBooksByBookGroupId(int bookGroupId) {
		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}
		// Returns all rows of the group, including those only in the history list, with no ORDER
		// BY, so the order is whatever SQLite returns.
		String sql = "SELECT * FROM history_book_master"
				+ " WHERE book_group_id = "+ bookGroupId;
		c = mDatabase.rawQuery(sql, null);
		ArrayList<HistoryBook> records = new ArrayList<HistoryBook>();
		if (c.getCount() <= 0) {
		} else {
			c.moveToFirst();
			for (int j = 0; j < c.getCount(); j++) {
				HistoryBook item = getHistoryBook(c);
				records.add(item);
				c.moveToNext();
			}
		}
		c.close();
		return records;
	}
	
	

	/*
	 * 返回直接通过网络链接阅读的书籍id，该id不能和之前的book的id重复
	 */
	public synchronized String getNewUrlDirectBookId(){
		if (!mDatabase.isOpen()) {
			mDatabase = getWritableDatabase();
		}
		// Scans every id in the table to find the highest number used after the direct-link
		// prefix.
		String sql = "select id from history_book_master";
		c = mDatabase.rawQuery(sql, null);
		int largestIdNum = 0;
		if (c.getCount() > 0) {
			c.moveToFirst();
			for (int i = 0; i < c.getCount(); i++) {
				String id = c.getString(0);
				// Only ids that start with the prefix count; others are ignored, and with no such
				// ids the next number is 1.
				if(id.startsWith(AppConstants.URL_DIRECT_BOOK_ID_PREFIX)){
					String suffix = id.substring(AppConstants.URL_DIRECT_BOOK_ID_PREFIX.length());
					// Every prefixed id must end in a decimal integer, otherwise Integer.parseInt
					// throws and this method does not catch it; for suffixes 3 and 12 the largest
					// becomes 12 and the new id ends in 13.
					int idNum = Integer.parseInt(suffix);
					if(largestIdNum < idNum){
						largestIdNum = idNum;
					}
				}
				c.moveToNext();
			}
		}
		c.close();	
		//生成的id为前缀加上比已有最大编号大1的数字，因此不会与之前的id重复
		String uniqueBookId = AppConstants.URL_DIRECT_BOOK_ID_PREFIX + (largestIdNum+1);
		return uniqueBookId;
	}
}
