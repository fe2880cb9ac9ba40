/*
 * Mutable holder of three independent flags, for contents, sample book and IBook XML reloads, each
 * read and set through its own getter and setter.
 */
package com.dalvivo.actibook.util;

/**
 * リロードされた book data の状態を保持するためのモデルクラス
 *
 */
public class BookReloadResult {

    private boolean isContentsReloaded;

    private boolean isSampleBookReloaded;

    private boolean isIBookXMLReloaded;


    /**
     * All three flags start false, so a new result reports that nothing was reloaded until a
     * setter says otherwise.
     */
    public BookReloadResult(){
        this.isContentsReloaded = false;
        this.isSampleBookReloaded = false;
        this.isIBookXMLReloaded = false;
    }

    public boolean isContentsReloaded() {
        return isContentsReloaded;
    }

    public void setContentsReloaded(boolean contentsReloaded) {
        isContentsReloaded = contentsReloaded;
    }

    public boolean isSampleBookReloaded() {
        return isSampleBookReloaded;
    }

    public void setSampleBookReloaded(boolean sampleBookReloaded) {
        isSampleBookReloaded = sampleBookReloaded;
    }

    public boolean isIBookXMLReloaded() {
        return isIBookXMLReloaded;
    }

    public void setIBookXMLReloaded(boolean IBookXMLReloaded) {
        isIBookXMLReloaded = IBookXMLReloaded;
    }
}
