/*
 * Holds one line of a page's text for the search: its box x, y, w, h in whole numbers, the text
 * and its page number. It travels through a Parcel, and the Parcel constructor and writeToParcel
 * keep the same order of six fields.
 */
package com.dalvivo.actibook.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A line of a page's text (text/N.xml) with its place, as the search finds it.
 */
public class Text implements Parcelable {
    private int x;
    private int y;
    private int w;
    private int h;
    private String text;
    private int pageNum;

    public Text() {
    }

    /**
     * Must read in exactly the order writeToParcel writes; a mismatch shifts every later field.
     */
    private Text(Parcel in) {
        x = in.readInt();
        y = in.readInt();
        w = in.readInt();
        h = in.readInt();
        text = in.readString();
        pageNum = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(w);
        out.writeInt(h);
        out.writeString(text);
        out.writeInt(pageNum);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Text> CREATOR = new Parcelable.Creator<Text>() {
        public Text createFromParcel(Parcel in) {
            return new Text(in);
        }

        public Text[] newArray(int size) {
            return new Text[size];
        }
    };

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getW() {
        return w;
    }

    public void setW(int w) {
        this.w = w;
    }

    public int getH() {
        return h;
    }

    public void setH(int h) {
        this.h = h;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }
}
