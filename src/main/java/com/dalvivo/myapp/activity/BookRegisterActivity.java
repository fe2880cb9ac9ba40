/*
 * Registers a book from an ID and password, a direct URL, or a content-book URL, then reports the
 * outcome to the caller through a result code. onCreate reads the intent extras into fields.
 * onStart calls sendAuthRequest at once in direct mode; otherwise the user submits the form.
 * sendAuthRequest settles the book ID and Storage on the UI thread, then starts a worker thread.
 * That thread authenticates against a CSID-specific login URL, downloads and parses the book XML,
 * updates the history store, sets a result on the launching intent and finishes. Many fields are
 * static and outlive an instance, and dialogs are posted through the shared Handler unless onStop
 * has set mIsStopped.
 */
package com.dalvivo.myapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.api.Viewer;
import com.dalvivo.actibook.api.exception.Viewer_Exception;
import com.dalvivo.actibook.client.BookClient;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.entity.Link;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.service.DownloadHelper;
import com.dalvivo.actibook.service.interfaces.SystemFileDownloadable;
import com.dalvivo.actibook.util.BookReloadConfirmable;
import com.dalvivo.actibook.util.BookReloadResult;
import com.dalvivo.actibook.util.BookUtil;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.DeviceUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.FileUtil;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.StorageUtil;
import com.dalvivo.actibook.util.TimeUtil;
import com.dalvivo.actibook.util.WindowUtil;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;
import com.dalvivo.actibook.util.xmlparser.LinkXMLParser;
import com.dalvivo.actibook.util.xmlparser.PageLinkXMLParser;
import com.dalvivo.myapp.MyApplication;
import com.dalvivo.myapp.R;
import com.dalvivo.myapp.activity.bookshelf.BookShelfActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements SystemFileDownloadable with an empty callback and BookReloadConfirmable, whose
 * confirmation registers the book in history and opens the viewer.
 */
