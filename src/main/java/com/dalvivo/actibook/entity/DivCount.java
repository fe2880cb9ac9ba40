package com.dalvivo.actibook.entity;

/**
 * A zoom level of ibook.xml's div: how many tiles across (x) and down (y) a page has at that
 * zoom. Sorted by zoom, smallest first.
 */
public class DivCount implements Comparable<DivCount> {
    private int x;
    private int y;
    private int zoom;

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

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    @Override
    public int compareTo(DivCount another) {
        return Integer.compare(zoom, another.zoom);
    }
}
