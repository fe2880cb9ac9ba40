/*
 * Loads pages.xml from its cache, fetching it again from uri when the cached copy fails the format
 * check, and pull-parses it into one Page per Page element, holding its page number, music and
 * movie.
 */
package com.dalvivo.actibook.util.xmlparser;

import com.dalvivo.actibook.entity.Page;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.XmlUtil;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses pages.xml, the music and movie of each page:
 * {@code <pages><Page Page="2" Music="page2.mp3" Movie="movie.mp4" /></pages>}.
 */
public class PagesXMLParser extends XMLParserTemplate {
    private final String uri;

    public PagesXMLParser(String uri) {
        this.uri = uri;
    }

    @Override
    public <E> ArrayList<Page> parse(String cacheFilePath, String key, boolean isDrm) {
        // A missing or unparsable cache file is deleted and saved again from uri with the same key
        // and DRM flag.
        if (!XmlUtil.isXmlFormatCorrect(cacheFilePath, key, isDrm)) {
            FileCache.deleteFile(cacheFilePath);
            FileCache.saveXMLFile(cacheFilePath, uri, key, isDrm);
        }
        InputStream in = FileCache.getInputStream(cacheFilePath, key, isDrm);
        if (in == null) {
            return null;
        }
        ArrayList<Page> pages = new ArrayList<Page>();
        try {
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            // Every "&" becomes "&#38;", which the parser reads back as "&", so entities such as
            // "&lt;" or "&#12354;" reach the attribute loop still written out.
            xpp.setInput(new StringReader(inputStreamToString(in).replaceAll("&", "&#38;")));
            for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
                if (event != XmlPullParser.START_TAG || !"Page".equals(xpp.getName())) {
                    continue;
                }
                Page page = new Page();
                for (int i = 0; i < xpp.getAttributeCount(); i++) {
                    String name = xpp.getAttributeName(i);
                    // ncr decodes numeric references first, then named entities such as "&lt;"
                    // become "<".
                    String value = XmlUtil.replaceXmlIllegalCharacters(ncr(xpp.getAttributeValue(i)));
                    if ("Page".equals(name)) {
                        // Non-numeric text throws and ends the loop; the pages added so far are
                        // returned.
                        page.setPageNo(Integer.parseInt(value.trim()));
                    } else if ("Music".equals(name)) {
                        page.setMusic(value);
                    } else if ("Movie".equals(name)) {
                        page.setMovie(value);
                    }
                }
                // Every Page element is added, even one without attributes.
                pages.add(page);
            }
        } catch (Exception e) {
            // On a parse or read failure, the pages read so far are returned.
            e.printStackTrace();
        }
        return pages;
    }
}
