/*
 * Reads a cached XML file list into FileList entries with an XmlPullParser. parse checks the cache
 * file first and, if the check fails, passes the path, uri and key to FileCache.saveXMLFile; it
 * then opens the cache as a stream and walks the parser events. An entry is created at each
 * foldername or file start tag, filled from the trimmed text that follows, and added to the list
 * at the matching end tag, and the last folder name read is carried onto later file entries. Null
 * is returned only when no input stream can be opened; parse errors are printed and the entries
 * read so far are returned.
 */
package com.dalvivo.actibook.util.xmlparser;

import com.dalvivo.actibook.entity.FileList;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FileListXMLParser extends XMLParserTemplate {
    /**
     * Passed to saveXMLFile only when the cached file fails the format check; parse reads it on
     * each call, so setUri changes what later calls use.
     */
    private String uri;

    public FileListXMLParser(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public <E> ArrayList<FileList>  parse(String cacheFilePath, String key, boolean isDrm) {
        // 解析結果を格納する連結リスト
        ArrayList<FileList> fileLists = null;

        // Unlike the two link parsers, the cache file is not deleted before saveXMLFile is called.
        if (!XmlUtil.isXmlFormatCorrect(cacheFilePath, key, isDrm)) FileCache.saveXMLFile(cacheFilePath, uri, key, isDrm);
        InputStream in = FileCache.getInputStream(cacheFilePath, key, isDrm);
        // 入力が存在しない場合検索結果なしとみなす
        if (in == null) return fileLists;

        // 連結リストを初期化する
        fileLists = new ArrayList<FileList>();

        // FileList
        FileList fileList = null;
        // foldername
        String foldername = "";
        // 開始タグ
        String preTag = "";

        try {
            //ルートのタグの中身を解析する
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            xpp.setInput(in, "UTF-8");
            // イベント取得
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                //パーサーの開始タグを解析してfileListを生成する
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        //現在のタグ取得
                        preTag = xpp.getName();
                        // Other start tags still update preTag but start no entry, so text under
                        // them is ignored.
                        if ("foldername".equals(preTag)|| "file".equals(preTag)) {
                            fileList = new FileList();
                        }
                        break;

                    case XmlPullParser.TEXT:
                        String tagText = xpp.getText();
                        // テキスト有り場合
                        if (tagText != null) {
                            // Text that is empty after replacement and trim, such as indentation
                            // between tags, is skipped so it cannot overwrite a value already set.
                            if (!XmlUtil.replaceXmlIllegalCharacters(tagText).trim().equals("")) {
                                // folderNameを取得する
                                if ("foldername".equals(preTag)) {
                                    foldername = XmlUtil.replaceXmlIllegalCharacters(tagText).trim();
                                    fileList.setFoldername(foldername);
                                }
                                // fileNameを取得する
                                else if ("file".equals(preTag)) {
                                    fileList.setFile(XmlUtil.replaceXmlIllegalCharacters(tagText).trim());
                                    fileList.setFoldername(foldername);
                                }
                            }
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        String tag = xpp.getName();
                        // The entry is added even if its text was empty, so an empty file element
                        // still gives an entry with no file name.
                        if ("foldername".equals(tag) || "file".equals(tag)) {
                            fileLists.add(fileList);
                        }
                        break;

                }
                eventType = xpp.next();
            }

        } catch (XmlPullParserException e) {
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

        return fileLists;
    }
}
