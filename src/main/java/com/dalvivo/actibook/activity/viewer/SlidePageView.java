/*
 * Image view for slide-style paging, where a fling turns the page instead of a curl. Releases only
 * correct horizontal overscroll, clamp the matrix, request sharper bitmaps after a pinch, and log
 * zoom events. onFling decides from the scale and the landscape/spread layout whether a turn is
 * allowed. In landscape no-spread it also requires a fling of at least 200 px. keepInsideDisplay
 * clamps a given matrix to the page size, which is doubled in width for a landscape spread.
 */
package com.dalvivo.actibook.activity.viewer;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dalvivo.actibook.util.MatrixUtil;
import com.dalvivo.actibook.util.PenUtil;
import com.dalvivo.actibook.util.ViewerUtil;

/**
 * なぞるだけでページめくり効果を実装した<br>
 * ImageViewです。
 * 
 */
public class SlidePageView extends BaseImageView {

	public SlidePageView(Context context) {
		super(context);
	}

	public SlidePageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SlidePageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onActionPointerUp(MotionEvent event) {
		super.onActionPointerUp(event);
	}

	@Override
	public void onActionPointerDown(MotionEvent event) {
		super.onActionPointerDown(event);
	}

	@Override
	public void onActionUp(MotionEvent event) {
		super.onActionUp(event);
		// Cleared at each release; this view does not set it itself.
		mIsTrunPageAction = false;

		// 見開き表示でPinch-Out/Outより素早く行うとNoSpread表示となる
		// NoSpread表示からページをスライドする場合は、
		// スライドさせた後に補正する必要がある
		// そのため、責任範囲のbelongするViewであるここで処理する
		if (isScrollOverX() && !isZoomAction) {
			onActionUpWhileScrollOverX();
		}

		// 非 MinScaleのとき HD or Detailへ置き換え
		if (!this.mState.isMinScale() && !this.mState.mIsTurningPage	&& this.isZoomAction) {
			
			// Only after a pinch that ends above minimum scale while no turn is in progress. It
			// requests the HD bitmap if the book has one, otherwise the detail bitmap, each only
			// when level 1 data is downloaded and the matching mHasGet flag is false.
			if(this.mState.isHasHDBook() && !this.mState.mHasGetHDBitmap){
				if(this.mState.isCommonBitmapDownloaded(this.mState.getCurrentPageNo(), 1)){
					this.mViewer.getHDBitmap(mState.getCurrentPageNo());
				}
			}else if(!this.mState.isHasHDBook() && !this.mState.mHasGetDetailBitmap){
				if(this.mState.isCommonBitmapDownloaded(this.mState.getCurrentPageNo(), 1)){
					this.mViewer.getDetailBitmap(this.mState.getCurrentPageNo());
				}
			}
			
			
		}
		
		// At minimum scale with slide turning off, the matrix is left as it is; in every other
		// case it is clamped and applied.
		if(!this.mState.mSlideTurnable && this.mState.isMinScale()) {
			;
		}
		else {
			keepInsideDisplay(MatrixUtil.getScale(mMatrix));
			setImageMatrix(mMatrix);
		}

		// GoogleAnalytics : ページのズーム操作を計測
		if (this.mActionCount != 2) {
			// Skipped when mActionCount is 2. A pinch logs zoom_out or zoom_in from the change in
			// scale relative to mSavedMatrix; a drag longer than 5 logs a move.
			if (this.isZoomAction) {
				trackZoomInEvent();

				if (MatrixUtil.getScale(this.mMatrix) < MatrixUtil.getScale(this.mSavedMatrix)) {
					this.mViewer.mTracker.trackPageView("/android_"
							+ this.mState.mBookId + "_page" + this.mState.getCurrentPageNo() + "_zoom_out");
				} 
				else if (MatrixUtil.getScale(mMatrix) > MatrixUtil.getScale(mSavedMatrix)) {
					mViewer.mTracker.trackPageView("/android_"
							+ this.mState.mBookId + "_page"	+ this.mState.getCurrentPageNo() + "_zoom_in");
				}

			} else if (mDragDistance > 5) {
				trackZoomInMovingEvent();
			}
		}
		// GoogleAnalytics : ここまで
		mViewer.mMovieAreasView.scrollPageMovie();
		// Keeps the overlays aligned with the image's translation.
		mViewer.mPageLinkAreasView.scrollPageLink();
		mViewer.mTextHighLightAreasView.scrollTextHighLight();
	}

