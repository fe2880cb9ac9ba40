/*
 * Loads one cover for the history book list in the background. It tries the cached file at the
 * given path first, fetches the URI set by setUri when that misses, and hands the bitmap to
 * HistoryBookListAdapter on the UI thread.
 */
package com.dalvivo.myapp.service.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalvivo.actibook.client.BitmapClient;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.myapp.view.HistoryBookListAdapter;

public class HistoryBookListCoverBitmapDownloadTask extends AsyncTask<String,Integer,Bitmap>{
	private String mUri;
	private int mHistoryBookIdx;
	private HistoryBookListAdapter mAdapter;
	private ImageView mImageView; 
	private ProgressBar mProgressBar;
	private String mCacheFilePath;
	String mKey;
	private boolean mIsDrm;
	
	public HistoryBookListCoverBitmapDownloadTask(HistoryBookListAdapter imageAdapter, ImageView iView, ProgressBar progressBar, int historyBookIdx, BitmapFactory.Options opt, String cacheFilePath, String key, boolean isDrm) {
		mAdapter = imageAdapter;
		mImageView = iView;
		mProgressBar = progressBar;
		mHistoryBookIdx = historyBookIdx;
		mCacheFilePath = cacheFilePath;
		mKey = key;
		mIsDrm = isDrm;
	}
	
	Bitmap downloadImage() {
		Bitmap bitmap = null;
		bitmap = JPEGFileCache.getImage(mCacheFilePath, mKey, mIsDrm);  
		// A recycled cached bitmap counts as a miss. The server result is saved to the same cache
		// path before it is returned.
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = BitmapClient.getBitmapFromServer(mUri);
			JPEGFileCache.saveImage(mCacheFilePath, bitmap, mKey, mIsDrm);   
		}
		return bitmap;
	}
	
    @Override
    protected Bitmap doInBackground(String... params) {
    	return downloadImage();  
    }  
  
    protected void onPostExecute(Bitmap result) {
    	mAdapter.coverBitmapDownloaded(mImageView, mProgressBar, mHistoryBookIdx, result);
    }  
        
    /**
     * Must be called before the task runs, because a cache miss requests mUri.
     */
    public void setUri(String uri) {
    	mUri = uri;  
    }  
}
