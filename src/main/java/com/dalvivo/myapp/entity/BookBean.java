/*
 * A mutable holder for one book's display and lookup data: title, cover bitmap, ids, URL, author
 * string, DRM flag, sort order, size strings and a history date. The only logic is in the
 * constructor's defaults; each other member just stores or returns its field.
 */
package com.dalvivo.myapp.entity;

import android.graphics.Bitmap;

public class BookBean {
	private String mTitle;
	private Bitmap mBitmap;
	private String mId;
	private String mBookUrl;
	private String mAuthorString;
	private boolean mIsDrm;
	/**
	 * Written by setCsid and read by getBookCsid.
	 */
	private int mBookCsid;
	private String mName;
	private int mSortNo;
	/**
	 * Width, height and the two div sizes are kept as strings and exposed through getW/setW,
	 * getH/setH, getDivW/setDivW and getDivH/setDivH.
	 */
	private String mWidth;
	private String mHeight;
	private String mDivHeight;
	private String mDivWidth;
	private String mHistoryDate;

	public BookBean() {
		// A new bean shows the placeholder title until setTitle is called. Numeric fields start at
		// 0, mIsDrm starts false, and the strings not set here, such as name and the sizes, start
		// null.
		mTitle = "Empty entry";
		mBitmap = null;
		mId = null;
		mBookUrl = null;
		mAuthorString = null;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setBitmap(Bitmap image) {
		mBitmap = image;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}
	
	public void setCsid(int id) {
		mBookCsid = id;
	}
	
	public int getBookCsid() {
		return mBookCsid;
	}
	
	public void setBookUrl(String bookUrl) {
		mBookUrl = bookUrl;
	}
	
	public String getBookUrl() {
		return mBookUrl;
	}
	
	public void setAuthorString(String authorString) {
		mAuthorString = authorString;
	}
	
	public String getAuthorString() {
		return mAuthorString;
	}
	
	public void setSortNo(int book_sortno) {
		mSortNo = book_sortno;
	}
	
	public int getSortNo() {
		return mSortNo;
	}
	
	public String getW() {
		return mWidth;
	}
	
	public void setW(String w) {
		mWidth = w;
	}
	
	
	public String getH() {
		return mHeight;
	}
	
	public void setH(String h) {
		mHeight = h;
	}
	
	public String getDivW() {
		return mDivWidth;
	}
	
	public void setDivW(String divW) {
		mDivWidth = divW;
	}
	
	
	public String getDivH() {
		return mDivHeight;
	}
	
	public void setDivH(String divH) {
		mDivHeight = divH;
	}
	
	public void setIsDrm(boolean isDrm) {
		mIsDrm = isDrm;
	}
	
	public boolean isDrm() {
		return mIsDrm;
	}
	
	public void setHistoryDate(String date) {
		mHistoryDate = date;
	}
	
	public String getHistoryDate() {
		return mHistoryDate;
	}
	
	

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
		
	}
}
