/*
 * Holds the page viewer's state for one activity and derives page numbers, page sizes and bitmaps
 * from it. init binds the state to a BaseViewerActivity and creates the download managers; most
 * other methods then read that activity's current page view, mBook and mStorage, so these must be
 * set before they are used. Page bitmaps are read from the JPEG file cache with mKey and mIsDrm. A
 * miss queues a PageBitmapDownloadTask and returns a placeholder, while a hit updates the single,
 * left and right flags that decide when the activity is told the current display is complete. In
 * spread mode a display id maps to a left and a right page, based on reading direction and cover,
 * and the paging, music, bookmark and video lookups build on that mapping.
 */
package com.dalvivo.actibook.activity.viewer;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;

import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.component.DisplayInfo;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.Bookmark;
import com.dalvivo.actibook.entity.Page;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.BookmarkModel;
import com.dalvivo.actibook.service.asynctask.PageBitmapDownloadTask;
import com.dalvivo.actibook.service.asynctask.VideoDownloadTask;
import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.PageEmbedVideoViewListener;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.actibook.util.PNGFileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.StorageUtil;
import com.dalvivo.actibook.util.StringUtil;
import com.dalvivo.actibook.util.ViewerUtil;
import com.dalvivo.actibook.util.xmlparser.PagesXMLParser;

import java.util.ArrayList;
import java.util.Map;

/**
 * Instances hold no activity until init is called, and most methods dereference that activity, so
 * calling them before init throws a NullPointerException.
 */
public class ViewerState {

	// / 初期状態
	public static final int MODE_NONE = 0;
	// / ドラッグ状態
	public static final int MODE_DRAG = 1;
	// / ズーム状態
	public static final int MODE_ZOOM = 2;

	//地図のログを出力するかどうか
	public static final int MAP_LOG = 117;
	//Googleのログを出力するかどうか
	public static final int GOOGLE_LOG = 118;
	// 画像サイズ層の制御
	public static final int[][] PictureInformation = { { 1080, 1440, 3 },
			{ 360, 480, 3 } };

	// ボタンのレイアウトの最小単位
	static final float MIN_LENGTH = 30;
	/**
	 * Set only by init; every view, resource and callback access goes through this reference.
	 */
	private BaseViewerActivity baseViewerActivity;
	/**
	 * 書籍データ
	 */
	public Book mBook;

	/**
	 * When non-null with a non-empty zoom HD folder, its W and H take precedence over mBook in
	 * getBookWf, getBookHf, getBookWi and getBookHi.
	 */
	Book mHDBook;

	/**
	 * 書籍保存場所
	 */
	public Storage mStorage;
	/**
	 * ディスプレイの情報
	 */
	public DisplayInfo mDisplayInfo;

	/**
	 * 現在のディスプレイのID(0始まり)
	 */
	int mDisplayId;

	int mPerPageNo;

	/***** スクロール、ズーム *****/
	/**
	 * スクロールして表示領域外に出たかどうか
	 */
	boolean mScrollOver = false;

	/**
	 * curlビュー変更スレッド遅延処理
	 */
	boolean mIsTurningPage;
	/**
	 * ステップ表示操作中保持
	 */
	boolean mStepping;

	/***** メニュー *****/
	/**
	 * メニューの表示フラグ
	 */
	boolean mIsVisibleMenu = false;

	boolean mIsVisiblePageLink;

	/**
	 * 度ラッグによるページ遷移が可能かについて
	 */
	boolean mSlideTurnable = true;

	/**
	 * イベント判定用フラグ
	 */
	boolean mIsNowPinchIn = false;
	public String mBookUrl;

	/**
	 * ハイライト、チェックマーク表示
	 */
	boolean mShowMarks = true;

	boolean mIsTurning;

	/**
	 * imageのonTouchのイベントを排除するためのフラグ
	 */
	boolean mIsDoubleTapped;
	/**
	 * 子のTouchイベントが発生しているかのflg
	 */
	boolean mIsChildEvent = false;
	/**
	 * pageTurnの実行回数（spreadにおいてbackgroundThreadを実行しない回数を制御するのに使う）
	 */
	int mTurnCount = 0;
	/**
	 * SingleTapが発生したかどうか
	 */
	boolean mIsSingleTap = false;
	/**
	 * Viewで表示されているPageの個数
	 */
	public int mPageSize = 3;

	/**
	 * 現在の拡大のレベル
	 */
	int mZoomLevel = 0;

	/**
	 * 現在のモード 0:none 1:drag 2:zoom
	 */
	int mMode = MODE_NONE;

	/**
	 * activity復帰時に設定をするフラグ
	 */
	int mReturnScrollToX = 0;
	int mReturnScrollToY = 0;
	/** ページ総数 */
	int mPageCount = 0;

	/**
	 * Stateのinitialize 基本的にonCreate内で呼ばれる
	 */
	public void init(BaseViewerActivity viewerActivity) {
		// Assigned first, because the DisplayInfo constructed below receives this activity.
		this.baseViewerActivity = viewerActivity;
		// Replaces the managers built by the field initializers, so any task added to the old
		// managers before init is no longer reachable through this state.
		mPageBitmapDownloadManager = new HttpDownloadManager();
		mDetailPageBitmapDownloadManager = new HttpDownloadManager();
		mHDPageBitmapDownloadManager = new HttpDownloadManager();
		mVideoThumDownloadManager = new HttpDownloadManager();
		mBGMDownloadManager = new HttpDownloadManager();
		mPageMusicDownloadManager = new HttpDownloadManager();
		mVideoDownloadManager = new HttpDownloadManager();
		// Zero-based, so the display starts at page 1 as reported by getCurrentPageNo.
		mDisplayId = 0;
		mKey = AppApplication.deviceKey;
		mDisplayInfo = new DisplayInfo(baseViewerActivity,
				AppInfo.getStatusBarHeight());
		mIsTextInfo = false;
		mIsDoubleTapped = false;
		mIsSDCard = false;
		mIsVisiblePageLink = false;
		mIsTurning = false;
		mIsBackKeyPushed = false;
		// mIsStopped is static, so this reset applies to every ViewerState instance, not only this
		// one.
		mIsStopped = false;
		// Restores the default multiplier; initPageSize must run after this and after mHDBook is
		// set, or the HD value of 2 is overwritten.
		mPageSize = 3;

	}