public class BookRegisterActivity extends ActiBookBaseActivity implements
		SystemFileDownloadable, BookReloadConfirmable {

	private static final String TAG = "BookRegisterActivity";
	private static final int MENU_REGISTRY = 1;
	private static final int MENU_HISTORY = 2;
	Button rButton = null;
	Button sButton = null;
	/**
	 * Static, so the ID from the latest sendAuthRequest is shared by every instance; it comes from
	 * the login field, a history entry matched by URL, or a newly issued URL-direct ID.
	 */
	private static String mBookId;
	private int mBookCsid;
	private String mAuthorString;
	private String mUserID;
	private String mUserGroupID;
	private Book mBook;
	/**
	 * Stays -1 when the intent has no page_no; it is only passed back in the result extras.
	 */
	private int mPageNo = -1;
	private String mSearchWord = "";
	TextView loginidText;
	TextView passwordText;
	LayoutInflater inflater = null;
	View layout = null;
	/**
	 * True for content books, which skip the URL history lookup, authentication and reloadBook,
	 * and take book_url from the intent.
	 */
	private Boolean mIsContentsBook = false;

	/**
	 * Static cache-location object, rebuilt whenever mBookId or mBookCsid changes; every
	 * get*FilePath helper reads it, so it must match the current ID before any path is taken.
	 */
	private static Storage mStorage;
	private String mBookUrl;
	private String mKey;
	private boolean mIsDrm;
	/**
	 * Refreshed from the is_rich preference in transitionToViewer; true selects turn style 1,
	 * false style 2.
	 */
	private static boolean mIsRich = true;
	/**
	 * Starts true and keeps its current value when the book has no history entry; otherwise it is
	 * taken from the history entry.
	 */
	private static boolean mIsSpread = true;
	/**
	 * Declared volatile because the worker thread reads it inside the dialog methods while
	 * lifecycle callbacks on the UI thread write it.
	 */
	private static volatile boolean mIsStopped = false; /* 非同期処理中に Activity が stop したかどうか */
	/**
	 * Set from the isDirect extra in onCreate and cleared in onStop; it decides whether onStart
	 * submits at once and whether dialog OK or cancel finishes the Activity.
	 */
	private static boolean mIsDirect = false;
	/**
	 * True only when direct mode also supplied a url extra; such books skip authentication and
	 * take their ID from history or a new URL-direct ID.
	 */
	private static boolean mIsUrlDirect = false;
	/**
	 * Static Handler shared by every instance; the worker thread posts dialog runnables to it so
	 * they run on the Looper it was bound to at creation.
	 */
	private static Handler mHandler = new Handler();
	private SharedPreferences mSharedPreferences;
	/**
	 * Either the list the application already holds for this book ID or the parsed entries of
	 * ibook.xml; only index 0 is used.
	 */
	private ArrayList<Book> mBooks;
	/**
	 * The launching intent; results are written back onto it before setResult, so the caller gets
	 * its own extras plus the added ones.
	 */
	private Intent intent = null;
	private MyApplication appApplication;

	/**
	 * Device-type value sent with the credentials to BookClient.checkContentsResult.
	 */
	private static final String ANDROID_DEVICE = "1";
	private static final boolean NONE_ALEART_FLGA = true;

	/**
	 * Static, so the last trimmed ID and password survive recreation of this Activity and refill
	 * empty fields outside direct mode.
	 */
	private static String mPreInputLoginid = "";
	private static String mPreInputPassword = "";

	/**
	 * book_csid defaults to 1 and authorString to an empty string, because both feed the login
	 * switch and URL concatenation later. url is read only in direct mode and book_url only for
	 * content books; if both flags are set, book_url is read last and wins.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appApplication = (MyApplication) getApplication();

		/* SharedPreferences 取得 */
		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		/* 端末 ID を取得 */
		mKey = DeviceUtil.getDeviceId(this);

		setContentView(R.layout.regist);

		/*　インテントからパラメータ取得 */
		intent = getIntent();
		// Reset first because the flag is static and may still hold the previous launch's value.
		mIsUrlDirect = false;
		mIsDirect = intent.getBooleanExtra("isDirect",
				false);
		mIsContentsBook = intent
				.getBooleanExtra("is_contents_book", false);

		/* Direct & URL の場合は Intent の Url を mBookUrl にセット */
		if (mIsDirect) {
			mBookUrl = intent.getStringExtra("url");
			if (mBookUrl != null) {
				mIsUrlDirect = true;
			}
		}

		/* コンテンツブックの場合は Intent の Url を mBookUrl にセット */
		if (mIsContentsBook) {
			mBookUrl = intent.getStringExtra("book_url");

		}

		/* mBookUrl をログ出力 */
		DebugUtil.i(TAG, "mBookUrl is : " + mBookUrl);

		mBookCsid = intent.getIntExtra("book_csid",
				1);
		mAuthorString = intent.getStringExtra("authorString");
		if (mAuthorString == null) {
			mAuthorString = "";
		}
		mUserID = intent.getStringExtra("userID");
		mUserGroupID = intent.getStringExtra("groupID");

		loginidText = (TextView) findViewById(R.id.ContentId);
		passwordText = (TextView) findViewById(R.id.Password);
		// id and book_pass prefill the fields; sendAuthRequest and the worker later read the
		// credentials back from these views, not from the extras.
		loginidText.setText(intent
				.getStringExtra("id"));
		passwordText.setText(intent
				.getStringExtra("book_pass"));
		mPageNo = intent.getIntExtra("page_no", -1);
		// May be null when absent; it is only passed back in the result extras.
		mSearchWord = intent.getStringExtra("search_keyword");

		/* ダイレクトモードでなく入力欄が空の場合は、前回の入力値を表示する */
		if (mIsDirect == false) {
			if (loginidText.getText().toString().equals("")) {
				loginidText.setText(mPreInputLoginid);
				passwordText.setText(mPreInputPassword);
			}
		}

		/* ダイアログ用レイアウトを生成 */
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.dialog,
				(ViewGroup) findViewById(R.id.layout_root));

		/* ストレージを準備 */
		mStorage = new Storage(this,
				intent.getStringExtra("book_path"), mBookCsid);

	}
	
	/**
	 * Rebuilds Storage from the book_path extra on every start. In direct mode it then hides the
	 * input area and submits without user action.
	 */
	@Override
	public void onStart() {
		super.onStart();

		/* Activity が stop したか否かのフラグを未stop にセット */
		mIsStopped = false;

		/* ストレージを準備 */
		mStorage = new Storage(this,
				getIntent().getStringExtra("book_path"), mBookCsid);

		/* ダイレクトブックであれば、スタンバイ画面の表示・認証リクエストを送信 */
		if (mIsDirect) {
			showStandByImage();
			sendAuthRequest();
		}

		/* ダイレクトモードでなく入力欄が空の場合は、前回の入力値を表示する */
		if (mIsDirect == false) {
			if (loginidText.getText().toString().equals("")) {
				loginidText.setText(mPreInputLoginid);
				passwordText.setText(mPreInputPassword);
			}
		}
	}

	/**
	 * Hides the soft keyboard and, 100 ms later, opens the options panel as if MENU had been
	 * pressed, so the menu appears without user input.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mIsDirect == false) {
		}

		/* ソフトウェアキーボード設定 */
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		/* 少し待ってからメニューキーのプレスイベントを発火させる */
		mHandler.postDelayed(new Runnable() {
			public void run() {
				getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			}
		}, 100);

	}

	/**
	 * スタンバイ画面を表示する
	 */
	public void showStandByImage() {
		((LinearLayout) findViewById(R.id.regist_linear02))
				.setVisibility(View.GONE);

		// stand_by_layout replaces regist_linear02, which was hidden just before.
		RelativeLayout srelative = (RelativeLayout) findViewById(R.id.stand_by_layout);
		srelative.setVisibility(View.VISIBLE);

	}

	/**
	 * サーバーに認証リクエストを送る
	 */
	public void sendAuthRequest() {

		/* 入力値をトリムしてセット */
		final String trimLoginid = loginidText.getText().toString().trim();
		final String trimPassword = passwordText.getText().toString().trim();
		// Trimmed values are written back to the views because the worker thread reads the
		// password from passwordText again, not from these locals.
		loginidText.setText(trimLoginid);
		passwordText.setText(trimPassword);

		/* 次回起動用の bookId と pass を保持 */
		mPreInputLoginid = trimLoginid;
		mPreInputPassword = trimPassword;

		// The login field text is the first candidate ID; a URL-direct history match or a new
		// URL-direct ID may replace it below.
		mBookId = loginidText.getText().toString();

		/* ストレージを準備 */
		mStorage = new Storage(this,
				mBookId, mBookCsid);

		/* URL ダイレクトモードで履歴から bookId を取得できたかどうか */
		boolean bolUrlDirectBookid = false;

		/* 履歴情報から本棚情報を取得 */
		HistoryBookModel historyBookModel = HistoryBookModel
				.getInstance(BookRegisterActivity.this);
		ArrayList<HistoryBook> historyBooks = historyBookModel
				.getHistoryBooks();
		// Runs only for non-content books, and only URL-direct launches act in it, matching
		// history entries by book URL. There is no break, so when several entries share the URL
		// the last match sets mBookId and mBookCsid.
		for (int i = 0; i < historyBooks.size() && !mIsContentsBook; i++) {
			//URLダイレクトモードの判定
			if (mIsUrlDirect && historyBooks.get(i).getBookUrl().equals(mBookUrl)) {
				mBookId = historyBooks.get(i).getId();
				mBookCsid = historyBooks.get(i).getCsid();
				bolUrlDirectBookid = true;

				/* ストレージを準備 */
				mStorage = new Storage(this,
						mBookId, mBookCsid);

				/* 通常パスにキャッシュがなく、旧パスにキャッシュがある場合 */
				if (!FileCache.isExists(getBookFilePath()) && FileCache.isExists(getBookFilePathRetry(
						historyBooks.get(i).getId(), historyBooks.get(i).getCsid()))) {
					// Reached when the cache exists only at the old-style path. A book not on the
					// shelf has its files copied into the current path; a shelved book instead
					// flips the is_sd_card preference.
					if (!historyBooks.get(i).isInBookShelf()) { //本棚にない場合

						/* 旧パスのファイルを現在のパスへコピーする */
						String previousPath = mStorage.getCacheDirRetry(historyBooks.get(i).getId(),historyBooks.get(i).getCsid());
						String currentPath = mStorage.getCacheDir();
						// Fixed list of nine cache file names copied from the old directory; the
						// old directory itself is then handed to FileUtil.deleteFile.
						String[] previousStorageFileName = {"cover.jpg", "cover2.jpg", "ibook.xml", "link.xml", "ibook_hd.xml", "pagelink.xml", "icontent.xml", "pages.xml", "filelist.xml"};

						/* ファイルをコピーしてつけかえる */
						for (int j = 0; j < previousStorageFileName.length; j++) {
							String previousFilePath = previousPath + "/" + previousStorageFileName[j];
							String currentFilePath = currentPath + "/" + previousStorageFileName[j];
							// Each copy passes the device ID and the history entry's DRM flag
							// along with the two paths.
							FileCache.copyFile(previousFilePath, currentFilePath,
									DeviceUtil.getDeviceId(this), historyBooks.get(i).isDrm());
						}

						File previousFile = new File(previousPath);
						FileUtil.deleteFile(previousFile);

					} else { //本棚にある場合は SD カード設定を切り替える

						Boolean isSDCard = mSharedPreferences.getBoolean(
								"is_sd_card", false);
						// commit() writes synchronously, so the flipped value is stored before
						// Storage is rebuilt just below.
						mSharedPreferences.edit()
								.putBoolean("is_sd_card", !isSDCard)
								.commit();

					}

					/* ストレージを準備 */
					mStorage = new Storage(this,
							historyBooks.get(i).getId(), historyBooks.get(i).getCsid());

				}
			}
		}

		/* 履歴に該当がない URL ダイレクトの場合 */
		if (bolUrlDirectBookid == false && mIsContentsBook == false &&  mIsUrlDirect ) {
			/* UrlDirectの新規bookIdを発番する */
			mBookId = historyBookModel.getNewUrlDirectBookId();
			/* 旧コンテンツのキャッシュを消す */
			BookUtil.deleteCacheFileOfBook(this, mStorage, mBookId, mBookCsid);

			/* ストレージをUrlDirect用にnew */
			mStorage = new Storage(this,
					mBookId, mBookCsid);

		}

		/* スレッド処理 */
		new Thread(new Runnable() {

			// Does the network and file work off the UI thread. UI work goes through the dialog
			// methods that post to mHandler, while setResult and finish are called straight from
			// this thread.
			@Override
			public void run() {

				// Default result with no reload flags; it stays so for content books and when
				// offline, which leads to the shelf-add or history-update branches below.
				BookReloadResult bookReloadResult = new BookReloadResult();

				/* URL ダイレクトでもコンテンツブックでもない場合は認証する */
				if (mIsUrlDirect == false && mIsContentsBook == false ) {

					String result;
					try {
						/* CSID に応じたログイン URL を設定 */
						String url = null;
						// Picks the login endpoint by CSID: 2 taiwan, 3 singapore, 4 china, and 1
						// or any other value login_url_japan. Example: with no book_csid extra the
						// CSID is 1, so login_url_japan is used.
						switch (mBookCsid) {
						case 3:
							url = getString(R.string.login_url_singapore);
							break;
						case 2:
							url = getString(R.string.login_url_taiwan);
							break;
						case 4:
							url = getString(R.string.login_url_china);
							break;
						case 1:
							url = getString(R.string.login_url_japan);
							break;
						default:
							url = getString(R.string.login_url_japan);
							break;
						}
						// On success the response becomes mBookUrl, the base URL for every later
						// download; null or "0" counts as failed authentication.
						result = BookClient.checkContentsResult(
								mBookId, passwordText.getText().toString(),
								ANDROID_DEVICE, url);
					} catch (IOException e) {
						// On an I/O failure a book already on the shelf still ends with result
						// 1010, with its details in a fresh intent; any other book gets the
						// server-failure dialog.
						e.printStackTrace();
						/* 通信に失敗した場合 */
						HistoryBookModel historyBookModel = HistoryBookModel
								.getInstance(BookRegisterActivity.this);
						HistoryBook historical_book = historyBookModel
								.getHistoryBookByBookId(mBookId, mBookCsid);
						if (historical_book != null
								&& historical_book.isInBookShelf()) {
							/* 本棚に存在する場合は再読み込みとして終了 */
							Intent intent = new Intent();
							intent.putExtra("book_url",
									mBookUrl);
							intent.putExtra("book_id",
									mBookId);
							intent.putExtra("book_csid",
									mBookCsid);
							intent.putExtra("userID",
									mUserID);
							intent.putExtra("groupID",
									mUserGroupID);
							intent.putExtra(
									"author_string",
									mAuthorString);
							intent.putExtra("page_no",
									mPageNo);
							intent.putExtra("search_keyword",
									mSearchWord);
							setResult(
									1010,
									intent);
							finish();
						} else {
							/* サーバリクエスト失敗ダイアログ表示 */
							showServerRequestFailureDialog();
						}
						// Returns in both cases, so nothing past authentication runs without a
						// server URL.
						return;
					}

					/* 戻り値が null か 0 の場合は認証失敗 */
					if ( result == null || result.equals("0")) {
						showAlertDialog();
						return;
					}
					mBookUrl = result;

					DebugUtil.i(TAG, "mBookUrl is : " + mBookUrl);

					/* 履歴から本を取得 */
					HistoryBookModel historyBookModel = HistoryBookModel
							.getInstance(BookRegisterActivity.this);
					// registBookCount is called only for books that are not yet on the shelf, so
					// re-authenticating a shelved book is not counted again.
					HistoryBook historical_book = historyBookModel
							.getHistoryBookByBookId(
									mBookId,
									mBookCsid);
					/* 本棚にない場合 */
					if (historical_book == null
							|| !historical_book.isInBookShelf()) {
						/* 登録数をカウントする */
						new RegistBookCount(BookRegisterActivity.this)
								.registBookCount(
										mBookId,
										mBookCsid,
										passwordText.getText()
										.toString()
										);
					}
				} //URLダイレクトモード以外の処理終了


				/* 履歴情報を取得 */
				HistoryBookModel historyBookModel = HistoryBookModel
						.getInstance(BookRegisterActivity.this);
				// Looked up again for every mode; null means there is no history entry for this ID
				// and CSID.
				HistoryBook historical_book = historyBookModel
						.getHistoryBookByBookId(
								mBookId,
								mBookCsid);

				/* 履歴にない場合はキャッシュを消す */
				if (mIsContentsBook == false && historical_book == null) {
					// Without a history entry, the book's cached files are deleted before the
					// downloads below.
					BookUtil.deleteCacheFileOfBook(
							BookRegisterActivity.this,
							mStorage,
							mBookId,
							mBookCsid);
				}

				/* 履歴から DRM と見開きの設定を取得 */
				mIsDrm = (historical_book == null) ? true : historical_book
						.isDrm();
				// New books default to DRM on; spread falls back to the static field's current
				// value.
				mIsSpread = (historical_book == null) ? mIsSpread
						: historical_book.isSpread();
				try {

					// Only when online do non-content books reload through BookUtil.reloadBook,
					// whose sample and contents flags later pick the result code.
					if(NetworkUtil.isConnected(BookRegisterActivity.this)) {
						if(mIsContentsBook == false) {
							/* URLを使ってキャッシュを読み込みし直す */
							bookReloadResult = BookUtil.reloadBook(
									BookRegisterActivity.this, mStorage, mBookUrl,
									mBookId,
									mBookCsid, mAuthorString,
									getBookFilePath(), mKey);
						}

						// Keeps the stored author string when this launch's string contains
						// sample= and the stored non-empty one does not. Example: stored "?a=1"
						// and incoming "?sample=1" leaves "?a=1" in use.
						if(historical_book != null) {
							/* 履歴の認証文字列がサンプルでなく、今回がサンプルの場合は履歴の値を使う */
							if(historical_book.getAuthorString() != null &&
									!historical_book.getAuthorString().equals("")
									&& mAuthorString != null
									&& !mAuthorString.equals("")
									&& (!historical_book.getAuthorString().contains("sample=")) && mAuthorString.contains("sample=")) {
								mAuthorString = historical_book.getAuthorString();
							}
						}
					}

					// Base URL + file name + author string; every download in downloadXMLFile
					// builds its URL the same way.
					String bookUri = mBookUrl
							+ "ibook.xml" + mAuthorString;
					String bookFilePath = getBookFilePath();
					// ibook.xml を保存
					boolean isBookXMLExists = FileCache
							.saveXMLFile(bookFilePath, bookUri,
									mKey, mIsDrm);

					/* ibook.xmlの応答がなかった場合このifにくる */
					if (isBookXMLExists == false) {
						/* 本ファイル取得の返答が無い場合は終了 */
						showFileNotFoundDialog();
						return;
					}
					// A list the application already holds under this book ID is reused; parsing
					// the saved file happens only when there is none.
					mBooks = (ArrayList<Book>) appApplication.getBookListMap().get(
							mBookId);
					if (mBooks == null) {

						/* 本情報の XML 解析 */
						BookXMLParser package_bookxml_parser = new BookXMLParser(
								getBookFilePath());
						mBooks = package_bookxml_parser.parse(
								getBookFilePath(), mKey, mIsDrm);
					}

					// An empty total on the first entry counts as a missing book. An empty list
					// throws here instead and ends in the catch below.
					if ("".equals((mBooks.get(0)).getTotal())) {
						showFileNotFoundDialog();
						return;
					} else {
						downloadXMLFile();
					}

				} catch (Exception e) {
					// Any exception while saving or parsing, including from downloadXMLFile, shows
					// the authentication-failure dialog and stops.
					e.printStackTrace();
					showAlertDialog();
					return;
				}

				mBook = mBooks.get(0); //先頭の本情報を保持する
				// The status bar height is stored globally here and again in transitionToViewer.
				float height = WindowUtil.getStatusBarHeight(getWindow());
				AppInfo.setStatusBarHeight(height);

				/* 履歴にあり、ダウンロードモードがなく、オフラインの場合 */
				if (historical_book != null && historical_book.isHavingDownloadMode() == false
						&& NetworkUtil.isConnected(BookRegisterActivity.this) == false) {
					// A known book without download mode is not opened offline; this dialog's OK
					// always finishes.
					showAfterOnclickOfflineDialog();
				} else {
					// Result codes: no history gives 1009 after registering, a sample reload gives
					// 1015, a contents reload gives 1015, and otherwise the result is 1009 if
					// newly shelved or 1010 if already shelved. For content books the launch extra
					// result_status_code 1009, 1023 or 1015 forces the matching branch even
					// without a reload.
					if (historical_book != null && !(mIsContentsBook && intent.getIntExtra("result_status_code", 0) == 1009)) {

						if (!bookReloadResult.isSampleBookReloaded() && !(mIsContentsBook && intent.getIntExtra("result_status_code", 0) == 1023)) {

							if (!bookReloadResult.isContentsReloaded() && !(mIsContentsBook && (intent.getIntExtra("result_status_code", 0) == 1015))) {
								// 本棚に入っていない場合
								if (historical_book.isInBookShelf() == false) {

									// 本棚に追加
									historical_book.setSortNo(0);
									// Adding to the shelf uses sort number 0 and group 0, not
									// setBookShelfNoToAddBook. User and group IDs below replace
									// the stored ones only when non-null, non-empty and not "0".
									historical_book.setBookGroupId(0);
									historical_book.setIsInBookShelf(true);

									/* ユーザー ID・グループ ID が有効な場合のみ設定 */
									if (mUserID != null && !mUserID.equals("") && !mUserID.equals("0")) {
										historical_book.setUserID(mUserID);
									}
									if (mUserGroupID != null && !mUserGroupID.equals("") && !mUserGroupID.equals("0")) {
										historical_book.setUserGroupID(mUserGroupID);
									}

									/* IsDownLoadModeUse と IsNoCache の情報書き込み */
									historical_book.setHavingDownloadMode(mBook
											.getIsHavingDownloadMode());
									historical_book
											.setHavingisNoCache(mBook
													.getIsHavingNoCache());

									// The CSID is written back because a URL-direct history match
									// may have supplied it.
									historical_book.setCsid(mBookCsid);
									historyBookModel
											.updateHistoryBook(historical_book);

									// Content books add only book_id to the launching extras.
									if (mIsContentsBook == false) {
										// This local shares the field's name and refers to the
										// same launching intent, so these extras land on it.
										Intent intent = BookRegisterActivity.this.intent;
										intent.putExtra("book_url", mBookUrl);
										intent.putExtra("book_csid", mBookCsid);
										intent.putExtra("userID", mUserID);
										intent.putExtra("groupID",
												mUserGroupID);
										intent.putExtra("author_string",
												mAuthorString);
										intent.putExtra("page_no", mPageNo);
										intent.putExtra("search_keyword",
												mSearchWord);
										intent.putExtra("is_contents_book",
												mIsContentsBook);
									}
									// Results go back on the launching intent, so the caller
									// receives its original extras plus the ones set above and
									// book_id.
									BookRegisterActivity.this.intent.putExtra(
											"book_id", mBookId);

									// In this branch 1009 follows placing an existing history
									// entry on the shelf.
									setResult(
											1009,
											BookRegisterActivity.this.intent);

								} else {
									/* 本棚に入っている場合は履歴を更新する */
									if (mUserID != null && !mUserID.equals("") && !mUserID.equals("0")) {
										historical_book.setUserID(mUserID);
									}
									if (mUserGroupID != null && !mUserGroupID.equals("") && !mUserGroupID.equals("0")) {
										historical_book.setUserGroupID(mUserGroupID);
									}
									historical_book.setCsid(mBookCsid);
									historical_book.setHavingDownloadMode(mBook	.getIsHavingDownloadMode());
									historical_book.setHavingisNoCache(mBook.getIsHavingNoCache());
									historyBookModel.updateHistoryBook(historical_book);
									if (mIsContentsBook == false) {
										Intent intent = BookRegisterActivity.this.intent;
										intent.putExtra("book_url", mBookUrl);
										intent.putExtra("book_csid", mBookCsid);
										intent.putExtra("userID", mUserID);
										intent.putExtra("groupID",
												mUserGroupID);
										intent.putExtra("author_string",
												mAuthorString);
										intent.putExtra("page_no", mPageNo);
										intent.putExtra("search_keyword",
												mSearchWord);
										intent.putExtra("is_contents_book",
												mIsContentsBook);
									}
									BookRegisterActivity.this.intent.putExtra(
											"book_id", mBookId);
									// 1010 is used when the book was already on the shelf; unlike
									// the add branch, sort number and group stay as stored.
									setResult(
											1010,
											BookRegisterActivity.this.intent);
								}
							} else { //コンテンツが再読み込みされた場合
								// After a contents reload the downloaded-file count is reset to
								// "0", and the current URL and author string replace the stored
								// ones.
								historical_book.setDownloadedFileCount("0");

								if (mUserID != null && !mUserID.equals("") && !mUserID.equals("0")) {
									historical_book.setUserID(mUserID);
								}
								if (mUserGroupID != null && !mUserGroupID.equals("") && !mUserGroupID.equals("0")) {
									historical_book.setUserGroupID(mUserGroupID);
								}

								historical_book.setHavingDownloadMode(mBook.getIsHavingDownloadMode());
								historical_book.setCsid(mBookCsid);
								historical_book.setBookUrl(mBookUrl);
								historical_book.setAuthorString(mAuthorString);
								historical_book.setHavingisNoCache(mBook.getIsHavingNoCache());
								historyBookModel.updateHistoryBook(historical_book);
								// This branch and the sample branch do not add is_contents_book,
								// unlike the other two.
								if (mIsContentsBook == false) {
									Intent intent = BookRegisterActivity.this.intent;
									intent.putExtra("book_url", mBookUrl);
									intent.putExtra("book_csid", mBookCsid);
									intent.putExtra("userID", mUserID);
									intent.putExtra("groupID",
											mUserGroupID);
									intent.putExtra("author_string",
											mAuthorString);
									intent.putExtra("page_no", mPageNo);
									intent.putExtra("search_keyword",
											mSearchWord);
								}
								BookRegisterActivity.this.intent.putExtra(
										"book_id", mBookId);
								setResult(1015,
										BookRegisterActivity.this.intent);
							}
						} else { //サンプルブックが再読み込みされた場合
							// Sample reload: the same updates as the contents reload, also ending
							// with result 1015.
							historical_book.setDownloadedFileCount("0");

							if (mUserID != null && !mUserID.equals("") && !mUserID.equals("0")) {
								historical_book.setUserID(mUserID);
							}
							if (mUserGroupID != null && !mUserGroupID.equals("") && !mUserGroupID.equals("0")) {
								historical_book.setUserGroupID(mUserGroupID);
							}

							historical_book.setBookUrl(mBookUrl);
							historical_book.setAuthorString(mAuthorString);
							historical_book.setHavingDownloadMode(mBook.getIsHavingDownloadMode());
							historical_book.setCsid(mBookCsid);
							historical_book.setHavingisNoCache(mBook.getIsHavingNoCache());
							historyBookModel.updateHistoryBook(historical_book);
							if (mIsContentsBook == false) {
								Intent intent = BookRegisterActivity.this.intent;
								intent.putExtra("book_url", mBookUrl);
								intent.putExtra("book_csid", mBookCsid);
								intent.putExtra("userID", mUserID);
								intent.putExtra("groupID",
										mUserGroupID);
								intent.putExtra("author_string",
										mAuthorString);
								intent.putExtra("page_no", mPageNo);
								intent.putExtra("search_keyword",
										mSearchWord);
							}
							BookRegisterActivity.this.intent.putExtra(
									"book_id", mBookId);
							setResult(1015,
									BookRegisterActivity.this.intent);
						}
					} else { //履歴にない場合は新規登録
						if (mIsContentsBook == false) {

							// Passes a null download-mode flag; registHistoryBook places the book
							// in the first shelf group with room.
							registHistoryBook(mBookId, mBookCsid,
									passwordText.getText().toString(),
									mUserID,
									mUserGroupID, mBookUrl,
									mBook, null);

							Intent intent = BookRegisterActivity.this.intent;
							intent.putExtra("book_url", mBookUrl);
							intent.putExtra("book_csid", mBookCsid);
							intent.putExtra("userID", mUserID);
							intent.putExtra("groupID",
									mUserGroupID);
							intent.putExtra("author_string",
									mAuthorString);
							intent.putExtra("page_no", mPageNo);
							intent.putExtra("search_keyword",
									mSearchWord);
							intent.putExtra("is_contents_book",
									mIsContentsBook);
						}

						BookRegisterActivity.this.intent.putExtra(
								"book_id", mBookId);
						setResult(1009,
								BookRegisterActivity.this.intent);
					}

					// 画面を終了
					finish();

				}
			}
		}).start();
	}

	/**
	 * Downloads the book's other files after ibook.xml, each from mBookUrl + name + mAuthorString
	 * into its Storage path. It then parses link.xml and pagelink.xml into the application's maps,
	 * keyed by book ID. Exceptions from the XML downloads reach the caller's catch. It needs
	 * mBooks, mStorage, mKey and mIsDrm already set by sendAuthRequest.
	 */
	private void downloadXMLFile() throws Exception {
		/* hd のフォルダがある場合はダウンロードする */
		if (!mBooks.get(0).getZoomsdFolder().equals("")) {
			// ibook_hd.xml is fetched from a subfolder of mBookUrl only when the first book entry
			// names a zoomsd folder.
			FileCache.saveXMLFile(getHDBookFilePath(),
					mBookUrl + "ipad/" + "ibook.xml"
							+ mAuthorString, mKey, mIsDrm);
		}

		/* link.xmlの生成 */
		String linkUri = mBookUrl + "link.xml"
				+ mAuthorString;
		FileCache.saveXMLFile(getLinkFilePath(), linkUri, mKey, mIsDrm);

		/* pagelink.xmlの生成 */
		String pageLinkUri = mBookUrl + "pagelink.xml"
				+ mAuthorString;
		FileCache.saveXMLFile(getPageLinkFilePath(), pageLinkUri, mKey, mIsDrm);

		/* icontent.xmlの生成 */
		String contentUri = mBookUrl + "icontent.xml" + mAuthorString;
		FileCache.saveXMLFile(getContentFilePath(), contentUri, mKey, mIsDrm);

		/* pages.xmlの生成 */
		String pagesUri = mBookUrl + "pages.xml" + mAuthorString;
		FileCache.saveXMLFile(getPagesFilePath(), pagesUri, mKey, mIsDrm);

		/* filelist.xmlの生成 */
		String fileListLinkUri = mBookUrl + "filelist.xml" + mAuthorString;
		FileCache.saveXMLFile(getFileListLinkFilePath(), fileListLinkUri, mKey, mIsDrm);


		// The cover downloads are each wrapped on their own, so an exception is logged and the
		// remaining steps still run.
		try {
			String coverJpgUri = mBookUrl + "cover.jpg" + mAuthorString;
			FileCache.saveJpegFile(getCoverFilePath(), coverJpgUri, mKey, mIsDrm);

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			String cover2JpgUri = mBookUrl + "cover2.jpg" + mAuthorString;
			FileCache.saveJpegFile(getCover2FilePath(), cover2JpgUri, mKey, mIsDrm);

		} catch (Exception e) {
			e.printStackTrace();
		}


		/* 目次リンク情報の解析 */
		LinkXMLParser linkParser = new LinkXMLParser(linkUri);
		// The parser is built with the remote URI but parses the local file at the StorageUtil
		// cache path for this ID and CSID.
		String linkFilePath = StorageUtil.getCachePath(mBookId, mBookCsid,
				"link.xml", this);
		ArrayList<Link> links = linkParser.parse(linkFilePath, mKey, mIsDrm);
		Map<String,ArrayList<Link>> linkListMap = appApplication.getLinkListMap();
		// Replaces any earlier link list for this book ID in the application-wide map.
		linkListMap.put(mBookId, links);

		/* ページリンク情報の解析 */
		PageLinkXMLParser pagelinkParser = new PageLinkXMLParser(pageLinkUri);
		String pagelinkFilePath = StorageUtil.getCachePath(mBookId, mBookCsid,
				"pagelink.xml", this);
		ArrayList<PageLink> pageLinks = pagelinkParser.parse(pagelinkFilePath, mKey, mIsDrm);
		Map<String,ArrayList<PageLink>> pageLinkListMap = appApplication.getPageLinkListMap();
		// Same for page links: the entry for this book ID is overwritten.
		pageLinkListMap.put(mBookId, pageLinks);
	}

	/**
	 * 本ファイルReq失敗のダイアログを表示
	 */
	private void showFileNotFoundDialog() {
		// The stopped check runs on the calling thread before posting; once onStop has run, no
		// dialog is built.
		if (mIsStopped == false) {
			final Activity activity = this;
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							activity);
					alertDialogBuilder
							.setTitle(AppInfo
									.getString("util_book_request_fail_dialog_title"));
					alertDialogBuilder
							.setMessage(AppInfo
									.getString("util_book_request_fail_dialog_message"));
					alertDialogBuilder.setPositiveButton(
							AppInfo.getString("util_ok"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// OK and cancel finish only in direct mode, where
									// showStandByImage has hidden the input area.
									if (mIsDirect) {
										activity.finish();
									}
								}
							});
					alertDialogBuilder.setCancelable(true);
					alertDialogBuilder
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									if (mIsDirect) {
										activity.finish();
									}
								}
							});
					// Back dismisses, sets result 1022 and finishes in every mode. Returning true
					// consumes every key, so other keys do nothing while the dialog is up.
					alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								dialog.dismiss();

								setResult(1022);
								finish();
							}
							return true;
						}

					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					// The posted runnable may run after finish() was called, so the dialog is not
					// shown on a finishing Activity.
					if (isFinishing() == false) {
						alertDialog.show();
					}
				}

			});
		}
	}

	/**
	 * インターネット接続なし　サーバ接続失敗のダイアログを表示
	 */
	private void showServerRequestFailureDialog() {
		// Same structure and finish rules as showFileNotFoundDialog, with the offline message and
		// no title.
		if (mIsStopped == false) {
			final Activity activity = this;
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							activity);
					alertDialogBuilder
							.setMessage(R.string.util_outer_alert_addbook_at_offline);
					alertDialogBuilder.setPositiveButton(R.string.util_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (mIsDirect) {
										activity.finish();
									}
								}
							});
					alertDialogBuilder.setCancelable(true);
					alertDialogBuilder
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									if (mIsDirect) {
										activity.finish();
									}
								}
							});
					alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								dialog.dismiss();

								setResult(1022);

								finish();
							}
							return true;
						}

					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					if (isFinishing() == false) {
						alertDialog.show();
					}
				}
			});
		}
	}

	/**
	 * 認証失敗アラートダイアログの表示
	 */
	private void showAlertDialog() {
		// Authentication-failure dialog, also shown for any exception in the worker; same finish
		// and back-key rules as the other dialogs.
		if (mIsStopped == false) {
			final Activity activity = this;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							activity);
					alertDialogBuilder.setTitle(getString(R.string.outer_alert_book_alert_dialog_title));
					alertDialogBuilder
							.setMessage(getString(R.string.outer_alert_book_alert_dialog_message));
					alertDialogBuilder.setPositiveButton(R.string.util_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									if (mIsDirect) {
										activity.finish();
									}
								}
							});
					alertDialogBuilder.setCancelable(true);
					alertDialogBuilder
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									if (mIsDirect) {
										activity.finish();
									}
								}
							});
					alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								dialog.dismiss();

								setResult(1022);
								finish();
							}
							return true;
						}

					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					if (isFinishing() == false) {
						alertDialog.show();
					}
				}
			});
		}
	}

	/**
	 * 履歴に書籍情報を登録してコンテンツを表示
	 */
	private void registHistoryBookAndTransitionToViewer() {
		// 履歴に登録
		registHistoryBook(mBookId,
				mBookCsid,
				passwordText.getText()
						.toString(),
				mUserID, mUserGroupID,
				mBookUrl, mBook,
				true);
		// No-cache books go through the online confirmation dialog, which opens the viewer only
		// when connected; other books open it directly.
		if (mBook.getIsHavingNoCache() == true) {
			showAfterOnclickOnlineDialog();
		} else {
			transitionToViewer();
		}
	}

	/**
	 * ビューアを起動する
	 */
	private void transitionToViewer() {
		// Preferences からめくり方の設定を取得
		mIsRich = mSharedPreferences.getBoolean("is_rich", true);
		// Activity から画面遷移
		Viewer viewer = new Viewer(this);
		// Rebuilt so the viewer gets the cache directory for the final book ID and CSID.
		mStorage = new Storage(this, mBookId, mBookCsid);
		if (mIsRich) {
			viewer.setTurnStyle(1);
		} else {
			viewer.setTurnStyle(2);
		}
		viewer.setBookUrl(mBookUrl);
		viewer.setBookId(mBookId);
		viewer.setBookCsid(mBookCsid);
		viewer.setUserID(mUserID);
		viewer.setUserGroupID(mUserGroupID);
		viewer.setAuthorString(mAuthorString);
		viewer.setIsDrm(mIsDrm);
		viewer.setBookPath(mStorage.getCacheDir());
		// The viewer receives the class name of DownloadHelper, not an instance.
		viewer.setDownloadProcessListener(DownloadHelper.class.getName());
		viewer.setIsSpread(mIsSpread);

		float height = WindowUtil.getStatusBarHeight(getWindow());
		AppInfo.setStatusBarHeight(height);
		try {
			// A Viewer_Exception is only logged; nothing here finishes the Activity when the
			// viewer fails to start.
			viewer.start();
		} catch (Viewer_Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ibook.xml のキャッシュパスを取得
	 */
	private final String getBookFilePath() {
		// Each path helper reads the current mStorage, so its result changes whenever
		// sendAuthRequest or transitionToViewer replaces it.
		return mStorage.getCachePath("ibook.xml");
	}

	/**
	 * ibook_hd.xml のキャッシュパスを取得
	 */
	private final String getHDBookFilePath() {
		return mStorage.getCachePath("ibook_hd.xml");
	}

	/**
	 * [URLダイレクトモード前提]
	 * URLダイレクト時に旧bookIdと新BookIdが異なる際に再チェックするPathを作成する
	 * @return 旧BookId CSIDから生成されるPath文字列
	 */
	private final String getBookFilePathRetry(String oldBookId, int oldCsid) {
		// Resolves against a given old ID and CSID instead of the current ones, so sendAuthRequest
		// can find caches left at the old-style location.
		return mStorage.getCachePathRetry(oldBookId, oldCsid,"ibook.xml");
	}

	/**
	 * link.xml のキャッシュパスを取得
	 */
	private final String getLinkFilePath() {
		return mStorage.getCachePath("link.xml");
	}

	/**
	 * pagelink.xml のキャッシュパスを取得
	 */
	private final String getPageLinkFilePath() {
		return mStorage.getCachePath("pagelink.xml");
	}

	/**
	 * icontent.xml のキャッシュパスを取得
	 */
	private final String getContentFilePath() {
		return mStorage.getCachePath("icontent.xml");
	}

	/**
	 * pages.xml のキャッシュパスを取得
	 */
	private final String getPagesFilePath() {
		return mStorage.getCachePath("pages.xml");
	}

	/**
	 * filelist.xml のキャッシュパスを取得
	 */
	private final String getFileListLinkFilePath() {
		return mStorage.getCachePath("filelist.xml");
	}

	/**
	 * cover.jpg のキャッシュパスを取得
	 */
	private final String getCoverFilePath() {
		return mStorage.getCachePath("cover.jpg");
	}

	/**
	 * cover2.jpg のキャッシュパスを取得
	 */
	private final String getCover2FilePath() {
		return mStorage.getCachePath("cover2.jpg");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// MENU_REGISTRY does nothing; MENU_HISTORY opens the bookshelf with IS_SHOW_ALERT_FLAG
		// set. Every item is reported as handled.
		switch (item.getItemId()) {
		case MENU_REGISTRY:
			break;
		case MENU_HISTORY:
			// 本棚一覧へ (showAlert=true)
			Intent intent = new Intent(getApplicationContext(),
					BookShelfActivity.class);
			intent.putExtra("IS_SHOW_ALERT_FLAG", true);
			startActivity(intent);
			break;
		}

		return true;
	}

	/**
	 * Builds a new history record from the parsed Book and saves it with
	 * insertOrUpdateHistoryBook, on the shelf and out of the history list. DRM is always stored
	 * true, and the author string comes from mAuthorString. Save errors are only logged, so
	 * callers cannot tell the save failed.
	 */
	public void registHistoryBook(String id, int csid, String password,
			String userID, String userGroupID, String book_url,
			Book book, Boolean isDownloadModeSelected) {

		/* HistoryBookModel を取得 */
		HistoryBookModel history_book_model = HistoryBookModel
				.getInstance(BookRegisterActivity.this);
		HistoryBook book_data = new HistoryBook();

		book_data.setId(id);
		book_data.setCsid(csid);
		book_data.setPassword(password);
		book_data.setUserID(userID);
		book_data.setUserGroupID(userGroupID);
		book_data.setBookUrl(book_url);
		book_data.setAuthorString(mAuthorString);
		book_data.setAuthVersion(book.getAuthVersion());
		book_data.setName(book.getName());
		book_data.setTitle(book.getTitle());
		book_data.setTotal(book.getTotal());
		book_data.setToright(book.getToRight());
		book_data.setCover(book.getCover());
		// Width and height are stored as strings, empty when the parsed value is null.
		if (book.getW() == null) {
			book_data.setW("");
		} else {
			book_data.setW(book.getW().toString());
		}
		if (book.getH() == null) {
			book_data.setH("");
		} else {
			book_data.setH(book.getH().toString());
		}
		book_data.setDivW(book.getDivW());
		book_data.setDivH(book.getDivH());
		book_data.setXmlkey(book.getXmlkey());
		book_data.setIsDrm(true);
		book_data.setBookMusicFileName(book.getBookMusicFileName());
		book_data.setZooms(book.getZooms());
		book_data.setParsingDiv(book.getIsParsingDiv());
		book_data.setParsingStep(book.getIsParsingStep());
		book_data.setParsedError(book.getIsParsedError());
		book_data.setBookXMLParsedLocalOnly(book.getIsBookXMLParsedLocalOnly());
		book_data.setHavingCover(book.getIsHavingCover());
		book_data.setToLeft(book.getIsToLeft());
		book_data.setHavingDownloadMode(book.getIsHavingDownloadMode());
		book_data.setHavingisNoCache(book.getIsHavingNoCache());
		book_data.setReaded(false);
		// Gets -1 when all three groups already hold 60 or more books.
		int groupId = setBookShelfNoToAddBook(history_book_model);
		book_data.setBookGroupId(groupId);
		/* 履歴日付を保存 yyyymmddhhmmss の 14桁数字で保存 */
		book_data.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
		book_data.setIsInBookShelf(true);
		book_data.setIsInHistoryList(false);
		book_data.setSpread(book.getIsSpread());
		try {
			history_book_model.insertOrUpdateHistoryBook(book_data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * アクティベート時の保存位置を返却する
	 */
	public int setBookShelfNoToAddBook(HistoryBookModel historyBookModel) {
		// Scans groups 0, 1 and 2 in order and returns the first with fewer than 60 shelved books.
		// Example: counts 60, 12, 0 give 1; counts 60, 60, 60 give -1.
		int groupId = -1; // 空きのある本棚がない場合
		for (int i = 0; i < 3; i++) {
			List<HistoryBook> historyBooks = historyBookModel
					.getHistoryBooksInBookShelf(i);
			if (historyBooks.size() < 60) {
				groupId = i;
				break;
			}
		}
		return groupId;
	}

	/**
	 * 設定変更処理
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	/**
	 * Marks the Activity stopped so later dialog requests from the worker are skipped. Direct mode
	 * is cleared so a restart shows the input form instead of submitting again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		/* Activity が stop したか否かのフラグを stop にセット */
		mIsStopped = true;
		mIsDirect = false;
	}

	@Override
	public void systemFileDownloaded(Boolean isDownloaded) {

	}

	/**
	 * A reload confirmation registers the book and opens the viewer; within this class it is the
	 * only caller of registHistoryBookAndTransitionToViewer.
	 */
	@Override
	public void BookReloadConfirmed() {
		registHistoryBookAndTransitionToViewer();
	}

	/**
	 * オフラインで開いた場合のダイアログ表示
	 */
	public void showAfterOnclickOfflineDialog() {
		// Unlike the other dialogs, this one is posted even after onStop, and OK always finishes.
		final Activity activity = this;
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						activity);
				alertDialogBuilder
						.setMessage(AppInfo
								.getStringIdentifier("util_outer_alert_addbook_at_offline"));
				alertDialogBuilder.setPositiveButton(R.string.util_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
								activity.finish();

							}
						});
				alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog,
							int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							dialog.dismiss();

							setResult(1022);
							finish();
						}
						return true;
					}

				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				if (isFinishing() == false) {
					alertDialog.show();
				}
			}
		});
	}

	/**
	 * オンラインで開いた場合のダイアログ表示
	 */
	public void showAfterOnclickOnlineDialog() {
		// When offline, no dialog appears and the viewer is not opened. Online, OK opens the
		// viewer and a touch outside does not cancel the dialog.
		if (NetworkUtil.isConnected(getApplicationContext()) == true) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(AppInfo
					.getStringIdentifier("util_outer_alert_addbook_at_online"));

			builder.setPositiveButton(R.string.util_ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int id) {
					transitionToViewer();
				}
			});

			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

}
