/*
 * Adds page-turn gestures to the base image view. On each move it records the drag direction in
 * mCourse, 0 for rightward and 1 for leftward, and sets mIsTurnPage once the finger jumps more
 * than 40 px from preX. On release it either cancels the curl, settles back on the front face, or
 * hands the turn to the PageTurner for an animated finish; the PageTurner later reports the final
 * corner through onActionUpWhileTurningPages. It also turns pages by sliding in zoomed landscape
 * no-spread mode, requests a sharper bitmap after a pinch, logs page and zoom views, and
 * re-scrolls the link, movie and highlight overlays.
 */
package com.dalvivo.actibook.activity.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dalvivo.actibook.util.MatrixUtil;

/**
 * ページ捲りに対応したViewクラスです。<br />
 * 
 */
public class RichPageView extends BaseImageView {
	/**
	 * Hooks for drawing the page background and the back face of a turning page, and for learning
	 * when a turn has finished.
	 */
	public interface Callback {
		/**
		 * ページの背景を描画します。
		 * 
		 * @param canvas 描画に使用するキャンバス
		 */
		public void onDrawBackground(Canvas canvas);

		/**
		 * ページ捲りの裏面を描画します。
		 * 
		 * @param canvas 描画に使用するキャンバス
		 */
		public void onDrawBackPage(Canvas canvas);

		/**
		 * ページ捲りの完了を通知します。
		 * 
		 * @param canvas 描画に使用するキャンバス
		 */
		public void onPageTurnFinished(Canvas canvas);
	}

	/**
	 * Set in onActionMove after a single jump of more than 40 px, and cleared at the end of every
	 * non-tap release. While it is false, each move takes the direction from the down point
	 * instead.
	 */
	private boolean mIsTurnPage;

	// ページ捲りに使用するオブジェクト
	private PageTurner mPageTurner;

	/**
	 * Corner codes passed to startAutoScroll and received in onActionUpWhileTurningPages. mCourse
	 * uses the same numbers: 0 (BOTTOM_LEFT) for a rightward drag and 1 (BOTTOM_RIGHT) for a
	 * leftward one.
	 */
	public static final int CORNER_BOTTOM_LEFT = 0;
	public static final int CORNER_BOTTOM_RIGHT = 1;
	public static final int CORNER_TOP_LEFT = 2;
	public static final int CORNER_TOP_RIGHT = 3;
	/**
	 * X of the last large step, reset on each down. preNoSpreadX keeps the down X, so the
	 * difference between the two gives the slide distance.
	 */
	private float preX = 0;
	private float preNoSpreadX = 0;
	private int mCourse = 0;

	// コンストラクタ
	public RichPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RichPageView(Context context) {
		super(context);
	}

	/**
	 * Must be set before the first release, because both up handlers call mRichViewer without a
	 * null check; the same holds for the PageTurner in most branches.
	 */
	public void setRichViewer(RichViewerActivity activity) {
		this.mRichViewer = activity;
	}
	
	PageTurner getPageTurner() {
		return this.mPageTurner;
	}

	void setPageTurner(PageTurner pageTurner) {
		this.mPageTurner = pageTurner;
	}

	private RichViewerActivity mRichViewer;

	@Override
	public void onActionPointerUp(MotionEvent event) {
		super.onActionPointerUp(event);
	}

	@Override
	public void onActionPointerDown(MotionEvent event) {
		super.onActionPointerDown(event);	
		// A second finger aborts a curl in progress so that the gesture can become a pinch.
		if(mPageTurner != null)
			mPageTurner.cancelPageTurn();
	}

