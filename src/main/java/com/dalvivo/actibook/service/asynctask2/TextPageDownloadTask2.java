/*
 * Downloads each page's text XML, pages 1 to pageCount, into the storage cache, then runs the base
 * completion through super.doInBackground. Unlike the image task, it checks only isDownloadStop,
 * and does so before the 25 ms pause. A page whose cache file exists is skipped; otherwise
 * FileCache.saveXMLFile fetches and stores it with key and isDrm. adapter.textPageDownloaded(-1,
 * null) follows every handled page.
 */
package com.dalvivo.actibook.service.asynctask2;

import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.service.interfaces.TextPageDownloadable;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.Storage;

import java.io.File;

/**
 * ダウンロードして、キャッシュディレクトリに保存していくタスククラス
 * @extends {@link} DownloadTask
 */
public final class TextPageDownloadTask2 extends DownloadTask {

	private static final String TAG = TextPageDownloadTask2.class.getSimpleName();
	/**
	 * Called once per handled page, with no position or text.
	 */
	private TextPageDownloadable adapter;

	/**
	 * 初期化処理
	 */
	public TextPageDownloadTask2(TextPageDownloadable adapter, boolean isDownloadStop, Book book, String bookUrl,
			String authorString, Storage storage, String key, boolean isDrm, int pageCount){
		super(isDownloadStop, book, bookUrl, authorString, storage, key, isDrm, pageCount);
		this.adapter = adapter;
	}



	/**
	 * ダウンロード処理
	 * 各ページの処理後に adapter.textPageDownloaded を呼び出す
	 * @override
	 */
	@Override
	protected Void doInBackground(String... params) {

	    StringBuilder uri = new StringBuilder();
		StringBuilder cacheFilePath = new StringBuilder();
		for (int pageNo = 1; pageNo <= pageCount; pageNo++) {

		    // ダウンロードの停止処理
			if (isDownloadStop) {
				// An early stop returns null without the base completion.
				return null;
			}

			// wait
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// キャッシュするパス
			cacheFilePath = cacheFilePath.replace(0, cacheFilePath.length(), storage.getCacheTextPath(pageNo));
			DebugUtil.i(TAG, "cacheFilePath : " + cacheFilePath.toString());

			// ダウンロード時の保存先ファイルのパス
			File file = new File(cacheFilePath.toString());
			// For page 2 the URL is bookUrl + "text/2.xml" + authorString.
			if (!file.exists()) {
				// ダウンロード時のURL
                uri = uri.replace(0, uri.length(),	bookUrl + "text/" + pageNo + ".xml" + authorString);
				DebugUtil.i(TAG, "uri : " + uri.toString());
				// ダウンロードして、キャッシュディレクトリに保存していく
				FileCache.saveXMLFile(cacheFilePath.toString(), uri.toString(), key, isDrm);
			}

			// adapter.textPageDownloaded 呼び出し
			adapter.textPageDownloaded(-1, null);
		}

		// 親クラスの完了処理を呼び出す
		return super.doInBackground(params);
	}
}
