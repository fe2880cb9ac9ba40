/*
 * Callback contract for loading covers. CoverDownloadTask calls setCover on the UI thread with the
 * fetched bitmap, or with null.
 */
package com.dalvivo.myapp.service.asynctask;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

public interface CoverDownloadable {
	public boolean getCover(String bookUrl, boolean isDrm, ImageView imageView, ProgressBar progressBar, int position, int mGroupId);
	public void setCover(ImageView iView, ProgressBar progressBar, int position, int groupId, Bitmap bitmap);
}
