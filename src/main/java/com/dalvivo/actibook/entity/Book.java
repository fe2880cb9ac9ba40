/*
 * Holds one book's settings and parser flags as mutable fields, mostly strings and booleans that
 * callers fill through setters and read back unchanged. Most accessors store or return values as
 * they are, and the list getters hand out the live lists, so a caller's changes show up in this
 * object. The real logic is in getW and getH, which turn stored strings into Float values, and in
 * the four count getters, which parse a zoom folder string and look up the matching DivCount
 * through getCount. setDivCount must run before any count getter, and setZoomhdFolder before the
 * HD pair, or they throw.
 */
package com.dalvivo.actibook.entity;

import com.dalvivo.actibook.util.DebugUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Actibook固有のBook
 */
public class Book {

    /**
     * Passed as the first argument to both DebugUtil.i calls in getCount.
     */
    private static final String TAG = "Book";

    /**
     * Apart from the cases noted below, String fields start as empty strings and flags as false,
     * so getters return "" or false rather than null until a setter stores null;
     * isHavingDownloadMode and isSpread start true instead, and zoomsdFolder starts as "3".
     */
    private String id = "";
    private String AuthVersion = "";
    private String name = "";
    private String title = "";
    private String total = "";
    private String shareUrl = "";
    private boolean toright = false;
    private boolean cover = false;
    private boolean isSharePagecode  = false;
    /**
     * Kept as text; getW parses it on every call, so text that is not a number only fails when it
     * is read.
     */
    private String w = "";
    private String h = "";
    private String divW="";
    private String divH="";
    /**
     * Start as empty lists; the setters replace the reference rather than copying, and the getters
     * return that same list.
     */
    private ArrayList<String> stepx = new ArrayList<>();
    private ArrayList<String> stepy = new ArrayList<>();
    private String xmlkey = "";
    private String bookMusicFileName = "";
    private String zooms = "";
    private String maxPinchZoomLevel = "";
    /**
     * Starts empty and nothing here fills it from zooms; unlike HistoryBook, this class has no
     * lazy parsing, so it only holds what setZoomLevels stores.
     */
    private ArrayList<Float> zoomLevels = new ArrayList<>();
    /**
     * Parsed with Integer.parseInt by getDetailCountX and getDetailCountY; the "3" default lets
     * those getters run without a setter, looking up the DivCount whose getZoom() is 3.
     */
    private String zoomsdFolder = "3";
    /**
     * Parsed with Integer.parseInt by getHDCountX and getHDCountY, so it must hold an integer
     * string before they run; the empty default is not a number and makes them throw
     * NumberFormatException.
     */
    private String zoomhdFolder = "";

    private boolean isParsingDiv = false;
    private boolean isParsingStep = false;
    private boolean isParsedError = false;
    private boolean isBookXMLParsedLocalOnly = false;
    private boolean isHavingCover = false;
    private boolean isToLeft = false;
    private boolean isHavingDownloadMode = true;
    private boolean isHavingNoCache = false;
    private String pageLinkColor = "";
    private String pageLinkHighLight = "";
    private boolean isDownloadOnly = false;
    private boolean isSearchTool = false;
    private boolean isPenTool = false;
    private boolean isShareTool = false;
    private String pageSearchColor = "";
    private String pageSearchSelectedColor = "";
    private String GAID = "";
    private boolean isDrm = false;
    private int sortNo = 0;
    private boolean isShouldAnalytics = false;
    private boolean isSpread = true;
    private String hl = "";

    public boolean isDownloadOnly() {
        return isDownloadOnly;
    }

    public void setDownloadOnly(boolean downloadOnly) {
        isDownloadOnly = downloadOnly;
    }

    public boolean isSearchTool() {
        return isSearchTool;
    }

    public void setSearchTool(boolean searchTool) {
        isSearchTool = searchTool;
    }

    public boolean isPenTool() {
        return isPenTool;
    }

    public void setPenTool(boolean penTool) {
        isPenTool = penTool;
    }

    public void setShareUrl(String ShareUrl) {
        this.shareUrl = ShareUrl;
    }
    public boolean isShareTool() {
        return isShareTool;
    }

    public boolean isSharePagecode(){
        return isSharePagecode;
    }
    public void setShareTool(boolean shareTool) {
        isShareTool = shareTool;
    }
    public void setSharePagecode(boolean isSharePagecode){
        this.isSharePagecode=isSharePagecode;
    }
    public String getShareUrl() {
        return shareUrl;
    }

