/*
 * Downloads a PDF file to local storage once, skipping the download when the output file already
 * exists, and reports a Boolean result to the caller on the UI thread.
 */
package com.dalvivo.actibook.service.asynctask;

import android.os.AsyncTask;

import com.dalvivo.actibook.service.interfaces.PDFDownloadable;
import com.dalvivo.actibook.util.FileCache;

import java.io.File;
import java.io.InputStream;

/**
 * MagaRead PDF Download Task Class.
 *
 */
public class PDFDownloadTask extends AsyncTask<String, Integer, Boolean> {

	/** PDF File Name */
	private String mFileName;
	
    /** InputStream File Path */
    private String mFilePath;
	
	/** PDF File URI */
	private String mPDFFileUri;
	
	/** MagaRead PDF Downloadable Interface Instance */
	private PDFDownloadable mCaller;
	
	private String mKey;
	
	private boolean mIsDrm;

	public PDFDownloadTask(PDFDownloadable caller, String linkFileUri, String filePath, String fileName, String key, boolean isDrm){
		this.mCaller = caller;
		this.mFilePath = filePath;
		this.mPDFFileUri = linkFileUri;
		this.mFileName = fileName;
		this.mKey = key;
		this.mIsDrm = isDrm;
	}
	
	public Boolean downloadPDF() {
		// The path is a plain concatenation, so mFilePath must end with a separator; for example
		// "dir/" and "a.pdf" give "dir/a.pdf".
		String outFilePath = mFilePath + mFileName;
		File file = new File(outFilePath);
		if(file.exists()) {
			// An existing file returns false, the same result as a failed fetch, so the caller
			// cannot tell the two cases apart.
			return false;
		} else {
			InputStream is = FileCache.getInputStreamFromServer(mPDFFileUri);
			if(is != null) {
				FileCache.saveInputStream(outFilePath, is, mKey, mIsDrm);
				// True means a stream was obtained and passed to saveInputStream along with the
				// key and DRM flag.
				return true;
			} else {
				return false;
			}
		}
		
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		return downloadPDF();
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		mCaller.pdfDownloaded(result);
	}
}
