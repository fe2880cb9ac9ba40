package com.dalvivo.actibook.activity.viewer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The page turn of the rich viewer. It holds the RichPageView and, while a page turns, draws it
 * folded along a vertical line: the next page (the background) shows where the page is lifted,
 * the lifted part lies folded over the page with its reverse side up, and a shadow runs along the
 * fold. The fold follows the finger (stepPageTurn) or runs by itself (startAutoScroll); at the
 * end of the run the page view is told which way the page went.
 * <p>
 * The fold's x is measured from the left margin of the page, from 0 to the page width
 * (setTimeSteps). With the bottom-right corner (1) the page is lifted from the right: the turn
 * ends on the next page when the fold reaches the left (course 1) and falls back when it reaches
 * the right (course 0). The bottom-left corner (0) is the mirror. A corner drag and a drag in the
 * middle of the page (setMidMoveAction) are folded alike.
 */
public class PageTurner extends FrameLayout {
	/** True while the fold runs by itself. */
	public boolean mIsScrolling = false;
	/** Set by the viewer while a drag turns towards the next page. */
	public boolean mIsTurnNextPage = false;

	private RichPageView mPage;
	private Drawable mPageBackground;
	private Drawable mBackPage;
	private GradientDrawable mShadow;
	private int mTurnMode;
	private boolean mTurnable = true;
	private boolean mMidMoveAction;
	private int mCorner = RichPageView.CORNER_BOTTOM_RIGHT;
	private int mMarginWidth;
	private int mMarginHeight;
	private int mPageWidth;
	private int mTimeSteps;
	private float mScrollableAreaHeight;
	// The fold's x while a page turns; -1 when no page turns.
	private int mFoldX = -1;
	private int mCourse;
	private ValueAnimator mAnimator;

	private final RichPageView.Callback mCallback = new RichPageView.Callback() {
		@Override
		public void onDrawBackground(Canvas canvas) {
			if (mPageBackground != null) {
				mPageBackground.setBounds(getPageRect());
				mPageBackground.draw(canvas);
			}
		}

		@Override
		public void onDrawBackPage(Canvas canvas) {
			if (mBackPage == null) {
				return;
			}
			Rect page = getPageRect();
			int fold = page.left + mFoldX;
			canvas.save();
			// The lifted part, mirrored at the fold, lies over the page on the other side of it.
			if (mCorner == RichPageView.CORNER_BOTTOM_RIGHT) {
				canvas.clipRect(Math.max(page.left, 2 * fold - page.right), page.top, fold, page.bottom);
			} else {
				canvas.clipRect(fold, page.top, Math.min(page.right, 2 * fold - page.left), page.bottom);
			}
			canvas.scale(-1, 1, fold, 0);
			mBackPage.setBounds(page);
			mBackPage.draw(canvas);
			canvas.drawColor(Color.argb(160, 255, 255, 255));
			canvas.restore();
			mShadow.setBounds(fold - 12, page.top, fold + 12, page.bottom);
			mShadow.draw(canvas);
		}

		@Override
		public void onPageTurnFinished(Canvas canvas) {
			mPage.onActionUpWhileTurningPages(mCourse);
		}
	};

	public PageTurner(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	public PageTurner(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public void setPage(RichPageView page) {
		mPage = page;
	}

	public void setTurnMode(int turnMode) {
		mTurnMode = turnMode;
	}

	public void setTurnable(boolean turnable) {
		mTurnable = turnable;
	}

	public void setMidMoveAction(boolean midMoveAction) {
		mMidMoveAction = midMoveAction;
	}

	public void setCorner(int corner) {
		mCorner = corner;
	}

	public int getCorner() {
		return mCorner;
	}

	public void setMarginWidth(int marginWidth) {
		mMarginWidth = marginWidth;
	}

	public int getMarginWidth() {
		return mMarginWidth;
	}

	public void setMarginHeight(int marginHeight) {
		mMarginHeight = marginHeight;
	}

	public int getMarginHeight() {
		return mMarginHeight;
	}

	/** The page width the fold travels over. */
	public void setTimeSteps(int timeSteps) {
		mPageWidth = timeSteps;
		mTimeSteps = timeSteps;
	}

	/** Where the fold was last put. */
	public int getTimeSteps() {
		return mTimeSteps;
	}

	public void setScrollableAreaHeight(float scrollableAreaHeight) {
		mScrollableAreaHeight = scrollableAreaHeight;
	}

	/** The next page, shown where the page is lifted. */
	@Override
	public void setBackground(Drawable background) {
		mPageBackground = background;
		invalidate();
	}

	public Drawable getPageBackground() {
		return mPageBackground;
	}

	/** The page that is turned, whose reverse side the lifted part shows. */
	public void setBackPage(Drawable backPage) {
		mBackPage = backPage;
		invalidate();
	}

	public void createShadowDrawable() {
		mShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				new int[] { Color.TRANSPARENT, Color.argb(120, 0, 0, 0), Color.TRANSPARENT });
	}

	/** Puts the fold at x, and starts the turn if none is running. */
	public void stepPageTurn(int x) {
		if (mIsScrolling || mPage == null || (!mTurnable && !mPage.mState.mBackPage)) {
			return;
		}
		mTimeSteps = x;
		mFoldX = Math.max(0, Math.min(x, mPageWidth));
		mPage.mState.mIsTurningPage = true;
		invalidate();
	}

	/**
	 * Runs the fold in time milliseconds to the left end (course 1) or the right end (course 0),
	 * then tells the page view that the page turned that way.
	 */
	public void startAutoScroll(int time, int course, MotionEvent event) {
		if (mIsScrolling || mFoldX < 0) {
			return;
		}
		mCourse = course;
		mIsScrolling = true;
		mAnimator = ValueAnimator.ofInt(mFoldX, course == 1 ? 0 : mPageWidth);
		mAnimator.setDuration(time);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mFoldX = (Integer) animation.getAnimatedValue();
				invalidate();
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			private boolean mCancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				mCancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!mCancelled) {
					mIsScrolling = false;
					mCallback.onPageTurnFinished(null);
				}
			}
		});
		mAnimator.start();
	}

	/** Stops any turn and shows the page flat. */
	public void cancelPageTurn() {
		if (mAnimator != null) {
			ValueAnimator animator = mAnimator;
			mAnimator = null;
			animator.cancel();
		}
		mIsScrolling = false;
		mIsTurnNextPage = false;
		mFoldX = -1;
		mTimeSteps = mPageWidth;
		if (mPage != null) {
			mPage.mState.mIsTurningPage = false;
		}
		invalidate();
	}

	private Rect getPageRect() {
		int height = mScrollableAreaHeight > 0 ? (int) mScrollableAreaHeight : getHeight() - 2 * mMarginHeight;
		return new Rect(mMarginWidth, mMarginHeight, mMarginWidth + mPageWidth, mMarginHeight + height);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (mFoldX < 0) {
			super.dispatchDraw(canvas);
			return;
		}
		mCallback.onDrawBackground(canvas);
		Rect page = getPageRect();
		int fold = page.left + mFoldX;
		canvas.save();
		if (mCorner == RichPageView.CORNER_BOTTOM_RIGHT) {
			canvas.clipRect(0, 0, fold, getHeight());
		} else {
			canvas.clipRect(fold, 0, getWidth(), getHeight());
		}
		super.dispatchDraw(canvas);
		canvas.restore();
		mCallback.onDrawBackPage(canvas);
	}
}
