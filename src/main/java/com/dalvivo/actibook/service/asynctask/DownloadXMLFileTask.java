/*
 * Fetches a book's XML description files into its cache and then parses four of them into
 * application-wide maps, all on a background thread. doInBackground runs downloadXML before
 * parseXml, since each parser is handed a cache file path rather than fetching the file itself.
 * When both finish, onPostExecute posts an empty message 0 to the stand-by handler. Inputs come
 * from the HistoryBook, key and context given to the constructor, plus the first entry of the book
 * list. Parsed data is published only through the shared maps, keyed by book id, never through the
 * task result.
 */
package com.dalvivo.actibook.service.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.Content;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.entity.Link;
import com.dalvivo.actibook.entity.Page;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.PathUtil;
import com.dalvivo.actibook.util.StorageUtil;
import com.dalvivo.actibook.util.xmlparser.ContentXMLParser;
import com.dalvivo.actibook.util.xmlparser.LinkXMLParser;
import com.dalvivo.actibook.util.xmlparser.PageLinkXMLParser;
import com.dalvivo.actibook.util.xmlparser.PagesXMLParser;

import java.util.ArrayList;
import java.util.Map;

public class DownloadXMLFileTask extends AsyncTask<String,Integer,Boolean> {

	/** List of Book */
	private ArrayList<Book> mBookList;

	/** Book */
	private HistoryBook mHistoryBook;

	/** key */
	private String mKey;

	/** Handler */
	private Handler mStandByHandler;

	/**
	 * Used only to resolve cache paths through PathUtil and StorageUtil.
	 */
	private Context context;

	/**
	 * コンストラクタ
	 */
	public DownloadXMLFileTask(ArrayList<Book> bookList,HistoryBook historyBook, String key,Handler standByHandler, Context context) {
		mKey = key;
		mBookList = bookList;
		mHistoryBook = historyBook;
		mStandByHandler = standByHandler;
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Boolean result){
		super.onPostExecute(result);
		// Sent whatever the downloads or parses produced, since doInBackground always yields true.
		mStandByHandler.sendEmptyMessage(0);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		downloadXML();
		parseXml();

		return true;
	}

	/**
	 * Each file URL is bookUrl, then the file name, then authorString; with a bookUrl of B/ and an
	 * authorString of Q, link.xml is fetched from B/link.xml followed by Q.
	 */
	private void downloadXML() {
		/** bookId */
		String bookId = mHistoryBook.getId();
		/** bookUrl */
		String bookUrl = mHistoryBook.getBookUrl();
		/** authorString */
		String authorString = mHistoryBook.getAuthorString();
		/** isDrm */
		boolean isDrm = mHistoryBook.isDrm();
		/** csid */
		int bookCsId = mHistoryBook.getCsid();
		/** xmlFilePath */
		String xmlFilePath = "";

		// Requires mBookList to hold at least one book; ibook.xml is fetched only when that first
		// book has a non-empty zoomsd folder, making it the one optional file of the six.
		if(! mBookList.get(0).getZoomsdFolder().equals("")){
			xmlFilePath = bookUrl + "ipad/ibook.xml" + authorString;
			FileCache.saveXMLFile(PathUtil.getHDBookFilePath(bookId, bookCsId, context), xmlFilePath, mKey, isDrm);
		}
		// The other five files are fetched unconditionally, each into its own PathUtil path built
		// from the book id and csid; filelist.xml is downloaded but not parsed by this task.
		xmlFilePath = bookUrl + "link.xml" + authorString;
		FileCache.saveXMLFile(PathUtil.getLinkFilePath(bookId, bookCsId, context), xmlFilePath, mKey, isDrm);
		xmlFilePath = bookUrl + "pagelink.xml" + authorString;
		FileCache.saveXMLFile(PathUtil.getPageLinkFilePath(bookId, bookCsId, context), xmlFilePath, mKey, isDrm);
		xmlFilePath = bookUrl + "icontent.xml" + authorString;
		FileCache.saveXMLFile(PathUtil.getContentFilePath(bookId, bookCsId, context), xmlFilePath, mKey, isDrm);
		xmlFilePath = bookUrl + "pages.xml" + authorString;
		FileCache.saveXMLFile(PathUtil.getPagesFilePath(bookId, bookCsId, context), xmlFilePath, mKey, isDrm);
		xmlFilePath = bookUrl + "filelist.xml" + authorString;
		FileCache.saveXMLFile(PathUtil.getFileListLinkFilePath(bookId, bookCsId, context), xmlFilePath, mKey, isDrm);
	}

