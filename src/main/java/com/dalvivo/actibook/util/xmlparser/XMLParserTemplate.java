package com.dalvivo.actibook.util.xmlparser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import com.dalvivo.actibook.util.XmlUtil;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The base of the book's XML parsers: each reads its cached file (fetched again from the server
 * when it is broken) into a list of entries.
 */
public abstract class XMLParserTemplate {
    private static final Pattern NCR = Pattern.compile("&#(?:[xX]([0-9a-fA-F]+)|([0-9]+));");

    /** The file's name on the server, e.g. "link.xml". */
    protected String xmlName;

    public abstract <E> ArrayList<?> parse(String cacheFilePath, String key, boolean isDrm);

    /** The stream read to its end as UTF-8 and closed. */
    protected String inputStreamToString(InputStream in) throws IOException {
        return XmlUtil.read(in);
    }

    /** Turns numeric character references such as "&#12354;" or "&#x3042;" into characters. */
    protected String ncr(String str) {
        if (str == null) {
            return null;
        }
        Matcher m = NCR.matcher(str);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int code = m.group(1) != null ? Integer.parseInt(m.group(1), 16) : Integer.parseInt(m.group(2));
            m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(code))));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
