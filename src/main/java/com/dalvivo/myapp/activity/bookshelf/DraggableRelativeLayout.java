/*
 * A bookshelf item view that follows the finger while dragged and records a book's collective
 * download in its history record. Touch moves shift its AbsoluteLayout position. The
 * CollectiveFileDownloadable callbacks write file counts and completion into mHistoryBook through
 * mHistoryBookModel. When completion is reported, the bookshelf activity is told and its reference
 * is then released.
 */
package com.dalvivo.myapp.activity.bookshelf;

import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.service.CollectiveFileDownloader;
import com.dalvivo.actibook.service.interfaces.CollectiveFileDownloadable;
import com.dalvivo.actibook.util.DeviceUtil;
import com.dalvivo.actibook.util.Storage;

public class DraggableRelativeLayout extends RelativeLayout
		implements CollectiveFileDownloadable{
	
	/**
	 * Book view that can be dragged around the bookshelf.
	 */

	private float firstX;
	private float firstY;
	private HistoryBook mHistoryBook;
	private HistoryBookModel mHistoryBookModel;
	private Book mBook;
	private Book mHDBook;
	public static int CHILD_INDEX_BOOK_IMAGE = 0;
	public static int CHILD_INDEX_COVER_PROGRESS_BAR = 1;
	public static int CHILD_INDEX_DOWNLOAD_PROGRESS_BAR = 2;
	private Boolean mIsDownLoading = false;
	private ProgressBar mDownloadProgressBar;
    private BookShelfActivity mBookShelf;
    private int mSortNo;

	private Storage mStorage;
	private String mKey;
	
	public CollectiveFileDownloader mCollectiveFileDownloader;
	
	public DraggableRelativeLayout(BookShelfActivity bookShelf, AttributeSet attrs) {
		super(bookShelf.getApplication(), attrs);
		mBookShelf = bookShelf;
		mKey =  DeviceUtil.getDeviceId(bookShelf.getApplicationContext()); 
		mCollectiveFileDownloader = new CollectiveFileDownloader();
		
	}


	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			firstX = e.getX();
			firstY = e.getY();
		} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			// The parent must supply AbsoluteLayout.LayoutParams or this cast fails. Because the
			// view follows the finger, each offset is the step since the last layout: down at x=10
			// and a move to x=25 shifts the view's x by 15. Once the new position is laid out, the
			// finger is again near x=10 in view coordinates.
			AbsoluteLayout.LayoutParams absolutely = (AbsoluteLayout.LayoutParams) getLayoutParams();
			absolutely.x = (int) (absolutely.x + (e.getX() - firstX));
			absolutely.y = (int) (absolutely.y + (e.getY() - firstY));
			setLayoutParams(absolutely);
		}
		// Returns false for every action, so this view never consumes the event.
		return false;
	}

	public void setPositionByLayoutParams(int x, int y) {
		AbsoluteLayout.LayoutParams absolutely = (AbsoluteLayout.LayoutParams) getLayoutParams();
		absolutely.x = x;
		absolutely.y = y;
		setLayoutParams(absolutely);
	}

	public void setPositionByLayoutParams(Point pt) {
		AbsoluteLayout.LayoutParams absolutely = (AbsoluteLayout.LayoutParams) getLayoutParams();
		// If no layout params have been assigned yet, the call is ignored.
		if (absolutely != null){
			absolutely.x = pt.x;
			absolutely.y = pt.y;
			setLayoutParams(absolutely);
		}
	}
	
	public void setSortNo(int sortNo){
		mSortNo = sortNo;
	}
	
	public int getSortNo(){
		return mSortNo;
	}
	
	public boolean getDownloadState() {
		return mIsDownLoading;
	}
	
	@Override
	public void onCollectiveDownloadCompleted() {
		// The record is saved and the flag cleared before the activity is told, and then the
		// activity reference is dropped. Any exception, including one from the model update, is
		// printed and swallowed, and the steps after it are skipped.
		try {
			mHistoryBook.setDownloadCompleted(true);
			mHistoryBookModel.updateHistoryBook(mHistoryBook);
			mIsDownLoading = false;
			mBookShelf.bookDownloaded(true);
            mBookShelf = null;
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	@Override
	public void onCollectiveDownloadStopped() {
		mIsDownLoading = false;
	}

	@Override
	public void saveDownloadFileCount(String bookUrl, int bookCsid, int count) {
		try {
			// The count is stored as a String. bookUrl and bookCsid are ignored, and the record
			// held by this view is updated instead.
			mHistoryBook.setDownloadedFileCount(String.valueOf(count));
			mHistoryBookModel.updateHistoryBook(mHistoryBook);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	@Override
	public int getDownloadFileCount(String bookUrl, int bookCsid) {
		// Always returns 0, whatever the arguments. The count saved into the history book is not
		// read back here.
		return 0;
	}



	@Override
	public void saveDownloadFileTotalCount(String bookUrl, int bookCsid,
			int totalCount) {
		try {
			mHistoryBook.setDownloadedTotalFileCount(totalCount);
			mHistoryBookModel.updateHistoryBook(mHistoryBook);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

}
