/*
 * Reads a cached XML file into a list of Text entries, first rebuilding the cache from the stored
 * uri when XmlUtil reports that its format is incorrect. parse streams the file through an
 * XmlPullParser. Each TS element becomes one Text, filled from its X, Y, W and H attributes and
 * its trimmed body text, and the entry joins the list when its end tag arrives. The uri field is
 * read only during that rebuild, so setUri changes where the next rebuild fetches from.
 */
package com.dalvivo.actibook.util.xmlparser;

import com.dalvivo.actibook.entity.Text;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.ValidationUtil;
import com.dalvivo.actibook.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TextXMLParser extends XMLParserTemplate {

	private static final String TAG = "TextXMLParser";

	/**
	 * Source passed to FileCache.saveXMLFile when the cached copy has to be rebuilt.
	 */
	private String uri;

	public TextXMLParser(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * Returns null when no input stream can be opened or when no TS element is ever closed, so
	 * callers must check for null rather than an empty list. A parse or read error is printed, and
	 * the entries closed before it are still returned.
	 */
	@Override
	public <E> ArrayList<Text> parse(String cacheFilePath, String mHashkey, boolean isCipher) {

		if ( !XmlUtil.isXmlFormatCorrect(cacheFilePath, mHashkey, isCipher) ) {
			// The malformed copy is deleted, then saveXMLFile fetches it again from uri with the
			// same key and cipher flag.
			FileCache.deleteFile(cacheFilePath);
			FileCache.saveXMLFile(cacheFilePath, uri, mHashkey, isCipher);
		}

		InputStream inputStream = FileCache.getInputStream(cacheFilePath, mHashkey, isCipher);

		DebugUtil.i(TAG, "cacheFilePath : " + cacheFilePath);

		ArrayList<Text> textList = null;
		Text texts = null;

		if ( inputStream == null ) {
			DebugUtil.i(TAG, "inputStream == null");
			return textList;
		} else {
			DebugUtil.i(TAG, "inputStream : " + inputStream.toString());
		}

		try {
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			xpp.setInput(inputStream, "UTF-8");

			int eventType;
			String start_tag = null;
			String end_tag = null;

			eventType = xpp.getEventType();
			while ( eventType != XmlPullParser.END_DOCUMENT ) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					// タグがドキュメントの先頭にあるタグのとき
					break;

				case XmlPullParser.START_TAG:
					// タグの開始
					start_tag = xpp.getName();
					// A new Text is made for every TS start tag, and attributes other than X, Y, W
					// and H are ignored.
					if ( "TS".equals(start_tag) ) {
						texts = new Text();

						String attrName;
						String attrValue;
						int attrCount;

						attrCount = xpp.getAttributeCount(); // タグの属性の数

						for (int i = 0; i < attrCount; i++) {
							// 属性の名前と属性値
							attrName = xpp.getAttributeName(i);
							attrValue = xpp.getAttributeValue(i);

							if ( "X".equals(attrName) ) {
								// X="12" becomes 12 when isNatureNumber accepts it, and any value
								// it rejects becomes 0 instead of reaching parseInt.
								texts.setX(ValidationUtil.isNatureNumber(attrValue) ? Integer.parseInt(attrValue) : 0);

							} else if ( "Y".equals(attrName) ) {
								texts.setY(ValidationUtil.isNatureNumber(attrValue) ? Integer.parseInt(attrValue) : 0);

							} else if ( "W".equals(attrName) ) {
								texts.setW(ValidationUtil.isNatureNumber(attrValue) ? Integer.parseInt(attrValue) : 0);

							} else if ( "H".equals(attrName) ) {
								texts.setH(ValidationUtil.isNatureNumber(attrValue) ? Integer.parseInt(attrValue) : 0);

							}
						}
					}
					break;

				case XmlPullParser.END_TAG:
					// タグの終了
					end_tag = xpp.getName();
					if ( "TS".equals(end_tag) ) {

						// もし、arrayListがnullだったら、インスタンス化しておく
						if ( textList == null ) {
							textList = new ArrayList<Text>();
						}

						textList.add(texts);
					}
					break;

				case XmlPullParser.TEXT:
					String cdata = xpp.getText();
					String replaceCdata = null;
					if ( cdata != null ) {

						replaceCdata = XmlUtil.replaceXmlIllegalCharacters(cdata).trim();

						// 文字列内に、スペースもしくはタブだけの場合、格納しない
						if ( replaceCdata.trim().equals("") ) {
							break;
						}

						// start_tag keeps the name of the most recent start tag, so text is stored
						// only while the last opened tag was TS.
						if ( "TS".equals(start_tag) ) {
							texts.setText(XmlUtil.replaceXmlIllegalCharacters(cdata).trim());
						}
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
			// The stream is closed on every path, including after a parse or read error.
			if ( inputStream != null ) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return textList;
	}

}
