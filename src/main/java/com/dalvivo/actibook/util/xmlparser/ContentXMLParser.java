/*
 * Reads a table-of-contents XML file into Content entries, one for each Content start tag, taking
 * Title, DestPage and Level from that tag's attributes. The cached file is checked and saved again
 * from uri the same way as in the book parser, then read with a pull parser until END_DOCUMENT.
 * All other tags, all text and any unknown attributes are ignored.
 */
package com.dalvivo.actibook.util.xmlparser;

import com.dalvivo.actibook.entity.Content;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.ValidationUtil;
import com.dalvivo.actibook.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ContentXMLParser extends XMLParserTemplate {

	private String uri;

	public ContentXMLParser(String uri) {
		super();
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	@Override
	public <E> ArrayList<Content> parse(String cacheFilePath,String xmlEncryptionKey ,boolean drmDownload) {
		// A cached file that fails XmlUtil.isXmlFormatCorrect is deleted and saved again from uri
		// before it is opened.
		if(!XmlUtil.isXmlFormatCorrect(cacheFilePath, xmlEncryptionKey, drmDownload)){
			FileCache.deleteFile(cacheFilePath);
			FileCache.saveXMLFile(cacheFilePath, uri, xmlEncryptionKey, drmDownload);
		}
		InputStream inputStream = FileCache.getInputStream(cacheFilePath, xmlEncryptionKey, drmDownload);
		if(inputStream == null){
			return null;
		}
		
		ArrayList<Content> contentList = new ArrayList<Content>();
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory
					.newInstance();

			XmlPullParser parser = factory.newPullParser();

			parser.setInput(inputStream, "UTF-8");

			
			int eventType = parser.getEventType();
			
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType){

				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if("Content".equals(name)){
						Content content = new Content();
						int count = parser.getAttributeCount();
						for(int i=0;i<count;i++){
							String attr = parser.getAttributeName(i);
							String value = parser.getAttributeValue(i);
							if("Title".equals(attr)) {
								
								content.setTitle(value);
								
							} else if("DestPage".equals(attr)) {
								//内容页如果为负数且等于-99999.返回此值，否则为正整数
								if(ValidationUtil.isNegativeInteger(value) && Integer.parseInt(value) == -99999){
									content.setDestPage(Integer.parseInt(value));
								}else{
									content.setDestPage(ValidationUtil.isPositiveInteger(value) ? Integer.parseInt(value) : 1);
								}

							} else if("Level".equals(attr)) {
								
								// Level falls back to 0 when isNatureNumber rejects the value.
								content.setLevel(ValidationUtil.isNatureNumber(value) ? Integer.parseInt(value):0);
							}
						}
						// Entries are added in document order, including those that carry none of
						// the three attributes.
						contentList.add(content);
					}
					break;
				}
				
				eventType = parser.next();
			}
			
		} catch (XmlPullParserException e) {
			// On a parser or I/O error the entries read so far are returned rather than null; null
			// comes only from a missing stream.
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return contentList;
	}

}
