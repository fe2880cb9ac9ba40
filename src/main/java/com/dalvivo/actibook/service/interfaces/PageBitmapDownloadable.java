/*
 * Callback that PageBitmapDownloadTask2 calls once per handled page, passing null and -1.
 */
package com.dalvivo.actibook.service.interfaces;

import android.graphics.Bitmap;

public interface PageBitmapDownloadable {

	public void bitmapDownloaded(Bitmap bitmap, int view1Width, int view1Height);
}
