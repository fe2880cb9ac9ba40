/*
 * Holds one page's book ID, page number, video download flag and media strings with plain
 * accessors, and isDownloadVideoi gives the flag as an int as well.
 */
package com.dalvivo.actibook.entity;

/**
 * 各ページを表すPage
 */
public class Page {

    private String mBookID;
    private int mPageNo;
    /**
     * Video download starts as true and mMovieSize as "0", while the other object fields start
     * null.
     */
    private boolean mDownloadVideo = true;
    private String mMovie;
    private String mMusic;
    private String mMovieSize = "0";

    public String getBookID() {
        return mBookID;
    }

    public void setBookID(String mBookID) {
        this.mBookID = mBookID;
    }

    public int getPageNo() {
        return mPageNo;
    }

    public void setPageNo(int mPageNo) {
        this.mPageNo = mPageNo;
    }

    public boolean isDownloadVideo() {
        return mDownloadVideo;
    }
    //1 為 可以下載 0 為 不可下載
    public int isDownloadVideoi() {
        // Derived from mDownloadVideo on each call, with no separate int state.
        int i=mDownloadVideo?1:0;
        return i;
    }

    public void setDownloadVideo(boolean mDownloadVideo) {
        this.mDownloadVideo = mDownloadVideo;
    }

    public String getMovie() {
        return mMovie;
    }

    public void setMovie(String mHasMovie) {
        this.mMovie = mHasMovie;
    }

    public String getMovieSize() {
        return mMovieSize;
    }

    public String getMusic() {
        return mMusic;
    }

    public void setMusic(String hasMusic) {
        this.mMusic = hasMusic;
    }

    public void setMovieSize(String movieSize) {
        this.mMovieSize = movieSize;
    }

}
