/*
 * Reads a cached link XML into Link objects. parse checks the cache file, deletes it and calls
 * saveXMLFile with uri when the check fails, reads the whole stream into a string, escapes every &
 * and parses that copy from memory. Only start tags named Link are used; each becomes one Link
 * whose Page, Title, URL and Kind attributes are copied in whatever order they appear, and other
 * attributes are ignored. Null is returned when the stream cannot be opened or read; parse errors
 * are printed and the links read so far are returned.
 */
package com.dalvivo.actibook.util.xmlparser;

import com.dalvivo.actibook.entity.Link;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LinkXMLParser extends XMLParserTemplate {
    private String uri;

    public LinkXMLParser(String uri) {
        // xmlName is inherited from XMLParserTemplate; the file-list and page-link parsers do not
        // set it.
        this.xmlName = "link.xml";
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public <E> ArrayList<Link> parse(String url, String key, boolean isDrm) {
        // Delegates with retry set to false.
        return parse(url, key, isDrm, false);
    }

    public <E> ArrayList<Link> parse(String cacheFilePath, String key, boolean isDrm,boolean retry) {
        // 解析結果を格納する連結リスト
        ArrayList<Link> links = null;

        if (!XmlUtil.isXmlFormatCorrect(cacheFilePath, key, isDrm)) {
            FileCache.deleteFile(cacheFilePath);
            FileCache.saveXMLFile(cacheFilePath, uri, key, isDrm);
        }

        InputStream in = FileCache.getInputStream(cacheFilePath, key, isDrm);
        if (in == null) return links;

        String xml = null;
        try {
            // The text must be in memory because the & escape below runs on it before parsing; on
            // IOException xml stays null and parse returns null.
            xml = inputStreamToString(in);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Every & becomes the reference &#38; so that bare ampersands parse. Existing references
        // are affected too: &lt; becomes &#38;lt; and reaches the attribute as the literal text
        // &lt;.
        if (xml == null) return links;
        // &を文字参照に置き換えてから解析する
        xml = xml.replaceAll("&", "&#38;");
        in = new ByteArrayInputStream(xml.getBytes());

        // 連結リストを初期化する
        links = new ArrayList<Link>();

        try {
            // The parser reads the escaped in-memory copy, not the cache file.
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            xpp.setInput(in, "UTF-8");
            // イベント取得
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                //パーサを判断して
                switch (eventType) {
                    // 開始タグの場合
                    case XmlPullParser.START_TAG: {
                        String tag = xpp.getName();
                        // Linkの場合
                        if ("Link".equals(tag)) {
                            Link plink = new Link();
                            // 属性をLinkクラスに入れる
                            int count = xpp.getAttributeCount();
                            for (int j = 0; j < count; j++) {
                                String attributeName = xpp.getAttributeName(j);
                                // ページを取得する
                                if ("Page".equals(attributeName)) {
                                    try {
                                        // A non-numeric Page is printed and skipped; the Link
                                        // keeps its default page and is still added.
                                        plink.setPage(Integer.parseInt(xpp.getAttributeValue(j)));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // タイトルを取得する
                                else if ("Title".equals(attributeName)) {
                                    String titleStr = xpp.getAttributeValue(j);
                                    //表記の変更を行う
                                    titleStr = ncr(BookXMLParser.replaceLinkTitleCharacters(titleStr));
                                    plink.setTitle(titleStr);
                                }
                                // URLを取得する
                                else if ("URL".equals(attributeName)) {
                                    String urlStr = xpp.getAttributeValue(j);

                                    // URL handling mirrors Title but uses BookXMLParser's URL
                                    // replacement.
                                    urlStr = ncr(BookXMLParser.replaceLinkURLXMLCharacters(urlStr));
                                    plink.setUrl(urlStr);
                                }

                                // 種類を取得する
                                else if ("Kind".equals(attributeName)) {
                                    try {
                                        // A non-numeric Kind is handled like Page: printed,
                                        // default kept, Link still added.
                                        plink.setKind(Integer.parseInt(xpp.getAttributeValue(j)));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }

                            //リンクを追加
                            links.add(plink);
                        }
                    }
                    // Only START_TAG events are handled; text and end tags go straight to next().
                    break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            // A malformed document ends the loop early, and the links already added are still
            // returned.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // 流を閉じる
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return links;
    }
}