	/**
	 * ページ捲り中にアクションアップ時の挙動です。<br />
	 * 
	 * @param course
	 */
	void onActionUpWhileTurningPages(int course) {
		// Receives the corner where the turn ended. Sets mIsTrunPageAction so that onActionUp can
		// tell a page turn took place.
		this.mState.mMode = 0;
		this.mState.mIsSingleTap = false;
		this.mPageTurner.cancelPageTurn();
		mIsTrunPageAction = true;
		
		// With isToRight true, a turn ending at BOTTOM_LEFT takes this branch; with it false, one
		// ending at BOTTOM_RIGHT does. The branch calls displayNextPage, and page-view tracking is
		// skipped when the back face was showing.
		if (mState.isToRight() && course == CORNER_BOTTOM_LEFT
				|| !this.mState.isToRight()
				&& course == CORNER_BOTTOM_RIGHT) { // 前へ戻す
			
			// 前へ戻す場合
			this.mState.displayNextPage();
			mRichViewer.setPage(this.mState.getCurrentPageNo());
			if (this.mState.isBookmarked()) {
				this.mRichViewer.showBookmark(400);
			}
			if (!this.mState.mBackPage) {
				this.mRichViewer.trackTurnPageEvent(this.mState
						.getCurrentPageNo());
				this.mRichViewer.mTracker.trackPageView("/android_"
						+ this.mState.mBookId + "_page"
						+ this.mState.getCurrentPageNo());
			}

		} 
		else { // 次へ進む
			
			// 次へ進む場合
			if (this.mState.mBackPage) { // 裏面
				// The other corner changes the page only when the back face was showing. It steps
				// back one page and shows the page's movies only when the page has no bookmark.
				this.mState.displayPreviousPage();
				
				// show bookmark only when this page is bookmarked
				if (this.mState.isBookmarked()) {
					this.mRichViewer.showBookmark(400);
				} 
				else {
					this.mRichViewer.mMovieAreasView.showPageMovies(this.mState
							.getCurrentPageNo());
					this.mRichViewer.mMovieAreasView.displayMovie(this.mState
							.getCurrentPageNo());
				}
				this.mRichViewer.mPageLinkAreasView.displayPageLink(this.mState
						.getCurrentPageNo(), true);
				this.mRichViewer.trackTurnPageEvent(this.mState
						.getCurrentPageNo());
				this.mRichViewer.mTracker.trackPageView("/android_"
						+ this.mState.mBookId + "_page"
						+ this.mState.getCurrentPageNo());
			}
		}
		// Cleared on every path, so the next gesture always starts from the front face.
		this.mState.mBackPage = false;
	}

