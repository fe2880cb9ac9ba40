/*
 * Callback for a finished high-resolution page image; the two overloads differ only by the extra
 * current page number.
 */
package com.dalvivo.actibook.service.interfaces;

import android.graphics.Bitmap;

public interface HDPageBitmapDownloadable {

	// 取得した bitmap とページ番号、表示サイズを渡す
	public void hdBitmapDownloaded(Bitmap bitmap, int pageNo, int offSetWidth, int offSetHeight);

    // 取得した bitmap とページ番号、表示サイズ、現在のページ番号を渡す
    public void hdBitmapDownloaded(Bitmap bitmap, int pageNo, int offSetWidth, int offSetHeight, int currentPageNo);
}
