/*
 * Downloads each page image of a book, pages 1 to pageCount, into the storage cache, then runs the
 * base task's completion through super.doInBackground. Each page waits 25 ms, stops early if the
 * shared CollectiveFileDownloader.isDownloading flag is false or isDownloadStop is set, and
 * fetches the JPEG only when its cache file is missing. After every handled page, whether skipped,
 * saved or failed, adapter.bitmapDownloaded is called with null and -1 values.
 */
package com.dalvivo.actibook.service.asynctask2;

import android.graphics.Bitmap;

import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.service.CollectiveFileDownloader;
import com.dalvivo.actibook.service.interfaces.PageBitmapDownloadable;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.actibook.util.Storage;

import java.io.File;

/**
 * 画像をダウンロードして、キャッシュディレクトリに保存していくタスククラス
 * @extends {@link} DownloadTask
 * @use
 * new PageBitmapDownloadTask2(this, isDownloadStop, book, url, authorString, storage, key, isDrm, pageCount).execute();
 *
 */
public final class PageBitmapDownloadTask2 extends DownloadTask {

	private static final String TAG = PageBitmapDownloadTask2.class.getSimpleName();
	private PageBitmapDownloadable adapter;

	/**
	 * 初期化処理
	 */
	public PageBitmapDownloadTask2(PageBitmapDownloadable adapter, boolean isDownloadStop, Book book, String bookUrl,
			String authorString, Storage storage, String key, boolean isDrm, int pageCount){
		super(isDownloadStop, book, bookUrl, authorString, storage, key, isDrm, pageCount);
		this.adapter = adapter;
	}



	/**
	 * ダウンロード処理
	 * 各ページの処理後に adapter.bitmapDownloaded を呼び出す
	 * @override
	 */
	@Override
	protected Void doInBackground(String... params) {

	    // Reused for every page; replace(0, length, ...) overwrites the previous value.
	    StringBuilder uri = new StringBuilder();
		StringBuilder cacheFilePath = new StringBuilder();
		for (int pageNo = 1; pageNo <= pageCount; pageNo++) {
			// wait
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		    // ダウンロードの停止処理
			if (!CollectiveFileDownloader.isDownloading || isDownloadStop) {
				// Returning here skips super.doInBackground, so the base completion runs only
				// after all pages.
				return null;
			}

			// キャッシュするパス
			cacheFilePath = cacheFilePath.replace(0, cacheFilePath.length(),
					storage.getCachePagePath(pageNo));

			// ダウンロード時の保存先ファイルのパス
			File file = new File(cacheFilePath.toString());
			// An existing cache file counts as done. For page 3 the URL is bookUrl + "1/3.jpg" +
			// authorString.
			if (!file.exists()) {
				// ダウンロード時のURL
			    uri = uri.replace(0, uri.length(),
						bookUrl + "1/" + pageNo + ".jpg" + authorString);
				DebugUtil.i(TAG, "uri : " + uri.toString());
                Bitmap bitmap = FileCache.decodeFromServer(uri.toString(), null);
				if (bitmap != null) {
					// key and isDrm go to the saver; the bitmap is then recycled as the task does
					// not keep it.
					JPEGFileCache.saveImage(cacheFilePath.toString(), bitmap,key, isDrm);
					if(!bitmap.isRecycled()){
						bitmap.recycle();
					}
				}
				else {
					DebugUtil.e(TAG,"download error : " + cacheFilePath.toString());
				}
			}

			// adapter.bitmapDownloaded 呼び出し
			adapter.bitmapDownloaded(null, -1, -1);

		}

		// 親クラスの完了処理を呼び出す
		return super.doInBackground(params);
	}
}
