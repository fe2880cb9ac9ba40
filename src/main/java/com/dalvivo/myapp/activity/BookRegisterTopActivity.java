/*
 * Shows web pages in a RegisterWebView with back, forward, refresh and home controls and a bar
 * that slides away on scroll, and turns special book links into book registration. When an
 * "actibook:" link is tapped, shouldOverrideUrlLoading reads the book id, csid, password and other
 * query values, and matches them against stored history books, moving cached files if needed. It
 * then asks the server for the book URL, reloads and parses the book XML, and either starts an
 * activity or shows a dialog. The isChecking flag blocks a second link until a dialog or launch
 * clears it. Results from started activities come back through onActivityResult, where
 * showReadingModeSelectDialog, noCache and downloadModeSelected update the history record and open
 * the Viewer. mSharedPreferences and mHistoryBookModel are set in onStart, so link handling and
 * the reading-mode methods rely on onStart having run.
 */
package com.dalvivo.myapp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.api.Viewer;
import com.dalvivo.actibook.api.exception.Viewer_Exception;
import com.dalvivo.actibook.client.BookClient;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.service.DownloadHelper;
import com.dalvivo.actibook.util.BookReloadConfirmable;
import com.dalvivo.actibook.util.BookReloadResult;
import com.dalvivo.actibook.util.BookUtil;
import com.dalvivo.actibook.util.DeviceUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.FileUtil;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.TimeUtil;
import com.dalvivo.actibook.util.UrlUtil;
import com.dalvivo.actibook.util.WindowUtil;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;
import com.dalvivo.myapp.MyApplication;
import com.dalvivo.myapp.R;
import com.dalvivo.myapp.activity.bookshelf.BookShelfActivity;
import com.dalvivo.actibook.view.RegisterWebView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 
 * <p><strong>BookRegisterTopActivity</strong> is the Android Activity class
 * for using WebView to show the login page or other books in the <strong>Bookshelf</strong></p>
 * 
 * @see ActiBookBaseActivity
 *
 */
public class BookRegisterTopActivity extends ActiBookBaseActivity implements BookReloadConfirmable {
	
	/** The extra name of url. **/
	public static final String EXTRA_URL = "url";
	/** The extra name of title.  This can be book name. **/
	public static final String EXTRA_TITLE = "title";
	/** The extra name of page number. **/
	public static final String EXTRA_PAGE_NO = "pageNo";
	/** The extra name of search word. **/
	public static final String EXTRA_SEARCH_WORD = "searchWord";
	
	/** The device type sent when checking the contents. **/
	private static final String ANDROID_DEVICE = "1";
	
	protected String mUrl;
	/**
	 * Id of the book from the last handled link; for a URL-only book it is replaced by a stored or
	 * newly issued id.
	 */
	private String mBookId;
	/**
	 * Content server id; 1 when the link has no csid. It also picks the login URL used for the
	 * server check.
	 */
	private int mBookCsid;
	/**
	 * Device id, used as the key when saving and parsing the encrypted book XML.
	 */
	private String mKey;
	private String mUserID;
	private String mUserGroupID;
	
	/**
	 * Book password from the link's "pwd" value, trimmed; empty when the link has none.
	 */
	private String mPassWord;
	
	/**
	 * Start page from the link's "pageno" value; stays 0 when that value is missing or not a
	 * number.
	 */
	private int mPageNo = 0;
	
	/** The author string of book. **/
	private String mAuthorString = "";
	
	/**
	 * Starts true and is set false once a link carries a book URL; it switches history matching
	 * from id+password+csid to book URL.
	 */
	private boolean mIsContentsBook = true;
	
	private boolean mIsChangeViewPage = false;
	
	/** The search word. **/
	private String mSearchWord = "";
	/**
	 * Storage of the current book, rebuilt whenever the book id or csid changes. getBookFilePath()
	 * reads from it, so it must point at the right book before any XML is saved or parsed.
	 */
	private Storage mStorage;
	/**
	 * DRM flag passed to the XML save and parse calls; true for a book with no history record.
	 */
	private boolean isDrm;
	
	/** Whether a book link is being processed. **/
	private boolean isChecking = false;
	
	/** The WebView. **/
	private RegisterWebView mWebView;
	/**
	 * Static, so it outlives this activity; onCreate loads this last http page instead of the
	 * intent URL when one is recorded.
	 */
	private static String lastWebUrl = "";
	
	/** The flag to judge whether is in online or at offline. **/
	private boolean mIsConnected = true;
	
	/** The shared preferences. This is used to save some configurations for this application software. **/
	private SharedPreferences mSharedPreferences;
	/** The Activity Java class of this class. **/
	private Activity context = this;
	
	/** The MyApplication. **/
	private MyApplication appApplication;
	
	/** The book URL. **/
	private String mBookUrl;
	
	/** The flag value of link or id_pw. **/
	private static String LINK_IDPW="";
	
	/** The book which is selected actively. **/
	private Book mBook;	
		
	/** The HistoryBook. Global，is used for Re-download book.**/
	private HistoryBook mHistoryBookForReloadConfirmed;
	
	/** The LinearLayout of WebViewBar. **/
	private LinearLayout mWebViewBar;
	/** The books parsed from the book XML. **/
	private ArrayList<Book> mBooks;
	/** The history book model. **/
	private HistoryBookModel mHistoryBookModel;
	/** The Connectivity receiver. **/
	private BroadcastReceiver mConnectivityReceiver=null;
	/** Whether the WebView bar is shown. **/
	private boolean isShowBar=true;
	/** The animation time. **/
	private final int ANIMATION_TIME=100;
	/** The touch slop value. **/
	private int touchSlop;

