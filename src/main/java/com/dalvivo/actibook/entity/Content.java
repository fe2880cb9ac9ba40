/*
 * Holds one table-of-contents entry: its title, destination page and level.
 */
package com.dalvivo.actibook.entity;

/**
 * An entry of the book's contents (icontent.xml).
 */
public class Content {
    private String title = "";
    /**
     * Until set, the title is empty rather than null and the destination is page 1.
     */
    private int destPage = 1;
    private int level;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getDestPage() {
        return destPage;
    }

    public void setDestPage(int destPage) {
        this.destPage = destPage;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
