/*
 * Provides a drawing layer over a book page: single-finger strokes are recorded in page
 * coordinates, and two-finger gestures pan and zoom the same matrix used to draw. Each stroke or
 * clear appends one entry to four parallel lists: path, paint, operation and the base bitmap type
 * in effect. A clear stores null path and paint as a marker. getScreenBitmap replays the entries
 * after the last marker onto a copy of the background, and undo pops the last entry and replays
 * again. Every event is also forwarded to the activity's mPageView so the page underneath follows.
 * savePenBitmap writes the composite through PNGFileCache and stops further touch input.
 */
package com.dalvivo.actibook.viewer.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.util.MatrixUtil;
import com.dalvivo.actibook.util.PNGFileCache;
import com.dalvivo.actibook.util.PenUtil;

import java.util.ArrayList;

public class PenView extends ImageView {
	
	private static final int MODE_NONE = 0;
	private static final int MODE_PEN = 1;
	private static final int MODE_ERASER = 2;

	/**
	 * Minimum movement in page units on either axis before touchMove extends the path.
	 */
	private static final float TOUCH_TOLERANCE = 4;
	private final float MIN_SCALE = 1f;
	private final float MAX_SCALE = 10f;
	
	private final String  CLEAR = "clear";
	private final String  PAINT = "paint";
	private final String  ERASE = "erase";
	private final static String PAINTED_BITMAP = "PaintedBitmap";
	private final static String INIT_BITMAP    = "InitBitmap";

	/**
	 * Either PAINTED_BITMAP or INIT_BITMAP; recorded into mBaseBitmapList with each entry so undo
	 * can restore the background that was current before it.
	 */
	private String mCurrentBaseBitmapType;
	private Bitmap mInitBitmap;
	private Bitmap mPaintBitmap;
	private Bitmap mScreenBitmap;
	private Bitmap mBackgroundBitmap;
	private ArrayList<Path> mPathList;
	private ArrayList<Paint> mPaintList;
	/**
	 * Parallel to mPathList, mPaintList and mOperateList; index i of all four describes the same
	 * stroke or clear.
	 */
	private ArrayList<String> mBaseBitmapList;
	private ArrayList<String> mOperateList;
	private Toast mToast;

	private String filePath;
	private String key;

	private float mX, mY, mStartX, mStartY;
	/**
	 * Count of consecutive undos shown in the toast; reset to 0 when a new stroke with movement
	 * finishes or the page is cleared.
	 */
	private int undoNum =0;

	private Path mPath;
	private Paint mPaint;
	private Matrix mMatrix;
	private Matrix mSavedMatrix;

	private int mMode;
	private PointF mStartPoint;
	private PointF mMidPoint;
	private float mOldDistance;
	
	private PaintActivity mActivity;

	private boolean mIsDraw;
	private boolean mIsErase;
	
	
	/**
	 * コンストラクタ
	 * @param context 呼び出したアクティビティ
	 */
	public PenView(Context context){
		super(context);
		mMatrix = new Matrix();
		mSavedMatrix = new Matrix();
		mMode = MODE_NONE;
		mStartPoint = new PointF();
		mMidPoint = new PointF();
		// The context must be a PaintActivity; init and loadBackgroundBitmap read its storage,
		// key, page size and display info.
		mActivity = (PaintActivity) context;

		init(context);
		mBaseBitmapList = new ArrayList<>();
		// Must follow init, which sets filePath. The history lists are still null here, which is
		// why getScreenBitmap checks mPathList for null.
		loadBackgroundBitmap();
		mScreenBitmap = getScreenBitmap();
		mOperateList = new ArrayList<String>();
		mPaintList = new ArrayList<Paint>();
		mPathList = new ArrayList<Path>();
	}
	
