package com.dalvivo.actibook.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * GoogleAnalyticsTracker propagate the event object
 *
 */
public class TrackEvent {
	/**
	 * GoogleAnalyticsTracker track event category (track 'category' parameter)
	 */
	public static final String CATEGORY_BK = "bk"; // book operation category (Perform the action of the book)
	public static final String CATEGORY_PG = "pg";// page operations category
													// (operating the contents
													// of each page)

	/**
	 * Separator used when an item holds several values
	 */
	public static final String DELIMITER = ",";

	 
	public static final String LABEL_KEY_USERID = "ui"; // userid
	public static final String LABEL_KEY_TIMESTAMP = "ts"; // timestamp
	public static final String LABEL_KEY_BOOKPAGENUMBER = "pn"; // page number of book
	public static final String LABEL_KEY_ACTION = "ac"; // action
	public static final String LABEL_KEY_ACTION_VALUE_TURNPAGE = "tp"; // page action
	public static final String LABEL_KEY_ACTION_VALUE_ZOOM = "zi"; // zoom action
	public static final String LABEL_KEY_ACTION_VALUE_ZOOMMOVING = "zim";// zoom
																			// moving
																			// action
	public static final String LABEL_KEY_ACTION_VALUE_SEARCH = "sr"; // search operation
	public static final String LABEL_KEY_ACTION_VALUE_PAGINGLINK = "lk"; //  paging link
	public static final String LABEL_KEY_DEVICE = "dv";// device information (operating system)
	public static final String LABEL_KEY_DEVICEMODEL = "md"; // device model
	public static final String LABEL_KEY_VERSION = "vs";// reader version
	public static final String LABEL_KEY_ORIENTATION = "gy"; // screen orientation
	public static final String LABEL_KEY_LINKTYPE = "ls"; // link type
	public static final String LABEL_KEY_PAGEPERSCREEN = "sp"; //single / double flag
	public static final String LABEL_KEY_XAXISSCOPE = "xr";// x-axis range of the moved zoom area (%)
	public static final String LABEL_KEY_YAXISSCOPE = "yr"; // y-axis range of the moved zoom area (%)
	public static final String LABEL_KEY_SEARCHKEYWORD = "ky"; //  keywords
	public static final String LABEL_KEY_HASBOOKCOVER = "bc";// whether the book cover
	public static final String LABEL_KEY_BOOKTURNNERDIRECTION = "bo";// book direction
	public static final String LABEL_KEY_GROUPID = "gi"; // group id
	public static final String LABEL_KEY_ZOOMTYPE = "vl"; // double-tap / two finger zoom distinction
	public static final String LABEL_KEY_ZOOMSCALE = "lv"; // zoom scale
	public static final String LABEL_KEY_LINK = "lk"; //  Link

	// Android
	public static final String LABEL_VALUE_ANDROID = "android"; // Operating System

	/**
	 * tracking event: action
	 */
	private List<String> actionList = new ArrayList<String>();

	/**
	 * tracking event: category
	 */
	private List<String> categoryList = new ArrayList<String>();

	/**
	 * tracking event: value
	 */
	private int value = 0;

	 
	/**
	 * Each label is a key/value pair. The label string is built from the pairs' toString output.
	 */
	private List<NameValuePair> labelList = new ArrayList<NameValuePair>();

	/**
	 * Empties all lists and resets value to 0, so the object can be filled again.
	 */
	public void Clear() {
		actionList.clear();
		categoryList.clear();
		value = 0;
		labelList.clear();
	}

	public void addCategory(String category) {
		categoryList.add(category);
	}

	public void addAction(String action) {
		actionList.add(action);
	}

	public void setValue(int val) {
		value = val;
	}

	public void addLabel(String key, String value) {
		addLabel(new BasicNameValuePair(key, value));
	}

	public void addLabel(NameValuePair pair) {
		labelList.add(pair);
	}

	public String getCategory() {
		// Several categories are joined with commas, and an empty list gives "".
		return join(categoryList, DELIMITER);
	}

	public String getAction() {
		return join(actionList, DELIMITER);
	}

	public String getLabel() {
		// Labels join as BasicNameValuePair text. For example, ui=u1 and pn=3 give "ui=u1,pn=3".
		return join(labelList, DELIMITER);
	}

	public int getValue() {
		return value;
	}

	/**
	 * An empty collection returns "". A null element throws NullPointerException on toString.
	 */
	private <T> String join(Collection<T> array, String delimiter) {
		if (array.isEmpty()) {
			return "";
		}
		Iterator<T> iter = array.iterator();
		StringBuffer buffer = new StringBuffer(iter.next().toString());
		while (iter.hasNext()) {
			buffer.append(delimiter).append(iter.next().toString());
		}
		return buffer.toString();
	}
}
