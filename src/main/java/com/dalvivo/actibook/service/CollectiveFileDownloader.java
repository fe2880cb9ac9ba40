/*
 * Downloads every file of one book in stages and shows progress as a percentage. init stores the
 * book parameters and works out the total number of files expected, from the tile grids, the file
 * list, the page links and pages.xml. startDownload then starts the standard page task, saves the
 * XML and cover files, and starts the BGM task. Each task reports every finished file to a
 * synchronized callback, which bumps the shared mDownloadedFileCount and a per-stage counter; when
 * a stage reaches its expected count, the next stage starts: pages, detail tiles, HD tiles, text
 * pages for search-tool books, thumbnails, then system files. updateProgress draws the percentage
 * through the handler and reports completion, and onNetChange halts the tasks when offline and
 * restarts from zero when back online.
 */
package com.dalvivo.actibook.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvivo.actibook.Broadcast.NetBroadcastReceiver;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.DivCount;
import com.dalvivo.actibook.entity.FileList;
import com.dalvivo.actibook.entity.Page;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.service.asynctask.SystemFileDownloadTask;
import com.dalvivo.actibook.service.asynctask2.BGMDownloadTask2;
import com.dalvivo.actibook.service.asynctask2.DetailPageBitmapDownloadTask2;
import com.dalvivo.actibook.service.asynctask2.DownloadTask;
import com.dalvivo.actibook.service.asynctask2.HDPageBitmapDownloadTask2;
import com.dalvivo.actibook.service.asynctask2.PageBitmapDownloadTask2;
import com.dalvivo.actibook.service.asynctask2.TextPageDownloadTask2;
import com.dalvivo.actibook.service.asynctask2.ThumbnailPageBitmapDownloadTask2;
import com.dalvivo.actibook.service.interfaces.BGMDownloadable;
import com.dalvivo.actibook.service.interfaces.CollectiveFileDownloadable;
import com.dalvivo.actibook.service.interfaces.DetailPageBitmapDownloadable;
import com.dalvivo.actibook.service.interfaces.HDPageBitmapDownloadable;
import com.dalvivo.actibook.service.interfaces.PageBitmapDownloadable;
import com.dalvivo.actibook.service.interfaces.SystemFileDownloadable;
import com.dalvivo.actibook.service.interfaces.TextPageDownloadable;
import com.dalvivo.actibook.service.interfaces.ThumbnailDownloadable;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.ViewerUtil;
import com.dalvivo.actibook.util.xmlparser.FileListXMLParser;
import com.dalvivo.actibook.util.xmlparser.PagesXMLParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * 絵本ファイルをまとめダウンロードする機能を提供する
 */
