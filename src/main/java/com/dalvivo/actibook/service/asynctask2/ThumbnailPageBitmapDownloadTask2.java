/*
 * Downloads each page thumbnail, pages 1 to pageCount, into the storage cache, then runs the base
 * completion through super.doInBackground. Each page checks isDownloadStop before the 25 ms pause,
 * skips pages whose cache file exists, and otherwise decodes the JPEG from the server and saves it
 * with key and isDrm. The URL path segment comes from the string resource named
 * book_thumbnail_img, which is why a Context is kept. adapter.thumbnailDownloaded(null, null,
 * null) follows every handled page, including failed downloads.
 */
package com.dalvivo.actibook.service.asynctask2;

import android.content.Context;
import android.graphics.Bitmap;

import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.service.interfaces.ThumbnailDownloadable;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.actibook.util.Storage;

import java.io.File;

/**
 * サムネイルをダウンロードして、キャッシュディレクトリに保存していくタスククラス
 * @extends {@link} DownloadTask
 * @use
 * new ThumbnailPageBitmapDownloadTask2(this, isDownloadStop, book, url, authorString, storage, key, isDrm, pageCount, context).execute();
 *
 */
public final class ThumbnailPageBitmapDownloadTask2 extends DownloadTask {

	private static final String TAG = ThumbnailPageBitmapDownloadTask2.class.getSimpleName();
	private ThumbnailDownloadable adapter;
	/**
	 * Used only to read the thumbnail URL segment from string resources.
	 */
	private Context context;

	/**
	 * 初期化処理
	 */
	public ThumbnailPageBitmapDownloadTask2(ThumbnailDownloadable adapter, boolean isDownloadStop, Book book, String bookUrl,
			String authorString, Storage storage, String key, boolean isDrm, int pageCount, Context context){
		super(isDownloadStop, book, bookUrl, authorString, storage, key, isDrm, pageCount);
		this.adapter = adapter;
		this.context = context;
	}



	/**
	 * サムネイルのダウンロード処理
	 * 各ページの処理後に adapter.thumbnailDownloaded() を呼び出す
	 * @override
	 */
	@Override
	protected Void doInBackground(String... params) {

	    StringBuilder uri = new StringBuilder();
		StringBuilder cacheFilePath = new StringBuilder();
		for (int pageNo = 1; pageNo <= pageCount; pageNo++) {

		    // ダウンロードの停止処理
			if (isDownloadStop) {
				// Returns without the base completion; the shared CollectiveFileDownloader flag is
				// not checked here.
				return null;
			}

			// wait
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// キャッシュするパス
			cacheFilePath = cacheFilePath.replace(0, cacheFilePath.length(), storage.getCacheThumbnailPath(pageNo));

			// ダウンロード時の保存先ファイルのパス
			File file = new File(cacheFilePath.toString());
			if (!file.exists()) {
				// ダウンロード時のURL
			    uri = uri.replace(0, uri.length(),
						bookUrl + context.getString(AppInfo.getStringIdentifier("book_thumbnail_img")) + pageNo + ".jpg" + authorString);
				DebugUtil.i(TAG, "uri : " + uri);
				// With resource segment S and page 4, the URL is bookUrl + S + "4.jpg" +
				// authorString.
				Bitmap bitmap = FileCache.decodeFromServer(uri.toString(), null);
				if (bitmap != null) {
					JPEGFileCache.saveImage(cacheFilePath.toString(), bitmap, key, isDrm);
					// Recycled once saved, since the task does not keep the bitmap.
					if(!bitmap.isRecycled()){
						bitmap.recycle();
					}
				}
				else {
					DebugUtil.e(TAG,"download error : " + cacheFilePath.toString());
				}
			}
			// adapter.thumbnailDownloaded 呼び出し
			adapter.thumbnailDownloaded(null,  null, null);

		}

		// 親クラスの完了処理を呼び出す
		return super.doInBackground(params);
	}
}