	/**
	 * 0：unDefined 1:Portrait 2:landScape
	 */
	public final Boolean isPortrait() {
		// Returns false for an undefined orientation as well, so !isPortrait() does not imply
		// isLandscape(); the spread checks below test both for that reason.
		if (this.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
			return true;
		}
		return false;
	}

	public final Boolean isLandscape() {
		if (this.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			return true;
		}
		return false;
	}

	/**
	 * Read from the activity's current Configuration on every call, so the result follows rotation
	 * without any cached copy.
	 */
	public final int getOrientation() {
		return baseViewerActivity.getResources().getConfiguration().orientation;
	}

	/**
	 * Delegates to the current page view; callers need mCurrentPageView to be set on the activity.
	 */
	public float getCurrentScale() {
		return baseViewerActivity.mCurrentPageView.getCurrentScale();
	}

	// DRM保護された書籍かどうか
	public boolean mIsDrm;

	public String mAuthorString;
	public String mKey;
	public String mBookId;

	/**
	 * Dereferences the zoom HD folder only after the null check, so a missing HD book simply
	 * yields false.
	 */
	public  boolean isHasHDBook() {
		return this.mHDBook != null && !this.mHDBook.getZoomhdFolder().equals("");
	}

	/**
	 * Only lowers the multiplier, from 3 to 2, when an HD book exists; it never raises it back.
	 */
	public void initPageSize() {
		if (this.isHasHDBook()) {
			this.mPageSize = 2;
		}
	}

	/**
	 * Standard size ignores the HD book: W is used when present, otherwise the div width string is
	 * parsed, e.g. W null and div width "768" gives 768.0.
	 */
	public final float getBookStandardWf() {
		float standardWf;
		if (mBook.getW() == null) {
			standardWf = Float.parseFloat(mBook.getDivW());
		} else {
			standardWf = mBook.getW().floatValue();
		}
		return standardWf;
	}

	/**
	 * HD width wins whenever isHasHDBook is true; otherwise the same W-then-div fallback as
	 * getBookStandardWf applies.
	 */
	public final float getBookWf() {
		float wf = isHasHDBook() ? mHDBook.getW().floatValue() :
				(mBook.getW() == null) ? Float.parseFloat(mBook.getDivW()) : mBook.getW().floatValue();
		return wf;
	}

	public final float getBookStardardHf() {
		float standardHf;
		if (mBook.getH() == null) {
			standardHf = Float.parseFloat(mBook.getDivH());
		} else {
			standardHf = mBook.getH().floatValue();
		}
		return standardHf;
	}

	public final float getBookHf() {
		float hf = isHasHDBook() ? mHDBook.getH().floatValue() :
				(mBook.getH() == null) ? Float.parseFloat(mBook.getDivH()) : mBook.getH().floatValue();
		return hf;
	}

	/**
	 * Integer variant of the standard width; Integer.parseInt throws NumberFormatException if the
	 * div width is not a plain integer string.
	 */
	public final int getBookStandardWi() {
		int standardWi;
		if (mBook.getW() == null) {
			standardWi = Integer.parseInt(mBook.getDivW());
		} else {
			standardWi = mBook.getW().intValue();
		}
		return standardWi;
	}

	/**
	 * Width used when sizing page bitmaps and pen overlays, multiplied there by mPageSize.
	 */
	public final int getBookWi() {
		int wi = isHasHDBook() ? mHDBook.getW().intValue() :
				(mBook.getW() == null) ? Integer.parseInt(mBook.getDivW()) : mBook.getW().intValue();
		return wi;
	}

	public final int getBookStandardHi() {
		int standardHi;
		if (mBook.getH() == null) {
			standardHi = Integer.parseInt(mBook.getDivH());
		} else {
			standardHi = mBook.getH().intValue();
		}
		return standardHi;
	}

	public final int getBookHi() {
		int hi = isHasHDBook() ? mHDBook.getH().intValue() :
				(mBook.getH() == null) ? Integer.parseInt(mBook.getDivH()) : mBook.getH().intValue();
		return hi;
	}

	/**
	 * Always parses the div width directly, with no fallback to W or to the HD book.
	 */
	public final int getBookDivWi() {
		return Integer.parseInt(mBook.getDivW());
	}

	public final int getBookDivHi() {
		return Integer.parseInt(mBook.getDivH());
	}

	/**
	 * Unboxes the book's Boolean; the spread mapping and the video direction both branch on it.
	 */
	public final Boolean isToRight() {
		return mBook.getToRight();
	}

	/**
	 * Guards against a missing book by returning false; the other book getters have no such guard.
	 */
	public final Boolean isHavingCover() {
		return (mBook != null) ? mBook.getIsHavingCover() : false;

	}

