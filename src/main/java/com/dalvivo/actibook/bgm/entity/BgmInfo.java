/*
 * Carries one piece of music between components as a Parcelable: its type, page, book, file path,
 * URL and playback position. writeToParcel and the Parcel constructor must keep the same field
 * order, because a Parcel is read back purely by position. isEquals identifies the piece by type,
 * page, book and path; the URL and position don't count.
 */
package com.dalvivo.actibook.bgm.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalvivo.actibook.util.StringUtil;

/**
 * A piece of music for BgmService: the book's (type 1), a page's or a link's, with the file it
 * plays from, its URL and where it stopped.
 */
public class BgmInfo implements Parcelable {
    private int type;
    private int pageNo;
    private String bookId;
    private String path;
    private String url;
    /**
     * Not compared by isEquals, so the same piece stopped at another position still matches.
     */
    private int currentPosition;

    public BgmInfo() {
    }

    /**
     * The reads must match writeToParcel in order and type; a field added to one must be added to
     * the other at the same place, or every later field is read wrongly.
     */
    private BgmInfo(Parcel in) {
        type = in.readInt();
        pageNo = in.readInt();
        bookId = in.readString();
        path = in.readString();
        url = in.readString();
        currentPosition = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type);
        out.writeInt(pageNo);
        out.writeString(bookId);
        out.writeString(path);
        out.writeString(url);
        out.writeInt(currentPosition);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    public static final Parcelable.Creator<BgmInfo> CREATOR = new Parcelable.Creator<BgmInfo>() {
        public BgmInfo createFromParcel(Parcel in) {
            return new BgmInfo(in);
        }

        public BgmInfo[] newArray(int size) {
            return new BgmInfo[size];
        }
    };

    /** True for the same music of the same book and page; false for null. */
    public boolean isEquals(BgmInfo other) {
        // Two infos that differ only in url or currentPosition give true here.
        return other != null && type == other.type && pageNo == other.pageNo
                && StringUtil.isEquals(bookId, other.bookId) && StringUtil.isEquals(path, other.path);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }
}
