/*
 * Shows the user's reading history as a list and opens a chosen book in the viewer. On start and
 * resume, the list is rebuilt from HistoryBookModel in the current sort order, and each
 * HistoryBook is copied into a BookBean for the adapter. A tap is matched back to its HistoryBook.
 * The tap runs onBookImageClicked, which may refresh the book URL or re-add a removed book, and
 * then choseViewingBook. That method makes sure ibook.xml is cached, reloads the book, fetches the
 * other XML files, and then either asks for a reading mode or goes to transitionToViewer. These
 * steps share mStorage, mHistoryBookForReloadConfirmed and static UI state, so mStorage must be
 * set for the chosen book before any cache path getter runs.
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
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.dalvivo.actibook.activity.ActiBookListBaseActivity;
import com.dalvivo.actibook.api.Viewer;
import com.dalvivo.actibook.api.exception.Viewer_Exception;
import com.dalvivo.actibook.client.BookClient;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.entity.Link;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.BookmarkModel;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.service.DownloadHelper;
import com.dalvivo.actibook.service.asynctask.SystemFileDownloadTask;
import com.dalvivo.actibook.service.interfaces.SystemFileDownloadable;
import com.dalvivo.actibook.util.BookReloadConfirmable;
import com.dalvivo.actibook.util.BookReloadResult;
import com.dalvivo.actibook.util.BookUtil;
import com.dalvivo.actibook.util.DeviceUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.FileUtil;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.StorageUtil;
import com.dalvivo.actibook.util.TimeUtil;
import com.dalvivo.actibook.util.UrlUtil;
import com.dalvivo.actibook.util.WindowUtil;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;
import com.dalvivo.actibook.util.xmlparser.LinkXMLParser;
import com.dalvivo.actibook.util.xmlparser.PageLinkXMLParser;
import com.dalvivo.myapp.MyApplication;
import com.dalvivo.myapp.R;
import com.dalvivo.myapp.activity.bookshelf.BookShelfActivity;
import com.dalvivo.myapp.entity.BookBean;
import com.dalvivo.myapp.view.HistoryBookListAdapter;
import com.dalvivo.myapp.view.HistoryBookListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 閲覧履歴の本の一覧画面
 */
