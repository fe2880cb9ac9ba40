/*
 * Prefetches every zoom tile of every page into the local zoom cache and skips tiles already on
 * disk. The tile grid comes from the last entry of the book's DivCount list after sorting; when
 * that list is null or empty, it comes from the sdDivPerPageArray passed in. Tiles are fetched one
 * at a time, page by page, with a 50 ms pause before each page. The adapter is notified after each
 * tile, whether it was cached, downloaded or failed. The shared DownloadTask.isDownloadStop flag
 * ends the run only between pages.
 */
package com.dalvivo.actibook.service.asynctask2;

import android.graphics.Bitmap;

import com.dalvivo.actibook.client.BitmapClient;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.DivCount;
import com.dalvivo.actibook.service.interfaces.DetailPageBitmapDownloadable;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.actibook.util.Storage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public final class DetailPageBitmapDownloadTask2 extends DownloadTask {

	private static final String TAG = DetailPageBitmapDownloadTask2.class.getSimpleName();

	private DetailPageBitmapDownloadable adapter;
	private int[] sdDivPerPageArray;

	public DetailPageBitmapDownloadTask2(
			DetailPageBitmapDownloadable adapter, boolean isDownloadStop,
			Book book, String bookUrl, String authorString, Storage storage,
			String key, boolean isDrm, int pageCount, int[] sdDivPerPageArray) {
		super(isDownloadStop, book, bookUrl, authorString, storage, key, isDrm,
				pageCount);
		this.sdDivPerPageArray = sdDivPerPageArray;
		this.adapter = adapter;
	}

	@Override
	protected Void doInBackground(String... params) {
		@SuppressWarnings("unchecked")
		ArrayList<DivCount> lists = (ArrayList<DivCount>) book.getDivCount();
		if (lists == null || lists.size() < 1) {
			// 古いデータ
			oldDownload();
		} else {
			// 新しいデータ
			newDownload(lists);
		}

		// The base implementation returns null, so the result carries no success flag.
		return super.doInBackground(params);
	}

	/**
	 * ZOOMダウンロード
	 */
	private void oldDownload() {


		// 1ページあたりに表示されるタイル数
		int mSDDivPerPageCount = sdDivPerPageArray[0] * sdDivPerPageArray[1];

		// These builders are reused for every tile by replacing their whole content.
		StringBuilder fileName = new StringBuilder();
		StringBuilder uri = new StringBuilder();
		StringBuilder cacheFilePath = new StringBuilder();

		// Pages are 1-based up to pageCount; the stop flag is tested only here, so a page that has
		// begun finishes all its tiles.
		for (int pageNo = 1; pageNo <= pageCount && !isDownloadStop; pageNo++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			for (int i = 0; i < mSDDivPerPageCount; i++) {
				// Index [1] is the tile count along y: for {3,2}, i runs 0..5 and builds x1y1,
				// x1y2, x2y1, x2y2, x3y1, x3y2.
				fileName = fileName.replace(0, fileName.length(), "x"
						+ ((i / sdDivPerPageArray[1]) + 1) + "y"
						+ ((i % sdDivPerPageArray[1]) + 1));
				cacheFilePath = cacheFilePath.replace(0, cacheFilePath.length(),
						storage.getCacheZoomPagePath(pageNo,
								fileName + ".jpg"));
				File file = new File(cacheFilePath.toString());
				// cacheに無かったら
				if (!file.exists()) {
					// Page 4, tile x2y1 requests bookUrl + "3/g_4/x2y1.jpg" + authorString.
					uri = uri.replace(0, uri.length(), bookUrl + "3/g_"
							+ pageNo + "/" + fileName + ".jpg"
							+ authorString);

					DebugUtil.i(TAG, "uri : " + uri.toString());
					Bitmap bitmap = BitmapClient.getBitmapFromServer(uri
							.toString());
					if (null != bitmap) {
						JPEGFileCache.saveImage(
								cacheFilePath.toString(), bitmap, key,
								isDrm);
						if (!bitmap.isRecycled()) {
							// The tile is recycled right after caching, since the adapter is never
							// given the bitmap.
							bitmap.recycle();
						}
					} else {
						DebugUtil.e(TAG, "download error : "
								+ cacheFilePath.toString());
					}
				}
				// The four-argument callback gets null and -1 placeholders and serves only as a
				// per-tile progress signal.
				adapter.detailBitmapDownloaded(null, -1, -1, -1);
			}
		}
	}

	private void newDownload(ArrayList<DivCount> lists) {
		// リストをソートする
		Collections.sort(lists);

		// ソート後の最後の分割数を使用
		int x = lists.get(lists.size() - 1).getX();
		int y = lists.get(lists.size() - 1).getY();

		StringBuilder uri = new StringBuilder();
		StringBuilder cacheFilePath = new StringBuilder();

		for (int pageNo = 1; pageNo <= pageCount && !isDownloadStop; pageNo++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// i walks the x count and j the y count, so x 2 and y 3 give at most six requests per
			// page.
			for (int i = 1; i <= x; i++) {
				for (int j = 1; j <= y; j++) {

					cacheFilePath = cacheFilePath.replace(0,
							cacheFilePath.length(),
							storage.getCacheZoomPagePath(pageNo, "x" + i + "y"
									+ j + ".jpg"));

					File file = new File(cacheFilePath.toString());
					// cacheに無かったら
					if (!file.exists()) {
						uri = uri.replace(0, uri.length(), bookUrl + "3/g_"
								+ pageNo + "/" + "x" + i + "y" + j + ".jpg"
								+ authorString);
						DebugUtil.i(TAG, "uri : " + uri.toString());
						Bitmap bitmap = FileCache.decodeFromServer(uri.toString(), null);
						if (null != bitmap) {
							JPEGFileCache.saveImage(
									cacheFilePath.toString(), bitmap, key,
									isDrm);
							if (!bitmap.isRecycled()) {
								bitmap.recycle();
							}
						} else {
							DebugUtil.e(TAG, "download error : "
									+ cacheFilePath.toString());
						}
					}
					// The new-data path uses the five-argument overload, again with placeholder
					// values.
					adapter.detailBitmapDownloaded(null, -1, -1, -1, -1);
				}
			}
		}
	}
}
