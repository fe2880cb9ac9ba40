/*
 * Loads a book's cover off the UI thread and hands it to the bookshelf activity. It tries the
 * cached cover2.jpg, then the cached cover.jpg, then the server's cover2.jpg and cover.jpg, and
 * stops at the first bitmap found. A bitmap fetched from the server is written back to the cache.
 * The task reports start and completion to an HttpDownloadManager, which must be set with
 * setDownloadManager before executeAction starts the task.
 */
package com.dalvivo.myapp.service.asynctask;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalvivo.actibook.client.BitmapClient;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.HttpDownloader;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.myapp.activity.bookshelf.BookShelfActivity;

public class CoverBitmapDownloadTask extends AsyncTask<String,Integer,Bitmap> implements HttpDownloader {
	private int mHistoryBookIdx;
	private BookShelfActivity mAdapter;
	private ImageView mImageView; 
	private ProgressBar mProgressBar;
	private String mCacheDir;
	private String mKey;
	private boolean mIsDrm;
	private int mGroupId;
	private HistoryBook mHistoryBook;
	private HttpDownloadManager httpDownloadManager;


	
	/**
	 * historyBook must be non-null because its DRM flag is read here. The index and group id are
	 * only handed back in onPostExecute.
	 */
	public CoverBitmapDownloadTask(BookShelfActivity imageAdapter, ImageView iView, ProgressBar progressBar, int historyBookIdx, String cacheDir, String key, int groupId, HistoryBook historyBook) {
		mAdapter = imageAdapter;
		mImageView = iView;
		mProgressBar = progressBar;
		mHistoryBookIdx = historyBookIdx;
		mCacheDir = cacheDir;
		mKey = key;
		mIsDrm = historyBook.isDrm();
		mGroupId = groupId;
		mHistoryBook = historyBook;
	}
	
    @Override 
    protected Bitmap doInBackground(String... params) {
    	httpDownloadManager.downloadStarted();
    	
    	Bitmap coverBitmap = null;
    	String cacheFilePath = mCacheDir + "/cover2.jpg";
		coverBitmap = JPEGFileCache.getImage(cacheFilePath, mKey, mIsDrm);  
	    	
		// When cover2.jpg is not cached, the path switches to cover.jpg and stays that way for any
		// save below.
		if (coverBitmap == null) {
			cacheFilePath = mCacheDir + "/cover.jpg";
			coverBitmap = JPEGFileCache.getImage(cacheFilePath, mKey, mIsDrm);  
		}
		
		if (coverBitmap == null) {
			// The author string follows the file name in the URL. A server image is always saved
			// under the cover.jpg path, so the second cache lookup finds it next time.
			String uri = mHistoryBook.getBookUrl() + "cover2.jpg"
					+ mHistoryBook.getAuthorString();
			coverBitmap = BitmapClient.getBitmapFromServer(uri);
			if (coverBitmap != null) {
				JPEGFileCache.saveImage(cacheFilePath, coverBitmap, mKey, mIsDrm);
			}
		}

		// Reached only when both cache files missed and the cover2.jpg request gave no bitmap.
		if (coverBitmap == null) {
			String uri = mHistoryBook.getBookUrl() + "cover.jpg"
					+ mHistoryBook.getAuthorString();
			coverBitmap = BitmapClient.getBitmapFromServer(uri);
			if (coverBitmap != null) {
				JPEGFileCache.saveImage(cacheFilePath, coverBitmap, mKey, mIsDrm);
			}
		}

		httpDownloadManager.downloadCompleted();
		
	    return coverBitmap;
    } 

    protected void onPostExecute(Bitmap result) {
    	// Runs on the UI thread. The result is null when every source failed, and the activity
    	// receives it as it is.
    	mAdapter.coverBitmapDownloaded(mImageView, mProgressBar, mHistoryBookIdx, mGroupId, result);
    }

	@Override
	public void setDownloadManager(HttpDownloadManager httpDownloadManager) {
		this.httpDownloadManager = httpDownloadManager;
	}

	@Override
	public HttpDownloadManager getDownloadManager() {
		return this.httpDownloadManager;
	}

	@Override
	public void executeAction() {
		// The task reads no parameters, so it is started with an empty array.
		execute(new String[0]);
	}
}
