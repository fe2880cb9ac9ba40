/*
 * Prefetches high-resolution zoom tiles for every page into the HD zoom cache, fetching them from
 * the server's "ipad/4" folder and skipping tiles already on disk. A DivCount list with at least
 * two entries selects its first entry after sorting; with fewer entries, including exactly one,
 * the grid comes from hdDivPerPageArray. Pages run from 1 to pageCount with a 100 ms pause before
 * each, every missing tile is decoded and written to the cache, and the adapter is told after each
 * tile. The shared stop flag ends the run only between pages.
 */
package com.dalvivo.actibook.service.asynctask2;

import android.graphics.Bitmap;

import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.DivCount;
import com.dalvivo.actibook.service.interfaces.HDPageBitmapDownloadable;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.actibook.util.Storage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public final class HDPageBitmapDownloadTask2 extends DownloadTask{

	private static final String TAG = HDPageBitmapDownloadTask2.class.getSimpleName();

	private HDPageBitmapDownloadable adapter;
	private int[] hdDivPerPageArray;

	public HDPageBitmapDownloadTask2(
			HDPageBitmapDownloadable adapter, boolean isDownloadStop, Book book,
			String bookUrl, String authorString, Storage storage,
			String key, boolean isDrm, int pageCount, int[] hdDivPerPageArray) {
		super(isDownloadStop, book, bookUrl, authorString, storage, key, isDrm,
				pageCount);
		this.adapter = adapter;
		this.hdDivPerPageArray = hdDivPerPageArray;
	}

	@Override
	protected Void doInBackground(String... params) {

		@SuppressWarnings("unchecked")
		ArrayList<DivCount> lists = (ArrayList<DivCount>) book.getDivCount();
		// A one-entry list still falls back to the array here.
		if (lists == null || lists.size() < 2) {
			// 古いデータ
			oldDownload();
		} else {
			// 新しいデータ
			newDownload(lists);
		}

		// The base returns null, so no result reaches onPostExecute.
		return super.doInBackground(params);
	}

	/**
	 * ZOOMダウンロード
	 */
	private void oldDownload() {

		StringBuilder fileName = new StringBuilder();
		StringBuilder uri = new StringBuilder();
		StringBuilder cacheFilePath = new StringBuilder();

		// 1ページあたりのdiv den数
		int countPerPage = hdDivPerPageArray[0] * hdDivPerPageArray[1];
		// The sleep comes once per page, before its tiles; an interrupt is only logged, and the
		// loop goes on.
		for(int pageNo = 1; pageNo <= pageCount && !isDownloadStop; pageNo++){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			for(int i = 0; i < countPerPage; i++){
				// Row-major with [1] as the y count, as the viewer names the tiles: for {2,3}, i
				// runs 0..5 and gives x1y1, x1y2, x1y3, x2y1, x2y2, x2y3.
				fileName = fileName.replace(0, fileName.length(), "x" + ((i / hdDivPerPageArray[1]) + 1) + "y" + ((i % hdDivPerPageArray[1]) + 1));
				cacheFilePath = cacheFilePath.replace(0, cacheFilePath.length(), storage.getCacheHDZoomPagePath(pageNo, fileName + ".jpg"));
				File file = new File(cacheFilePath.toString());
				// cacheに無かったら
				if(!file.exists()){
					// Page 3, tile x1y2 requests bookUrl + "ipad/4/g_3/x1y2.jpg" + authorString.
					uri = uri.replace(0, uri.length(), bookUrl + "ipad/4/g_" + pageNo + "/" + fileName + ".jpg" + authorString);
					DebugUtil.i(TAG, "uri : " + uri.toString());
					// A null decode leaves the tile uncached, so a later run requests it again.
					Bitmap bitmap = FileCache.decodeFromServer(uri.toString(), null);
					if(null != bitmap){
						JPEGFileCache.saveImage(cacheFilePath.toString(), bitmap, key, isDrm);
						if(!bitmap.isRecycled()){
							bitmap.recycle();
						}
					}else{
						DebugUtil.e(TAG, "download error : " + cacheFilePath.toString());
					}
				}
				// Called for every tile, cached or not, with null and -1 placeholders as a
				// progress signal.
				adapter.hdBitmapDownloaded(null, -1, -1, -1);
			}
		}
	}

	private void newDownload(ArrayList<DivCount> lists) {
		// リストをソートする
		Collections.sort(lists);
		// ソート後の最初の分割数を使用
		int x = lists.get(0).getX();
		int y = lists.get(0).getY();

		StringBuilder uri = new StringBuilder();
		StringBuilder cacheFilePath = new StringBuilder();

		for(int pageNo = 1; pageNo <= pageCount && !isDownloadStop; pageNo++){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// x 3 and y 2 give six tiles per page, named x1y1 through x3y2.
			for (int i = 1; i <= x; i++) {
				for (int j = 1; j <= y; j++) {

					cacheFilePath = cacheFilePath.replace(0, cacheFilePath.length(), 
							storage.getCacheHDZoomPagePath(pageNo, "x" + i + "y" + j + ".jpg"));

					File file = new File(cacheFilePath.toString());
					// cacheに無かったら
					if(!file.exists()){
						uri = uri.replace(0, uri.length(), bookUrl + "ipad/4/g_" + pageNo + "/"  + "x" + i + "y" + j + ".jpg" + authorString);
						DebugUtil.i(TAG, "uri : " + uri.toString());
						Bitmap bitmap = FileCache.decodeFromServer(uri.toString(), null);
						if(null != bitmap){
							JPEGFileCache.saveImage(cacheFilePath.toString(), bitmap, key, isDrm);
							if(!bitmap.isRecycled()){
								bitmap.recycle();
							}
						}else{
							DebugUtil.e(TAG, "download error : " + cacheFilePath.toString());
						}
					}
					// The new-data path uses the five-argument overload with placeholder values.
					adapter.hdBitmapDownloaded(null, -1, -1, -1, -1);
				}
			}
		}
	}
}
