package com.dalvivo.actibook.service.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.HttpDownloader;
import com.dalvivo.actibook.service.interfaces.PageBitmapDownloadable;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.JPEGFileCache;

import java.util.concurrent.Executors;

/**
 * MagaRead Page Bitmap Download Task Class.
 *
 */
public class PageBitmapDownloadTask extends AsyncTask<String, Integer, Bitmap> implements HttpDownloader {
	/**
	 * MagaRead Page Bitmap Viewer Interface Instance
	 */
	private PageBitmapDownloadable mViewer;

	/**
	 * Book URI String
	 */
	private String mUri;

	/**
	 * Cache file Path
	 */
	private String mCacheFilePath;

	/**
	 * this Page number
	 */
	private int mPageNo;

	/**
	 * HTTP Download Manager
	 */
	private HttpDownloadManager httpDownloadManager;

	/**
	 * Show Bitmap Type:Zoom
	 */
	private int mViewType;

	/** Secret Key */
	private String mKey;

	/** isDrm */
	private boolean mIsDrm;

	/**
	 * MagaRead Page Bitmap Loader Constructor
	 * @param viewer	Bitmap Viewer
	 * @param opt		BitmapFactory.Options
	 * @param cacheFilePath	cache file path
	 */
	public PageBitmapDownloadTask(PageBitmapDownloadable viewer, BitmapFactory.Options opt, String cacheFilePath, int pageNo, int viewType, String key,boolean isDrm) {
		this.mViewer = viewer;
		this.mCacheFilePath = cacheFilePath;
		this.mPageNo = pageNo;
		this.mViewType = viewType;
		mKey = key ;
		mIsDrm = isDrm;
	}

	/**
	 * Download this page Bitmap.
	 * @return Page Bitmap
	 */
	public Bitmap downloadImage() {
		// The manager is optional here. Without one, the download is simply not counted.
		if(httpDownloadManager != null) {
			httpDownloadManager.downloadStarted();
		}
		// The cache is read first. A null or recycled bitmap falls through to the server.
		Bitmap bitmap = JPEGFileCache.getImage(mCacheFilePath, mKey, mIsDrm);
		if(bitmap == null || bitmap.isRecycled()) {
			// mUri must be set via setUri before execution. Only a non-null decoded bitmap is
			// saved, so the viewer may receive null.
			bitmap = FileCache.decodeFromServer(mUri, null);
			if(bitmap != null) {
				JPEGFileCache.saveImage(mCacheFilePath, bitmap, mKey, mIsDrm);
			}
		}

		return bitmap;
	}


	@Override
	protected Bitmap doInBackground(String... params) {
		return downloadImage();
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		// Mirrors the optional start call above, so the counts stay paired when a manager is
		// present.
		if(httpDownloadManager != null) {
			httpDownloadManager.downloadCompleted();
		}

		// Runs on the UI thread. mPageNo and mViewType let the viewer match the bitmap to its
		// page.
		mViewer.bitmapDownloaded(result, mPageNo, mViewType);
	}

	public void setUri(String uri) {
		this.mUri = uri;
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
		// A fresh cached pool per call means tasks are not serialized with other AsyncTasks.
		this.executeOnExecutor(Executors.newCachedThreadPool());
	}
}
