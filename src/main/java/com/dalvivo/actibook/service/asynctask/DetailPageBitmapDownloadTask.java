/*
 * Loads one page image as a Bitmap for a detail view, reading it first from the JPEG file cache
 * and otherwise downloading it from the server and writing it back into that cache. setUri and
 * setDownloadManager must be called before executeAction, because downloadImage reads the URI and
 * calls the download manager. The manager is told downloadStarted on the worker thread and
 * downloadCompleted on the UI thread. The result goes to the adapter through one of two
 * detailBitmapDownloaded overloads, chosen by the i and j values given to the constructor.
 */
package com.dalvivo.actibook.service.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.DetailPageBitmapDownloadable;
import com.dalvivo.actibook.service.interfaces.HttpDownloader;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.JPEGFileCache;

import java.util.concurrent.Executors;

/**
 * MagaRead Detail Page Bitmap Download Task Class.
 *
 */
public class DetailPageBitmapDownloadTask extends AsyncTask<String, Integer, Bitmap> implements HttpDownloader {
	
	/** MagaRead Detail Page Bitmap Downloadable Interface Instance */
	private DetailPageBitmapDownloadable mAdapter;
	
	/** Page image URI */
	private String mUri;
	
	/** Cache File Path */
	private String mCacheFilePath;
	
	/** HTTP Download Manager */
	private HttpDownloadManager httpDownloadManager;
	
	/** Progress Bar */
	public ProgressBar mProgressBar;
	
	/**
	 * Passed back to the adapter only when i or j is zero, which is always the case after the
	 * first constructor.
	 */
	public int mPosition;
	
	public int mPageNum;
	
	private int mViewType;
	
	private String mKey;
	
	private boolean mIsDrm;
	
	private int i;
	
	private int j;
	
	/**
	 * MagaRead Detail Page Bitmap Loader Constructor
	 * @param imageAdapter	DetailPageBitmapDownloadable Interface Instance
	 * @param opt			BitmapFactory.Options
	 * @param cacheFilePath	cache file path
	 */
	public DetailPageBitmapDownloadTask(DetailPageBitmapDownloadable imageAdapter, BitmapFactory.Options opt, String cacheFilePath, int page_num, int position, int viewType, String key, boolean isDrm) {
		this.mAdapter = imageAdapter;
		this.mCacheFilePath = cacheFilePath;
		this.mPageNum = page_num;
		this.mPosition = position;
		this.mViewType = viewType;
		this.mKey = key;
		this.mIsDrm = isDrm;
	}
	
	/**
	 * Leaves mPosition at zero, so if i or j is zero the callback falls back to the position form
	 * with position 0.
	 */
	public DetailPageBitmapDownloadTask(DetailPageBitmapDownloadable imageAdapter, BitmapFactory.Options opt, String cacheFilePath, int page_num, int i,int j, int viewType, String key, boolean isDrm) {
		this.mAdapter = imageAdapter;
		this.mCacheFilePath = cacheFilePath;
		this.mPageNum = page_num;
		this.mViewType = viewType;
		this.mKey = key;
		this.mIsDrm = isDrm;
		this.i = i;
		this.j = j;
	}
	
	/**
	 * Download this page Bitmap.
	 * @return Page Bitmap
	 */
	public Bitmap downloadImage() {
		httpDownloadManager.downloadStarted();
		Bitmap bitmap = JPEGFileCache.getImage(mCacheFilePath, mKey, mIsDrm);
		// A recycled cached bitmap counts as a miss, so the page is fetched again rather than
		// handed back in an unusable state.
		if(bitmap == null || bitmap.isRecycled()) {
			bitmap = FileCache.decodeFromServer(mUri, null);
			if(bitmap != null) {
				// Only a decoded bitmap is cached, so a failed download leaves the cache as it was
				// and null reaches the adapter.
				JPEGFileCache.saveImage(mCacheFilePath, bitmap, mKey, mIsDrm);
			}
		}
		return bitmap;
	}
	
	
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
		// Both must be nonzero; for example i=2, j=0 selects the position overload.
		if(i!=0 && j!=0) {
			mAdapter.detailBitmapDownloaded(result, mPageNum, i,j, mViewType);
		} else {
			mAdapter.detailBitmapDownloaded(result, mPageNum, mPosition, mViewType);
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
		// Runs on a newly created cached thread pool instead of AsyncTask's default serial
		// executor, so several page tasks can download in parallel.
		this.executeOnExecutor(Executors.newCachedThreadPool());
		
	}
	
}
