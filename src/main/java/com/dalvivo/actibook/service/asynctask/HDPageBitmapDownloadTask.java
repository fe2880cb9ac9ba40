/*
 * Loads one high-resolution page image as a Bitmap, using the JPEG file cache first and otherwise
 * downloading from the URI and saving the decoded image back into the cache. Callers must set the
 * URI and the download manager before executeAction, as downloadImage calls downloadStarted on the
 * worker thread and onPostExecute calls downloadCompleted on the UI thread. The bitmap, possibly
 * null, is delivered through one of two hdBitmapDownloaded overloads, depending on whether the
 * constructor set i and j.
 */
package com.dalvivo.actibook.service.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.HDPageBitmapDownloadable;
import com.dalvivo.actibook.service.interfaces.HttpDownloader;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.JPEGFileCache;

import java.util.concurrent.Executors;

public class HDPageBitmapDownloadTask extends AsyncTask<String, Integer, Bitmap> implements HttpDownloader {

	/** HD Page Bitmap Downloadable Interface Instance */
	private HDPageBitmapDownloadable mAdapter;

	/** Page image URI */
	private String mUri;

	/** Cache File Path */
	private String mCacheFilePath;

	/** HTTP Download Manager */
	private HttpDownloadManager httpDownloadManager;

	/** Progress Bar */
	public ProgressBar mProgressBar;

	public int mPageNum;

	public int mPosition;

	private int mViewType;
	
	private String mKey;
	
	private boolean mIsDrm;

	/**
	 * HD Page Bitmap Loader Constructor
	 * @param imageAdapter	HDPageBitmapDownloadable Interface Instance
	 * @param opt			BitmapFactory.Options
	 * @param cacheFilePath	cache file path
	 */
	public HDPageBitmapDownloadTask(HDPageBitmapDownloadable imageAdapter, BitmapFactory.Options opt, String cacheFilePath, int page_num, int position, int viewType, String key, boolean isDrm) {
		this.mAdapter = imageAdapter;
		this.mCacheFilePath = cacheFilePath;
		this.mPageNum = page_num;
		this.mPosition = position;
		this.mViewType = viewType;
		this.mKey = key;
		this.mIsDrm = isDrm;
	}

	/**
	 * mPosition stays zero here, so this form reaches the two-index callback only when both i and
	 * j are nonzero.
	 */
	public HDPageBitmapDownloadTask(HDPageBitmapDownloadable imageAdapter, BitmapFactory.Options opt, String cacheFilePath, int page_num, int i,int j, int viewType, String key, boolean isDrm) {
		this.mAdapter = imageAdapter;
		this.mCacheFilePath = cacheFilePath;
		this.mPageNum = page_num;
		this.i = i;
		this.j = j;
		this.mViewType = viewType;
		this.mKey = key;
		this.mIsDrm = isDrm;
	}
	
	/**
	 * Download this page Bitmap.
	 * @return Page Bitmap
	 */
	public Bitmap downloadImage() {
		httpDownloadManager.downloadStarted();
		Bitmap bitmap = JPEGFileCache.getImage(mCacheFilePath, mKey, mIsDrm);
		// A cached bitmap that is null or recycled counts as a miss and triggers a server fetch.
		if(bitmap == null || bitmap.isRecycled()) {
			bitmap = FileCache.decodeFromServer(mUri, null);
			if(bitmap != null) {
				JPEGFileCache.saveImage(mCacheFilePath, bitmap, mKey, mIsDrm);
			}
		}
		return bitmap;
	}

	private int i;

	private int j;


	public void setUri(String uri) {
		this.mUri = uri;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		return downloadImage();
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		httpDownloadManager.downloadCompleted();
		// Both must be nonzero; a zero in either, as the first constructor leaves them, selects
		// the position callback.
		if(i!=0 && j!=0) {
			mAdapter.hdBitmapDownloaded(result, mPageNum, i,j, mViewType);
		} else {
			mAdapter.hdBitmapDownloaded(result, mPageNum, mPosition, mViewType);
		}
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
		// A new cached pool per call lets HD page tasks run concurrently instead of queuing on
		// AsyncTask's serial executor.
		this.executeOnExecutor(Executors.newCachedThreadPool());

	}

}
