package com.dalvivo.actibook.component;

import android.os.Build;

import com.dalvivo.actibook.util.TimeUtil;
import com.dalvivo.actibook.util.UrlUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 这里使用工程模式来设置和维护trackevent
 *
 */
public class TrackEventFactory {

    /*Event Commons*/
    private TrackEvent event = new TrackEvent();
    /**
     * These stay null until init() runs; every create method passes them on unchanged, so init()
     * must come first.
     */
    private String deviceUniqeNumber = null;
    private String eventUniqueNumber = null;
    private String bookUrl = null;
    /**
     * At most six fraction digits, no trailing zeros: 1.5f gives "1.5", 2.0f gives "2", 0.1234567f
     * gives "0.123457". The decimal separator is always a point, whatever the device's locale.
     */
    private DecimalFormat floatFormat = new DecimalFormat("#.######", new DecimalFormatSymbols(Locale.US));

    // ==================================================//
    /**
     * //共通的初始化
     * @param deviceNumber
     * @param eventNumber
     * @param bookurl
     */
    public void init(String deviceNumber, String eventNumber, String bookurl) {
        // 设备唯一号
        deviceUniqeNumber = deviceNumber;
        // 事件唯一号
        eventUniqueNumber = eventNumber;
        // 书籍地址
        bookUrl = bookurl;
    }

    /**
     * //作为每个页面的唯一号
     * @param newEventNumber
     */
    public void setEventNumber(String newEventNumber){
        // Every later event uses this value as its first action part, until the next call or
        // init().
        eventUniqueNumber = newEventNumber;
    }
    // ==================================================//

    /**
     * //ユーザ行動イベント（Open Book Event）
     * @param booktitle
     * @param userid
     * @param groupid
     * @param isHasCover
     * @param isToRight
     * @return
     */
    public TrackEvent createOpenBookEvent(String booktitle,String userid, String groupid, boolean isHasCover, boolean isToRight) {
        // The same TrackEvent object is reused by every create method, so it is cleared first.
        // Callers get that shared object back, and the next create call overwrites it.
        event.Clear();
        // Open-book events use the "bk" category; all other events use "pg" (see
        // createCategoryForOperationEvent).
        event.addCategory("bk");
        event.addCategory(deviceUniqeNumber);
        event.addAction(eventUniqueNumber);
        event.addAction(bookUrl);
        // Only the title is passed through UrlUtil.encodeUrl; the device number, event number and
        // book URL are added as they stand.
        event.addAction(UrlUtil.encodeUrl(booktitle));
        // timestamp:ts=YYYY-MM-DD HH24:MI:SS
        event.addLabel(createLabelPairOfTimestamp());
        // device:dv=android
        event.addLabel(createLabelPairOfDevice());
        // device model:md=android model
        event.addLabel("md", Build.MODEL);
        // Android OS VERSION:vs=2.1.1
        event.addLabel(createLabelPairOfVersion());
        // Book Open Direction:bo=right or left
        String direction = isToRight ? "right" : "left";
        // Any value other than true gives "left"; there is no third state.
        event.addLabel("bo", direction);
        // Book Cover:bc=1・0
        String coverFlag = isHasCover ? "1" : "0";
        event.addLabel("bc", coverFlag);
        // Big Go User ID:ui=1
        event.addLabel("ui", userid);
        // Big Go Group ID:gi=1
        event.addLabel("gi", groupid);
        // This is the shared instance; read or send it before calling another create method.
        return event;
    }

    /**
     * Trackingは閲覧のページとズームを回数を計測します。
     * @param pageNo
     * @param isDoublePage
     * @return
     */
    public TrackEvent createTurnPageEvent(int pageNo, boolean isDoublePage){
        event.Clear();
        // category=pg/deviceId
        createCategoryForOperationEvent();
        // action=eventId/コンテンツ識別ID
        createActionForOperationEvent();
        // timestamp:ts=YYYY-MM-DD HH24:MI:SS
        event.addLabel(createLabelPairOfTimestamp());
        // event action:ac=tp
        event.addLabel("ac", "tp");
        // turn page:pn=[ページ番号x(xページへジャンプ, 2=2ページ, -2 = 最初のページから2ページ数増やす)
        event.addLabel("pn", String.valueOf(pageNo));
        // 見開き数:sp=[1:片ページ, 2:両ページ]
        String spreadFlag = isDoublePage ? "2" : "1";
        // "2" for a double-page spread, "1" for a single page.
        event.addLabel("sp", spreadFlag);
        return event;
    }

