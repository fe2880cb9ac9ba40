/*
 * Takes a view, bitmap and progress bar, though ThumbnailPageBitmapDownloadTask2 passes null for
 * all three after each page.
 */
package com.dalvivo.actibook.service.interfaces;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * ThumbnailPageBitmapDownloadTask2 からcallbackされるインターフェイス
 *
 */
public interface ThumbnailDownloadable {

	public void thumbnailDownloaded(ImageView view, Bitmap bitmap, ProgressBar progressBar);
}
