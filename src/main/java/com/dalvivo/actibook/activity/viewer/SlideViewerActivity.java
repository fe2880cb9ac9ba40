/*
 * Sets up the viewer that slides pages. Both onCreate and onNewIntent run beginOnCreate,
 * initContentView and endOnCreate in that order. A rotation drops the detail and HD download
 * tasks, resets mMode to 0 and loads the layout for the new orientation. showCurrentPage binds the
 * SlidePageView of the layout now shown and loads the page through setPage, which first clears the
 * state of the previous page. Touch events go to the gesture detector first, then to the page
 * view, and the link, movie and highlight overlays are rescaled after every event that gets
 * through.
 */
package com.dalvivo.actibook.activity.viewer;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.global.AppInfo;

/**
 * The viewer that turns pages by sliding them: a swipe or a tap on a side of the page slides the
 * next or the previous page in. Downloads, zoom tiles and the turn itself are shared with the
 * rich viewer through BaseViewerActivity.
 */
public class SlideViewerActivity extends BaseViewerActivity {
	/**
	 * Rebound by initSlidePageView each time showCurrentPage runs, because setContentView replaces
	 * the whole view tree and the old reference would point at a view no longer shown.
	 */
	SlidePageView mSlidePage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A failure during setup is printed and recorded in mIsError instead of ending the
		// activity.
		try {
			beginOnCreate(getIntent());
			initContentView();
			endOnCreate();
		} catch (Exception e) {
			e.printStackTrace();
			mIsError = true;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent goes through the same three steps as onCreate, so the viewer is rebuilt
		// for it.
		beginOnCreate(intent);
		initContentView();
		endOnCreate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		beginOnConfigurationChanged();
		// Only the detail and HD downloads are dropped here; setPage drops the plain page
		// downloads when it runs.
		mState.mDetailPageBitmapDownloadManager.deleteTasks();
		mState.mHDPageBitmapDownloadManager.deleteTasks();
		mState.mMode = 0;
		initContentView();
		endOnConfigurationChanged();
	}

	private void initContentView() {
		// A layout is chosen only for portrait or landscape; when neither holds, the content view
		// stays as it was.
		if (mState.isPortrait()) {
			setContentView(AppInfo.getLayoutIdentifier("slide_page_portrait"));
		} else if (mState.isLandscape()) {
			setContentView(AppInfo.getLayoutIdentifier("slide_page_landscape"));
		}
	}

	private void initSlidePageView() {
		mSlidePage = (SlidePageView) findViewById(AppInfo.getIdIdentifier("SlidePageView"));
		// init gets the display info and the values of getBookHi and getBookDivWi from the shared
		// state; the default scale comes from the page size.
		mSlidePage.init(this, mState.mDisplayInfo, mState.getBookHi(), mState.getBookDivWi());
		mSlidePage.setDefaultScale(getDefaultPostScale(mState.mPageSize));
		mSlidePage.setScaleType(ImageView.ScaleType.MATRIX);
		// Pointing the inherited mCurrentPageView at this view lets the code shared in
		// BaseViewerActivity act on it.
		mCurrentPageView = mSlidePage;
	}

	@Override
	public void showCurrentPage() {
		initSlidePageView();
		setPage(mState.getCurrentPageNo());
		mMovieAreasView.displayMovie(mState.getCurrentPageNo());
		// This runs after setPage, so the new bitmap is in place before it is moved to its default
		// size position.
		if (mState.isMinScale()) {
			mSlidePage.moveDefaultSizePosition();
		}
	}

