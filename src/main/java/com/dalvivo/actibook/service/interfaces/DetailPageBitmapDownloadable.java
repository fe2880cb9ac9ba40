/*
 * Receives a detail-page bitmap with its page number and display offsets, optionally also the
 * current page number.
 */
package com.dalvivo.actibook.service.interfaces;

import android.graphics.Bitmap;

public interface DetailPageBitmapDownloadable {
	
	public void detailBitmapDownloaded(Bitmap bitmap, int pageNo, int offSetWidth, int offSetHeight);

    public void detailBitmapDownloaded(Bitmap bitmap, int pageNo, int offSetWidth, int offSetHeight, int currentPageNo);
}
