/*
 * Collects a book's identity, location, user and display settings in public fields and setters.
 * start() checks the required fields and then opens a viewer activity with those values packed as
 * Intent extras. The no-argument start picks RichViewerActivity or SlideViewerActivity by turn
 * style and also sends csid, menu flags, page number and search word. start(Class) opens whatever
 * activity it is given, with fewer extras. Both throw a Viewer_Exception subclass before launching
 * when book id, URL or save path is null or empty. Only the setters check turn style and view
 * mode, so writing the public fields directly skips those checks.
 */
package com.dalvivo.actibook.api;

import android.app.Activity;
import android.content.Intent;

import com.dalvivo.actibook.activity.viewer.RichViewerActivity;
import com.dalvivo.actibook.activity.viewer.SlideViewerActivity;
import com.dalvivo.actibook.api.exception.Viewer_Exception;
import com.dalvivo.actibook.api.exception.Viewer_NotSetBookId_Exception;
import com.dalvivo.actibook.api.exception.Viewer_NotSetBookUrl_Exception;
import com.dalvivo.actibook.api.exception.Viewer_NotSetSavePath_Exception;

import java.io.Serializable;

public class Viewer implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Used as the Intent's context and to call startActivity; start() also sends its local class
	 * name under the "BookShelfActivity" key.
	 */
	private final Activity mActivity;

    public String mBookId;
    public int mBookCsid;
	public String mBookUrl;
    public String mUserID;
    public String mUserGroupID;
	public String mAuthorString;
	public boolean mIsDrm;
    public boolean mIsConfigView;
    public boolean mIsDisplayMenu;
	public boolean mIsSpread;
	public int mTurnStyle;
	public int mViewMode;
	public String mBookPath;
	public boolean mDownloadCompleted;
	public String mListener;
	/**
	 * Taken as one-based: start() sends mPageNo - 1, so page 1 is sent as 0, and the default of 0
	 * is sent as -1.
	 */
	public int mPageNo;
    /**
     * The constructor does not set this, so it stays null unless setSearchWord is called, and
     * start() passes it as is.
     */
    public String mSearchWord;

	
	/**
	 * Required strings start empty, so start() throws until book id, URL and path are set; csid,
	 * page number, config view and menu flags keep Java defaults.
	 */
	public Viewer(final Activity activity) {
		mActivity = activity;

		// 初期値
		mBookId = "";
        mBookUrl = "";
        mUserID = "";
        mUserGroupID = "";
        mAuthorString = "";
        mIsDrm = false;

        mIsSpread = false;
        // 1: RichViewerActivity, 2: SlideViewerActivity
        mTurnStyle = 1;
        // 3: ダウンロードモード, 5: ダウンロード未完了として扱うモード
        mViewMode = 3;

        mBookPath = "";
        mDownloadCompleted = false;
        mListener = "";
	}

	/**
	 * The viewer class is chosen before the checks, but nothing is launched unless all three pass;
	 * when several are missing, the book id error wins because it is checked first.
	 */
	public synchronized void start() throws Viewer_Exception{
	    final Intent intent = new Intent();

	    //ページめくり方式に応じて起動するViewerを選択
        if (mTurnStyle == 1) {
            intent.setClass(mActivity, RichViewerActivity.class);
        } else {
            intent.setClass(mActivity, SlideViewerActivity.class);
        }

	    //設定が1つでも抜けていたら例外を投げる
        if (mBookId == null || mBookId.equals("")){
		    throw new Viewer_NotSetBookId_Exception();
		}
		if (mBookUrl == null || mBookUrl.equals("")){
		    throw new Viewer_NotSetBookUrl_Exception();
		}
		if (mBookPath == null || mBookPath.equals("")){
		    throw new Viewer_NotSetSavePath_Exception();
		}
		// An empty author is allowed; null is replaced in the field itself so the extra is never
		// null.
		if (mAuthorString == null) {
            mAuthorString = "";
        }

        intent.putExtra("BookShelfActivity", mActivity.getLocalClassName());
        intent.putExtra("book_id", mBookId);
        intent.putExtra("book_csid", mBookCsid);
        intent.putExtra("book_url", mBookUrl);

        intent.putExtra("userID", mUserID);
        intent.putExtra("groupID", mUserGroupID);

        intent.putExtra("author_string", mAuthorString);
        intent.putExtra("is_drm", mIsDrm);

        intent.putExtra("is_config_view", mIsConfigView);
        intent.putExtra("is_display_menu", mIsDisplayMenu);

        intent.putExtra("is_spread", mIsSpread);

        intent.putExtra("book_path", mBookPath);
        // Mode 5 hides a finished download unless config view is on; for example, mode 5 with
        // completed true sends false, but sends true if config view is also true.
        if (mViewMode == 5 && !mIsConfigView) {
            intent.putExtra("is_download_completed", false);
        } else {
            intent.putExtra("is_download_completed", mDownloadCompleted);
        }

        // Only mode 3 counts as download mode, so mode 5 sends false here.
        intent.putExtra("is_download_mode", mViewMode == 3);
        intent.putExtra("download_process_listener", mListener);

        intent.putExtra("page_no", mPageNo -1);
        intent.putExtra("search_keyword", mSearchWord);

        mActivity.startActivity(intent);
	}
	
    /**
     * Not synchronized, unlike start(); it runs the same checks but does not send the
     * BookShelfActivity, csid, config view, menu, page number or search word extras.
     */
    public void start(final Class<?> activity) throws Viewer_Exception{
	    final Intent intent = new Intent();

        intent.setClass(mActivity, activity);

        //設定が1つでも抜けていたら例外を投げる
        if (mBookId == null || mBookId.equals("")){
            throw new Viewer_NotSetBookId_Exception();
        }
        if (mBookUrl == null || mBookUrl.equals("")){
            throw new Viewer_NotSetBookUrl_Exception();
        }
        if (mBookPath == null || mBookPath.equals("")){
            throw new Viewer_NotSetSavePath_Exception();
        }
        if (mAuthorString == null) {
            mAuthorString = "";
        }

        intent.putExtra("book_id", mBookId);
        intent.putExtra("book_url", mBookUrl);

        intent.putExtra("userID", mUserID);
        intent.putExtra("groupID", mUserGroupID);

        intent.putExtra("author_string", mAuthorString);
        intent.putExtra("is_drm", mIsDrm);

        intent.putExtra("is_spread", mIsSpread);

        intent.putExtra("book_path", mBookPath);
        // Unlike start(), mode 5 sends false even when config view is on.
        intent.putExtra("is_download_completed", mViewMode == 5 ? false : mDownloadCompleted);

        intent.putExtra("is_download_mode", mViewMode == 3);
        intent.putExtra("download_process_listener", mListener);

        mActivity.startActivity(intent);
	}

    /**
     * None of these plain setters validate; null or empty values are only caught when start()
     * runs.
     */
    public void setBookId(String bookId) {
        mBookId = bookId;
    }
    public void setUserID(String uid) {
        mUserID = uid;
    }
    public void setUserGroupID(String gid) {
        mUserGroupID = gid;
    }

    public void setBookUrl(String bookUrl) {
        mBookUrl = bookUrl;
    }

    public void setAuthorString(String authorString){
        mAuthorString = authorString;
    }

    public void setIsDrm(boolean isDrm){
        mIsDrm = isDrm;
    }

    public void setIsSpread(boolean isSpread) {
        mIsSpread = isSpread;
    }

    public void setTurnStyle(int turnStyle) {
        // Anything other than 1 or 2 throws and leaves the current turn style unchanged.
        if (!(turnStyle == 1 || turnStyle == 2)) throw new IllegalArgumentException();

        mTurnStyle = turnStyle;
    }

    public void setViewMode(int viewMode) {
        // Anything other than 3 or 5 throws and leaves the current view mode unchanged.
        if (!(viewMode == 3 || viewMode == 5)) throw  new IllegalArgumentException();

        mViewMode = viewMode;
    }

    public void setBookPath(String bookPath) {
        mBookPath = bookPath;
    }

    public String getBookPath() {
        return mBookPath;
    }

    public void setDownloadProcessListener(String listener) {
        mListener = listener;
    }

    public void setDownloadCompleted(boolean downloadCompleted) {
        mDownloadCompleted = downloadCompleted;
    }

    public void setPageNo(int pageNo) {
        this.mPageNo = pageNo;
    }

    public void setBookCsid(int bookCsid) {
        this.mBookCsid = bookCsid;
    }
    public void setSearchWord(String searchWord) {
        this.mSearchWord = searchWord;
    }
    public void setConfigView(boolean isConfigView) {this.mIsConfigView = isConfigView;}
    public void setDisplayMenuNavigator(boolean isDisplayMenu) {this.mIsDisplayMenu = isDisplayMenu;}
}
