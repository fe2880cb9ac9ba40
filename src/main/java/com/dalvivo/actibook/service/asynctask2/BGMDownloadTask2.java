/*
 * Downloads a book's background-music file into the system cache when it is not already there,
 * then tells the caller on the UI thread. The second constructor takes the book, URL, author
 * string, storage, key and DRM flag from a ViewerState. It passes a page count of 0, which this
 * task does not read.
 */
package com.dalvivo.actibook.service.asynctask2;

import com.dalvivo.actibook.activity.viewer.ViewerState;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.service.interfaces.BGMDownloadable;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.StringUtil;

import java.io.InputStream;

public final class BGMDownloadTask2 extends DownloadTask {
	private BGMDownloadable mCaller;

	public BGMDownloadTask2(BGMDownloadable caller, boolean isDownloadStop,
			Book book, String bookUrl, String authorString, Storage storage,
			String key, boolean isDrm, int pageCount) {
		super(isDownloadStop, book, bookUrl, authorString, storage, key, isDrm,
				pageCount);
		this.mCaller = caller;
	}

	public BGMDownloadTask2(BGMDownloadable caller, boolean isDownloadStop,
			ViewerState mState) {
		super(isDownloadStop, mState.mBook, mState.mBookUrl,
				mState.mAuthorString, mState.mStorage, mState.mKey,
				mState.mIsDrm, 0);
		this.mCaller = caller;
	}

	public Void downloadBGM() {
		// Checked once at the start; setting the shared stop flag later does not abort a transfer
		// in progress.
		if (!isDownloadStop) {
			/**
			 * bgm download
			 */
			String bookMusicFileName = book.getBookMusicFileName();
			if (!StringUtil.isEmpty(bookMusicFileName)) {
				String outFilePath = storage
						.getCacheSystemPath(bookMusicFileName);
				// An existing cache file is kept as is, and no request is made.
				if (!FileCache.isExists(outFilePath)) {
					String url = bookUrl + "system/"
							+ bookMusicFileName + authorString;
					InputStream is = FileCache
							.getInputStreamFromServer(url);
					if (null != is) {
						FileCache.saveInputStream(outFilePath,
								is, key, isDrm);
					}
				}
			}
		}
		return null;
	}

	@Override
	protected Void doInBackground(String... params) {
		return downloadBGM();
	}

	@Override
	protected void onPostExecute(Void result) {
		// Always reports true, even when the file name was empty, the stream was null or the task
		// was stopped.
		mCaller.bgmDownloaded(true);
		super.onPostExecute(result);
	}
}
