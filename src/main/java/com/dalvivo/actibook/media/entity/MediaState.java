/*
 * Holds a snapshot of the player that can pass through a Parcel: its state, media type, page,
 * book, path, URL, position, duration, a clicked flag and the box x, y, w, h. The Parcel
 * constructor and writeToParcel handle the same thirteen fields in the same order, with the
 * boolean packed as an int. reset puts every field back to the value a new MediaState starts with,
 * so one object can be reused between pieces.
 */
package com.dalvivo.actibook.media.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the viewer's player is doing: its state, the kind of media, the file and where it is.
 */
public class MediaState implements Parcelable {
    private int state;
    private int mediaType;
    private int pageNo;
    private String bookId;
    private String path;
    private String url;
    private int currentPosition;
    private int duration;
    private boolean movieClicked;
    private float x;
    private float y;
    private float w;
    private float h;

    public MediaState() {
    }

    /**
     * The read order and types must mirror writeToParcel field for field, or every value after a
     * mismatch lands in the wrong field.
     */
    private MediaState(Parcel in) {
        state = in.readInt();
        mediaType = in.readInt();
        pageNo = in.readInt();
        bookId = in.readString();
        path = in.readString();
        url = in.readString();
        currentPosition = in.readInt();
        duration = in.readInt();
        // Any nonzero int reads as true; writeToParcel writes only 1 or 0.
        movieClicked = in.readInt() != 0;
        x = in.readFloat();
        y = in.readFloat();
        w = in.readFloat();
        h = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(state);
        out.writeInt(mediaType);
        out.writeInt(pageNo);
        out.writeString(bookId);
        out.writeString(path);
        out.writeString(url);
        out.writeInt(currentPosition);
        out.writeInt(duration);
        out.writeInt(movieClicked ? 1 : 0);
        out.writeFloat(x);
        out.writeFloat(y);
        out.writeFloat(w);
        out.writeFloat(h);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MediaState> CREATOR = new Parcelable.Creator<MediaState>() {
        public MediaState createFromParcel(Parcel in) {
            return new MediaState(in);
        }

        public MediaState[] newArray(int size) {
            return new MediaState[size];
        }
    };

    /** Back to nothing playing. */
    public void reset() {
        // Each field gets Java's default for its type (0, null or false), so a reset object writes
        // the same parcel as a freshly built one.
        state = 0;
        mediaType = 0;
        pageNo = 0;
        bookId = null;
        path = null;
        url = null;
        currentPosition = 0;
        duration = 0;
        movieClicked = false;
        // The chained assignment sets all four box values to 0.
        x = y = w = h = 0;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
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

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isMovieClicked() {
        return movieClicked;
    }

    public void setMovieClicked(boolean movieClicked) {
        this.movieClicked = movieClicked;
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
}