public class HistoryBookListActivity extends ActiBookListBaseActivity implements SystemFileDownloadable,
		BookReloadConfirmable {

	/**
	 * Sort order by history date. It is held in the static mShowOrder, so the choice survives when
	 * this activity is finished and started again.
	 */
	private enum ShowOrder {
		DecendingDate, AscendingDate
	};

	public static final String CLASS_NAME = "HistoryBookListActivity";
	private final static String ANDROID_DEVICE = "1";
	/**
	 * Device id from DeviceUtil. It is passed as the key to every FileCache save and XML parse, so
	 * cached files are written and read with the same key.
	 */
	String mKey;
	/**
	 * Storage for the book being opened. It is replaced each time a book is chosen, and every
	 * cache path getter below reads it, so they only work after one of the opening methods has set
	 * it.
	 */
	private Storage mStorage;

	/**
	 * True while the stand-by layout covers the list. onResume uses it to hide the stand-by layout
	 * again after coming back from the viewer.
	 */
	protected boolean mIsShowStandByImage = false;
	private SharedPreferences sharedPreferences;
	/**
	 * The records behind the current list, in display order. ClickEvent searches this list because
	 * the adapter only holds BookBean copies.
	 */
	private ArrayList<HistoryBook> mHistoryBooks;
	private HistoryBookModel mHistoryBookModel;
	private HistoryBookListAdapter mAdapter;
	private BookmarkModel mBookmarkModel;
	private String mBookId;
	/**
	 * Static handler created when the class is loaded. Runnables posted to it run on that thread's
	 * looper, and the opening flow uses it for UI changes and dialogs.
	 */
	private static Handler mHandler = new Handler();
	/**
	 * The book whose reading mode is being decided. It must be set before
	 * showReadingModeSelectDialog, noCache or downloadModeSelected runs, because all three read it
	 * without checks.
	 */
	private HistoryBook mHistoryBookForReloadConfirmed;

	/**
	 * Set when opening starts and cleared in onStop. choseViewingBook checks it at the end, so a
	 * screen that was stopped only hides the stand-by image instead of opening dialogs or the
	 * viewer.
	 */
	private static volatile boolean mIsThreadRunning = false;
	/**
	 * Public static views shared with other classes. onDestroy clears mListView only when it still
	 * belongs to the instance being destroyed.
	 */
	public static ScrollView mScrollView = null;
	public static HistoryBookListView mListView = null;
	private static ShowOrder mShowOrder = ShowOrder.DecendingDate;

	private MyApplication appApplication;

	/**
	 * Page turn preference from "is_rich". transitionToViewer turns true into turn style 1 and
	 * false into turn style 2.
	 */
	boolean mIsRich = true;
	/**
	 * Group id from the "book_group_id" extra, 0 when missing. It is forwarded only to the
	 * edit-mode bookshelf.
	 */
	private int mBookGroupId;
	/**
	 * Search word carried between screens. It is kept non-null so it can always be put into the
	 * next intent.
	 */
	private String mSearchWordOnWeb = "";

	/**
	 * Maps a tapped row back to its HistoryBook by comparing both id and csid, because the same id
	 * can exist under different csids. The book opens when the record has download mode or the
	 * device is online; otherwise the offline dialog is shown. Only the first match is handled,
	 * and a row with no match does nothing.
	 */
	public class ClickEvent implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			BookBean currentBook = (BookBean) mAdapter.getItem(arg2);
			for (HistoryBook bookAry : mHistoryBooks) {
				if (bookAry.getId().equals(currentBook.getId()) && bookAry.getCsid() == currentBook.getBookCsid()) {
					if (bookAry.isHavingDownloadMode() || NetworkUtil.isConnected(getApplicationContext())) {
						onBookImageClicked(bookAry);
					} else {
						showAfterOnclickOfflineDialog();
					}
					break;
				}
			}
		}
	}

	/**
	 * Reads the group id and search word extras, loads the layout and reads the device key.
	 * Opening a book needs the key, so it must be in place before onStart wires up the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appApplication = (MyApplication) getApplication();

		Intent intent = getIntent();
		mBookGroupId = intent.getIntExtra("book_group_id", 0);

		mKey = DeviceUtil.getDeviceId(this);
		setContentView(R.layout.history_booklist);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mSearchWordOnWeb = intent.getStringExtra("searchWord");
		if (mSearchWordOnWeb == null) {
			mSearchWordOnWeb = "";
		}
	}

	/**
	 * The models are fetched before setHistoryBookList because the list build reads both. Button
	 * listeners are attached again on every start.
	 */
	@Override
	public void onStart() {
		super.onStart();
		mHistoryBookModel = HistoryBookModel.getInstance(this);
		mBookmarkModel = BookmarkModel.getInstance(this);

		setHistoryBookList();
		setTranslationToLatestBookListButtonClickEvent();
		setTranslationToOtherOptionListButtonClickEvent();
		setTranslationToIdPassAddBookButtonClickEvent();
		setDisplayConfigButtonClickEvent();
		setSortButtonClickEvent();
		setEditModeButtonClickEvent();

		ImageView homeSelected = (ImageView) findViewById(R.id.home_selected);
		ImageButton homeButton = (ImageButton) findViewById(R.id.home_button);
		homeButton.setVisibility(View.INVISIBLE);
		homeSelected.setVisibility(View.VISIBLE);

		// The sort indicators are drawn from the static mShowOrder so a new instance shows the
		// stored order. Ascending hides sortbutton_up and sortbutton_down_selected and shows the
		// other two; descending does the reverse. setSortButtonClickEvent must keep the same
		// mapping.
		ImageView sortButtonAscendingDateSelected = (ImageView) findViewById(R.id.sortbutton_up);
		ImageView sortButtonAscendingDate = (ImageView) findViewById(R.id.sortbutton_up_selected);
		ImageView sortButtonDecendingDate = (ImageView) findViewById(R.id.sortbutton_down);
		ImageView sortButtonDecendingDateSelected = (ImageView) findViewById(R.id.sortbutton_down_selected);

		if (mShowOrder == ShowOrder.AscendingDate) {
			sortButtonAscendingDateSelected.setVisibility(View.INVISIBLE);
			sortButtonAscendingDate.setVisibility(View.VISIBLE);
			sortButtonDecendingDate.setVisibility(View.VISIBLE);
			sortButtonDecendingDateSelected.setVisibility(View.INVISIBLE);
		} else {
			sortButtonAscendingDateSelected.setVisibility(View.VISIBLE);
			sortButtonAscendingDate.setVisibility(View.INVISIBLE);
			sortButtonDecendingDate.setVisibility(View.INVISIBLE);
			sortButtonDecendingDateSelected.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Shows the selected edit icon, then opens BookShelfActivity in edit mode with this group id
	 * and the caller name. It finishes this screen with no transition animation, so the switch
	 * looks like the same screen changing mode.
	 */
	private void setEditModeButtonClickEvent() {
		final ImageView editMode = (ImageView) findViewById(R.id.editmode);

		editMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView editModeSelected = (ImageView) findViewById(R.id.editmode_selected);
				editModeSelected.setVisibility(View.VISIBLE);
				editMode.setVisibility(View.INVISIBLE);
				Intent intent = new Intent(getApplicationContext(), BookShelfActivity.class);
				intent.putExtra("book_group_id", mBookGroupId);
				intent.putExtra("isEditMode", true);
				intent.putExtra("CalledClass", CLASS_NAME);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}
		});
	}

	/**
	 * Records this class as the last shelf screen and rebuilds the list. History dates changed by
	 * an opened book therefore show up on return, and a stand-by image left from opening is
	 * removed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		BookShelfActivity.shelfName = CLASS_NAME;
		setHistoryBookList();
		if (mIsShowStandByImage) {
			hideStandByImage();
		}
	}


	/**
	 * Rebuilds the adapter and listeners after a configuration change handled by this activity.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setHistoryBookList();
	}

	/**
	 * Copies the display fields into a BookBean. Password, download mode and bookshelf state are
	 * not copied, so any code that needs them must look up the HistoryBook again, as ClickEvent
	 * does.
	 */
	private BookBean makeBookBean(HistoryBook histData) {
		BookBean book = new BookBean();

		book.setTitle(histData.getTitle());
		book.setId(histData.getId());
		book.setCsid(histData.getCsid());
		book.setBookUrl(histData.getBookUrl());
		book.setAuthorString(histData.getAuthorString());
		book.setIsDrm(histData.isDrm());
		book.setSortNo(histData.getSortNo());
		book.setHistoryDate(histData.getHistory_date());
		book.setH(histData.getH());
		book.setW(histData.getW());
		book.setDivH(histData.getDivH());
		book.setDivW(histData.getDivW());
		book.setName(histData.getName());

		return book;
	}

	/**
	 * Loads the history in the stored order and creates a new adapter on every call. It binds the
	 * adapter, the model, the tap handler and the adapter as long-click handler to the list view.
	 * mHistoryBookModel and mBookmarkModel must already be set.
	 */
	private void setHistoryBookList() {
		if (mShowOrder == ShowOrder.DecendingDate) {
			mHistoryBooks = mHistoryBookModel.getHistoryBooksInHistoryBookListDescendingHistoryDate();
		} else if (mShowOrder == ShowOrder.AscendingDate) {
			mHistoryBooks = mHistoryBookModel.getHistoryBooksInHistoryBookListAscendingHistoryDate();
		}
		List<BookBean> list = new ArrayList<BookBean>();
		for (HistoryBook histData : mHistoryBooks) {
			BookBean book = makeBookBean(histData);
			list.add(book);
		}
		mAdapter = new HistoryBookListAdapter(this, mHistoryBookModel, mBookmarkModel);
		mAdapter.setList(list);
		mListView = (HistoryBookListView) getListView();
		mListView.mHistoryBookModel = mHistoryBookModel;
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new ClickEvent());
		mListView.setOnItemLongClickListener(mAdapter);
	}

	/**
	 * Path of ibook.xml in the alternate cache location for this id and csid. It is used to detect
	 * a copy kept in the other storage.
	 */
	private final String getBookFilePathRetry(String bookId, int bookCsid) {
		return mStorage.getCachePathRetry(bookId, bookCsid, "ibook.xml");
	}

	/**
	 * Path of ibook.xml in mStorage's current cache dir. The getters below work the same way for
	 * their own fixed file name.
	 */
	private final String getBookFilePath() {
		return mStorage.getCachePath("ibook.xml");
	}

	private final String getHDBookFilePath() {
		return mStorage.getCachePath("ibook_hd.xml");
	}

	private final String getLinkFilePath(String bookId) {
		return mStorage.getCachePath("link.xml");
	}

	private final String getPageLinkFilePath(String bookId) {
		return mStorage.getCachePath("pagelink.xml");
	}

	private final String getContentFilePath(String bookId) {
		return mStorage.getCachePath("icontent.xml");
	}

	private final String getPagesFilePath(String bookId) {
		return mStorage.getCachePath("pages.xml");
	}

	private final String getFileListLinkFilePath(String bookId) {
		return mStorage.getCachePath("filelist.xml");
	}

	/**
	 * First step of opening a book. For no-cache books it may fetch a new book URL; books that are
	 * not in the bookshelf need confirmation before they are re-added, and all others go straight
	 * to choseViewingBook.
	 */
	private void onBookImageClicked(final HistoryBook historyBook) {

		mBookId = historyBook.getId();
		mStorage = new Storage(this, historyBook.getId(), historyBook.getCsid());

		// Only no-cache books whose id lacks the fixed prefix check the server for a changed URL.
		if (historyBook.isHavingisNoCache() && !historyBook.getId().startsWith("startiasoft.com000")) {
			String siteUrl = "";
			// csid 1 to 4 picks a regional login URL string; any other value falls back to the
			// Japan URL. For example, csid 7 uses login_url_japan.
			switch (historyBook.getCsid()) {
			case 1:
				siteUrl = getString(R.string.login_url_japan);
				break;
			case 2:
				siteUrl = getString(R.string.login_url_taiwan);
				break;
			case 3:
				siteUrl = getString(R.string.login_url_singapore);
				break;
			case 4:
				siteUrl = getString(R.string.login_url_china);
				break;
			default:
				siteUrl = getString(R.string.login_url_japan);
			}

			// A failure in the URL check is only printed. Opening then goes on with the stored
			// URL.
			try {
				String bookUrl = BookClient.checkContentsResult(historyBook.getId(), historyBook.getPassword(), "1", siteUrl);

				// When the URL changed, the new ibook.xml must be reachable before the record is
				// updated. Then the cached files in both the SD card and body cache dirs are
				// deleted, keeping only the covers, so stale pages are not shown under the new URL.
				if (!historyBook.getBookUrl().equals(bookUrl)) {
					boolean isXMLFileFIsExist = FileCache.isUrlUseful(bookUrl + "ibook" + ".xml");

					if (!isXMLFileFIsExist) {
						showFileNotFoundDialog();
						return;
					}
					historyBook.setBookUrl(bookUrl);
					mHistoryBookModel.updateHistoryBook(historyBook);
					mStorage = new Storage(this, historyBook.getId(), historyBook.getCsid());
					File fromDirSd = new File(mStorage.getSDCardCacheDir(historyBook.getId(), historyBook.getCsid()));
					File fromDirStr = new File(mStorage.getBodyCacheDir(historyBook.getId(), historyBook.getCsid()));
					FileUtil.deleteFileDistinctSpecifiedFilesForNoCache(fromDirSd, new String[] { "cover.jpg", "cover2.jpg" });
					FileUtil.deleteFileDistinctSpecifiedFilesForNoCache(fromDirStr, new String[] { "cover.jpg", "cover2.jpg" });
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// For a book removed from the bookshelf, being online shows the deleted-file dialog, whose
		// confirmation re-adds the book and then asks to open it. Being offline only shows an
		// alert and opens nothing.
		if (!historyBook.isInBookShelf()) {
			if (NetworkUtil.isConnected(this)) {
				final HistoryBookListActivity activity = this;

				BookUtil.showDeletedFileDialog(this, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The bookshelf state is checked again because it can change while the
						// dialog is open.
						if (!historyBook.isInBookShelf()) {
							String historyBookId = historyBook.getId();
							String historyBookPassWord = historyBook.getPassword();
							int historyBookCsid = historyBook.getCsid();

							// Ids with the fixed prefix skip RegistBookCount. All other re-added
							// books are registered with their id, csid and password.
							if (!historyBookId.startsWith("startiasoft.com000")) {
								(new RegistBookCount(HistoryBookListActivity.this)).registBookCount(historyBookId,
										historyBookCsid, historyBookPassWord);
							}
							// The re-added book gets sort number 0, group 0 and the read flag
							// before it is saved.
							historyBook.setSortNo(0);
							historyBook.setBookGroupId(0);
							historyBook.setReaded(true);
							mHistoryBookModel.updateHistoryBook(historyBook);

							// Move cached files left in the other storage into the current one
							if (!FileCache.isExists(getBookFilePath())
									&& FileCache.isExists(getBookFilePathRetry(historyBook.getId(), historyBook.getCsid()))) {
								// Runs only when the current storage lacks ibook.xml and the
								// alternate one has it. Each listed file is copied across with the
								// device key and DRM flag, and then the whole alternate dir is
								// deleted.
								String STORAGE_PATH_RETRY_ = mStorage.getCacheDirRetry(historyBook.getId(), historyBook.getCsid());
								String STORAGE_PATH = mStorage.getCacheDir();
								String[] STORAGE_FILE_NAME = { "cover.jpg", "cover2.jpg", "ibook.xml", "link.xml", "ibook_hd.xml",
										"icontent.xml", "pages.xml", "filelist.xml" };

								for (int i = 0; i < STORAGE_FILE_NAME.length; i++) {
									String fromPath = STORAGE_PATH_RETRY_ + "/" + STORAGE_FILE_NAME[i];
									String toPath = STORAGE_PATH + "/" + STORAGE_FILE_NAME[i];
									FileCache.copyFile(fromPath, toPath, DeviceUtil.getDeviceId(activity), historyBook.isDrm());
								}

								File rmFile = new File(STORAGE_PATH_RETRY_);
								FileUtil.deleteFile(rmFile);
							}
						}
						BookUtil.showAddBookDialog(HistoryBookListActivity.this, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								// show viewer menu
								choseViewingBook(historyBook);
							}
						}, null);

					}
				}, null, null);

			} else {
				showOfflineAlert();
			}
		} else {
			choseViewingBook(historyBook);
		}
	}

	/**
	 * Makes sure ibook.xml is cached for the book, then does the slower open on the handler,
	 * ending in a dialog or the viewer. Returning early here leaves no stand-by image behind,
	 * because it has not been shown yet.
	 */
	private void choseViewingBook(final HistoryBook historyBook) {

		mStorage = new Storage(this, historyBook.getId(), historyBook.getCsid());

		if (!FileCache.isExists(getBookFilePath())) {

			if (FileCache.isExists(getBookFilePathRetry(historyBook.getId(), historyBook.getCsid()))) {
				// The book is cached in the other storage, so switch storage
				sharedPreferences = PreferenceManager.getDefaultSharedPreferences(HistoryBookListActivity.this);
				// Flipping "is_sd_card" selects the other storage, and Storage is rebuilt after
				// the flip so later path getters are created under the new value.
				Boolean retryStorage = sharedPreferences.getBoolean("is_sd_card", false);
				sharedPreferences.edit().putBoolean("is_sd_card", !retryStorage).commit();

				mStorage = new Storage(this, historyBook.getId(), historyBook.getCsid());
			} else {

				try {
					// The file URL is bookUrl + "ibook.xml" + authorString. For example, "base/"
					// and "X" give "base/ibook.xmlX". A false result or an exception shows the
					// not-found dialog and stops.
					boolean result = FileCache.saveXMLFile(getBookFilePath(),
							historyBook.getBookUrl() + "ibook" + ".xml" + historyBook.getAuthorString(), mKey, historyBook.isDrm());
					if (!result) {
						BookUtil.showDownloadFileNotFoundDialog(HistoryBookListActivity.this, null);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					BookUtil.showDownloadFileNotFoundDialog(HistoryBookListActivity.this, null);
					return;
				}
			}
		}

		// Reads the turn style preference, keeping the current value as the default.
		mIsRich = sharedPreferences.getBoolean("is_rich", mIsRich);

		// Set before the work is queued so that onStop can cancel the final step.
		mIsThreadRunning = true;
		final HistoryBookListActivity activity = this;

		// The new thread only posts a Runnable to mHandler, so the body below runs on the
		// handler's looper and not on this thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				mHandler.post(new Runnable() {

					BookReloadResult bookReloadResult;

					@Override
					public void run() {
						showStandByImage();
						try {
							String bookId = historyBook.getId();
							int bookCsid = historyBook.getCsid();

							// An unread book gets no reload. If it is not in the bookshelf, its
							// sort number and group are reset. Online it goes to reading mode
							// selection with this book; offline the alert is shown.
							if (!historyBook.isReaded()) {
								if (!historyBook.isInBookShelf()) {
									historyBook.setSortNo(0);
									historyBook.setBookGroupId(0);
									mHistoryBookModel.updateHistoryBook(historyBook);
								}

								if (NetworkUtil.isConnected(activity)) {
									mHistoryBookForReloadConfirmed = historyBook;
									showReadingModeSelectDialog();
								} else {
									showOfflineAlert();
								}
								return;
							}

							// The reload runs only online. Offline leaves bookReloadResult null,
							// which later leads to the offline-view dialog.
							if (NetworkUtil.isConnected(activity)) {
								bookReloadResult = BookUtil.reloadBook(activity, mStorage, historyBook.getBookUrl(), historyBook.getId(),
										historyBook.getCsid(), historyBook.getAuthorString(), getBookFilePath(), mKey);
							}


							String bookUrl = historyBook.getBookUrl() + "ibook" + ".xml" + historyBook.getAuthorString();
							String bookGroupId = getBookFilePath();

							// ibook.xml is downloaded again to the same path. A false result hides
							// the stand-by image and shows the not-found dialog.
							boolean isXMLFileFIsExist = FileCache.saveXMLFile(bookGroupId, bookUrl, mKey, historyBook.isDrm());

							if (!isXMLFileFIsExist) {
								hideStandByImage();
								showFileNotFoundDialog();
								return;
							}

							// The parsed book list must already be in the application map under
							// this id. An empty total in its first entry is treated as a missing
							// book.
							ArrayList<Book> mBooks = appApplication.getBookListMap().get(bookId);

							if ("".equals(mBooks.get(0).getTotal())) {
								hideStandByImage();
								showFileNotFoundDialog();
								return;
							}

							// Copies the download mode and no-cache flags from the parsed book
							// into the stored record, so later taps and views use the server's
							// settings.
							historyBook.setHavingDownloadMode(mBooks.get(0).getIsHavingDownloadMode());
							historyBook.setHavingisNoCache(mBooks.get(0).getIsHavingNoCache());
							mHistoryBookModel.updateHistoryBook(historyBook);

							// download other xml files exist in book
							downloadXMLFiles(historyBook, mBooks);

							boolean isDownloadMode = false;

							// Fetches the system files with download mode false. The
							// systemFileDownloaded callback here does nothing.
							SystemFileDownloadTask systemTask = new SystemFileDownloadTask(activity, getLinkFilePath(bookId),
									getPageLinkFilePath(bookId), getPagesFilePath(bookId), getFileListLinkFilePath(bookId),
									historyBook.getBookUrl(), bookId, bookCsid, mStorage, historyBook.getAuthorString(), mKey,
									isDownloadMode, historyBook.isDrm());
							systemTask.execute();

						} catch (Exception e) {
							// Any exception above ends the flow. With ibook.xml cached, the user
							// is offered an offline view; without it, the stand-by image is hidden
							// and a request failure is shown.
							if (FileCache.isExists(getBookFilePath())) {
								showServerContentsNotFoundDialog(historyBook);
							} else {
								hideStandByImage();
								showServerRequestFailureDialog();
							}
							return;
						}

						// The outcome is checked in order. A stopped screen only hides the
						// stand-by image. A null result goes to the offline-view dialog. Changed
						// contents reset the downloaded count to "0" and save it; a book not in
						// the bookshelf then goes straight to reading mode selection, while others
						// get the reload confirm dialog with this activity as callback. Otherwise
						// the book is opened.
						if (!mIsThreadRunning) {
							hideStandByImage();
						} else if (bookReloadResult == null) {
							showServerContentsNotFoundDialog(historyBook);
						} else if (bookReloadResult.isContentsReloaded()) {
							historyBook.setDownloadedFileCount("0");
							mHistoryBookModel.updateHistoryBook(historyBook);
							mHistoryBookForReloadConfirmed = historyBook;
							if (!historyBook.isInBookShelf()) {
								activity.BookReloadConfirmed();
							} else {
								BookUtil.showReloadConfirmDialog(activity, activity);
							}
						} else {
							// A book that was not in the bookshelf is put back with group 0.
							if (!historyBook.isInBookShelf()) {
								historyBook.setBookGroupId(0);
								historyBook.setIsInBookShelf(true);
							}
							// Stamps a 14-digit "yyyyMMddHHmmss" time so the book moves within the
							// date-sorted list.
							historyBook.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
							mHistoryBookModel.updateHistoryBook(historyBook);

							// Without download mode, the online dialog must be confirmed first,
							// and it only appears when connected. With download mode the viewer
							// opens at once.
							if (!historyBook.isHavingDownloadMode()) {
								showAfterOnclickOnlineDialog(historyBook);
							} else {
								transitionToViewer(historyBook);
							}
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Request failure dialog. The OK button only closes it, and it does not touch the stand-by
	 * image.
	 */
	private void showServerRequestFailureDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(AppInfo.getString("util_book_request_fail_dialog_title"));
		alertDialogBuilder.setMessage(getString(R.string.util_outer_alert_book_added_dialog_message));
		alertDialogBuilder.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialogBuilder.setCancelable(true);
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Hides the soft keyboard first, then posts the swap from the main layout to the stand-by
	 * layout. Because the swap is posted, it runs after the handler message that is running now.
	 */
	public void showStandByImage() {

		if (getCurrentFocus() != null) {
			InputMethodManager mgr = (InputMethodManager)this.getSystemService(Activity.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mIsShowStandByImage = true;
				((RelativeLayout) findViewById(R.id.history_book_list_layout_main)).setVisibility(View.GONE);
				((RelativeLayout) findViewById(R.id.history_book_list_stand_by_layout)).setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Posts the reverse swap and clears mIsShowStandByImage. Calling it when nothing is shown just
	 * sets the same visibility again.
	 */
	public void hideStandByImage() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mIsShowStandByImage = false;
				RelativeLayout view = (RelativeLayout) findViewById(R.id.history_book_list_layout_main);
				view.setVisibility(View.VISIBLE);
				((RelativeLayout) findViewById(R.id.history_book_list_stand_by_layout)).setVisibility(View.GONE);
			}
		});

	}

	/**
	 * Not-found dialog. It does not hide the stand-by image, so callers hide it first.
	 */
	private void showFileNotFoundDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(AppInfo.getString("util_book_request_fail_dialog_title"));
		alertDialogBuilder.setMessage(AppInfo.getString("util_book_request_fail_dialog_message"));

		alertDialogBuilder.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialogBuilder.setCancelable(true);
		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Offers to view the book offline. The turn style is read with false as the default. OK stamps
	 * the history date and opens the book as in the normal path, and cancelling hides the stand-by
	 * image. The dialog is posted, so it is safe to call from inside the handler flow.
	 */
	private void showServerContentsNotFoundDialog(final HistoryBook histBook) {
		mIsRich = sharedPreferences.getBoolean("is_rich", false);

		final Activity activity = this;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				alertDialogBuilder.setMessage(R.string.util_outer_alert_view_at_offline);
				alertDialogBuilder.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						histBook.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
						mHistoryBookModel.updateHistoryBook(histBook);
						if (!histBook.isHavingDownloadMode()) {
							showAfterOnclickOnlineDialog(histBook);
						} else {
							transitionToViewer(histBook);
						}
					}
				});

				alertDialogBuilder.setCancelable(true);
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						hideStandByImage();
					}
				});
				final AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}

	/**
	 * Offline alert. OK closes it, sets result code 1013 and hides the stand-by image.
	 */
	public void showOfflineAlert() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.util_outer_alert_addbook_at_offline);
		builder.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
				setResult(1013);
				hideStandByImage();
			}
		});
		builder.show();

	}

	/**
	 * Builds a Viewer from the record and starts it. Storage is rebuilt so the book path is this
	 * book's cache dir. View mode is 3 with download mode and 5 without.
	 */
	private void transitionToViewer(final HistoryBook historyBook) {

		Viewer mViewer = new Viewer(this);
		mStorage = new Storage(this, historyBook.getId(), historyBook.getCsid());

		// Page turn style: 1 for rich, 2 otherwise
		if (mIsRich) {
			mViewer.setTurnStyle(1);
		} else {
			mViewer.setTurnStyle(2);
		}
		mViewer.setBookUrl(historyBook.getBookUrl());
		mViewer.setUserID(historyBook.getUserID());
		mViewer.setUserGroupID(historyBook.getUserGroupID());
		mViewer.setBookId(historyBook.getId());
		mViewer.setBookCsid(historyBook.getCsid());
		mViewer.setAuthorString(historyBook.getAuthorString());
		mViewer.setIsDrm(historyBook.isDrm());
		mViewer.setDownloadCompleted(historyBook.getIsDownloadCompleted());
		mViewer.setBookPath(mStorage.getCacheDir());
		if (historyBook.isHavingDownloadMode()) {
			mViewer.setViewMode(3);
		} else {
			mViewer.setViewMode(5);
		}
		mViewer.setDownloadProcessListener(DownloadHelper.class.getName());
		mViewer.setIsSpread(historyBook.isSpread());
		// The status bar height is stored before start so the viewer can read it. A
		// Viewer_Exception from start is logged and the stand-by image is hidden.
		AppInfo.setStatusBarHeight(WindowUtil.getStatusBarHeight(getWindow()));

		try {
			mViewer.start();
		} catch (Viewer_Exception e) {
			// A failed start is only printed, and the stand-by image is removed so the list can be
			// used again.
			e.printStackTrace();
			hideStandByImage();
		}

	}

	/**
	 * Clearing the flag here makes a pending open in choseViewingBook only hide the stand-by
	 * image.
	 */
	@Override
	public void onStop() {
		super.onStop();
		mIsThreadRunning = false;
	}

	/**
	 * Clears the static list view only when it belongs to this instance, so a newer instance keeps
	 * its own list.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mListView != null && mListView.getContext() == this) {
			mListView = null;
		}
	}

	/**
	 * Completion callback for SystemFileDownloadTask; the result is ignored.
	 */
	@Override
	public void systemFileDownloaded(Boolean result) {
	}

	/**
	 * Path for books the parser marks as no-cache. The pending book is marked read and stamped,
	 * filled from the parsed Book with flags false and true, then inserted or updated. It then
	 * goes to the online dialog or the viewer depending on its download mode.
	 */
	public void noCache(Book book) {
		mHistoryBookForReloadConfirmed.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
		mHistoryBookForReloadConfirmed.setReaded(true);
		mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, false, true);
		mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);

		if (!mHistoryBookForReloadConfirmed.isHavingDownloadMode()) {
			showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed);
		} else {
			transitionToViewer(mHistoryBookForReloadConfirmed);
		}
	}

	/**
	 * Same as noCache but fills the record with flags true and true. The open step still follows
	 * the record's download mode after the fill.
	 */
	public void downloadModeSelected(Book book) {
		mHistoryBookForReloadConfirmed.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
		mHistoryBookForReloadConfirmed.setReaded(true);

		mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, true, true);
		mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);

		if (!mHistoryBookForReloadConfirmed.isHavingDownloadMode()) {
			showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed);
		} else {
			transitionToViewer(mHistoryBookForReloadConfirmed);
		}
	}

	/**
	 * Callback from the reload confirm dialog; it reuses the pending book set before the dialog.
	 */
	@Override
	public void BookReloadConfirmed() {
		showReadingModeSelectDialog();
	}

	/**
	 * Parses the cached ibook.xml for the pending book with the device key and DRM flag. The list
	 * is stored under mBookId, the id set by onBookImageClicked, and the route is chosen from the
	 * no-cache flag of the first entry. The parse must return at least one Book.
	 */
	private void showReadingModeSelectDialog() {

		String bookUrl = mHistoryBookForReloadConfirmed.getBookUrl() + "ibook" + ".xml" + mHistoryBookForReloadConfirmed.getAuthorString();
		BookXMLParser bookXMLParser = new BookXMLParser(bookUrl);
		ArrayList<Book> books = bookXMLParser.parse(getBookFilePath(), mKey, mHistoryBookForReloadConfirmed.isDrm());

		appApplication.getBookListMap().put(mBookId, books);

		Book book = books.get(0);
		if (book.getIsHavingNoCache()) {
			noCache(book);
		} else {
			downloadModeSelected(book);
		}
	}

	/**
	 * Opens the latest-book registration page for the current language and finishes this screen.
	 * The result of startActivityForResult can therefore not come back to this instance.
	 */
	private void setTranslationToLatestBookListButtonClickEvent() {
		ImageButton latestButton = (ImageButton) findViewById(R.id.latestbook);

		latestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), BookRegisterTopActivity.class);
				intent.putExtra("url", UrlUtil.getCurrentLanguageUrl("latestbook_regist_url", UrlUtil.getCurrentLanguageForUrl(sharedPreferences)));
				intent.putExtra("CalledClass", CLASS_NAME);
				startActivityForResult(intent, 0);
				HistoryBookListActivity.this.finish();
			}
		});
	}

	/**
	 * Opens ConfigActivity with the caller name and finishes this screen.
	 */
	private void setTranslationToOtherOptionListButtonClickEvent() {
		ImageButton optionButton = (ImageButton) findViewById(R.id.otheroption);
		optionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ConfigActivity.class);
				intent.putExtra("CalledClass", CLASS_NAME);
				startActivityForResult(intent, 0);
				HistoryBookListActivity.this.finish();
			}
		});
	}

	/**
	 * Opens the id/password registration page with its title and the caller name, then finishes
	 * this screen.
	 */
	private void setTranslationToIdPassAddBookButtonClickEvent() {
		ImageButton idpassButton = (ImageButton) findViewById(R.id.idpass);
		idpassButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), BookRegisterTopActivity.class);
				intent.putExtra("url", UrlUtil.getCurrentLanguageUrl("idpass_regist_url", UrlUtil.getCurrentLanguageForUrl(sharedPreferences)));
				intent.putExtra("title", getResources().getString(R.string.util_outer_label_idpass_regist_title));
				intent.putExtra("CalledClass", CLASS_NAME);
				startActivityForResult(intent, 0);
				HistoryBookListActivity.this.finish();
			}
		});
	}

	private void setDisplayConfigButtonClickEvent() {
		ImageButton displayConfigButton = (ImageButton) findViewById(R.id.displayconfig_button);
		displayConfigButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showdisplayConfigDialog();
			}
		});
	}

	/**
	 * Only sortbutton_up and sortbutton_down get listeners. Each click swaps all four indicators,
	 * stores the order in the static field and rebuilds the list.
	 */
	private void setSortButtonClickEvent() {
		final ImageButton sortButtonAscendingDateSelected = (ImageButton) findViewById(R.id.sortbutton_up);
		final ImageButton sortButtonAscendingDate = (ImageButton) findViewById(R.id.sortbutton_up_selected);
		final ImageButton sortButtonDecendingDate = (ImageButton) findViewById(R.id.sortbutton_down);
		final ImageButton sortButtonDecendingDateSelected = (ImageButton) findViewById(R.id.sortbutton_down_selected);

		sortButtonAscendingDateSelected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sortButtonAscendingDateSelected.setVisibility(View.INVISIBLE);
				sortButtonAscendingDate.setVisibility(View.VISIBLE);
				sortButtonDecendingDate.setVisibility(View.VISIBLE);
				sortButtonDecendingDateSelected.setVisibility(View.INVISIBLE);
				mShowOrder = ShowOrder.AscendingDate;
				setHistoryBookList();
			}
		});

		sortButtonDecendingDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sortButtonAscendingDateSelected.setVisibility(View.VISIBLE);
				sortButtonAscendingDate.setVisibility(View.INVISIBLE);
				sortButtonDecendingDate.setVisibility(View.INVISIBLE);
				sortButtonDecendingDateSelected.setVisibility(View.VISIBLE);
				mShowOrder = ShowOrder.DecendingDate;
				setHistoryBookList();
			}
		});
	}

	/**
	 * Offers three layouts. Item 0 opens the bookshelf and item 1 the plain list, each with group
	 * 0 and the search word and no transition animation. Item 2 is this screen and does nothing.
	 */
	private void showdisplayConfigDialog() {

		final String[] DIALOG_ITEM = { getString(R.string.util_outer_alert_displayconfig_bookshelf_item),
				getString(R.string.util_outer_alert_displayconfig_booklist_item),
				getString(R.string.util_outer_alert_displayconfig_historybook_item) };

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(AppInfo.getString("util_outer_label_displayconfig_dialogtitle"));
		alertDialogBuilder.setItems(DIALOG_ITEM, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					Intent intent = new Intent(getApplicationContext(), BookShelfActivity.class);
					intent.putExtra("book_group_id", 0);
					intent.putExtra("searchWord", mSearchWordOnWeb);
					intent.putExtra("CalledClass", CLASS_NAME);
					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);
				} else if (which == 1) {
					Intent intent = new Intent(getApplicationContext(), BookListActivity.class);
					intent.putExtra("book_group_id", 0);
					intent.putExtra("searchWord", mSearchWordOnWeb);
					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);
				}
			}
		});
		alertDialogBuilder.setNegativeButton(getString(R.string.util_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}

	/**
	 * Only result code 1014 updates the search word, with null turned into an empty string. Every
	 * other result is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == 1014) {
			mSearchWordOnWeb = intent.getStringExtra("searchWord");
			if (mSearchWordOnWeb == null) {
				mSearchWordOnWeb = "";
			}
		}
	}

	/**
	 * Back finishes the screen and returns false. All other keys go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	/**
	 * Asks the user to confirm before a book without download mode is opened online. When offline
	 * nothing is shown, so the book does not open.
	 */
	public void showAfterOnclickOnlineDialog(final HistoryBook historyBook) {
		if (NetworkUtil.isConnected(getApplicationContext())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(AppInfo.getStringIdentifier("util_outer_alert_addbook_at_online"));
			builder.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					transitionToViewer(historyBook);
				}
			});
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	/**
	 * Tells the user that a book without download mode cannot be opened offline. OK only closes
	 * the dialog.
	 */
	public void showAfterOnclickOfflineDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(AppInfo.getStringIdentifier("util_outer_alert_addbook_at_offline"));
		builder.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
	}

	/**
	 * Fetches the remaining XML files for the book, then parses the link and page link files into
	 * application-wide maps under mBookId. The save results are ignored, and any parse exception
	 * goes up to choseViewingBook's catch.
	 */
	private void downloadXMLFiles(HistoryBook historyBook, ArrayList<Book> mBooks) throws Exception {

		String bookId = historyBook.getId();
		String bookUrl = historyBook.getBookUrl();
		String authorString = historyBook.getAuthorString();
		int bookCsId = historyBook.getCsid();
		boolean isDrm = historyBook.isDrm();

		// The HD ibook.xml is fetched only when the zoomsd folder of the first parsed book is
		// non-empty. For example, "base/" and "X" give "base/ipad/ibook.xmlX".
		boolean isZoomsFolderNotEmpty = !mBooks.get(0).getZoomsdFolder().equals("");

		if (isZoomsFolderNotEmpty) {
			String hdBookUrl = bookUrl + "ipad/" + "ibook" + ".xml" + authorString;
			FileCache.saveXMLFile(getHDBookFilePath(), hdBookUrl, mKey, isDrm);
		}

		// download linkList
		String linkUri = bookUrl + "link" + ".xml" + authorString;
		// Each file URL is bookUrl + name + ".xml" + authorString and is saved to its fixed cache
		// path.
		FileCache.saveXMLFile(getLinkFilePath(bookId), linkUri, mKey, isDrm);

		// download pageLinkList
		String pageLinkUrl = bookUrl + "pagelink" + ".xml" + authorString;
		FileCache.saveXMLFile(getPageLinkFilePath(bookId), pageLinkUrl, mKey, isDrm);

		// download contentList
		String contentUrl = bookUrl + "icontent" + ".xml" + authorString;
		FileCache.saveXMLFile(getContentFilePath(bookId), contentUrl, mKey, isDrm);

		// download pageList
		String pageUrl = bookUrl + "pages" + ".xml" + authorString;
		FileCache.saveXMLFile(getPagesFilePath(bookId), pageUrl, mKey, isDrm);

		// download fileListList
		String fileListLinkUrl = bookUrl + "filelist" + ".xml" + authorString;
		FileCache.saveXMLFile(getFileListLinkFilePath(bookId), fileListLinkUrl, mKey, isDrm);

		// parse linkList

		LinkXMLParser linkParser = new LinkXMLParser(linkUri);
		// This path comes from StorageUtil rather than mStorage, so both must resolve to the same
		// location for the parse to find the saved file.
		String filePath = StorageUtil.getCachePath(bookId, bookCsId, "link.xml", this);
		ArrayList<Link> linkList = linkParser.parse(filePath, mKey, isDrm);

		Map<String, ArrayList<Link>> linkListMap = appApplication.getLinkListMap();

		linkListMap.put(mBookId, linkList);

		// parse pageLinkList

		String pageLinkUri = bookUrl + "pagelink" + ".xml" + authorString;

		PageLinkXMLParser pageLinkParser = new PageLinkXMLParser(pageLinkUri);
		String pagelinkFilePath = StorageUtil.getCachePath(bookId, bookCsId, "pagelink.xml", this);
		ArrayList<PageLink> pageLinkList = pageLinkParser.parse(pagelinkFilePath, mKey, isDrm);
		Map<String, ArrayList<PageLink>> pageLinkListMap = appApplication.getPageLinkListMap();
		pageLinkListMap.put(mBookId, pageLinkList);
	}

}