	@Override
	public void setPage(int pageNo) {
		// Everything of the previous page is cleared before the new one loads: the five
		// fetched-bitmap flags, the image itself and the tasks of all three download managers.
		mState.mHasGetDetailBitmap = false;
		mState.mHasGetHDBitmap = false;
		mState.mHasGetCommonBitmap = false;
		mState.mHasGetCommonLeftBitmap = false;
		mState.mHasGetCommonRightBitmap = false;
		mSlidePage.setImageDrawable(null);
		mState.mPageBitmapDownloadManager.deleteTasks();
		mState.mDetailPageBitmapDownloadManager.deleteTasks();
		mState.mHDPageBitmapDownloadManager.deleteTasks();

		mTextHighLightAreasView.getTextHighLight(pageNo);
		mPageLinkAreasView.getPageLink(pageNo);
		// A bookmarked page shows the bookmark with 400 and skips showing the page's movies.
		if (mState.isBookmarked()) {
			showBookmark(400);
		} else {
			mMovieAreasView.showPageMovies(pageNo);
			mMovieAreasView.displayMovie(pageNo);
		}
		// Portrait, or landscape without spreads, takes the single page bitmap; landscape with
		// spreads takes the spread bitmap. Both calls pass 1 as their second argument.
		Bitmap bit = mState.isPortrait() || !mState.mIsSpread
				? getPageBitmapByPageNo(pageNo, 1) : getSpreadPageBitmap(pageNo, 1);
		mSlidePage.setImageBitmap(bit);
		mSlidePage.invalidate();

		getNavigation();
		getMenu();
		AppConstants.ON_CONFIG_CHANGED = "false";
		mPageLinkAreasView.changePageLinkScale();
		mMovieAreasView.changePageMovieScale();
		mTextHighLightAreasView.changeTextHighLightScale();
	}

	/** Slides the page in from the side it comes from. */
	@Override
	public void turnPage(int nextPageNo, int course) {
		// The base turn runs first; then the movie is hidden, the paint layer cleared and the
		// delay timer set before the slide starts. Course 1 slides in with push_left_in and any
		// other course with push_right_in. For book "abc" turning to page 5, the tracked path is
		// "/android_abc_page5".
		super.turnPage(nextPageNo, course);
		mMovieAreasView.hidePageMovie();
		cleanPaintBitmap();
		setTurnPageDelayTimer();
		mSlidePage.startAnimation(getStartAnimation(this,
				AppInfo.getAnimIdentifier(course == 1 ? "push_left_in" : "push_right_in"), nextPageNo));
		mTracker.trackPageView("/android_" + mState.mBookId + "_page" + nextPageNo);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A gesture the detector consumes, or a turn already running, ends the event here, so it
		// never reaches the page view or the overlay rescaling below.
		if (gestureDetector.onTouchEvent(event) || mState.mIsTurning) {
			return true;
		}
		// Masking strips the pointer index, so a second finger's down and up match
		// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mSlidePage.onActionDown(event);
			break;
		case MotionEvent.ACTION_MOVE:
			mSlidePage.onActionMove(event);
			break;
		case MotionEvent.ACTION_UP:
			mSlidePage.onActionUp(event);
			// The highlights are read again on release because the drag may have changed the
			// current page.
			mTextHighLightAreasView.getTextHighLight(mState.getCurrentPageNo());
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mSlidePage.onActionPointerDown(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mSlidePage.onActionPointerUp(event);
			break;
		}
		// The overlays follow the page view, which this event may have zoomed or moved.
		mPageLinkAreasView.changePageLinkScale();
		mMovieAreasView.changePageMovieScale();
		mTextHighLightAreasView.changeTextHighLightScale();
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return mSlidePage.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// A double tap clears mIsSingleTap before the page view handles it.
		mState.mIsSingleTap = false;
		return mSlidePage.onDoubleTap(e);
	}

	/** A tap on the right or the left quarter turns the page; elsewhere it shows or hides the menu. */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// With a width of 1080 px at the minimum scale, x > 810 turns with course left and x < 270
		// with course right. A tap between them, or any tap while zoomed in, toggles the menu.
		float width = mState.mDisplayInfo.getWidthPixels();
		if (mState.isMinScale() && e.getX() > width * 0.75f) {
			turnPageCourseLeft();
		} else if (mState.isMinScale() && e.getX() < width * 0.25f) {
			turnPageCourseRight();
		} else {
			mState.mIsVisibleMenu = !mState.mIsVisibleMenu;
			displayOrHideMenuAndNavigation();
		}
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		// These gestures are not consumed here.
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}
}