	/**
	 * The color string holds three 3-digit decimal channels, e.g. "255128000" gives r=255, g=128,
	 * b=0; an empty value falls back to all zeros, which is opaque black.
	 */
	public final int getPageLinkColor() {
		String pageLinkColor = "000000000";
		if (!StringUtil.isEmpty(mBook.getPageLinkColor())) {
			pageLinkColor = mBook.getPageLinkColor();
		}

		// substring requires at least 9 characters, and Integer.valueOf accepts values above 255,
		// which Color.argb does not clamp.
		int r = Integer.valueOf(pageLinkColor.substring(0, 3));
		int g = Integer.valueOf(pageLinkColor.substring(3, 6));
		int b = Integer.valueOf(pageLinkColor.substring(6, 9));

		return Color.argb(255, r, g, b);
	}

	/**
	 * Returns false rather than throwing when init has not run, but still needs mCurrentPageView
	 * once the activity is bound.
	 */
	public boolean isMinScale() {
		if (baseViewerActivity == null) {
			return false;
		}
		return baseViewerActivity.mCurrentPageView.isMinScale();
	}

	public boolean isJustMinScale() {
		return baseViewerActivity.mCurrentPageView.isJustMinScale();
	}

	public float getMaxScale() {
		return baseViewerActivity.mCurrentPageView.mMaxScale;
	}

	private ArrayList<Page> pages;

	/**
	 * One shared options object is passed to every decode here and to each PageBitmapDownloadTask,
	 * so a change to it affects all of them.
	 */
	BitmapFactory.Options mOpt = new BitmapFactory.Options();
	public Bitmap getSpreadLeftPageBitmap(int displayId) {
		Bitmap image;
		// Left-to-right books have no page 0 to show on the left, and right-to-left books run past
		// the last page on the left side, so in both cases a black filler resource is shown
		// instead; e.g. with 10 pages, left page 11 is black.
		if ((!isToRight()) && (getSpreadLeftPageNo(displayId) == 0)) {
			image = BitmapFactory.decodeResource(baseViewerActivity.getResources(), AppInfo.getDrawableIdentifier("black"), mOpt);

		} else if (isToRight() && (getSpreadLeftPageNo(displayId) >= mPageCount + 1)) {
			image = BitmapFactory.decodeResource(baseViewerActivity.getResources(), AppInfo.getDrawableIdentifier("black"), mOpt);
		} else {
			// Page images live under folder "1/" of the book URL, named by page number, with
			// mAuthorString appended as the query.
			String uri = mBookUrl + "1/" + getSpreadLeftPageNo(displayId) + ".jpg" + mAuthorString;
			String filePath = mStorage.getCachePagePath(getSpreadLeftPageNo(displayId));
			// viewType 8 marks a left spread page; setCommonBitmapDownloadStatus only sets the
			// left flag for that value.
			image = GetPageBitmap(filePath, uri, getSpreadLeftPageNo(displayId), 0x00000008);
		}
		return image;
	}

	/**
	 * Same as getSpreadLeftPageBitmap, but the caller's viewType is passed through, which changes
	 * whether GetPageBitmap updates the download flags.
	 */
	public Bitmap getOriginalSpreadLeftPageBitmap(int displayId, int dummyType) {
		Bitmap image;
		if ((!isToRight()) && (getSpreadLeftPageNo(displayId) == 0)) {
			image = BitmapFactory.decodeResource(baseViewerActivity.getResources(), AppInfo.getDrawableIdentifier("black"), mOpt);

		} else if (isToRight() && (getSpreadLeftPageNo(displayId) >= mPageCount + 1)) {
			image = BitmapFactory.decodeResource(baseViewerActivity.getResources(), AppInfo.getDrawableIdentifier("black"), mOpt);
		} else {
			String uri = mBookUrl + "1/" + getSpreadLeftPageNo(displayId) + ".jpg" + mAuthorString;
			String filePath = mStorage.getCachePagePath(getSpreadLeftPageNo(displayId));
			image = GetPageBitmap(filePath, uri, getSpreadLeftPageNo(displayId), dummyType);
		}
		return image;
	}

	public Bitmap getOriginalSpreadRightPageBitmap(int displayId, int dummyType) {
		Bitmap image;
		// Mirror of the left case: the right side is empty at page 0 for right-to-left books and
		// past the end for left-to-right books.
		if (isToRight() && (getSpreadRightPageNo(displayId) == 0)) {
			image = BitmapFactory.decodeResource(baseViewerActivity.getResources(), AppInfo.getDrawableIdentifier("black"), mOpt);

		} else if (!isToRight() && (getSpreadRightPageNo(displayId) >= mPageCount + 1)) {
			image = BitmapFactory.decodeResource(baseViewerActivity.getResources(), AppInfo.getDrawableIdentifier("black"), mOpt);
		} else {
			String uri = mBookUrl + "1/" + getSpreadRightPageNo(displayId) + ".jpg" + mAuthorString;
			String filePath = mStorage.getCachePagePath(getSpreadRightPageNo(displayId));
			image = GetPageBitmap(filePath, uri, getSpreadRightPageNo(displayId), dummyType);
		}
		return image;
	}

	/**
	 * Uses viewType 16, which setCommonBitmapDownloadStatus treats as the right spread page.
	 */
	public Bitmap getSpreadRightPageBitmap(int displayId) {
		Bitmap image;
		if (isToRight() && (getSpreadRightPageNo(displayId) == 0)) {
			image = BitmapFactory.decodeResource(baseViewerActivity.getResources(), AppInfo.getDrawableIdentifier("black"), mOpt);

		} else if (!isToRight() && (getSpreadRightPageNo(displayId) >= mPageCount + 1)) {
			image = BitmapFactory.decodeResource(baseViewerActivity.getResources(), AppInfo.getDrawableIdentifier("black"), mOpt);
		} else {
			String uri = mBookUrl + "1/" + getSpreadRightPageNo(displayId) + ".jpg" + mAuthorString;
			String filePath = mStorage.getCachePagePath(getSpreadRightPageNo(displayId));
			image = GetPageBitmap(filePath, uri, getSpreadRightPageNo(displayId), 0x00000010);
		}
		return image;
	}