	/**
	 * Builds the screen, picks the link bar or the id/password bar, configures the WebView and its
	 * link handling, then loads the start page. The launching intent must carry EXTRA_URL, because
	 * its value is read without a null check.
	 */
	@Override
	@SuppressLint("JavascriptInterface")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.bookregist);

		appApplication = (MyApplication) getApplication();
		// A "link" setting shows the link bar; any other value shows the header and the
		// id/password bar. The bar that is shown becomes mWebViewBar, which the scroll listener
		// hides and shows.
		LINK_IDPW = getString(R.string.link_or_idpw);

		if (LINK_IDPW.equals("link")) {
			LinearLayout linkBar = (LinearLayout)findViewById(R.id.link_bar);
			linkBar.setVisibility(View.VISIBLE);
			mWebViewBar = linkBar;
		} else {
			LinearLayout header = (LinearLayout) findViewById(R.id.header);
			header.setVisibility(View.VISIBLE);
			LinearLayout idPwbar = (LinearLayout)findViewById(R.id.id_pw_bar);
			idPwbar.setVisibility(View.VISIBLE);
			ImageView pwButton = (ImageView) findViewById(R.id.latestbook_selected);
			ImageButton latestbookButton = (ImageButton) findViewById(R.id.latestbook);
			latestbookButton.setVisibility(View.INVISIBLE);
			pwButton.setVisibility(View.VISIBLE);
			mWebViewBar = idPwbar;
		}

		mKey = DeviceUtil.getDeviceId(this);

		final Intent intent = getIntent();
		// Turns HTML-escaped "&amp;" back into "&" so the query values separate correctly.
		String url = intent.getStringExtra(EXTRA_URL).replaceAll("&amp;", "&");
		
		mSearchWord = intent.getStringExtra(EXTRA_SEARCH_WORD);
		if (mSearchWord == null) {
			mSearchWord = "";
		}
		mIsChangeViewPage = false;
		ViewConfiguration vc=ViewConfiguration.get(this);
		// The platform's scaled touch slop; the scroll listener ignores moves no larger than this.
		touchSlop=vc.getScaledTouchSlop();
		
		mWebView = (RegisterWebView) findViewById(R.id.webview);
	    mWebView.getSettings().setLoadWithOverviewMode(true);
	    mWebView.getSettings().setUseWideViewPort(true);
		// LOAD_NO_CACHE makes every page load come from the network.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.setWebChromeClient(new WebChromeClient());
		// Page scripts reach the JavaScriptBridge under the name "bridge".
		mWebView.addJavascriptInterface(new JavaScriptBridge(), "bridge");
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		final ImageView historyback = (ImageView)findViewById(R.id.historyback);
		final ImageView historynext = (ImageView)findViewById(R.id.historynext);

		// Goes back when history allows and greys out the back icon when it does not. It then sets
		// the forward icon from the WebView's current history state; onPageFinished sets both
		// icons again once the load ends.
		historyback.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mWebView.canGoBack()){
					mWebView.goBack();
				}else{
					historyback.setBackgroundResource(R.drawable.historyback_disabled);
				}
				if(!mWebView.canGoForward()){
					historynext.setBackgroundResource(R.drawable.historynext_disable);
				}else{
					historynext.setBackgroundResource(R.drawable.historynextmyappli);
				}
			}
		});

		// Mirror of the back handler: steps forward if possible, then updates the back icon.
		historynext.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mWebView.canGoForward()){
					mWebView.goForward();
				}else{
					historynext.setBackgroundResource(R.drawable.historynext_disable);
				}
				if(!mWebView.canGoBack()){
					historyback.setBackgroundResource(R.drawable.historyback_disabled);
				}else{
					historyback.setBackgroundResource(R.drawable.historybackmyappli);
				}
			}
		});

		mWebView.setWebViewClient(new WebViewClient() {
		
		  @Override						
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		       super.onPageStarted(view, url, favicon);
		       // Only URLs starting with "http" (https included) are remembered, so about:blank
		       // and custom-scheme links are never restored by onCreate.
		       if(url.indexOf("http") == 0){
		    	   lastWebUrl = url;
		       }
		    }
		  
		@Override
		  public void onPageFinished(WebView view, String url) {
		       super.onPageFinished(view, url);
		       // Updates both icons after every finished load, because the history may have
		       // changed.
		       if(!mWebView.canGoForward()){
					historynext.setBackgroundResource(R.drawable.historynext_disable);
				}else{
					historynext.setBackgroundResource(R.drawable.historynextmyappli);
				}
				if(!mWebView.canGoBack()){
					historyback.setBackgroundResource(R.drawable.historyback_disabled);
				}else{
					historyback.setBackgroundResource(R.drawable.historybackmyappli);
				}
		  }
		  // Returning true means the URL was handled here and the WebView does not load it; false
		  // lets the WebView load it normally.
		  @Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	boolean bolUrlDirectBookid = false;
				// Exact match only: the app's scheme followed by ":///return_add_book" closes this
				// screen.
				if (url.equals(getString(R.string.scheme)+":///return_add_book")) {					
					finish();
					return true;
				} else if (url.equals(getString(R.string.scheme)+":///return_set")) {
					// Opens ConfigActivity and finishes this activity.
					Intent intent = new Intent(getApplicationContext(), ConfigActivity.class);
					startActivityForResult(intent, 0);
					BookRegisterTopActivity.this.finish();
					
					return true;
				} else if (url.startsWith("actibook:") && url.indexOf("urlprm") == -1) {
					// A link already being processed swallows further taps; the dialogs or the
					// direct launch below reset the flag.
					if (isChecking) {
						return true;
					}
					
					isChecking = true;
					
					mBookUrl = UrlUtil.decodeUrl(Uri.parse(url).getQueryParameter("urlprm"));
					if(mBookUrl != null){
						mIsContentsBook = false;
					}
					String data = Uri.parse(url).toString();
					String scheme = Uri.parse(url).getScheme();
					Uri uri = Uri.parse(data.replace(scheme+":///", "http://?"));
			    	String bid = uri.getQueryParameter("bid");
			    	// A link without bid shows the error alert; its OK or Back key clears
			    	// isChecking.
			    	if (bid == null) {
			    		showAlertDialog();
			    		return true;
			    	}
			    	mBookId = bid.trim();

			    	String csid = uri.getQueryParameter("csid");
			    	
			    	// "2" gives csid 2; a missing or empty csid gives 1.
			    	if (csid != null && !"".equals(csid)) {
			    		mBookCsid = Integer.valueOf(csid);
			    	} else {
			    		mBookCsid = 1;
			    	}
			    	
					String pwd = uri.getQueryParameter("pwd");
					mPassWord = (pwd == null) ? "" : pwd.trim();
					mUserID = uri.getQueryParameter("uid");
					mUserGroupID = uri.getQueryParameter("gid");
					mPageNo = 0;
					mSearchWord = "";

					if (uri.getQueryParameter("pageno") != null) {
						// An unparsable page number is logged and mPageNo keeps 0.
						try{
							mPageNo = Integer.valueOf(uri.getQueryParameter("pageno"));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					if (uri.getQueryParameter("keyword") != null) {
						mSearchWord = Uri.decode(uri.getQueryParameter("keyword"));
					}
					mAuthorString = BookUtil.initAuthorString(uri);
					mStorage = new Storage(context, mBookId, mBookCsid);

					HistoryBookModel historyBookModel = HistoryBookModel.getInstance(context);
			    	ArrayList<HistoryBook> historyBooks = historyBookModel.getHistoryBooks();
			    	    	
			    	// Looks for a stored history book that is the same book. A contents book must
			    	// match id, password and csid; a URL book must match the book URL and then
			    	// takes over the stored id, which later skips the server check.
			    	for (int i = 0; i < historyBooks.size(); i++) {
			    		if ((mIsContentsBook && historyBooks.get(i).getId().equals(mBookId) && historyBooks.get(i).getPassword().equals(mPassWord) 
			    				&& historyBooks.get(i).getCsid() == mBookCsid) || 
			    				(!mIsContentsBook && historyBooks.get(i).getBookUrl().equals(mBookUrl))) {
			    			if (!mIsContentsBook) {		    				
			    				mBookId = historyBooks.get(i).getId();
			    				bolUrlDirectBookid = true;
			    				  mStorage = new Storage(context, mBookId, mBookCsid);
			    			} 
			    			
			    			// Runs when ibook.xml is missing under the current storage but present
			    			// under the history book's own id and csid.
			    			if (!FileCache.isExists(getBookFilePath()) && FileCache.isExists(getBookFilePathRetry(historyBooks.get(i).getId(), historyBooks.get(i).getCsid()))) {  			    
			    				// A book not on the shelf has its listed files copied into the
			    				// current cache folder, after which the old folder is deleted. A
			    				// shelf book instead flips the "is_sd_card" preference.
			    				// mSharedPreferences comes from onStart.
			    				if (!historyBooks.get(i).isInBookShelf()) {  
						    	    String oldFiledir = mStorage.getCacheDirRetry(historyBooks.get(i).getId(), historyBooks.get(i).getCsid());    	    		  
					    	    	String newFiledir = mStorage.getCacheDir();    	    		
					    	    	String[] list = {"cover.jpg", "cover2.jpg", "ibook.xml", "ibook_hd.xml", "pagelink.xml", "icontent.xml", "pages.xml", "filelist.xml", "movielist.xml"};

						    	    for (int j = 0; j < list.length; j++) {
						    	    	String oldFilePath = oldFiledir + "/" + list[j];
						    	    	String newFilePath = newFiledir + "/" + list[j];
						    	    	FileCache.copyFile(oldFilePath, newFilePath, DeviceUtil.getDeviceId(context), historyBooks.get(i).isDrm());
						    	    }
						    	    FileUtil.deleteFile(new File(oldFiledir));		    	    			    				
			    				} else {
			    				  Boolean isSDCard = mSharedPreferences.getBoolean("is_sd_card", false);
                        		  mSharedPreferences.edit().putBoolean("is_sd_card", !isSDCard).commit();			    					
			    				}
			    				
			    				// Either way, storage then points at the history book's id and
			    				// csid.
			    				mStorage = new Storage(context, historyBooks.get(i).getId(), historyBooks.get(i).getCsid());
			    			}
			    		}
			    	}	    	

			    	// A URL book with no history match gets a fresh id from the model, and any
			    	// cache under that id is deleted first.
			    	if (!mIsContentsBook && (!bolUrlDirectBookid)) {
			    		mBookId = historyBookModel.getNewUrlDirectBookId();
			    		BookUtil.deleteCacheFileOfBook(context, mStorage, mBookId, mBookCsid);
						mStorage = new Storage(context, mBookId, mBookCsid);
			    	}
					// Rewrites the link to the app's own scheme so the ACTION_VIEW intent reaches
					// the activity that handles that scheme; the extras carry everything read from
					// the link.
					String str_url = url.replaceAll("actibook:", getString(R.string.scheme) + ":");
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str_url));
					
					intent.putExtra("book_id", mBookId);
					intent.putExtra("book_pass", mPassWord);
					intent.putExtra("book_csid", mBookCsid);
					intent.putExtra("userID", mUserID);
					intent.putExtra("groupID", mUserGroupID);
					intent.putExtra("author_string", mAuthorString);
					intent.putExtra("page_no", mPageNo);
					intent.putExtra("search_keyword", mSearchWord);
					intent.putExtra("is_contents_book", true);
					
					// Looked up only now, after the id and csid have been settled by the matching
					// above.
					HistoryBook mHistoryBook = historyBookModel.getHistoryBookByBookId(mBookId, mBookCsid);
					
					String result = "";
					// The server check runs for every book except a URL book matched in history.
					if (!bolUrlDirectBookid) {
						try {
							String registLoginUrl="";
							   // csid 1, 2, 3 and 4 pick the Japan, Taiwan, Singapore and China
							   // login URLs; any other value falls back to Japan.
							   switch (mBookCsid) {
					    		case 1:
					    			registLoginUrl = getString(R.string.login_url_japan);
					    			break;
					    		case 2:
					    			registLoginUrl = getString(R.string.login_url_taiwan);
					    			break;
					    		case 3:
					    			registLoginUrl = getString(R.string.login_url_singapore);
					    			break;
					    		case 4:
					    			registLoginUrl = getString(R.string.login_url_china);
					    			break;
					    		default:
					    			registLoginUrl = getString(R.string.login_url_japan);
					    			break;
					    		}
					    	
					    	result = BookClient.checkContentsResult(mBookId, mPassWord, ANDROID_DEVICE,registLoginUrl);    		
						 } catch (IOException e) {
							 if (mHistoryBook != null && mHistoryBook.isInBookShelf()){
								 intent.putExtra("book_url",  mHistoryBook.getBookUrl());
								 bookAddedDialog(intent);
							 } else {
								 showOfflineAlert();
							 }
							 return true;
						 }
						// A null or "0" reply means the book was refused; any other reply is taken
						// as the book URL.
						if (result == null || result.equals("0")) {
							showAlertDialog();
							return true;
						}
						mBookUrl = result;
						intent.putExtra("book_url", mBookUrl);
					}
                    isDrm = (mHistoryBook == null ? true : mHistoryBook.isDrm());
			    	                    	                    
                    // A book with no history record has any stale cache removed before reloading.
                    if (mHistoryBook == null) {
                    	BookUtil.deleteCacheFileOfBook(context, mStorage, mBookId, mBookCsid);
                    }
                    BookReloadResult bookReloadResult = new BookReloadResult();
                    
                    try {
				    	// The reload runs only when online. The XML save below must still succeed,
				    	// keyed by book URL + "ibook.xml" + author string, or the request-failed
				    	// dialog is shown. Any exception in this block shows the error alert.
				    	if (NetworkUtil.isConnected(context)) {				    		
				    		bookReloadResult = BookUtil.reloadBook(context, mStorage, mBookUrl, mBookId, mBookCsid, mAuthorString, getBookFilePath(), mKey);
				    	}
						
						if (!FileCache.saveXMLFile(getBookFilePath(), mBookUrl + "ibook.xml" + mAuthorString, mKey, isDrm)) {						
							showFileNotFoundDialog();
							return true;
						}
			    	} catch (Exception e) {
						e.printStackTrace();
						
						showAlertDialog();
						return true;
					}
					
					mBooks = new BookXMLParser(mBookUrl)
					.parse(getBookFilePath(), mKey, isDrm);
					// The parsed book list is shared through the application under the book id;
					// the first entry is treated as this book.
					appApplication.getBookListMap().put(mBookId, mBooks);
					mBook = mBooks.get(0);
					RegistBookCount myRegistBookCount = new RegistBookCount(BookRegisterTopActivity.this);
					// An empty total from the XML is treated as a failed request.
					if ("".equals(mBook.getTotal())) {
			    		showFileNotFoundDialog();
			    		return true;
			    	}
                    
                    // A known book without download mode cannot be opened offline, so the offline
                    // alert closes the activity.
                    if (mHistoryBook != null 
                    		&& !mHistoryBook.isHavingDownloadMode() 
                    		&& !NetworkUtil.isConnected(context)) {
                    	showOfflineAlert();
                    	return true;
                    }
			    	
			    	// Picks the outcome in order. A new book is counted (contents books only) and
			    	// registered by bookCheckDialog. A reloaded sample goes to bookAddedDialog.
			    	// Reloaded contents start at once and clear isChecking. A known book not on
			    	// the shelf is counted and registered again with its spread setting. Any other
			    	// book goes to bookAddedDialog.
			    	if (mHistoryBook == null) {						
			    		//カウントAPIを呼び出す
						if (mIsContentsBook) {
							myRegistBookCount.registBookCount(mBookId,mBookCsid,mPassWord);
						}
						intent.putExtra("result_status_code", 1009);
			    		bookCheckDialog(intent);
			    	} else if (bookReloadResult.isSampleBookReloaded()) {
			    		intent.putExtra("result_status_code", 1023);
						bookAddedDialog(intent);					
			    	} else if (bookReloadResult.isContentsReloaded()) {
			    		intent.putExtra("result_status_code", 1015);
			    		isChecking = false;
						startActivityForResult(intent, 0);						
			    	} else if (!mHistoryBook.isInBookShelf()) {	
			    		mBook.setSpread(mHistoryBook.isSpread());
			    		//カウントAPIを呼び出す
						if (mIsContentsBook) {
							myRegistBookCount.registBookCount(mBookId,mBookCsid,mPassWord);
						}
						intent.putExtra("result_status_code", 1009);
			    		bookCheckDialog(intent);
					} else {
						intent.putExtra("result_status_code", 1010);
			    		bookAddedDialog(intent);
					} 
			    	return true;
				}
				else if (url.startsWith("mailto:") || url.startsWith("tel:") || url.startsWith(getString(R.string.scheme) +":") ){
					if(mIsConnected){
						Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
						startActivityForResult(intent, 0);
						return true;
					}else{
						showOfflineAlert();
						view.loadUrl("about:blank");
						return true;
					}
				}
				else{					
					// Any other URL is loaded by the WebView itself.
					return false;
				}
			}
		});
		mWebView.setFocusable(true);
		mWebView.setFocusableInTouchMode(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        
		ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		// Without an active network the start page becomes about:blank. The check below runs
		// afterwards, so a recorded http page still replaces it.
		if(cm.getActiveNetworkInfo() == null){
			mIsConnected = false;
			showOfflineAlert();
			url = "about:blank";
		}
		if(lastWebUrl.indexOf("http") == 0){
			url = lastWebUrl;
		}
		mWebView.loadUrl(url);
		mWebView.getSettings().setBuiltInZoomControls(true);
		setTranslationToBookShelfButtonClickEvent();
		setTranslationToOtherOptionListButtonClickEvent();
		
		// Initial icon state, set before any page has finished loading.
		if(!mWebView.canGoBack()){
			historyback.setBackgroundResource(R.drawable.historyback_disabled);
		}
		if(!mWebView.canGoForward()){
			historynext.setBackgroundResource(R.drawable.historynext_disable);
		}
		
		ImageView refresh = (ImageView) findViewById(R.id.refresh);					
		refresh.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mWebView.reload();
			}
			});
		
		ImageView webhome = (ImageView) findViewById(R.id.web_home_imageView);
		webhome.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The home icon loads the shop URL from resources.
				mWebView.loadUrl(getString(R.string.shop_url));
			}
		});
		
		webViewScroolChangeListener();		
	}
	
	/**
	 * If device is in offline, this method will be called to show alert.
	 */
	public void showOfflineAlert(){
		// OK clears isChecking, sets result 1013 and finishes, so every offline alert ends this
		// activity. Touches outside the dialog do not close it.
		AlertDialog.Builder builder
		= new AlertDialog.Builder(this);
		builder.setMessage(R.string.util_outer_alert_addbook_at_offline);

		builder.setPositiveButton(R.string.util_ok,
		  new DialogInterface.OnClickListener() {
		   @Override
		   public void onClick(DialogInterface dialog, int which) {		
			  isChecking = false;
		      dialog.dismiss();
			  setResult(1013);
		      finish();
		   }
		  });

		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();		
	}
	
	@Override
	public void onStart() {
    	super.onStart();
        // Set here and needed by link handling, noCache, downloadModeSelected and
        // transitionToViewer.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mHistoryBookModel = HistoryBookModel.getInstance(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the WebView's timers while the activity is in the background. A finishing activity
		// also blanks the page so it stops running.
		mWebView.pauseTimers();
		if (isFinishing()) {
			mWebView.loadUrl("about:blank");
		}	
		// Unregisters the receiver that onResume registered; the two calls must stay paired.
		unregisterReceiver(mConnectivityReceiver);
		mConnectivityReceiver=null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mWebView.resumeTimers();
		//網路連接監聽
		mConnectivityReceiver=new BroadcastReceiver() {			
			@Override
			public void onReceive(Context context, Intent intent) {
				NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
				mIsConnected = ni.isConnected();
			}
		};	
		IntentFilter filter = new IntentFilter();				
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);				
		registerReceiver(mConnectivityReceiver, filter);
	}
	
	/**
	 * Handling the result which be returned from an activity after calling this Activity.
	 * 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Every startActivityForResult here uses request code 0. Result 1009 or 1010 asks whether
		// to read now, and Yes runs showReadingModeSelectDialog with the returned data. Result
		// 1015 stores the history book for book_id and book_csid (csid default 1) and shows the
		// reload confirmation, which leads to BookReloadConfirmed.
		switch (requestCode) {
    	case 0:
    	if (resultCode == 1009) {
    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setMessage(getString(R.string.util_outer_alert_view_book_check_dialog_message));
			alertDialogBuilder.setPositiveButton(R.string.util_yes, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog,int id) {
				showReadingModeSelectDialog(data);
			}
			});
			alertDialogBuilder.setNegativeButton(R.string.util_no, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog,int id) {
				dialog.dismiss();
			}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show(); 
    	} else if (resultCode == 1010) {
    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    		alertDialogBuilder.setMessage(getString(R.string.util_outer_alert_book_added_dialog_message));
    		alertDialogBuilder.setPositiveButton(R.string.util_yes, new DialogInterface.OnClickListener() {
    		
    		public void onClick(DialogInterface dialog,int id) {
    			showReadingModeSelectDialog(data);
    		}
    		});
    		alertDialogBuilder.setNegativeButton(R.string.util_no, new DialogInterface.OnClickListener() {
    		
    		public void onClick(DialogInterface dialog,int id) {
    		}
    		});
    		AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show(); 							
    	} else if (resultCode == 1015) {
    		HistoryBookModel historyBookModel = HistoryBookModel.getInstance(this);
	    	mHistoryBookForReloadConfirmed = historyBookModel.getHistoryBookByBookId(data.getStringExtra("book_id"), data.getIntExtra("book_csid", 1));
	    	BookUtil.showReloadConfirmDialog(this, this);
    	}
    	}
	}
	
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}	
	
	/**
	 * This method will be called to locate the up-left button and set its click event.
	 */
	private void setTranslationToBookShelfButtonClickEvent() {
	    ImageView listButton;
		// Must match the bar that onCreate made visible: home_button2 for the link layout,
		// home_button otherwise.
		if(LINK_IDPW.equals("link")){
			listButton = (ImageView) findViewById(R.id.home_button2);
		}else{
			listButton = (ImageView) findViewById(R.id.home_button);
		}	
		listButton.setOnClickListener(new OnClickListener() {		
		    @Override
		    public void onClick(View v) {
		    	TranslationToBookShelf();
		    }
		});
	}
	
	/**
	 * Loads the selected history book and opens it in no-cache or download mode,
	 * depending on the book.
	 * @param data
	 */
	private void showReadingModeSelectDialog(Intent data) {
		
		// With data, the history book is looked up from its book_id and book_csid. With null, as
		// from BookReloadConfirmed, the book stored earlier in mHistoryBookForReloadConfirmed is
		// used.
		if (data != null) {
			HistoryBookModel historyBookModel = HistoryBookModel.getInstance(this);
	    	mHistoryBookForReloadConfirmed = historyBookModel.getHistoryBookByBookId(data.getStringExtra("book_id"), data.getIntExtra("book_csid", 1));		
		}
		
		// Storage is rebuilt first because the XML path is taken from mStorage. The parsed book's
		// no-cache flag then chooses noCache or downloadModeSelected.
		mStorage = new Storage(this, mHistoryBookForReloadConfirmed.getId(), mHistoryBookForReloadConfirmed.getCsid());
		String uri = mHistoryBookForReloadConfirmed.getBookUrl() + "ibook.xml" + mHistoryBookForReloadConfirmed.getAuthorString();
		Book book = new BookXMLParser(uri)
			.parse(getBookFilePath(mHistoryBookForReloadConfirmed.getId()), mKey, mHistoryBookForReloadConfirmed.isDrm())
    	    .get(0);
		if(book.getIsHavingNoCache()){
			noCache(book);
		}else{
			downloadModeSelected(book);
		}
	}
	
	/**
	 * Called for a book which must not be cached.
	 * 
	 * @param book
	 */
	public void noCache(Book book){
		// Stamps the time as a 14-digit yyyyMMddHHmmss string and marks the book read. It stores
		// the data with false as the third argument, where downloadModeSelected passes true. A
		// book without download mode goes through the online-only dialog; others open straight in
		// the viewer.
		mHistoryBookForReloadConfirmed.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
		mHistoryBookForReloadConfirmed.setReaded(true);	
		mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, false ,true);
    	mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);
		if (!mHistoryBookForReloadConfirmed.isHavingDownloadMode()) {
			showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed); 
		} else {
			transitionToViewer(mHistoryBookForReloadConfirmed);
		}
	}
	
	/**
	 * Called for a book which may be downloaded.
	 * 
	 * @param book
	 */
	public void downloadModeSelected(Book book) {		
		// Same steps as noCache, but stores the data with true as the third argument.
		mHistoryBookForReloadConfirmed.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
		mHistoryBookForReloadConfirmed.setReaded(true);	
    	mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, true ,true);
    	mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);
		if (!mHistoryBookForReloadConfirmed.isHavingDownloadMode()) {
			showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed); 
		} else {
			transitionToViewer(mHistoryBookForReloadConfirmed);
		}		
	}
	
	/**
	 * This method will be called to generate an intent to BookShelfActivity,
	 * and call the intent.
	 */
	private void TranslationToBookShelf() {
		// Opens the shelf screen that BookShelfActivity.shelfName names, with BookShelfActivity as
		// the default. It sets result 1014 and finishes; the zero transitions after finish turn
		// off the animation.
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), BookShelfActivity.class);
		
		if ("BookListActivity".equals(BookShelfActivity.shelfName)) {
			intent.setClass(getApplicationContext(), BookListActivity.class);
		} else if ("HistoryBookListActivity".equals(BookShelfActivity.shelfName)){
			intent.setClass(getApplicationContext(), HistoryBookListActivity.class);
		}
		setResult(1014, intent);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Opens the given book in the viewer.
	 * 
	 * @param historyBook
	 */
	private void transitionToViewer(HistoryBook historyBook) {
		// The "is_rich" preference (default true) picks turn style 1, otherwise 2. Download-mode
		// books use view mode 3 and others 5. The book path is the cache folder of this book's
		// storage.
		boolean mIsRich = mSharedPreferences.getBoolean("is_rich", true);
		Viewer viewer = new Viewer(this);
		mStorage = new Storage(this, historyBook.getId(), historyBook.getCsid());
		if (mIsRich) {
			viewer.setTurnStyle(1);
		} else {
			viewer.setTurnStyle(2);
		}
		viewer.setBookUrl(historyBook.getBookUrl());
		viewer.setUserID(historyBook.getUserID());
		viewer.setUserGroupID(historyBook.getUserGroupID());
		viewer.setBookId(historyBook.getId());
		viewer.setBookCsid(historyBook.getCsid());
		viewer.setAuthorString(historyBook.getAuthorString());
		viewer.setIsDrm(historyBook.isDrm());
		viewer.setDownloadCompleted(historyBook.getIsDownloadCompleted());
		viewer.setBookPath(mStorage.getCacheDir());		
		if (historyBook.isHavingDownloadMode()) {
			viewer.setViewMode(3);
		} else {
			viewer.setViewMode(5);
		}
		viewer.setDownloadProcessListener(DownloadHelper.class.getName());
		viewer.setIsSpread(historyBook.isSpread());
		AppInfo.setStatusBarHeight(WindowUtil.getStatusBarHeight(getWindow()));
		
		// Puts the book on the shelf and in the history list, saving each change separately. A
		// viewer start failure is only logged.
		if (!historyBook.isInBookShelf()) {
			historyBook.setIsInBookShelf(true);
			mHistoryBookModel.updateHistoryBook(historyBook);
		}
		
		if (!historyBook.isInHistoryList()) {
			historyBook.setIsInHistoryList(true);
			mHistoryBookModel.updateHistoryBook(historyBook);
		}
		
		try {
			viewer.start();
		} catch (Viewer_Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Get the complete path of xml file.
	 * 
	 * @return complete file path
	 */
    private final String getBookFilePath(String bookId) {
    	// The path comes from the current mStorage, so callers rebuild mStorage for the book
    	// first.
    	return mStorage.getCachePath("ibook.xml");
    }

	@Override
	public void BookReloadConfirmed() {
		// Called after the reload confirmation; null makes showReadingModeSelectDialog reuse
		// mHistoryBookForReloadConfirmed.
		showReadingModeSelectDialog(null);
	}
	
	/**
	 * If online, this method will be called to show alert to let user know that he can view the book only in online mode.
	 * 
	 * @param historyBook
	 */
	public void showAfterOnclickOnlineDialog(final HistoryBook historyBook){
		// The dialog appears only when connected; offline, neither the dialog nor the viewer is
		// shown. The message is looked up by resource name through AppInfo.
		if (NetworkUtil.isConnected(getApplicationContext())){
			AlertDialog.Builder builder
			= new AlertDialog.Builder(this);
			builder.setMessage(AppInfo.getStringIdentifier("util_outer_alert_addbook_at_online"));
	
			builder.setPositiveButton(R.string.util_ok,
			  new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int which) {	
				   transitionToViewer(historyBook);
			   }
			  });
	
			AlertDialog alertDialog = builder.create();
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
			}
	}
	
	/**
	 * This method will show an alert dialog when the book could not be checked.
	 */
	private void showAlertDialog() {
    	// OK or Back clears isChecking so the next book link can be handled. The key listener
    	// returns true for every key, so other keys are consumed, and touches outside the dialog
    	// are ignored.
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.outer_alert_book_alert_dialog_title));
		alertDialogBuilder.setMessage(getString(R.string.outer_alert_book_alert_dialog_message));
		alertDialogBuilder.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
	
	      @Override
	      public void onClick(DialogInterface dialog, int which) {
	        isChecking = false;
	        
	        dialog.dismiss();
	      }
	    });
		alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					isChecking = false;
					dialog.dismiss();
				}
				return true;
			}});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setCanceledOnTouchOutside(false);
	    alertDialog.show();
	}
	
	/**
	 * This method will show an alert dialog when the book request failed.
	 */
	private void showFileNotFoundDialog() {
			// Same closing rules as showAlertDialog; title and message are looked up by resource
			// name.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(AppInfo.getString("util_book_request_fail_dialog_title"));
			alertDialogBuilder.setMessage(AppInfo.getString("util_book_request_fail_dialog_message"));
			alertDialogBuilder.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
	
		      @Override
		      public void onClick(DialogInterface dialog, int which) {
		        isChecking = false;
		        dialog.dismiss();
		      }
		    });

			alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {					
					
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						isChecking = false;
						dialog.dismiss();
					}
					return true;
				}});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		
	}
    
	/**
	 * Get the complete path of xml file.
	 * 
	 * @return complete file path
	 */
    private final String getBookFilePath() {
    	// Path of ibook.xml in the current book's cache, used to save and parse the book XML
    	// during link handling.
    	return mStorage.getCachePath("ibook.xml");
    }
	
	/**
	 * Adding a book into the bookshelf.
	 * 
	 * @param id
	 * @param csid
	 * @param password
	 * @param userID
	 * @param userGroupID
	 * @param book_url
	 * @param book
	 * @param isDownloadModeSelected
	 */
	public void registHistoryBook(String id,
			int csid,
			String password,
			String userID,
			String userGroupID,
			String book_url,
			Book book,
			Boolean isDownloadModeSelected){
		// Builds a new history record from the parsed book and the link values. The author string
		// comes from mAuthorString; a missing width or height is stored as "". DRM is set to true,
		// the book starts unread and on the shelf but not in the history list, and its shelf comes
		// from setBookShelfNoToAddBook. A save failure is only logged.
		HistoryBookModel history_book_model = HistoryBookModel.getInstance(this);
		
		HistoryBook historyBook = new HistoryBook();
		historyBook.setId(id);
		historyBook.setCsid(csid);
		historyBook.setPassword(password);
		historyBook.setUserID(userID);
		historyBook.setUserGroupID(userGroupID);
		historyBook.setBookUrl(book_url);
		historyBook.setAuthorString(mAuthorString);
		historyBook.setAuthVersion(book.getAuthVersion());
		historyBook.setName(book.getName());
		historyBook.setTitle(book.getTitle());
		historyBook.setTotal(book.getTotal());
		historyBook.setToright(book.getToRight());
		historyBook.setCover(book.getCover());
		if (book.getW() == null) {
			historyBook.setW("");	
		} else {
			historyBook.setW(book.getW().toString());
		}
		if (book.getH() == null) {
			historyBook.setH("");	
		} else {
			historyBook.setH(book.getH().toString());
		}		
		historyBook.setDivW(book.getDivW());
		historyBook.setDivH(book.getDivH());
		historyBook.setXmlkey(book.getXmlkey());
		historyBook.setIsDrm(true);
		historyBook.setBookMusicFileName(book.getBookMusicFileName());
		historyBook.setZooms(book.getZooms());
		historyBook.setParsingDiv(book.getIsParsingDiv());
		historyBook.setParsingStep(book.getIsParsingStep());
		historyBook.setParsedError(book.getIsParsedError());
		historyBook.setBookXMLParsedLocalOnly(book.getIsBookXMLParsedLocalOnly());
		historyBook.setHavingCover(book.getIsHavingCover());
		historyBook.setToLeft(book.getIsToLeft());
		historyBook.setHavingDownloadMode(book.getIsHavingDownloadMode());
		historyBook.setHavingisNoCache(book.getIsHavingNoCache());
		historyBook.setReaded(false);	
		historyBook.setBookGroupId(setBookShelfNoToAddBook(history_book_model));
		historyBook.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
		historyBook.setIsInBookShelf(true);
		historyBook.setIsInHistoryList(false);
		historyBook.setSpread(book.getIsSpread());
		
		try {
			history_book_model.insertOrUpdateHistoryBook(historyBook);
		}catch(Exception e){
			e.printStackTrace();		
		}
	}
	
	
	/**
	 * Setting the BookShelfIndex of this book for adding a book.
	 * 
	 * @param historyBookModel
	 * @return the first shelf index with room for the book, or -1 if all shelves are full
	 */
	public int setBookShelfNoToAddBook(HistoryBookModel historyBookModel) {		
		// Checks shelves 0, 1 and 2 in order and returns the first holding fewer than 60 books.
		// Counts 60, 12, 0 give 1; if all three hold 60 or more, -1 is returned.
		int groupId=-1;		
		int bookCount=0;
		for (int i = 0; i < 3; i++) {
			bookCount=historyBookModel.getHistoryBooksInBookShelf(i).size();
			if(bookCount<60) {
				groupId=i;
				break;
			}
		}
		return groupId;
		
	}
	
	/**
	 * After adding a book into the Bookshelf, this method will be called to show
	 * alert to let user know whether he want to read the book immediately.
	 * 
	 * @param intent
	 */
	public void bookCheckDialog(final Intent intent) {	
		// The book is registered before the question is asked, so it stays on the shelf even if
		// the user answers No. Yes, No and Back all clear isChecking.
		registHistoryBook(mBookId,mBookCsid,mPassWord,mUserID,mUserGroupID,mBookUrl,mBook,null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(getString(R.string.util_outer_alert_view_book_check_dialog_message));
		builder.setPositiveButton(R.string.util_yes, new
		DialogInterface.OnClickListener() {
		 @Override
		 public void onClick(DialogInterface dialog, int id) {
			startActivityForResult(intent, 0);
			isChecking = false;
		 }
		});

		builder.setNegativeButton(R.string.util_no, new DialogInterface.OnClickListener() {
		 
		 @Override
		 public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
			isChecking = false;
		 }
		});
	
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					isChecking = false;
				}
				return true;
			}});
		
		AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	
	}
	
	/**
	 * After adding a book into the Bookshelf, this method will be called to show
	 * alert to let user know whether he want to read the book immediately.
	 * 
	 * @param intent
	 */
	public void bookAddedDialog(final Intent intent) {
		// Unlike bookCheckDialog, registers nothing; Yes starts the prepared intent, and Yes, No
		// and Back clear isChecking.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setMessage(getString(R.string.util_outer_alert_book_added_dialog_message));
		alertDialogBuilder.setPositiveButton(R.string.util_yes, new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog,int id) {
			startActivityForResult(intent, 0);
			isChecking = false;
		}
		});
		alertDialogBuilder.setNegativeButton(R.string.util_no, new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog,int id) {
			dialog.dismiss();
			isChecking = false;
		}
		});
		alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					isChecking = false;
				}
				return true;
			}});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}
	
	/**
	 * Get the complete path of xml file.
	 * 
	 * @param bookId
	 * @param bookCsid
	 * @return file path
	 */
    private final String getBookFilePathRetry(String bookId, int bookCsid) {
    	// Path of ibook.xml cached under another id and csid; link handling uses it to find files
    	// stored under a history book's own id.
    	return mStorage.getCachePathRetry(bookId, bookCsid, "ibook.xml");
    }
	
	@Override
	protected void onDestroy() {	
		super.onDestroy();	
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {		
		// Back returns to the shelf screen and finishes, then still passes the key to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			TranslationToBookShelf();
		}
	
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Setting a OnCustomScroolChangeListener to listen the scrolling event
	 * for showing or hiding the Bar.
	 */
	private void webViewScroolChangeListener(){
		// t and oldt are the new and old vertical scroll offsets. At the top the bar is shown, and
		// at the bottom it is hidden. In between, moving down more than touchSlop hides it and
		// moving up more than touchSlop shows it. With a slop of 16, going from 280 to 300 hides,
		// from 300 to 280 shows, and from 300 to 290 does nothing.
		mWebView.setOnCustomScroolChangeListener(new RegisterWebView.ScrollInterface() {
			
			@Override
			public void onScrollChanged(final int t, final int oldt) {
				
				if(t <= 0){
					if((mWebViewBar != null) && (mWebViewBar.getVisibility()!= View.VISIBLE)){
							showWebViewBar();
					}				
				}else{
					// Content height is scaled by the zoom so it can be compared with the visible
					// bottom edge in screen pixels.
					float webViewContentHeight = mWebView.getContentHeight() * mWebView.getScale();
					float webViewCurrentHeight = mWebView.getHeight() + mWebView.getScrollY();
					if(webViewContentHeight - webViewCurrentHeight <= 0){
						if((mWebViewBar != null) && (mWebViewBar.getVisibility() == View.VISIBLE)){
							hideWebViewBar();
						}
					}else{					
						if((t - oldt) > touchSlop){
							if((mWebViewBar != null) && (mWebViewBar.getVisibility() == View.VISIBLE)){
								hideWebViewBar();
							} 					
						}else if((t - oldt) < -touchSlop){
							if((mWebViewBar != null) && (mWebViewBar.getVisibility()!= View.VISIBLE)){
								showWebViewBar();
							}
						} 
					}
				}
				
			}
		});
	}
	
	/**
	 * Showing the Bar.
	 */
	private void showWebViewBar(){
		// Slides the bar up from one bar height below its place over ANIMATION_TIME ms. It becomes
		// visible before the animation is attached.
		TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				  Animation.RELATIVE_TO_SELF, 0.0f, 
				  Animation.RELATIVE_TO_SELF, 1.0f,
				  Animation.RELATIVE_TO_SELF, 0.0f);
				   translate.setDuration(ANIMATION_TIME);		
		isShowBar=true;
		if(mWebViewBar != null){
			mWebViewBar.setVisibility(View.VISIBLE);
			mWebViewBar.setFocusable(true);
			mWebViewBar.setAnimation(translate);
		}
		
	}
	
	/**
	 * Hiding the Bar.
	 */
	private void hideWebViewBar(){
		// Slides the bar down by its own height and closes the soft keyboard. INVISIBLE keeps the
		// bar's layout space. mWebViewBar must be set, which onCreate does before the scroll
		// listener is attached.
		TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				  Animation.RELATIVE_TO_SELF, 0.0f, 
				  Animation.RELATIVE_TO_SELF, 0.0f,
				  Animation.RELATIVE_TO_SELF, 1.0f);
				translate.setDuration(ANIMATION_TIME);
				mWebViewBar.setAnimation(translate);				
				isShowBar=false;
				mWebViewBar.setFocusable(false);
				InputMethodManager inputmanger = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				inputmanger.hideSoftInputFromWindow(mWebView.getWindowToken(), 0); 
				mWebViewBar.setVisibility(View.INVISIBLE);		
	}
	
	/**
	 * Setting the click event of OtherOptionList button.
	 */
	private void setTranslationToOtherOptionListButtonClickEvent(){
		// Opens ConfigActivity and finishes this activity, like the return_set link.
		ImageButton OtherOption = (ImageButton)findViewById(R.id.otheroption);
		OtherOption.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		    	Intent intent = new Intent(getApplicationContext(), ConfigActivity.class);
		    	startActivityForResult(intent, 0);
		    	finish();
			}
		});
	}
	
	/**
	 * Object registered with the WebView under the name "bridge" in onCreate, so page scripts can
	 * call its public methods.
	 */
	final class JavaScriptBridge{
		
		public JavaScriptBridge() {  
		}
		
		public void savePageNo(String pageNo) {
			
		}
	}
	
}