    public String getPageSearchColor() {
        return pageSearchColor;
    }

    public void setPageSearchColor(String pageSearchColor) {
        this.pageSearchColor = pageSearchColor;
    }

    public String getPageSearchSelectedColor() {
        return pageSearchSelectedColor;
    }

    public void setPageSearchSelectedColor(String pageSearchSelectedColor) {
        this.pageSearchSelectedColor = pageSearchSelectedColor;
    }

    public String getGAID() {
        return GAID;
    }

    public void setGAID(String GAID) {
        this.GAID = GAID;
    }

    public boolean isDrm() {
        return isDrm;
    }

    public void setIsDrm(boolean isDrm) {
        this.isDrm = isDrm;
    }

    public int getSortNo() {
        return sortNo;
    }

    public void setSortNo(int sortNo) {
        this.sortNo = sortNo;
    }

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
     * Backed by isToLeft, a separate field from toright; setting one leaves the other as it was.
     */
    public boolean getIsToLeft() {
        return isToLeft;
    }

    public void setIsToLeft(boolean isToLeft) {
        this.isToLeft = isToLeft;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAuthVersion() {
        return AuthVersion;
    }

    public void setAuthVersion(String authVersion) {
        AuthVersion = authVersion;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public boolean getToRight() {
        return toright;
    }

    public void setToRight(boolean toright) {
        this.toright = toright;
    }

    public boolean getCover() {
        return cover;
    }

    public void setCover(boolean cover) {
        this.cover = cover;
    }
    /**
     * Returns null while the field is still "", so callers can tell an unset value from a number;
     * otherwise it parses, e.g. "1024" gives 1024.0f. A null stored by setW is not equal to "" and
     * reaches Float.parseFloat, which throws NullPointerException, and non-numeric text throws
     * NumberFormatException.
     */
    public Float getW(){
        return "".equals(w) ? null:Float.parseFloat(w);
    }

    public void setW(String w) {
        this.w = w;
    }
    /**
     * Same rule as getW: "" gives null, and "768.5" gives 768.5f.
     */
    public Float getH(){
        return "".equals(h) ? null:Float.parseFloat(h);
    }

    public void setH(String h) {
        this.h = h;
    }

    public String getDivW() {
        return divW;
    }

    public void setDivW(String divW) {
        this.divW = divW;
    }

    public String getDivH() {
        return divH;
    }

    public void setDivH(String divH) {
        this.divH = divH;
    }

    public String getZooms() {
        return zooms;
    }

    public void setZooms(String zooms) {
        this.zooms = zooms;
    }

    public String getMaxPinchZoomLevel() {
        return maxPinchZoomLevel;
    }

    public void setMaxPinchZoomLevel(String maxPinchZoomLevel) {
        this.maxPinchZoomLevel = maxPinchZoomLevel;
    }

    public ArrayList<Float> getZoomLevels() {
        return zoomLevels;
    }

    public void setZoomLevels(ArrayList<Float> zoomLevels) {
        this.zoomLevels = zoomLevels;
    }

    public String getZoomsdFolder() {
        return zoomsdFolder;
    }

    public void setZoomsdFolder(String zoomsdFolder) {
        this.zoomsdFolder = zoomsdFolder;
    }

    public String getZoomhdFolder() {
        return zoomhdFolder;
    }

    public void setZoomhdFolder(String zoomhdFolder) {
        this.zoomhdFolder = zoomhdFolder;
    }

    public boolean getIsParsingDiv() {
        return isParsingDiv;
    }

    public void setIsParsingDiv(boolean isParsingDiv) {
        this.isParsingDiv = isParsingDiv;
    }

    public boolean getIsParsingStep() {
        return isParsingStep;
    }

    public void setIsParsingStep(boolean isParsingStep) {
        this.isParsingStep = isParsingStep;
    }

    public boolean getIsParsedError() {
        return isParsedError;
    }

    public void setIsParsedError(boolean isParsedError) {
        this.isParsedError = isParsedError;
    }

    public boolean getIsBookXMLParsedLocalOnly() {
        return isBookXMLParsedLocalOnly;
    }

    public void setIsBookXMLParsedLocalOnly(boolean isBookXMLParsedLocalOnly) {
        this.isBookXMLParsedLocalOnly = isBookXMLParsedLocalOnly;
    }

    public boolean getIsHavingCover() {
        return isHavingCover;
    }

    public void setIsHavingCover(boolean isHavingCover) {
        this.isHavingCover = isHavingCover;
    }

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

    public boolean getIsHavingDownloadMode() {
        return isHavingDownloadMode;
    }

    public void setIsHavingDownloadMode(boolean isHavingDownloadMode) {
        this.isHavingDownloadMode = isHavingDownloadMode;
    }

    public boolean getIsHavingNoCache() {
        return isHavingNoCache;
    }

    /**
     * Stores the flag that getIsHavingNoCache reads.
     */
    public void setHavingNoCache(boolean havingNoCache) {
        isHavingNoCache = havingNoCache;
    }

    public String getPageLinkColor() {
        return pageLinkColor;
    }

    public void setPageLinkColor(String pageLinkColor) {
        this.pageLinkColor = pageLinkColor;
    }

    public String getPageLinkHighLight() {
        return pageLinkHighLight;
    }

    public void setPageLinkHighLight(String pageLinkHighLight) {
        this.pageLinkHighLight = pageLinkHighLight;
    }

    public boolean isShouldAnalytics() {
        return isShouldAnalytics;
    }

    /**
     * Stores the flag that isShouldAnalytics reads.
     */
    public void setShouldActianalytics(boolean shouldAnalytics) {
        isShouldAnalytics = shouldAnalytics;
    }

    public boolean getIsSpread() {
        return this.isSpread;
    }

    public void setSpread(boolean isSpread) {
        this.isSpread = isSpread;
    }

    public void setHL(String hl) {
        this.hl = hl;
    }

    public String getHL()
    {
        return this.hl;
    }


    /**
     * Has no initializer, so it is null until setDivCount; a count getter called before then fails
     * inside getCount when it asks the null list for an iterator.
     */
    private List<DivCount> divCounts;

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<DivCount> getDivCount() {
        return divCounts;
    }

    public void setDivCount(List<DivCount> divCounts) {
        this.divCounts = divCounts;
    }

    /**
     * Parses zoomhdFolder and returns getX of the DivCount with that zoom; e.g. zoomhdFolder "4"
     * with entries for zooms 2 and 4 returns the second entry's x. With no match, getCount returns
     * null and this throws NullPointerException with message "divCount is null", so callers get an
     * exception rather than a fallback value.
     */
    public int getHDCountX() {
        int zoom = Integer.parseInt(zoomhdFolder);
        DivCount divCount = getCount(getDivCount(), zoom);
        if (divCount == null) {
            throw new NullPointerException("divCount is null");
        }
        return divCount.getX();
    }

    /**
     * Same lookup as getHDCountX but returns getY; the list is searched again on each call.
     */
    public int getHDCountY() {
        int zoom = Integer.parseInt(zoomhdFolder);
        DivCount divCount = getCount(getDivCount(), zoom);
        if (divCount == null) {
            throw new NullPointerException("divCount is null");
        }
        return divCount.getY();
    }

    /**
     * Same as getHDCountX but keyed by zoomsdFolder, so with the "3" default the list needs an
     * entry whose getZoom() is 3.
     */
    public int getDetailCountX() {
        int zoom = Integer.parseInt(zoomsdFolder);
        DivCount divCount = getCount(getDivCount(), zoom);
        if (divCount == null) {
            throw new NullPointerException("divCount is null");
        }
        return divCount.getX();
    }

    /**
     * Same lookup as getDetailCountX but returns getY.
     */
    public int getDetailCountY() {
        int zoom = Integer.parseInt(zoomsdFolder);
        DivCount divCount = getCount(getDivCount(), zoom);
        if (divCount == null) {
            throw new NullPointerException("divCount is null");
        }
        return divCount.getY();
    }

    /**
     * Linear search in list order that returns the first entry whose getZoom() equals zoom, so
     * with duplicate zooms the earlier entry wins; an empty list or no match returns null.
     * DebugUtil.i is called once with the zoom and then once per entry with its toString, before
     * that entry is compared.
     */
    private DivCount getCount(List<DivCount> divCounts, int zoom) {
        DebugUtil.i(TAG, "zoom : " + zoom);
        Iterator<DivCount> iterator = divCounts.iterator();
        while (iterator.hasNext()) {
            DivCount divCount = iterator.next();
            DebugUtil.i(TAG, "DivCount : " + divCount.toString());
            if (divCount.getZoom() == zoom) {
                return divCount;
            }
        }
        return null;
    }

}
