/*
 * Reads and writes rows of book_group_master through the database handle inherited from Model and
 * maps each row to a BookGroup. getInstance shares one instance until close clears it. The query
 * methods reuse the cursor field c and close it once they have read it.
 */
package com.dalvivo.myapp.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dalvivo.actibook.model.Model;
import com.dalvivo.myapp.entity.BookGroup;

import java.util.ArrayList;

public class BookGroupModel extends Model {
	private static BookGroupModel mBookGroupModel = null;
	private Cursor c;
	
	/**
	 * The first call's context builds the instance. Later calls return that instance and ignore
	 * their context until close resets it.
	 */
	public static BookGroupModel getInstance(Context context) {
		if (mBookGroupModel == null) {
			mBookGroupModel = new BookGroupModel(context);
		}
		return mBookGroupModel;
	}

	private BookGroupModel(Context context) {
		super(context);
	}
	
	@Override
	public void close() {
		super.close();
		if (c != null) {
			c.close();
		}
		mBookGroupModel = null;
	}
	
	public ArrayList<BookGroup> getBookGroups() {
		String sql = "SELECT * FROM book_group_master ORDER BY sort_no";
		c = mDatabase.rawQuery(sql, null);
		ArrayList<BookGroup> records = new ArrayList<BookGroup>();

		// An empty table gives an empty list, never null.
		if (c.getCount() <= 0) {
			c.close();
		} else {
			c.moveToFirst();
			for (int i = 0; i < c.getCount(); i++) {
				BookGroup bookGroup = getBookGroup(c);
				records.add(bookGroup);
				c.moveToNext();
			}
			c.close();
		}
		return records;
	}
	
	/**
	 * Reads the row the cursor is on now, by column name. The caller positions the cursor and
	 * closes it.
	 */
	public BookGroup getBookGroup(Cursor c) {
		BookGroup bookGroup = new BookGroup();
		bookGroup.setID(c.getInt(c.getColumnIndex("id")));
		bookGroup.setBookGroupName(c.getString(c
				.getColumnIndex("book_group_name")));
		bookGroup.setSortNo(c.getInt(c
				.getColumnIndex("sort_no")));
		return bookGroup;
	}
	
public boolean insertBookGroup(BookGroup bookGroup) {
		// Selects the rows that hold the largest sort_no. On an empty table MAX gives NULL, which
		// matches no row, so the count is 0 and the new group gets sort_no 1. Otherwise it gets
		// max+1, so 4 becomes 5. No id is passed to the insert.
		String sql = "SELECT sort_no"
				+ " FROM book_group_master"
				+ " WHERE sort_no"
				+ " = (SELECT MAX(sort_no) FROM book_group_master) ";
		c = mDatabase.rawQuery(sql, null);
		boolean firstBookGroup = false;
		if (c.getCount() == 0) {
			firstBookGroup = true;
			c.close();
		}
		try {
			ContentValues values = new ContentValues();
			values.put("book_group_name", bookGroup.getBookGroupName());

			if (firstBookGroup) {
				values.put("sort_no", 1);
			} else {
				c.moveToFirst();
				values
						.put("sort_no", (c.getInt(0)+1));
				c.close();
			}
			mDatabase.insert("book_group_master", null, values);
			return true;
		} catch (Exception e) {
			e.getStackTrace();
			return false;
		}
	}

	public boolean updateBookGroup(BookGroup bookGroup) {
	
		try {
			ContentValues values = new ContentValues();
			values.put("id",  bookGroup.getID());
			values.put("book_group_name", bookGroup.getBookGroupName());
			values.put("sort_no", bookGroup.getSortNo());
			
			// Rewrites the row whose id matches. It returns true even when no row matched, because
			// the row count from update is not checked.
			mDatabase.update("book_group_master", values, "id = "+bookGroup.getID(), null);
			return true;
		} catch (Exception e) {
			e.getStackTrace();
			return false;
		}
	}
	
	public boolean deleteBookGroup(BookGroup bookGroup) {
		
		try {
			mDatabase.delete("book_group_master", "id = "+bookGroup.getID(), null);
			return true;
		} catch (Exception e) {
			e.getStackTrace();
			return false;
		}	
	}
	
	public BookGroup getBookGroupByGroupId(int groupId) {
		BookGroup bookGroup = null;
		String sql = "SELECT * FROM book_group_master WHERE id = "+groupId;
		c = mDatabase.rawQuery(sql, null);
		if (c.getCount() <= 0) {
			c.close();
		} else {
			c.moveToFirst();
			bookGroup = getBookGroup(c);
			c.close();
		}
		// Returns null when no row has that id.
		return bookGroup;
	}

	


}
