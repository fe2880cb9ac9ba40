/*
 * Searches a book's page texts for a word on a background thread, downloading each page's text XML
 * into the cache when it is absent and parsing it with TextXMLParser. For each page with at least
 * one hit, it posts message 17 to the handler with the matching Text entries under "result", each
 * tagged with its page number. After the loop, onPostExecute posts message 18. The 17 messages are
 * sent from the worker thread through the Handler, so they arrive on the handler's thread while
 * the search is still running.
 */
package com.dalvivo.actibook.service.asynctask;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalvivo.actibook.entity.Text;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.xmlparser.TextXMLParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * MagaRead Search Task Class.
 *
 */
public class SearchTask extends AsyncTask<Void, Void, Void>  {

	private String mBookUrl;
	
	private Handler mHandler;
	
	private String mSearchWord;
	
	/**
	 * Reassigned for each page; holds the parsed texts of the page currently being scanned.
	 */
	private ArrayList<Text> texts;
	
	private String mKey;
	
	private boolean mIsDrm;
	
	private String mAuthorString; 
	
	private int mPageCount;
	
	private Storage mStorage;
	
	public SearchTask(Handler handler, String bookUrl, String authorString, String key, String searchWord, boolean isDrm, int pageCount, Storage storage) {
		this.mHandler = handler;
		this.mBookUrl = bookUrl;
		this.mAuthorString = authorString;
		this.mKey = key;
		this.mSearchWord = searchWord;
		this.mIsDrm = isDrm;
		this.mPageCount = pageCount;
		this.mStorage = storage;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// Pages are numbered from 1 up to mPageCount inclusive, until the task is cancelled. With
		// a page count of 0, only the final message 18 is sent.
		for (int pageNo = 1; pageNo <= mPageCount && !isCancelled(); pageNo++) {
			TreeMap<Integer, Text> resultTexts = new TreeMap<Integer, Text>();
			String cacheFilePath = mStorage.getCacheTextPath(pageNo);
			String url = this.mBookUrl + "text/" + pageNo + ".xml" + mAuthorString;
			if (! FileCache.isExists(cacheFilePath)) {
				FileCache.saveXMLFile(cacheFilePath, url, this.mKey, this.mIsDrm);
			}
			TextXMLParser textParser = new TextXMLParser(url);
			texts = textParser.parse(cacheFilePath, this.mKey, this.mIsDrm);
			if(texts != null){
				// Concatenate the page's texts, remembering where each one ends
				StringBuilder stringBuilder = new StringBuilder();
				ArrayList<Integer> endIndexList = new ArrayList<Integer>();
				for (int i = 0; i < texts.size(); i++) {
					stringBuilder.append(texts.get(i).getText());
					endIndexList.add(stringBuilder.length());
				}
				// Every start offset is tried, so overlapping matches count, and the loop does not
				// run if the word is longer than the page text. For example, texts "ab" and "cde"
				// give "abcde" with ends [2,5]; "bc" matches at 1, ends at 3, and 3 <= 5 picks
				// text 1.
				for (int i = 0; i <= stringBuilder.toString().length() -mSearchWord.length(); i++) {
					if(stringBuilder.toString().substring(i, mSearchWord.length() + i ).equals(mSearchWord)){
						// Record the text in which the match ends
						for (int j = 0; j < endIndexList.size(); j++) {
							if ((i + mSearchWord.length()) <= endIndexList.get(j)) {
								// Results are keyed by text index, so each text is listed once per
								// page and the TreeMap returns them in text order.
								if(! resultTexts.containsKey(j)){
									texts.get(j).setPageNum(pageNo);
									resultTexts.put(j, texts.get(j));
								}
								break;
							}
						}
					}
				}

				ArrayList<Text> textLists = new ArrayList<Text>();
				Set<?> set = resultTexts.entrySet();
				Iterator<?> i = set.iterator();
				while(i.hasNext()){
					Map.Entry me = (Map.Entry)i.next();
					textLists.add((Text) me.getValue());
				}

				// A page without a hit sends nothing.
				if (textLists.size() > 0) {
					Message msg = new Message();
					msg.what = 17;
					Bundle data = new Bundle();
					data.putParcelableArrayList("result", textLists);
					msg.setData(data);
					mHandler.sendMessage(msg);
				}	
			}
		}
		return null;
	}
	
	@Override
    protected void onPostExecute(Void result) {
		Message msg = new Message();
		// If the task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so
		// message 18 is not sent.
		msg.what = 18;
		mHandler.sendMessage(msg);
        super.onPostExecute(result);
    }

}