	/**
	 * The pair is fixed by parity, reading direction and cover. With a cover and right-to-left
	 * reading, ids 4 and 5 both give left 5 and right 4. Without a cover and right-to-left
	 * reading, id 4 gives left 4 and right 3, while id 5 gives left 6 and right 5. Results can be
	 * 0 or pass the page count, which callers treat as blank sides.
	 */
	public final int getSpreadLeftPageNo(int displayId) {
		int leftPageId;
		if (isHavingCover()) {
			if (isToRight()) {
				if (displayId % 2 == 0) {
					leftPageId = displayId + 1;
				} else {
					leftPageId = displayId;
				}
			} else {
				if (displayId % 2 == 0) {
					leftPageId = displayId;
				} else {
					leftPageId = displayId - 1;
				}
			}
		} else {
			if (isToRight()) {
				if (displayId % 2 == 0) {
					leftPageId = displayId;
				} else {
					leftPageId = displayId + 1;
				}
			} else {
				if (displayId % 2 == 0) {
					leftPageId = displayId - 1;
				} else {
					leftPageId = displayId;
				}
			}
		}
		return leftPageId;
	}

	/**
	 * Always returns the partner of getSpreadLeftPageNo for the same id, so the two calls together
	 * give the full spread.
	 */
	public final int getSpreadRightPageNo(int displayId) {
		int rightPageId;
		if (isHavingCover()) {
			if (isToRight()) {
				if (displayId % 2 == 0) {
					rightPageId = displayId;
				} else {
					rightPageId = displayId - 1;
				}
			} else {
				if (displayId % 2 == 0) {
					rightPageId = displayId + 1;
				} else {
					rightPageId = displayId;
				}
			}
		} else {
			if (isToRight()) {
				if (displayId % 2 == 0) {
					rightPageId = displayId - 1;
				} else {
					rightPageId = displayId;
				}
			} else {
				if (displayId % 2 == 0) {
					rightPageId = displayId;
				} else {
					rightPageId = displayId + 1;
				}
			}
		}
		return rightPageId;
	}

	/**
	 * Converts the zero-based mDisplayId to a page number, e.g. setDisplayId(5) stores 4 and this
	 * returns 5.
	 */
	public final int getCurrentPageNo() {
		int pageNo;
		pageNo = mDisplayId + 1;
		return pageNo;
	}

	public void setDisplayId(int displayId) {
		mDisplayId = displayId - 1;//mDisplayIdは０始まり、実際のページ数は1始まりなので、-1にする
	}

	//現在のズームレベルの番地を受け取って、Magnificationを返す。
	public float getMagnification(int zoomLevel) {
		// Indexes the book's zoom level list directly, so an out-of-range level throws and a
		// non-Float entry fails the cast.
		return (Float) mBook.getZoomLevels().get(zoomLevel);
	}

	/**
	 * Requests with viewType 1, the single-page type that sets mHasGetCommonBitmap on a cache hit.
	 */
	public final Bitmap getPageBitmapByPageNo(int pageNo) {
		String uri = mBookUrl + "1/" + pageNo + ".jpg" + mAuthorString;
		String filePath = mStorage.getCachePagePath(pageNo);
		Bitmap image = GetPageBitmap(filePath, uri, pageNo, 1);
		// Scales to book size times mPageSize, e.g. 600x800 with mPageSize 3 gives 1800x2400;
		// changeBitmapSize recycles the decoded source and may return null on memory failure.
		image = changeBitmapSize(image, getBookWi() * mPageSize, getBookHi() * mPageSize);
		// The pen overlay is drawn into the resized bitmap, which is mutable because it was
		// created by Bitmap.createBitmap.
		if (image != null) {
			Canvas canvas = new Canvas(image);
			margePenBitmapToCanvas(canvas, pageNo);
		}
		return image;
	}

	/**
	 * キャッシュからページ画像を取得する。キャッシュにない場合はダウンロードを登録し、空白ページ画像を返す
	 */
	public Bitmap GetPageBitmap(String filePath, String uri, final int pageNo, int viewType) {
		// A null result means a cache miss, which is the only case that starts a download.
		Bitmap image = JPEGFileCache.getImage(filePath, mKey, mIsDrm);
		if (image == null) {
			PageBitmapDownloadTask task = new PageBitmapDownloadTask(baseViewerActivity, mOpt, filePath, pageNo,
					viewType, mKey, mIsDrm);
			task.setUri(uri);
			mPageBitmapDownloadManager.addTask(task);
			// The placeholder is returned at once; the queued task delivers the real page later
			// through the activity.
			image = BitmapFactory.decodeResource(baseViewerActivity.getResources(), AppInfo.getDrawableIdentifier("blankpage"), mOpt);
		} else {
			// These viewTypes, together with 2 and 4, skip the highlight, link and completion
			// steps below, so only the remaining types update the current display.
			int previousLeft = 10;
			int previousRight = 18;
			int nextLeft = 12;
			int nextRight = 20;
			if (viewType != 2 && viewType != 4 && viewType != previousLeft && viewType != previousRight
					&& viewType != nextLeft && viewType != nextRight) {
				baseViewerActivity.mTextHighLightAreasView.displayTextHighLight(pageNo);
				baseViewerActivity.mPageLinkAreasView.displayPageLink(pageNo);
				// The flag must be set before isCommonBitmapDownloaded reads it, or the last page
				// to arrive would never report completion.
				setCommonBitmapDownloadStatus(pageNo, viewType);
				if (isCommonBitmapDownloaded(pageNo, viewType)) {
					// The completion callback with code 32 runs on a new thread, so the activity's
					// bitmapDownloaded must handle being called off the UI thread.
					new Thread() {
						@Override
						public void run() {
							baseViewerActivity.bitmapDownloaded(null, pageNo, 32);
						}
					}.start();
				}
			}
		}
		return image;
	}

