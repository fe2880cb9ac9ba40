/*
 * Holds a link's title, URL, kind, page and comment.
 */
package com.dalvivo.actibook.entity;

/**
 * A link of link.xml (id -1) or one handed to the link list.
 */
public class Link {
    private int id = -1;
    private String title = "";
    /**
     * Title, url and comment start as empty strings, so their getters return non-null values even
     * if the setters are never called.
     */
    private String url = "";
    private int kind;
    private int page;
    private String comment = "";
    private int goToLinkPageNo;

    public int getId() {
        return id;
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

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getComment() {
        return comment;
    }

    public int getGoToLinkPageNo() {
        return goToLinkPageNo;
    }
}