    /**
     * 検索回数を計測
     * @param searchWord
     * @return
     */
    public TrackEvent createSearchEvent(String searchWord) {
        event.Clear();
        // category=pg/deviceId
        createCategoryForOperationEvent();
        // action=eventId/コンテンツ識別ID
        createActionForOperationEvent();
        // timestamp:ts=YYYY-MM-DD HH24:MI:SS
        event.addLabel(createLabelPairOfTimestamp());
        // event action:ac=sr
        event.addLabel("ac", "sr");
        // search keyword:ky=php/スマートフォン
        event.addLabel("ky", UrlUtil.encodeUrl(searchWord));
        return event;
    }

    /**
     * Tracking Turn Page After Searchは各検索の検索回数とその検索のページの閲覧回数を計測します。
     * @param searchWord
     * @param pageNo
     * @return
     */
    public TrackEvent createTurnPageAfterSearchEvent(String searchWord, int pageNo){
        // The "ac" value is "sr", the same as createSearchEvent; the two differ only by the extra
        // "pn" label added here.
        event.Clear();
        // category=pg/deviceId
        createCategoryForOperationEvent();
        // action= eventId/コンテンツ識別ID
        createActionForOperationEvent();
        // timestamp:ts=YYYY-MM-DD HH24:MI:SS
        event.addLabel(createLabelPairOfTimestamp());
        // event action:ac=sr
        event.addLabel("ac", "sr");
        // search keyword:ky=php/スマートフォン
        event.addLabel("ky", UrlUtil.encodeUrl(searchWord));
        // turn page:pn=[ページ番号x(xページへジャンプ, 2=2ページ, -2 = 最初のページから2ページ数増やす)
        event.addLabel("pn", String.valueOf(pageNo));
        return event;
    }

    /*ズイン&アウト統計項目：
    ページID  event.addAction(eventUniqueNumber);
    ＜ページ番号＞
    「1」を固定値とし
    ズームレベル
    読書する向き　ｌ（横）またはｐ（縦）
    ズームイン場合のデータ x, y座標から倍率を表す値（小数点第6位まで）
    範囲：x･･0.00～1.00　y･･0.00～1.00*/
    /**
     * ズイン&アウト
     * @param pageNo
     * @param isLandscape
     * @param scale
     * @param axis_x
     * @param axis_y
     * @return
     */
    public TrackEvent createZoomInEvent(int pageNo, boolean isLandscape, float scale, float axis_x, float axis_y) {
        // The scale and coordinates are not range-checked here; they are written exactly as
        // formatFloat renders them.
        event.Clear();
        // category=pg/deviceId
        createCategoryForOperationEvent();
        // action= eventId/コンテンツ識別ID
        createActionForOperationEvent();
        //       timestamp:ts=YYYY-MM-DD HH24:MI:SS
        event.addLabel(createLabelPairOfTimestamp());
        //       event action:ac=zi
        event.addLabel("ac", "zi");
        //ページNo pn=1
        event.addLabel("pn", String.valueOf(pageNo));
        // 固定1
        event.addLabel("vl", "1");
        // 1.0-4.0
        event.addLabel("lv",formartFloat(scale));
        // 向きｌ（横）またはｐ（縦）
        event.addLabel(createLabelPairOfOrientation(isLandscape));
        // x座標［倍率］range 0.00～1.00
        event.addLabel("xr",formartFloat(axis_x));
        // y座標［倍率］range 0.00～1.00
        event.addLabel("yr",formartFloat(axis_y));
        return event;
    }

