package com.dalvivo.actibook.service.asynctask;

import android.os.AsyncTask;

import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.HttpDownloader;
import com.dalvivo.actibook.service.interfaces.PageMusicDownloadable;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.StringUtil;

import java.io.InputStream;
import java.util.concurrent.Executors;

/**
 * MagaRead Page Music Download Task Class.
 *
 */
public class PageMusicDownloadTask extends AsyncTask<String, Integer, Boolean> implements HttpDownloader {

	/** Page Music File Name */
	private String mPageMusicFileName;

	/** Book URI String */
	private String mBookUrl;

	/** Querry String */
	private String mAuthorString;

	/** PageMusicDownloadable Interface Instance */
	private PageMusicDownloadable mCaller;

	/** Page No */
	private int mPageNo;

	/** Book Storage */
	private Storage mStorage;

	/** HTTP Download Manager */
	private HttpDownloadManager httpDownloadManager;

	/** Secret Key */
	private String mKey;

	/** Flag of Drm or Not*/
	private boolean mIsDrm;

	/**
	 * MagaRead Page Music Download Task Constructor
	 * @param caller		PageMusicDownloadable Interface Instance
	 * @param pageMusicFileName music file name
	 * @param bookId		book id
	 * @param bookUrl		book URI String
	 * @param storage		book Storage
	 */
	public PageMusicDownloadTask(PageMusicDownloadable caller, String pageMusicFileName, String bookId, String bookUrl, Storage storage, String author_string, String key, int pageNo, boolean isDrm) {
		mCaller = caller;
		mPageMusicFileName = pageMusicFileName;
		mBookUrl = bookUrl;
		mStorage = storage;
		mAuthorString = author_string;
		mKey = key;
		mPageNo = pageNo;
		mIsDrm = isDrm;
	}

	/**
	 * Download this Page Music File.
	 * @return	if successed : true, if failed : false
	 */
	public Boolean downloadPageMusic() {
		// Counted as started before any check; every return below counts it as completed.
		httpDownloadManager.downloadStarted();
		// An empty or null file name returns false without a request.
		if(StringUtil.isEmpty(mPageMusicFileName)) {
			httpDownloadManager.downloadCompleted();
			return false;
		}
		String outFilePath = mStorage.getCacheSystemPath(mPageMusicFileName);
		// A file already in the cache also returns false, so false covers both "skipped" and
		// "failed".
		if(FileCache.isExists(outFilePath)) {
			httpDownloadManager.downloadCompleted();
			return false;
		} else {
			// For example, the name "a.mp3" gives "<bookUrl>system/a.mp3<authorString>", so
			// bookUrl must end in "/".
			String url = this.mBookUrl + "system/" + mPageMusicFileName + mAuthorString;
			InputStream is = FileCache.getInputStreamFromServer(url);
			if(is != null) {
				FileCache.saveInputStream(outFilePath, is, mKey, mIsDrm);
				this.httpDownloadManager.downloadCompleted();
				return true;
			} else {
				this.httpDownloadManager.downloadCompleted();
				return false;
			}
		}
	}

	@Override
	protected Boolean doInBackground(String... params) {
		return downloadPageMusic();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the UI thread with the page number, so the caller can tell which page's music
		// finished.
		mCaller.pageMusicDownloaded(result, mPageNo);
	}


	@Override
	public void setDownloadManager(HttpDownloadManager downloadManager) {
		this.httpDownloadManager = downloadManager;
	}

	@Override
	public HttpDownloadManager getDownloadManager() {
		return this.httpDownloadManager;
	}

	@Override
	public void executeAction() {
		this.executeOnExecutor(Executors.newCachedThreadPool());
	}
}
