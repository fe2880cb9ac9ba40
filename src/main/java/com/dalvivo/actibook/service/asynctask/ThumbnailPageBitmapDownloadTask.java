/*
 * Loads a thumbnail bitmap, first from the cache file and otherwise from the server, on a
 * background thread. It saves a downloaded image back to the cache and hands the result to the
 * adapter with its image view and progress bar. setUri and setDownloadManager must be called
 * before execution. The manager is told about the start from the background thread and about the
 * end on the UI thread.
 */
package com.dalvivo.actibook.service.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.HttpDownloader;
import com.dalvivo.actibook.service.interfaces.ThumbnailDownloadable;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.JPEGFileCache;

import java.util.concurrent.Executors;

/**
 * Downloads a thumbnail image and caches it
 *
 */
public class ThumbnailPageBitmapDownloadTask extends AsyncTask<String, Integer, Bitmap> implements HttpDownloader {
	private String mCacheFilePath;
	private String mKey;
	private boolean mIsDrm;
	private String mUri;
    private ThumbnailDownloadable mAdapter;
    private HttpDownloadManager httpDownloadManager;
    private BitmapFactory.Options mOpt;

    public ImageView mImageView;
    public ProgressBar mProgressBar;

	public ThumbnailPageBitmapDownloadTask(ThumbnailDownloadable imageAdapter, 
										  ImageView iView, 
										  BitmapFactory.Options opt,
										  String cacheFilePath, 
										  ProgressBar progressBar, 
										  String key, 
										  boolean isDrm){
		mAdapter = imageAdapter;
		mCacheFilePath = cacheFilePath;
		mImageView = iView;
		mProgressBar = progressBar;
		mKey = key;
		mIsDrm = isDrm;
		mOpt = opt;
	}

	/**
	 * Download image from a server unless it is already cached
	 * @return Downloaded image
	 */
	public Bitmap downloadImage() {	
		// Throws if setDownloadManager was not called first.
		httpDownloadManager.downloadStarted();
        Bitmap bitmap = null;
		bitmap = JPEGFileCache.getImage(mCacheFilePath, mKey, mIsDrm);
		// A recycled cached bitmap is treated as missing.
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = FileCache.decodeFromServer(mUri, mOpt);
			if (bitmap != null) {
				// Saved with the same key and DRM flag used to read it.
				JPEGFileCache.saveImage(mCacheFilePath, bitmap, mKey, mIsDrm);
			}
	     }
	     return bitmap;
	}
	
	public void setUri(String uri) {
		mUri = uri;
	}
	
    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bitmap = downloadImage();
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
    	httpDownloadManager.downloadCompleted();
    	// The bitmap is null when both the cache and the server fail.
    	mAdapter.thumbnailDownloaded(mImageView, bitmap, mProgressBar);
    }

	@Override
	public void setDownloadManager(HttpDownloadManager downloadManager) {
		httpDownloadManager = downloadManager;
	}

	@Override
	public HttpDownloadManager getDownloadManager() {
		return httpDownloadManager;
	}

	@Override
	public void executeAction() {
		// Each call creates a new cached thread pool, so this task does not wait behind the
		// default serial executor.
		this.executeOnExecutor(Executors.newCachedThreadPool());
	}
}
