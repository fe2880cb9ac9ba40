/*
 * Holds a book record with its identifiers and password, parsed settings, parser flags and
 * download and listing state, all as mutable fields with plain getters and setters. Unlike Book,
 * many flags are boxed Boolean, so a caller can store null, and unboxing that value throws
 * NullPointerException. The one derived value is getZoomLevels, which builds a Float list from the
 * comma-separated zooms string on its first call and then keeps it, so setZooms must happen before
 * that first read. w, h, divW and divH are returned as stored strings here, with no parsing.
 */
package com.dalvivo.actibook.entity;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class HistoryBook {

    /**
     * String fields start as empty strings, so their getters return "" rather than null until a
     * setter stores null.
     */
    private String id="";
    private String password="";
    private String book_url = "";
    private String userID = "";
    private String userGroupID = "";
    private String author_string="";
    private String auth_version = "";
    private String name = "";
    private String title = "";
    private String total = "";
    private Boolean toright = false;
    private Boolean cover = false;
    private String w = "";
    private String h = "";
    private String divW="";
    private String divH="";
    /**
     * Start as empty lists; the getters return the stored lists, so a caller's changes land in
     * this object.
     */
    private ArrayList<String> stepx = new ArrayList<>();
    private ArrayList<String> stepy = new ArrayList<>();
    private String xmlkey = "";
    private String bookMusicFileName = "";
    private String zooms = "";
    /**
     * No initializer: null marks the list as not yet built, and getZoomLevels uses that to build
     * it from zooms on first use.
     */
    private ArrayList<Float> zoomLevels;
    /**
     * These parser flags are only stored and returned; no method here consults them.
     */
    private Boolean isParsingName=false;
    private Boolean isParsingTitle=false;
    private Boolean isParsingTotal=false;
    private Boolean isParsingW=false;
    private Boolean isParsingH=false;
    private Boolean isParsingDiv=false;
    private Boolean isParsingStep=false;
    private Boolean isParsingXmlKey=false;
    private Boolean isParsingBookMusic=false;
    private Boolean isParsedError=false;
    private Boolean isBookXMLParsedLocalOnly=false;
    private Boolean isHavingCover=false;
    private Boolean isToLeft=false;
    /**
     * Starts false here, while Book's matching flag starts true.
     */
    private Boolean isHavingDownloadMode=false;
    private Boolean isNoCache=false;
    private Boolean isDownloadCompleted=false;
    /**
     * Kept as a string, while downloadedTotalFileCount is an int; nothing here converts between
     * them.
     */
    private String downloadedFileCount="";
    private int downloadedTotalFileCount=0;
    /**
     * No initializer, so sortNo and bookGroupId start at 0.
     */
    private int sortNo;
    private String history_date = "";
    /**
     * Starts at 1, and is read and written through getCsid and setCsid.
     */
    private int bookCsid=1;
    private Boolean isReaded=false;
    private int bookGroupId;
    /**
     * isDrm, isInBookShelf, isInHistoryList and isSpread are primitive boolean, so unlike the
     * Boolean fields above they never hold null.
     */
    private boolean isDrm=false;
    private boolean isInBookShelf=false;
    private boolean isInHistoryList=false;
    /**
     * Starts false, while Book's isSpread starts true.
     */
    private boolean isSpread=false;

    public ArrayList<String> getStepx() {
        return stepx;
    }

    public void setStepx(ArrayList<String> stepx) {
        this.stepx = stepx;
    }

    public ArrayList<String> getStepy() {
        return stepy;
    }

    public void setStepy(ArrayList<String> stepy) {
        this.stepy = stepy;
    }

    /**
     * Backed by isToLeft, a separate field from toright; setting one leaves the other unchanged.
     */
    public Boolean isToLeft() {
        return isToLeft;
    }

    public void setToLeft(Boolean isToLeft) {
        this.isToLeft = isToLeft;
    }

    public String getId() {
        return id;
    }

    public void setCsid(int bookCsid) {
        this.bookCsid = bookCsid;
    }

    public int getCsid() {
        return bookCsid;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPassword(){
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getBookUrl(){
        return book_url;
    }

    public void setBookUrl(String book_url) {
        this.book_url = book_url;
    }

    public String getUserID(){
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserGroupID() {
        return userGroupID;
    }

    public void setUserGroupID(String groupID) {
        this.userGroupID = groupID;
    }

    public String getAuthorString(){
        return author_string;
    }

    public void setAuthorString(String author_string) {
        this.author_string = author_string;
    }

    public String getAuthVersion(){
        return auth_version;
    }

    public void setAuthVersion(String auth_version) {
        this.auth_version = auth_version;
    }

    public String getName(){
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle(){
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTotal(){
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public Boolean getToright(){
        return toright;
    }

    public void setToright(Boolean toright) {
        this.toright = toright;
    }

    public Boolean getCover(){
        return cover;
    }

    public void setCover(Boolean cover) {
        this.cover = cover;
    }

    public String getW(){
        return w;
    }

    public void setW(String w) {
        this.w = w;
    }

    public String getH(){
        return h;
    }

    public void setH(String h) {
        this.h = h;
    }

    public String getDivW(){
        return divW;
    }

    public void setDivW(String divW) {
        this.divW = divW;
    }

    public String getDivH(){
        return divH;
    }

    public void setDivH(String divH) {
        this.divH = divH;
    }

    public String getZooms() { return zooms; }

    public void setZooms(String zooms) { this.zooms = zooms; }

    /**
     * On the first call with no list stored, splits zooms on commas and parses each token, e.g.
     * "1,2.5,4" gives [1.0, 2.5, 4.0]; later calls return that same list. Because the list is
     * kept, a later setZooms does not change the result unless setZoomLevels(null) clears it
     * first.
     */
    public ArrayList<Float> getZoomLevels(){
        if(this.zoomLevels == null) {
            this.zoomLevels = new ArrayList<>();
            // StringTokenizer treats consecutive commas as one separator, so ",," adds nothing and
            // "" leaves the list empty.
            StringTokenizer st = new StringTokenizer(this.getZooms(), ",");
            while (st.hasMoreTokens()) {
                this.zoomLevels.add(Float.parseFloat(st.nextToken()));
            }
        }
        return zoomLevels;
    }

    /**
     * A stored list is returned as is, with no parsing; storing null makes the next getZoomLevels
     * rebuild the list from zooms.
     */
    public void setZoomLevels(ArrayList<Float> zoomLevels){
        this.zoomLevels = zoomLevels;
    }

    public Boolean isParsingName(){
        return isParsingName;
    }

    public void setParsingName(Boolean isParsingName) { this.isParsingName = isParsingName; }

    public Boolean isParsingTitle(){
        return isParsingTitle;
    }

    public void setParsingTitle(Boolean isParsingTitle) { this.isParsingTitle = isParsingTitle; }

    public Boolean isParsingTotal(){
        return isParsingTotal;
    }

    public void setParsingTotal(Boolean isParsingTotal) { this.isParsingTotal = isParsingTotal; }

    public Boolean isParsingW(){
        return isParsingW;
    }

    public void setParsingW(Boolean isParsingW) { this.isParsingW = isParsingW; }

    public Boolean isParsingH(){
        return isParsingH;
    }

    public void setParsingH(Boolean isParsingH) { this.isParsingH = isParsingH; }

    public Boolean isParsingDiv(){
        return isParsingDiv;
    }

    public void setParsingDiv(Boolean isParsingDiv) { this.isParsingDiv = isParsingDiv; }

    public Boolean isParsingStep(){
        return isParsingStep;
    }

    public void setParsingStep(Boolean isParsingStep) { this.isParsingStep = isParsingStep; }

    public Boolean isParsingXmlKey(){
        return isParsingXmlKey;
    }

    public void setParsingXmlKey(Boolean isParsingXmlKey) { this.isParsingXmlKey = isParsingXmlKey; }

    public Boolean isParsingBookMusic(){
        return isParsingBookMusic;
    }

    public void setParsingBookMusic(Boolean isParsingBookMusic) { this.isParsingBookMusic = isParsingBookMusic; }

    public Boolean isParsedError(){
        return isParsedError;
    }

    public void setParsedError(Boolean isParsedError) { this.isParsedError = isParsedError; }

    public Boolean isBookXMLParsedLocalOnly(){
        return isBookXMLParsedLocalOnly;
    }

    public void setBookXMLParsedLocalOnly(Boolean isBookXMLParsedLocalOnly) { this.isBookXMLParsedLocalOnly = isBookXMLParsedLocalOnly; }

    public Boolean isHavingCover(){
        return isHavingCover;
    }

    public void setHavingCover(Boolean isHavingCover) { this.isHavingCover = isHavingCover; }

    public String getXmlkey() {
        return xmlkey;
    }

    public void setXmlkey(String xmlkey) {
        this.xmlkey = xmlkey;
    }

    public String getBookMusicFileName() {
        return bookMusicFileName;
    }

    public void setBookMusicFileName(String bookMusicFileName) {
        this.bookMusicFileName = bookMusicFileName;
    }

    public Boolean isHavingDownloadMode(){
        return isHavingDownloadMode;
    }

    public void setHavingDownloadMode(Boolean isHavingDownloadMode) { this.isHavingDownloadMode = isHavingDownloadMode; }

    /**
     * Accessor pair for isNoCache, under the name HavingisNoCache.
     */
    public Boolean isHavingisNoCache(){
        return isNoCache;
    }

    public void setHavingisNoCache(Boolean isNoCache) { this.isNoCache = isNoCache; }

    /**
     * Read side of setDownloadCompleted.
     */
    public Boolean getIsDownloadCompleted(){
        return isDownloadCompleted;
    }

    public void setDownloadCompleted(Boolean isDownloadCompleted) { this.isDownloadCompleted = isDownloadCompleted; }

    public String getDownloadedFileCount(){
        return downloadedFileCount;
    }

    public void setDownloadedFileCount(String downloadedFileCount) { this.downloadedFileCount = downloadedFileCount; }

    public int getDownloadedTotalFileCount() {
        return downloadedTotalFileCount;
    }

    public void setDownloadedTotalFileCount(int downloadedTotalFileCount) { this.downloadedTotalFileCount = downloadedTotalFileCount; }

    public int getSortNo() {
        return sortNo;
    }

    public void setSortNo(int sortNo) {
        this.sortNo = sortNo;
    }

    public String getHistory_date() {
        return history_date;
    }

    public void setHistory_date(String history_date) {
        this.history_date = history_date;
    }

    public int getBookGroupId() {
        return bookGroupId;
    }

    public void setBookGroupId(int bookGroupId) {
        this.bookGroupId = bookGroupId;
    }

    public boolean isDrm() {
        return isDrm;
    }

    public void setIsDrm(boolean isDrm) {
        this.isDrm = isDrm;
    }

    /**
     * Boxed like the parser flags, so a null stored by setReaded comes back as null.
     */
    public Boolean isReaded() {
        return isReaded;
    }

    public void setReaded(Boolean readed) {
        isReaded = readed;
    }

    public boolean isInBookShelf() {
        return isInBookShelf;
    }

    public void setIsInBookShelf(boolean havingBookShelf) {
        isInBookShelf = havingBookShelf;
    }

    public boolean isInHistoryList() {
        return isInHistoryList;
    }

    public void setIsInHistoryList(boolean havingHistoryList) {
        isInHistoryList = havingHistoryList;
    }

    public boolean isSpread() {
        return isSpread;
    }

    public void setSpread(boolean spread) {
        isSpread = spread;
    }

}