    /**
     * ズムもイメージ
     * @param pageNo
     * @param isLandscape
     * @param scale
     * @param axis_x
     * @param axis_y
     * @return
     */
    public TrackEvent createZoomInMovingEvent(int pageNo, boolean isLandscape, float scale, float axis_x, float axis_y) {
        // The labels match createZoomInEvent; only the action code differs, "zim" instead of "zi".
        event.Clear();
        // category=pg/deviceId
        createCategoryForOperationEvent();
        // action= eventId/コンテンツ識別ID
        createActionForOperationEvent();
        //       timestamp:ts=YYYY-MM-DD HH24:MI:SS
        event.addLabel(createLabelPairOfTimestamp());
        //       event action:ac=zim
        event.addLabel("ac", "zim");
        //ページNo pn=1
        event.addLabel("pn", String.valueOf(pageNo));
        // 固定1
        event.addLabel("vl", "1");
        // 1.0-4.0
        event.addLabel("lv",formartFloat(scale));
        // 向きｌ（横）またはｐ（縦）
        event.addLabel(createLabelPairOfOrientation(isLandscape));
        // x座標［倍率］range 0.00～1.00
        event.addLabel("xr",formartFloat(axis_x));
        // y座標［倍率］range 0.00～1.00
        event.addLabel("yr",formartFloat(axis_y));
        return event;
    }

    /**
     * Tracking Link Event
     * @param currentNo
     * @param targetLink
     * @param linkType
     * @return
     */
    public TrackEvent createLinkEvent(int currentNo, String targetLink, int linkType) {
        event.Clear();
        // category=pg/deviceId
        createCategoryForOperationEvent();
        // action= eventId/コンテンツ識別ID
        createActionForOperationEvent();
        //timestamp:ts=YYYY-MM-DD HH24:MI:SS
        event.addLabel(createLabelPairOfTimestamp());
        //event action:ac=lk
        event.addLabel("ac", "lk");
        //block id: pn=1
        event.addLabel("pn", String.valueOf(currentNo));
        //target link: lk=リンク先URL (URLエンコード)
        event.addLabel("lk", UrlUtil.encodeUrl(targetLink));
        //link type:ls=0
        event.addLabel("ls",String.valueOf(linkType));
        return event;
    }

    /* Sub Methods for Creating TrackingEvent's Parts */
    /*
     * ================================================
     * 重複処理
     */
    /**
     * ページ生成
     */
    protected void createCategoryForOperationEvent() {
        //category=pg/deviceId
        event.addCategory("pg");
        //pg(固定値）/デバイスID
        event.addCategory(deviceUniqeNumber);
    }

    /**
     * ページ生成
     */
    protected void createActionForOperationEvent() {
        //event id:eventId
        event.addAction(eventUniqueNumber);
        //コンテンツ識別ID
        event.addAction(bookUrl);
    }

    /**
     * device androidに固定
     *
     * @return
     */
    private NameValuePair createLabelPairOfDevice() {
        return new BasicNameValuePair("dv", "android");
    }

    /**
     * Android Versionに固定
     *
     * @return
     */
    private NameValuePair createLabelPairOfVersion() {
        return new BasicNameValuePair("vs", Build.VERSION.RELEASE);
    }

    /**
     * The "gy" label is "l" only when isLandscape is true; otherwise it is "p".
     */
    private NameValuePair createLabelPairOfOrientation(boolean isLandscape) {
        String orientation = "p";
        if (isLandscape)
            orientation = "l";
        return new BasicNameValuePair("gy", orientation);
    }

    private NameValuePair createLabelPairOfTimestamp() {
        // HH is the 24-hour clock, so 13:05 appears as "13:05:00".
        return new BasicNameValuePair("ts", TimeUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * float型を小数点第6位までに丸める
     * @param num
     * @return
     */
    public String formartFloat(float num){
        // The same formatting as the zoom labels, so a caller's number matches the value that is
        // sent.
        return floatFormat.format(num);
    }

    public void setBookUrl(String bookUrl){
        // This changes only the second action part of later events; the device and event numbers
        // are kept.
        this.bookUrl = bookUrl;
    }
}