	@Override
	public void onActionDown(MotionEvent event) {
		super.onActionDown(event);
	}

	@Override
	public void onActionMove(MotionEvent event) {
		super.onActionMove(event);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// The turn depends on the distance between the fling's first and last events, not on its
		// velocity.
		float preX;
		float nowX;
		preX = e1.getX();
		nowX = e2.getX();
		
		// 見開かない場合の処理を追加
		boolean canTurnAtMinScale = mState.isMinScale() &&!(mState.isLandscape()&& !mState.mIsSpread);

		// The first holds at minimum scale, except in landscape without spread. The second holds in
		// landscape without spread when the image does not overflow the display in both width and
		// height.
		boolean canTurnInSinglePageLandscape = !((this.mState.mDisplayInfo.getHeightPixels() < this.mState.getBookHf() * this.getCurrentScale() * mState.mPageSize)
				&& (this.mState.mDisplayInfo.getWidthPixels() < this.mState.getBookWf() * this.getCurrentScale() * mState.mPageSize))
				&& !this.mState.mIsSpread && this.mState.isLandscape();
		
		// In landscape no-spread, a 150 px fling returns without turning, while a 250 px one
		// clamps the matrix first. A turn then goes left if the finger moved left, or right if it
		// moved right. Equal X values, or a pinch, turn nothing.
		if(canTurnAtMinScale ||  canTurnInSinglePageLandscape) {
			if (this.mState.isNoSpread() && this.mState.isLandscape()) {
				if (Math.abs(nowX - preX) >= 200) {
					keepInsideDisplay(MatrixUtil.getScale(mMatrix));
					setImageMatrix(mMatrix);
				} else {
					return false;
				}
			}
			
			if (preX > nowX && !isZoomAction) {
				mViewer.turnPageCourseLeft();
				
			}
			else if (preX < nowX && !isZoomAction) {
				mViewer.turnPageCourseRight();
			}
		}
		
		// Always false, whether or not a page turned.
		return false;
	}

	/**
	 * <p>
	 * 現在のImageViewのスケールから画像がDisplay内に収まるように補正
	 * </p>
	 * 
	 * @param currentScale
	 *            現在のスケールを指定します
	 * @param offSetMatrix
	 *            補正するMatrix
	 */
	public void keepInsideDisplay(float currentScale, Matrix offSetMatrix) {
		// Page size in pixels is the book size times mPageSize. For example, a book width of 600
		// at mPageSize 1.0 gives 600, doubled to 1200 when a landscape spread shows two pages.
		final float targetImageWidth = this.mState.getBookWf()
				* this.mState.mPageSize;
		final float targetImageHeight = this.mState.getBookHf()
				* this.mState.mPageSize;

		float targetWidth = targetImageWidth;

		if (this.mState.isLandscape() && this.mState.mIsSpread) {
			targetWidth = targetWidth * 2;
		}

		boolean isScrollableWidth = PenUtil.isImageWidthLargerThanDisplayWidth(
				this.mState.mDisplayInfo, targetWidth, currentScale);

		boolean isScrollableHeight = PenUtil
				.isImageHeightLargerThanDisplayHeight(this.mState.mDisplayInfo,
						targetImageHeight, currentScale);

		float unableScrollWidth = ViewerUtil.getScrollableAreaWidth(
				this.mState.mDisplayInfo, targetWidth, currentScale);

		float unableScrollHeight = ViewerUtil.getScrollableAreaHeight(
				this.mState.mDisplayInfo, targetImageHeight, currentScale);

		// The height value comes before the width value in this call's argument order.
		ViewerUtil.keepInsideDisplay(offSetMatrix, unableScrollHeight,
				unableScrollWidth, isScrollableWidth, isScrollableHeight, isMinScale());
	}
}
