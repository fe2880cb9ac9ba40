/*
 * Fetches a book's cover from the server in the background and passes it to a CoverDownloadable.
 * Unlike CoverBitmapDownloadTask, it reads no cache first. It requests cover2.jpg, falls back to
 * cover.jpg, and saves whichever arrives under its own file name in the cache directory.
 */
package com.dalvivo.myapp.service.asynctask;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.myapp.entity.BookBean;

public class CoverDownloadTask extends AsyncTask<String,Integer,Bitmap> {
	private int mHistoryBookIdx;
	private CoverDownloadable mCoverDownloadable;
	private ImageView mImageView; 
	private ProgressBar mProgressBar;
	private String mCacheDir;
	private String mKey;
	private String mBookUrl;
	private String mAuthor;
	private boolean mIsDrm;
	private int mGroupId;


	public CoverDownloadTask(CoverDownloadable coverDownloadable, ImageView iView, ProgressBar progressBar, int historyBookIdx, String cacheDir, String key, int groupId, Object bookObject) {
		mCoverDownloadable = coverDownloadable;
		mImageView = iView;
		mProgressBar = progressBar;
		mHistoryBookIdx = historyBookIdx;
		mCacheDir = cacheDir;
		mKey = key;
		mGroupId = groupId;

		// Only HistoryBook and BookBean are read. For any other object, or null, the URL and
		// author stay null and the DRM flag stays false.
		if (bookObject instanceof HistoryBook) {
			HistoryBook historyBook = (HistoryBook) bookObject;
			mBookUrl = historyBook.getBookUrl();
			mAuthor = historyBook.getAuthorString();
			mIsDrm = historyBook.isDrm();
		} else if (bookObject instanceof BookBean) {
			BookBean book = (BookBean) bookObject;
			mBookUrl = book.getBookUrl();
			mAuthor = book.getAuthorString();
			mIsDrm = book.isDrm();
		}
	}
	
    @Override 
    protected Bitmap doInBackground(String... params) {
    	Bitmap coverBitmap = null;
    	String cacheFile2 = mCacheDir + "/cover2.jpg";
    	String cacheFile = mCacheDir + "/cover.jpg";
    	
    	// Each URL is built as the book URL, then the file name, then the author string.
    	String uri = mBookUrl + "cover2.jpg"+ mAuthor;
    	coverBitmap = FileCache.decodeFromServer(uri, null);
		if (coverBitmap != null) {
			//キャッシュファイルを保存
			JPEGFileCache.saveImage(cacheFile2, coverBitmap, mKey, mIsDrm);	
		} else {
			coverBitmap = FileCache.decodeFromServer(mBookUrl + "cover.jpg" + mAuthor, null);
			if (coverBitmap != null) {
				//キャッシュファイルを保存
				JPEGFileCache.saveImage(cacheFile, coverBitmap, mKey, mIsDrm);	
			} 
		}
			
	    // Returns null when neither URL gave a bitmap, and setCover then receives null.
	    return coverBitmap;
    } 

    protected void onPostExecute(Bitmap result) {
    	// Runs on the UI thread with the view, progress bar, index and group id given at
    	// construction.
    	mCoverDownloadable.setCover(mImageView, mProgressBar, mHistoryBookIdx, mGroupId, result);
    }
}