	@Override
	public void onActionUp(MotionEvent event) {
		super.onActionUp(event);
		// Reset here so that only this release's handling, through onActionUpWhileOnSpread, can
		// mark a turn before the HD check below.
		mIsTrunPageAction = false;

		// ちょっとした回転でぶれが生じると、タップではなく移動とみなされる。
		{
			if (!this.mState.mIsSingleTap) {
				
				// On the front face, a drag against the allowed direction cancels the curl: a
				// leftward drag when isToRight is true, or a rightward one when it is false. The
				// page's movies are shown again.
				if(this.mState.isToRight() && !this.mState.mBackPage && mCourse == 1 
						|| !this.mState.isToRight() && !this.mState.mBackPage && mCourse == 0) 
				{
					
					// ページを動かしてはいけない場合は元にもどす
					this.mPageTurner.cancelPageTurn();
					mRichViewer.mMovieAreasView.showPageMovies(mState.getCurrentPageNo());
					mRichViewer.mMovieAreasView.displayMovie(mState.getCurrentPageNo());
				}
				else if (this.mState.isToRight() && this.mState.mBackPage
						&& (mCourse == 0 || !mIsTurnPage) || !this.mState.isToRight()
						&& this.mState.mBackPage
						&& (this.mCourse == 1 || !mIsTurnPage)) {
					
					// 表面表示
					this.mState.displayNextPage();
					// The back face is showing, and the drag went the other way or never made a 40
					// px jump. The view settles on displayNextPage and reports that page.
					this.mState.mBackPage = false;
					this.mRichViewer.setPage(this.mState.getCurrentPageNo());
					this.mRichViewer.mMovieAreasView.displayMovie(this.mState
							.getCurrentPageNo());
					
					this.mRichViewer.trackTurnPageEvent(this.mState
							.getCurrentPageNo());
					this.mRichViewer.mTracker.trackPageView("/android_"
							+ this.mState.mBookId + "_page"
							+ this.mState.getCurrentPageNo());
					
					this.mPageTurner.cancelPageTurn();
				}
				else if (this.mState.mIsTurningPage
						&& this.mState.isMinScale()) {
					
					// ページ捲り中
					int time = 500;
					
					// 開く
					if (event.getX() - this.mStartPoint.x > 0) {
						
						// The default duration is 500 ms. It rises to 800 ms in landscape spread
						// when the release direction opposes isToRight. For example, releasing
						// right of the down point with isToRight false animates to BOTTOM_LEFT
						// over 800 ms.
						if (this.mState.isLandscape() && this.mState.mIsSpread
								&& !this.mState.isToRight()) {
							// 開く場合
							time = 800;
						}
						
						this.mPageTurner.startAutoScroll(
								time, CORNER_BOTTOM_LEFT, event);
					} 
					else { // とじる
						
						if (this.mState.isLandscape() && this.mState.mIsSpread
								&& this.mState.isToRight()) {
							// とじる場合
							time = 800;
						}
						this.mPageTurner.startAutoScroll(
								time, CORNER_BOTTOM_RIGHT, event);
					}
					
				}
				// Cleared only after a drag, so that the next move derives mCourse from the down
				// point again.
				mIsTurnPage = false;
			}
		}

		// 見開き表示でPinch-Out/Outより素早く行うとNoSpread表示となる
		// NoSpread表示からページをスライドする場合は、
		// スライドさせた後に補正する必要がある
		// そのため、責任範囲のbelongするViewであるここで処理する
		{
			// A slide can turn the page only in landscape no-spread, above minimum scale, outside
			// a pinch, and when the scaled page is not larger than the display in both height and
			// width at once. Otherwise, a horizontal overscroll is corrected.
			if (!this.mState.isMinScale()
					&& !((this.mState.mDisplayInfo.getHeightPixels() < this.mState
							.getBookHf()
							* this.mState.getCurrentScale()
							* this.mState.mPageSize) && (this.mState.mDisplayInfo
							.getWidthPixels() < this.mState.getBookWf()
							* getCurrentScale() * this.mState.mPageSize))
					&& this.mState.isNoSpread()
					&& this.mState.isLandscape() && !this.isZoomAction) {
				onActionUpWhileOnSpread();
			} 
			else if (isScrollOverX() && !isZoomAction) {
				onActionUpWhileScrollOverX();
			}
		}

		// 非 MinScaleのとき HD or Detailへ置き換え
		{
			// After a pinch that ends above minimum scale without a turn, an HD bitmap is
			// requested if the book has one, otherwise a detail bitmap. Either is requested only
			// when level 1 data for the page is downloaded and its mHasGet flag is still false.
			if (!this.mState.isMinScale() && !mIsTrunPageAction && this.isZoomAction) {
				if (this.mState.isHasHDBook() && !this.mState.mHasGetHDBitmap) {
					if (this.mState.isCommonBitmapDownloaded(this.mState.getCurrentPageNo(), 1)) {
						mViewer.getHDBitmap(mState.getCurrentPageNo());
					}
				} 
				else if (!this.mState.isHasHDBook() && !this.mState.mHasGetDetailBitmap) {
					if (this.mState.isCommonBitmapDownloaded(this.mState.getCurrentPageNo(), 1)) {
						mViewer.getDetailBitmap(this.mState.getCurrentPageNo());
					}
				}
			}
		}

		// Clamps the matrix so the image stays inside the display at its current scale, then
		// applies it.
		keepInsideDisplay(MatrixUtil.getScale(mMatrix));
		setImageMatrix(mMatrix);

		// GoogleAnalytics : ページのズーム操作を計測
		{
			// Skipped when mActionCount is 2. A pinch logs zoom_out or zoom_in by comparing its
			// final scale with mSavedMatrix (equal scales log neither); a drag longer than 5 logs
			// a move.
			if (this.mActionCount != 2) {
				if (this.isZoomAction) {
					trackZoomInEvent();

					if (MatrixUtil.getScale(mMatrix) < MatrixUtil.getScale(mSavedMatrix)) {
						mViewer.mTracker.trackPageView("/android_"
								+ this.mState.mBookId + "_page"
								+ this.mState.getCurrentPageNo() + "_zoom_out");
					} 
					else if (MatrixUtil.getScale(mMatrix) > MatrixUtil.getScale(mSavedMatrix)) {
						mViewer.mTracker.trackPageView("/android_"
								+ this.mState.mBookId + "_page"
								+ this.mState.getCurrentPageNo() + "_zoom_in");
					}

				} 
				else if (this.mDragDistance > 5) {
					trackZoomInMovingEvent();
				}
			}
		}

		// GoogleAnalytics : ここまで

		mViewer.mPageLinkAreasView.scrollPageLink();
		// The overlays follow the image's new translation.
		mViewer.mMovieAreasView.scrollPageMovie();
		mViewer.mTextHighLightAreasView.scrollTextHighLight();
	}

