/*
 * Downloads a book's system files into the local cache on a background thread. It first reads
 * pagelink.xml, or link.xml when that list is empty, and fetches linked kinds 3, 7 and 9. It then
 * fetches each page's music or movie from pages.xml, and finally the HTML5 files from filelist.xml
 * when a kind 8 link exists. Each file that is saved, or skipped as already cached, is reported to
 * the caller through systemFileDownloaded(true). The pageLinks field is filled by
 * downloadSystemFiles and cleared by isExistHtml5, so the link downloads must run before the HTML5
 * check.
 */
package com.dalvivo.actibook.service.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;

import com.dalvivo.actibook.entity.FileList;
import com.dalvivo.actibook.entity.Link;
import com.dalvivo.actibook.entity.Page;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.model.PageModel;
import com.dalvivo.actibook.service.interfaces.SystemFileDownloadable;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.xmlparser.FileListXMLParser;
import com.dalvivo.actibook.util.xmlparser.LinkXMLParser;
import com.dalvivo.actibook.util.xmlparser.PageLinkXMLParser;
import com.dalvivo.actibook.util.xmlparser.PagesXMLParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public class SystemFileDownloadTask extends AsyncTask<String, Integer, Boolean> {
	/**
	 * Volatile because setIsStop is called from another thread while the download loops read it;
	 * it is checked once per item, so the file in progress still finishes.
	 */
	private volatile boolean mIsStop = false;
	private SystemFileDownloadable mCaller;
	private String mLinkFilePath;
	private String mPageLinkFilePath;
	private String mPagesFilePath;
	private String mFileListFilePath;
	private String mBookUrl;
	private String mBookId;
	private int mBookCsid;
	private Storage mStorage;
	private Context mContext;
	private String mAuthorString;
	private String mKey;
	private boolean mIsDownloadMode;
	private boolean mIsDrm;
	/**
	 * Filled in downloadSystemFiles and then emptied by isExistHtml5, which also sets it to null
	 * when it finds a kind 8 link.
	 */
	private ArrayList<PageLink> pageLinks;

	public SystemFileDownloadTask(
			SystemFileDownloadable caller, 
			String linkFilePath,
			String pageLinkFilePath,
			String pagesFilePath, 
			String fileListFilePath, 
			String bookUrl,
			String bookId,
			int BookCsid,
			Storage storage, 
			String authorString,
			String key,
			boolean isDownloadMode, 
			boolean isDrm) 
	{
		mCaller = caller;
		mLinkFilePath = linkFilePath;
		mPageLinkFilePath = pageLinkFilePath;
		mPagesFilePath = pagesFilePath;
		mFileListFilePath = fileListFilePath;
		mBookUrl = bookUrl;
		mBookId = bookId;
		mBookCsid = BookCsid;
		mStorage = storage;
		mAuthorString = authorString;
		mKey = key;
		mIsDownloadMode = isDownloadMode;
		mIsDrm = isDrm;
	}
	
    /**
     * Optional; without a context, getInputStream does not write movie details to PageModel.
     */
    public void setContext(Context context) {
    	mContext = context;
    }

    /**
     * Executes downloads individually for each systemFiles.
     * 
     * @return  Always true.
     */
    public boolean downloadSystemFiles() {
    	// Every URL is the book URL, then the file name, then mAuthorString; the parser is also
    	// given the local file path, key and DRM flag.
    	String pageLinkUri = mBookUrl + "pagelink.xml" + mAuthorString;
    	PageLinkXMLParser pageLinkParser = new PageLinkXMLParser(pageLinkUri);
		pageLinks = pageLinkParser.parse(mPageLinkFilePath, mKey, mIsDrm);
		// link.xml is used only when pagelink.xml gives a null or empty list.
		if(pageLinks != null && pageLinks.size() > 0){
			downloadPageLinkFiles(pageLinks);
		} else {
	    	String linkUri = mBookUrl + "link.xml" + mAuthorString;
			downloadLinkFiles(linkUri, mLinkFilePath);
		}

		String pagesUri = mBookUrl + "pages.xml" + mAuthorString;
		// Page music and movies are fetched whichever link list was used.
		downloadPageMusicAndMovie(pagesUri);
		// Must follow downloadPageLinkFiles, because isExistHtml5 clears pageLinks.
		if (isExistHtml5()) {
			String filelistUri = mBookUrl + "filelist.xml" + mAuthorString;
			FileListXMLParser fileListXmlParser = new FileListXMLParser(filelistUri);
			ArrayList<FileList> fileListlinks = fileListXmlParser.parse(mFileListFilePath, mKey, mIsDrm);
			if (fileListlinks != null) {
				downLoadFileListFile(fileListlinks);
			}

		}
		
    	// Returns true even when stopped or when files failed; per-file results are reported only
    	// through systemFileDownloaded.
    	return true;
    }

    /**
     * Makes a first request only to read the status and length, disconnects, checks the cache,
     * then opens a second request for the body. Returns null when the file is already cached at
     * the same size, on a connection error, or on any status other than 200, 301 or 302; only the
     * cached case notifies the caller.
     */
    private InputStream getInputStream(String downloadUrl, int kind, String outFilePath) {
        InputStream stream = null;
        int statusCode = 0;
        long contentLength = 0 ;
        HttpURLConnection httpURLConnection = null ;
        URL myUrl = null ;
        try {
            myUrl = new URL(downloadUrl) ;
            
        } catch (MalformedURLException e2) {
            e2.printStackTrace();
        }
        
        try {
            // A malformed URL leaves myUrl null; the exception this causes is caught below and
            // null is returned.
            httpURLConnection = (HttpURLConnection) myUrl.openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty("Content-length", "0");
            httpURLConnection.setRequestProperty("Charset", "UTF-8");
            httpURLConnection.setRequestProperty("User-Agent", FileCache.USER_AGENT);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setAllowUserInteraction(false);
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.connect();
            // getContentLength gives -1 when the server sends no length, which never matches an
            // existing file's length, so such a cached file is deleted and fetched again.
            contentLength = httpURLConnection.getContentLength();
            statusCode = httpURLConnection.getResponseCode();
        } catch (Exception e) {

            e.printStackTrace();
            return stream;

        } finally {
            // The connection is closed before any body is read; the body comes from a separate
            // request below.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
		// Skip the download when a cached file of the same size already exists
		if (kind == 3 || kind == 9) {
        	// Kinds 3 and 9 compare against the file at replaceSystemFileName(outFilePath). For
        	// example, a server length of 2048 with a 2048-byte cached file counts as done, while
        	// a 1000-byte cached file is deleted and downloaded again.
        	if (FileCache.isExists(outFilePath) && contentLength == new File(FileCache.replaceSystemFileName(outFilePath)).length()) {
        		mCaller.systemFileDownloaded(true);
        		return stream;
        	}
        	if (FileCache.isExists(outFilePath) && contentLength != new File(FileCache.replaceSystemFileName(outFilePath)).length()) {
        		deleteFile(outFilePath);
        	}
        }
		if (kind == 7) {
        	// Kind 7 files are checked with multiIsExists and the path as given.
        	if (FileCache.multiIsExists(outFilePath) && contentLength == new File(outFilePath).length()) {
        		mCaller.systemFileDownloaded(true);
        		return stream;
        	}        	
        	if (FileCache.multiIsExists(outFilePath) && contentLength != new File(outFilePath).length()) {
        		deleteFile(outFilePath);
        	}        	
		}
        
		stream = null;
        if (statusCode == 200 || statusCode == 301 || statusCode == 302) {
            try {
                // The body is opened from the connection's URL, read after the disconnect above.
                stream = FileCache.getInputStreamFromServer(httpURLConnection.getURL().toString());
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e){
            	e.printStackTrace();
            }
        }
    	return stream;
    }
	
    /**
     * Variant for page music, page movies and HTML5 files. It checks both cache layouts in turn,
     * and when a page and context are given it stores the movie details before the body is
     * fetched.
     */
    private InputStream getInputStream(String downloadUrl, String outFilePath, Page page) {
        InputStream stream;
        int statusCode = 0;
        long contentLength = 0 ;
        HttpURLConnection httpURLConnection = null ;
        URL myUrl = null ;
        try {
            myUrl = new URL(downloadUrl) ;
            
        } catch (MalformedURLException e2) {
            e2.printStackTrace();
        }
        
        try {
            httpURLConnection = (HttpURLConnection) myUrl.openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty("Content-length", "0");
            httpURLConnection.setRequestProperty("Charset", "UTF-8");
            httpURLConnection.setRequestProperty("User-Agent", FileCache.USER_AGENT);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setAllowUserInteraction(false);
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.connect();
            contentLength = httpURLConnection.getContentLength();
            statusCode = httpURLConnection.getResponseCode();
        } catch (Exception e) {

            e.printStackTrace();
            return null;

        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }

        // A missing file is reported as done so it is skipped without stopping the loop.
        if (statusCode == 404) {
    		mCaller.systemFileDownloaded(true);
    		return null;        	
        }
        // The same size test as the kind-based variant, run for the renamed-file layout and then
        // for the multi layout.
        if (FileCache.isExists(outFilePath) && contentLength == new File(FileCache.replaceSystemFileName(outFilePath)).length()) {
    		mCaller.systemFileDownloaded(true);
    		return null;
    	}
    	if (FileCache.isExists(outFilePath) && contentLength != new File(FileCache.replaceSystemFileName(outFilePath)).length()) {
    		deleteFile(outFilePath);
    	}

    	if (FileCache.multiIsExists(outFilePath) && contentLength == new File(outFilePath).length()) {
    		mCaller.systemFileDownloaded(true);
    		return null;
    	}        	
    	if (FileCache.multiIsExists(outFilePath) && contentLength != new File(outFilePath).length()) {
    		deleteFile(outFilePath);
    	}        	

    	// Music and HTML5 downloads pass a null page, so only movies update PageModel. The size is
    	// stored as text, for example "1048576", or "-1" when the server gives no length.
    	if( mContext != null && page != null ) {
	    	PageModel pageModel = PageModel.getInstance(mContext);
	    	page.setBookID(mBookId);
    		page.setDownloadVideo(true);
        	page.setMovieSize(contentLength + "");
    		pageModel.insertOrUpdatePage(page);
    		pageModel.close();
    	}
        stream = null;
        if (statusCode == 200 || statusCode == 301 || statusCode == 302) {
            try {
                stream = FileCache.getInputStreamFromServer(httpURLConnection.getURL().toString());
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e){
            	e.printStackTrace();
            }
        }
    	return stream;
    }

    /**
     * Kind 3 files go to the system cache path; kinds 7 and 9 go to the movie path for this book
     * id and csid. All are fetched from the book's "system/" folder. The builders are reused for
     * every link.
     */
    private void downloadPageLinkFiles(ArrayList<PageLink> links) {
		StringBuilder outFilePath = new StringBuilder();
		StringBuilder fileNamePrefix = new StringBuilder();
		StringBuilder vedioFilePath = new StringBuilder();
		StringBuilder thumbnailPath = new StringBuilder();
		StringBuilder downloadUrl = new StringBuilder();
		InputStream input;
		Iterator<PageLink> it;		
		it = links.iterator();
		while (it.hasNext()) {
			PageLink link = it.next();
	    	if (mIsStop) {
	    		break;
	    	}
	    	int kind = link.getKind();
			// Other kinds are not downloaded here; kind 8 is only looked for later by
			// isExistHtml5.
			if (kind != 3 && kind != 7 && kind != 9) {
				continue;
			}
			if (kind == 3) {
				outFilePath = outFilePath.replace(0, outFilePath.length(), mStorage.getCacheSystemPath(link.getUrl()));
			} else {
				outFilePath = outFilePath.replace(0, outFilePath.length(), mStorage.getCacheMoviePath(mBookId, mBookCsid, link.getUrl()));
			}
			downloadUrl = downloadUrl.replace(0, downloadUrl.length(), mBookUrl + "system/" + link.getUrl() + mAuthorString);

    		input = getInputStream(downloadUrl.toString(), kind, outFilePath.toString());
	    	if (input != null) {
	    		// The kind is passed on so the save can match the layout that getInputStream
	    		// checked.
	    		FileCache.saveInputStreamForLinkFile(outFilePath.toString(), input, mKey, mIsDrm, kind);
	    		
	    		// Create a thumbnail image for the downloaded movie
	    		if (kind == 9) {
    				// For a path ending ".../clip.mp4" the prefix is ".../clip", the video is read
    				// from ".../clip.dat" and the thumbnail goes to ".../clip.jpg".
    				int pos = outFilePath.toString().lastIndexOf('.');
    				fileNamePrefix = fileNamePrefix.replace(0, fileNamePrefix.length(), outFilePath.toString().substring(0, pos));
    				vedioFilePath = vedioFilePath.replace(0, vedioFilePath.length(), fileNamePrefix.toString() + ".dat");
    				thumbnailPath = thumbnailPath.replace(0, thumbnailPath.length(), fileNamePrefix.toString() + ".jpg");
    				File file = new File(thumbnailPath.toString());
	    			// An existing thumbnail is kept, even when the movie was just downloaded
	    			// again.
	    			if (!file.exists()) {
	    				Bitmap bitmap = null;
	    		        // The kind value 3 is MICRO_KIND in MediaStore.Images.Thumbnails; a null
	    		        // bitmap means no thumbnail is written.
	    		        bitmap = ThumbnailUtils.createVideoThumbnail(vedioFilePath.toString(), 3);
	    	            if (bitmap != null) {
	    	            	JPEGFileCache.saveImage(thumbnailPath.toString(), bitmap, null, false);
	    	            }
	    			}
	    		}	    		

	    		// One notification for each saved file; cached files were already reported inside
	    		// getInputStream.
	    		mCaller.systemFileDownloaded(true);
        	}
		}
    }
    
    /**
     * Executes downloads individually for each system file.
     */

    private void downloadLinkFiles(String uri, String path) {
    	LinkXMLParser linkParser = new LinkXMLParser(uri);
		ArrayList<Link> links = linkParser.parse(path, mKey, mIsDrm);
		if (links != null && links.size() > 0) {
			StringBuilder outFilePath = new StringBuilder();
			StringBuilder fileNamePrefix = new StringBuilder();
			StringBuilder vedioFilePath = new StringBuilder();
			StringBuilder thumbnailPath = new StringBuilder();
			StringBuilder downloadUrl = new StringBuilder();
			InputStream input;
			Iterator<Link> it;		
			it = links.iterator();
			while (it.hasNext()) {
				Link link = it.next();
		    	if (mIsStop) {
		    		return;
		    	}
		    	int kind = link.getKind();
				if (kind != 3 && kind != 7) {
					continue;
				}
				if (kind == 3) {
					outFilePath = outFilePath.replace(0, outFilePath.length(), mStorage.getCacheSystemPath(link.getUrl()));
				} else {
					outFilePath = outFilePath.replace(0, outFilePath.length(), mStorage.getCacheMoviePath(mBookId, mBookCsid, link.getUrl()));
				}
				downloadUrl = downloadUrl.replace(0, downloadUrl.length(), mBookUrl + "system/" + link.getUrl() + mAuthorString);

	    		input = getInputStream(downloadUrl.toString(), kind, outFilePath.toString());
		    	if (input != null) {
		    		FileCache.saveInputStreamForLinkFile(outFilePath.toString(), input, mKey, mIsDrm, kind);
		    		
		    		if (kind == 9) {
	    				int pos = outFilePath.toString().lastIndexOf('.');
	    				fileNamePrefix = fileNamePrefix.replace(0, fileNamePrefix.length(), outFilePath.toString().substring(0, pos));
	    				vedioFilePath = vedioFilePath.replace(0, vedioFilePath.length(), fileNamePrefix.toString() + ".dat");
	    				thumbnailPath = thumbnailPath.replace(0, thumbnailPath.length(), fileNamePrefix.toString() + ".jpg");
	    				File file = new File(thumbnailPath.toString());
		    			if (!file.exists()) {
		    				Bitmap bitmap = null;
		    		        bitmap = ThumbnailUtils.createVideoThumbnail(vedioFilePath.toString(), 3);
		    	            if (bitmap != null) {
		    	            	JPEGFileCache.saveImage(thumbnailPath.toString(), bitmap, null, false);
		    	            }
		    			}
		    		}	    		

		    		mCaller.systemFileDownloaded(true);
	        	}
			}
			links.clear();
		}
    }
    
    /**
     * Executes downloads individually for each page music and movie.
     */
    private void downloadPageMusicAndMovie(String uri) {
    	PagesXMLParser pagesParser = new PagesXMLParser(uri);
    	ArrayList<Page> pages = pagesParser.parse(mPagesFilePath, mKey, mIsDrm);
		if (pages != null && pages.size() > 0) {
			StringBuilder outFilePath = new StringBuilder();
			StringBuilder downloadUrl = new StringBuilder();
			InputStream input;
			Iterator<Page> it;		
			it = pages.iterator();
			while (it.hasNext()) {
				Page page = it.next();
		    	if (mIsStop) {
		    		return;
				}

		    	if (mIsDownloadMode) {
					if (page.getMusic() != null && !page.getMusic().equals("")) {
						// Page has music
						outFilePath = outFilePath.replace(0, outFilePath.length(), mStorage.getCacheSystemPath(page.getMusic()));
						downloadUrl = downloadUrl.replace(0, downloadUrl.length(), mBookUrl + "system/" + page.getMusic() + mAuthorString);
			    		// A null page keeps music downloads out of PageModel.
			    		input = getInputStream(downloadUrl.toString(), outFilePath.toString(), null);
				    	if (input != null) {
				    		FileCache.saveInputStream(outFilePath.toString(), input, mKey, mIsDrm);
				    		mCaller.systemFileDownloaded(true);
			        	}
		    		} else {
						if (page.getMovie() != null && !page.getMovie().equals("")) {
							outFilePath = outFilePath.replace(0, outFilePath.length(), mStorage.getCacheMoviePath(mBookId, mBookCsid, page.getMovie()));
							downloadUrl = downloadUrl.replace(0, downloadUrl.length(), mBookUrl + "system/" + page.getMovie() + mAuthorString);
				    		// The page is passed so that its book id, download flag and size are
				    		// recorded.
				    		input = getInputStream(downloadUrl.toString(), outFilePath.toString(), page);
					    	if (input != null) {
					    		FileCache.saveVideoInputStream(this, outFilePath.toString(), input, mKey, mIsDrm);
					    		try {
									// The stream is closed here after saveVideoInputStream has
									// read it.
									input.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
					    		mCaller.systemFileDownloaded(true);
				        	}
		    		    }
			    	}
				}
			}
			pages.clear();
		}
    }
    /**
     * Any failure, and the boolean result of delete, are ignored.
     */
    public void deleteFile (String outFilePath) {
    	try {
    		File tempFile= new File(outFilePath);
    		tempFile.delete();
    	} catch (Exception e){
    		e.printStackTrace();
    	}
    }
    
    @Override
    protected Boolean doInBackground(String... unuse) {
        return downloadSystemFiles();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        //Report download results.
    	mCaller.systemFileDownloaded(result);
    }
    
    public void setIsStop(boolean isStop){
    	mIsStop = isStop;
    }
    
    public boolean ismIsStop() {
		return mIsStop;
	}
    
    /**
     * Runs only in download mode. The local folder comes from the entry's folder name; when that
     * name is empty, the folder of the previous entry is reused. Entries whose file name resolves
     * outside the folder are skipped. Files are saved with the DRM flag false, though the key is
     * passed.
     */
    public void downLoadFileListFile(ArrayList<FileList> fileListlinks){
    	InputStream input;
    	StringBuilder htmlPath = new StringBuilder();
    	StringBuilder outFilePath = new StringBuilder();
    	StringBuilder httpPath = new StringBuilder();
    	for (FileList fileList : fileListlinks) {
    		if (fileList.getFoldername() != null && !fileList.getFoldername().equals("")) {
    			// Not reset for entries without a folder name, so they inherit the last folder
    			// set.
    			htmlPath = htmlPath.replace(0, htmlPath.length(), mStorage.getCacheLocalHtml5Path(mBookId, mBookCsid, fileList.getFoldername())); 		
    		}
			if (mIsStop) {
    			return;
			}
			if (mIsDownloadMode){
    			if (fileList.getFile() != null && !fileList.getFile().equals("")) { 
    				// A name such as "../x.html" resolves above htmlPath and is skipped.
    				if (!isInsideFolder(htmlPath.toString(), fileList.getFile())) {
    					continue;
    				}
    				outFilePath = outFilePath.replace(0, outFilePath.length(), creatFilePath(htmlPath.toString(), fileList.getFile()));
    				httpPath = httpPath.replace(0, httpPath.length(), mBookUrl + "system/" + fileList.getFoldername() + "/" + fileList.getFile() + mAuthorString);
			    	input = getInputStream(httpPath.toString(), outFilePath.toString(), null);
			    	if (input != null) {
			    		FileCache.saveInputStreamForLocalHtml5(outFilePath.toString(), input, mKey,false);
			    		mCaller.systemFileDownloaded(true);
		        	}
    			}
    		}
    	}
    	// Not reached when stopped, since the loop returns early.
    	fileListlinks.clear();
    }

	/**
	 * Reports whether any link has kind 8. With page links, the list is cleared either way and is
	 * set to null on a match. Without them, link.xml is parsed again from mLinkFilePath.
	 */
	public Boolean isExistHtml5(){
		// Without a page-link list, the book's link list is checked instead.
		if (pageLinks != null && pageLinks.size() > 0) {
			Iterator<PageLink> it;		
			it = pageLinks.iterator();
			while (it.hasNext()) {
				PageLink link = it.next();
				int kind = link.getKind();
				if (kind == 8) {
					pageLinks.clear();
					pageLinks = null;
					return true;
				}
			}
			pageLinks.clear();
		} else {
			String linkUri = mBookUrl + "link.xml" + mAuthorString;		
			LinkXMLParser linkParser = new LinkXMLParser(linkUri);		
			ArrayList<Link> link = linkParser.parse(mLinkFilePath, mKey, mIsDrm);
			if (link != null) {
				Iterator<Link> it;		
				it = link.iterator();
				while (it.hasNext()) {
					Link linkMem = it.next();
					int kind = linkMem.getKind();
					if (kind == 8) {
						return true;
					}
				}
	    	}
		}
    	return false; 
    } 
    
    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
     * separator stops "/a/b" from matching "/a/bc/x". An IOException counts as outside.
     */
    private boolean isInsideFolder(String folderPath, String fileName) {
    	try {
    		String base = new File(folderPath + "/").getCanonicalPath();
    		String target = new File(folderPath + "/" + fileName).getCanonicalPath();
    		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    		return target.startsWith(prefix);
    	} catch (IOException e) {
    		e.printStackTrace();
    		return false;
    	}
    }

    /**
     * For "css/sub/s.css" the loop calls getCacheLocalHtml5OtherFilePath on base + "/css" and then
     * on that result + "/sub". The returned path is always mHtmlPath + "/" + fileListPath,
     * whatever the loop produced.
     */
    public String creatFilePath(String mHtmlPath, String fileListPath) {
    	if (fileListPath.contains("/")) {
    		String htmlPath = mHtmlPath;
    		for (int i = 0; i < fileListPath.split("/").length - 1; i++){
    			htmlPath = htmlPath + "/" + fileListPath.split("/")[i];
				htmlPath = mStorage.getCacheLocalHtml5OtherFilePath(htmlPath);
    		}	
    	} 
    	return mHtmlPath + "/" + fileListPath;
    }
}
