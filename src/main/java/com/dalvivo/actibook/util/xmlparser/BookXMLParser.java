/*
 * Builds Book objects from a cached book XML file, and saves that file again from uri when the
 * cached copy fails XmlUtil's format check. The three-argument parse walks the pull-parser events
 * once and fills a single Book. Start tags set flags, the most recent start tag name decides which
 * field the next text event fills, and the Book joins the result only at END_DOCUMENT. The
 * four-argument parse runs that for a standard file and, when the standard Book names an SD zoom
 * folder, for an HD file too, giving a two-element list. Two static helpers decode XML character
 * entities in link titles and URLs.
 */
package com.dalvivo.actibook.util.xmlparser;

import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.DivCount;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BookXMLParser extends XMLParserTemplate{

	/**
	 * Source handed to FileCache.saveXMLFile whenever the cached file has to be written again; it
	 * is read at parse time, so setUri affects every later parse.
	 */
	private String uri;
	

	public BookXMLParser(String uri) {
		super();
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * Result index 0 is the standard Book and index 1 the HD Book, or an empty Book when there is
	 * none. Returns null only when the standard file gives no stream or yields no Book.
	 */
	public <E> ArrayList<Book> parse(String cacheFilePath,String hdcacheFilePath,String xmlEncryptionKey ,boolean drmDownload) {
		
		ArrayList<Book> lists = parse(cacheFilePath, xmlEncryptionKey, drmDownload);
		if(lists == null || lists.isEmpty()){
			return null;
		}
		
		Book book = lists.get(0);
		// The HD file is parsed only when the standard Book has a non-empty SD zoom folder and an
		// HD path is given. In every other case an empty Book fills index 1, so a non-null result
		// always has exactly two elements.
		if(!book.getZoomsdFolder().equals("") && hdcacheFilePath!=null && !hdcacheFilePath.equals("")){
			ArrayList<Book> hdlists = parse(hdcacheFilePath, xmlEncryptionKey, drmDownload);
			if(hdlists!=null && !hdlists.isEmpty()){
				// Only the first Book of the HD result is kept.
				book = hdlists.remove(0);
				lists.add(book);
			}else{
				lists.add(new Book());
			}
		}else{
			lists.add(new Book());
		}
		
		return lists;
	}
	
	@Override
	public <E> ArrayList<Book> parse(String cacheFilePath,String xmlEncryptionKey ,boolean drmDownload) {

		
		// When XmlUtil.isXmlFormatCorrect rejects the cached file, it is deleted and saved again
		// from uri before it is opened.
		if(!XmlUtil.isXmlFormatCorrect(cacheFilePath, xmlEncryptionKey, drmDownload)){
			FileCache.deleteFile(cacheFilePath);
			FileCache.saveXMLFile(cacheFilePath, uri, xmlEncryptionKey, drmDownload);
		}
		InputStream inputStream = FileCache.getInputStream(cacheFilePath, xmlEncryptionKey, drmDownload);
		if(inputStream == null){
			return null;
		}
		
		ArrayList<Book> bookList = new ArrayList<Book>();
		
		
		
		
		try {
			Book book =null;
			List<DivCount> divcountlist =null;
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance(); 

			XmlPullParser parser = factory.newPullParser(); 
			parser.setInput(inputStream, "UTF-8");
			int eventType = parser.getEventType();
			// Holds the name of the most recent start tag. Text events are routed by it and then
			// reset it, so whitespace that follows a closing tag is not stored in that tag's
			// field.
			String name = "";
			while(true){
				switch(eventType){
				case XmlPullParser.START_DOCUMENT:
					
					// START_DOCUMENT is the first event, so book and divcountlist exist before any
					// tag is handled.
					book = new Book();
					divcountlist = new ArrayList<DivCount>();
					break;
				case XmlPullParser.START_TAG:
					
					name = parser.getName();
					if("toright".equals(name)){
						
						book.setToRight(true);
					}else if("cover".equals(name)){
						
						book.setIsHavingCover(true);
					}else if("div".equals(name)){
						
						book.setIsParsingDiv(true);
					}else if("step".equals(name)){
						
						book.setIsParsingStep(true);
					}else if("download".equals(name)){
						// download and streaming set the same pair of flags and nocache sets the
						// opposite pair, so the last of these tags in the document decides the
						// mode.
						book.setHavingNoCache(false);
						book.setIsHavingDownloadMode(true); 
					}else if("streaming".equals(name)){
						book.setHavingNoCache(false);
						book.setIsHavingDownloadMode(true); 
					}else if("nocache".equals(name)){
						book.setIsHavingDownloadMode(false);
						book.setHavingNoCache(true);
					}else if("downloadonly".equals(name)){
						book.setDownloadOnly(true);
					}else if("search".equals(name)){
						book.setSearchTool(true);
					}else if("pen".equals(name)){
						book.setPenTool(true);
					}else if("share".equals(name)){
						book.setShareTool(true);
					}else if("share_pagecode".equals(name)){
						book.setSharePagecode(true);
					}else if("actianalytics".equals(name)){
						book.setShouldActianalytics(true);
					}else if("div_count".equals(name)){
						// Each div_count tag adds one DivCount built from its x, y and zoom
						// attributes, and other attributes are ignored. These values must be
						// integers, because the NumberFormatException from Integer.parseInt is not
						// among the caught exceptions and leaves parse.
						DivCount divcount = new DivCount();
						int count = parser.getAttributeCount();
						for(int i=0;i<count;i++){
							String attr = parser.getAttributeName(i);
							if(attr.equals("x")){
								divcount.setX(Integer.parseInt(parser.getAttributeValue(i)));
							}else if(attr.equals("y")){
								divcount.setY(Integer.parseInt(parser.getAttributeValue(i)));
							}else if(attr.equals("zoom")){
								divcount.setZoom(Integer.parseInt(parser.getAttributeValue(i)));
							}
						}
						divcountlist.add(divcount);
						// The same list is set again after each add, so the Book always holds
						// every div_count entry seen so far.
						book.setDivCount(divcountlist);
					}
					break;
				case XmlPullParser.END_TAG:
					String endTag = parser.getName();
					if("div".equals(endTag)){
						book.setIsParsingDiv(false);
					}
					break;

				case XmlPullParser.TEXT:
					
					String text = parser.getText();
					if("AuthVersion".equals(name)){
						book.setAuthVersion(text);
					}else if("name".equals(name)){
					
						book.setName(text);
					}else if("title".equals(name)){
					
						book.setTitle(text);
					}else if("total".equals(name)){
						book.setTotal(text);
					}else if("w".equals(name)){
						// Inside a div, w and h go to the div size instead of the book size. The
						// div flag is cleared again at the closing div tag.
						if(!book.getIsParsingDiv()){
							
							book.setW(text);
						}else{
							
							book.setDivW(text);
						}
					}else if("h".equals(name)){
						if(!book.getIsParsingDiv()){
							
							book.setH(text);
						}else{
							
							book.setDivH(text);
						}
					}else if("zoom_s".equals(name)){

						// Splits the text on commas and appends to the Book's existing list; for
						// example "1,2,4" adds 1.0, 2.0 and 4.0. The raw text is also kept through
						// setZooms, and a non-numeric token throws NumberFormatException out of
						// parse.
						ArrayList<Float> zoomLevels = book.getZoomLevels();
						StringTokenizer st = new StringTokenizer(text, ",");
						book.setZooms(text);
						while(st.hasMoreTokens()){
							zoomLevels.add(Float.parseFloat(st.nextToken()));
						}
						book.setZoomLevels(zoomLevels);
						

					}else if("over_zoom".equals(name)){
						
						book.setMaxPinchZoomLevel(text);
					}
					else if("zoom_folder_sd".equals(name)){
						book.setZoomsdFolder(text);
					}
					else if("zoom_folder_hd".equals(name)){
						
						book.setZoomhdFolder(text);
					}else if("x".equals(name)){
						
						// The step flag is never cleared on an end tag, so once a step tag has
						// been seen, every later x and y text is appended to the step lists.
						if(book.getIsParsingStep()){
							ArrayList<String> stepx = book.getStepx();
							stepx.add(text);
						}
					}else if("y".equals(name)){
						
						if(book.getIsParsingStep()){
							ArrayList<String> stepy = book.getStepy();
							stepy.add(text);
						}
					}else if("update".equals(name)){
						book.setXmlkey(text);
						
					}else if("music".equals(name)){
						
						book.setBookMusicFileName(text);
					}else if("pagelink_color".equals(name)){
						
						book.setPageLinkColor(text);
					}else if("pagelink_highlight".equals(name)){
						
						book.setPageLinkHighLight(text);
					}else if("pagesearch_color".equals(name)){
						
						book.setPageSearchColor(text);
					}else if("share_url".equals(name)){

						// share_url is cleaned with XmlUtil.replaceXmlIllegalCharacters and
						// trimmed; every other text field is stored exactly as read.
						book.setShareUrl(XmlUtil.replaceXmlIllegalCharacters(text).trim());

					}else if("pagesearch_color_selected".equals(name)){
						
						book.setPageSearchSelectedColor(text);
					}else if("GA".equals(name) || "ga".equals(name)){
						book.setGAID(text);
					}else if("HL".equals(name) || "hl".equals(name)){
						book.setHL(text);
					}
					
					name = "";
					break;
					
				case XmlPullParser.END_DOCUMENT:
					
					// The Book is added only here, so a parser error caught below yields an empty
					// list. The four-argument parse turns that empty list into null.
					bookList.add(book);
					break;
				}
				
				
				
				// The loop breaks here rather than in its test so that the END_DOCUMENT case above
				// still runs and adds the Book.
				if(eventType == XmlPullParser.END_DOCUMENT){
					break;
				}
				eventType = parser.next();
			}


			
			
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}finally{
			// The stream is closed on every path, including after a caught parser error.
			if(inputStream != null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		
		return bookList;
	}


	/**
	 * Ampersand entities are decoded first, so an entity escaped twice is fully decoded, e.g.
	 * "&amp;lt;" becomes "<".
	 */
	public static String replaceLinkTitleCharacters(String str) {
		str = str.replaceAll("&#38;", "&");
		str = str.replaceAll("&amp;", "&");
		str = str.replaceAll("&lt;", "<");
		str = str.replaceAll("&#60;", "<");
		str = str.replaceAll("&gt;", ">");
		str = str.replaceAll("&#62;", ">");
		str = str.replaceAll("&quot;", "\"");
		str = str.replaceAll("&#34;", "\"");
		// &acute is matched without a semicolon, so "&acute;" becomes "';".
		str = str.replaceAll("&acute", "'");
		str = str.replaceAll("&#39;", "'");
		
		return str;
	}



	public static String replaceLinkURLXMLCharacters(String str) {
		// Only ampersand entities are decoded, one pass each, so "&amp;amp;" becomes "&amp;".
		str = str.replaceAll("&#38;", "&");
		str = str.replaceAll("&amp;", "&");
		return str;
	}



}