	/**
	 * View初期化
	 * @param context 
	 */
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
        filePath = mActivity.mStorage.getCachePenPath(mActivity.mPageNumber);
		key = mActivity.mKey;
	}
	
	/**
	 * 背景ビットマップを読み込む
	 */
    public void loadBackgroundBitmap() {
		// A previously saved pen image becomes the background if the cache returns one; otherwise
		// a blank page-sized bitmap is used.
		mPaintBitmap = getPaintedBitmap();
		if (mPaintBitmap == null) {
			mInitBitmap = getInitBitmap();
			mBackgroundBitmap = mInitBitmap;
			mCurrentBaseBitmapType = "InitBitmap";
		} else {
			mBackgroundBitmap = mPaintBitmap;
			mCurrentBaseBitmapType = "PaintedBitmap";
		}
		float transX = mActivity.getDefaultTransX(mActivity.mPageSize);
		float transY = mActivity.getDefaultTransY(mActivity.mPageSize);
		mMatrix.postTranslate(transX, transY);
		this.setImageMatrix(mMatrix);
		keepInsideDisplay(MatrixUtil.getScale(mMatrix));
	}
    /**
     * 保存済みのペン画像を読み込む
     * @return
     */
	private Bitmap getPaintedBitmap() {
		Bitmap bitmap = PNGFileCache.getImage(filePath, mActivity.mOpt, mActivity.mKey);
		
		return bitmap;
		
	}
	/**
	 * 画像をリセット
	 */
    public void ClearPaintBitmap(){
    	// Null path and paint act as the clear marker; getScreenBitmap replays only entries after
    	// the last one, so earlier strokes disappear while staying undoable.
    	mPaintList.add(null);
    	mPathList.add(null);
    	mOperateList.add(CLEAR);
    	// Saves the base type in use before the clear so undoing the clear restores that
    	// background.
    	mBaseBitmapList.add(mCurrentBaseBitmapType);
    	mCurrentBaseBitmapType = INIT_BITMAP;
    	mInitBitmap = getInitBitmap();
		mBackgroundBitmap = mInitBitmap;
    	setUndoNum(0);
		mScreenBitmap = getScreenBitmap();
		mPath = null;
		invalidate();
		mActivity.findViewById(AppInfo.getIdIdentifier("btnUndo")).setEnabled(true);
    }

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Strokes are stored in page coordinates, so the same matrix that pans and zooms the view
		// is applied before drawing.
		canvas.concat(mMatrix);
		canvas.drawColor(Color.argb(0, 0, 0, 0));

		if (mScreenBitmap != null) {
			canvas.drawBitmap(mScreenBitmap, 0, 0, null);
		}

		if (mPath != null && mPaint != null) {
			canvas.drawPath(mPath, mPaint);
		}
	}

	private void touchStart(float x, float y) {
		mPath = new Path();
		mPathList.add(mPath);
		// Each stroke gets its own copy of the activity's current paint, so later paint changes do
		// not alter recorded strokes.
		mPaint = PenUtil.cloneCurrentPaint(mActivity.mPaint);
		mPaintList.add(mPaint);
		if (mIsErase == true)
			mOperateList.add(ERASE);
		else
			mOperateList.add(PAINT);
		mBaseBitmapList.add(mCurrentBaseBitmapType);
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
		mStartX = x;
		mStartY = y;

		invalidate();
	}

	private void touchMove(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);

		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			if (mActivity.mIsStraitLineMode && !isErase()) {
				mPath.quadTo(mStartX, mStartY, mStartX + 0.1f, mStartY);
			} else {
				// Smooths the stroke by curving through the previous point to the midpoint; from
				// (10,10) to (20,14) the curve ends at (15,12).
				mPath.quadTo(mX, mY, (mX + x) / 2, (mY + y) / 2);
			}
			mX = x;
			mY = y;
			mIsDraw = true;
		}
		invalidate();
	}

	private void touchUp() {

		if (mIsDraw) {
			if (mActivity.findViewById(AppInfo.getIdIdentifier("btnUndo")).isEnabled() == false) {
				mActivity.findViewById(AppInfo.getIdIdentifier("btnUndo")).setEnabled(true);
			}
			// Only a stroke that actually moved resets the undo counter and enables the undo
			// button; a tap still records an entry.
			setUndoNum(0);
			mIsDraw = false;
		}
		mPath.lineTo(mX, mY);
		// Rebuilding bakes the finished stroke into the screen bitmap.
		mScreenBitmap = getScreenBitmap();
		if(mIsErase){
			// An erase stroke is dropped from the live path so onDraw does not paint it again over
			// the rebuilt bitmap.
			mPath = null;
		}
		invalidate();
	}

	public boolean onTouched(MotionEvent event) {

		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			onActionDown(event);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (mMode != MODE_NONE) {
				// A stroke in progress is finished and a fresh one started, and
				// onActionPointerDown then resets that new path and switches to pan/zoom.
				onActionUp(event);
				onActionDown(event);
			}
			onActionPointerDown(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			onActionPointerUp(event);
			break;
		case MotionEvent.ACTION_MOVE:
			onActionMove(event);
			break;
		case MotionEvent.ACTION_UP:
			onActionUp(event);
			break;
		default:
			break;
		}
		// Forwarded whatever mode is active, so the page view pans and zooms in step with this
		// overlay.
		mActivity.mPageView.onTouched(event);

		setImageMatrix(mMatrix);
		return true;
	}

	/**
	 * MotionEvent.ACTION_DOWN
	 * 
	 * @param event
	 */
	private void onActionDown(MotionEvent event) {
		float px = getTouchViewPosX(event);
		float py = getTouchViewPosY(event);

		mMode = MODE_PEN;
		touchStart(px, py);
		invalidate();

		mStartPoint.set(event.getX(), event.getY());
		mSavedMatrix.set(mMatrix);
	}

	private float getTouchViewPosX(MotionEvent event) {
		float scale = MatrixUtil.getScale(mMatrix);
		float transX = MatrixUtil.getTransX(mMatrix);
		// Inverts the view matrix; with transX 100 and scale 2, a touch at x = 300 lands at page x
		// = 100.
		float px = (event.getX() - transX) / scale;
		return px;
	}

	private float getTouchViewPosY(MotionEvent event) {
		float scale = MatrixUtil.getScale(mMatrix);
		float transY = MatrixUtil.getTransY(mMatrix);
		float py = (event.getY() - transY) / scale;
		return py;
	}

	/**
	 * MotionEvent.ACTION_POINTER_DOWN
	 * 
	 * @param event
	 */
	private void onActionPointerDown(MotionEvent event) {
		mMode = MODE_NONE;
		// Empties the current stroke, including one started by the same gesture's first finger, so
		// a pinch leaves no stray line.
		mPath.reset();
		invalidate();
		mOldDistance = culcDistance(event);
		culcMidPoint(mMidPoint, event);
		mStartPoint.set(event.getX(), event.getY());
		mSavedMatrix.set(mMatrix);
	}

	/**
	 * MotionEvent.ACTION_POINTER_UP
	 * 
	 * @param event
	 */
	private void onActionPointerUp(MotionEvent event) {
		mMode = MODE_NONE;
		adjustPostScaleIfExceedLimit();
	}

	/**
	 * Same clamp as the page view but with fixed limits 1 and 10, rescaling about the last
	 * two-finger midpoint.
	 */
	private void adjustPostScaleIfExceedLimit() {
		float currentScale = MatrixUtil.getScale(mMatrix);
		if (currentScale < MIN_SCALE) {
			float scale = MIN_SCALE / currentScale;
			mMatrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y);
		} else if (currentScale > MAX_SCALE) {
			float scale = MAX_SCALE / currentScale;
			mMatrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y);
		}
	}

	/**
	 * MotionEvent.ACTION_UP
	 * 
	 * @param event
	 */
	private void onActionUp(MotionEvent event) {
		Log.d("pen", "ACTION_UP");
		// Bounds the translation on every finger-up, before any stroke is finished.
		keepInsideDisplay(MatrixUtil.getScale(mMatrix));
		if (mMode == MODE_PEN) {
			touchUp();
			invalidate();
			mMode = MODE_NONE;
		}

	}

	/**
	 * mMatrixをスクロール可能な状態に保つ
	 * 
	 * @param scale
	 */
	void keepInsideDisplay(float scale) {
		// Page extent is the book size times the activity's default scale for one page, matching
		// the blank bitmap built in getInitBitmap.
		float mPageNumberSize = mActivity.getDefaultPostScale(1);
		int mPageImageW = (int) (AppInfo.getBookWi() * mPageNumberSize);
		int mPageImageH = (int) (AppInfo.getBookHi() * mPageNumberSize);

		boolean isImageWidthLargerThanDisplayWidth = PenUtil
				.isImageWidthLargerThanDisplayWidth(mActivity.mDisplayInfo, mPageImageW, scale);

		boolean isImageHeightLargerThanDisplayHeight = PenUtil
				.isImageHeightLargerThanDisplayHeight(mActivity.mDisplayInfo, mPageImageH, scale);

		float scrollableAreaWidth = PenUtil.getScrollableAreaWidth(mActivity.mDisplayInfo, mPageImageW, scale);
		float scrollableAreaHeight = PenUtil.getScrollableAreaHeight(mActivity.mDisplayInfo, mPageImageH, scale);

		PenUtil.keepInsideDisplay(mMatrix, scrollableAreaHeight, scrollableAreaWidth, isImageWidthLargerThanDisplayWidth,
				isImageHeightLargerThanDisplayHeight);
	}

	/**
	 * compute distance from two touch points.
	 * 
	 * @param event
	 * @return
	 */
	private float culcDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * store middle point of two touch points.
	 * 
	 * @param midPoint
	 * @param event
	 */
	private void culcMidPoint(PointF midPoint, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		midPoint.set(x / 2, y / 2);
	}
	/**
	 * 直前に描いた線を消す
	 */
	public void undo() {
		undoNum++;
		
		// The last entry's recorded base type decides which background the replay starts from.
		int t = mPathList.size() - 1;
		if(mBaseBitmapList.get(t).equals(PAINTED_BITMAP)) {
			mCurrentBaseBitmapType = PAINTED_BITMAP;
			mBackgroundBitmap = mPaintBitmap;
		}else{
			mCurrentBaseBitmapType = INIT_BITMAP;
		    mBackgroundBitmap = mInitBitmap;
		}
		
		if (t >= 0) {
			mPaintList.remove(t);
			mPathList.remove(t);
			mOperateList.remove(t);
			mBaseBitmapList.remove(t);
		}
		t--;

		// After removal, the new last entry decides what onDraw shows as the live path: nothing if
		// it was an erase, otherwise its path and paint.
		if (t >= 0) {
			if(mOperateList.get(t).equals(ERASE)){
				mPath = null;
			}else{
				mPath = mPathList.get(t);
				mPaint = mPaintList.get(t);
			}
        }else{
			mPath = null;
		}

		mScreenBitmap = getScreenBitmap();

		invalidate();
		// The toast shows how many undos have been done in a row.
		showToast(mActivity.getApplicationContext(),"" + undoNum);

	}

	private void showToast(Context con, String string){
		// One Toast is reused so repeated undos update its text instead of stacking messages.
		if(mToast == null){
			mToast = Toast.makeText(con, string, Toast.LENGTH_SHORT);
		}else{
			mToast.setText(string);
		}
		mToast.show();
	}

	//スクリーンのビットマップを作り成す
	private Bitmap getScreenBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(mBackgroundBitmap, 0, 0,
				mBackgroundBitmap.getWidth(), mBackgroundBitmap.getHeight());
		Canvas canvas = new Canvas(bitmap);
		if (mPathList == null) {

		} else {
			int maxIndex = mPathList.size() - 1;
			boolean isContainsClearPaint = false;
			int startIndex = 0;

			// Scans backward for the newest clear marker; for entries [A, B, clear, C] startIndex
			// becomes 3 and only C is drawn.
			for (int i = maxIndex; i >= 0; i--) {
				if (mPaintList.get(i) == null || mPathList.get(i) == null) {
					isContainsClearPaint = true;
					startIndex = i + 1;
					break;
				}
			}

			if (!isContainsClearPaint) {
				for (int i = 0; i <= maxIndex; i++) {
					canvas.drawPath(mPathList.get(i), mPaintList.get(i));
				}
			} else {
				for (int i = startIndex; i <= maxIndex; i++) {
					canvas.drawPath(mPathList.get(i), mPaintList.get(i));
				}
			}
		}
		return bitmap;
	}

	public void savePenBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(mBackgroundBitmap, 0, 0,
				mBackgroundBitmap.getWidth(), mBackgroundBitmap.getHeight());
		Canvas canvas = new Canvas(bitmap);
		
		if (mPathList == null) {

		} else {
			int maxIndex = mPathList.size() - 1;
			boolean isContainsClearPaint = false;
			int startIndex = 0;

			for (int i = maxIndex; i >= 0; i--) {
				if (mPaintList.get(i) == null || mPathList.get(i) == null) {
					isContainsClearPaint = true;
					startIndex = i + 1;
					break;
				}
			}

			if (!isContainsClearPaint) {
				for (int i = 0; i <= maxIndex; i++) {
					canvas.drawPath(mPathList.get(i), mPaintList.get(i));
				}
			} else {
				for (int i = startIndex; i <= maxIndex; i++) {
					canvas.drawPath(mPathList.get(i), mPaintList.get(i));
				}
			}
		}
		
		// The composite is stored under the page's cache path with the activity key, and the
		// listener is removed so no further strokes are recorded.
		PNGFileCache.saveImage(filePath, bitmap,key);

		setOnTouchListener(null);
	}

	private Bitmap getInitBitmap() {
		Bitmap bitmap = null;
		// The blank page bitmap is created once and then reused, so clears and undos share the
		// same instance.
		if (mInitBitmap == null) {
			float mPageNumberSize = mActivity.getDefaultPostScale(1);
			int bookW = (int) (AppInfo.getBookWi() * mPageNumberSize);
			int bookH = (int) (AppInfo.getBookHi() * mPageNumberSize);

			bitmap = Bitmap.createBitmap(bookW, bookH, Bitmap.Config.ARGB_8888);
		} else {
			bitmap = mInitBitmap;
		}
		return bitmap;
	}

	/**
	 * MotionEvent.ACTION_MOVE
	 * 
	 * @param event
	 */
	private void onActionMove(MotionEvent event) {

		// A lone finger left after a pinch neither draws nor pans.
		if (mMode == MODE_NONE && event.getPointerCount() <= 1) {
			return;
		}

		if (mMode == MODE_PEN || mMode == MODE_ERASER) {
			float px = getTouchViewPosX(event);
			float py = getTouchViewPosY(event);

			touchMove(px, py);
			invalidate();
		} else {
			float newDistance = culcDistance(event);
			Log.d("dist", "newDistance=" + newDistance);
			Log.d("dist", "oldDistance=" + mOldDistance);
			// A spacing change under 30 pixels pans from the snapshot using the first pointer's
			// offset; a larger change zooms by the spacing ratio about the stored midpoint.
			if (Math.abs(newDistance - mOldDistance) < 30) {
				Log.d("dist", "newDistance=" + newDistance);
				Log.d("dist", "oldDistance=" + mOldDistance);
				// left and right scroll or up and down shake
				mMatrix.set(mSavedMatrix);
				float transX = event.getX() - mStartPoint.x;
				float transY = event.getY() - mStartPoint.y;
				mMatrix.postTranslate(transX, transY);

				keepInsideDisplay(MatrixUtil.getScale(mMatrix));

			} else {
				// scale
				float newDist = culcDistance(event);
				float scale = newDist / mOldDistance;
				mMatrix.set(mSavedMatrix);
				mMatrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y);

			}
		}
	}

	//各種メモリ開放
	public void clean() {
		// Recycles every bitmap and drops the history and activity references; the view cannot
		// draw or undo after this.
		if(mPaintBitmap != null){
			mPaintBitmap.recycle();
			mPaintBitmap = null;
		}
		if(mInitBitmap != null){
			mInitBitmap.recycle();
			mInitBitmap = null;
		}
		if(mScreenBitmap != null){
			mScreenBitmap.recycle();
			mScreenBitmap = null;
		}
		if(mBackgroundBitmap != null){
			mBackgroundBitmap.recycle();
			mBackgroundBitmap = null;
		}

		if(!mPaintList.isEmpty()){
			mPaintList.clear();
			mPaintList = null;
		}
		if(!mPathList.isEmpty()){
			mPathList.clear();
			mPathList = null;
		}
		if(!mBaseBitmapList.isEmpty()){
			mBaseBitmapList.clear();
			mBaseBitmapList = null;
		}
		if(!mOperateList.isEmpty()){
			mOperateList.clear();
			mOperateList = null;
		}

		mActivity = null;
		mPath = null;
	}
	
	public int getPathListSize() {
		return mPathList.size();
	}
	public int getUndoNum() {
		return undoNum;
	}

	public void setUndoNum(int undoNum) {
		this.undoNum = undoNum;
	}

	public boolean isErase() {
		return mIsErase;
	}

	public void setIsErase(boolean mIsErase) {
		this.mIsErase = mIsErase;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

}
