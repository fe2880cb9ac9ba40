/*
 * Reads a cached page-link XML into PageLink objects holding a page number, title, URL, kind,
 * position, size and an auto flag. parse checks the cache file, deletes it and calls saveXMLFile
 * with uri when the check fails, reads it into a string with every & escaped and parses that copy
 * from memory. Each start tag named Link yields one PageLink, filled by a single pass over its
 * attributes in document order. Numeric attributes are validated before parsing, and the first
 * invalid one ends the pass, but the PageLink is still added. Null is returned only when no stream
 * can be opened; parse errors are printed and the links read so far are returned.
 */
package com.dalvivo.actibook.util.xmlparser;

import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.ValidationUtil;
import com.dalvivo.actibook.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PageLinkXMLParser extends XMLParserTemplate {
    /**
     * Passed to saveXMLFile only when the cached file fails the format check.
     */
    private String uri;

    public PageLinkXMLParser(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    /**
     * Later parse calls use the new value when they save the cache again.
     */
    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public <E> ArrayList<PageLink> parse(String cacheFilePath, String key, boolean isDrm) {
        // 解析した結果を格納する配列リスト
        ArrayList<PageLink> pagelinks = null;


        if (!XmlUtil.isXmlFormatCorrect(cacheFilePath, key, isDrm)) {
            FileCache.deleteFile(cacheFilePath);
            FileCache.saveXMLFile(cacheFilePath, uri, key, isDrm);
        }

        InputStream in = FileCache.getInputStream(cacheFilePath, key, isDrm);
        // A null stream gives null, whereas a document with no Link elements gives an empty list.
        if (in == null) return pagelinks;

        // &を文字参照に置き換えてから解析する
        String xml = XmlUtil.inputStreamToString(in);
        // Every & becomes &#38; so that bare ampersands parse. An existing reference such as &lt;
        // therefore reaches the attribute as the literal text &lt;.
        xml = xml.replaceAll("&", "&#38;");
        in = new ByteArrayInputStream(xml.getBytes());


        // 配列リストを初期化する
        pagelinks = new ArrayList<PageLink>();
        // From here a non-null list is returned, even if creating the parser fails.
        try {
            // XMLパーサーを取得し
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            //入力を設定する
            xpp.setInput(in, "UTF-8");
            //イベント取得
            int eventType = xpp.getEventType();
            //ドキュメントの終了まで
            while (eventType != XmlPullParser.END_DOCUMENT) {
                //パーサを判断して
                switch (eventType) {
                    //開始タグの場合
                    case XmlPullParser.START_TAG: {
                        //Linkの場合
                        String tag = xpp.getName();
                        if ("Link".equals(tag)) {
                            PageLink pagelink = new PageLink();
                            //属性を順に取得する
                            int count = xpp.getAttributeCount();
                            for (int j = 0; j < count; j++) {
                                String attributeName = xpp.getAttributeName(j);
                                String attributeValue = xpp.getAttributeValue(j);

                                // isNo starts true for each attribute and turns false only when a
                                // numeric attribute fails its check.
                                boolean isNo = true;
                                // ページを取得する
                                if ("Page".equals(attributeName)) {
                                    // Page and Kind are checked with isNatureNumber instead of
                                    // catching NumberFormatException as LinkXMLParser does.
                                    if (ValidationUtil.isNatureNumber(attributeValue)) {
                                        pagelink.setPageNo(Integer.parseInt(attributeValue));
                                    } else {
                                        isNo = false;

                                    }
                                }
                                // /Title/を取得する
                                else if ("Title".equals(attributeName)) {
                                    // ncr runs before replaceXmlIllegalCharacters, the reverse of
                                    // LinkXMLParser's title order, and XmlUtil's replacement is
                                    // used rather than BookXMLParser's.
                                    attributeValue = XmlUtil.replaceXmlIllegalCharacters(ncr(attributeValue));
                                    pagelink.setTitle(attributeValue);
                                }
                                // URLを取得する
                                else if ("URL".equals(attributeName)) {
                                    // URL uses ncr and then XmlUtil.replaceLinkURLXMLCharacters,
                                    // again the reverse of LinkXMLParser's order.
                                    attributeValue = XmlUtil.replaceLinkURLXMLCharacters(ncr(attributeValue));
                                    pagelink.setUrl(attributeValue);
                                }
                                // リンクの種類を取得する
                                else if ("Kind".equals(attributeName)) {
                                    if (ValidationUtil.isNatureNumber(attributeValue)) {
                                        pagelink.setKind(Integer.parseInt(attributeValue));
                                    } else {
                                        isNo = false;
                                    }
                                }
                                // X座標
                                else if ("X".equals(attributeName)) {
                                    // X, Y, W and H must pass isRealNumber and are stored as
                                    // floats; a rejected value leaves that field at its PageLink
                                    // default.
                                    if (ValidationUtil.isRealNumber(attributeValue)) {
                                        pagelink.setX(Float.parseFloat(attributeValue));
                                    } else {
                                        isNo = false;
                                    }
                                }
                                // Y座標
                                else if ("Y".equals(attributeName)) {
                                    if (ValidationUtil.isRealNumber(attributeValue)) {
                                        pagelink.setY(Float.parseFloat(attributeValue));
                                    } else {
                                        isNo = false;
                                    }
                                }
                                // 幅を取得する
                                else if ("W".equals(attributeName)) {
                                    if (ValidationUtil.isRealNumber(attributeValue)) {
                                        pagelink.setW(Float.parseFloat(attributeValue));
                                    } else {
                                        isNo = false;
                                    }
                                }
                                // 高さを取得する
                                else if ("H".equals(attributeName)) {
                                    if (ValidationUtil.isRealNumber(attributeValue)) {
                                        pagelink.setH(Float.parseFloat(attributeValue));
                                    } else {
                                        isNo = false;
                                    }
                                }
                                // 自動の判断
                                else if ("Auto".equals(attributeName)) {

                                    // Any &#38; left in Auto is turned back into & before ncr.
                                    // Only YES, in any letter case, sets auto to true; other
                                    // values set false, and a missing Auto attribute leaves the
                                    // PageLink default.
                                    attributeValue = ncr(attributeValue.replaceAll("&#38;","&"));
                                    pagelink.setAuto(attributeValue.equalsIgnoreCase("YES"));

                                }

                                // 数値でない属性があれば終了
                                if (!isNo) {
                                    // Example: for <Link Page="3" X="abc" Title="t"/> the loop
                                    // sets page 3, rejects X and stops, so Title is never read and
                                    // the PageLink is added without it. An invalid value only cuts
                                    // off the attributes after it and never drops the entry.
                                    break;
                                }
                            }
                            // 配列リストにポイント追加とする
                            pagelinks.add(pagelink);
                        }
                    }
                    // Start tags other than Link, and all other event types, are skipped.
                    break;
                }
                // 次のイベントタイプ取得する
                eventType = xpp.next();
            }
            //パーサを生成失敗
        } catch (XmlPullParserException e) {
            // A parse error ends the loop, and the PageLinks already added are returned.
            e.printStackTrace();
            //分析失敗
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return pagelinks;
    }
}
