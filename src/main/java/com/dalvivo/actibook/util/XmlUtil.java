package com.dalvivo.actibook.util;

import com.dalvivo.actibook.util.xmlparser.BookXMLParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Checks and text helpers for the book's XML files.
 */
public class XmlUtil {

    /**
     * True when the cached file exists and parses to its end. Bare ampersands are taken as the
     * parsers take them.
     */
    public static boolean isXmlFormatCorrect(String path, String key, boolean isDrm) {
        InputStream in = FileCache.getInputStream(path, key, isDrm);
        if (in == null) {
            return false;
        }
        try {
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            xpp.setInput(new StringReader(inputStreamToString(in).replaceAll("&", "&#38;")));
            while (xpp.next() != XmlPullParser.END_DOCUMENT) {
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The stream read to its end as UTF-8 and closed; "" when it can't be read. */
    public static String inputStreamToString(InputStream in) {
        try {
            return read(in);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** The stream read to its end as UTF-8; it is closed whatever happens. */
    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    /** Turns the XML entities left in a text back into their characters. */
    public static String replaceXmlIllegalCharacters(String str) {
        if (str == null) {
            return null;
        }
        return str.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&#38;", "&").replace("&amp;", "&");
    }

    public static String replaceLinkURLXMLCharacters(String str) {
        return BookXMLParser.replaceLinkURLXMLCharacters(str);
    }
}
