/*
 * Base for the book download tasks. It holds the book, its server URL and author string, storage,
 * encryption key, DRM flag and page count, and returns null from doInBackground so subclasses can
 * end with super.doInBackground.
 */
package com.dalvivo.actibook.service.asynctask2;

import android.os.AsyncTask;

import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.util.Storage;

public abstract class DownloadTask extends AsyncTask<String, Integer, Void> {

	/**
	 * Static and public, so one flag governs every task; each constructor overwrites it for all
	 * tasks already running.
	 */
	public static boolean isDownloadStop;

	protected Book book;
	protected final String bookUrl;
	protected final String authorString;
	protected Storage storage;
	protected String key;
	protected boolean isDrm;
	protected int pageCount;

	public DownloadTask(boolean isDownloadStop, Book book, String bookUrl,
			String authorString, Storage storage, String key, boolean isDrm,
			int pageCount) {
		DownloadTask.isDownloadStop = isDownloadStop;
		this.book = book;
		this.bookUrl = bookUrl;
		this.authorString = authorString;
		this.storage = storage;
		this.key = key;
		this.isDrm = isDrm;
		this.pageCount = pageCount;
	}

	@Override
	protected Void doInBackground(String... params) {
		return null;
	}

}