	/**
	 * XMLファイルパース
	 */
	private void parseXml() {

		/** bookId */
		String bookId = mHistoryBook.getId();

		/** bookUrl */
		String bookUrl = mHistoryBook.getBookUrl();
		/** authorString */
		String authorString = mHistoryBook.getAuthorString();
		/** isDrm */
		boolean isDrm = mHistoryBook.isDrm();
		/** csid */
		int bookCsId = mHistoryBook.getCsid();
		// Each parse writes a different map, so their order does not change the results; each one
		// reads the cache path StorageUtil gives for the matching file name.
		parseLinkXml(bookUrl, authorString, bookId, bookCsId, isDrm);
		parsePageLinkXml(bookUrl, authorString, bookId, bookCsId, isDrm);
		parseContentXml(bookUrl, authorString, bookId, bookCsId, isDrm);
		parsePagesXml(bookUrl, authorString, bookId, bookCsId, isDrm);
	}
	
	/**
	 * Link.xmlのパース処理を行う.
	 * @param bookUrl
	 * @param authorString
	 * @param bookId
	 */
	private void parseLinkXml(String bookUrl, String authorString,
			String bookId, int bookCsId, boolean isDrm) {
		// The URI goes to the parser's constructor, while the content is parsed from the cache
		// file path using the key and DRM flag; the three parse methods below follow the same
		// pattern.
		String linkUri = bookUrl + "link.xml" + authorString;
		LinkXMLParser linkParser = new LinkXMLParser(linkUri);
		String linkFilePath = StorageUtil.getCachePath(bookId, bookCsId, "link.xml", context);
		ArrayList<Link> links = linkParser.parse(linkFilePath, mKey, isDrm);
		// put replaces any list already stored under this book id, so running the task again for
		// the same book overwrites earlier results.
		Map<String, ArrayList<Link>> linkListMap = AppApplication.getInstance().getLinkListMap();
		linkListMap.put(bookId, links);
	}
	

	/**
	 * PageLink.xmlのパース処理を行う.
	 * @param bookUrl
	 * @param authorString
	 * @param bookId
	 */
	private void parsePageLinkXml(String bookUrl, String authorString,
			String bookId, int bookCsId, boolean isDrm) {
		String pageLinkUri = bookUrl
				+ "pagelink.xml" + authorString;
		PageLinkXMLParser pagelinkParser = new PageLinkXMLParser(pageLinkUri);
		String pagelinkFilePath = StorageUtil.getCachePath(bookId, bookCsId, "pagelink.xml", context);
		ArrayList<PageLink> pageLinks = pagelinkParser.parse(pagelinkFilePath, mKey, isDrm);
		Map<String, ArrayList<PageLink>> pageLinkListMap = AppApplication.getInstance().getPageLinkListMap();
		pageLinkListMap.put(bookId, pageLinks);
	}
	
	/**
	 * icontent.xmlのパース処理を行う.
	 * @param bookUrl
	 * @param authorString
	 * @param bookId
	 */
	private void parseContentXml(String bookUrl, String authorString,
			String bookId, int bookCsId, boolean isDrm) {
		String contentXmlUri = bookUrl + "icontent.xml" + authorString;
		ContentXMLParser contentParser = new ContentXMLParser(contentXmlUri);
		String contentFilePath = StorageUtil.getCachePath(bookId, bookCsId, "icontent.xml", context);
		ArrayList<Content> contents = contentParser.parse(contentFilePath, mKey, isDrm);
		Map<String, ArrayList<Content>> contentListMap = AppApplication.getInstance().getContentListMap();
		contentListMap.put(bookId, contents);
	}
	
	/**
	 * pages.xmlのパース処理を行う.
	 * @param bookUrl
	 * @param authorString
	 * @param bookId
	 */
	private void parsePagesXml(String bookUrl, String authorString,
			String bookId, int bookCsId, boolean isDrm) {
		String pagesXmlUri = bookUrl
				+ "pages.xml" + authorString;
		PagesXMLParser pagesParser = new PagesXMLParser(pagesXmlUri);
		String pagesFilePath = StorageUtil.getCachePath(bookId, bookCsId, "pages.xml", context);
		ArrayList<Page> pages = pagesParser.parse(pagesFilePath, mKey, isDrm);
		Map<String, ArrayList<Page>> pagesListMap = AppApplication.getInstance().getPagesListMap();
		pagesListMap.put(bookId, pages);
	}

}