	/**
	 * In landscape spread, completion needs both sides, or only one side when its partner page is
	 * 0 or past mPageCount. For example, with 10 pages, a left page of 11 and a loaded right page
	 * count as done. Otherwise only a single-page request for the current page counts.
	 */
	public boolean isCommonBitmapDownloaded(int pageNo, int viewType) {
		boolean isDownloaded = false;
		// Spread state with an undefined orientation falls into neither branch and reports false.
		if (!isPortrait() && mIsSpread) {
			// The spread pair is computed from the one-based current page number, not from
			// mDisplayId.
			if (isLandscape() && (getSpreadRightPageNo(getCurrentPageNo()) == pageNo
					|| getSpreadLeftPageNo(getCurrentPageNo()) == pageNo)) {
				if (mHasGetCommonLeftBitmap && mHasGetCommonRightBitmap) {
					isDownloaded = true;
				} else if (mHasGetCommonLeftBitmap && (getSpreadRightPageNo(getCurrentPageNo()) <= 0
						|| getSpreadRightPageNo(getCurrentPageNo()) > mPageCount)) {
					isDownloaded = true;
				} else if (mHasGetCommonRightBitmap && (getSpreadLeftPageNo(getCurrentPageNo()) <= 0
						|| getSpreadLeftPageNo(getCurrentPageNo()) > mPageCount)) {
					isDownloaded = true;
				}
			}
		} else if (viewType == 1 && getCurrentPageNo() == pageNo) {
			isDownloaded = mHasGetCommonBitmap;
		}
		return isDownloaded;
	}

	/**
	 * Only records loads for the current spread or, outside spread, for viewType 1; these flags
	 * are never cleared within this class.
	 */
	public void setCommonBitmapDownloadStatus(int pageNo, int viewType) {
		if (!isPortrait() && mIsSpread) {
			if (isLandscape()) {
				if (viewType == 8 && getSpreadLeftPageNo(getCurrentPageNo()) == pageNo) {
					mHasGetCommonLeftBitmap = true;
				}
				if (viewType == 16 && getSpreadRightPageNo(getCurrentPageNo()) == pageNo) {
					mHasGetCommonRightBitmap = true;
				}
			}
		} else if (viewType == 1) {
			mHasGetCommonBitmap = true;
		}
	}

	/**
	 * Stretches the pen overlay to book size times mPageSize, the same size getPageBitmapByPageNo
	 * gives the page, so both line up.
	 */
	public void margePenBitmapToCanvas(Canvas canvas, int pageNo) {
		Bitmap penImage = getPenImage(pageNo);
		if (penImage != null) {
			Rect srcRect = new Rect(0, 0, penImage.getWidth(), penImage.getHeight());
			Rect destRect = new Rect(0, 0, getBookWi() * mPageSize, getBookHi() * mPageSize);
			canvas.drawBitmap(penImage, srcRect, destRect, null);
		}
	}

