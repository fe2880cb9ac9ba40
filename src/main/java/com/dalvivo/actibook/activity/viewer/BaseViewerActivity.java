/*
 * Abstract base activity for the book viewer. It reads the launch intent into a shared ViewerState
 * and parses the book, contents and pages XML, reusing lists cached in the application, then shows
 * pages through the subclass hooks setPage and showCurrentPage. Page images arrive in stages
 * through download callbacks: a whole-page bitmap first, then detail or HD tiles painted into the
 * bitmap already on mCurrentPageView, with the pen drawing laid over each tile. It also routes
 * music through BgmUtil and opens every sub-screen with request code 0. beginOnCreate must run
 * before endOnCreate, and ViewerState.mIsStopped gates late callbacks.
 */
package com.dalvivo.actibook.activity.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvivo.actibook.Broadcast.NetBroadcastReceiver;
import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.activity.VideoPlayerActivity;
import com.dalvivo.actibook.api.Viewer;
import com.dalvivo.actibook.api.exception.Viewer_Exception;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.bgm.broadcast.BgmBroadcastReceiver;
import com.dalvivo.actibook.bgm.entity.BgmInfo;
import com.dalvivo.actibook.bgm.util.BgmUtil;
import com.dalvivo.actibook.component.DisplayInfo;
import com.dalvivo.actibook.component.GoogleAnalyticsTrackerWrapper;
import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.Content;
import com.dalvivo.actibook.entity.DivCount;
import com.dalvivo.actibook.entity.Link;
import com.dalvivo.actibook.entity.LinkMusic;
import com.dalvivo.actibook.entity.Page;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.entity.Text;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.maplog.MapLogManager;
import com.dalvivo.actibook.media.entity.MediaState;
import com.dalvivo.actibook.model.BookmarkModel;
import com.dalvivo.actibook.model.PageModel;
import com.dalvivo.actibook.service.CollectiveFileDownloader;
import com.dalvivo.actibook.service.DownloadHelper;
import com.dalvivo.actibook.service.ViewConfigHelper;
import com.dalvivo.actibook.service.asynctask.DetailPageBitmapDownloadTask;
import com.dalvivo.actibook.service.asynctask.HDPageBitmapDownloadTask;
import com.dalvivo.actibook.service.asynctask.PageMusicDownloadTask;
import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.asynctask2.BGMDownloadTask2;
import com.dalvivo.actibook.service.interfaces.BGMDownloadable;
import com.dalvivo.actibook.service.interfaces.CollectiveFileDownloadable;
import com.dalvivo.actibook.service.interfaces.DetailPageBitmapDownloadable;
import com.dalvivo.actibook.service.interfaces.HDPageBitmapDownloadable;
import com.dalvivo.actibook.service.interfaces.PageBitmapDownloadable;
import com.dalvivo.actibook.service.interfaces.PageMusicDownloadable;
import com.dalvivo.actibook.service.interfaces.VideoDownloadable;
import com.dalvivo.actibook.util.AppUtil;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.StorageUtil;
import com.dalvivo.actibook.util.StringUtil;
import com.dalvivo.actibook.util.ViewUtil;
import com.dalvivo.actibook.util.ViewerUtil;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;
import com.dalvivo.actibook.util.xmlparser.ContentXMLParser;
import com.dalvivo.actibook.util.xmlparser.LinkXMLParser;
import com.dalvivo.actibook.util.xmlparser.PageLinkXMLParser;
import com.dalvivo.actibook.util.xmlparser.PagesXMLParser;
import com.dalvivo.actibook.util.xmlparser.TextXMLParser;
import com.dalvivo.actibook.viewer.bookmark.BookmarkListActivity;
import com.dalvivo.myapp.activity.ManualActivity;
import com.dalvivo.actibook.viewer.index.IndexListActivity;
import com.dalvivo.actibook.viewer.index.ThumbnailListActivity;
import com.dalvivo.actibook.viewer.linklist.LinkListActivity;
import com.dalvivo.actibook.viewer.movie.MovieAreasView;
import com.dalvivo.actibook.viewer.movie.PageEmbedVideoView;
import com.dalvivo.actibook.viewer.movie.PageMovieView;
import com.dalvivo.actibook.viewer.paint.PaintActivity;
import com.dalvivo.actibook.viewer.search.TextSearchActivity;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class BaseViewerActivity extends ActiBookBaseActivity implements GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener, PageBitmapDownloadable, DetailPageBitmapDownloadable, HDPageBitmapDownloadable, BGMDownloadable, VideoDownloadable,
		CollectiveFileDownloadable,PageMusicDownloadable {

	private final String TAG = "BaseViewerActivity";

	public PointF mStart = new PointF();
	protected GestureDetector gestureDetector;
	/**
	 * Zoom multiplier; showPageAfterResult puts it back to 1.0 whenever a sub-screen returns a
	 * page to show.
	 */
	protected float pinchOutLevel = 1.0F;
	protected int mViewerMode = 0;

	/** BaseImageView が保持する imageView を BaseViewerActivity でも保持する */
	public BaseImageView mCurrentPageView = null;
	/**
	 * Overlay of embedded movies; rebuilt by initPageMovieAreasView and added to the network
	 * receiver's listeners, and redrawn with displayMovie after each page change.
	 */
	public MovieAreasView mMovieAreasView;
	/**
	 * Overlay of tappable page links, re-synced with displayPageLink once a page bitmap arrives or
	 * the menu opens.
	 */
	public PageLinkAreasView mPageLinkAreasView;
	/**
	 * Overlay of search highlights, re-synced with displayTextHighLight in the same places as the
	 * link overlay.
	 */
	public TextHighLightAreasView mTextHighLightAreasView;
	/**
	 * Earlier page view; cleanAll clears its image so its bitmap can be released.
	 */
	protected SlidePageView mPreviousPageView = null;

	/**
	 * Pen overlay for the single page shown. It and the left/right spread overlays below are
	 * loaded by getDetailBitmap/getHDBitmap, cropped and drawn over each tile, and recycled and
	 * nulled together by cleanPaintBitmap.
	 */
	protected Bitmap mCurrentPenBitmap = null;
	protected Bitmap mLeftPenBitmap = null;
	protected Bitmap mRightPenBitmap = null;

	/**
	 * Page number shown when the activity last resumed or a turn last completed; onResume and
	 * turnPage keep it current.
	 */
	public int mPreviousPageNo = 1;
	/**
	 * True once every file of the book is on device. It is taken from the intent only when that
	 * extra is present, and onCollectiveDownloadCompleted sets it; video playback and the
	 * collective downloader depend on it.
	 */
	public boolean mIsAllDownloadCompleted = false;

	/**
	 * Same intent extra, read unconditionally with false as default; it is one of the conditions
	 * the tile download methods test.
	 */
	private boolean mIsDownloadCompleted = false;

	/**
	 * Analytics wrapper from the application; started in beginOnCreate with the book's id and
	 * stopped in onDestroy.
	 */
	public GoogleAnalyticsTrackerWrapper mTracker = AppApplication.getInstance().getFirebaseAnalytics();

	protected AppApplication application;
	/**
	 * Static, so every viewer instance shares it; assigned in getIntentInfoOnCreate.
	 */
	public static AudioManager mAudioMgr;
	/**
	 * Music control bar bound in initMusicBar; it is null before that, which is why several
	 * callers test it.
	 */
	protected MusicBar mMusicBar;
	/**
	 * Receiver for the app's BGM UI-update broadcast. It is registered in onCreate and
	 * unregistered in onDestroy, and holds the shared MediaState and, once bound, the music bar.
	 */
	private BgmBroadcastReceiver bgmBroadcastReceiver;
	/**
	 * Application context rather than the activity, used for BgmUtil calls and the foreground
	 * check.
	 */
	protected Context context;

	/**
	 * Per-book viewer state: storage, book metadata, display index, orientation, download managers
	 * and flags. Many methods here read and write it.
	 */
	public ViewerState mState = new ViewerState();

	/**
	 * Set by a handled menu-key press so that its matching key-up is swallowed in
	 * dispatchKeyEvent.
	 */
	private boolean mIsPressedMenuKey = false;

	/**
	 * When true, onStart shows the file-not-found dialog instead of loading anything.
	 */
	protected boolean mIsError = false;

	/**
	 * True from onStop until the next onStart; isStop() reports it.
	 */
	protected boolean isStop;
	protected boolean isNeedUpdateTime;
	/**
	 * Set while music started from a page link plays; startPageMusicIfMusicExists does nothing
	 * while it is true.
	 */
	public boolean mIsPageLinkMusicPlaying = false;
	protected boolean linkMusicPlayState;
	protected LinkMusic currentLinkMusic;
	/**
	 * Set just before one of this viewer's own sub-screens opens, so onPause leaves background
	 * music running; onActivityResult clears it.
	 */
	private boolean isPlayBgm;
	/**
	 * Static flag set when the video player is opened.
	 */
	public static boolean mIsVideoPlay = false;
	/**
	 * Set once page music has been started; bgmDownloaded will not start book music while it is
	 * true.
	 */
	private boolean mIsPageMusicPlaying = false;

	/**
	 * Simple class name of the launching screen, defaulting to BookShelfActivity.
	 */
	private String mCalledClassName = "";

	/**
	 * Parallel arrays built from the contents list, title and destination page at the same index;
	 * the index and search screens receive them.
	 */
	private String[] mContentTitles;
	private int[] mContentDestPages;

	/**
	 * Parallel arrays rebuilt by transitionToLink for the links of the current page or spread.
	 */
	private String[] linkTitles;
	private int[] linkKinds;
	private String[] linkUrls;

	/**
	 * Resolved file paths and positions of page and book music, passed on to the index and paint
	 * screens.
	 */
	private String mPageMusicPath;
	private String mBookMusicPath;
	private int mPageMusicPos;
	private int mBookMusicPos;
	/**
	 * Book music file name, resolved through mState.mStorage into mBookMusicPath in onStart and
	 * bgmDownloaded.
	 */
	public String mBookMusicFileName;

	/**
	 * Holds the collective download progress bar; found in initNavigationBar and hidden by the
	 * handler when the download finishes.
	 */
	private LinearLayout downloadProgressBarWrapper;

	/**
	 * Whole-book downloader, created in setDownloadProgressBar when the book is incomplete and
	 * nulled when downloads stop. Its static isDownloading flag is checked together with this
	 * reference throughout.
	 */
	private CollectiveFileDownloader mCollectiveFileDownloader;
	/**
	 * User and group ids from the intent, forwarded to open-book tracking and to the Viewer
	 * restarted by transitionToViewConfig.
	 */
	private String userID;
	private String groupID;

	/**
	 * Contents and pages parsed in beginOnCreate and shared through the application's maps keyed
	 * by book id.
	 */
	private ArrayList<Content> contents;
	private ArrayList<Page> pages;
	/**
	 * Keyword from the launch intent; doSearch reads it and transitionToViewConfig passes it to
	 * the restarted viewer.
	 */
	private String searchWord;
	protected BookmarkModel bookmarkModel;
	public MapLogManager mapLogManager;
	/**
	 * Settings dialog; dismissed in onPause and before a settings change restarts the viewer.
	 */
	private AlertDialog mConfigDialog;
	/**
	 * Connectivity receiver; the movie overlay and the collective downloader are added to its
	 * listener list.
	 */
	private NetBroadcastReceiver netBroadcastReceiver;

	/**
	 * True while the page-one video notice is shown, so a later video download request can show it
	 * once more.
	 */
	private boolean mIsVideoDownloadExistisDialog;
	/**
	 * Dialog ids for showDialog; onCreateDialog builds the message for each.
	 */
	private static final int VIDEO_DOWNLOAD_PATH_NOT_EXISTIS_DIALOG = 1;
	private static final int VIDEO_DOWNLOAD_EXISTIS_DIALOG = 0;
	// ダウンロード中のVideoFileのリスト
	private HashMap<Integer, Boolean> mVideoDownloadingHash;

	/**
	 * Created with the activity, so it runs on the main thread's looper; message 1 hides the
	 * download progress bar, which lets a background completion callback change the view.
	 */
	private Handler mCollectiveDownloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				downloadProgressBarWrapper.setVisibility(View.GONE);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Created by reflection from the class named in the intent's download_process_listener extra;
	 * stays null when that extra is absent.
	 */
	private DownloadProcessListener mDownloadProcessListener = null;
	/**
	 * Created in updateViewConfig to save the spread setting for this book.
	 */
	private ViewConfigListener mViewConfigListener = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");

		// アプリケーションのコンテキストを取得
		context = this.getApplicationContext();
		application = (AppApplication) this.getApplication();

		// The shared media state is reset so playback left by an earlier viewer does not carry
		// over, then handed to the BGM receiver.
		application.getMediaState().reset();
		this.bgmBroadcastReceiver = new BgmBroadcastReceiver();
		this.bgmBroadcastReceiver.setBgmState(this.application.getMediaState());
		// Registers for the app's UI-update broadcast; onDestroy unregisters this same receiver
		// instance.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dalvivo.actibook.updateui");
		this.registerReceiver(this.bgmBroadcastReceiver, filter);

		// Connectivity changes reach listeners that initPageMovieAreasView and
		// setDownloadProgressBar add later.
		this.netBroadcastReceiver = new NetBroadcastReceiver();
		IntentFilter netFilter = new IntentFilter();
		netFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		this.registerReceiver(this.netBroadcastReceiver, netFilter);
	}

	/**
	 * Copies the launch intent into mState and fields; beginOnCreate and onNewIntent call it
	 * before any page is loaded.
	 */
	private void getIntentInfoOnCreate(Intent intent) {
		mCalledClassName = intent.getStringExtra("BookShelfActivity");
		// Only a name containing "activity" is trimmed to the part after its last dot, so
		// a.b.activity.Shelf gives Shelf; any other value, or none, becomes BookShelfActivity.
		if (mCalledClassName != null && mCalledClassName.contains("activity")) {
			mCalledClassName = mCalledClassName.substring(mCalledClassName.lastIndexOf(".") + 1);
		} else {
			mCalledClassName = "BookShelfActivity";
		}

		mState.mIsConfigView = intent.getBooleanExtra("is_config_view", false);
		mState.mIsVisibleMenu = intent.getBooleanExtra("is_display_menu", false);
		mState.mBookId = intent.getStringExtra("book_id");
		mState.mBookCsid = intent.getIntExtra("book_csid", 1);
		mState.mIsDownloadMode = intent.getBooleanExtra("is_download_mode", false);
		// A missing path becomes an empty string, so Storage always receives a value.
		String path = intent.getStringExtra("book_path");
		mState.mStorage = new Storage(path != null ? path : "");
		mState.mBookUrl = intent.getStringExtra("book_url");
		// Runs after book id, csid, storage and URL are set and before the SD-card check below,
		// which may override the mIsSDCard it reads.
		initViewerState();

		userID = intent.getStringExtra("userID"); // ID
		groupID = intent.getStringExtra("groupID"); // folderId

		mState.mDisplayId = intent.getIntExtra("index", 0);
		mState.mAuthorString = intent.getStringExtra("author_string");
		mState.mIsDrm = intent.getBooleanExtra("is_drm", false);
		// Screen metrics minus the status bar; rebuilt on every configuration change.
		mState.mDisplayInfo = new DisplayInfo(this, AppInfo.getStatusBarHeight());

		// mIsAllDownloadCompleted keeps its current value unless the extra is present, whereas
		// mIsDownloadCompleted below falls back to false.
		if (intent.hasExtra("is_download_completed")) {
			mIsAllDownloadCompleted = intent.getBooleanExtra("is_download_completed", false);
		}
		mIsDownloadCompleted = intent.getBooleanExtra("is_download_completed", false);

		// 音声プレイヤー
		mAudioMgr = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

		// A fresh map per intent, so a new intent forgets which videos were downloading.
		mVideoDownloadingHash = new HashMap<>();

		// Overrides the preference read in initViewerState: with no SD card mounted, storage is
		// never on SD.
		if (!StorageUtil.isSDCardMounted()) {
			mState.mIsSDCard = false;
		}

		// 見開き対応
		mState.mIsSpread = intent.getBooleanExtra("is_spread", false);
		// 設定処理
		mState.mIsRich = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("is_rich", true);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Running BGM and media state are cleared before the new intent's book data replaces the
		// old.
		BgmUtil.clear(context);
		application.getMediaState().reset();
		this.getIntentInfoOnCreate(intent);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		DebugUtil.i(TAG, "onRestart");
	}

	@Override
	public void onStart() {
		Log.i(TAG, "onStart");
		super.onStart();
		this.isStop = false;
		// The error state skips all loading and offers only the dialog that finishes the activity.
		if (this.mIsError) {
			this.showFileNotFoundDialog();
		} else {
			// Resolves the book music path from the cached system file name.
			String path = mState.mStorage.getCacheSystemPath(mBookMusicFileName);
			mBookMusicPath = FileCache.replaceSystemFileName(path);
			// Clears the global stopped flag so download callbacks are applied again, then reloads
			// bookmarks for this book and csid.
			ViewerState.mIsStopped = false;
			bookmarkModel = BookmarkModel.getInstance(this);
			mState.mBookmarks = bookmarkModel.getBookmarks(mState.mBookId,
					mState.mBookCsid);

			// Rebinds the progress views to a running download or starts the whole-book download.
			setDownloadProgressBar();

			if (mState.mIsVisibleMenu) {
				this.displayOrHideMenuAndNavigation();
			}
			// If the music bar's state reads 3, the bar is switched to its paused display.
			int s = 0;
			if (mMusicBar != null && mMusicBar.getBgmState() != null) {
				s = mMusicBar.getBgmState().getState();
			}
			if (s == 3) {
				mMusicBar.onPause();
			}

		}

	}

	/**
	 * Loads the book for the intent: static search state cleared, intent read, ibook.xml and its
	 * ipad variant parsed, contents and pages loaded or reused, page count set, opening tracked
	 * and the start page chosen and clamped. endOnCreate relies on everything it sets.
	 */
	protected void beginOnCreate(Intent intent) {
		// Search results live statically on TextSearchActivity; clearing them keeps a previous
		// book's hits from showing.
		TextSearchActivity.matchTexts.clear();
		TextSearchActivity.searchWordText = null;
		TextSearchActivity.choiceText = -1;

		gestureDetector = new GestureDetector(this, this);
		this.getIntentInfoOnCreate(intent);

		Log.d(TAG, "beginOnCreate");

		/**
		 * ------------------------------- 書籍のタイトルと、総ページ数を取得 Start
		 * ---------- ---------------------
		 */

		String bookFilePath = mState.mStorage.getCachePath("ibook.xml");
		// Each XML is parsed from its cache path, the parser being given a URL made of the book
		// URL, the file name and mAuthorString.
		String hdBookFilePath = mState.mStorage.getCachePath("ibook_hd.xml");

		String bookUri = mState.mBookUrl + "ibook.xml"
				+ mState.mAuthorString;
		BookXMLParser bookParser = new BookXMLParser(bookUri);
		ArrayList<Book> bookList = bookParser.parse(bookFilePath,
                mState.mKey, mState.mIsDrm);

		// Only a non-empty result replaces mState.mBook, which then gets the book id and is cached
		// in the application under that id.
		if(bookList != null && bookList.size() >0){
			mState.mBook = bookList.get(0);
			mState.mBook.setId(mState.mBookId);
			this.application.getBookListMap().put(mState.mBookId, bookList);
		}

		String hdBookUri = mState.mBookUrl + "ipad/ibook.xml" + mState.mAuthorString;
		BookXMLParser hdbookParser = new BookXMLParser(hdBookUri);
		ArrayList<Book> hdBooklist = hdbookParser.parse(hdBookFilePath,
                mState.mKey, mState.mIsDrm);
		// A missing or empty HD book becomes an empty Book, so later getters still have an object;
		// its id is set either way.
		mState.mHDBook = hdBooklist != null && hdBooklist.size() != 0 ? hdBooklist.get(0) : new Book();
        mState.mHDBook.setId(mState.mBookId);

		// SD HD_IMAGEの画像 分割数
		this.mState.mHDDivPerPageArray = ViewerUtil.calculateHDImageCount(this.mState.mHDBook);
		this.mState.mSDDivPerPageArray = ViewerUtil.calculateSDImageCount(this.mState.mBook);

		// Page size depends on the books and display just set.
		mState.initPageSize();

		// ★GA Google Analytics tracker initialisation
		this.mTracker.start(this.mState.mBook.getGAID(), this,
				this.mState.mBook.isShouldAnalytics(), !this.mState.mIsConfigView,
				this.mState.mBookUrl, true);

		// Contents are parsed once per book id and reused from the application map; icontent.xml
		// is parsed only on a miss.
		Map<String, ArrayList<Content>> contentListMap = this.application
				.getContentListMap();
		if (contentListMap.containsKey(this.mState.mBookId)) {
			this.contents = contentListMap.get(this.mState.mBookId);
		}
		if (this.contents == null) {
			String contentUri = mState.mBookUrl + "icontent.xml"
					+ mState.mAuthorString;
			ContentXMLParser contentXMLParser = new ContentXMLParser(contentUri);
			String contentFilePath = StorageUtil.getCachePath(mState.mBookId,
					mState.mBookCsid, "icontent.xml", this);
			this.contents = contentXMLParser.parse(contentFilePath,
                    mState.mKey, mState.mIsDrm);
			contentListMap.put(mState.mBookId, this.contents);
		}

		// Titles and destination pages are copied in list order into the parallel arrays.
		this.mContentTitles = new String[this.contents.size()];
		this.mContentDestPages = new int[this.contents.size()];

		for (int i = 0; i < contents.size(); i++) {
			this.mContentTitles[i] = this.contents.get(i).getTitle();
			this.mContentDestPages[i] = this.contents.get(i).getDestPage();
		}

		// By this point the contents map always holds this book id, so the pages map is always
		// consulted; a missing or empty list is reparsed from pages.xml and cached.
		Map<String, ArrayList<Page>> pagesListMap = ((AppApplication) this
				.getApplication()).getPagesListMap();
		if (contentListMap.containsKey(this.mState.mBookId)) {
			this.pages = pagesListMap.get(this.mState.mBookId);
		}
		if (this.pages == null || this.pages.size() == 0) {
			String pagesUri = mState.mBookUrl + "pages.xml"
					+ mState.mAuthorString;
            PagesXMLParser pagesParser = new PagesXMLParser(pagesUri);
            String pagesFilePath = StorageUtil.getCachePath(mState.mBookId,
            		mState.mBookCsid, "pages.xml", this);
            this.pages = pagesParser.parse(pagesFilePath,
                    mState.mKey, mState.mIsDrm);
            pagesListMap.put(mState.mBookId, this.pages);
        }
        this.mState.setPages(pages);
        // Page count comes from the book's total string; Integer.parseInt throws
        // NumberFormatException when it is not a decimal integer.
        this.mState.mPageCount = Integer.parseInt(mState.mBook.getTotal());

		/**
		 * ------------------------------- 書籍のタイトルと、総ページ数を取得 End
		 * -----------------------------
		 */

		mState.mOpt.inPreferredConfig = Bitmap.Config.RGB_565;
		// RGB_565 stores 2 bytes per pixel instead of 4, and inPurgeable lets older platforms
		// reclaim decoded pixels; every page bitmap decoded with mOpt uses these.
		mState.mOpt.inPurgeable = true;

		// page_no is copied straight into mDisplayId below, so it is taken as the display index,
		// with -1 meaning none.
		int pageNo = intent.getIntExtra("page_no", -1); // INTENTからページを取得

		searchWord = intent.getStringExtra("search_keyword"); // キーワードを取得

		// ★MAPLOG
		this.mapLogManager = new MapLogManager(BaseViewerActivity.this, !mState.mIsConfigView,
                mState.mBookUrl, true);
		// Opening is logged unless this viewer is a settings restart: destination code 118 goes to
		// the analytics tracker, 117 to the map log, anything else nowhere.
		if (!mState.mIsConfigView) {
			switch (mState.getLogDestination()) {
				case 118:
					this.mTracker.trackPageView("/android_" + mState.mBookId + "_book");
					this.mTracker.trackBookView(mState.mBookUrl);
					this.mTracker.trackOpenBookEvent(mState.mBook.getTitle(), userID, groupID, mState.mBook.getIsHavingCover(), mState.mBook.getToRight());
					break;
				case 117:
					this.mapLogManager.trackOpenBookEvent(mState, userID, groupID);
					break;
				default:
					break;
			}
		}

		// With a keyword and the search tool enabled, no page means the search screen opens at
		// once; a page means that page is shown, the search logged, every page's text searched,
		// and the turn logged.
		if (searchWord != null && !searchWord.equals("")) { // INTENTから取得されたキーワードの
			// isNull 判定
			if (mState.mBook.isSearchTool()) { // 書籍の設定情報によって、テキスト検索ができるかの判定
				TextSearchActivity.searchWordText = searchWord; // テキスト検索のキーワードを設定
				if (pageNo < 0) { // INTENTによってページ番号が指定されていない場合

					transitionToTextSearch(true); // TextSearchActivityの画面に遷移
				} else { // INTENTによってページ番号が指定された場合
					mState.mDisplayId = pageNo; // 指定されたページ番号に遷移する

					if (!mState.mIsConfigView) {
						switch (mState.getLogDestination()) {
							case 118:
								this.mTracker.trackSearchEvent(searchWord);
								break;
							case 117:
								//★MAPLOG
								this.mapLogManager.trackSearchEvent(mState.mBookUrl, mState.mBook.getHL(), searchWord);
								break;
							default:
								break;
						}
					}

					doSearch(); // テキスト検索の処理を行う

					if (!mState.mIsConfigView) {
						switch (mState.getLogDestination()) {
							case 118:
								this.mTracker.trackTurnPageAfterSearchEvent(searchWord, mState.getCurrentPageNo());
								break;
							case 117:
								//★MAPLOG
								this.mapLogManager.trackTurnPageAfterSearchEvent(mState.mBookUrl, mState.mBook.getHL(), searchWord,
										mState.getCurrentPageNo());
								break;
							default:
								break;
						}
					}
				}
			}

		} else {
			if (pageNo >= 0) { // INTENTから取得されたページが正しい場合
				mState.mDisplayId = pageNo; // 指定されたページ番号に遷移する
			}
		}
		// Clamps the start: past the last page shows the last page, a negative index becomes 0.
		// With 40 pages and index 45, page 46 exceeds 40, so the index becomes 39.
		if (mState.getCurrentPageNo() > mState.mPageCount) { // ページが総ページ数を超えた場合
			mState.mDisplayId = mState.mPageCount - 1; // 最後ページまで移動する
		} else {
			if (mState.mDisplayId < 0) {
				mState.mDisplayId = 0;
			}
		}

		// このページから始まる
		if (!this.mState.mIsConfigView) {
			this.trackTurnPageEvent(mState.getCurrentPageNo());
		}

		// Cleared after the settings-restart checks above, so later behavior such as cache
		// deletion in onDestroy is normal again.
		this.mState.mIsConfigView = false;
	}

	/**
	 * Finishes startup after beginOnCreate. Bars and overlays are created before showCurrentPage
	 * because showing a page updates them; then overlays scroll into place, the page-one video
	 * notice may show, and book music is downloaded when its file is missing.
	 */
	protected void endOnCreate() {
		this.initNavigationBar();
		this.initMenuBar();
		this.initMusicBar();
		this.initPageLinkAreasView();
		this.initPageMovieAreasView();
		this.initTextHightLightAreasView();

		// Opens the player at once when the start page, or its spread partner, has a downloaded
		// video.
		if (this.getVideoPageNoIfVideoExists(mState.getCurrentPageNo(), -1) > -1) {
			this.transitionToVideoPlayerIfVideoExists(mState.getCurrentPageNo(), -1);
		}

		this.showCurrentPage();

		this.mTextHighLightAreasView.scrollTextHighLight();
		this.mPageLinkAreasView.scrollPageLink();
		this.mMovieAreasView.scrollPageMovie();

		// 最初のページで動画のダウンロードが未完了の場合、案内ダイアログを表示する
		if (this.getVideoCount() > 0 && mState.getCurrentPageNo() == 1 && !mIsAllDownloadCompleted) {
			// With neither internal storage nor SD there is nowhere to keep videos, so another
			// dialog is shown; the ordinary notice sets mIsVideoDownloadExistisDialog so a video
			// request can reshow it.
			if (!mState.mStorage.isExistInternalStorage() && !StorageUtil.isSDCardMounted()) {
				showDialog(VIDEO_DOWNLOAD_PATH_NOT_EXISTIS_DIALOG);
			} else {
				showDialog(VIDEO_DOWNLOAD_EXISTIS_DIALOG);
				mIsVideoDownloadExistisDialog = true;
			}
		}

		// BGMファイルが無い場合はダウンロードする
		String bookMusicPath = mState.getBookMusicPath();
		File file = new File(bookMusicPath);
		// The BGM task runs on a new cached thread pool and reports through bgmDownloaded.
		if (!file.exists()) {
			BGMDownloadTask2 bgmTask = new BGMDownloadTask2(this, false, mState);
			bgmTask.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
		}
	}


	/**
	 * First half of an orientation change: metrics rebuilt, the movie overlay told, and bitmaps
	 * under the main layout released before the new layout is built; endOnConfigurationChanged
	 * must follow.
	 */
	public void beginOnConfigurationChanged() {
		DebugUtil.i(TAG, "beginOnConfigurationChanged...");

		mState.mDisplayInfo = new DisplayInfo(this, AppInfo.getStatusBarHeight());

		mMovieAreasView.onConfigurationChanged();

		// Viewツリーのクリーンアップ
		ViewUtil.cleanupView(this.findViewById(AppInfo.getIdIdentifier("layout_main")));

		// GCを呼び出す
		System.gc();
	}

	/**
	 *  アクティビティ破棄中の判定、アクティビティ生存中の判定
	 */
	public boolean isStop() {
		return this.isStop;
	}

	/**
	 * Second half of an orientation change: overlays, bars and page rebuilt, menus restored,
	 * earlier zoom reapplied and overlays redrawn.
	 */
	public void endOnConfigurationChanged() {
		DebugUtil.i(TAG, "endOnConfigurationChanged...");

		this.mPageLinkAreasView.init(this, mState.mIsDownloadMode);
		this.initPageMovieAreasView();
		this.mTextHighLightAreasView.init(this);
		this.initNavigationBar();
		this.initMusicBar();
		this.showCurrentPage();

		this.setDownloadProgressBar();

		this.displayOrHideMenuAndNavigation();

		// Restores zoom relative to the new default. With a saved scale of 2.0 and a new default
		// of 1.25 the page is scaled by 1.6 about its center; nothing happens when the new default
		// already reaches the saved scale.
		if (mState.mPrePostScale != 0.0F && getDefaultPostScale(mState.mPageSize) < mState.mPrePostScale) {
			mCurrentPageView.postScaleOriginCenter(mState.mPrePostScale / getDefaultPostScale(mState.mPageSize));
			mState.mPrePostScale = 0.0F;
		}

		mPageLinkAreasView.displayPageLink(mState.getCurrentPageNo(), true);
		mMovieAreasView.displayMovie(mState.getCurrentPageNo(), true);
		mTextHighLightAreasView.displayTextHighLight(mState.getCurrentPageNo(), true);

		// mShowMarks lets transitionToPaint suppress the bookmark animation for one rebuild; it is
		// set back to true afterwards.
		if (mState.isBookmarked() && mState.mShowMarks) {
			showBookmark(400);
		}
		resetDownloadProgressBar();
		mState.mShowMarks = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionevent) {
		return super.onTouchEvent(motionevent);
	}

	/**
	 * Init Viewer State Class.
	 */
	public void initViewerState() {
		// Resets mState, takes display metrics and reads the is_sd_card preference;
		// getIntentInfoOnCreate may then force SD off.
		mState.init(this);

		/*
		 * DisplayInfo を取得
		 */
		mState.mDisplayInfo = new DisplayInfo(this, AppInfo.getStatusBarHeight());

		/*
		 * Preference をデフォルトで使う
		 */
		mState.mIsSDCard = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_sd_card", false);
	}

	/**
	 * New link overlay, initialised for download or streaming mode.
	 */
	private void initPageLinkAreasView() {
		this.mPageLinkAreasView = new PageLinkAreasView(this);
		this.mPageLinkAreasView.init(this, mState.mIsDownloadMode);
	}

	/**
	 * An old movie overlay is hidden and its drawing cache dropped before the layout's VideoViews
	 * view is bound, initialised and added to the network listeners.
	 */
	private void initPageMovieAreasView() {
		if (this.mMovieAreasView != null) {
			this.mMovieAreasView.hidePageMovie();
			this.mMovieAreasView.destroyDrawingCache();
			this.mMovieAreasView = null;
		}

		this.mMovieAreasView = (MovieAreasView) this.findViewById(AppInfo.getIdIdentifier("VideoViews"));
		this.mMovieAreasView.init(this);
		this.netBroadcastReceiver.mListeners.add(this.mMovieAreasView);
	}

	/**
	 * New highlight overlay bound to this activity.
	 */
	private void initTextHightLightAreasView() {
		this.mTextHighLightAreasView = new TextHighLightAreasView(this);
		this.mTextHighLightAreasView.init(this);
	}

	/**
	 * アクティビティ生存中に端末の向きが変化したら、実行されるメゾット
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The activity handles rotation itself instead of restarting.
		super.onConfigurationChanged(newConfig);// 必須
		DebugUtil.i(TAG, "onConfigurationChanged");
		AppConstants.ON_CONFIG_CHANGED = "true";
		// 変化する前にスケール値を記録
		mState.mPrePostScale = 0.0F;
		// Zoom is saved only when the page is past its minimum scale, 0 otherwise, for
		// endOnConfigurationChanged to reapply.
		if (!mState.isMinScale()) {
			mState.mPrePostScale = mCurrentPageView.getCurrentScale();
		}
	}

	/**
	 * 端末のメニューボタンの押しを判定
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The menu key toggles the menu on key-down and sets the flag; the matching key-up then
		// clears it and is swallowed. While the flag is set further key-downs, such as repeats, go
		// to default handling, as does every other key.
		if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			int action = event.getAction();

			if (mIsPressedMenuKey) {
				if (action == KeyEvent.ACTION_UP && mIsPressedMenuKey) {
					mIsPressedMenuKey = false;
					return true;
				}
			} else if (action == KeyEvent.ACTION_DOWN) {
				if (!mState.mIsVisibleMenu) {
					mState.mIsVisibleMenu = true;
				} else {
					mState.mIsVisibleMenu = false;
				}

				this.displayOrHideMenuAndNavigation();

				mIsPressedMenuKey = true;
				return true;
			}
		}
		boolean dispatched = super.dispatchKeyEvent(event);
		return dispatched;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onStop() {
		Log.i(TAG, "onStop");
		super.onStop();
		this.isStop = true;
	}

	/**
	 * Saves the collective download's progress, then drops queued tasks in every download manager
	 * and sets the static stopped flag, which makes bitmap and music callbacks discard late
	 * results. The managers stay usable; cleanAll also destroys them.
	 */
	public void stopDownloadTasks() {
		saveDownloadFileCountAndClearCollectiveFileDownloader();
		mState.mPageBitmapDownloadManager.deleteTasks();
		mState.mDetailPageBitmapDownloadManager.deleteTasks();
		mState.mHDPageBitmapDownloadManager.deleteTasks();
		mState.mBGMDownloadManager.deleteTasks();
		mState.mVideoThumDownloadManager.deleteTasks();
		mState.mVideoDownloadManager.deleteTasks();
		mState.mPageMusicDownloadManager.deleteTasks();
		ViewerState.mIsStopped = true;
		mCollectiveFileDownloader = null;
	}

	/**
	 * 现在的Bgm播放参数 pageMusic
	 */
	public BgmInfo getCurrentBgmInfo() {
		// Page-music info (type 2) for the current page; unlike getPageMusicInfo it is returned
		// even when the path is blank.
		BgmInfo info = new BgmInfo();
		info.setBookId(this.mState.mBookId);
		info.setPageNo(this.mState.getCurrentPageNo());
		info.setType(2);
		// pageMusic
		info.setPath(mState.getPageMusicPath(-1));
		return info;
	}

	/*
	 * アクティビティの Resume 時に BGM を再生するメゾット
	 *
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
		mState.mIsBackKeyPushed = false;
		// Media type 5 only resumes the movie overlay. Types 3 and 4 show the music bar when the
		// playing media's page is on screen (either page of a landscape spread) and restart music
		// unless its state is 1 or 2; on another page, music for this page starts. Any other type
		// starts music only when the overlay exists and no page movie plays.
		if (this.application.getMediaState().getMediaType() == 5) {
			if (this.mMovieAreasView != null) {
				this.mMovieAreasView.onResume();
			}
		} else if (this.application.getMediaState().getMediaType() == 4
				|| this.application.getMediaState().getMediaType() == 3) {
			int s = application.getMediaState().getState();
			if (mState.isPortrait() || !mState.mIsSpread) {
				if (this.application.getMediaState().getPageNo() == this.mState.getCurrentPageNo()) {

					this.mMusicBar.show();
					if (s == 2 || s == 1) {

					} else {
						playBookOrPageMusic();
					}

				} else {
					playBookOrPageMusic();

				}
			} else {
				if (this.application.getMediaState().getPageNo() == this.mState
						.getSpreadLeftPageNo(this.mState.getCurrentPageNo())
						|| this.application.getMediaState().getPageNo() == this.mState
								.getSpreadRightPageNo(this.mState.getCurrentPageNo())) {
					this.mMusicBar.show();
					if (s == 2 || s == 1) {

					} else {
						playBookOrPageMusic();
					}

				}else{

					playBookOrPageMusic();
				}
			}
			if (this.mMovieAreasView != null) {
				this.mMovieAreasView.stopAllMovies();
			}
		} else {
			if (this.mMovieAreasView != null) {

				if (!mMovieAreasView.isPageMoviePlaying()) {
					playBookOrPageMusic();

				}
			}
		}
		// Remembered so later code can tell whether the page changed.
		mPreviousPageNo = mState.getCurrentPageNo();
	}

	/*
	 * アクティビティの Pause で BGM を停止するメゾット
	 *
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
		// An open settings dialog is closed so it does not outlive the window.
		if(mConfigDialog != null && mConfigDialog.isShowing()) {
			mConfigDialog.dismiss();
		}
		// isPlayBgm is true when one of this viewer's own screens opened, and music then keeps
		// playing there. Otherwise BGM pauses, and media of type 3 or 4 is set to state 3 with the
		// bar paused.
		if (!isPlayBgm) {
			BgmUtil.pause(context);

			if (this.application.getMediaState().getMediaType() == 4
					|| this.application.getMediaState().getMediaType() == 3) {

				this.application.getMediaState().setState(3);

				this.mMusicBar.onPause();

			}

		}

		if (this.mMovieAreasView != null) {
			this.mMovieAreasView.onPause();
		}

	}

	/**
	 * 端末の戻るボタンを押した時に実行されるメゾット
	 */

	@Override
	public void onBackPressed() {
		// Stops the BGM service, clears static search results, resets the global link-music flag
		// and stops downloads before finishing; mIsBackKeyPushed makes late music callbacks do
		// nothing.
		BgmUtil.stopService(context);
		mState.mIsBackKeyPushed = true;
		TextSearchActivity.matchTexts = new ArrayList<Text>();
		TextSearchActivity.searchWordText = "";
		AppConstants.LINK_MUSIC_PLAYING = false;
		this.stopDownloadTasks();
		this.finish();
	}

	/**
	 * Only a running collective download is saved and stopped here; stopDownloadTasks nulls the
	 * reference afterwards in any case.
	 */
	public void saveDownloadFileCountAndClearCollectiveFileDownloader() {
		if (mCollectiveFileDownloader != null && CollectiveFileDownloader.isDownloading) {
			mCollectiveFileDownloader.saveDownloadFileCount();
			mCollectiveFileDownloader.stopDownload();
			mCollectiveFileDownloader = null;
		}
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");


		// A settings restart, with mIsConfigView true, keeps cache files, the event number, BGM
		// and the music bar for the viewer started in its place.
		if (!mState.mIsConfigView) {
			deleteAllFilesExceptCoverAndXml();
			PreferenceManager.getDefaultSharedPreferences(BaseViewerActivity.this).edit()
					.remove("EventUniqueNumber").commit();
			BgmUtil.stopService(context);
			if (this.mMusicBar != null) {
				this.mMusicBar.onDestroy();
			}

		}

		// transitionToViewConfig records the download service hash first; the managers are torn
		// down only when no hash was recorded or it still matches HttpDownloadManager's current
		// one.
		if (mState.mDownloadServiceHashCode == 0
				|| mState.mDownloadServiceHashCode == HttpDownloadManager
						.getDownloadServiceHashCode()) {
			this.cleanAll();
		}

		mTracker.stop();
		this.mapLogManager.stop();
		mState.onDestroy();
		// Receivers registered in onCreate are released before the activity is destroyed.
		this.unregisterReceiver(bgmBroadcastReceiver);
		this.unregisterReceiver(this.netBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Ignored once downloads stop or the user leaves. Book music starts only while the app is in
	 * the foreground and neither page music nor a page movie is playing.
	 */
	@Override
	public void bgmDownloaded(Boolean result) {
		if (!ViewerState.mIsStopped && !mState.mIsBackKeyPushed) {
			String path = mState.mStorage.getCacheSystemPath(mBookMusicFileName);
			mBookMusicPath = FileCache.replaceSystemFileName(path);
			if (AppUtil.isAppOnForeground(context) && !mIsPageMusicPlaying && !mMovieAreasView.isPageMoviePlaying()) {
				playBookOrPageMusic();
			}
		}
	}

	/**
	 * A successful download opens the player only when its page is the left or right spread page
	 * of the current position.
	 */
	@Override
	public void videoDownloaded(Boolean result, int videoPageNo) {
		if (!ViewerState.mIsStopped && result) {
			if (videoPageNo == this.mState.getSpreadLeftPageNo(this.mState.getCurrentPageNo())
					|| videoPageNo == this.mState.getSpreadRightPageNo(this.mState.getCurrentPageNo())) {
				transitionToVideoPlayer(videoPageNo);
			}
		}
	}

	/**
	 * Downloaded page music plays only if its page is still shown: either spread page in landscape
	 * spread mode, otherwise the current page.
	 */
	@Override
	public void pageMusicDownloaded(Boolean result, int pageMusicPageNo) {
		if (!ViewerState.mIsStopped && !mState.mIsBackKeyPushed) {
			if (this.mState.isLandscape() && this.mState.mIsSpread) {
				if (pageMusicPageNo == this.mState.getSpreadLeftPageNo(this.mState.getCurrentPageNo())
						|| pageMusicPageNo == this.mState.getSpreadRightPageNo(this.mState.getCurrentPageNo())) {
					startPageMusicIfMusicExists(pageMusicPageNo, -1);
				}
			} else {
				if (pageMusicPageNo == mState.getCurrentPageNo()) {
					startPageMusicIfMusicExists(pageMusicPageNo, -1);
				}
			}

		}
	}

	/**
	 * Handles results from every screen opened here, all with request code 0, then always calls
	 * showPageAfterResult. isPlayBgm is cleared first and set again only for results that open
	 * another screen at once: 1001 the index, 1002 thumbnails, and 1008 back from search.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		DebugUtil.i(TAG, "onActivityResult");

		this.isPlayBgm = false;
		// リクエストコードが startActivityForResult の requestCode と同じ
		if (requestCode == 0) {
			if (resultCode == 1001) {
				this.isPlayBgm = true;
				transitionToIndex();
			} else if (resultCode == 1002) {
				this.isPlayBgm = true;
				transitionToThumbnail();

			} else if (resultCode == 1006) {
				// Result 1006 jumps to the index extra, a page number stored as index minus one.
				// When it differs from pre_page_no, the turn is tracked and the video check uses
				// the returned course.
				int pageNoPre = intent.getIntExtra("pre_page_no", -1);
				int pageNo = intent.getIntExtra("index", -1);
				mState.mDisplayId = pageNo - 1;

                int course = intent.getIntExtra("course", -1);

				if(pageNoPre != pageNo){
					// ★GA Google Analytics
					this.trackTurnPageEvent(pageNo);

					this.mTracker.trackPageView("/android_" + mState.mBookId + "_page" + pageNo);
					transitionToVideoPlayerIfVideoExists(this.mState.getCurrentPageNo(),course);
				}

				// Movies are hidden, the page shown, then movies for the new page displayed.
				if (this.mMovieAreasView != null) {
					this.mMovieAreasView.hidePageMovie();
				}
				showCurrentPage();
				if (this.mMovieAreasView != null) {
					this.mMovieAreasView.displayMovie(this.mState.getCurrentPageNo());
				}

				if(pageNoPre != pageNo){
					// Zoom tracking runs only when the page changed.
					this.mCurrentPageView.trackZoomInMovingEvent();
				}
			} else if (resultCode == 1007) {
				// Result 1007 is a video download request for video_page_no.
				int downloadVideoPageNo = intent.getIntExtra("video_page_no", -1);
				// With the whole book on device, a GET for the video file is executed here and
				// only its status code is read: 404 shows the not-found dialog, any other code
				// starts the video task and the downloading notice. An exception is printed and no
				// dialog is shown.
				if (this.mIsAllDownloadCompleted) {
					String videoFileName = this.getVideoFileName(downloadVideoPageNo);
					//check whether video download exists.
					HttpGet httpGet = new HttpGet(this.mState.mBookUrl + "system" + "/" + videoFileName
							+ this.mState.mAuthorString);
					HttpClient httpClient = new DefaultHttpClient();
					try {
						int HttpResult = httpClient.execute(httpGet).getStatusLine().getStatusCode();
						if (HttpURLConnection.HTTP_NOT_FOUND == HttpResult) {
							this.showVideoNotFoundDialog();
						} else {
							this.mState.startDownloadVideoTask(downloadVideoPageNo, null, null);
							this.showVideoDownloadingNowDialog();
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					// Otherwise, with SD mounted the notice shows only for pages in
					// mVideoDownloadingHash; without SD it shows when internal storage exists,
					// else the no-SD dialog appears.
					if (StorageUtil.isSDCardMounted()) {
						if (this.mVideoDownloadingHash.containsKey(downloadVideoPageNo)) {
							this.showVideoDownloadingNowDialog();
						}
					} else {
						if(this.mState.mStorage.isExistInternalStorage()) {
							this.showVideoDownloadingNowDialog();
						} else {
							this.showNotSDCardDialog();
						}
					}
				}
				// The page-one video notice is dismissed and shown again once, then the flag is
				// cleared.
				if (mIsVideoDownloadExistisDialog && mState.getCurrentPageNo() == 1) {
					dismissDialog(VIDEO_DOWNLOAD_EXISTIS_DIALOG);
					showDialog(VIDEO_DOWNLOAD_EXISTIS_DIALOG);
					mIsVideoDownloadExistisDialog = false;
				}
			} else if (resultCode == 1008) {
				// Result 1008 returns from search. After a back press the current index is written
				// into the result intent so showPageAfterResult stays on the same page; otherwise
				// the chosen highlight is selected.
				this.isPlayBgm = true;
				if (TextSearchActivity.isBackPressed) {
					intent.putExtra("index", this.mState.mDisplayId);
				} else {
					int id = intent.getIntExtra("choice_highlight", -1);
					this.mTextHighLightAreasView.setChoiceTextHighLight(id);
				}
			}else if(resultCode == 1011){
				// Result 1011: each embedded movie whose file is on device while the whole book is
				// downloaded goes back to its thumbnail, stops and shows the pause mask.
				if (this.mMovieAreasView != null) {
					int childCount = mMovieAreasView.getChildCount();
					if (childCount != 0) {

						for (int i = 0; i < childCount; i++) {
							PageMovieView pageMovieView = (PageMovieView) mMovieAreasView.getChildAt(i);
							if (pageMovieView != null) {
								PageEmbedVideoView pageVideoView = pageMovieView
										.getVideoView();
								PageLink currentPageLink = pageMovieView
										.getMovieLink();
								if (pageVideoView != null) {
									String VideoFilePath = this.mState.mStorage
											.getSDCardMoviePath(
													this.mState.mBookId,
													this.mState.mBookCsid,
													currentPageLink.getUrl());
									/*
									 * videoファイルが既にダウンロードされている場合は、サムネイル表示に戻して停止する
									 */
									if (FileCache.isExists(VideoFilePath) && mIsAllDownloadCompleted) {
										pageMovieView.setVideoThumbnail(
												pageMovieView.getMovieLink()
														.getW(),
												pageMovieView.getMovieLink()
														.getH());
										pageMovieView.stop();
										pageMovieView.displayPauseMaskLayout();
									}
								}
							}
						}
					}
				}

			} else if(resultCode == 1026) {
				// Result 1026 returns from full-screen video carrying the movie link and media
				// state.
				this.backFromFullScreenVideo(intent);

			}
		}
		// Runs for every request and result, after the handling above.
		showPageAfterResult(requestCode, resultCode, intent);
	}

	/**
	 * Shows the page chosen on the contents, bookmark, search or link screen, or the page again
	 * after the video screen.
	 */
	private void showPageAfterResult(int requestCode, int resultCode, Intent data) {
		
		System.gc();
		
		// Clears the stopped flag so download callbacks are applied again.
		ViewerState.mIsStopped = false;
		// 目次・しおり・検索画面から戻ってきた時の処理
		if (requestCode == 0) {
			// 再表示処理
			if (resultCode == 1006 || resultCode == 1007) {
				// Results 1006 and 1007 only redisplay the page already chosen in onActivityResult
				// and stop.
				cancelPageTurn();
				setPage(mState.getCurrentPageNo());
				if (mMovieAreasView != null) {
					mMovieAreasView.displayMovie(mState.getCurrentPageNo());
				}
				return;
			}
			else if (resultCode == Activity.RESULT_OK || resultCode == 1008 || resultCode == 1005) {
				// RESULT_OK, 1008 and 1005 reset zoom before the page is reloaded; any other
				// result ends here.
				mState.mZoomLevel = 0;
				mState.mIsNowPinchIn = false;
				// ズームレベルの変更
				pinchOutLevel = 1.0f;
				mCurrentPageView.setDefaultScaleAndPosition();
			}
			else {
				return;
			}
			
			//ここから再表示
			// しおりを取得する
			mState.mBookmarks = bookmarkModel.getBookmarks(mState.mBookId, mState.mBookCsid);
			// 表示するページを取得する
			mState.mDisplayId = data.getIntExtra("index",0);
			
			// ビデオを再生するか確認
			transitionToVideoPlayerIfVideoExists(mState.getCurrentPageNo(), -1);
			// Turns are tracked only for RESULT_OK and 1008, after mDisplayId was taken from the
			// index extra, with 0 when absent.
			if (resultCode == Activity.RESULT_OK || resultCode == 1008){
				this.trackTurnPageEvent(mState.getCurrentPageNo());
			}
			
			// On a bookmarked page, 1005 only re-enables the mark, 1008 animates it only when the
			// search list was tapped, and other results animate it after 400 ms.
			if (mState.isBookmarked()) {
				boolean flg;
				switch (resultCode) {
				case 1005:
					// しおりを再表示
					mState.mShowMarks = true;
					break;
				case 1008:
					flg = data.getBooleanExtra("SearchListClicked", false);
					if (flg) {
						// 検索結果の表示
						showBookmark(400);
					}
					break;
				default:
					// 表示するしおりを取得
					showBookmark(400);
				}
			}

			// 動画エリアがある＋目次画面で表示したページと現在のページが異なるとき、動画を停止
			if (mMovieAreasView != null && mState.mPerPageNo != mState.getCurrentPageNo()) {
				// When the page differs from mPerPageNo, saved as the sub-screen opened, movies
				// are hidden, link music ends, the bar closes and the media state resets.
				mMovieAreasView.hidePageMovie();
				mIsPageLinkMusicPlaying = false;
				mMusicBar.close();
				
				application.getMediaState().reset();
			}
			
			// 画像を再表示する
			setPage(mState.getCurrentPageNo());
			// 動画エリア・ページリンク・文字列ハイライト再描画
			if (mMovieAreasView != null) {
				mMovieAreasView.displayMovie(mState.getCurrentPageNo());
			}
			// In landscape without spread the overlays are scrolled again to match the page.
			if (mState.isLandscape() && !mState.mIsSpread) {
				mMovieAreasView.scrollPageMovie();
				mPageLinkAreasView.scrollPageLink();
				mTextHighLightAreasView.scrollTextHighLight();
			}
		}
	}

	/** Stops a page turn in progress; only the rich viewer turns pages so. */
	protected void cancelPageTurn() {
	}

    /**
     * Copies the returned position and state into the shared MediaState only if the video's page
     * is still current, then resumes inline playback from that link.
     */
    private void backFromFullScreenVideo(Intent intent) {

		PageLink link = intent.getParcelableExtra("movie_link");
		MediaState state = intent.getParcelableExtra("media_state");
		if(state.getPageNo() == this.mState.getCurrentPageNo()) {
			this.application.getMediaState().setCurrentPosition(state.getCurrentPosition());
			this.application.getMediaState().setState(state.getState());
			this.mMovieAreasView.backFromFullScreen(link);
		}

	}

	/**
	 * May arrive off the main thread, so the progress bar is hidden through the main-looper
	 * handler. The book is then marked complete, the reflective listener told, and the movie
	 * player reinitialised.
	 */
	@Override
	public void onCollectiveDownloadCompleted() {
		this.mCollectiveDownloadHandler.post(new Runnable() {
			@Override
			public void run() {
				Message meg = mCollectiveDownloadHandler.obtainMessage();
				meg.what = 1;

				Bundle te = new Bundle();
				te.putString("Visibility", "GONE");
				meg.setData(te);

				meg.sendToTarget();
			}
		});
		mIsAllDownloadCompleted = true;
		// A new listener instance is created from the intent on each call.
		createDownloadProcessListener(getIntent());
		if (mDownloadProcessListener != null) {
			mDownloadProcessListener.setContext(BaseViewerActivity.this);
			mDownloadProcessListener.onDownloadCompleted(mState.mBookId, mState.mBookCsid);
		}

		this.mMovieAreasView.initPlayer();
	}

	@Override
	public void onCollectiveDownloadStopped() {

	}

	/**
	 * Clears media tied to the old page: movies reset, BGM paused for media types 3 and 4, bar
	 * hidden and shared state reset.
	 */
	protected void onFinishCurlPage() {
		this.mMovieAreasView.reset();
		if (this.application.getMediaState().getMediaType() == 3
				|| this.application.getMediaState().getMediaType() == 4) {
			BgmUtil.pause(context);
		}
		this.mMusicBar.setVisibility(View.GONE);
		this.application.getMediaState().reset();
	}

	/**
	 * Bookkeeping for a turn: page movies marked stopped, the player opened if the target has a
	 * downloaded video, the page remembered and tracked, then old-page media cleared. Showing the
	 * new image is left to the caller.
	 */
	public void turnPage(int nextPageNo, int course) {
		this.isNeedUpdateTime = false;
		this.mMovieAreasView.setPageMoviePlaying(false);
		this.transitionToVideoPlayerIfVideoExists(nextPageNo, course);
		this.mPreviousPageNo = nextPageNo;

		trackTurnPageEvent(nextPageNo);
		onFinishCurlPage();
	}

	// ★GA Google Analytics & MAPLOG
	protected void trackTurnPageEvent(int nextPageNo) {
		// 見開きの場合、左右のうち小さい方のページ番号を使う
		if (this.mState.isLandscape() && this.mState.mIsSpread) {
			// In landscape spread mode the smaller of the two page numbers is logged, so left 5
			// and right 4 logs 4.
			int leftPageNo = this.mState.getSpreadLeftPageNo(nextPageNo);
			int rightPageNo = this.mState.getSpreadRightPageNo(nextPageNo);
			if (leftPageNo > rightPageNo) {
				nextPageNo = rightPageNo;
			} else {
				nextPageNo = leftPageNo;
			}
		}

		// Code 118 goes to the analytics tracker with a spread flag, 117 to the map log, others
		// nowhere.
		switch (mState.getLogDestination()) {
			case 118:
				this.mTracker.trackTurnPageEvent(nextPageNo, mState.isLandscape() && mState.mIsSpread);
				break;
			case 117:
				this.mapLogManager.trackTurnPageEvent(mState, nextPageNo);
				break;
			default:
				break;
		}
	}

	/**
	 * When the target page or its spread partner has a video file name: with no downloader and the
	 * book incomplete, or while a collective download runs, the downloading notice shows;
	 * otherwise the player opens only if the file exists. A lookup result of -1 finds no file
	 * name, so nothing happens.
	 */
	public void transitionToVideoPlayerIfVideoExists(int nextPageNo, int course) {
		int videoPageNo = this.getVideoPageNoIfVideoExists(nextPageNo, course);
		String videoFileName = this.getVideoFileName(videoPageNo);
		if (videoFileName != null) {
			if (this.mCollectiveFileDownloader == null
					&& !this.mIsAllDownloadCompleted) {
				this.showVideoDownloadingNowDialog();
			} else if(this.mCollectiveFileDownloader != null && CollectiveFileDownloader.isDownloading){
				this.showVideoDownloadingNowDialog();
			} else {
				String recentlyVideoFilePath = this.mState.mStorage
						.getSDCardMoviePath(this.mState.mBookId,
								this.mState.mBookCsid, videoFileName);
				if (FileCache.isExists(recentlyVideoFilePath)) {
					transitionToVideoPlayer(recentlyVideoFilePath, videoPageNo);
				}
			}
		}
	}

	/**
	 * Chooses which landscape-spread page to check: course -1 tries the given page, then the other
	 * spread page; course 1 left then right; any other course right then left. Outside spread mode
	 * the given page is used. It is returned only if PageModel marks its video downloaded,
	 * otherwise -1.
	 */
	public int getVideoPageNoIfVideoExists(int nextPageNo, int course) {
		int videoPageNo = nextPageNo;

		// 見開きの場合、移動方向に応じて動画のあるページを探す
		if (this.mState.isLandscape() && this.mState.mIsSpread) {
			if (course == -1) {
				videoPageNo = nextPageNo;
				if (this.getVideoFileName(videoPageNo) == null) {
					if (nextPageNo == this.mState
							.getSpreadLeftPageNo(nextPageNo)) {
						videoPageNo = this.mState
								.getSpreadRightPageNo(nextPageNo);
					} else {
						videoPageNo = this.mState
								.getSpreadLeftPageNo(nextPageNo);
					}
				}
			} else if (course == 1) {
				videoPageNo = this.mState.getSpreadLeftPageNo(nextPageNo);
				if (this.getVideoFileName(videoPageNo) == null){
					videoPageNo = this.mState.getSpreadRightPageNo(nextPageNo);
				}
			} else {
				videoPageNo = mState.getSpreadRightPageNo(nextPageNo);
				if (this.getVideoFileName(videoPageNo) == null){
					videoPageNo = this.mState.getSpreadLeftPageNo(nextPageNo);
				}
			}
		}
		if ((videoPageNo > -1) && this.isDownloadVideo(videoPageNo)) {
			return videoPageNo;
		} else {
			return -1;
		}
	}

	/**
	 * 指定したページ番号のページに音声が存在している場合、音声を再生する
	 */
	public void startPageMusicIfMusicExists(int pageNoPageTurningToward, int course) {

		int pageNo;
		// Page-link music takes priority; nothing starts while it plays.
		if (mIsPageLinkMusicPlaying)
			return;
		// Spread page choice matches getVideoPageNoIfVideoExists: course -1 the given page then
		// its partner, 1 left first, others right first.
		if (this.mState.isLandscape() && this.mState.mIsSpread) {
			if (course == -1) {
				pageNo = pageNoPageTurningToward;
				if (this.getPageMusicFileName(pageNo) == null) {
					if (pageNoPageTurningToward == this.mState
							.getSpreadLeftPageNo(pageNoPageTurningToward)) {
						pageNo = this.mState
								.getSpreadRightPageNo(pageNoPageTurningToward);
					} else {
						pageNo = this.mState
								.getSpreadLeftPageNo(pageNoPageTurningToward);
					}
				}
			} else if (course == 1) {
				pageNo = this.mState
						.getSpreadLeftPageNo(pageNoPageTurningToward);
				if (this.getPageMusicFileName(pageNo) == null)
					pageNo = this.mState
							.getSpreadRightPageNo(pageNoPageTurningToward);
			} else {
				pageNo = mState.getSpreadRightPageNo(pageNoPageTurningToward);
				if (this.getPageMusicFileName(pageNo) == null)
					pageNo = this.mState
							.getSpreadLeftPageNo(pageNoPageTurningToward);
			}
		} else {
			pageNo = pageNoPageTurningToward;
		}

		String pageMusicFileName = this.getPageMusicFileName(pageNo);
		String mpCachePath = this.mState.mStorage
				.getCacheSystemPath(pageMusicFileName);
		// Streaming mode with no cached file queues a download, whose callback calls this method
		// again; otherwise the cached path is stored, music started and mIsPageMusicPlaying set.
		if (!mState.mIsDownloadMode && !FileCache.isExists(mpCachePath)) {
			this.pageMusicDownloadTaskStart(pageNo);
		} else {

			this.mPageMusicPath = FileCache.replaceSystemFileName(mpCachePath);
			this.playBookOrPageMusic();
			this.mIsPageMusicPlaying = true;

		}
	}

	/**
	 * Advanced SD display takes the tile grid from the book's DivCount list, otherwise from
	 * mSDDivPerPageArray.
	 */
	public void getDetailBitmap(int pageNo, int pageType) {
		if (this.mState.isAdvancedSDDisplay()) {
			getDetailBitmapByNewMethod(pageNo, pageType);
		} else {
			getDetailBitmapByOldMethod(pageNo, pageType);
		}
	}

	/**
	 * Queues xCount times yCount detail downloads. Index i maps to x = i / yCount + 1 and y = i %
	 * yCount + 1, so with 3 y tiles i = 4 gives x2y2; the download method adds 1 to make the
	 * position 1-based.
	 */
	private void getDetailBitmapByOldMethod(int pageNo, int pageType) {
		int count = this.mState.mSDDivPerPageArray[0] * this.mState.mSDDivPerPageArray[1];
		for (int i = 0; i < count; i++) {
			String file_name = "x" + (i / this.mState.mSDDivPerPageArray[1] + 1) + "y"
					+ (i % this.mState.mSDDivPerPageArray[1] + 1);

			// URLを設定
			String uri = mState.mBookUrl + "3/g_" + pageNo + "/" + file_name + ".jpg"
					+ mState.mAuthorString;
			String cacheFilePath = mState.mStorage
					.getCacheZoomPagePath(pageNo, file_name + ".jpg");
			// If queuing runs out of memory, the same tile is retried by a timer 5 seconds later.
			try {
				DownloadDetailPageBitmap(uri, cacheFilePath, pageNo, i,
						pageType);
			} catch (java.lang.OutOfMemoryError e) {
				e.printStackTrace();

				DelayDownloadDetailPageBitmap(uri, cacheFilePath, pageNo, i,
						pageType);
			}
		}
	}

	/**
	 * After sorting, the last DivCount gives the grid size, and tiles x1y1 through the last column
	 * and row are queued with 1-based column and row; a 2 by 3 grid gives six tiles. A null or
	 * empty list queues nothing.
	 */
	private void getDetailBitmapByNewMethod(int pageNo, int pageType) {
		ArrayList<DivCount> lists = (ArrayList<DivCount>) this.mState.mBook.getDivCount();
		if (lists != null && lists.size() != 0) {
			Collections.sort(lists);
			int maxX = lists.get(lists.size() - 1).getX();
			int maxY = lists.get(lists.size() - 1).getY();

			for (int i = 1; i <= maxX; i++) {
				for (int j = 1; j <= maxY; j++) {

					String file_name = "x" + i + "y" + j;
					// URLを設定
					String uri = mState.mBookUrl + "3/g_" + pageNo + "/" + file_name + ".jpg"
							+ mState.mAuthorString;
					String cacheFilePath = mState.mStorage
							.getCacheZoomPagePath(pageNo, file_name + ".jpg");
					try {

						DownloadDetailPageBitmap(uri, cacheFilePath, pageNo, i, j, pageType);
					} catch (java.lang.OutOfMemoryError e) {
						e.printStackTrace();

						DelayDownloadDetailPageBitmap(uri, cacheFilePath, pageNo, i, j, pageType);
					}
				}
			}
		}
	}

    /**
     * Each delayed retry gets its own Timer, whose background thread runs the task once after 5000
     * ms.
     */
    private void DelayDownloadDetailPageBitmap(String uri,
                                               String cacheFilePath, int pageNo, int i, int j, int pageType) {
        DelayDetailPageBitmapDownloader downloader = new DelayDetailPageBitmapDownloader();
        downloader.setParam(uri, cacheFilePath, pageNo, i, j, pageType);
        Timer timer = new Timer();
        timer.schedule(downloader, 5000);
    }

    private void DelayDownloadDetailPageBitmap(String uri,
                                               String cacheFilePath, int pageNo, int i, int pageType) {
        DelayDetailPageBitmapDownloader downloader = new DelayDetailPageBitmapDownloader();
        downloader.setParam(uri, cacheFilePath, pageNo, i, pageType);
        Timer timer = new Timer();
        timer.schedule(downloader, 5000);
    }

    /**
     * Retry task for one tile. j stays 0 when set through the five-argument setParam, which
     * selects the position-based download, since the grid form always passes j of at least 1.
     */
    class DelayDetailPageBitmapDownloader extends TimerTask {
        String uri;
        String cacheFilePath;
        int i;
        int j;
        int pageNo;
        int pageType;

        public void setParam(String uri, String cacheFilePath, int pageNo, int i,
                             int pageType) {
            this.uri = uri;
            this.cacheFilePath = cacheFilePath;
            this.pageNo = pageNo;
            this.i = i;
            this.pageType = pageType;
        }

        public void setParam(String uri, String cacheFilePath, int pageNo, int i,
                             int j, int pageType) {
            this.uri = uri;
            this.cacheFilePath = cacheFilePath;
            this.pageNo = pageNo;
            this.i = i;
            this.j = j;
            this.pageType = pageType;
        }

        /**
         * Runs on the timer thread; a second OutOfMemoryError is printed and the tile dropped.
         */
        @Override
        public void run() {
            try {
                if (j == 0) {
                    DownloadDetailPageBitmap(uri, cacheFilePath, pageNo, i,
                            pageType);
                } else {
                    DownloadDetailPageBitmap(uri, cacheFilePath, pageNo, i, j,
                            pageType);
                }
            } catch (java.lang.OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues a column/row tile task on the detail manager. Each branch builds the same task with
     * the same arguments, the conditions only choosing the branch, and it always returns true.
     */
    private boolean DownloadDetailPageBitmap(final String uri,
                                             String cacheFilePath, int pageNo, int i, int j, int pageType) {

        DetailPageBitmapDownloadTask task;

        if (mCollectiveFileDownloader != null
                && CollectiveFileDownloader.isDownloading) {
            task = new DetailPageBitmapDownloadTask(this,
                    this.mState.mOpt, cacheFilePath, pageNo, i, j, pageType,
                    mState.mKey, mState.mIsDrm);
            task.setUri(uri);
            this.mState.mDetailPageBitmapDownloadManager.addTask(task);
        } else {
            if ((mState.isPortrait() || Build.VERSION.SDK_INT >= AppConstants.BUILD_HONYCOMB)
                    && mState.isTablet() || mIsDownloadCompleted) {
                task = new DetailPageBitmapDownloadTask(this,
                        this.mState.mOpt, cacheFilePath, pageNo, i, j,
                        pageType, mState.mKey, mState.mIsDrm);
                task.setUri(uri);
                this.mState.mDetailPageBitmapDownloadManager.addTask(task);
            } else {
                if (FileCache.isExists(cacheFilePath) && !mState.mIsSDCard) {
                	task = new DetailPageBitmapDownloadTask(this,
                            this.mState.mOpt, cacheFilePath, pageNo, i, j,
                            pageType, mState.mKey, mState.mIsDrm);
                	task.setUri(uri);
                    this.mState.mDetailPageBitmapDownloadManager.addTask(task);
                } else {
                	task = new DetailPageBitmapDownloadTask(this,
                            this.mState.mOpt, cacheFilePath, pageNo, i, j,
                            pageType, mState.mKey, mState.mIsDrm);
                	task.setUri(uri);
                    this.mState.mDetailPageBitmapDownloadManager.addTask(task);
                }
            }
        }
        return true;
    }

    /**
     * HD counterpart of getDetailBitmap, choosing by isAdvancedHDDisplay.
     */
    public void getHDBitmap(int pageNo, int pageType) {
        if (this.mState.isAdvancedHDDisplay()) {
            getHDBitmapByNewMethod(pageNo, pageType);
        } else {
            getHDBitmapByOldMethod(pageNo, pageType);
        }
    }

	/**
	 * After sorting, the first DivCount gives the HD grid size; tiles come from ipad/4/g_<page>/
	 * and are cached in the HD zoom path.
	 */
	private void getHDBitmapByNewMethod(int pageNo, int pageType) {
		ArrayList<DivCount> lists = (ArrayList<DivCount>) this.mState.mHDBook.getDivCount();
		Collections.sort(lists);
		int maxX = lists.get(0).getX();
		int maxY = lists.get(0).getY();

		for (int i = 1; i <= maxX; i++) {
			for (int j = 1; j <= maxY; j++) {

				String file_name = "x" + i + "y" + j;
				// urlを取得
				String uri = mState.mBookUrl + "ipad/4/g_" + pageNo + "/"
						+ file_name + ".jpg" + mState.mAuthorString;
				String cacheFilePath = mState.mStorage.getCacheHDZoomPagePath(
						pageNo, file_name + ".jpg");

				try {
					DownloadHDPageBitmap(uri, cacheFilePath, pageNo, i, j,
							pageType);
				} catch (java.lang.OutOfMemoryError e) {
					e.printStackTrace();

					// 5秒後にダウンロードする。
					DelayDownloadHDPageBitmap(uri, cacheFilePath, pageNo, i, j,
							pageType);
				}
			}
		}
	}

	/**
	 * Position-based HD tiles, named from mHDDivPerPageArray exactly as the SD method names its
	 * tiles.
	 */
	private void getHDBitmapByOldMethod(int pageNo, int pageType) {
		int count = this.mState.mHDDivPerPageArray[0] * this.mState.mHDDivPerPageArray[1];
		for (int i = 0; i < count; i++) {

			String file_name = "x" + (i / this.mState.mHDDivPerPageArray[1] + 1) + "y"
					+ (i % this.mState.mHDDivPerPageArray[1] + 1);
			// urlを取得
			String uri = mState.mBookUrl + "ipad/4/g_" + pageNo + "/" + file_name + ".jpg"
					+ mState.mAuthorString;
			String cacheFilePath = mState.mStorage
					.getCacheHDZoomPagePath(pageNo, file_name + ".jpg");

			try {
				DownloadHDPageBitmap(uri, cacheFilePath, pageNo, i, pageType);
			} catch (java.lang.OutOfMemoryError e) {
				e.printStackTrace();

				// 5秒後にダウンロードする。
				DelayDownloadHDPageBitmap(uri, cacheFilePath, pageNo, i,
						pageType);
			}
		}
	}

    /**
     * Same 5-second Timer retry as the detail tiles, on the HD manager.
     */
    private void DelayDownloadHDPageBitmap(String uri, String cacheFilePath,
                                           int pageNo, int i, int pageType) {
        DelayHDPageBitmapDownloader downloader = new DelayHDPageBitmapDownloader();
        downloader.setParam(uri, cacheFilePath, pageNo, i, pageType);
        Timer timer = new Timer();
        timer.schedule(downloader, 5000);
    }

    private void DelayDownloadHDPageBitmap(String uri, String cacheFilePath,
                                           int pageNo, int i, int j, int pageType) {
        DelayHDPageBitmapDownloader downloader = new DelayHDPageBitmapDownloader();
        downloader.setParam(uri, cacheFilePath, pageNo, i, j, pageType);
        Timer timer = new Timer();
        timer.schedule(downloader, 5000);
    }

    /**
     * HD retry task; as in the detail task, j of 0 selects the position-based download.
     */
    class DelayHDPageBitmapDownloader extends TimerTask {
        String uri;
        String cacheFilePath;
        int i;
        int j;
        int pageNo;
        int pageType;

        public void setParam(String uri, String cacheFilePath, int pageNo,
                             int i, int pageType) {
            this.uri = uri;
            this.cacheFilePath = cacheFilePath;
            this.pageNo = pageNo;
            this.i = i;
            this.pageType = pageType;
        }

        public void setParam(String uri, String cacheFilePath, int pageNo,
                             int i, int j, int pageType) {
            this.uri = uri;
            this.cacheFilePath = cacheFilePath;
            this.pageNo = pageNo;
            this.i = i;
            this.j = j;
            this.pageType = pageType;
        }

        @Override
        public void run() {
            try {
                if (j == 0) {
                    DownloadHDPageBitmap(uri, cacheFilePath, pageNo, i,
                            pageType);
                } else {
                    DownloadHDPageBitmap(uri, cacheFilePath, pageNo, i, j,
                            pageType);
                }
            } catch (java.lang.OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }


	/**
	 * Queues this page's music download; pageMusicDownloaded is called when it ends.
	 */
	private void pageMusicDownloadTaskStart(int pageNo) {
		String pageMusicFileName = this.getPageMusicFileName(pageNo);
		PageMusicDownloadTask task = new PageMusicDownloadTask(this,
				pageMusicFileName, this.mState.mBookId,
				this.mState.mBookUrl, this.mState.mStorage,
				this.mState.mAuthorString, mState.mKey, pageNo, mState.mIsDrm);

		this.mState.mPageMusicDownloadManager.addTask(task);
	}

	/**
	 * Position-based detail task: the zero-based index is passed as i + 1, the 1-based position
	 * that detailBitmapDownloaded decodes.
	 */
	private boolean DownloadDetailPageBitmap(final String uri,
			String cacheFilePath, int pageNo, int i, int pageType) {

		DetailPageBitmapDownloadTask task;

		if (mCollectiveFileDownloader != null
				&& CollectiveFileDownloader.isDownloading) {
			task = new DetailPageBitmapDownloadTask(this,
					this.mState.mOpt, cacheFilePath, pageNo, i + 1, pageType,
					mState.mKey, mState.mIsDrm);
			task.setUri(uri);
			this.mState.mDetailPageBitmapDownloadManager.addTask(task);
		} else {
			if ((mState.isPortrait() || Build.VERSION.SDK_INT >= AppConstants.BUILD_HONYCOMB)
					&& mState.isTablet() || mIsDownloadCompleted) {
				task = new DetailPageBitmapDownloadTask(this,
						this.mState.mOpt, cacheFilePath, pageNo, i + 1,
						pageType, mState.mKey, mState.mIsDrm);
				task.setUri(uri);
				this.mState.mDetailPageBitmapDownloadManager.addTask(task);
			} else {
				if (FileCache.isExists(cacheFilePath) && !mState.mIsSDCard) {
					task = new DetailPageBitmapDownloadTask(this,
							this.mState.mOpt, cacheFilePath, pageNo, i + 1,
							pageType, mState.mKey, mState.mIsDrm);
					task.setUri(uri);
					this.mState.mDetailPageBitmapDownloadManager.addTask(task);
				} else {
					task = new DetailPageBitmapDownloadTask(this,
							this.mState.mOpt, cacheFilePath, pageNo, i + 1,
							pageType, mState.mKey, mState.mIsDrm);
					task.setUri(uri);
					this.mState.mDetailPageBitmapDownloadManager.addTask(task);

				}
			}
		}
		return true;
	}

	/**
	 * Column/row HD task on the HD manager; every branch builds the same task.
	 */
	private boolean DownloadHDPageBitmap(final String uri,
			String cacheFilePath, int pageNo, int i, int j, int pageType) {

		HDPageBitmapDownloadTask task;

		if (mCollectiveFileDownloader != null
				&& CollectiveFileDownloader.isDownloading) {
			task = new HDPageBitmapDownloadTask(this,
					this.mState.mOpt, cacheFilePath, pageNo, i, j, pageType,
					mState.mKey, mState.mIsDrm);
			task.setUri(uri);
			this.mState.mHDPageBitmapDownloadManager.addTask(task);
		} else {
			if ((mState.isPortrait() || Build.VERSION.SDK_INT >= AppConstants.BUILD_HONYCOMB)
					&& mState.isTablet() || mIsDownloadCompleted) {
				task = new HDPageBitmapDownloadTask(this,
						this.mState.mOpt, cacheFilePath, pageNo, i, j,
						pageType, mState.mKey, mState.mIsDrm);
				task.setUri(uri);
				this.mState.mHDPageBitmapDownloadManager.addTask(task);
			} else {
				if (FileCache.isExists(cacheFilePath) && !mState.mIsSDCard) {
					task = new HDPageBitmapDownloadTask(this,
							this.mState.mOpt, cacheFilePath, pageNo, i, j,
							pageType, mState.mKey, mState.mIsDrm);
					task.setUri(uri);
					this.mState.mHDPageBitmapDownloadManager.addTask(task);
				} else {
					task = new HDPageBitmapDownloadTask(this,
							this.mState.mOpt, cacheFilePath, pageNo, i, j,
							pageType, mState.mKey, mState.mIsDrm);
					task.setUri(uri);
					this.mState.mHDPageBitmapDownloadManager.addTask(task);

				}
			}
		}
		return true;
	}

	/**
	 * Position-based HD task with 1-based position i + 1.
	 */
	private boolean DownloadHDPageBitmap(final String uri,
			String cacheFilePath, int pageNo, int i, int pageType) {

		HDPageBitmapDownloadTask task;

		if (mCollectiveFileDownloader != null
				&& CollectiveFileDownloader.isDownloading) {
			task = new HDPageBitmapDownloadTask(this,
					this.mState.mOpt, cacheFilePath, pageNo, i + 1, pageType,
					mState.mKey, mState.mIsDrm);
			task.setUri(uri);
			this.mState.mHDPageBitmapDownloadManager.addTask(task);
		} else {
			if ((mState.isPortrait() || Build.VERSION.SDK_INT >= AppConstants.BUILD_HONYCOMB)
					&& mState.isTablet() || mIsDownloadCompleted) {
				task = new HDPageBitmapDownloadTask(this,
						this.mState.mOpt, cacheFilePath, pageNo, i + 1,
						pageType, mState.mKey, mState.mIsDrm);
				task.setUri(uri);
				this.mState.mHDPageBitmapDownloadManager.addTask(task);
			} else {
				if (FileCache.isExists(cacheFilePath) && !mState.mIsSDCard) {
					task = new HDPageBitmapDownloadTask(this,
							this.mState.mOpt, cacheFilePath, pageNo, i + 1,
							pageType, mState.mKey, mState.mIsDrm);
					task.setUri(uri);
					this.mState.mHDPageBitmapDownloadManager.addTask(task);
				} else {
					task = new HDPageBitmapDownloadTask(this,
							this.mState.mOpt, cacheFilePath, pageNo, i + 1,
							pageType, mState.mKey, mState.mIsDrm);
					task.setUri(uri);
					this.mState.mHDPageBitmapDownloadManager.addTask(task);
				}
			}
		}
		return true;
	}

	/**
	 * Requests detail tiles for each spread page within 1 to the page count, left with view type 8
	 * and right with 16, so callbacks know which half to paint.
	 */
	public void getSpreadDetailPageBitmap(final int pageNo) {

		if((this.mState.getSpreadLeftPageNo(pageNo) > 0)
				&& this.mState.getSpreadLeftPageNo(pageNo) <= this.mState.mPageCount){
			getDetailBitmap(this.mState.getSpreadLeftPageNo(pageNo), 8);
		}

		if((this.mState.getSpreadRightPageNo(pageNo) > 0)
				&& this.mState.getSpreadRightPageNo(pageNo) <= this.mState.mPageCount) {
			getDetailBitmap(this.mState.getSpreadRightPageNo(pageNo), 16);
		}
	}

	/**
	 * HD version of the spread request, using the same 8/16 view types.
	 */
	public void getSpreadHDPageBitmap(int pageNo) {

		if((this.mState.getSpreadLeftPageNo(pageNo) > 0)
				&& this.mState.getSpreadLeftPageNo(pageNo) <= mState.mPageCount){
			getHDBitmap(this.mState.getSpreadLeftPageNo(pageNo), 8);
		}

		if((this.mState.getSpreadRightPageNo(pageNo) > 0)
				&& this.mState.getSpreadRightPageNo(pageNo) <= mState.mPageCount) {
			getHDBitmap(this.mState.getSpreadRightPageNo(pageNo), 16);
		}
	}

	/**
	 * A detail tile may be painted only when downloads are not stopped, the bitmap exists, the
	 * page size is 2 or 3 in spread mode, and detail tiles are the latest request; getHDBitmap
	 * clears that flag, so detail tiles arriving afterwards are refused.
	 */
	public final Boolean isDetailPageBitmapUpdatable(Bitmap bit) {

		Boolean isUpdatable = true;

		if (ViewerState.mIsStopped)
			isUpdatable = false;
		if (bit == null)
			isUpdatable = false;

		if (this.mState.mPageSize != 3 && this.mState.mPageSize != 2
				&& this.mState.mIsSpread)
			isUpdatable = false;

		if (!this.mState.mHasGetDetailBitmap) // 最後にupdateした絵だけをセットする
			isUpdatable = false;

		return isUpdatable;
	}

	/**
	 * HD tiles are accepted only when not stopped, non-null, and HD is the latest tile request.
	 */
	public final boolean isHDPageBitmapUpdatable(Bitmap bit) {

		boolean isUpdatable = true;

		if (ViewerState.mIsStopped)
			isUpdatable = false;
		if (bit == null)
			isUpdatable = false;


		if (!this.mState.mHasGetHDBitmap) // 最後にupdateした絵だけをセットする
			isUpdatable = false;

		return isUpdatable;

	}

	/**
	 * Page image at the book's standard size with the page's pen drawing stretched over all of it;
	 * null when no bitmap could be had.
	 */
	final Bitmap getOriginalPageBitmapByPageNo(int pageNo, int pageType) {

		// urlを取得
		String uri = mState.mBookUrl + "1/" + pageNo + ".jpg" + mState.mAuthorString;

		// 保存先をmStorageから取得する
		String cacheFilePath = mState.mStorage.getCachePagePath(pageNo);
		// 静止画を取得する
		Bitmap bit = mState.GetPageBitmap(cacheFilePath, uri, pageNo,
				pageType);

		bit = mState
				.changeBitmapSize(bit, mState.getBookStandardWi(), mState.getBookStandardHi());

		if (bit == null) {
			bit = null;
		} else {
			// 自分で書いたメモを重ねて描画する
			Canvas canvas = new Canvas(bit);
			Bitmap penBit = mState.getPenImage(pageNo);
			if (penBit != null) {
				Rect srcPenRect = new Rect(0, 0, penBit.getWidth(),
						penBit.getHeight());

				// 全画面に適合
				Rect destPenRect = new Rect(0, 0, bit.getWidth(), bit.getHeight());

				canvas.drawBitmap(penBit, srcPenRect, destPenRect, null);
			}
		}

		return bit;
	}

	//画像ダウンロードの制御
	@Override
	public void bitmapDownloaded(Bitmap bit, int pageNo, int viewType)
	{
		// 停止中なら画像を破棄して帰る
		if (ViewerState.mIsStopped){
			// While stopped the bitmap is freed, and only view type 32 carries on.
			if (bit != null) {
				bit.recycle();
			}
			if (viewType != 32) {
				return;
			}
		}
		
		
		// Handles whole-page bitmaps by view type: 1 the current single page, 2 the next single
		// page for the turner background, 8 and 16 the left and right halves of a spread, 32 a
		// tile request whose bitmap may be null. Types 1, 8 and 16 then mark the page's common
		// download and redraw overlays.
		if (bit == null && viewType != 32) 
			return;
		
		// 動作モードと現在の表示をチェックして、最新の画像なら取得する
		if (viewType == 1) {
			//  ページ番号チェック
			if (pageNo != mState.getCurrentPageNo()) {
				bit.recycle();
				return;
			}
			
			// Single-page types are refused in landscape spread mode.
			if (!mState.isPortrait() && !mState.isNoSpread()) {
				bit.recycle();
				return;
			}
			
			// Scaled to book size times page size, so 300 by 400 at page size 2 becomes 600 by
			// 800; the same image also becomes the turner's back page.
			Bitmap _bit = mState.changeBitmapSize(bit, mState.getBookWi() * mState.mPageSize, mState.getBookHi() * mState.mPageSize);
			
			// デフォルト表示用のビットマップ
			mCurrentPageView.setImageDrawable(null);
			mCurrentPageView.setImageBitmap(_bit);
			
			// ページターナー用
			setTurnerBackPage(new BitmapDrawable(_bit));
			
			mCurrentPageView.invalidate();
		}
		else if (viewType == 2) {
			//  ページ番号チェック
			if (pageNo != mState.getCurrentPageNo() + 1) {
				bit.recycle();
				return;
			}
			
			if (!mState.isPortrait() && !mState.isNoSpread()) {
				bit.recycle();
				return;
			}
			
			Bitmap _bit = mState.changeBitmapSize(bit, mState.getBookWi() * mState.mPageSize, mState.getBookHi() * mState.mPageSize);
			
			setTurnerBackground(new BitmapDrawable(_bit));
			
			mCurrentPageView.invalidate();
			// Type 2 only prepares the turner and triggers neither tiles nor overlays.
			return;
		}
		else if (viewType == 8) {
			//  ページ番号チェック
			if (pageNo != mState.getSpreadLeftPageNo(mState.getCurrentPageNo())) {
				bit.recycle();
				return;
			}
			
			// ビットマップリサイズ 
			Bitmap _bit = mState.changeBitmapSize(bit, mState.getBookWi() * mState.mPageSize, mState.getBookHi() * mState.mPageSize);
			// ビットマップデータを合成

			if (mCurrentPageView.getDrawable() != null) {
				// The left half is drawn at 0,0 into the bitmap already shown; with nothing shown
				// yet the scaled left page becomes the image.
				Bitmap currentBit = ((BitmapDrawable)mCurrentPageView.getDrawable()).getBitmap();
				mCurrentPageView.setImageDrawable(null);
				Canvas offCanvas = new Canvas(currentBit);
				if (_bit != null) {
					offCanvas.drawBitmap(_bit, 0, 0, null);
					mCurrentPageView.setImageBitmap(currentBit);
					_bit.recycle();
				}
			}
			else {
				mCurrentPageView.setImageBitmap(_bit);
			}
			
			mCurrentPageView.invalidate();
		}
		else if (viewType == 16) {
			//  ページ番号チェック
			if (pageNo != mState.getSpreadRightPageNo(mState.getCurrentPageNo())) {
				bit.recycle();
				return;
			}
			
			Bitmap _bit = mState.changeBitmapSize(bit, mState.getBookWi() * mState.mPageSize, mState.getBookHi() * mState.mPageSize);
			// ビットマップデータを合成
			
			if (mCurrentPageView.getDrawable() != null) {
				Bitmap currentBit = ((BitmapDrawable)mCurrentPageView.getDrawable()).getBitmap();
				mCurrentPageView.setImageDrawable(null);
				Canvas offCanvas = new Canvas(currentBit);
				if (_bit != null) {
					// The right half is drawn at x = book width times page size, the start of the
					// spread's second half.
					offCanvas.drawBitmap(_bit, mState.getBookWi() * mState.mPageSize, 0, null);
					mCurrentPageView.setImageBitmap(currentBit);
					_bit.recycle();
				}
			}
			else {
				mCurrentPageView.setImageBitmap(_bit);
			}
	        
	        mCurrentPageView.invalidate();
		}
		else if (viewType == 32) {
			if (bit != null) {
				bit.recycle();
			}
			
			// Type 32 requests HD or detail tiles unless that kind was already requested for the
			// page shown.
			if (mState.needHDBitmap()) {
				if (!mState.mHasGetHDBitmap) {
					this.getHDBitmap(pageNo);
				}
			}
			else {
				if (!mState.mHasGetDetailBitmap) {
					this.getDetailBitmap(pageNo);
				}
			}
			return;
		}
		// コモンビットマップの場合
		mState.setCommonBitmapDownloadStatus(pageNo, viewType);
		
		// Once mState reports the page's common bitmaps complete, tiles are requested the same
		// way.
		if (mState.isCommonBitmapDownloaded(pageNo, viewType)) {
			if (mState.needHDBitmap()) {
				if (!mState.mHasGetHDBitmap) {
					this.getHDBitmap(pageNo);
				}
			}
			else {
				if (!mState.mHasGetDetailBitmap) {
					this.getDetailBitmap(pageNo);
				}
			}
		}
		
		// ページリンクを表示する
		mPageLinkAreasView.displayPageLink(pageNo);
		// 動画を表示する
		mMovieAreasView.displayMovie(pageNo);
		 //文字列ハイライトを表示する 
		 mTextHighLightAreasView.displayTextHighLight(pageNo);
	}

	/** The bitmap of the page that a page turn lifts; only the rich viewer turns pages so. */
	protected void setTurnerBackPage(BitmapDrawable backPage) {
	}

	/** The bitmap of the page that a page turn shows beneath; only the rich viewer turns pages so. */
	protected void setTurnerBackground(BitmapDrawable background) {
	}

	/** Shows the page, or the spread holding it, with its links, movies and highlights. */
	public abstract void setPage(int pageNo);

	public abstract void showCurrentPage(); // EbookViewerActivityには実装。

	/**
	 * Builds a two-page RGB_565 bitmap with each page stretched into its half, each half book
	 * width times page size; 300 wide at page size 2 gives 1200 pixels. Both inputs are recycled,
	 * so callers must not reuse them. With getPen, spread pen images for the current page are
	 * drawn over each half and recycled.
	 */
	protected final Bitmap conflateSpreadLeftAndRightPageBitmap(Bitmap leftBit, Bitmap rightBit, boolean getPen) {

		System.gc();

		Bitmap offscreen = Bitmap
				.createBitmap(mState.getBookWi() * mState.mPageSize * 2, mState.getBookHi()
						* mState.mPageSize, Bitmap.Config.RGB_565);

		// 新しい Bitmap にして左ページと右ページをセット
		Canvas offCanvas = new Canvas(offscreen);

		// 左側に描画
		Rect leftSrcRect = new Rect(0, 0, leftBit.getWidth(),
				leftBit.getHeight());
		// 左側に適合
		Rect leftDestRect = new Rect(0, 0, mState.getBookWi() * mState.mPageSize, mState.getBookHi()
				* mState.mPageSize);
		// 描画
		offCanvas.drawBitmap(leftBit, leftSrcRect, leftDestRect,
				null);

		// メモリを解放
		leftBit.recycle();

		// 右側に描画
		Rect rightSrcRect = new Rect(0, 0, rightBit.getWidth(),
				rightBit.getHeight());
		// 右側に適合
		Rect rightDestRect = new Rect(mState.getBookWi() * mState.mPageSize, 0,
				mState.getBookWi() * mState.mPageSize * 2, mState.getBookHi()
						* mState.mPageSize);

		offCanvas.drawBitmap(rightBit, rightSrcRect, rightDestRect,
				null);

		// メモリを解放
		rightBit.recycle();

		if (getPen) {
			// Pen画像をセット
			Bitmap leftPenBit = getSpreadLeftPenBitmap(
					this.mState.getCurrentPageNo(), 8);
			if (leftPenBit != null) {
				Rect srcLeftPenRect = new Rect(0, 0, leftPenBit.getWidth(),
						leftPenBit.getHeight());
				// 左側に適合
				Rect destLeftPenRect = new Rect(0, 0, mState.getBookWi()
						* mState.mPageSize, mState.getBookHi() * mState.mPageSize);
				offCanvas.drawBitmap(leftPenBit, srcLeftPenRect,
						destLeftPenRect, null);
				leftPenBit.recycle();
			}

			Bitmap rightPenBit = getSpreadRightPenBitmap(
					this.mState.getCurrentPageNo(), 16);
			if (rightPenBit != null) {
				int left = 0 + mState.getBookWi() * mState.mPageSize;

				int width = mState.getBookWi() * mState.mPageSize + left;

				int height = 0 + mState.getBookHi() * mState.mPageSize;

				Rect srcRightPenRect = new Rect(0, 0, rightPenBit.getWidth(),
						rightPenBit.getHeight());
				// 右側に適合
				Rect destRightPenRect = new Rect(left, 0, width, height);
				offCanvas.drawBitmap(rightPenBit, srcRightPenRect,
						destRightPenRect, null);
				rightPenBit.recycle();
			}
		}

		return offscreen;
	}

	/**
	 * Same composition at the book's standard size, with pen images for the given page rather than
	 * the current one.
	 */
	public Bitmap conflateOriginalSpreadLeftAndRightPageBitmap(Bitmap leftBit, Bitmap rightBit, int pageNo, boolean getPen) {


		System.gc();

		// 新しいBitmapにしてleftPage、rightPageをセット
		Bitmap offscreen = Bitmap.createBitmap(mState.getBookStandardWi() * 2,
				mState.getBookStandardHi(), Bitmap.Config.RGB_565);

		Canvas offCanvas = new Canvas(offscreen);

		// 左に描画
		Rect leftSrcRect = new Rect(0, 0, leftBit.getWidth(), leftBit
				.getHeight());
		// 左側表示
		Rect leftDestRect = new Rect(0, 0, mState.getBookStandardWi(),
				mState.getBookStandardHi());

		offCanvas.drawBitmap(leftBit, leftSrcRect, leftDestRect, null);

		// メモリを解放
		leftBit.recycle();

		// 右に描画
		Rect rightSrcRect = new Rect(0, 0, rightBit.getWidth(), rightBit
				.getHeight());
		// 右側表示
		Rect rightDestRect = new Rect(mState.getBookStandardWi(), 0,
				mState.getBookStandardWi() * 2, mState.getBookStandardHi());

		offCanvas.drawBitmap(rightBit, rightSrcRect, rightDestRect,
				null);

		// メモリを解放
		rightBit.recycle();

		if (getPen) {
			// ペン画像をセット
			Bitmap leftPenBit = getSpreadLeftPenBitmap(pageNo, 8);
			if (leftPenBit != null) {
				Rect srcLeftPenRect = new Rect(0, 0, leftPenBit.getWidth(),
						leftPenBit.getHeight());
				// 左側に適合
				Rect destLeftPenRect = new Rect(0, 0, mState
						.getBookStandardWi(), mState.getBookStandardHi());
				offCanvas.drawBitmap(leftPenBit, srcLeftPenRect, destLeftPenRect, null);
				leftPenBit.recycle();
			}

			Bitmap rightPenBit = getSpreadRightPenBitmap(pageNo, 16);
			if (rightPenBit != null) {
				int left = 0 + mState.getBookStandardWi();

				int right = mState.getBookStandardWi() + left;

				int bottom = 0 + mState.getBookStandardHi();

				Rect srcRightPenRect = new Rect(0, 0, rightPenBit.getWidth(),
						rightPenBit.getHeight());
				// 右側に適合
				Rect destRightPenRect = new Rect(left, 0, right, bottom);
				offCanvas.drawBitmap(rightPenBit, srcRightPenRect,
						destRightPenRect, null);
				rightPenBit.recycle();
			}
		}

		return offscreen;
	}

	public void setBitmapOnImageView(ImageView iView, Bitmap bit, int index) {
		iView.setImageBitmap(bit);

	}

	/**
	 * Hides the navigation bar and caches the progress wrapper that the hide and download-complete
	 * paths need; endOnCreate calls it before anything uses the wrapper.
	 */
	public void initNavigationBar() {

		RelativeLayout menu = (RelativeLayout) this.findViewById(AppInfo.getIdIdentifier("NavigationBar"));

		menu.setVisibility(View.GONE);

		this.downloadProgressBarWrapper = (LinearLayout) this.findViewById(AppInfo.getIdIdentifier("downloadProgressBarWrapper"));
	}

	/**
	 * The menu bar starts hidden.
	 */
	public void initMenuBar() {
		LinearLayout menu = (LinearLayout) this.findViewById(AppInfo.getIdIdentifier("MenuBar"));

		menu.setVisibility(View.GONE);
	}

	/**
	 * Binds the bar to the BGM receiver, shared MediaState and this activity. Media of type 3 or 4
	 * on the current page keeps the bar with its seek position; on another page, music for this
	 * page starts and the bar hides.
	 */
	private void initMusicBar() {
		// 音声をセットするprogressbar
		this.mMusicBar = (MusicBar) this.findViewById(AppInfo.getIdIdentifier("music_bar"));
		this.mMusicBar.setWidth();
		this.bgmBroadcastReceiver.setPageLinkMusicBar(this.mMusicBar);
		this.mMusicBar.setBgmState(this.application.getMediaState());
		this.mMusicBar.setActivity(this);

		if (this.application.getMediaState().getMediaType() == 4
				|| this.application.getMediaState().getMediaType() == 3) {
			if (this.mState.getCurrentPageNo() == this.application.getMediaState().getPageNo()) {
				this.mMusicBar.show();
				this.mMusicBar.updateSeekBar();

			} else {
				playBookOrPageMusic();
				this.mMusicBar.hide();

			}
		}
	}

	/**
	 * With the menu on, both bars appear and links and highlights for the current page are
	 * redrawn; otherwise both bars hide.
	 */
	public void displayOrHideMenuAndNavigation() {
		if (this.mState.mIsVisibleMenu) {
			this.displayNavigationBar();
			this.displayMenuBar();

			// メニュー表示ON
			this.mPageLinkAreasView.displayPageLink(
					this.mState.getCurrentPageNo(), true);
			this.mTextHighLightAreasView.displayTextHighLight(
					this.mState.getCurrentPageNo(), true);

		} else {
			this.hideNavigationBar();
			this.hideMenuBar();
		}
	}

	/**
	 * Slides in from one own height above over 275 ms; the navigation bar and progress wrapper
	 * share it.
	 */
	public TranslateAnimation getTranslateAnimation() {
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);

		animation.setDuration(275);
		return animation;
	}

	public void displayNavigationBar() {
		// メニュー表示
		RelativeLayout menu = (RelativeLayout) this.findViewById(AppInfo.getIdIdentifier("NavigationBar"));

		menu.setVisibility(View.VISIBLE);

		TranslateAnimation animation = getTranslateAnimation();

		// アニメをセット
		menu.setAnimation(animation);

		// The progress wrapper appears with the bar only while a collective download runs.
		if (mCollectiveFileDownloader != null && CollectiveFileDownloader.isDownloading) {
			this.downloadProgressBarWrapper.setVisibility(View.VISIBLE);
			downloadProgressBarWrapper.setAnimation(animation);
		}

	}

	/**
	 * Slides up from one own height below over 275 ms.
	 */
	protected void displayMenuBar() {
		LinearLayout menu = (LinearLayout) this.findViewById(AppInfo.getIdIdentifier("MenuBar"));

		menu.setVisibility(View.VISIBLE);

		// アニメーション効果を作る
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,

				Animation.RELATIVE_TO_SELF, 0.0f,

				Animation.RELATIVE_TO_SELF, 1.0f,

				Animation.RELATIVE_TO_SELF, 0.0f);

		animation.setDuration(275);

		menu.setAnimation(animation);
	}

	/**
	 * Fills the navigation bar. The title is the formatted page label unless a contents entry
	 * targets this page, the last match winning, and the page is capped at the total. In landscape
	 * spread mode the number becomes a range, right page first when isToRight and left first
	 * otherwise, such as 4-5.
	 */
	public void getNavigation() {
		int page = this.mState.getCurrentPageNo();

		if (page > this.mState.mPageCount) {
			page = this.mState.mPageCount;
		}
		// ページ名をセット
		String pagename = AppInfo.getString("util_viewer_label_page_number");
		String name = String.format(pagename, page);

		for (int i = 0; i < contents.size(); i++) {
			Content content = contents.get(i);
			if (page == content.getDestPage()) {
				name = content.getTitle();
			}
		}

		// メニュー表示
		RelativeLayout view = (RelativeLayout) this.findViewById(AppInfo.getIdIdentifier("NavigationBar"));

		LinearLayout linearLayout;
		TextView textView;

		linearLayout = (LinearLayout) view.findViewById(AppInfo.getIdIdentifier("LinearLayout01"));
		textView = (TextView) linearLayout.findViewById(AppInfo.getIdIdentifier("PageName"));

		// 章タイトル部分の領域サイズを調整
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (mState.mDisplayInfo.getWidthPixels() * 0.6),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The title takes 60% of the screen width, 432 pixels on a 720-pixel screen.
		textView.setLayoutParams(lp);

		textView.setText(name);

		linearLayout = (LinearLayout) view.findViewById(AppInfo.getIdIdentifier("LinearLayout02"));
		TextView cntPage = (TextView) linearLayout.findViewById(AppInfo.getIdIdentifier("CurrentPageNo"));
		TextView totalPage = (TextView) linearLayout.findViewById(AppInfo.getIdIdentifier("TotalPageNo"));

		cntPage.setText(String.valueOf(page));
		totalPage.setText(String.valueOf(this.mState.mPageCount));

		// 見開き対応
		if (this.mState.isLandscape() && this.mState.mIsSpread) {
			if (this.mState.isToRight()) {
				if (this.mState.getSpreadRightPageNo(this.mState.getCurrentPageNo()) > 0
						&& this.mState
						.getSpreadLeftPageNo(this.mState.getCurrentPageNo()) <= mState.mPageCount) {
					String cntPageNew = this.mState
							.getSpreadRightPageNo(this.mState.getCurrentPageNo())
							+ "-" + this.mState.getSpreadLeftPageNo(this.mState.getCurrentPageNo());
					cntPage.setText(cntPageNew);
				}
			} else {
				if (this.mState.getSpreadLeftPageNo(this.mState.getCurrentPageNo()) > 0
						&& this.mState.getSpreadRightPageNo(this.mState.getCurrentPageNo()) <= mState.mPageCount) {
					String cntPageNew = this.mState
							.getSpreadLeftPageNo(this.mState.getCurrentPageNo())
							+ "-" + this.mState.getSpreadRightPageNo(this.mState.getCurrentPageNo());
					cntPage.setText(cntPageNew);
				}
			}
		}

		this.setNavigationClickEvent();

	}

	public void setNavigationClickEvent() {
		// メニュー表示
		RelativeLayout view = (RelativeLayout) this.findViewById(AppInfo.getIdIdentifier("NavigationBar"));

		// 本棚へボタン
		ImageButton transitionToBookShelfButton = (ImageButton) view.findViewById(AppInfo.getIdIdentifier("TransitionToBookShelfButton"));

		// The bar consumes touches so they do not reach the page beneath; its buttons still get
		// their clicks.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// 本棚へボタン
		transitionToBookShelfButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				transitionToBookShelf();
			}
		});

		// ヘルプ画面ボタン
		ImageButton transitionToHelpButton = (ImageButton) view.findViewById(AppInfo.getIdIdentifier("OtherButton"));

		transitionToHelpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pageHelp();
			}
		});
	}

	public void getMenu() {
		LinearLayout view = (LinearLayout) this.findViewById(AppInfo.getIdIdentifier("MenuBar"));

		if (!mState.mBook.isSearchTool()) {
			ImageButton transitionToTextSearchButton;
			transitionToTextSearchButton = (ImageButton) view.findViewById(AppInfo.getIdIdentifier("SearchButton"));

			transitionToTextSearchButton.setVisibility(View.GONE);
		}

		this.setMenuClickEvent();
	}

	/**
	 * Each button that opens a sub-screen sets isPlayBgm first so onPause keeps music playing.
	 */
	public void setMenuClickEvent() {
		LinearLayout view = (LinearLayout) this.findViewById(AppInfo.getIdIdentifier("MenuBar"));
		// テキスト検索ボタン
		ImageButton transitionToTextSearchButton;
		// リンクボタン
		ImageButton transitionToLinkButton;
		// サムネイルボタン
		ImageButton transitionToIndexButton;
		// ペンボタン
		ImageButton personalButton;
		// 設置ボタン
		ImageButton transitionToConfigButton;

		transitionToTextSearchButton = (ImageButton) view.findViewById(AppInfo.getIdIdentifier("SearchButton"));
		transitionToLinkButton = (ImageButton) view.findViewById(AppInfo.getIdIdentifier("LinkButton"));
		transitionToIndexButton = (ImageButton) view.findViewById(AppInfo.getIdIdentifier("BookInfoButton"));
		personalButton = (ImageButton) view.findViewById(AppInfo.getIdIdentifier("PersonalButton"));
		transitionToConfigButton = (ImageButton) view.findViewById(AppInfo.getIdIdentifier("configButton"));

		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// テキスト検索ボタン
		transitionToTextSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isPlayBgm = true;
				transitionToTextSearch(false);
			}
		});

		// サムネイルボタン
		transitionToIndexButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isPlayBgm = true;
				transitionToThumbnail();
			}
		});

		// ペンボタン
		personalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPersonalDialog();
			}
		});

		// The link button is shown only when isLinkExists finds links for this page or spread.
		if (!this.isLinkExists(this.mState.getCurrentPageNo())) {
			transitionToLinkButton.setVisibility(View.GONE);
		} else {
			transitionToLinkButton.setVisibility(View.VISIBLE);
			transitionToLinkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isPlayBgm = true;
					transitionToLink();
				}
			});
		}

		// 設置
		transitionToConfigButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isPlayBgm = true;
				showConfigDialog();
			}
		});
	}

	/**
	 * Slides the navigation bar and progress wrapper out upward over 275 ms.
	 */
	public void hideNavigationBar() {
		TranslateAnimation animation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, -1.0f);

		animation.setDuration(275);

		RelativeLayout navi = (RelativeLayout) this.findViewById(AppInfo.getIdIdentifier("NavigationBar"));

		navi.setAnimation(animation);

		navi.setVisibility(View.GONE);

		this.downloadProgressBarWrapper.setAnimation(animation);

		this.downloadProgressBarWrapper.setVisibility(View.GONE);
	}

	/**
	 * Slides the menu bar out downward over 275 ms.
	 */
	public void hideMenuBar() {

		LinearLayout menu = (LinearLayout) this.findViewById(AppInfo.getIdIdentifier("MenuBar"));

		TranslateAnimation animation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 1.0f);

		animation.setDuration(275);

		menu.setAnimation(animation);

		menu.setVisibility(View.GONE);
	}

	/**
	 * Hands the progress bar to a running collective download so it shows current progress after a
	 * rebuild.
	 */
	private void resetDownloadProgressBar() {
		if (mCollectiveFileDownloader != null && CollectiveFileDownloader.isDownloading) {
			ProgressBar downloadProgressBar = (ProgressBar) this.findViewById(AppInfo.getIdIdentifier("downloadProgressBar"));

			mCollectiveFileDownloader.resetDownloadProgressBar(downloadProgressBar);
		}
	}

	/**
	 * True when the book has at least one contents entry.
	 */
	private boolean isIndexExists() {
		if (contents.size() > 0)
			return true;
		else
			return false;
	}

	/**
	 * Uses the application's cached link list and parses link.xml on a miss, caching only a
	 * non-empty result. Portrait or non-spread matches the page itself, otherwise either spread
	 * page; a failed parse gives false.
	 */
	private boolean isLinkExists(int curPage) {

		ArrayList<Link> links = null;

		links = (ArrayList<Link>) this.application.getLinkListMap().get(this.mState.mBookId);

		if (links == null) {
			DebugUtil.w(TAG, "Sorry, links is null, you can't transition to link view");
			links = this.paserLinkFile();
			if(links == null) {
				DebugUtil.e(TAG, "paser links.xml file failure.");
				return false;
			}
			DebugUtil.i(TAG, "paser links.xml file success.");
		}

		boolean isExistsLink = false;
		int size = links.size();

		for (int i = 0; i < size; i++) {
			Link link = links.get(i);
			int page = link.getPage();
			if (this.mState.isPortrait() || !this.mState.mIsSpread) {
				if (page == curPage) {
					isExistsLink = true;
					break;
				}
			} else if(page == this.mState.getSpreadLeftPageNo(curPage) || page == this.mState.getSpreadRightPageNo(curPage)) {
				isExistsLink = true;
				break;
			}
		}
		return isExistsLink;
	}

	/**
	 * First page with this number and a non-empty movie name; null when there is none or pages are
	 * not loaded.
	 */
	public String getVideoFileName(int pageNo) {
		String videoFileName = null;
		if(this.pages == null || this.pages.size() == 0) {
			return videoFileName;
		}
		for(Page page : pages) {
			if(pageNo == page.getPageNo() && (page.getMovie() != null && !"".equals(page.getMovie()))) {
				videoFileName = page.getMovie();
				break;
			}
		}
		return videoFileName;
	}

	/**
	 * Same lookup for page music.
	 */
	private String getPageMusicFileName(int pageNo) {

		if(this.pages == null || this.pages.size() == 0) {
			return  null;
		}
		for(Page page : pages) {
			if(pageNo == page.getPageNo() && (page.getMusic() != null && !"".equals(page.getMusic()))) {
				return page.getMusic();
			}
		}
		return null;
	}

	/**
	 * Horizontal scale taken from the view's image matrix.
	 */
	public final float getScaleByImageView(ImageView imageView) {
		Matrix m = imageView.getImageMatrix();

		float[] res = new float[9];

		m.getValues(res);

		float targetScale = res[Matrix.MSCALE_X];

		return targetScale;
	}

	/**
	 * Blocks turns past the ends. Single page (portrait, or landscape without spread): course 1
	 * stops at page 1 when isToRight and at the last page otherwise, other courses the reverse.
	 * Spread: course 1 stops when the right page is at most 1 (isToRight) or at least the count;
	 * other courses stop when the left page is at least the count (isToRight) or at most 1.
	 */
	protected boolean isTurnable(int course) {
		if (mState.isPortrait().booleanValue()) {
			if (course == 1) {
				if(mState.isToRight().booleanValue() && mState.getCurrentPageNo() == 1){
					return false;
				}else if(!mState.isToRight().booleanValue() && mState.getCurrentPageNo() == mState.mPageCount){
					return false;
				}
			}else{
				if(mState.isToRight().booleanValue() && mState.getCurrentPageNo() == mState.mPageCount){
					return false;
				}else if(!mState.isToRight().booleanValue() && mState.getCurrentPageNo() == 1){
					return false;
				}
			}
		} else if (mState.mIsSpread) {
			if (course == 1) {
				if (mState.isToRight().booleanValue() && mState.getSpreadRightPageNo(mState.getCurrentPageNo()) <= 1) {
					return false;
				} else if (!mState.isToRight().booleanValue() && mState.getSpreadRightPageNo(mState.getCurrentPageNo()) >= mState.mPageCount) {
					return false;
				}
			} else {
				if (mState.isToRight().booleanValue() && mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) >= mState.mPageCount) {
					return false;
				}else if (!mState.isToRight().booleanValue() && mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) <= 1) {
					return false;
				}
			}
		} else {
			if (course == 1) {
				if(mState.isToRight().booleanValue() && mState.getCurrentPageNo() == 1){
					return false;
				}else if(!mState.isToRight().booleanValue() && mState.getCurrentPageNo() == mState.mPageCount){
					return false;
				}
			}else{
				if(mState.isToRight().booleanValue() && mState.getCurrentPageNo() == mState.mPageCount){
					return false;
				}else if(!mState.isToRight().booleanValue() && mState.getCurrentPageNo() == 1){
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Delegates to ViewerUtil with the current page number (index + 1), count, course, direction,
	 * spread and orientation.
	 */
	public int getNextPageNo(int course) {
		return ViewerUtil.getNextPageNo(mState.mDisplayId + 1, mState.mPageCount,
				course, mState.isToRight(), mState.mIsSpread, mState.isPortrait());
	}

	/**
	 * Rebinds the progress views to an existing downloader, and starts a new whole-book download
	 * only when the book is incomplete and no collective download is running; the flag is static,
	 * so a download from another instance counts.
	 */
	public void setDownloadProgressBar() {
		DebugUtil.i(TAG, "setDownloadProgressBar...");
		ProgressBar downloadProgressBar = (ProgressBar) this.findViewById(AppInfo.getIdIdentifier("downloadProgressBar"));
		TextView progressPercent = (TextView) this.findViewById(AppInfo.getIdIdentifier("progress_percent"));
		if (mCollectiveFileDownloader != null) {
			mCollectiveFileDownloader.setViews(downloadProgressBar, progressPercent);
		}
		if (!mIsAllDownloadCompleted && !CollectiveFileDownloader.isDownloading) {
			mCollectiveFileDownloader = new CollectiveFileDownloader();
			this.netBroadcastReceiver.mListeners.add(mCollectiveFileDownloader);
			mCollectiveFileDownloader.setViews(downloadProgressBar,progressPercent);
			mCollectiveFileDownloader.init(this, this, mState.mBookUrl,
                    mState.mBookCsid, mState.mAuthorString, mState.mBook, mState.mHDBook,
                    mState.mStorage, mState.mKey, mState.mIsDrm);
			mCollectiveFileDownloader.startDownload();
		}
	}

	/**
	 * mIsTurning stays true for one second and is cleared on the Timer's thread.
	 */
	void setTurnPageDelayTimer() {
		mState.mIsTurning = true;
		Timer t = new Timer();
		t.schedule(new TurnPageDelayTimer(), 1 * 1000);
	}

	/**
	 * The double-tap flag is cleared 500 ms later on the Timer's thread.
	 */
	void setDoubleTapDelayTimer() {
		mState.mIsDoubleTapped = true;
		Timer t = new Timer();
		t.schedule(new DoubleTapDelayTimer(), 500);
	}

	class TurnPageDelayTimer extends TimerTask {
		@Override
		public void run() {
			mState.mIsTurning = false;
		}
	}

	class DoubleTapDelayTimer extends TimerTask {
		@Override
		public void run() {
			mState.mIsDoubleTapped = false;
		}
	}

	/**
	 * Each transition records mPerPageNo so showPageAfterResult can tell whether the page changed.
	 */
	public void transitionToThumbnail() {
		mState.mPerPageNo = mState.getCurrentPageNo();

		Intent intent = new Intent(this.getApplicationContext(),
				ThumbnailListActivity.class);
		intent.putExtra("book_id", mState.mBookId);
		intent.putExtra("book_url", mState.mBookUrl);
		intent.putExtra("author_string", mState.mAuthorString);
		intent.putExtra("is_drm", mState.mIsDrm);
		intent.putExtra("total", mState.mPageCount);
		intent.putExtra("is_to_right", mState.isToRight());
		intent.putExtra("isIndexExists", this.isIndexExists());
		intent.putExtra("book_path", mState.mStorage.getCacheDir());
		intent.putExtra("book_music", this.getBookMusicInfo());
		intent.putExtra("page_music", this.getPageMusicInfo());
		intent.putExtra("book_h", mState.mBook.getH());
		intent.putExtra("book_w", mState.mBook.getW());
		intent.putExtra("phoneW", mState.mDisplayInfo.getWidthPixels());
		intent.putExtra("phoneH", mState.mDisplayInfo.getHeightPixels());

		this.startActivityForResult(intent, 0);
	}

	/**
	 * isForceToStart tells the search screen it was opened from a keyword in the launch intent.
	 */
	public void transitionToTextSearch(boolean isForceToStart) {
		mState.mPerPageNo = mState.getCurrentPageNo();
		Intent intent = new Intent(this.getApplicationContext(),
				TextSearchActivity.class);
		intent.putExtra("book_url", mState.mBookUrl);
		// ★GA Google AnalyticsEX
		intent.putExtra("ga_id", mState.mBook.getGAID());
		intent.putExtra("book_id", mState.mBookId);
		intent.putExtra("author_string", mState.mAuthorString);
		intent.putExtra("is_drm", mState.mIsDrm);
		intent.putExtra("total", mState.mPageCount);

		intent.putExtra("indexLabels", this.mContentTitles);
		intent.putExtra("indexPages", this.mContentDestPages);
		intent.putExtra("book_path", mState.mStorage.getCacheDir());
		intent.putExtra("force_search", isForceToStart);
		intent.putExtra("book_music", this.getBookMusicInfo());
		intent.putExtra("page_music", this.getPageMusicInfo());
		intent.putExtra("hl", mState.mBook.getHL());
		intent.putExtra("logdestination", mState.getLogDestination());

		this.startActivityForResult(intent, 0);
	}

	/**
	 * 目次画面遷移
	 */
	public void transitionToIndex() {
		mState.mPerPageNo = mState.getCurrentPageNo();

		Intent intent = new Intent(this.getApplicationContext(),
				IndexListActivity.class);
		intent.putExtra("indexLabels", this.mContentTitles);
		intent.putExtra("indexPages", this.mContentDestPages);
		intent.putExtra("total", this.mState.mPageCount);
		intent.putExtra("book_id", this.mState.mBookId);
		intent.putExtra("page_no", this.mState.getCurrentPageNo());
		intent.putExtra("page_music_path", this.mPageMusicPath);
		intent.putExtra("book_music_path", this.mBookMusicPath);
		intent.putExtra("page_music_pos", this.mPageMusicPos);
		intent.putExtra("book_music_pos", this.mBookMusicPos);
		intent.putExtra("book_music", this.getBookMusicInfo());
		intent.putExtra("page_music", this.getPageMusicInfo());

		this.startActivityForResult(intent, 0);
	}

	/**
	 * The page name is chosen as in getNavigation.
	 */
	public void transitionToBookmarkList() {
		mState.mPerPageNo = mState.getCurrentPageNo();
		Intent intent = new Intent(this.getApplicationContext(),
				BookmarkListActivity.class);

		// 現在のページ名を取得
		int page = this.mState.getCurrentPageNo();

		if (page > this.mState.mPageCount) {
			page = this.mState.mPageCount;
		}
		// ページ名をセット
		String pagename = AppInfo.getString("util_viewer_label_page_number");
		String name = String.format(pagename, page);

		for (int i = 0; i < contents.size(); i++) {
			Content content = contents.get(i);
			if (page == content.getDestPage()) {
				name = content.getTitle();
			}
		}

		intent.putExtra("book_id", mState.mBookId);

		intent.putExtra("book_url", mState.mBookUrl);

		intent.putExtra("book_csid", mState.mBookCsid);

		intent.putExtra("page_num", page);
		intent.putExtra("page_name", name);
		intent.putExtra("page_count", mState.mPageCount);
		intent.putExtra("current_page_no", mState.getCurrentPageNo());

		this.startActivityForResult(intent, 0);
	}

	/**
	 * A share URL starting with http is used as is. Otherwise it is relative: the last slash-ended
	 * part of the book URL is dropped, so .../books/b1/ becomes .../books, and ?pagecode=N is
	 * added when page codes are enabled, N being the smaller spread page, with 0 becoming 1.
	 */
	public void transitionToShare() {
		mState.mPerPageNo =  mState.getCurrentPageNo();
		String shareUrl = "";
		if ((this.mState.mBook.getShareUrl().startsWith("http") || this.mState.mBook.getShareUrl()
				.startsWith("https"))) {
			shareUrl = this.mState.mBook.getShareUrl();
		} else {
			int currentPageNo = mState.getCurrentPageNo();
			String pagecode = "";

			if (this.mState.mBook.isSharePagecode()) {
				// 見開きの場合、左右のうち小さい方のページ番号を使う
				if (this.mState.isLandscape() && this.mState.mIsSpread) {
					int leftPageNo = this.mState.getSpreadLeftPageNo(this.mState
							.getSpreadLeftPageNo(this.mState.getCurrentPageNo()));
					int rightPageNo = this.mState
							.getSpreadRightPageNo(this.mState
									.getSpreadLeftPageNo(this.mState.getCurrentPageNo()));
					if (leftPageNo > rightPageNo) {
						currentPageNo = rightPageNo;
					} else {
						currentPageNo = leftPageNo;
					}
				}
				if (currentPageNo == 0) {
					currentPageNo = 1;
				}
				pagecode = "?pagecode=" + currentPageNo;
			}
			String webUrl = this.mState.mBookUrl.substring(0,
                    this.mState.mBookUrl.lastIndexOf("/"));
			webUrl = webUrl.substring(0, webUrl.lastIndexOf("/"));
			shareUrl = webUrl + "/" + this.mState.mBook.getShareUrl()
					+ pagecode;
		}

		// One targeted ACTION_SEND per app that accepts plain text: one package gets the bare URL,
		// packages whose name contains a fixed word get title and URL, the rest URL with the title
		// as subject.
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/plain");

		List<ResolveInfo> resInfo = this.getPackageManager().queryIntentActivities(i, 0);
		if (!resInfo.isEmpty()) {
			List<Intent> targetedShareIntents = new ArrayList<Intent>();
			for (ResolveInfo resolveInfo : resInfo) {
				Intent targeted = new Intent(Intent.ACTION_SEND);
				targeted.setType("text/plain");
				ActivityInfo activityInfo = resolveInfo.activityInfo;

				if (activityInfo.packageName.equals("com.facebook.katana")) {
					targeted.putExtra(Intent.EXTRA_TEXT, shareUrl);
				} else if (activityInfo.packageName.contains("twitter")) {
					targeted.putExtra(Intent.EXTRA_TEXT, this.mState.mBook.getTitle() + " "
							+ shareUrl);

				} else {
					targeted.putExtra(Intent.EXTRA_TEXT, shareUrl);
					targeted.putExtra(Intent.EXTRA_SUBJECT, this.mState.mBook.getTitle());
				}

				targeted.setPackage(activityInfo.packageName);
				targetedShareIntents.add(targeted);
			}
			// The list is non-empty here, so the first intent can become the chooser's base; the
			// others are offered as initial intents.
			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0),
					AppInfo.getString("viewer_alert_share_title"));
			if (chooserIntent != null) {

				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
						targetedShareIntents.toArray(new Parcelable[] {}));
				try {

					this.startActivity(chooserIntent);

				} catch (ActivityNotFoundException ex) {

					Toast.makeText(
							this,
							AppInfo.getString("util_viewer_toast_corresponding_apps_not_found_message"),
							Toast.LENGTH_LONG).show();
				}
			}

		}

	}

	/**
	 * Refused during a collective download. Otherwise the book size goes to AppInfo, pen bitmaps
	 * and the page image are released, the bookmark animation is suppressed for the next rebuild,
	 * and the paint screen receives page, sizes and music.
	 */
	public void transitionToPaint() {
		mState.mPerPageNo =  mState.getCurrentPageNo();

		if (mCollectiveFileDownloader != null && CollectiveFileDownloader.isDownloading) {
			showDownloadingNowContentsNotUseDialog();
		} else {
			AppInfo.setBookHi(this.mState.getBookHi());
			AppInfo.setBookWi(this.mState.getBookWi());

			this.cleanPaintBitmap();
			this.mCurrentPageView.setImageDrawable(null);

			System.gc();

			if (this.mState.isBookmarked()) {
				this.mState.mShowMarks = false;
			}
			int pageNo = this.mState.getCurrentPageNo();
			if (pageNo > this.mState.mPageCount) {
				pageNo = this.mState.mPageCount;
			}

			boolean isHasHDBitmap;
			// HD is offered when the HD book names a zoom folder.
			if (!this.mState.mHDBook.getZoomhdFolder().equals("")) {

				isHasHDBitmap = true;

			} else {
				isHasHDBitmap = false;
			}

			Intent intent = new Intent(this.getApplicationContext(),
					PaintActivity.class);
			intent.putExtra("book_url", this.mState.mBookUrl);
			intent.putExtra("page_num", pageNo);
			intent.putExtra("book_id", this.mState.mBookId);
			intent.putExtra("book_div_h", this.mState.getBookDivHi());
			intent.putExtra("book_div_w", this.mState.getBookDivWi());
			intent.putExtra("book_h", this.mState.mBook.getH());
			intent.putExtra("book_w", this.mState.mBook.getW());
			intent.putExtra("sd_floder", this.mState.mBook.getZoomsdFolder());
			intent.putExtra("is_has_hdbitmap", isHasHDBitmap);
			intent.putExtra("hdbook_h", this.mState.mHDBook.getH());
			intent.putExtra("hdbook_w", this.mState.mHDBook.getW());
			float hd_divh = 0f;
			float hd_divw = 0f;
			// An empty HD tile size is sent as 0.
			if (!this.mState.mHDBook.getDivH().equals("")) {
				hd_divh = Float.parseFloat(this.mState.mHDBook.getDivH());
			}
			if (!this.mState.mHDBook.getDivW().equals("")) {
				hd_divw = Float.parseFloat(this.mState.mHDBook.getDivW());
			}
			intent.putExtra("hdbook_div_h", hd_divh);
			intent.putExtra("hdbook_div_w", hd_divw);
			intent.putExtra("author_string", this.mState.mAuthorString);
			intent.putExtra("is_drm", this.mState.mIsDrm);
			intent.putExtra("book_music_path", this.mBookMusicPath);
			intent.putExtra("page_music_path", this.mPageMusicPath);
			intent.putExtra("book_music_pos", this.mBookMusicPos);
			intent.putExtra("page_music_pos", this.mPageMusicPos);
			intent.putExtra("book_path", this.mState.mStorage.getCacheDir());
			this.startActivityForResult(intent, 0);
		}

	}

	/**
	 * Opens the player for a downloaded video page when storage exists, subject to the same
	 * download checks as transitionToVideoPlayerIfVideoExists; pen bitmaps, links and movies are
	 * cleared first.
	 */
	private void transitionToVideoPlayer(int videoPageNo) {

		if (this.mState.mStorage.isExistInternalStorage()
				|| StorageUtil.isSDCardMounted()) {

			if (mCollectiveFileDownloader == null
					&& !this.mIsAllDownloadCompleted) {
				this.showVideoDownloadingNowDialog();
			} else if (mCollectiveFileDownloader != null && CollectiveFileDownloader.isDownloading) {
				this.showVideoDownloadingNowDialog();
			} else {

				this.cleanPaintBitmap();

				this.mPageLinkAreasView.destroyPageLink();

				this.mMovieAreasView.hidePageMovie();

				String videoFileName = this.getVideoFileName(videoPageNo);
				if (videoFileName != null) {
					String recentlyVideoFilePath = this.mState.mStorage
							.getSDCardMoviePath(this.mState.mBookId,
									this.mState.mBookCsid, videoFileName);
					transitionToVideoPlayer(recentlyVideoFilePath, videoPageNo);
				}
			}
		}
	}

	/**
	 * Sets the static mIsVideoPlay flag and starts the player for this file and page.
	 */
	private void transitionToVideoPlayer(String videoFilePath, int videoPageNo) {
		if (this.mMovieAreasView != null) {
			this.mMovieAreasView.hidePageMovie();
		}
		mIsVideoPlay = true;

		Intent intent = new Intent(this.getApplicationContext(),
				VideoPlayerActivity.class);
		intent.putExtra("book_id", this.mState.mBookId);
		intent.putExtra("page_no", videoPageNo);
		intent.putExtra("total", this.mState.mPageCount);
		intent.putExtra("video_file_path", videoFilePath);
		intent.putExtra("is_to_right", this.mState.isToRight());
		intent.putExtra("is_spread", this.mState.mIsSpread);
		// アクティビティでユーザストレジのPATHを利用する
		intent.putExtra("book_path", this.mState.mStorage.getCacheDir());
		this.startActivityForResult(intent, 0);
	}

	/**
	 * Items are built from the book's tool flags, so a tapped index is matched by its label text
	 * rather than its position.
	 */
	public void showPersonalDialog() {

		// Book ids with a fixed prefix have sharing turned off on the Book itself.
		if (mState.mBookId.startsWith("startiasoft.com000")) {
			mState.mBook.setShareTool(false);
		}

		ArrayList<String> dialogItemsList = new ArrayList<String>();
		dialogItemsList.add(AppInfo.getString("util_viewer_alertandlable_add_bookmark"));

		if (mState.mBook.isPenTool()) {
			dialogItemsList.add(AppInfo.getString("viewer_alert_write_with_pen"));
		}

		if (mState.mBook.isShareTool()) {
			dialogItemsList.add(AppInfo.getString("viewer_alert_share_other"));
		}

		final String DIALOG_ITEM[] = dialogItemsList.toArray(new String[dialogItemsList.size()]);

		Dialog dlog = new AlertDialog.Builder(this).setItems(DIALOG_ITEM,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (DIALOG_ITEM[which].equals(AppInfo.getString("util_viewer_alertandlable_add_bookmark"))) {

							isPlayBgm = true;
							BaseViewerActivity.this.transitionToBookmarkList();

						} else if (DIALOG_ITEM[which].equals(AppInfo.getString("viewer_alert_write_with_pen"))) {

							isPlayBgm = true;
							transitionToPaint();
						} else if (DIALOG_ITEM[which].equals(AppInfo.getString("viewer_alert_share_other"))) {

							transitionToShare();
						}
					}

				}).setNegativeButton(AppInfo.getString("util_cancel"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).create();

		dlog.show();
	}

	// 設置ダイアログ
	private void showConfigDialog() {
		// If SD storage is selected but no card is mounted, the preference is reset to the phone
		// and only a notice is shown. Otherwise the dialog shows spread and rich options, each of
		// which restarts the viewer at once through transitionToViewConfig, and storage radios
		// that only save is_sd_card.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

		final View view = inflater.inflate(AppInfo.getLayoutIdentifier("config_item"), null);

		builder.setView(view);

		//SharedPreferences に追加
		final SharedPreferences mSp = PreferenceManager.getDefaultSharedPreferences(this);

		// もし、ストレージselectはsdカードで且つ、sdカードが実在しない場合、無理やりに本体に書き込む
		if (mSp.getBoolean("is_sd_card", false)
				&& !StorageUtil.isSDCardMounted()) {
			// sdカードが実在しない場合、無理やりに本体に書き込む
			mSp.edit().putBoolean("is_sd_card", false).commit();
			// 本体に書き込むダイアログを展示

			new AlertDialog.Builder(this)
			.setMessage(AppInfo.getString("util_outer_alert_no_sd_save_in_phone"))
			.setPositiveButton(AppInfo.getString("util_ok"),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {

				}
			}).show();

		} else {

			final CheckBox chkSpread = (CheckBox) view
					.findViewById(AppInfo.getIdIdentifier("chkSpread"));
			chkSpread
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							CheckBox checkBox = (CheckBox) v;
							boolean isChecked = checkBox.isChecked();
							transitionToViewConfig(BaseViewerActivity.this.mState.mIsRich, isChecked);
						}
					});
			TextView chkSpreadText = (TextView) view
			.findViewById(AppInfo.getIdIdentifier("chkSpreadText"));
			// Tapping the label flips the box by hand and applies the new value, since the label
			// is a separate view.
			chkSpreadText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean isChecked = chkSpread
							.isChecked();
					chkSpread
							.setChecked(!isChecked);
					transitionToViewConfig(BaseViewerActivity.this.mState.mIsRich, !isChecked);
				}
			});

			final CheckBox chkRich = (CheckBox) view
					.findViewById(AppInfo.getIdIdentifier("chkRich"));
			chkRich.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox checkBox = (CheckBox) v;
					boolean isChecked = checkBox.isChecked();
					transitionToViewConfig(isChecked, BaseViewerActivity.this.mState.mIsSpread);
				}
			});
			TextView chkRichText = (TextView) view
                    .findViewById(AppInfo.getIdIdentifier("chkRichText"));
			chkRichText.setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
					boolean isChecked = chkRich
							.isChecked();
					chkRich
							.setChecked(!isChecked);
					transitionToViewConfig(!isChecked, BaseViewerActivity.this.mState.mIsSpread);
				}
			});
			chkSpread
					.setChecked(this.mState.mIsSpread);
			chkRich
					.setChecked(this.mState.mIsRich);

			// 保存データをコンフィグ
			final RadioGroup radioGroup = (RadioGroup) view
					.findViewById(AppInfo.getIdIdentifier("radiogroup"));
			// SDKバージョン20未満の場合は本体のみ選択
			int sdkVersion = Build.VERSION.SDK_INT;
			// Below SDK 20 storage is fixed to the phone and the radios are disabled.
			if(sdkVersion < 20) {
				// 本体のみ選択
				radioGroup.check(AppInfo.getIdIdentifier("radiobutton_main_body"));
				for(int lop=0; lop<radioGroup.getChildCount(); lop++) {
					radioGroup.getChildAt(lop).setEnabled(false);
				}
			} else {
				// ラジオボタンにチックを入れる
				if (mSp.getBoolean("is_sd_card", false)) {
					radioGroup.check(AppInfo.getIdIdentifier("radiobutton_sd_card"));
				} else {
					radioGroup.check(AppInfo.getIdIdentifier("radiobutton_main_body"));
				}

				radioGroup
						.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(RadioGroup group,
									int checkedId) {

								// A storage change closes the settings dialog. Picking SD with no
								// card mounted switches back to the phone and says so, otherwise a
								// saved-choice notice shows; choosing the phone saves only when a
								// card is mounted. The editor is committed in every case.
								if(mConfigDialog != null) {
									mConfigDialog.dismiss();
								}

								RadioButton rb = (RadioButton) view
										.findViewById(checkedId);

								SharedPreferences.Editor ed = mSp
										.edit(); // 設定ファイルを編集

								AlertDialog.Builder builder = new AlertDialog.Builder(BaseViewerActivity.this);

								builder.setMessage(
                                        AppInfo.getString("util_viewer_alert_save_data_config_msg"))
								.setPositiveButton(
                                        AppInfo.getString("util_ok"), null);

								AlertDialog dialog = builder.create();
								dialog.setCanceledOnTouchOutside(true);

								if (rb.getTag().equals("sd_card")) {
									if (!StorageUtil
											.isSDCardMounted()) {

										radioGroup
												.check(AppInfo.getIdIdentifier("radiobutton_main_body"));
										ed.putBoolean("is_sd_card",
												false);

										// もし、ストレージselectはsdカードた且つ、sdカードが実在しない場合、
										// 無理やりに本体に書き込む
										new AlertDialog.Builder(
												BaseViewerActivity.this)
												.setMessage(
                                                        AppInfo.getString("util_outer_alert_no_sd_save_in_phone"))
												.setPositiveButton(
                                                        AppInfo.getString("util_ok"),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {

													}
												})
												.show();

									} else {
										// SDカードへストレージ
										ed.putBoolean("is_sd_card", true);
										dialog.show();

									}

								} else {
									if (StorageUtil.isSDCardMounted()) {
										ed.putBoolean("is_sd_card", false);
										dialog.show();
									}
								}

								ed.commit();
							}
						});
			}

			// Radio labels check their button and save the preference directly.
			if(sdkVersion >= 20) {
				TextView radioMainBodyText = (TextView) view.findViewById(
						AppInfo.getIdIdentifier("radiobutton_main_body_text"));
				radioMainBodyText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						radioGroup
								.check(AppInfo.getIdIdentifier("radiobutton_main_body"));
						mSp.edit().putBoolean("is_sd_card", false).commit();

					}
				});
				TextView radioSdCardText = (TextView) view.findViewById(AppInfo.getIdIdentifier("radiobutton_sd_card_text"));
				radioSdCardText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						radioGroup
								.check(AppInfo.getIdIdentifier("radiobutton_sd_card"));
						mSp.edit().putBoolean("is_sd_card", true).commit();
					}
				});
			}

			// The settings dialog is kept in mConfigDialog so onPause and later changes can
			// dismiss it.
			mConfigDialog = builder.create();
			mConfigDialog.setCanceledOnTouchOutside(true);
			mConfigDialog.setCancelable(true);
			mConfigDialog.show();

		}

	}

	/**
	 * Restarts the viewer with new rich/spread settings: the download service hash recorded,
	 * downloads stopped, a Viewer built with this book, page, search word and menu state, settings
	 * saved, this activity finished, then the new viewer started. Turn style 1 is rich, 2 not;
	 * view mode 3 is for download mode, 5 otherwise.
	 */
	public void transitionToViewConfig(boolean rich, boolean spread) {

		if(mConfigDialog != null) {
			mConfigDialog.dismiss();
		}

		/*
		 * First of all, get this value from HttpDownloadManager 初めに、HttpDownloadManagerで、this値をとる。
		 */
		mState.mDownloadServiceHashCode = HttpDownloadManager
				.getDownloadServiceHashCode();
		/*
		 * Interrupt downloading files. ダウンロード中の状態を止める
		 */
		this.stopDownloadTasks();

		Viewer mViewer = new Viewer(this);
		// RICH ＝ 1， NoneRICH ＝2
		if (rich) {
			mViewer.setTurnStyle(1);
		} else {
			mViewer.setTurnStyle(2);
		}
		mViewer.setIsSpread(spread);

		mViewer.setBookUrl(mState.mBookUrl);

		mViewer.setUserID(userID);
		mViewer.setUserGroupID(groupID);

		mViewer.setBookId(mState.mBookId);
		mViewer.setBookCsid(mState.mBookCsid);
		mViewer.setAuthorString(mState.mAuthorString);
		mViewer.setIsDrm(mState.mIsDrm);
		mViewer.setDownloadCompleted(mIsAllDownloadCompleted);
		mViewer.setBookPath(mState.mStorage.getCacheDir());
		if (mState.mIsDownloadMode) {
			mViewer.setViewMode(3);
		} else {
			mViewer.setViewMode(5);
		}
		mViewer.setDownloadProcessListener(
		DownloadHelper.class.getName());
		mViewer.setPageNo(mState.getCurrentPageNo());
		mViewer.setSearchWord(searchWord);
		// mIsConfigView true keeps this instance's onDestroy from clearing cache and music, and
		// the new viewer skips open and turn tracking.
		mState.mIsConfigView = true;
		mViewer.setConfigView(true);

		mViewer.setDisplayMenuNavigator(mState.mIsVisibleMenu);
		this.updateViewConfig(rich, spread);
		// This activity finishes before the new viewer is started; a start failure is only
		// printed.
		this.finish();
		try {
			mViewer.start();
		} catch (Viewer_Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Writes is_rich only when it changed and saves spread per book through ViewConfigHelper; any
	 * exception is printed and ignored.
	 */
	private void updateViewConfig(boolean rich, boolean spread)
	{
		try {
            // SharedPreferencesオブジェクトを取得
            SharedPreferences mSp = PreferenceManager.getDefaultSharedPreferences(this);

            mViewConfigListener = new ViewConfigHelper(this);

            if (this.mState.mIsRich != rich) {
                mSp.edit().putBoolean("is_rich", rich).commit();
            }

            if (this.mState.mIsSpread != spread) {
                mViewConfigListener.setViewSpreadConfig(
                        this.mState.mBookId, this.mState.mBookCsid, spread);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * リンク画面遷移
	 */
	public void transitionToLink() {
		// Collects links for the current page, or either spread page when mIsSpread is set
		// (orientation is not checked here), into parallel title, kind, URL and page arrays. The
		// link button that leads here is visible only after isLinkExists cached a non-empty list;
		// the index extra carries the page count.
		mState.mPerPageNo = mState.getCurrentPageNo();

		ArrayList<Link> currentPageLink = new ArrayList<Link>();
		ArrayList<Link> links = (ArrayList<Link>) this.application.getLinkListMap().get(this.mState.mBookId);

		for (Link link : links) {
			if (!mState.mIsSpread) {
				if (link.getPage() == this.mState.getCurrentPageNo()) {
					currentPageLink.add(link);
				}
			} else {
				if (link.getPage() == mState.getSpreadLeftPageNo(this.mState
						.getCurrentPageNo())
						|| link.getPage() == mState
								.getSpreadRightPageNo(this.mState
										.getCurrentPageNo())) {
					currentPageLink.add(link);
				}
			}
		}

		linkTitles = new String[currentPageLink.size()];
		linkKinds = new int[currentPageLink.size()];
		linkUrls = new String[currentPageLink.size()];
		int[] linkPages = new int[currentPageLink.size()];

		for (int i = 0; i < currentPageLink.size(); i++) {
			linkTitles[i] = currentPageLink.get(i).getTitle();
			linkKinds[i] = currentPageLink.get(i).getKind();
			linkUrls[i] = currentPageLink.get(i).getUrl();
			linkPages[i] = currentPageLink.get(i).getPage();
		}

		Intent intent = new Intent(this.getApplicationContext(),
				LinkListActivity.class);

		intent.putExtra("page_no", this.mState.getCurrentPageNo());

		intent.putExtra("book_url", this.mState.mBookUrl);
		intent.putExtra("book_id", this.mState.mBookId);
		intent.putExtra("author_string", this.mState.mAuthorString);
		intent.putExtra("book_csid", this.mState.mBookCsid);
		// ★GA Google Analytics
		intent.putExtra("ga_id", this.mState.mBook.getGAID());
		intent.putExtra("is_download_completed", mIsAllDownloadCompleted);
		intent.putExtra("is_download_mode", this.mState.mIsDownloadMode);
		// user storage path
		intent.putExtra("book_path", this.mState.mStorage.getCacheDir());
		intent.putExtra("is_drm", this.mState.mIsDrm);
		intent.putExtra("hl", this.mState.mBook.getHL());
		intent.putExtra("is_config_view",  this.mState.mIsConfigView);
		intent.putExtra("titles", linkTitles);
		intent.putExtra("kinds", linkKinds);
		intent.putExtra("urls", linkUrls);
		intent.putExtra("pages", linkPages);
		intent.putExtra("index", this.mState.mPageCount);
		intent.putExtra("is_to_right", this.mState.isToRight());
		intent.putExtra("is_spread", this.mState.mIsSpread);
		intent.putExtra("book_music", this.getBookMusicInfo());
		intent.putExtra("page_music", this.getPageMusicInfo());
		intent.putExtra("logdestination", mState.getLogDestination());
		this.startActivityForResult(intent, 0);
	}

	/*
	 * ヘルプ画面に遷移する
	 */
	protected void pageHelp() {
		Intent intent = new Intent(getApplicationContext(),
				ManualActivity.class);

		this.startActivityForResult(intent, 0);
	}



	/*
	 * 本棚へ遷移する
	 */
	protected void transitionToBookShelf() {
		// Same exit steps as onBackPressed.
		BgmUtil.stopService(context);
		mState.mIsBackKeyPushed = true;

		TextSearchActivity.matchTexts = new ArrayList<Text>();
		TextSearchActivity.searchWordText = "";
        this.stopDownloadTasks();
		// Viewerアクティビティを終了
		this.finish();

	}

	/**
	 * Reads the page's downloaded-video flag from the PageModel store and closes it before
	 * returning.
	 */
	public boolean isDownloadVideo(int pageNo) {
		PageModel pageModel = PageModel.getInstance(this);
		Page page = pageModel.getPage(mState.mBookId, pageNo);
		pageModel.close();
		return page.isDownloadVideo();
	}

	/**
	 * The message depends on whether the network is connected.
	 */
	public void showVideoDownloadingNowDialog(){
		String message;

		if(NetworkUtil.isConnected(getApplicationContext())){
			message = AppInfo.getString("viewer_alert_video_downloading_now");
		}else{
			message = AppInfo.getString("viewer_alert_network_unconnected_download_message");
		}

		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(AppInfo.getString("util_ok"),
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}

	public void showNotSDCardDialog() {
		new AlertDialog.Builder(this)
		.setMessage(AppInfo.getString("viewer_alert_not_sdcard"))
				.setPositiveButton(AppInfo.getString("util_ok"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
	}

	public void showDownloadingNowContentsNotUseDialog() {
		new AlertDialog.Builder(this)
		.setMessage(
				AppInfo.getString("util_viewer_alert_download_now_contents_not_use_message"))
				.setPositiveButton(AppInfo.getString("util_ok"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
	}

	public void showVideoNotFoundDialog() {
		new AlertDialog.Builder(this)
		.setMessage(AppInfo.getString("viewer_alert_video_download_file_not_found"))
				.setPositiveButton(AppInfo.getString("util_ok"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
	}

	/**
	 * Pressing OK finishes the viewer.
	 */
	protected void showFileNotFoundDialog() {
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    	alertDialogBuilder.setTitle(AppInfo.getString("util_book_request_fail_dialog_title"));
    	alertDialogBuilder.setMessage(AppInfo.getString("util_book_request_fail_dialog_message"));
    	alertDialogBuilder.setPositiveButton(AppInfo.getString("util_ok"),
                                             new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int id) {
    			finish();
    		}
    	});
    	alertDialogBuilder.setCancelable(true);

    	AlertDialog alertDialog = alertDialogBuilder.create();
    	alertDialog.show();
    }

	/**
	 * The video notice lists each page with a movie when there are fewer than 5, so pages 3 and 7
	 * give head, middle(3), point, middle(7), tail with the trailing point removed; 5 or more uses
	 * one count message. It is shown only when at least one video exists, so the trim always has a
	 * point to remove.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		String message = "";
		Dialog dialog = super.onCreateDialog(id);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		switch (id) {
		case VIDEO_DOWNLOAD_EXISTIS_DIALOG:
			int videoCount = this.getVideoCount();
			if(5 > videoCount) {
				String downloadPageNums = "";
				for(int i=0; i<this.pages.size(); i++) {

					if(this.pages.get(i).getMovie() != null) {
						downloadPageNums += String.format(AppInfo.getString("viewer_alert_video_download_wait_message_middle"), this.pages.get(i).getPageNo());
						downloadPageNums += this.getText(AppInfo.getStringIdentifier("viewer_alert_video_download_wait_message_point")).toString();
					}
				}
				downloadPageNums = downloadPageNums.substring(0, downloadPageNums.length() - this.getText(AppInfo.getStringIdentifier("viewer_alert_video_download_wait_message_point")).toString().length());
				message = AppInfo.getString("viewer_alert_video_download_wait_message_head") + downloadPageNums + AppInfo.getString("viewer_alert_video_download_wait_message");
			} else {
				message = String.format(AppInfo.getString("viewer_alert_video_download_wait_message_over"), this.getVideoCount());
			}
			super.onCreateDialog(id);
			dialogBuilder.setMessage(message);
			dialogBuilder.setPositiveButton(AppInfo.getString("util_ok"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dialog = dialogBuilder.create();
			break;
		case VIDEO_DOWNLOAD_PATH_NOT_EXISTIS_DIALOG:
			super.onCreateDialog(id);
			dialogBuilder.setMessage(
					this.getText(AppInfo.getStringIdentifier("viewer_alert_video_download_path_not_existis_message")).toString());
			dialogBuilder.setPositiveButton(AppInfo.getString("util_ok"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dialog = dialogBuilder.create();
			break;
		default:
			break;
		}
		return dialog;
	}

    /**
     * Counts pages whose movie is non-null; an empty movie name still counts here.
     */
    private int getVideoCount() {
		int videoCount = 0;
		if(this.pages != null && this.pages.size() > 0) {
			for(int i=0; i<this.pages.size(); i++) {
				if(this.pages.get(i).getMovie() != null) {
					videoCount++;
				}
			}
		}
		return videoCount;
	}

	/**
	 * The mark drops from three heights above over 750 ms, then fades over 250 ms starting 1000 ms
	 * into the set, and offset delays the whole set, such as 400 ms. At the end movies are shown
	 * again and the mark hidden.
	 */
	public void showBookmark(int offset) {
		TranslateAnimation translate1;
		AlphaAnimation alpha;
		AnimationSet animationSet = new AnimationSet(true);
		ImageView bookmarkImageView = (ImageView) this.findViewById(AppInfo.getIdIdentifier("BookmarkImage"));
		//ブックマーク追加アニメーション（上から下に）
		translate1 = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,TranslateAnimation.RELATIVE_TO_SELF, 0.0f,TranslateAnimation.RELATIVE_TO_SELF, -3.0f,TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		translate1.setDuration(750);

		//ブックマーク削除アニメーション
		alpha = new AlphaAnimation(1.0f,0.0f);
		alpha.setDuration(250);
		alpha.setStartOffset(1000);


		//アニメーションセットに前のアニメーションを登録する
		animationSet.addAnimation(translate1);
		animationSet.addAnimation(alpha);

		// アニメーションの終了を検知するリスナー
		animationSet.setAnimationListener(
				new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						// NA
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
						// NA
					}
					@Override
					public void onAnimationEnd(Animation animation) {

						mMovieAreasView.showPageMovies(mState.getCurrentPageNo());
						mMovieAreasView.displayMovie(mState.getCurrentPageNo());
						ImageView bookmarkImageView = (ImageView) findViewById(AppInfo.getIdIdentifier("BookmarkImage"));
						bookmarkImageView.setVisibility(View.INVISIBLE);
					}
				}
		);

		animationSet.setStartOffset(offset);
		bookmarkImageView.setAnimation(animationSet);
		bookmarkImageView.setVisibility(View.VISIBLE);
		bookmarkImageView.startAnimation(animationSet);

	}

	public View CustomConfigDialogView(Context c) {
		View view = null;
		LayoutInflater inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(AppInfo.getLayoutIdentifier("dialog_view"),
				null);
		return view;
	}

	public String getPageMusicPath() {
		return this.mPageMusicPath;
	}

	public int getPageMusicPos() {
		return this.mPageMusicPos;
	}

	public String getBookMusicPath() {
		return this.mBookMusicPath;
	}

	public int getBookMusicPos() {
		return this.mBookMusicPos;
	}

	// 最後から読む
	public boolean saveCurPageNo() {
		// Stores the current page number as page_no in the bookstate preferences and returns the
		// commit result.
		bookStatePreferences=getSharedPreferences("bookstate", 0);
		SharedPreferences.Editor editor=bookStatePreferences.edit();
		editor.putInt("page_no", mState.getCurrentPageNo());
		boolean isSucess=editor.commit();
		return isSucess;
	}
	/**
	 * True when the shared media is in state 2 with type 3 or 4.
	 */
	public boolean isPagelinkOrLinkMusicPlaying(){
		return this.application.getMediaState().getState() == 2
				&& (this.application.getMediaState().getMediaType() == 4 || this.application
				.getMediaState().getMediaType() == 3);

	}
	/**
	 * Book music info of type 1 at position 0, or null when the path is blank.
	 */
	public BgmInfo getBookMusicInfo(){

		BgmInfo info;
		String bookMusicUrl = this.mState.getBookMusicPath();
		if(StringUtil.isBlank(bookMusicUrl)){
			info = null;
		}else{
			info = new BgmInfo();
			info.setBookId(this.mState.mBookId);
			info.setCurrentPosition(0);
			info.setPath(bookMusicUrl);
			info.setType(1);
		}

		return info;
	}
	/**
	 * Page music info of type 2 for the current page, or null when the path is blank.
	 */
	public BgmInfo getPageMusicInfo(){
		BgmInfo info;
		String pageMusicUrl = this.mState.getPageMusicPath(-1);
		if(StringUtil.isBlank(pageMusicUrl)){
			info = null;
		}else{
			info = new BgmInfo();
			info.setBookId(this.mState.mBookId);
			info.setCurrentPosition(0);
			info.setPageNo(this.mState.getCurrentPageNo());
			info.setPath(pageMusicUrl);
			info.setType(2);
		}
		return info;
	}
	public void stopMovie(){
		if(this.mMovieAreasView != null){
			this.mMovieAreasView.stop();
		}
	}

	/**
	 * Loads the page animation and, when it ends, shows the movies of nextPageNo.
	 */
	protected Animation getStartAnimation(Context context, int id, final int nextPageNo)
	{
		// ページめくりアニメーションをセットする
		Animation animation = AnimationUtils.loadAnimation(context, id);
	    animation.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) {}
				// アニメーション終了後に動画を表示させる
				@Override public void onAnimationEnd(Animation animation) {
						mMovieAreasView.displayMovie(nextPageNo);
				}
				@Override public void onAnimationRepeat(Animation animation) {}
	    });
	    
		return animation;
	}

	/**
	 * Turns toward course 1: refused at the end, target clamped to the page count, turn
	 * bookkeeping done, index set to target minus 1, image cleared and page shown. Returns false
	 * when refused.
	 */
	public Boolean turnPageCourseLeft()
	{
		// 次ページ方向の可否判定及び処理
		if (!isTurnable(1)) return false;
		
		// 次ページの取得
		int nextPageNo = this.getNextPageNo(1);

		// ページ数を超していないかチェックする
		// 最後のページを超えていれば、最後のページを表示する
		if (nextPageNo > mState.mPageCount) {
			nextPageNo = mState.mPageCount;
		}
		
		// 画像表示など
		this.turnPage(nextPageNo, 1);
		
		// mPageIndex
		mState.mDisplayId = nextPageNo - 1;
		
		// 画像のクリア
		mCurrentPageView.setImageDrawable(null);
		// 画面表示の再設定
		setPage(mState.getCurrentPageNo());
		
		return true;
	}
	
	/**
	 * Course 0 counterpart of turnPageCourseLeft; a target below 1 becomes 1.
	 */
	public Boolean turnPageCourseRight()
	{
		// 次ページの取得、ページ数チェック
		int nextPageNo = this.getNextPageNo(0);

		// 次ページ方向の可否判定及び処理
		if (!isTurnable(0)) return false;
		
		// 最初のページより前であれば、最初のページを表示する
		if (nextPageNo < 1) {
			nextPageNo = 1;
		}
		
		// 画像表示など
		this.turnPage(nextPageNo, 0);
		
		// mPageIndex
		mState.mDisplayId = nextPageNo - 1;
		
		// 画像のクリア
		mCurrentPageView.setImageDrawable(null);
		// 画面表示の再設定
		setPage(mState.getCurrentPageNo());
		return true;
	}

	public void openMusicBar(){
		if(this.mMusicBar != null){
			this.mMusicBar.open();
		}
	}

	public void closeMusicBar(){
		if(this.mMusicBar != null){
			this.mMusicBar.close();
		}

	}

	/**
	 * BgmUtil receives both book and page music info, either possibly null, and chooses what to
	 * play.
	 */
	public void playBookOrPageMusic(){
		BgmInfo pageInfo = getPageMusicInfo();
		BgmInfo bookInfo = this.getBookMusicInfo();
		BgmUtil.playBookOrPageMusic(context,bookInfo,pageInfo);

	}

	/**
	 * Parses pagelink.xml and caches only a non-empty result under the book id.
	 */
	public ArrayList<PageLink> paserPageLinkFile() {
		String pageLinkFileurl = this.mState.mBookUrl + "pagelink.xml" + this.mState.mAuthorString;
		PageLinkXMLParser pageLinkXMLParser = new PageLinkXMLParser(pageLinkFileurl);
		String pagelinkFilePath = StorageUtil.getCachePath(this.mState.mBookId,
				this.mState.mBookCsid, "pagelink.xml", this);
		ArrayList<PageLink> pagelinks =  pageLinkXMLParser.parse(pagelinkFilePath, this.mState.mKey, this.mState.mIsDrm);
		if(pagelinks != null && pagelinks.size() > 0) {
			this.application.getPageLinkListMap().put(this.mState.mBookId, pagelinks);
		}
		return pagelinks;
	}

    /**
     * Parses link.xml and caches only a non-empty result, which isLinkExists and transitionToLink
     * read.
     */
    private ArrayList<Link> paserLinkFile() {
        String fileUri = this.mState.mBookUrl + "link.xml" + this.mState.mAuthorString;
        LinkXMLParser linkXMLParser = new LinkXMLParser(fileUri);
        String linkFilePath = StorageUtil.getCachePath(mState.mBookId, mState.mBookCsid, "link.xml", this);
        ArrayList<Link> links = linkXMLParser.parse(linkFilePath, mState.mKey, mState.mIsDrm);
        if (links != null && links.size() > 0) {
            this.application.getLinkListMap().put(this.mState.mBookId, links);
        }
        return links;
    }

	/**
	 * Recycles and nulls each pen bitmap, so later tile painting skips pen overlays until they are
	 * reloaded.
	 */
	protected void cleanPaintBitmap() {
		if (this.mCurrentPenBitmap != null) {
			this.mCurrentPenBitmap.recycle();
			this.mCurrentPenBitmap = null;
		}

		if (this.mLeftPenBitmap != null) {
			this.mLeftPenBitmap.recycle();
			this.mLeftPenBitmap = null;
		}

		if (this.mRightPenBitmap != null) {
			this.mRightPenBitmap.recycle();
			this.mRightPenBitmap = null;
		}
	}

	/**
	 * Full teardown: each manager's tasks deleted, then the manager destroyed, movies hidden,
	 * layout bitmaps released, and page and pen bitmaps freed. onDestroy calls it only when the
	 * download service hash allows.
	 */
	public void cleanAll() {
		mState.mPageBitmapDownloadManager.deleteTasks();
		mState.mPageBitmapDownloadManager.destroy();

		mState.mDetailPageBitmapDownloadManager.deleteTasks();
		mState.mDetailPageBitmapDownloadManager.destroy();

		mState.mHDPageBitmapDownloadManager.deleteTasks();
		mState.mHDPageBitmapDownloadManager.destroy();

		mState.mBGMDownloadManager.deleteTasks();
		mState.mBGMDownloadManager.destroy();

		mState.mVideoThumDownloadManager.deleteTasks();
		mState.mVideoThumDownloadManager.destroy();

		mState.mVideoDownloadManager.deleteTasks();
		mState.mVideoDownloadManager.destroy();

		mState.mPageMusicDownloadManager.deleteTasks();
		mState.mPageMusicDownloadManager.destroy();

		if (this.mMovieAreasView != null) {
			this.mMovieAreasView.hidePageMovie();
		}

		// Viewのすべての画像をクリンヂャップ
		ViewUtil.cleanupView(this.findViewById(AppInfo.getIdIdentifier("layout_main")));

		// 現在のページのBitmapを削除
		if (this.mCurrentPageView != null) {
			this.mCurrentPageView.setImageDrawable(null);
		}

		// 前のページのBitmapを削除
		if (this.mPreviousPageView != null) {
			this.mPreviousPageView.setImageDrawable(null);
		}

		// Paint Bitmap を削除
		this.cleanPaintBitmap();
	}

	/**
	 * Default scale and offsets come from ViewerUtil using book size, display, orientation and
	 * spread mode.
	 */
	public final float getDefaultPostScale(int pageSize) {
		return ViewerUtil.getDefaultPostScale(this.mState.getBookHi(), this.mState.getBookWi(), pageSize,
				this.mState.mDisplayInfo, this.mState.getOrientation(), this.mState.mIsSpread);
	}

	public final float getDefaultTransX(int pageSize) {
		return ViewerUtil.getDefaultTransX(this.mState.getBookWi(), getDefaultPostScale(pageSize),
				this.mState.mPageSize, this.mState.mDisplayInfo, this.mState.getOrientation());
	}

	public final float getDefaultTransY(int pageSize) {
		return ViewerUtil.getDefaultTransY(this.mState.getBookHi(), getDefaultPostScale(pageSize), this.mState.mPageSize,
				this.mState.mDisplayInfo, this.mState.getOrientation());
	}

	/**
	 * Switches to detail tiles. The flags make only detail results acceptable, both managers drop
	 * pending tiles because a second request can come before the first finishes, pen images are
	 * reloaded for the page or spread, then single-page or spread tiles are requested.
	 */
	protected void getDetailBitmap(int pageNo) {
		this.mState.mHasGetDetailBitmap = true;
		this.mState.mHasGetHDBitmap = false;

		// 最初の画像の読み込みが終わっていないのにリクエストが来る場合があるので
		// ここで最初のリクエストをキャンセルしておく
		this.mState.mDetailPageBitmapDownloadManager.deleteTasks();
		this.mState.mHDPageBitmapDownloadManager.deleteTasks();

		this.cleanPaintBitmap();

		System.gc();

		// ペン画像をセット
		if (this.mState.isPortrait()
				|| (this.mState.isLandscape() && !this.mState.mIsSpread)) {
			this.mCurrentPenBitmap = this.mState.getPenImage(pageNo);

		} else {
			mLeftPenBitmap = getSpreadLeftPenBitmap(pageNo, 8);
			mRightPenBitmap = getSpreadRightPenBitmap(pageNo, 16);
		}

		if (this.mState.isPortrait() || !this.mState.mIsSpread) {
			this.getDetailBitmap(pageNo, 1);
		} else {
			// 横向きで見開きの場合
			if (this.mState.isLandscape()) {
				getSpreadDetailPageBitmap(pageNo);
			}
		}
	}

	/**
	 * HD counterpart: the flags make only HD results acceptable, then the same cancel, pen reload
	 * and request steps run.
	 */
	protected void getHDBitmap(int pageNo) {
		this.mState.mHasGetHDBitmap = true;
		this.mState.mHasGetDetailBitmap = false;

		// 最初の画像の読み込みが終わっていないのにリクエストが来る場合があるので
		// ここで最初のリクエストをキャンセルしておく
		this.mState.mDetailPageBitmapDownloadManager.deleteTasks();
		this.mState.mHDPageBitmapDownloadManager.deleteTasks();

		this.cleanPaintBitmap();

		System.gc();

		// ペン画像をセット
		if (this.mState.isPortrait()
				|| (this.mState.isLandscape() && !this.mState.mIsSpread)) {
			this.mCurrentPenBitmap = this.mState.getPenImage(pageNo);

		} else {
			mLeftPenBitmap = getSpreadLeftPenBitmap(pageNo, 8);
			mRightPenBitmap = getSpreadRightPenBitmap(pageNo, 16);
		}

		if (this.mState.isPortrait() || !this.mState.mIsSpread) {
			this.getHDBitmap(pageNo, 1);
		} else {
			// 横向きで見開きの場合
			if (this.mState.isLandscape()) {
				getSpreadHDPageBitmap(pageNo);
			}
		}
	}

	/**
	 * Each call recreates the listener from the intent; with no listener nothing is saved.
	 */
	@Override
	public void saveDownloadFileTotalCount(String bookId, int bookCsid, int fileTotalCount) {
		createDownloadProcessListener(getIntent());
		if (mDownloadProcessListener != null) {
			mDownloadProcessListener.setContext(BaseViewerActivity.this);
			mDownloadProcessListener.saveDownloadFileTotalCount(bookId, bookCsid, fileTotalCount);
		}
	}

	@Override
	public void saveDownloadFileCount(String bookId, int bookCsid, int downloadFileCount) {
		createDownloadProcessListener(getIntent());
		if (mDownloadProcessListener != null) {
			mDownloadProcessListener.setContext(BaseViewerActivity.this);
			mDownloadProcessListener.saveDownloadFileCount(bookId, bookCsid, downloadFileCount);
		}
	}

	@Override
	public int getDownloadFileCount(String bookId, int bookCsid) {
		// Returns 0 when no listener can be made.
		createDownloadProcessListener(this.getIntent());
		int downloadFileCount = 0;
		if (mDownloadProcessListener != null) {
			mDownloadProcessListener.setContext(BaseViewerActivity.this);
			downloadFileCount = mDownloadProcessListener.getDownloadFileCount(bookId, bookCsid);
		}
		return downloadFileCount;
	}

	/**
	 * Instantiates the named class through its no-arg constructor; reflection errors are printed
	 * and the previous listener, possibly null, is kept.
	 */
	private void createDownloadProcessListener(Intent intent) {
		try {
			if (intent != null && intent.getStringExtra("download_process_listener") != null) {
				Class<?> c = Class.forName(intent.getStringExtra("download_process_listener"));
				mDownloadProcessListener = (DownloadProcessListener) c.newInstance();
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Searches every page's text for searchWord into the static match list. Each page's paragraphs
	 * are joined and every occurrence is credited to the first paragraph whose cumulative end
	 * reaches the match end: paragraphs ab and cd (ends 2 and 4) with bc match at 1, ending at 3,
	 * so cd is credited.
	 */
	private void doSearch() {

		String uri = "";
		TextXMLParser textParser = null;

		/**
		 * 全ページのテキストからキーワード検索を行う。
		 */

		TextSearchActivity.matchTexts.clear();

		String textFilePath;

		ArrayList<Text> texts;
		TreeMap<Integer, Text> resultTexts;

		TextSearchActivity.choiceText = -1;

		for (int pageNo = 1; pageNo <= mState.mPageCount; pageNo++) {

			resultTexts = new TreeMap<Integer, Text>();

			textFilePath = this.mState.mStorage.getCacheTextPath(pageNo);

			uri = mState.mBookUrl + "text/" + pageNo + ".xml"
					+ mState.mAuthorString;

			// A missing text file is saved to cache first; a failure is printed and the page is
			// still parsed.
			try {
				if (!FileCache.isExists(textFilePath))
                    FileCache.saveXMLFile(textFilePath, uri,
                            mState.mKey, mState.mIsDrm); // XMLを保存パス
			} catch (Exception e1) {
				e1.printStackTrace();
			}


			textParser = new TextXMLParser(uri); // textParserを初期化

			// text.xmlを読み込み、ArrayList<Text>を取得
			texts = textParser.parse(textFilePath,
                    mState.mKey, mState.mIsDrm);


			if (texts != null) {

				StringBuilder strBuilder = new StringBuilder();
				ArrayList<Integer> endIndexList = new ArrayList<Integer>();
				for (int i = 0; i < texts.size(); i++) {
					strBuilder.append(texts.get(i).getText());
					endIndexList.add(strBuilder.length());// 各段落の終わりのインデックス
				}

				// 文章の中に、テキスト検索のキーワードが存在しているなら、
				for (int i = 0; i <= strBuilder.toString().length()
						- searchWord.length(); i++) {

					// 対象文書からその部位の文書を取得
					if (strBuilder.toString().substring(i,
							i + searchWord.length()).equals(searchWord)) {

						// Stops at the first paragraph whose end index is at least the match end.
						for (int j = 0; j < endIndexList.size(); j++) {
							if (i + searchWord.length() <= endIndexList.get(j)) {
								if (!resultTexts.containsKey(j)) {
									// A paragraph is added once and tagged with its page number.
									texts.get(j).setPageNum(pageNo);
									resultTexts.put(j, texts.get(j));
								}
								break;
							}
						}
					}
				}

				// The TreeMap is keyed by paragraph index, so matches are appended in paragraph
				// order.
				Set<?> set = resultTexts.entrySet();
				Iterator<?> i = set.iterator();

				while (i.hasNext()) {
					Map.Entry me = (Map.Entry) i.next();
					TextSearchActivity.matchTexts.add((Text) me.getValue());
				}
			}
		}
	}

	/**
	 * ブラウザ以外で開くファイル（文書・動画・音声）かどうかを判定する
	 *
	 * @param mLinkFilePath
	 * @return
	 */
	public Boolean isNotBrowser(String mLinkFilePath) {
		// True for the listed document, video and audio extensions, compared case-insensitively;
		// any other name gives false.
		if (mLinkFilePath.toLowerCase().endsWith(".pdf")
				|| mLinkFilePath.toLowerCase().endsWith(".doc")
				|| mLinkFilePath.toLowerCase().endsWith(".docx")
				|| mLinkFilePath.toLowerCase().endsWith(".xls")
				|| mLinkFilePath.toLowerCase().endsWith(".xlsx")
				|| mLinkFilePath.toLowerCase().endsWith(".ppt")
				|| mLinkFilePath.toLowerCase().endsWith(".pptx")
				|| mLinkFilePath.toLowerCase().endsWith(".mp4")
				|| mLinkFilePath.toLowerCase().endsWith(".m4v")
				|| mLinkFilePath.toLowerCase().endsWith(".3gp")
				|| mLinkFilePath.toLowerCase().endsWith(".3g2")
				|| mLinkFilePath.toLowerCase().endsWith(".m4a")
				|| mLinkFilePath.toLowerCase().endsWith(".mov")
				|| mLinkFilePath.toLowerCase().endsWith(".3gpp")) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * ダウンロードモードでない場合、表紙とXML以外のキャッシュファイルを削除する
	 */
	public Boolean deleteAllFilesExceptCoverAndXml() {
		// Only streaming mode deletes the book's cache files; returns true after deletion, false
		// in download mode or on an exception.
		try {
			if (!mState.mIsDownloadMode) {
				ViewerUtil.deleteCasheFileOfBookFromBookShelfForNoCache(mState.mStorage,
						mState.mBookId, mState.mBookCsid);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Pen image of the spread's left page, or null when that page does not exist: for isToRight
	 * books the left page must not exceed the count, otherwise it must not be 0.
	 */
	Bitmap getSpreadLeftPenBitmap(int pageNo, int pageType) {
		Bitmap bit = null;
		if ((this.mState.isToRight() || this.mState.getSpreadLeftPageNo(pageNo) != 0)
				&& (!this.mState.isToRight() || this.mState.getSpreadLeftPageNo(pageNo) <= mState.mPageCount)) {
			int leftPageNo = this.mState.getSpreadLeftPageNo(pageNo);
			bit = this.mState.getPenImage(leftPageNo);
		}

		return bit;
	}

	/**
	 * Pen image of the spread's right page, or null: for isToRight books the right page must not
	 * be 0, otherwise it must not exceed the count.
	 */
	Bitmap getSpreadRightPenBitmap(int pageNo, int pageType) {
		Bitmap bit = null;

		if ((!this.mState.isToRight() || this.mState.getSpreadRightPageNo(pageNo) != 0)
				&& (this.mState.isToRight() || this.mState.getSpreadRightPageNo(pageNo) <= mState.mPageCount)) {
			int rightPageNo = this.mState.getSpreadRightPageNo(pageNo);
			bit = this.mState.getPenImage(rightPageNo);
		}

		return bit;
	}

	/**
	 * Saves the spread setting for one book.
	 */
	public interface ViewConfigListener {
		void setViewSpreadConfig(String bookId, int bookCsid, boolean isSpread);
	}

	/**
	 * Persists whole-book download progress; the implementing class is named in the launch intent
	 * and made by reflection.
	 */
	public interface DownloadProcessListener {
		int getDownloadFileCount(String bookId, int bookCsid);

		void onDownloadCompleted(String bookId, int bookCsid);

		void saveDownloadFileCount(String bookId, int bookCsid, int count);

		void saveDownloadFileTotalCount(String bookId, int bookCsid, int count);

		void setContext(Context context);
	}


	//詳細ビットマップの処理・表示
	@Override
	public void detailBitmapDownloaded(Bitmap detailPageBit, int pageNo, int position, int viewType) 
	{
		// Paints one position-based detail tile into the bitmap on screen, after the updatability
		// check. With an HD book, positions are scaled by display width over three times the SD
		// book width.
		if (detailPageBit == null) {
			return;
		}
		
		if (!this.isDetailPageBitmapUpdatable(detailPageBit)) {
			detailPageBit.recycle();
			return;
		}
		
		// With display width times page size 900 and SD book width 600, the rate is 900 / 1800 =
		// 0.5, halving tile positions and sizes.
		float imageSizeRate = 1f; 
		if (mState.isHasHDBook()) {
			//カレントの倍率とHDbookの倍率の割合を出す
			imageSizeRate = (mState.getBookWf() * mState.mPageSize) / (mState.mBook.getW() * 3.0F);
		}

		// Type 1 accepts only the current single page, never in landscape spread mode.
		if (viewType == 1) {
			if (pageNo != mState.getCurrentPageNo() || (mState.isLandscape() && mState.mIsSpread)) {
				detailPageBit.recycle();
				return;
			}

			if (mCurrentPageView.getDrawable() == null) {
				detailPageBit.recycle();
				return;
			}
			
			Bitmap _bit = ((BitmapDrawable)mCurrentPageView.getDrawable()).getBitmap();
			if (_bit == null) {
				detailPageBit.recycle();
				return;
			}
			
			//div分割での位置が入っている。
			int baseW = mState.getBookDivWi();
			int baseH = mState.getBookDivHi();
			
			int imageW = detailPageBit.getWidth();
			int imageH = detailPageBit.getHeight();
			
			Rect srcRect = new Rect(0,0,imageW,imageH);
			
			// Canvas needs a mutable bitmap, so an immutable one is replaced by a mutable RGB_565
			// copy.
			if (!_bit.isMutable()) {
				_bit = ((BitmapDrawable)mCurrentPageView.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true);
			}
			   
			// キャンパスを取得
			Canvas canvas = new Canvas(_bit);
			
			//位置情報って1ベースだから0ベースに変換するための処理
			int stX = ((position-1)/mState.mSDDivPerPageArray[1]) * baseW;
			// Position p is 1-based: column (p-1)/yCount, row (p-1)%yCount. With 3 y tiles, p = 5
			// gives column 1 and row 1, one tile width and height in.
			int stY = ((position-1)%mState.mSDDivPerPageArray[1]) * baseH;
			
			int enX = imageW+stX;
			int enY = imageH+stY;
			
			Rect dstRect = new Rect((int)(stX*imageSizeRate),(int)(stY*imageSizeRate),(int)(enX*imageSizeRate),(int)(enY*imageSizeRate));
			
			canvas.drawBitmap(detailPageBit, srcRect, dstRect, null);

			// The pen layer is cropped to match: penSizeRate is displayed width over pen width,
			// and dividing the destination by it gives pen pixels, so rate 2 maps 0..300 to pen
			// 0..150.
			if (mCurrentPenBitmap != null) {
				float penSizeRate = 1f;
				if (mState.isHasHDBook()) {
					penSizeRate = (mState.getBookWf() * mState.mPageSize) / mCurrentPenBitmap.getWidth();
				}
				else {
					penSizeRate = (mState.mBook.getW() * 3.0F) / mCurrentPenBitmap.getWidth();
				}
				
				int penStX = (int) ((stX*imageSizeRate) / penSizeRate);
				int penStY = (int) ((stY*imageSizeRate) / penSizeRate);
				int penEndX = (int)((enX*imageSizeRate) / penSizeRate);
				int PendEndY = (int)((enY*imageSizeRate) / penSizeRate);
				Rect penSrcRect = new Rect(penStX,penStY,penEndX,PendEndY);
				canvas.drawBitmap(mCurrentPenBitmap, penSrcRect, dstRect, null);
			}
			
			// The tile is recycled, and the view is cleared and given the composite so it redraws.
			detailPageBit.recycle();
			
			// 画像を表示  
			mCurrentPageView.setImageDrawable(null);
			mCurrentPageView.setImageBitmap(_bit);
			
			mCurrentPageView.invalidate();
		}
		else if (viewType == 8) {
			// Type 8 accepts only the left spread page in landscape, and not past the last page.
			if (pageNo != mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
				detailPageBit.recycle();
				return;
			}
			//すでに表示されているBitmapにさらに書き足しするので
			//その前にあるかどうかチェックする
			if(pageNo > mState.mPageCount){
				detailPageBit.recycle();
				return;
			}
			if (mCurrentPageView.getDrawable() == null) {
				detailPageBit.recycle();
				return;
			}
			
			Bitmap _bit = ((BitmapDrawable)mCurrentPageView.getDrawable()).getBitmap();
			if (_bit == null) {
				detailPageBit.recycle();
				return;
			}
			
			mCurrentPageView.setImageDrawable(null);
			if (!_bit.isMutable()) {
				_bit = _bit.copy(Bitmap.Config.RGB_565, true);
			}
			   
			// キャンパスを取得
			Canvas canvas = new Canvas(_bit);
	        
	        // 各パラメータを取得する
	        int bookW = mState.getBookDivWi();
	        int bookH = mState.getBookDivHi();
			
			// 合成する対象の画像のサイズを取得する
	        int imageW = detailPageBit.getWidth();
	        int imageH = detailPageBit.getHeight();
	        
	        // 合成する画像を取得する
	        Rect srcRect = new Rect(0,0,imageW,imageH);
			
	        // 書き込む位置を取得する
	        int stX=((position-1)/mState.mSDDivPerPageArray[1]) * bookW;
	        int stY=((position-1)%mState.mSDDivPerPageArray[1]) * bookH;
	        
	        int enX = imageW+stX;
			int enY = imageH+stY;
			
			// 書き込む位置のRectを取得する
			Rect dstRect = new Rect((int)(stX*imageSizeRate),(int)(stY*imageSizeRate),(int)(enX*imageSizeRate),(int)(enY*imageSizeRate));
			
			// キャンパスに書き込む
			canvas.drawBitmap(detailPageBit, srcRect, dstRect, null);

			if (mLeftPenBitmap != null) {
				float penSizeRate = 1f;
				if (mState.isHasHDBook()) {
					penSizeRate = (mState.getBookWf() * mState.mPageSize) / mLeftPenBitmap.getWidth();
				}
				else {
					penSizeRate = (mState.mBook.getW() * 3.0F) / mLeftPenBitmap.getWidth();
				}
				
				int penStX = (int) ((stX*imageSizeRate) / penSizeRate);
				int penStY = (int) ((stY*imageSizeRate) / penSizeRate);
				int penEndX = (int)((enX*imageSizeRate) / penSizeRate);
				int PendEndY = (int)((enY*imageSizeRate) / penSizeRate);
				Rect penSrcRect = new Rect(penStX,penStY,penEndX,PendEndY);
				canvas.drawBitmap(mLeftPenBitmap, penSrcRect, dstRect, null);
			}

			detailPageBit.recycle();

	        // 画像を更新する
			mCurrentPageView.setImageDrawable(null);
			mCurrentPageView.setImageBitmap(_bit);

			mCurrentPageView.invalidate();
		}
		else if (viewType == 16) {
			// Type 16 accepts only the right spread page, painted in the right half.
			if (pageNo != mState.getSpreadRightPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
				detailPageBit.recycle();
				return;
			}
			//すでに表示されているBitmapにさらに書き足しするので
			//その前にあるかどうかチェックする
			if(mState.getSpreadRightPageNo(mState.getCurrentPageNo())==0){
				detailPageBit.recycle();
				return;
			}
			
			if (mCurrentPageView.getDrawable() == null) {
				detailPageBit.recycle();
				return;
			}
			
			Bitmap _bit = ((BitmapDrawable)mCurrentPageView.getDrawable()).getBitmap();
			if(_bit==null){
				detailPageBit.recycle();
				return;
			}
			
			mCurrentPageView.setImageDrawable(null);
			
			// 各パラメータを取得する
	        int bookW = mState.getBookDivWi();
	        int bookH = mState.getBookDivHi();
			
			// 合成する対象の画像のサイズを取得する
	        int imageW = detailPageBit.getWidth();
	        int imageH = detailPageBit.getHeight();
	        
	        // 合成する画像を取得する
	        Rect pageSrcRect = new Rect(0, 0, imageW, imageH);
			
	        if (!_bit.isMutable()) {
				_bit = _bit.copy(Bitmap.Config.RGB_565, true);
			}
	        
	        // キャンパスを取得
			Canvas canvas = new Canvas(_bit);
			
			// The right page starts at half the composite width; tile x is offset by it and the
			// offset is removed again when cropping the pen layer.
			int dstMarginLeft = _bit.getWidth()/2;
			
			// 書き込み位置とRectを作成する
	        int stY = ((position-1)%mState.mSDDivPerPageArray[1]) * bookH;
	        int enY = imageH+stY;

	        int srcStX = ((position-1)/mState.mSDDivPerPageArray[1]) * bookW;
	        int dstStX = dstMarginLeft + (int)(srcStX * imageSizeRate);
	        int dstEnX = dstStX + (int)(imageW*imageSizeRate);
			
			// 書き込む位置のRectを取得する
			Rect dstRect = new Rect(dstStX, (int)(stY*imageSizeRate), dstEnX, (int)(enY*imageSizeRate));
			
			// キャンパスに書き込む
			canvas.drawBitmap(detailPageBit, pageSrcRect, dstRect, null);

			if (mRightPenBitmap != null) {
				float penSizeRate = 1f;
				if (mState.isHasHDBook()) {
					penSizeRate = (mState.getBookWf() * mState.mPageSize) / mRightPenBitmap.getWidth();
				}
				else {
					penSizeRate = (mState.mBook.getW() * 3.0F) / mRightPenBitmap.getWidth();
				}
				
				int penStX = (int) ((dstStX - dstMarginLeft) / penSizeRate);
				int penStY = (int) ((stY*imageSizeRate) / penSizeRate);
				int penEndX = (int)((dstEnX - dstMarginLeft) / penSizeRate);
				int PendEndY = (int)((enY*imageSizeRate) / penSizeRate);
				Rect penSrcRect = new Rect(penStX,penStY,penEndX,PendEndY);
				canvas.drawBitmap(mRightPenBitmap, penSrcRect, dstRect, null);
			}
			
			detailPageBit.recycle();
	        
			// 画像を表示
			mCurrentPageView.setImageDrawable(null);
			mCurrentPageView.setImageBitmap(_bit);
			
			mCurrentPageView.invalidate();
		}
	}
	
	/**
	 * HD position tiles use the HD book's tile size and a fixed 0.5 scale, so a tile at HD offset
	 * 800 is drawn at 400.
	 */
	@Override
	public void hdBitmapDownloaded(Bitmap hdPageBit, int pageNo,
			int position, int viewType) {
		if (hdPageBit == null) {
			return;
		}

		if (!this.isHDPageBitmapUpdatable(hdPageBit)) {
			hdPageBit.recycle();
			return;
		}
		
		float imageSizeRate = 0.5f;  
		
		if (viewType == 1) {
			if (pageNo != mState.getCurrentPageNo() || (mState.isLandscape() && mState.mIsSpread)) {
				hdPageBit.recycle();
				return;
			}

			if (mCurrentPageView.getDrawable() == null) {
				hdPageBit.recycle();
				return;
			}
			
			Bitmap _bit = ((BitmapDrawable)mCurrentPageView.getDrawable()).getBitmap();
			if (_bit == null) {
				hdPageBit.recycle();
				return;
			}
			
			//div分割での位置が入っている。
			float baseW = Float.parseFloat(mState.mHDBook.getDivW());
			float baseH = Float.parseFloat(mState.mHDBook.getDivH());
			
			int imageW = hdPageBit.getWidth();
			int imageH = hdPageBit.getHeight();
			
			Rect srcRect = new Rect(0,0,imageW,imageH);
			
			if (!_bit.isMutable()) {
				_bit = ((BitmapDrawable)mCurrentPageView.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true);
			}
			   
			// キャンパスを取得
			Canvas canvas = new Canvas(_bit);
			
			//位置情報って1ベースだから0ベースに変換するための処理
			float stX = ((position-1)/mState.mHDDivPerPageArray[1]) * baseW;
			float stY = ((position-1)%mState.mHDDivPerPageArray[1]) * baseH;
			
			float enX = imageW+stX;
			float enY = imageH+stY;
			
			Rect dstRect = new Rect((int)(stX*imageSizeRate),(int)(stY*imageSizeRate),(int)(enX*imageSizeRate),(int)(enY*imageSizeRate));
			
			canvas.drawBitmap(hdPageBit, srcRect, dstRect, null);

			if (mCurrentPenBitmap != null) {
				float penSizeRate = 1f;
				// For HD tiles the pen rate always uses the displayed width.
				penSizeRate = (mState.getBookWf() * mState.mPageSize) / mCurrentPenBitmap.getWidth();
				
				int penStX = (int) ((stX*imageSizeRate) / penSizeRate);
				int penStY = (int) ((stY*imageSizeRate) / penSizeRate);
				int penEndX = (int)((enX*imageSizeRate) / penSizeRate);
				int PendEndY = (int)((enY*imageSizeRate) / penSizeRate);
				Rect penSrcRect = new Rect(penStX,penStY,penEndX,PendEndY);
				canvas.drawBitmap(mCurrentPenBitmap, penSrcRect, dstRect, null);
			}
			
			hdPageBit.recycle();
	        
			// 画像を表示  
			mCurrentPageView.setImageDrawable(null);
			mCurrentPageView.setImageBitmap(_bit);
			mCurrentPageView.invalidate();
		}
		else if (viewType == 8) {
			if (pageNo != mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
				hdPageBit.recycle();
				return;
			}
			//すでに表示されているBitmapにさらに書き足しするので
			//その前にあるかどうかチェックする
			if(pageNo > mState.mPageCount){
				hdPageBit.recycle();
				return;
			}
			if (mCurrentPageView.getDrawable() == null) {
				hdPageBit.recycle();
				return;
			}
			
			Bitmap _bit = ((BitmapDrawable)mCurrentPageView.getDrawable()).getBitmap();
			if (_bit == null) {
				hdPageBit.recycle();
				return;
			}
			
			mCurrentPageView.setImageDrawable(null);
			if (!_bit.isMutable()) {
				_bit = _bit.copy(Bitmap.Config.RGB_565, true);
			}
			   
			// キャンパスを取得
			Canvas canvas = new Canvas(_bit);
	        
	        // 各パラメータを取得する
	        float bookW = Float.parseFloat(mState.mHDBook.getDivW());
	        float bookH = Float.parseFloat(mState.mHDBook.getDivH());
			
			// 合成する対象の画像のサイズを取得する
	        int imageW = hdPageBit.getWidth();
	        int imageH = hdPageBit.getHeight();
	        
	        // 合成する画像を取得する
	        Rect srcRect = new Rect(0,0,imageW,imageH);
			
	        // 書き込む位置を取得する
	        float stX=((position-1)/mState.mHDDivPerPageArray[1]) * bookW;
	        float stY=((position-1)%mState.mHDDivPerPageArray[1]) * bookH;
	        
	        float enX = imageW+stX;
			float enY = imageH+stY;
			
			// 書き込む位置のRectを取得する
			Rect dstRect = new Rect((int)(stX*imageSizeRate),(int)(stY*imageSizeRate),(int)(enX*imageSizeRate),(int)(enY*imageSizeRate));
			
			// キャンパスに書き込む
			canvas.drawBitmap(hdPageBit, srcRect, dstRect, null);

			if (mLeftPenBitmap != null) {
				float penSizeRate = 1f;
				penSizeRate = (mState.getBookWf() * mState.mPageSize) / mLeftPenBitmap.getWidth();
				
				int penStX = (int) ((stX*imageSizeRate) / penSizeRate);
				int penStY = (int) ((stY*imageSizeRate) / penSizeRate);
				int penEndX = (int)((enX*imageSizeRate) / penSizeRate);
				int PendEndY = (int)((enY*imageSizeRate) / penSizeRate);
				Rect penSrcRect = new Rect(penStX,penStY,penEndX,PendEndY);
				canvas.drawBitmap(mLeftPenBitmap, penSrcRect, dstRect, null);
			}
			
			hdPageBit.recycle();

	        // 画像を更新する
			mCurrentPageView.setImageDrawable(null);
			mCurrentPageView.setImageBitmap(_bit);
			
			mCurrentPageView.invalidate();
		}
		else if (viewType == 16) {
			if (pageNo != mState.getSpreadRightPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
				hdPageBit.recycle();
				return;
			}
			//すでに表示されているBitmapにさらに書き足しするので
			//その前にあるかどうかチェックする
			if(mState.getSpreadRightPageNo(mState.getCurrentPageNo())==0){
				hdPageBit.recycle();
				return;
			}
			
			if (mCurrentPageView.getDrawable() == null) {
				hdPageBit.recycle();
				return;
			}
			
			Bitmap _bit = ((BitmapDrawable)mCurrentPageView.getDrawable()).getBitmap();
			if(_bit==null){
				hdPageBit.recycle();
				return;
			}
			
			mCurrentPageView.setImageDrawable(null);
			
			// 各パラメータを取得する
	        float bookW = Float.parseFloat(mState.mHDBook.getDivW());
	        float bookH = Float.parseFloat(mState.mHDBook.getDivH());
			
			// 合成する対象の画像のサイズを取得する
	        int imageW = hdPageBit.getWidth();
	        int imageH = hdPageBit.getHeight();
	        
	        // 合成する画像を取得する
	        Rect pageSrcRect = new Rect(0, 0, imageW, imageH);
			
	        if (!_bit.isMutable()) {
				_bit = _bit.copy(Bitmap.Config.RGB_565, true);
			}
	        
	        // キャンパスを取得
			Canvas canvas = new Canvas(_bit);
			
			// Integer half of the composite width; right-half tiles start there.
			float dstMarginLeft = _bit.getWidth()/2;
			
			// 書き込み位置とRectを作成する
	        float stY = ((position-1)%mState.mHDDivPerPageArray[1]) * bookH;
	        float enY = imageH+stY;

	        float dstStX = dstMarginLeft + (((position-1)/mState.mHDDivPerPageArray[1]) * bookW) * imageSizeRate;
	        float dstEnX = dstStX + (imageW*imageSizeRate);
			
			// 書き込む位置のRectを取得する
			Rect dstRect = new Rect((int)dstStX, (int)(stY*imageSizeRate), (int)dstEnX, (int)(enY*imageSizeRate));
			
			// キャンパスに書き込む
			canvas.drawBitmap(hdPageBit, pageSrcRect, dstRect, null);

			if (mRightPenBitmap != null) {
				float penSizeRate = 1f;
				penSizeRate = (mState.getBookWf() * mState.mPageSize) / mRightPenBitmap.getWidth();
				
				int penStX = (int) ((dstStX - dstMarginLeft) / penSizeRate);
				int penStY = (int) ((stY*imageSizeRate) / penSizeRate);
				int penEndX = (int)((dstEnX - dstMarginLeft) / penSizeRate);
				int PendEndY = (int)((enY*imageSizeRate) / penSizeRate);
				Rect penSrcRect = new Rect(penStX,penStY,penEndX,PendEndY);
				canvas.drawBitmap(mRightPenBitmap, penSrcRect, dstRect, null);
			}
			
			hdPageBit.recycle();
	        
			// 画像を表示
			mCurrentPageView.setImageDrawable(null);
			mCurrentPageView.setImageBitmap(_bit);
			
			mCurrentPageView.invalidate();
		}
	}

	/**
	 * Column/row HD tiles are checked for updatability and drawn at scale 0.5 by the painter for
	 * view type 1, 8 or 16.
	 */
	private void displayHDBitmap(Bitmap hdPageBit, int pageNo, int columnNo,
			int rowNo, int viewType) {
		if (hdPageBit == null) {
			return;
		}

		if (!this.isHDPageBitmapUpdatable(hdPageBit)) {
			hdPageBit.recycle();
			return;
		}
		
		float imageSizeRate = 0.5f;
		
		if (viewType == 1) {
			displayCurrentHDBitmap(hdPageBit, pageNo, columnNo, rowNo, imageSizeRate);
		}
		else if (viewType == 8) {
			displayLeftHDBitmap(hdPageBit, pageNo, columnNo, rowNo, imageSizeRate);
		}
		else if (viewType == 16) {
			displayRightHDBitmap(hdPageBit, pageNo, columnNo, rowNo, imageSizeRate);
		}
	}

	/**
	 * Column and row are 1-based: column 2 with HD tile width 512 starts at 512, drawn at 256.
	 */
	private void displayCurrentHDBitmap(Bitmap hdPageBit, int pageNo, int columnNo, int rowNo, float imageSizeRate) {
		if (pageNo != mState.getCurrentPageNo() || (mState.isLandscape() && mState.mIsSpread)) {
			hdPageBit.recycle();
			return;
		}

		if (mCurrentPageView.getDrawable() == null) {
			hdPageBit.recycle();
			return;
		}
		
		Bitmap _bit = ((BitmapDrawable)mCurrentPageView.getDrawable()).getBitmap();
		if (_bit == null) {
			hdPageBit.recycle();
			return;
		}
		
		int imageW = hdPageBit.getWidth();
		int imageH = hdPageBit.getHeight();
		
		Rect srcRect = new Rect(0,0,imageW,imageH);
		
		if (!_bit.isMutable()) {
			_bit = ((BitmapDrawable)mCurrentPageView.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true);
		}
		   
		// キャンパスを取得
		Canvas canvas = new Canvas(_bit);
		
		float baseW = Float.parseFloat(mState.mHDBook.getDivW());
		float baseH = Float.parseFloat(mState.mHDBook.getDivH());
		//位置情報って1ベースだから0ベースに変換するための処理
		float stX = (columnNo-1) * baseW;
		float stY = (rowNo-1) * baseH;
		
		float enX = imageW+stX;
		float enY = imageH+stY;
		
		Rect dstRect = new Rect((int)(stX*imageSizeRate),(int)(stY*imageSizeRate),(int)(enX*imageSizeRate),(int)(enY*imageSizeRate));
		
		canvas.drawBitmap(hdPageBit, srcRect, dstRect, null);
		if (mCurrentPenBitmap != null) {
			float penSizeRate = 1f;
			penSizeRate = (mState.getBookWf() * mState.mPageSize) / mCurrentPenBitmap.getWidth();
			
			int penStX = (int) ((stX*imageSizeRate) / penSizeRate);
			int penStY = (int) ((stY*imageSizeRate) / penSizeRate);
			int penEndX = (int)((enX*imageSizeRate) / penSizeRate);
			int PendEndY = (int)((enY*imageSizeRate) / penSizeRate);
			Rect penSrcRect = new Rect(penStX,penStY,penEndX,PendEndY);
			canvas.drawBitmap(mCurrentPenBitmap, penSrcRect, dstRect, null);
		}
		
		hdPageBit.recycle();
        
		// 画像を表示  
		mCurrentPageView.setImageDrawable(null);
		mCurrentPageView.setImageBitmap(_bit);
		
		mCurrentPageView.invalidate();
	}

	/**
	 * Right-half HD tile: x is half the composite width plus the scaled column offset, and the pen
	 * crop removes that half again.
	 */
	private void displayRightHDBitmap(Bitmap hdPageBit, int pageNo, int columnNo, int rowNo, float imageSizeRate) {
		if (pageNo != mState.getSpreadRightPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
			hdPageBit.recycle();
			return;
		}
		//すでに表示されているBitmapにさらに書き足しするので
		//その前にあるかどうかチェックする
		if(mState.getSpreadRightPageNo(mState.getCurrentPageNo())==0){
			hdPageBit.recycle();
			return;
		}
		
		if (mCurrentPageView.getDrawable() == null) {
			hdPageBit.recycle();
			return;
		}
		
		Bitmap _bit = ((BitmapDrawable)mCurrentPageView.getDrawable()).getBitmap();
		if(_bit==null){
			hdPageBit.recycle();
			return;
		}
		
		mCurrentPageView.setImageDrawable(null);
		
		// 各パラメータを取得する
        int imageW = hdPageBit.getWidth();
        int imageH = hdPageBit.getHeight();
        
        // 合成する画像を取得する
        Rect pageSrcRect = new Rect(0, 0, imageW, imageH);
		
        if (!_bit.isMutable()) {
			_bit = _bit.copy(Bitmap.Config.RGB_565, true);
		}
        
        // キャンパスを取得
		Canvas canvas = new Canvas(_bit);
		
		// 書き込み位置とRectを作成する
		float baseW = Float.parseFloat(mState.mHDBook.getDivW());
		float baseH = Float.parseFloat(mState.mHDBook.getDivH());
		float srcStX =  baseW * (columnNo - 1);
        float stY =  baseH * (rowNo - 1);
        float enY = imageH + stY;
        
		float dstMarginLeft = _bit.getWidth()/2;

        float dstStX = dstMarginLeft + (srcStX * imageSizeRate);
		float dstEnX = dstStX + (imageW * imageSizeRate);
		
		// 書き込む位置のRectを取得する
		Rect dstRect = new Rect((int)dstStX, (int)(stY*imageSizeRate), (int)dstEnX, (int)(enY*imageSizeRate));
		
		// キャンパスに書き込む
		canvas.drawBitmap(hdPageBit, pageSrcRect, dstRect, null);
		if (mRightPenBitmap != null) {
			float penSizeRate = 1f;
			penSizeRate = (mState.getBookWf() * mState.mPageSize) / mRightPenBitmap.getWidth();
			
			int penStX = (int) ((dstStX - dstMarginLeft) / penSizeRate);
			int penStY = (int) ((stY*imageSizeRate) / penSizeRate);
			int penEndX = (int)((dstEnX - dstMarginLeft) / penSizeRate);
			int PendEndY = (int)((enY*imageSizeRate) / penSizeRate);
			Rect penSrcRect = new Rect(penStX,penStY,penEndX,PendEndY);
			canvas.drawBitmap(mRightPenBitmap, penSrcRect, dstRect, null);
		}
		
		hdPageBit.recycle();
        
		// 画像を表示
		mCurrentPageView.setImageDrawable(null);
		mCurrentPageView.setImageBitmap(_bit);

		mCurrentPageView.invalidate();
	}

	/**
	 * Left-half HD tile, drawn from 0 in the spread bitmap with the left pen layer.
	 */
	private void displayLeftHDBitmap(Bitmap hdPageBit, int pageNo, int columnNo, int rowNo, float imageSizeRate) {
		if (pageNo != mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
			hdPageBit.recycle();
			return;
		}
		//すでに表示されているBitmapにさらに書き足しするので
		//その前にあるかどうかチェックする
		if(pageNo > mState.mPageCount){
			hdPageBit.recycle();
			return;
		}
		if (mCurrentPageView.getDrawable() == null) {
			hdPageBit.recycle();
			return;
		}
		
		Bitmap _bit = ((BitmapDrawable)mCurrentPageView.getDrawable()).getBitmap();
		if (_bit == null) {
			hdPageBit.recycle();
			return;
		}
		
		mCurrentPageView.setImageDrawable(null);
		if (!_bit.isMutable()) {
			_bit = _bit.copy(Bitmap.Config.RGB_565, true);
		}
		   
		// キャンパスを取得
		Canvas canvas = new Canvas(_bit);
        
        // 各パラメータを取得する
        int imageW = hdPageBit.getWidth();
        int imageH = hdPageBit.getHeight();
        
        // 合成する画像を取得する
        Rect srcRect = new Rect(0,0,imageW,imageH);
		
        float baseW = Float.parseFloat(mState.mHDBook.getDivW());
		float baseH = Float.parseFloat(mState.mHDBook.getDivH());
		
        // 書き込む位置を取得する
        float stX = baseW * (columnNo - 1);
        float stY = baseH * (rowNo - 1);
        float enX = imageW + stX;
		float enY = imageH + stY;
		
		// 書き込む位置のRectを取得する
		Rect dstRect = new Rect((int)(stX*imageSizeRate),(int)(stY*imageSizeRate),(int)(enX*imageSizeRate),(int)(enY*imageSizeRate));
		
		// キャンパスに書き込む
		canvas.drawBitmap(hdPageBit, srcRect, dstRect, null);
		if (mLeftPenBitmap != null) {
			float penSizeRate = 1f;
			penSizeRate = (mState.getBookWf() * mState.mPageSize) / mLeftPenBitmap.getWidth();
			
			int penStX = (int) ((stX*imageSizeRate) / penSizeRate);
			int penStY = (int) ((stY*imageSizeRate) / penSizeRate);
			int penEndX = (int)((enX*imageSizeRate) / penSizeRate);
			int PendEndY = (int)((enY*imageSizeRate) / penSizeRate);
			Rect penSrcRect = new Rect(penStX,penStY,penEndX,PendEndY);
			canvas.drawBitmap(mLeftPenBitmap, penSrcRect, dstRect, null);
		}
		
		hdPageBit.recycle();

        // 画像を更新する
		mCurrentPageView.setImageDrawable(null);
		mCurrentPageView.setImageBitmap(_bit);

		mCurrentPageView.invalidate();
	}

	/**
	 * Display-size spread bitmap: view type 1 releases pen bitmaps first, the left page is fetched
	 * as type 8 and the right as 16, and the pen drawing is added unless the view type is 2.
	 */
	Bitmap getSpreadPageBitmap(int pageNo, int viewType)
	{
		Bitmap bit;
		if (viewType == 1) {
			cleanPaintBitmap();
		}
		System.gc();
		
		int LeftViewType = 8;
		int RightViewType = 16;
		
		if (viewType == 2) {
			LeftViewType = 8;
			RightViewType = 16;
		}
		
		// 左ページの取得
		Bitmap leftPageBitmap = getSpreadLeftPageBitmap(pageNo, LeftViewType);
		
		// 右ページの取得
		Bitmap rightPageBitmap = getSpreadRightPageBitmap(pageNo, RightViewType);
		
		// 見開き画像に合成する
		boolean addPen = true; 
		if (viewType == 2) addPen = false;
		bit =  this.conflateSpreadLeftAndRightPageBitmap(leftPageBitmap, rightPageBitmap, addPen);
		
		return bit;
	}
	
	/**
	 * Same at the book's standard size through conflateOriginalSpreadLeftAndRightPageBitmap, with
	 * the pen drawing of the given page.
	 */
	Bitmap getSpreadBackgroundPageBitmap(int pageNo, int viewType)
	{
		Bitmap bit;
		if (viewType == 1) {
			cleanPaintBitmap();
		}
		System.gc();
		
		int LeftViewType = 8;
		int RightViewType = 16;
		
		if (viewType == 2) {
			LeftViewType = 8;
			RightViewType = 16;
		}
		
		// 左ページの取得
		Bitmap leftPageBitmap = getSpreadLeftPageBitmap(pageNo, LeftViewType);
		
		// 右ページの取得
		Bitmap rightPageBitmap = getSpreadRightPageBitmap(pageNo, RightViewType);
		
		// 見開き画像に合成する
		boolean addPen = true; 
		if (viewType == 2) addPen = false;
		bit =  this.conflateOriginalSpreadLeftAndRightPageBitmap(leftPageBitmap, rightPageBitmap, pageNo, addPen);
		
		return bit;
	}
	
	//サーバーもしくはSDにあるかの処理
	Bitmap getPageBitmapByPageNo(int pageNo, int viewType)
	{
		// Single page at display size with the page's pen drawing merged by mState; null when no
		// bitmap could be had.
		Bitmap bit;
		
		String uri = mState.mBookUrl + "1/" + pageNo + ".jpg" + mState.mAuthorString;
		
		String cacheFilePath = mState.mStorage.getCachePagePath(pageNo);
		bit = mState.GetPageBitmap(cacheFilePath, uri, pageNo, viewType);
		
		// 生成したbitmapにペンデータを書き込む
		bit = mState.changeBitmapSize(bit, mState.getBookWi() * mState.mPageSize, mState.getBookHi() * mState.mPageSize);
		
		if (bit == null) {
			bit = null;
		}
		else {
			Canvas canvas = new Canvas(bit);
			mState.margePenBitmapToCanvas(canvas, pageNo);
		}
		
		return bit;
	}

	
	/**
	 * Left spread page, or the black drawable when there is none: left page 0 when not isToRight,
	 * or past the count when isToRight.
	 */
	Bitmap getSpreadLeftPageBitmap(int pageNo, int viewType)
	{
		Bitmap bit;
		// 左ページの取得
		if(!mState.isToRight() && mState.getSpreadLeftPageNo(pageNo) == 0) {
			bit = BitmapFactory.decodeResource(this.getResources(), AppInfo.getIdentifier("black", "drawable"), mState.mOpt);
		}
		else if(mState.isToRight() && mState.getSpreadLeftPageNo(pageNo) > mState.mPageCount) {
			bit = BitmapFactory.decodeResource(this.getResources(), AppInfo.getIdentifier("black", "drawable"), mState.mOpt);
		}
		else{
			// 左ページ画像をダウンロード
			// ページ数の補正
			String url = mState.mBookUrl + "1/" + mState.getSpreadLeftPageNo(pageNo) + ".jpg" + mState.mAuthorString;
			
			String cacheFilePath = mState.mStorage.getCachePagePath(mState.getSpreadLeftPageNo(pageNo));
			bit = mState.GetPageBitmap(cacheFilePath, url, mState.getSpreadLeftPageNo(pageNo), viewType);
		}
		return bit;
	}
	
	/**
	 * Right spread page, or the black drawable when there is none: right page 0 when isToRight, or
	 * past the count otherwise.
	 */
	Bitmap getSpreadRightPageBitmap(int pageNo, int viewType)
	{
		Bitmap bit;
		// 右ページの取得
		if(mState.isToRight() && mState.getSpreadRightPageNo(pageNo) == 0) {
			bit = BitmapFactory.decodeResource(this.getResources(), AppInfo.getIdentifier("black", "drawable"), mState.mOpt);
		}
		else if(!mState.isToRight() && mState.getSpreadRightPageNo(pageNo) > mState.mPageCount){
			bit = BitmapFactory.decodeResource(this.getResources(), AppInfo.getIdentifier("black", "drawable"), mState.mOpt);
		}
		else{
			// 右ページ画像をダウンロード
			// ページ数の補正
			String url = mState.mBookUrl + "1/" + mState.getSpreadRightPageNo(pageNo) + ".jpg" + mState.mAuthorString;
			
			String cacheFilePath = mState.mStorage.getCachePagePath(mState.getSpreadRightPageNo(pageNo));
			bit = mState.GetPageBitmap(cacheFilePath, url, mState.getSpreadRightPageNo(pageNo), viewType);
		}
		return bit;
	}

	// HDビットマップのダウンロードが終わった
	@Override
	public void hdBitmapDownloaded(Bitmap result, int pageNo, int columnNo,
			int rowNo, int viewType) {
		
		// The column/row HD callback hands the tile to displayHDBitmap.
		displayHDBitmap(result, pageNo, columnNo, rowNo, viewType);
	}

	/**
	 * Column/row detail callback: checks updatability, computes the same HD-relative scale as the
	 * position form, then passes the tile to the current, left or right painter by view type.
	 */
	@Override
	public void detailBitmapDownloaded(Bitmap detailPageBit, int pageNo,
			int columnNo, int rowNo, int viewType) {
		
		if (detailPageBit == null) {
			return;
		}
		
		if (!this.isDetailPageBitmapUpdatable(detailPageBit)) {
			detailPageBit.recycle();
			return;
		}
		
		float imageSizeRate = 1f; 
		if (mState.isHasHDBook()) {
			//カレントの倍率とHDbookの倍率の割合を出す
			imageSizeRate = (mState.getBookWf() * mState.mPageSize) / (mState.mBook.getW() * 3.0F);
		}

		if (viewType == 1) {
			displayDetailCurrentBitmap(detailPageBit, pageNo, columnNo, rowNo,
					imageSizeRate);
		}
		else if (viewType == 8) {
			displayDetailLeftBitmap(detailPageBit, pageNo, columnNo, rowNo, imageSizeRate);
		}
		else if (viewType == 16) {
			displayDetailRightBitmap(detailPageBit, pageNo, columnNo, rowNo, imageSizeRate);
		}
	}

	/**
	 * Right-half detail tile: x is half the composite width plus the scaled column offset, and the
	 * pen crop is taken back to page coordinates.
	 */
	private void displayDetailRightBitmap(Bitmap detailPageBit, int pageNo, int columnNo, int rowNo, float imageSizeRate) {
		if (pageNo != mState.getSpreadRightPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
			detailPageBit.recycle();
			return;
		}
		//すでに表示されているBitmapにさらに書き足しするので
		//その前にあるかどうかチェックする
		if(mState.getSpreadRightPageNo(mState.getCurrentPageNo())==0){
			detailPageBit.recycle();
			return;
		}
		
		if (mCurrentPageView.getDrawable() == null) {
			detailPageBit.recycle();
			return;
		}
		
		Bitmap _bit = ((BitmapDrawable)mCurrentPageView.getDrawable()).getBitmap();
		if(_bit==null){
			detailPageBit.recycle();
			return;
		}
		
		mCurrentPageView.setImageDrawable(null);
		
		// 各パラメータを取得する
        int imageW = detailPageBit.getWidth();
        int imageH = detailPageBit.getHeight();
        
        // 合成する画像を取得する
        Rect pageSrcRect = new Rect(0, 0, imageW, imageH);
		
        if (!_bit.isMutable()) {
			_bit = _bit.copy(Bitmap.Config.RGB_565, true);
		}
        
        // キャンパスを取得
		Canvas canvas = new Canvas(_bit);
		
		// 書き込み位置とRectを作成する
        float stY = mState.getBookDivHi() * (rowNo - 1);
        float enY = imageH + stY;

        int dstMarginLeft = _bit.getWidth()/2;
        float srcStX = mState.getBookDivWi() * (columnNo - 1);
        int dstStX = dstMarginLeft + (int)(srcStX * imageSizeRate);
		int dstEnX = dstStX + (int)(imageW * imageSizeRate);
		
		// 書き込む位置のRectを取得する
		Rect dstRect = new Rect(dstStX, (int)(stY * imageSizeRate), dstEnX, (int)(enY * imageSizeRate));
		
		// キャンパスに書き込む
		canvas.drawBitmap(detailPageBit, pageSrcRect, dstRect, null);
		if (mRightPenBitmap != null) {
			float penSizeRate = 1f;
			if (mState.isHasHDBook()) {
				penSizeRate = (mState.getBookWf() * mState.mPageSize) / mRightPenBitmap.getWidth();
			}
			else {
				penSizeRate = (mState.mBook.getW() * 3.0F) / mRightPenBitmap.getWidth();
			}
			
			int penStX = (int) ((dstStX - dstMarginLeft) / penSizeRate);
			int penStY = (int) ((stY*imageSizeRate) / penSizeRate);
			int penEndX = (int)((dstEnX - dstMarginLeft) / penSizeRate);
			int PendEndY = (int)((enY*imageSizeRate) / penSizeRate);
			Rect penSrcRect = new Rect(penStX,penStY,penEndX,PendEndY);
			canvas.drawBitmap(mRightPenBitmap, penSrcRect, dstRect, null);
		}
		
		detailPageBit.recycle();
        
		// 画像を表示
		mCurrentPageView.setImageDrawable(null);
		mCurrentPageView.setImageBitmap(_bit);
		
		mCurrentPageView.invalidate();
	}

	/**
	 * Left-half detail tile, placed at column and row times the SD tile size, scaled, with the
	 * left pen layer.
	 */
	private void displayDetailLeftBitmap(Bitmap detailPageBit, int pageNo, int columnNo, int rowNo, float imageSizeRate) {
		if (pageNo != mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
			detailPageBit.recycle();
			return;
		}
		//すでに表示されているBitmapにさらに書き足しするので
		//その前にあるかどうかチェックする
		if(pageNo > mState.mPageCount){
			detailPageBit.recycle();
			return;
		}
		if (mCurrentPageView.getDrawable() == null) {
			detailPageBit.recycle();
			return;
		}
		
		Bitmap _bit = ((BitmapDrawable)mCurrentPageView.getDrawable()).getBitmap();
		if (_bit == null) {
			detailPageBit.recycle();
			return;
		}
		
		mCurrentPageView.setImageDrawable(null);
		if (!_bit.isMutable()) {
			_bit = _bit.copy(Bitmap.Config.RGB_565, true);
		}
		   
		// キャンパスを取得
		Canvas canvas = new Canvas(_bit);
        
        // 各パラメータを取得する
        int imageW = detailPageBit.getWidth();
        int imageH = detailPageBit.getHeight();
        
        // 合成する画像を取得する
        Rect srcRect = new Rect(0,0,imageW,imageH);
		
        // 書き込む位置を取得する
        float stX = mState.getBookDivWi() * (columnNo - 1);
        float stY = mState.getBookDivHi() * (rowNo - 1);
        float enX = imageW + stX;
		float enY = imageH + stY;
		
		// 書き込む位置のRectを取得する
		Rect dstRect = new Rect((int)(stX * imageSizeRate), (int)(stY * imageSizeRate), (int)(enX * imageSizeRate), (int)(enY * imageSizeRate));
		
		// キャンパスに書き込む
		canvas.drawBitmap(detailPageBit, srcRect, dstRect, null);
		
		if (mLeftPenBitmap != null) {
			float penSizeRate = 1f;
			if (mState.isHasHDBook()) {
				penSizeRate = (mState.getBookWf() * mState.mPageSize) / mLeftPenBitmap.getWidth();
			}
			else {
				penSizeRate = (mState.mBook.getW() * 3.0F) / mLeftPenBitmap.getWidth();
			}
			
			int penStX = (int) ((stX*imageSizeRate) / penSizeRate);
			int penStY = (int) ((stY*imageSizeRate) / penSizeRate);
			int penEndX = (int)((enX*imageSizeRate) / penSizeRate);
			int PendEndY = (int)((enY*imageSizeRate) / penSizeRate);
			Rect penSrcRect = new Rect(penStX,penStY,penEndX,PendEndY);
			canvas.drawBitmap(mLeftPenBitmap, penSrcRect, dstRect, null);
		}

		detailPageBit.recycle();

        // 画像を更新する
		mCurrentPageView.setImageDrawable(null);
		mCurrentPageView.setImageBitmap(_bit);

		mCurrentPageView.invalidate();
	}

	/**
	 * Current single-page detail tile at (column-1, row-1) tile offsets, scaled by imageSizeRate,
	 * with the pen layer cropped to the same area.
	 */
	private void displayDetailCurrentBitmap(Bitmap detailPageBit, int pageNo, int columnNo, int rowNo, float imageSizeRate) {
		if (pageNo != mState.getCurrentPageNo() || (mState.isLandscape() && mState.mIsSpread)) {
			detailPageBit.recycle();
			return;
		}

		if (mCurrentPageView.getDrawable() == null) {
			detailPageBit.recycle();
			return;
		}
		
		Bitmap _bit = ((BitmapDrawable)mCurrentPageView.getDrawable()).getBitmap(); 
		if (_bit == null) {
			detailPageBit.recycle();
			return;
		}
		
		// 各パラメータを取得する
        int imageW = detailPageBit.getWidth();
        int imageH = detailPageBit.getHeight();

        // 合成する画像を取得する
        Rect srcRect = new Rect(0,0,imageW,imageH);

		if (!_bit.isMutable()) {
			_bit = ((BitmapDrawable)mCurrentPageView.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true);
		}
		   
		// キャンパスを取得
		Canvas canvas = new Canvas(_bit);
		
		// 書き込み位置とRectを作成する
		float stX = (columnNo - 1) * mState.getBookDivWi();
        float stY = (rowNo - 1) * mState.getBookDivHi();
		float enX = imageW + stX;
		float enY = imageH + stY;
		
		// 書き込む位置のRectを取得する
		Rect dstRect = new Rect((int)(stX * imageSizeRate), (int)(stY * imageSizeRate), (int)(enX * imageSizeRate), (int)(enY * imageSizeRate));

		// キャンパスに書き込む
		canvas.drawBitmap(detailPageBit, srcRect, dstRect, null); 
		
		if (mCurrentPenBitmap != null) {
			float penSizeRate = 1f;
			if (mState.isHasHDBook()) {
				penSizeRate = (mState.getBookWf() * mState.mPageSize) / mCurrentPenBitmap.getWidth();
			}
			else {
				penSizeRate = (mState.mBook.getW() * 3.0F) / mCurrentPenBitmap.getWidth();
			}
			
			int penStX = (int) ((stX*imageSizeRate) / penSizeRate);
			int penStY = (int) ((stY*imageSizeRate) / penSizeRate);
			int penEndX = (int)((enX*imageSizeRate) / penSizeRate);
			int PendEndY = (int)((enY*imageSizeRate) / penSizeRate);
			Rect penSrcRect = new Rect(penStX,penStY,penEndX,PendEndY);
			canvas.drawBitmap(mCurrentPenBitmap, penSrcRect, dstRect, null);
		}
		
		detailPageBit.recycle();
        
		// 画像を表示
		mCurrentPageView.setImageDrawable(null);
		mCurrentPageView.setImageBitmap(_bit);
		
		mCurrentPageView.invalidate();
	}

}
