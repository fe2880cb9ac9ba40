/*
 * Holds one bookmark as plain mutable fields with matching getters and setters, and has no logic
 * of its own.
 */
package com.dalvivo.actibook.entity;

/**
 * Actibook固有のBookmark
 */
public class Bookmark {

    /**
     * mId and mPageNum start at -1 and mBookUrl, mPageName and mBookId at null, so -1 or null from
     * a getter means the value was never set; mComment and mRelativeUrl start null and mBookCsid
     * starts at 0 by Java defaults.
     */
    private int mId = -1;
    private String mBookUrl = null;
    private int mPageNum = -1;
    private String mPageName = null;
    private String mComment;
    private String mRelativeUrl;
    private String mBookId = null;
    private int mBookCsid;

    public void setId(int id) {
        mId = id;
    }

    public void setBookUrl(String book_url) {
        mBookUrl = book_url;
    }

    public void setPageNum(int page_num) {
        mPageNum = page_num;
    }

    public void setPageName(String page_name) {
        mPageName = page_name;
    }

    public int getId() {
        return mId;
    }

    public String getBookUrl() {
        return mBookUrl;
    }

    public int getPageNum() {
        return mPageNum;
    }

    public String getPageName() {
        return mPageName;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    public String getComment() {
        return mComment;
    }

    public void setRelativeUrl(String relativeUrl) {
        mRelativeUrl = relativeUrl;
    }

    public String getRelativeUrl() {
        return mRelativeUrl;
    }

    public void setBookId(String book_id) {
        mBookId = book_id;
    }

    public String getBookId() {
        return mBookId;
    }

    public void setBookCsid(int bookCsid) {
        mBookCsid = bookCsid;
    }

    public int getBookCsid() {
        return mBookCsid;
    }
}
