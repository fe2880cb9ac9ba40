/*
 * A hot area of a page that can travel through a Parcel. It holds the page, kind, the box x, y, w,
 * h, the title, url, path, book id and an auto flag. The Parcel constructor and writeToParcel keep
 * one field order, with auto packed as an int. compareTo orders by page alone, so links on one
 * page compare as equal. isEquals identifies a link by page, kind, box, url and book; title, path
 * and auto are left out.
 */
package com.dalvivo.actibook.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalvivo.actibook.util.StringUtil;

/**
 * A hot area of a page (pagelink.xml), its place in page fractions. Sorted by page.
 */
public class PageLink implements Parcelable, Comparable<PageLink> {
    private int pageNo;
    private int kind;
    private float x;
    private float y;
    private float w;
    private float h;
    private String title;
    private String url;
    private String path;
    private String bookId;
    private boolean auto;

    public PageLink() {
    }

    private PageLink(Parcel in) {
        pageNo = in.readInt();
        kind = in.readInt();
        x = in.readFloat();
        y = in.readFloat();
        w = in.readFloat();
        h = in.readFloat();
        title = in.readString();
        url = in.readString();
        path = in.readString();
        bookId = in.readString();
        // Written as 1 or 0, read back as true for any nonzero value.
        auto = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(pageNo);
        out.writeInt(kind);
        out.writeFloat(x);
        out.writeFloat(y);
        out.writeFloat(w);
        out.writeFloat(h);
        out.writeString(title);
        out.writeString(url);
        out.writeString(path);
        out.writeString(bookId);
        out.writeInt(auto ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PageLink> CREATOR = new Parcelable.Creator<PageLink>() {
        public PageLink createFromParcel(Parcel in) {
            return new PageLink(in);
        }

        public PageLink[] newArray(int size) {
            return new PageLink[size];
        }
    };

    /** True for a link of the same book, page, kind, place and file. */
    public boolean isEquals(PageLink other) {
        // The box is compared with == on floats, so it must match exactly: x of 0.25 and x of
        // 0.2500001 are different links.
        return other != null && pageNo == other.pageNo && kind == other.kind && x == other.x
                && y == other.y && w == other.w && h == other.h && StringUtil.isEquals(url, other.url)
                && StringUtil.isEquals(bookId, other.bookId);
    }

    @Override
    public int compareTo(PageLink another) {
        // Integer.compare gives the sign without the overflow a subtraction of page numbers could
        // cause. Equal pages give 0, so the order between links on one page isn't fixed by this
        // method.
        return Integer.compare(pageNo, another.pageNo);
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getW() {
        return w;
    }

    public void setW(float w) {
        this.w = w;
    }

    public float getH() {
        return h;
    }

    public void setH(float h) {
        this.h = h;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public boolean isAuto() {
        return auto;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }
}