	/**
	 * An out-of-memory error while decoding the pen overlay is caught, and the method returns
	 * null, so the page is simply shown without pen marks.
	 */
	public Bitmap getPenImage(int pageNo) {
		Bitmap penImage = null;
		String filePath = mStorage.getCachePenPath(pageNo);
		try {
			penImage = PNGFileCache.getImage(filePath, mOpt, mKey);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return penImage;
	}

	/**
	 * Scales the whole source onto a new bitmap of the given size; an out-of-memory error leaves
	 * the result null instead of propagating.
	 */
	public Bitmap changeBitmapSize(Bitmap image, int width, int height, Bitmap.Config bitmapConfig) {
		System.gc();
		Bitmap result = null;
		try {
			result = Bitmap.createBitmap(width, height, bitmapConfig);
			Canvas canvas = new Canvas(result);
			int w = image.getWidth();
			int h = image.getHeight();
			Rect src = new Rect(0, 0, w, h);
			Rect dst = new Rect(0, 0, width, height);
			canvas.drawBitmap(image, src, dst, null);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Tries once, forces a collection, and tries once more if the first allocation failed.
	 */
	public Bitmap changeBitmapSize(Bitmap image, int width, int height) {
		Bitmap result = changeBitmapSize(image, width, height, Bitmap.Config.RGB_565);
		if (result == null) {
			// メモリ不足で失敗した場合はGC後に再試行する
			System.gc();
			result = changeBitmapSize(image, width, height, Bitmap.Config.RGB_565);
		}
		// The source is recycled whatever the outcome, so callers must not use the passed bitmap
		// after this call.
		if (image != null && !image.isRecycled()) {
			image.recycle();
		}
		return result;
	}

	public BaseImageView getCurrentView() {
		return baseViewerActivity.mCurrentPageView;
	}

	/**
	 * In landscape spread the display advances by two and is clamped to mPageCount - 1 when the
	 * leading page passes the end. For example, with a cover, right-to-left reading and 10 pages,
	 * id 8 becomes 10, its left page is 11, and the id is clamped to 9.
	 */
	public void displayNextPage() {
		if (isLandscape() && mIsSpread) {
			mDisplayId += 2;
			if (isToRight()) {
				if (getSpreadLeftPageNo(mDisplayId) > mPageCount) {
					mDisplayId = mPageCount - 1;
				}
			} else if (getSpreadRightPageNo(mDisplayId) > mPageCount) {
				mDisplayId = mPageCount - 1;
			}
		} else {
			// Single-page mode: with 10 pages, id 9 advances to 10, fails the bound, and returns
			// to 9.
			mDisplayId++;
			if (mDisplayId + 1 > mPageCount) {
				mDisplayId = mPageCount - 1;
			}
		}
		// The second argument follows reading direction, so a forward move passes 0 for
		// right-to-left books and 1 otherwise; displayPreviousPage passes the opposite values.
		if (isToRight()) {
			baseViewerActivity.transitionToVideoPlayerIfVideoExists(getCurrentPageNo(), 0);
		} else {
			baseViewerActivity.transitionToVideoPlayerIfVideoExists(getCurrentPageNo(), 1);
		}
		baseViewerActivity.onFinishCurlPage();
	}

	/**
	 * Leaves mDisplayId unchanged here and only runs the video check and the curl-finish callback
	 * for the current page.
	 */
	public void displayPreviousPage() {
		if (isToRight()) {
			baseViewerActivity.transitionToVideoPlayerIfVideoExists(getCurrentPageNo(), 1);
		} else {
			baseViewerActivity.transitionToVideoPlayerIfVideoExists(getCurrentPageNo(), 0);
		}
		baseViewerActivity.onFinishCurlPage();
	}

	/**
	 * Zero means no previous scale was recorded; needDetailBitmap and needHDBitmap skip the scale
	 * comparison in that case.
	 */
	float mPrePostScale;

	/**
	 * スプレッドモードか
	 **/
	public boolean mIsSpread = false;
	boolean mIsRich = false;

	public int mBookCsid = 0;

	// / bitmapdownload用マネージャー
	HttpDownloadManager mPageBitmapDownloadManager = new HttpDownloadManager();
	HttpDownloadManager mDetailPageBitmapDownloadManager = new HttpDownloadManager();
	HttpDownloadManager mHDPageBitmapDownloadManager = new HttpDownloadManager();

	/**
	 * The only public manager, so other classes can queue video thumbnail tasks on it directly.
	 */
	public HttpDownloadManager mVideoThumDownloadManager = new HttpDownloadManager();
	HttpDownloadManager mBGMDownloadManager = new HttpDownloadManager();
	HttpDownloadManager mPageMusicDownloadManager = new HttpDownloadManager();
	HttpDownloadManager mVideoDownloadManager = new HttpDownloadManager();

	boolean mBackPage = false;
	// ページ画像のダウンロード完了フラグ
	boolean mHasGetCommonBitmap = false;
	/**
	 * Per-side flags for landscape spread; mHasGetCommonBitmap is used when not in spread.
	 */
	boolean mHasGetCommonLeftBitmap = false;
	boolean mHasGetCommonRightBitmap = false;
	// 詳細画像のダウンロード完了フラグ
	boolean mHasGetDetailBitmap = false;

	boolean mIsDownloadMode = false;
	 /** hd画像をダウンロードしたことを判断するフラグ */
	 boolean mHasGetHDBitmap = false;

	/***** フラグ *****/

	// / 画面遷移制御用コンポーネント
	boolean mIsBackKeyPushed;

	// / 画像がSDカード上に存在するかどうかを判定するフラグ
	boolean mIsSDCard;

	/****** ドキュメント *****/
	// / 表示しているDivのカウント
	int[] mHDDivPerPageArray = { 0, 0 };
	int[] mSDDivPerPageArray = { 0, 0 };

	/**
	 * 処理停止かどうか
	 */
	static volatile boolean mIsStopped = false;

	boolean mIsTextInfo;// 現在のページのTextの有無

	// / ドラッグの開始位置
	PointF startChild = new PointF();
	PointF mMidPoint = new PointF();

	/**
	 * True only in landscape with spread disabled, i.e. one page shown on a wide screen.
	 */
	public boolean isNoSpread() {
		return isLandscape() && !mIsSpread;
	}

	/**
	 * Java binds && before ||, so the scale comparison is one term: detail is needed when zoomed
	 * past minimum, in landscape single page, on a tablet, when the previous scale exceeds the
	 * default, or when the picture multiple is above 1.
	 */
	public boolean needDetailBitmap() {
		return !isMinScale() || isNoSpread() || isTablet()
				|| mPrePostScale != 0.0F && baseViewerActivity.getDefaultPostScale(mPageSize) < mPrePostScale
				|| getPicturesMultiples() > 1;
	}

	/**
	 * Dereferences mHDBook without a null check, so callers need an HD book loaded first.
	 */
	public boolean needHDBitmap() {
		boolean isNeeded = false;
		if (!mHDBook.getZoomhdFolder().equals("") && (!isNoSpread() || !isLandscape() || !isMinScale())) {
			// At minimum scale in spread or portrait, HD is needed only if the previous scale
			// exceeds the default; zoomed in or single landscape at a larger scale, it is always
			// needed.
			if (isMinScale() && !isNoSpread()) {
				if (mPrePostScale != 0.0F && baseViewerActivity.getDefaultPostScale(mPageSize) < mPrePostScale) {
					isNeeded = true;
				}
			} else {
				isNeeded = true;
			}
		}
		return isNeeded;
	}

	/**
	 * タブレットかどうかの判定
	 */
	public boolean isTablet() {
		// Three listed device names always count as tablets and one as never; any other device is
		// judged by pixel width.
		if (Build.DEVICE.equals("SC-01C") || Build.DEVICE.equals("streak")
				|| Build.DEVICE.equals("LifeTouch_D1")) {
			return true;
		} else if (Build.DEVICE.equals("SHI03")) {
			return false;
		} else {
			// The threshold depends on orientation: 600 px width in portrait, 1024 px in
			// landscape.
			if (isPortrait()) {
				if (mDisplayInfo.getWidthPixels() >= 600) {
					return true;
				}
			} else {
				if (mDisplayInfo.getWidthPixels() >= 1024) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Returns the multiple of the first row both of whose sizes the display strictly exceeds, with
	 * the sizes swapped in landscape. For example, portrait 720x1280 fails row 0 but passes row 1
	 * and gives 3, while 320x480 passes neither and stays at 1.
	 */
	public int getPicturesMultiples() {
		int result = 1;
		for (int i = 0; i < PictureInformation.length; i++) {
			if (isPortrait()
					&& mDisplayInfo.getWidthPixels() > PictureInformation[i][0]
					&& mDisplayInfo.getHeightPixels() > PictureInformation[i][1] || isLandscape()
					&& mDisplayInfo.getWidthPixels() > PictureInformation[i][1]
					&& mDisplayInfo.getHeightPixels() > PictureInformation[i][0]) {
				result = PictureInformation[i][2];
				break;
			}
		}
		return result;
	}

	/**
	 * 閉じられたときの処理
	 */
	public void onDestroy() {
		// Only the download service hash code is cleared; the managers and the other flags keep
		// their values.
		mDownloadServiceHashCode = 0;
	}

	/***** service hashcode *****/
	public int mDownloadServiceHashCode;

	/**
	 * start download video task
	 * @param pageNo ページ番号
	 * @param link pagelinkでダウンロードするときのリンク（pageLink以外でダウンロードを行う場合はnull）
	 * @param listener videoDownloadListener
	 */
	public void startDownloadVideoTask(int pageNo, PageLink link, PageEmbedVideoViewListener listener) {

		// Without a link, the name comes from the activity's page data; with a link, its URL is
		// used as the file name.
		String videoFileName;
		int pageLinkFlag = 0x00000000;
		if (link == null) {
			videoFileName = baseViewerActivity.getVideoFileName(pageNo);
		} else {
			videoFileName = link.getUrl();
			pageLinkFlag = 0x00000009;
		}
		//既にダウンロード済みのものでないかの確認
		String savePath = mStorage.getSDCardMoviePath(mBookId, mBookCsid, videoFileName);
		// An existing saved file means the video was already downloaded, so no new task is queued.
		if (!FileCache.isExists(savePath)) {
			//ダウンロード済みの動画ではないので、download開始
			VideoDownloadTask task = new VideoDownloadTask(
					baseViewerActivity,
					videoFileName,
					savePath,
					mBookId,
					mBookUrl,
					mAuthorString,
					mKey,
					pageNo,
					mIsDrm,
					pageLinkFlag,listener);
			mVideoDownloadManager.addTask(task);
		}
	}

	/**
	 * The parsed list is cached per book id in the application, so reopening a book reuses it. An
	 * empty cached list is parsed again.
	 */
	public ArrayList<Page> getPages() {
		AppApplication app = (AppApplication) baseViewerActivity.getApplication();
		Map<String, ArrayList<Page>> pagesListMap = app.getPagesListMap();
		ArrayList<Page> pages = null;
		if (pagesListMap.containsKey(mBookId)) {
			pages = pagesListMap.get(mBookId);
		}
		if (pages == null || pages.size() <= 0) {
			String uri = mBookUrl + "pages.xml" + mAuthorString;
			PagesXMLParser parser = new PagesXMLParser(uri);
			String filePath = StorageUtil.getCachePath(mBookId, mBookCsid, "pages.xml", baseViewerActivity);
			pages = parser.parse(filePath, mKey, mIsDrm);
			// The parsed list is stored in the shared map but not in the pages field; the music
			// and video lookups here only see what setPages stored.
			pagesListMap.put(mBookId, pages);
		}

		return pages;
	}

	public void setPages(ArrayList<Page> pages) {
		this.pages = pages;
	}

	/**
	 * 現在のピンチイン，アウトでのスクロール可能な範囲
	 */
	public Float getScrollableAreaWidth(float pageWf, Float currentScale) {
		// The absolute value is returned, so callers get a non-negative range whichever sign the
		// helper uses.
		Float width = 0F;
		if (isPortrait()) {
			width = Math.abs(ViewerUtil.getPortraitScrollableAreaWidth(mDisplayInfo.getWidthPixels(), pageWf, currentScale));
		} else {
			// Landscape also passes the zoom level and spread flag, since the visible width then
			// depends on one or two pages being shown.
			width = Math.abs(ViewerUtil.getLandscapeScrollableAreaWidth(mDisplayInfo.getWidthPixels(), pageWf, currentScale, mZoomLevel, mIsSpread));
		}
		return width;
	}

	public Float getScrollableAreaHeight(float pageHf, Float currentScale) {
		Float height = 0F;
		if (isPortrait()) {
			height = Math.abs(ViewerUtil.getPortraitScrollableAreaHeight(mDisplayInfo.getHeightPixels(), pageHf, currentScale));
		} else {
			height = Math.abs(ViewerUtil.getLandscapeScrollableAreaHeight(mDisplayInfo.getHeightPixels(), pageHf, currentScale));
		}
		return height;
	}

	/**
	 * Resolves the book music file in the system cache folder, then passes it through
	 * FileCache.replaceSystemFileName.
	 */
	public String getBookMusicPath() {
		String filePath = FileCache.replaceSystemFileName(mStorage.getCacheSystemPath(mBook.getBookMusicFileName()));
		return filePath;
	}

	/**
	 * Returns null when the chosen page has no music, so callers must treat null as nothing to
	 * play.
	 */
	public String getPageMusicPath(int course) {
		String pageMusicFileName = getPageMusicFileName(getPageMusicNo(course));
		String pageMusicFilePath = null;
		if (StringUtil.isBlank(pageMusicFileName)) {
			pageMusicFilePath = null;
		} else {
			pageMusicFilePath = FileCache.replaceSystemFileName(mStorage.getCacheSystemPath(pageMusicFileName));
		}
		return pageMusicFilePath;
	}

	public String getPageMusicFileName(int pageNo) {
		String pageMusicFileName = "";
		// There is no break, so if several entries share the page number, the last one with music
		// wins; an absent list or no match gives "".
		if (pages != null && pages.size() > 0) {
			for (Page page : pages) {
				if (pageNo == page.getPageNo()) {
					if (page.getMusic() != null && !page.getMusic().equals("")) {
						pageMusicFileName = page.getMusic();
					}
				}
			}
		}
		return pageMusicFileName;
	}

	/**
	 * Outside landscape spread, the current page is used. In spread, course -1 prefers the current
	 * page, course 1 the left page, and any other value the right page. Each falls back to the
	 * partner page when the first choice has no music.
	 */
	public int getPageMusicNo(int course) {
		int pageNo = getCurrentPageNo();
		int musicPageNo;
		if (!isLandscape() || !mIsSpread) {//　portrait　or  landscape but not spread
			musicPageNo = pageNo;
		} else {//landscape and spread
			if (course == -1) {
				musicPageNo = pageNo;
				if (StringUtil.isBlank(getPageMusicFileName(musicPageNo))) {
					// When the current page is the left of its spread, the fallback is the right
					// page, and otherwise the left.
					if (pageNo == getSpreadLeftPageNo(pageNo)) {
						musicPageNo = getSpreadRightPageNo(pageNo);
					} else {
						musicPageNo = getSpreadLeftPageNo(pageNo);
					}
				}
			} else if (course == 1) {
				musicPageNo = getSpreadLeftPageNo(pageNo);
				if (StringUtil.isBlank(getPageMusicFileName(musicPageNo))) {
					musicPageNo = getSpreadRightPageNo(pageNo);
				}
			} else {
				musicPageNo = getSpreadRightPageNo(pageNo);
				if (StringUtil.isBlank(getPageMusicFileName(musicPageNo))) {
					musicPageNo = getSpreadLeftPageNo(pageNo);
				}
			}
		}
		return musicPageNo;
	}

	/**
	 * Returns null for an empty list or when no page has a movie; the first matching page with a
	 * non-empty movie wins.
	 */
	public String getVideoFileName(int pageNo) {
		String filePath = null;
		if (pages == null || pages.size() == 0) {
			return filePath;
		}

		for (Page page : pages) {
			if (pageNo == page.getPageNo()) {
				if (page.getMovie() != null && !page.getMovie().equals("")) {
					filePath = page.getMovie();
					break;
				}
			}
		}
		return filePath;
	}

	public int getVideoCount() {
		int videoCount = 0;
		if (pages == null || pages.size() <= 0) {
			return videoCount;
		}
		for (int i = 0; i < pages.size(); i++) {
			// Counts each page whose movie is non-null, so an empty movie string is still counted.
			if (pages.get(i).getMovie() != null) {
				videoCount++;
			}
		}

		return videoCount;
	}

	/**
	 * HL takes precedence over GAID when both are set; -1 means no book or neither value.
	 */
	public int getLogDestination() {
		if (mBook != null) {
			if (mBook.getHL() != null && !mBook.getHL().equals("")) {
				return MAP_LOG;
			} else if (mBook.getGAID() != null && !mBook.getGAID().equals("")) {
				return GOOGLE_LOG;
			}
		}
		return -1;
	}

	// / しおり
	ArrayList<Bookmark> mBookmarks;

	boolean mIsPageTurning;

	/**
	 * Advanced SD display needs at least one div count entry, while the HD variant below needs at
	 * least two and an HD book.
	 */
	public boolean isAdvancedSDDisplay() {
		return mBook.getDivCount() != null && mBook.getDivCount().size() >= 1;
	}

	public boolean isAdvancedHDDisplay() {
		return isHasHDBook() && mHDBook.getDivCount() != null && mHDBook.getDivCount().size() >= 2;
	}

	/**
	 * Reloads bookmarks from the model on every call and stores them in mBookmarks. In spread, a
	 * bookmark on either page of the spread derived from pageNo counts.
	 */
	public boolean isBookmarked(int pageNo) {
		boolean isMarking = true;
		mBookmarks = BookmarkModel.getInstance(baseViewerActivity).getBookmarks(mBookId, mBookCsid);
		for (Bookmark bookmark : mBookmarks) {
			if (!isPortrait() && (mIsSpread)) {
				if ((bookmark.getPageNum() == getSpreadLeftPageNo(pageNo))
						|| (bookmark.getPageNum() == getSpreadRightPageNo(pageNo))) {
					return isMarking;
				}
			} else {
				if (bookmark.getPageNum() == pageNo) {
					return isMarking;
				}
			}
		}
		// Reached only when no bookmark matched, including when the list is empty.
		isMarking = false;
		return isMarking;
	}

	/**
	 * Checks the current page, which in spread mode covers its partner page too.
	 */
	public boolean isBookmarked() {
		return isBookmarked(getCurrentPageNo());
	}

	boolean mIsConfigView = false;

}
