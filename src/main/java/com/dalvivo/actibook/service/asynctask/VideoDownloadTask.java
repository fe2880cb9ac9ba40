/*
 * Downloads one video file from the book server in the background, records its page number and
 * size in the local page table, and saves it through FileCache, optionally encrypted. A
 * HttpDownloadManager must be set before the task runs, because downloadVideo reports
 * downloadStarted and downloadCompleted to it to keep its active count. The manager launches the
 * task through executeAction, and doInBackground runs downloadVideo. onPostExecute then reports on
 * the UI thread, either to the caller or, for kind 9, to the embedded-view listener.
 */
package com.dalvivo.actibook.service.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.dalvivo.actibook.entity.Page;
import com.dalvivo.actibook.model.PageModel;
import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.HttpDownloader;
import com.dalvivo.actibook.service.interfaces.PageEmbedVideoViewListener;
import com.dalvivo.actibook.service.interfaces.VideoDownloadable;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VideoDownloadTask extends AsyncTask<String, Integer, Boolean>
		implements HttpDownloader {

	private String mVideoFileName;
	private String mVideoFilePath;
	private String mBookId;
	private String mBookUrl;
	private String mAuthorString;
	private String mKey;
	private boolean mIsDrm;
	private int mKind;
	private int mPageNo;
	private VideoDownloadable mCaller;

	// Notified instead of the caller when mKind is 9.
	private PageEmbedVideoViewListener mListener;

	private HttpDownloadManager httpDownloadManager;

	public VideoDownloadTask(VideoDownloadable caller, String videoFileName,
			String videoFilePath, String bookId, String bookUrl,
			String authorString, String key, int pageNo, boolean isDrm, int kind,
			PageEmbedVideoViewListener listener) {
		this.mCaller = caller;
		this.mVideoFileName = videoFileName;
		this.mVideoFilePath = videoFilePath;
		this.mBookId = bookId;
		this.mBookUrl = bookUrl;
		this.mAuthorString = authorString;
		this.mKey = key;
		this.mPageNo = pageNo;
		this.mIsDrm = isDrm;
		this.mKind = kind;
		this.mListener = listener;
	}

	/**
	 * Returns false for an empty file name or for a protocol or I/O failure, and true otherwise; a
	 * non-200 status saves nothing but still returns true. Past the empty-name check, the finally
	 * block runs on every exit, so each downloadStarted is matched by one downloadCompleted.
	 */
	public Boolean downloadVideo() {
		httpDownloadManager.downloadStarted();
		if (StringUtil.isEmpty(mVideoFileName)) {
			httpDownloadManager.downloadCompleted();
			return false;
		}

		DefaultHttpClient client = new DefaultHttpClient();

		// The author string is appended as is: bookUrl "B/", file "m.dat" and author string "?a=1"
		// give "B/system/m.dat?a=1".
		HttpGet get = new HttpGet(mBookUrl + "system/" + mVideoFileName
				+ mAuthorString);

		HttpResponse res = null;
		InputStream is = null;

		try {
			res = client.execute(get);
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				if (mKind != 9) {
					Page page = new Page();
					// The caller is cast to Context to open the page model, so for any kind other
					// than 9 it must be a Context.
					PageModel dao = PageModel.getInstance((Context) mCaller);
					page.setPageNo(mPageNo);
					page.setBookID(mBookId);
					page.setDownloadVideo(true);
					// The content length is stored as text; HttpClient reports -1 when the server
					// sends no length.
					page.setMovieSize(res.getEntity().getContentLength() + "");
					dao.insertOrUpdatePage(page);
					dao.close();
				}
				is = res.getEntity().getContent();
				FileCache.saveInputStream(mVideoFilePath, is, mKey, mIsDrm);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			httpDownloadManager.downloadCompleted();
		}

		return true;
	}

	@Override
	protected Boolean doInBackground(String... params) {

		return downloadVideo();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (mKind != 9) {
			mCaller.videoDownloaded(result, mPageNo);
		} else {
			// Kind 9 notifies the listener without passing the result.
			mListener.onLoadingComplete();
		}
	}

	@Override
	public void setDownloadManager(HttpDownloadManager downloadManager) {
		httpDownloadManager = downloadManager;
	}

	@Override
	public HttpDownloadManager getDownloadManager() {
		return httpDownloadManager;
	}

	@Override
	public void executeAction() {
		// Each call makes a new cached thread pool for this one task, so it does not wait on
		// AsyncTask's shared serial executor.
		this.executeOnExecutor(Executors.newCachedThreadPool());
	}
}