	@Override
	public void onActionDown(MotionEvent event) {
		// Both markers start at the down X; after this, preX advances only on large steps.
		preX = event.getX();
		preNoSpreadX = event.getX();
		super.onActionDown(event);
	}

	@Override
	public void onActionMove(MotionEvent event) {
		super.onActionMove(event);
		{
			// Until a large step occurs, direction is measured from the down point: 0 when right
			// of it, otherwise 1 (an equal X also gives 1).
			if (!mIsTurnPage) {
				if (event.getX() > mStartPoint.x) {
					mCourse = 0;
				} 
				else {
					mCourse = 1;
				}
			}

			// A jump of more than 40 px from preX overrides the direction. For example, preX 100
			// and X 150 gives course 0 and moves preX to 150.
			if (Math.abs(event.getX() - preX) > 40) {
				if (event.getX() > preX) {
					mCourse = 0;
				} 
				else {
					mCourse = 1;
				}

				preX = event.getX();
				mIsTurnPage = true;
			}
		}
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return super.onDoubleTap(e);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Flings are never consumed here; page turns come only from the release handling.
		return false;
	}

	/**
	 * 見開きでない表示でスライドした量に応じてページを捲ります。
	 */
	private void onActionUpWhileOnSpread() {
		// Restores the scroll offsets saved in mState. A turn happens only when the last large
		// step lies more than 200 px from the down point. For example, down at 100 and preX at 350
		// turns right. mIsTrunPageAction is set only when the activity reports that the turn
		// happened.
		scrollTo(this.mState.mReturnScrollToX,
				this.mState.mReturnScrollToY);

		if (preX - preNoSpreadX > 200) {
			keepInsideDisplay(MatrixUtil.getScale(mMatrix));
			setImageMatrix(mMatrix);

			if (mViewer.turnPageCourseRight()) {
				mIsTrunPageAction = true;
			}
		} 
		else if (preNoSpreadX - preX > 200) {
			keepInsideDisplay(MatrixUtil.getScale(mMatrix));
			setImageMatrix(mMatrix);

			if (mViewer.turnPageCourseLeft()) {
				mIsTrunPageAction = true;
			}
		}

		mViewer.mPageLinkAreasView.scrollPageLink();
		mViewer.mMovieAreasView.scrollPageMovie();
		mViewer.mTextHighLightAreasView.scrollTextHighLight();
	}
}
