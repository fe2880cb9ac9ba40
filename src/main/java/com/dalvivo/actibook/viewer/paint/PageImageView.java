/*
 * Shows a page image that the user pans and zooms with two fingers by editing a single Matrix
 * applied as the view's image matrix. onTouched dispatches each event by its masked action. A
 * second finger going down snapshots the matrix, start point, finger distance and midpoint, and
 * later moves rebuild the matrix from that snapshot. Lifting a finger snaps the zoom back into the
 * [mMinScale, mMaxScale] range set by initScale. Panning and lifting the last finger call
 * keepInsideDisplay, which bounds the translation against the page size. The result is pushed to
 * the view after every event.
 */
package com.dalvivo.actibook.viewer.paint;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dalvivo.actibook.component.DisplayInfo;
import com.dalvivo.actibook.util.MatrixUtil;
import com.dalvivo.actibook.util.PenUtil;

public class PageImageView extends ImageView {

	private DisplayInfo mDisplayInfo;

	private Matrix mMatrix = new Matrix();
	private Matrix mSavedMatrix = new Matrix();

	private PointF mStartPoint = new PointF();
	private PointF mMidPoint = new PointF();

	/**
	 * Finger spacing captured at pointer-down; onActionMove compares against it to choose pan or
	 * zoom and divides by it to get the zoom ratio.
	 */
	private float mOldDistance;

	/**
	 * Book dimensions, multiplied by mPageSize in keepInsideDisplay to get the full page image
	 * extent used for bounding.
	 */
	private int mBookH;
	private int mBookW;
	private int mPageSize;

	// scale limit
	float mMinScale;
	/**
	 * Both limits stay at 0 until initScale runs.
	 */
	float mMaxScale;

	public PageImageView(Context context, DisplayInfo displayInfo, int bookH, int bookW, int pageSize) {
		super(context);
		// init only configures the view and its listener, so it does not depend on the fields
		// assigned after it.
		init(context);
		mDisplayInfo = displayInfo;
		mBookH = bookH;
		mBookW = bookW;
		mPageSize = pageSize;
	}

	/**
	 * update image matrix.
	 * 
	 */
	public void setImageMatrix() {
		setImageMatrix(mMatrix);
	}

	public void onTouched(MotionEvent event) {

		int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			onActionDown(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			onActionPointerUp(event);
			break;
		case MotionEvent.ACTION_MOVE:
			onActionMove(event);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			onActionPointerDown(event);
			break;
		case MotionEvent.ACTION_UP:
			onActionUp(event);
			break;
		default:
			break;
		}

		// Applied after every event, including ignored actions, so the view always reflects
		// mMatrix.
		setImageMatrix(mMatrix);
	}

	private void onActionPointerUp(MotionEvent event) {
		adjustPostScaleIfExceedLimit();
	}

	/**
	 * Rescales about the last two-finger midpoint by the ratio needed to land exactly on the
	 * limit; e.g. a current scale of 0.5 with mMinScale 1 posts a factor of 2.
	 */
	private void adjustPostScaleIfExceedLimit() {
		float currentScale = MatrixUtil.getScale(mMatrix);
		if (currentScale < mMinScale) {
			float scale = mMinScale / currentScale;
			mMatrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y);
		} else if (currentScale > mMaxScale) {
			float scale = mMaxScale / currentScale;
			mMatrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y);
		}
	}

	/**
	 * Snapshot taken so every following move rebuilds from the same base instead of compounding
	 * per-event deltas.
	 */
	private void onActionPointerDown(MotionEvent event) {
		mStartPoint.set(event.getX(), event.getY());
		mSavedMatrix.set(mMatrix);
		mOldDistance = culcDistance(event);
		culcMidPoint(mMidPoint, event);
	}

	private void onActionUp(MotionEvent event) {
		keepInsideDisplay(MatrixUtil.getScale(mMatrix));
	}

	private void onActionMove(MotionEvent event) {
		if (event.getPointerCount() > 1) {
			// A spacing change under 30 pixels counts as a pan: with 200 at pointer-down, a
			// spacing of 215 pans, while 260 zooms.
			if (Math.abs(culcDistance(event) - mOldDistance) < 30) {
				// scroll
				mMatrix.set(mSavedMatrix);
				// Offset of the first pointer from where the second finger went down, applied on
				// top of the snapshot.
				float transX = event.getX() - mStartPoint.x;
				float transY = event.getY() - mStartPoint.y;
				mMatrix.postTranslate(transX, transY);

				keepInsideDisplay(MatrixUtil.getScale(mMatrix));

			} else {
				// scale
				mMatrix.set(mSavedMatrix);
				// Zoom factor relative to the snapshot; 260 / 200 gives 1.3 about the stored
				// midpoint, left unclamped until a finger lifts.
				float newDistance = culcDistance(event);
				float scale = newDistance / mOldDistance;
				mMatrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y);

			}
		}
	}

	private void onActionDown(MotionEvent event) {
		mStartPoint.set(event.getX(), event.getY());
		mSavedMatrix.set(mMatrix);
	}

	/**
	 * keep the page image inside the display for the given scale.
	 * 
	 * @param scale
	 */
	void keepInsideDisplay(float scale) {

		boolean isImageWidthLargerThanDisplayWidth = PenUtil
				.isImageWidthLargerThanDisplayWidth(mDisplayInfo, mBookW * mPageSize, scale);

		boolean isImageHeightLargerThanDisplayHeight = PenUtil
				.isImageHeightLargerThanDisplayHeight(mDisplayInfo, mBookH * mPageSize, scale);

		float scrollableAreaWidth = PenUtil.getScrollableAreaWidth(mDisplayInfo, mBookW * mPageSize, scale);
		float scrollableAreaHeight = PenUtil.getScrollableAreaHeight(mDisplayInfo, mBookH * mPageSize, scale);

		PenUtil.keepInsideDisplay(mMatrix, scrollableAreaHeight, scrollableAreaWidth, isImageWidthLargerThanDisplayWidth,
				isImageHeightLargerThanDisplayHeight);
	}

	private void init(Context context) {
		setClickable(true);
		setScaleType(ScaleType.MATRIX);
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				onTouched(event);
				return true;
			};
		});
	}

	/**
	 * Whatever scale MatrixUtil reports after this call becomes the minimum, and the maximum is
	 * ten times that; a reported 0.8 gives a maximum of 8.
	 */
	public void initScale(float scale) {
		mMatrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y);
		setImageMatrix(mMatrix);
		mMinScale = MatrixUtil.getScale(mMatrix);
		mMaxScale = mMinScale * 10;
	}

	public void setTranslate(float transX, float transY) {
		mMatrix.postTranslate(transX, transY);
		keepInsideDisplay(MatrixUtil.getScale(mMatrix));
		setImageMatrix(mMatrix);
	}

	/**
	 * Reads pointers 0 and 1, so callers must only use it while at least two fingers are down.
	 */
	private float culcDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private void culcMidPoint(PointF midPoint, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		midPoint.set(x / 2, y / 2);
	}

}
