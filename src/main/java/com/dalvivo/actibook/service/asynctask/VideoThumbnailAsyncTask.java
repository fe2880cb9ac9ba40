/*
 * Produces a sized thumbnail for a locally stored video and shows it in the given ImageView. It
 * reuses a JPEG cached beside the video when one exists, and otherwise extracts a micro thumbnail
 * from the video and caches it. The download manager must be set before execution: downloadStarted
 * is reported at the start of the background step and downloadCompleted at the top of
 * onPostExecute, so every path through that method releases the slot.
 */
package com.dalvivo.actibook.service.asynctask;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore.Video.Thumbnails;
import android.view.View;
import android.widget.ImageView;

import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.HttpDownloader;
import com.dalvivo.actibook.util.BitmapUtil;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.JPEGFileCache;

import java.util.concurrent.Executors;

public class VideoThumbnailAsyncTask extends
		AsyncTask<String, Void, Bitmap> implements HttpDownloader{
	private final String TAG = "VideoThumbnailAsyncTask";
	private String mVideoFilePath;
	private int mWidth;
	private int mHeight;
	private String mKey;
	private ImageView mVideoThumbnail;
	private HttpDownloadManager httpDownloadManager;

	public VideoThumbnailAsyncTask(String videoFilePath, int width, int height,
			ImageView videoThumbnail, String key, boolean isDrm) {
		mVideoFilePath = videoFilePath;
		mWidth = width;
		mHeight = height;
		mVideoThumbnail = videoThumbnail;
		mKey = key;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		DebugUtil.i(TAG, " find video thumbnail");
		httpDownloadManager.downloadStarted();
		// Every ".dat" in the path is replaced, so "books/v1.dat" is looked up as "books/v1.jpg".
		String thumbnailFilePath = mVideoFilePath.replace(".dat", ".jpg");
		Bitmap bit = JPEGFileCache.getImage(thumbnailFilePath, mKey, false);
		if (bit == null) {
			// Reached only on a cache miss; the extracted frame is saved unscaled and then scaled
			// for display.
			Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(mVideoFilePath,
					Thumbnails.MICRO_KIND);
			if (bitmap != null) {
				boolean flag = JPEGFileCache.saveImage(thumbnailFilePath,
						bitmap, null, false);
				if (flag) {
					DebugUtil.i(TAG, "Bitmap saved successful");
				} else {
					DebugUtil.e(TAG, "Bitmap saved faild");
				}
				bit = BitmapUtil.changeBitmapSize(bitmap, mWidth, mHeight);
				return bit;
			}
		}
		// Cache-hit path, also reached when extraction returned null, in which case bit is still
		// null.
		bit = BitmapUtil.changeBitmapSize(bit, mWidth, mHeight);
		return bit;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		httpDownloadManager.downloadCompleted();
		if (mVideoThumbnail == null) {
			DebugUtil.e(TAG, TAG + " mVideoThumbnail = null。");
			return;
		} else {
			if (bitmap == null) {
				DebugUtil.e(TAG, TAG + " bitmap = null。");
				return;
			}
			mVideoThumbnail.setImageBitmap(bitmap);
			// The view becomes visible only once a bitmap has been set.
			mVideoThumbnail.setVisibility(View.VISIBLE);
			super.onPostExecute(bitmap);
		}

	}

	public void setDownloadManager(HttpDownloadManager downloadManager) {
		httpDownloadManager = downloadManager;
	}

	public HttpDownloadManager getDownloadManager() {
		return httpDownloadManager;
	}
	
	public void executeAction(){
		this.executeOnExecutor(Executors.newCachedThreadPool());
	}
}