public class CollectiveFileDownloader implements PageBitmapDownloadable,
		DetailPageBitmapDownloadable,HDPageBitmapDownloadable,ThumbnailDownloadable,
		SystemFileDownloadable,BGMDownloadable,TextPageDownloadable,
		NetBroadcastReceiver.NetEventHandler {

	private static final String TAG = "CollectiveFileDownloader";
	/**
	 * Added to the total in setInitialProgress, and added to the downloaded count in one step once
	 * downloadXmlFiles has saved its XML files while the network is up.
	 */
	private static final int XML_FILE_COUNT = 3;
	private static final int SYSTEM_FILE_COUNT = 1;

	private static final int BGM_FILE_COUNT = 1;

	public static final int CHILD_INDEX_BOOK_IMAGE = 0;
	public static final int CHILD_INDEX_COVER_PROGRESS_BAR = 1;
	public static final int CHILD_INDEX_DELETE_BUTTON = 2;
	public static final int CHILD_INDEX_DOWNLOAD_PROGRESS_BAR = 3;
	public static final int CHILD_INDEX_TXT_DOWNLOAD_STATE = 4;
	private ProgressBar mDownloadProgressBar;
	private TextView mProgressPercent;

	private CollectiveFileDownloadable mCaller;

	private Context mContext;
	/**
	 * Set by stopDownload and cleared by init and startDownload; every callback returns at once
	 * while it is true, so no count moves after a stop.
	 */
	private boolean mIsDownloadStopped = false;

	/**
	 * Bound to the Looper of the thread that constructs this object; updateProgress posts its view
	 * updates here, so they run on that thread.
	 */
	private final Handler mHandler = new Handler();

	private Book mBook;
	private Book mHDBook;
	/**
	 * Filled by ViewerUtil in init; elements 0 and 1 are multiplied to get the HD tiles per page,
	 * and a product of zero makes the chain skip the HD stage.
	 */
	private int[] mHDDivPerPageArray;
	/**
	 * Standard-resolution counterpart of mHDDivPerPageArray; a product of zero skips the detail
	 * stage in pageDownloadCompleted.
	 */
	private int[] mSDDivPerPageArray;
	private Storage mStorage;
	private String mBookId;
	private int mBookCsid;
	private String mBookUrl;
	private String mKey;
	private String mAuthorString;
	private boolean mIsDrm;

	/**
	 * Shared by every callback and by downloadXmlFiles, always changed under the lock on this; it
	 * is compared with mTotalFileCount to detect completion.
	 */
	private int mDownloadedFileCount;
	private int mPageDownloadedCount = 0;
	private int mDetailPageDownloadedCount = 0;
	private int mHDPageDownloadedCount = 0;
	private int mTextPageDownloadedCount = 0;
	private int thumbnailPageDownloadedCount = 0;

	// 実際に、ダウンロードする前にダウンロード済み数
	private int mDownloadedFileCountBeforeStarting;
	/**
	 * Computed once in setInitialProgress and used as the divisor in every percentage; its fixed
	 * parts add 5, so it is at least 5 whenever the page count is not negative.
	 */
	private int mTotalFileCount;

	private int mPageCount;
	private SystemFileDownloadTask mSystemTask;

	private int mLinkSoundCount;
	private int mfileListLinkCount;
	private int mPageMusicCount;
	private int mMovieCount;
	/**
	 * Static, so it is shared by all instances; stopDownload acts only while it is true.
	 */
	public static boolean isDownloading = false;
	/**
	 * Static flag that an offline event clears; onNetChange restarts the download only while it is
	 * false.
	 */
	private static boolean isStartDownload = true;

	/**
	 * Only decides whether setInitialProgress makes the progress bar visible.
	 */
	private boolean isReaded = true;

	/**
	 * ダウンロード済みファイル数を０でリセットする
	 */
	public void initDownloadDatas() {
		// Resets the same counters that onNetChange resets before a restart.
		mPageDownloadedCount = 0;
		mDetailPageDownloadedCount = 0;
		mHDPageDownloadedCount = 0;
		mTextPageDownloadedCount = 0;
		thumbnailPageDownloadedCount = 0;
		mDownloadedFileCountBeforeStarting = 0;
		mDownloadedFileCount = 0;
	}

	/**
	 * ダウンロード状況を表示するViewをセットする
	 * @param downloadProgressBar
	 * @param progressPercent
	 */
	public void setViews(ProgressBar downloadProgressBar, TextView progressPercent) {
		// The bar is stored here because setInitialProgress, called from init, calls setMax on it
		// unconditionally, so the views are expected to be set before init.
		mDownloadProgressBar = downloadProgressBar;
		mProgressPercent = progressPercent;
		DebugUtil.i(TAG, "mProgressPercent hashCode is " + mProgressPercent.hashCode());
		DebugUtil.i(TAG, "mProgressPercent visible is " + mProgressPercent.getVisibility());
	}

	/**
	 * クライアントより、パラメータをセットする
	 * 
	 * @param caller
	 * @param context
	 * @param url
	 * @param bookCsid
	 * @param authorString
	 * @param book
	 * @param hdBook
	 * @param storage
	 * @param key
	 * @param isDrm
	 */
	public void init(CollectiveFileDownloadable caller, Context context,
			String url, int bookCsid, String authorString, Book book,
			Book hdBook, Storage storage, String key, boolean isDrm) {
		mCaller = caller;
		mContext = context;
		mBook = book;
		mHDBook = hdBook;
		mStorage = storage;
		mKey = key;
		mIsDrm = isDrm;
		mIsDownloadStopped = false;

		// mBook must be non-null here, and its total must parse as an int, or parseInt throws
		// NumberFormatException.
		mBookId = mBook.getId();
		mBookCsid = bookCsid;
		mBookUrl = url;
		mAuthorString = authorString;
		mPageCount = Integer.parseInt(mBook.getTotal());
		mHDDivPerPageArray = ViewerUtil.calculateHDImageCount(mHDBook);
		mSDDivPerPageArray = ViewerUtil.calculateSDImageCount(mBook);
		if (mDownloadProgressBar != null) {
			mDownloadProgressBar.setVisibility(ProgressBar.INVISIBLE);
		}
		// Needs mBook, mHDBook, both div arrays, mBookUrl and mKey to be assigned first, which is
		// why it comes last.
		setInitialProgress();
	}

	/**
	 * クライアントより、ダウンロードを開始する
	 */
	public final void startDownload() {
		DebugUtil.i(TAG, "start download...");

		mIsDownloadStopped = false;
		isDownloading = true;
		isStartDownload = true;
		// downloadPage and downloadBgmFiles only start asynchronous tasks, while downloadXmlFiles
		// calls FileCache directly on this thread, so the XML saves run in parallel with the page
		// and BGM tasks.
		new Thread() {
			@Override
			public void run() {
				downloadPage();
				downloadXmlFiles();
				downloadBgmFiles();
			}
		}.start();
	}

	/**
	 * クライアントより、ダウンロードを停止する
	 */
	public final void stopDownload() {
		DebugUtil.i(TAG, "stop download");

		// Does nothing unless a download is running; it sets the static
		// DownloadTask.isDownloadStop flag and stops the system task if one has been created, then
		// tells the caller.
		if (isDownloading) {
			mIsDownloadStopped = true;
			DownloadTask.isDownloadStop = true;
			isDownloading = false;
			if (mSystemTask != null) {
				mSystemTask.setIsStop(true);
			}
			mCaller.onCollectiveDownloadStopped();
		}
	}

	/**
	 * ダウンロード済みファイル数を保存する
	 */
	public void saveDownloadFileCount() {
		// Saves only when the count has grown past the count already present before starting, so a
		// counter reset to zero does not overwrite a larger saved value.
		if (mDownloadedFileCount > mDownloadedFileCountBeforeStarting) {
			mCaller.saveDownloadFileCount(mBookId, mBookCsid,
					mDownloadedFileCount);
		}
	}

	/**
	 * ダウンロード状況を示すProgressBarをリセットする
	 * @param progressBar
	 */
	public final void resetDownloadProgressBar(ProgressBar progressBar) {
		mDownloadProgressBar = progressBar;
		mDownloadProgressBar.setMax(100);
		// Shows whichever of the two counts is larger; for example, with a total of 200, 50 files
		// before starting and 10 now, the bar shows 50*100/200 = 25%.
		if (mDownloadedFileCount < mDownloadedFileCountBeforeStarting) {
			mDownloadProgressBar
					.setProgress(mDownloadedFileCountBeforeStarting * 100
							/ mTotalFileCount);
			mProgressPercent
					.setText(mDownloadedFileCountBeforeStarting * 100
							/ mTotalFileCount + "%");
		} else {
			mDownloadProgressBar
					.setProgress(mDownloadedFileCount * 100 / mTotalFileCount);
			mProgressPercent
					.setText(mDownloadedFileCount * 100 / mTotalFileCount + "%");
		}
	}

	@Override
	public synchronized void bitmapDownloaded(Bitmap result, int pageNo, int viewType) {
		// Each file callback ignores results after a stop or while offline, so those files are not
		// counted.
		if (mIsDownloadStopped) {
			return;
		}
		if (!NetworkUtil.isConnected(mContext)) {
			return;
		}
		mDownloadedFileCount++;
		mPageDownloadedCount++;
		// The comparison is >=, so every call from the threshold on starts the next stage; with 10
		// pages, the 10th call starts the detail stage.
		if (mPageDownloadedCount >= mPageCount) {
			DebugUtil.d(TAG, "mPageDownloadedCount : "
					+ mPageDownloadedCount);
			pageDownloadCompleted();
		}
		updateProgress();
	}

	@Override
	public synchronized void detailBitmapDownloaded(Bitmap result, int pageNo, int position, int viewType) {
		if (mIsDownloadStopped) {
			return;
		}
		if (!NetworkUtil.isConnected(mContext)) {
			return;
		}
		mDownloadedFileCount++;
		mDetailPageDownloadedCount++;
		// Expected tiles are pages times the SD grid; for example, 10 pages with a 2 by 3 grid
		// finish the stage on the 60th tile.
		if (mDetailPageDownloadedCount >= mPageCount
				* mSDDivPerPageArray[0] * mSDDivPerPageArray[1]) {
			DebugUtil.d(TAG, "mDetailPageDownloadedCount : "
					+ mDetailPageDownloadedCount);
			detailPageDownloadCompleted();
		}
		updateProgress();
	}

	@Override
	public synchronized void hdBitmapDownloaded(Bitmap result, int pageNo, int position, int viewType) {
		if (mIsDownloadStopped) {
			return;
		}
		if (!NetworkUtil.isConnected(mContext)) {
			return;
		}
		mDownloadedFileCount++;
		mHDPageDownloadedCount++;
		// Same rule as the detail stage, using the HD grid; 10 pages with a 4 by 4 grid finish on
		// the 160th tile.
		if (mHDPageDownloadedCount >= mPageCount * mHDDivPerPageArray[0]
				* mHDDivPerPageArray[1]) {
			hdPageDownloadCompleted();
		}
		updateProgress();
	}


	@Override
	public synchronized void textPageDownloaded(int pageNo,StringBuffer txt) {
		if (mIsDownloadStopped) {
			return;
		}
		if (!NetworkUtil.isConnected(mContext)) {
			return;
		}
		mDownloadedFileCount++;
		mTextPageDownloadedCount++;
		if (mTextPageDownloadedCount >= mPageCount) {
			DebugUtil.d(TAG, "mTextPageDownloadedCount : "
					+ mTextPageDownloadedCount);
			textPageDownloadCompleted();
		}
		updateProgress();
	}

	@Override
	public synchronized void thumbnailDownloaded(ImageView iView, Bitmap bit,ProgressBar progressBar) {
		if (mIsDownloadStopped) {
			return;
		}

		if (!NetworkUtil.isConnected(mContext)) {
			return;
		}
		mDownloadedFileCount++;
		thumbnailPageDownloadedCount++;
		if (thumbnailPageDownloadedCount >= mPageCount) {
			DebugUtil.d(TAG, "thumbnailPageDownloadedCount : "
					+ thumbnailPageDownloadedCount);
			thumbnailDownloadCompleted();
		}
		updateProgress();
	}


	@Override
	public synchronized void systemFileDownloaded(Boolean result) {
		if (mIsDownloadStopped) {
			return;
		}
		// Counts only a true result and skips the network check; this is the one file that
		// SYSTEM_FILE_COUNT reserves in the total.
		if (result) {
			mDownloadedFileCount++;
			DebugUtil.d(TAG, "systemFileDownloaded mDownloadedFileCount : "
					+ mDownloadedFileCount);
			updateProgress();
		}

	}

	@Override
	public synchronized void bgmDownloaded(Boolean result) {
		if (mIsDownloadStopped) {
			return;
		}
		if (!NetworkUtil.isConnected(mContext)) {
			return;
		}
		// Counts the BGM file whatever the result is, as long as the download runs and the network
		// is up.
		mDownloadedFileCount++;
		updateProgress();
	}

	private boolean isDownloadCompleted() {
		// Equality, not >=, so completion is reported only on an update whose count equals the
		// total exactly.
		return mDownloadedFileCount == mTotalFileCount;
	}

	private synchronized void updateProgress() {
		// The runnable reads the counts when it runs, not when it was posted, so several queued
		// posts may draw the same value.
		mHandler.post(new Runnable() {
			@Override
			public void run() {

				if ((mDownloadedFileCount > mDownloadedFileCountBeforeStarting)
						&& (mDownloadProgressBar != null)) {
					// Integer arithmetic rounds down; for example, 37 of 200 files gives 3700/200
					// = 18%.
					mDownloadProgressBar.setProgress(mDownloadedFileCount
							* 100 / mTotalFileCount);
					mProgressPercent.setText(mDownloadedFileCount * 100
							/ mTotalFileCount
							+ "%");
				}
				if (isDownloadCompleted()) {

					onDownloadCompleted();
				}
			}
		});
	}

	private void onDownloadCompleted() {
		DebugUtil.i(TAG, "onDownloadCompleted...");

		// isDownloading is cleared only inside this branch, which runs when a progress bar is
		// still attached.
		if (mDownloadProgressBar != null) {
			mDownloadProgressBar.setVisibility(ProgressBar.INVISIBLE);
			mDownloadProgressBar.destroyDrawingCache();
			mDownloadProgressBar = null;
			isDownloading = false;
		}
		System.gc();

		mCaller.onCollectiveDownloadCompleted();
	}

	private final void setInitialProgress() {
		if (isReaded && mDownloadProgressBar != null) {
			mDownloadProgressBar.setVisibility(ProgressBar.VISIBLE);
		}

		//Standard image resolution count
		int countPerBookPage = 0;
		// Sorts the list that getDivCount returns and takes its last entry as the standard grid,
		// plus one for the whole-page image; for example, an entry of x=3, y=2 gives 7 files per
		// page.
		ArrayList<DivCount> divList = (ArrayList<DivCount>) mBook.getDivCount();
		if (divList != null && divList.size() >= 1) {
			Collections.sort(divList);
			int x = divList.get(divList.size() - 1).getX();
			int y = divList.get(divList.size() - 1).getY();
			countPerBookPage = x * y + 1;
		} else {
			// With no div list, the grid comes from mSDDivPerPageArray, again plus one for the
			// whole-page image.
			countPerBookPage = mSDDivPerPageArray[0] * mSDDivPerPageArray[1] + 1;
		}
		//HD image resolution count
		divList = (ArrayList<DivCount>) mHDBook.getDivCount();
		// The HD branch needs at least two entries and uses the first entry after sorting; for
		// example, x=4, y=4 adds 17 files per page.
		if (divList != null && divList.size() >= 2) {
			Collections.sort(divList);
			int x = divList.get(0).getX();
			int y = divList.get(0).getY();
			//Just add HD Book default image
			countPerBookPage += x * y + 1;
		} else {
			countPerBookPage += mHDDivPerPageArray[0] * mHDDivPerPageArray[1]
					+ 1;
		}
		//Text page count
		if (mBook.isSearchTool()) {
			countPerBookPage++;
		}

		String urlString = mBookUrl + "filelist.xml" + mAuthorString;
		ArrayList<FileList> fileLists = new FileListXMLParser(urlString).parse(
				getFileListLinkFilePath(), mKey, mIsDrm);
		mfileListLinkCount = 0;
		// Only entries with a non-empty file name count toward the file list links.
		if (fileLists != null) {
			for (int i = 0; i < fileLists.size(); i++) {
				if ((fileLists.get(i).getFile() != null)
						&& !"".equals(fileLists.get(i).getFile())) {
					mfileListLinkCount++;
				}
			}
			fileLists.clear();
		}

		// pageLinkList全件を対象にリンク音声数を取得
		mLinkSoundCount = 0;
		Map<String,ArrayList<PageLink>> pageLinkListMap = AppApplication.getInstance().getPageLinkListMap();
		if (pageLinkListMap.containsKey(mBookId)) {
			ArrayList<PageLink> pageLinkList  = pageLinkListMap.get(mBookId);

			if(pageLinkList != null) {
				for (int i = 0; i < pageLinkList.size(); i++) {
					// Entries whose kind is 3, 7 or 9 are counted as link sounds.
					if (pageLinkList.get(i).getKind() == 3
							|| pageLinkList.get(i).getKind() == 7
							|| pageLinkList.get(i).getKind() == 9) {
						mLinkSoundCount++;
					}
				}
			}
		}

		String uri = mBookUrl + "pages.xml" + mAuthorString;
		ArrayList<Page> pages = new PagesXMLParser(uri).parse(getPagesFilePath(), mKey, mIsDrm);
		mPageMusicCount = 0;
		if (pages != null && pages.size() > 0) {
			for (int i = 0; i < pages.size(); i++) {
				// Pages with a non-empty music value count one file each.
				if (pages.get(i).getMusic() != null
						&& !pages.get(i).getMusic().equals("")) {
					mPageMusicCount++;
				}
			}
			pages.clear();
		}

		uri = mBookUrl + "pages.xml" + mAuthorString;
		pages = new PagesXMLParser(uri).parse(getPagesFilePath(), mKey, mIsDrm);
		mMovieCount = 0;
		if (pages != null && pages.size() > 0) {
			for (int i = 0; i < pages.size(); i++) {
				// Any non-null movie value counts, including an empty string, unlike the music
				// rule above.
				if (pages.get(i).getMovie() != null) {
					mMovieCount++;
				}
			}
			pages.clear();
		}

		//Total file count xml,image,music,video,dymo file,sys
		mTotalFileCount = mLinkSoundCount
				+ mfileListLinkCount + mPageMusicCount + mMovieCount
				+SYSTEM_FILE_COUNT+BGM_FILE_COUNT + XML_FILE_COUNT + mPageCount * countPerBookPage;

		// The total is saved before any file is fetched, so the caller knows the expected count
		// even if the download never finishes.
		mCaller.saveDownloadFileTotalCount(mBookId, mBookCsid, mTotalFileCount);
		
		// While offline, nothing will be fetched, so the saved count from an earlier run becomes
		// the current count.
		if (!NetworkUtil.isConnected(mContext)) {
			mDownloadedFileCount = mCaller
					.getDownloadFileCount(mBookId, mBookCsid);
		}

		mDownloadProgressBar.setMax(100);
		// The initial bar shows the count from before starting; with 0 it starts at 0%.
		mDownloadProgressBar.setProgress(mDownloadedFileCountBeforeStarting
				* 100 / mTotalFileCount);

	}

	private void pageDownloadCompleted() {
		DebugUtil.i(TAG, "page download completed...");

		// A zero tile grid skips the detail task and calls the next step of the chain directly.
		if (mSDDivPerPageArray[0] * mSDDivPerPageArray[1] != 0) {
			downloadDetailPage();
		} else {
			detailPageDownloadCompleted();
		}

	}

	private void detailPageDownloadCompleted() {
		DebugUtil.i(TAG, "detail page download completed...");

		// Same skip rule for the HD stage, based on the HD grid.
		if (mHDDivPerPageArray[0] * mHDDivPerPageArray[1] != 0) {
			downloadHDPage();
		} else {
			hdPageDownloadCompleted();
		}

	}

	private void hdPageDownloadCompleted() {
		DebugUtil.i(TAG, "hd page download completed...");

		// Only search-tool books have a text stage; other books go straight to thumbnails.
		if (mBook.isSearchTool()) {
			downloadTextPage();
		} else {
			downloadThumbnail();
		}

	}

	private void textPageDownloadCompleted() {
		DebugUtil.i(TAG, "text page download completed...");

		downloadThumbnail();
	}

	private void thumbnailDownloadCompleted() {
		DebugUtil.i(TAG, "thumbnail download completed...");

		downloadSystemFiles();
	}

	private void downloadSystemFiles() {
		// The task is kept in mSystemTask so stopDownload and onNetChange can stop it; its stop
		// flag is cleared before it runs.
		mSystemTask = new SystemFileDownloadTask(this, getLinkFilePath(mBookId),
				getPageLinkFilePath(), getPagesFilePath(),getFileListLinkFilePath(),mBookUrl,
				mBookId, mBookCsid, mStorage, mAuthorString, mKey, true,
				mIsDrm);
		mSystemTask.setIsStop(false);
		mSystemTask.setContext(mContext);
		mSystemTask.executeOnExecutor(Executors.newCachedThreadPool());
	}

	private void downloadBgmFiles() {
		// The stop flag is passed as a primitive, so the task gets its value at this moment only.
		BGMDownloadTask2 bgmTask = new BGMDownloadTask2(this,mIsDownloadStopped,mBook,
				mBookUrl,mAuthorString,mStorage,mKey,mIsDrm,mPageCount);
		bgmTask.executeOnExecutor(Executors.newCachedThreadPool());
	}

	private void downloadXmlFiles() {
		if (!mIsDownloadStopped) {
			// getZoomsdFolder must be non-null, since equals is called on it; the HD ibook.xml is
			// fetched from the ipad folder only when that folder name is not empty.
			FileCache.saveXMLFile(getBookFilePath(), mBookUrl + "ibook.xml"
					+ mAuthorString, mKey, mIsDrm);
			if(!mBook.getZoomsdFolder().equals("")){
				FileCache.saveXMLFile(getHDBookFilePath(), mBookUrl + "ipad" +
						"/" +
						"ibook.xml" + mAuthorString, mKey, mIsDrm);
			}
			FileCache.saveXMLFile(getLinkFilePath(), mBookUrl + "link.xml"
					+ mAuthorString, mKey, mIsDrm);
			FileCache.saveXMLFile(getContentFilePath(), mBookUrl
					+ "icontent.xml" + mAuthorString, mKey, mIsDrm);
			FileCache.saveXMLFile(getPagesFilePath(), mBookUrl
					+ "pages.xml" + mAuthorString, mKey, mIsDrm);
			FileCache.saveXMLFile(getFileListLinkFilePath(), mBookUrl
					+"filelist.xml" + mAuthorString, mKey, mIsDrm);

			if (NetworkUtil.isConnected(mContext)) {
				// Adds the XML_FILE_COUNT files that the total reserves, and only if the network
				// is up at this point; the cover images below add nothing to the count.
				synchronized (this) {
					mDownloadedFileCount += XML_FILE_COUNT;
				}
			}

			//Download different size of cover files
			FileCache.saveJpegFile(getCoverFilePath(), mBookUrl + "cover.jpg"
					+ mAuthorString, mKey, mIsDrm);
			FileCache.saveJpegFile(getCover2FilePath(), mBookUrl + "cover2.jpg"
					+ mAuthorString, mKey, mIsDrm);
			updateProgress();
		}
	}

	private void downloadTextPage() {
		TextPageDownloadTask2 task = new TextPageDownloadTask2(this,mIsDownloadStopped,mBook,
				mBookUrl,mAuthorString,mStorage,mKey,mIsDrm,mPageCount);
		task.executeOnExecutor(Executors.newCachedThreadPool());
	}

	private void downloadThumbnail() {
		ThumbnailPageBitmapDownloadTask2 task = new ThumbnailPageBitmapDownloadTask2(this,mIsDownloadStopped,mBook,
				mBookUrl,mAuthorString,mStorage,mKey,mIsDrm,mPageCount,mContext);
		task.executeOnExecutor(Executors.newCachedThreadPool());
	}

	private void downloadPage() {
		// Each stage task runs on its own new cached thread pool.
		PageBitmapDownloadTask2 task = new PageBitmapDownloadTask2(this,mIsDownloadStopped,mBook,
				mBookUrl,mAuthorString,mStorage,mKey,mIsDrm,mPageCount);
		task.executeOnExecutor(Executors.newCachedThreadPool());
	}

	private void downloadDetailPage() {
		DetailPageBitmapDownloadTask2 task = new DetailPageBitmapDownloadTask2(this,mIsDownloadStopped,mBook,
				mBookUrl,mAuthorString,mStorage,mKey,mIsDrm,mPageCount,mSDDivPerPageArray);
		task.executeOnExecutor(Executors.newCachedThreadPool());
	}

	private void downloadHDPage() {
		HDPageBitmapDownloadTask2 task = new HDPageBitmapDownloadTask2(this,mIsDownloadStopped,mHDBook,
				mBookUrl,mAuthorString,mStorage,mKey,mIsDrm,mPageCount,mHDDivPerPageArray);

		task.executeOnExecutor(Executors.newCachedThreadPool());
	}

	private final String getCoverFilePath() {
		return mStorage.getCachePath("cover.jpg");
	}

	private final String getCover2FilePath() {
		return mStorage.getCachePath("cover2.jpg");
	}


	private final String getBookFilePath() {
		return mStorage.getCachePath("ibook.xml");
	}

	private final String getHDBookFilePath() {
		return mStorage.getCachePath("ibook_hd.xml");
	}

	private final String getLinkFilePath() {
		return mStorage.getCachePath("link.xml");
	}

	private final String getContentFilePath() {
		return mStorage.getCachePath("icontent.xml");
	}

	/**
	 * Get Link relative file path
	 * @param bookId	book id
	 * @return			file path
	 */
	private final String getLinkFilePath(String bookId) {
		// bookId is not used, so this returns the same path as getLinkFilePath().
		return mStorage.getCachePath("link.xml");
	}

	/**
	 * Get Page Link relative file path
	 * @return	file path
	 */
	private final String getPageLinkFilePath() {
		return mStorage.getCachePath("pagelink.xml");
	}

	/**
	 * Get page file path
	 * @return		file path
	 */
	private final String getPagesFilePath() {
		return mStorage.getCachePath("pages.xml");
	}

	private final String getFileListLinkFilePath() {
		return mStorage.getCachePath("filelist.xml");
	}

	/**
	 * Read by saveDownloadFileCount, resetDownloadProgressBar and updateProgress as the baseline
	 * the current count must pass.
	 */
	public void setDownloadedFileCountBeforeStarting(
			int downloadedFileCountBeforeStarting) {
		this.mDownloadedFileCountBeforeStarting = downloadedFileCountBeforeStarting;
	}

	public int getDownloadedFileCountBeforeStarting() {
		return mDownloadedFileCountBeforeStarting;
	}

	public boolean isReaded() {
		return isReaded;
	}

	public void setReaded(boolean isReaded) {
		this.isReaded = isReaded;
	}

	@Override
	public synchronized void hdBitmapDownloaded(Bitmap result, int pageNo, int row, int column,int viewType) {
		if (mIsDownloadStopped) {
			return;
		}
		if (!NetworkUtil.isConnected(mContext)) {
			return;
		}
		mDownloadedFileCount++;
		mHDPageDownloadedCount++;
		ArrayList<DivCount> divList = (ArrayList<DivCount>) mHDBook.getDivCount();
		Collections.sort(divList);
		int hdWidth = divList.get(0).getX();
		int hdHeight = divList.get(0).getY();

		if (mHDPageDownloadedCount >= mPageCount * hdWidth
				* hdHeight) {
			hdPageDownloadCompleted();
		}
		updateProgress();
	}

	@Override
	public synchronized void detailBitmapDownloaded(Bitmap result, int pageNo, int row, int column,int viewType) {
		if (mIsDownloadStopped) {
			return;
		}
		if (!NetworkUtil.isConnected(mContext)) {
			return;
		}
		mDownloadedFileCount++;
		mDetailPageDownloadedCount++;
		ArrayList<DivCount> divList = (ArrayList<DivCount>) mBook.getDivCount();
		Collections.sort(divList);

		int sizeWidth = divList.get(divList.size()-1).getX();
		int sizeHeight = divList.get(divList.size()-1).getY();
		if (mDetailPageDownloadedCount >= mPageCount
				* sizeWidth*sizeHeight) {
			detailPageDownloadCompleted();
		}
		updateProgress();
	}

	@Override
	public void onNetChange() {

		// State 0 is handled as offline, and states 1 and 2 as online; any other state changes
		// nothing.
		int netState = NetworkUtil.getNetworkState(mContext);
		switch (netState) {
		case 0:
			DebugUtil.e(TAG, "offline, stop download");
			isStartDownload = false;
			// The running tasks stop here, so that only the restart below fetches and counts.
			DownloadTask.isDownloadStop = true;
			if (mSystemTask != null) {
				mSystemTask.setIsStop(true);
			}
			break;

		case 1:
		case 2:
			DebugUtil.e(TAG, "online, start download");
			// Restarts only after an offline event has cleared isStartDownload, files remain and
			// the download was not stopped. All counts go back to zero, so the whole chain runs
			// again from the first page.
			if(!isStartDownload && !mIsDownloadStopped && mDownloadedFileCount < mTotalFileCount){
				// ファイル数を０でリセットする
				mPageDownloadedCount = 0;
				mDetailPageDownloadedCount = 0;
				mHDPageDownloadedCount = 0;
				mTextPageDownloadedCount = 0;
				thumbnailPageDownloadedCount = 0;
				mDownloadedFileCountBeforeStarting = 0;
				mDownloadedFileCount = 0;
				startDownload();
				isStartDownload = true;
			}
			break;
		}
	}

}
