/*
 * Shows a book page in an ImageView through a Matrix and turns touch input into drag scrolling,
 * pinch and double-tap zoom, edge-tap page turns and menu toggling. Two matrices carry the
 * geometry: mMatrix is the live transform, and mSavedMatrix is the snapshot that drag and pinch
 * rebuild from on every move event, so each move is measured from the gesture start. The down,
 * pointer-down, move and up handlers switch mState.mMode between 1 (drag), 2 (pinch) and 0 (idle),
 * and mState itself is the viewer activity's shared ViewerState, attached in init. setDefaultScale
 * fixes mMinScale and mMaxScale, which then bound pinch results, clamping and double-tap steps.
 * Zoom positions are turned into page-relative rates and sent to the log target that mState
 * selects.
 */
package com.dalvivo.actibook.activity.viewer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.dalvivo.actibook.component.DisplayInfo;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.util.MatrixUtil;
import com.dalvivo.actibook.util.PenUtil;
import com.dalvivo.actibook.util.ViewerUtil;

import java.util.ArrayList;

/**
 * init must run before any method that reads mState or mViewer, because both are assigned only
 * there and every gesture handler dereferences them.
 */
public class BaseImageView extends ImageView {
    //表示区域をタップしたと判定する範囲を画面サイズに対する比率で指定
    // ページ送り用の範囲
     public static float TURN_PAGE_TAP_LEFT_AREA_RATE= (float) 0.25;
     public static float TURN_PAGE_TAP_RIGHT_AREA_RATE = (float) 0.75;

    //はみ出した状態でスクロールする際の移動量の減速率
    static float SCROLL_OVER_TRANSFERS_REDUCTION = (float) 1.5;

    //x方向にスクロールして「はみ出してよい範囲」の大きさ
    static int SCROLL_OVER_SIZE_FOR_TURN_PAGE = 100;

    //実際に表示する際の拡大率=mMinScale*mMaxPinchZoomLevel_
    float mMinScale;
    /**
     * Both limits are absolute matrix scales set by setDefaultScale: mMinScale is the scale after
     * the default fit, and mMaxScale is mMinScale times the larger of the last zoom level and the
     * book's maximum pinch zoom level.
     */
    float mMaxScale;

    /**
     * Owning activity, used for page turns, overlay views, trackers and bitmap fetches.
     */
    public BaseViewerActivity mViewer;

    //状態を表す変数群を管理するクラス
    ViewerState mState;

    //変換行列
    Matrix mMatrix = new Matrix();
    /**
     * Snapshot of mMatrix taken when a drag begins or a layout is reset; drag, pinch and double
     * tap rebuild mMatrix from it, and tracking compares against its scale to tell zoom in from
     * zoom out.
     */
    Matrix mSavedMatrix = new Matrix();

    //TouchPoint
    PointF mStartPoint = new PointF();
    /**
     * Pivot of the current pinch; it is also reused as the pivot by the scale clamp,
     * setDefaultScaleAndPosition and setDefaultScale, so those scale around wherever the last
     * pinch was centred.
     */
    PointF mMidPoint = new PointF();
    /**
     * Index 0 is the x fraction and index 1 the y fraction; they can fall outside 0 to 1 when the
     * pivot lies off the page, and trackZoomInEvent clamps them before sending.
     */
    float[] mRateInZoomAction = { 0, 0 };//ページ内における座標がどのくらいの位置か0.0~1.0で表す。
    /**
     * Page that the zoom pivot fell on, which in a landscape spread may be the left or the right
     * page of the pair.
     */
    int mPageNoInZoomAction = 0;
    /**
     * Finger distance when the second pointer went down; each pinch move divides the new distance
     * by it to get the scale factor.
     */
    float mOldDistance;

    //ドラッグした距離
    float mDragDistance;
    //e.getAction()の回数をカウントするためのcounter
    protected int mActionCount = 0;

    //ズーム中かどうかを判定するフラグ
    protected boolean isZoomAction = false;

    /**
     * Set to true when an overscroll release actually turns the page; nothing in this class clears
     * it.
     */
    public boolean mIsTrunPageAction = false;

    /**
     * The constructors only forward to ImageView; gesture handling depends on the later init call.
     */
    public BaseImageView(Context context) {
        super(context);
    }

    public BaseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void init(BaseViewerActivity viewer,DisplayInfo displayInfo,int bookH,int bookW) {
        this.mViewer = viewer;
        this.mState = this.mViewer.mState;

        // Storing the display info in the shared state makes it visible to every other reader of
        // mState, and all margin and overscroll math here reads it from there.
        mState.mDisplayInfo = displayInfo;
    
        //画像をMatrixで変換して表示するため、MATRIXを指定
        setScaleType(ScaleType.MATRIX);
    }

    //表示サイズをデフォルト値に戻す
    void moveDefaultSizePosition() {

        // The default fit uses the magnification of zoom level 0, whatever the current zoom level
        // is.
        float ratio = getDefaultSizePostScale() ;

        // The margins are absolute target offsets: the postTranslate below first cancels the
        // current translation, so a translation x of 40 with a margin of 120 moves by 80 and ends
        // at 120, while the scale is left unchanged.
        int widthMargin = getMarginWidth(ratio);

        int heightMargin;
        // Single-page books take their vertical margin from the page-size-scaled book at the
        // current zoom level instead of from the level-0 ratio.
        if (mState.isNoSpread()) {
            heightMargin = getNoSpreadDefaultMarginHeight();
        } else {
            heightMargin = getMarginHeight(ratio);
        }

        //画像の位置を調整
        //x方向をどれくらい画面の中央に寄せるのかを計算＋適用
        mMatrix.postTranslate(-getTranslateX()+widthMargin, -getTranslateY()+heightMargin);
        // Saving the reset matrix makes the next drag or pinch start from the default position
        // instead of from the pre-reset one.
        mSavedMatrix.set(mMatrix);
        setImageMatrix(mMatrix);
        invalidate();
    }

    //一枚の書籍の場合のデフォルトサイズへの移動
    public void moveDefaultSizeNoSpreadPosition() {

        // Shifts by the viewer's default x offset and by the book height in y, then relies on
        // keepInsideDisplay at the current scale to pull the image back into its allowed range.
        float dist_x = mViewer.getDefaultTransX(mState.mPageSize);
        float dist_y = mState.mBook.getH();

        mMatrix.postTranslate(dist_x,dist_y);
        keepInsideDisplay(MatrixUtil.getScale(mMatrix));
        setImageMatrix(mMatrix);
        invalidate();

    }

    /**
     * The helper's float result is truncated to whole pixels by the int cast.
     */
    public int getMarginWidth(float ratio) {
        int widthMargin = (int) ViewerUtil.getPostTranslateX(mState.mDisplayInfo.getWidthPixels(), mState.getBookWf(), ratio,mState.getOrientation(),mState.isMinScale(),mState.mIsSpread);
        return widthMargin;
    }

    public int getMarginHeight(float ratio) {
        int heightMargin = (int) ViewerUtil.getPostTranslateY(mState.mDisplayInfo.getHeightPixels(), mState.getBookHf(), ratio,mState.getOrientation(),mState.isMinScale(),mState.mIsSpread);
        return heightMargin;
    }

    /**
     * Unlike getDefaultSizePostScale, this uses the book size multiplied by mPageSize and the
     * magnification of the current zoom level, so the vertical margin follows the zoom level in
     * use.
     */
    private int getNoSpreadDefaultMarginHeight() {
        float tmp_height = mState.getBookHf() * mState.mPageSize;
        float tmp_width = mState.getBookWf() * mState.mPageSize;
        float ratio = ViewerUtil.getPostScale(mState.mDisplayInfo.getWidthPixels(), mState.mDisplayInfo.getHeightPixels(), tmp_width, tmp_height, mState.getOrientation(), mState.getMagnification(mState.mZoomLevel), mState.mIsSpread);
        int heightMargin = (int) ViewerUtil.getPostTranslateY(mState.mDisplayInfo.getHeightPixels(), tmp_height, ratio,mState.getOrientation(),mState.isMinScale(),mState.mIsSpread);
        return heightMargin;
    }

    //デフォルトサイズにする時の拡大率を取得
    float getDefaultSizePostScale() {
        return ViewerUtil.getPostScale(mState.mDisplayInfo.getWidthPixels(), mState.mDisplayInfo.getHeightPixels(),mState.getBookWf(), mState.getBookHf(), mState.getOrientation(), mState.getMagnification(0),mState.mIsSpread);
    }

    /**
     * The second finger starts a pinch: the distance and midpoint recorded here are the baseline
     * for every pinch move, and the midpoint is also turned into page-relative rates for zoom
     * logging. mSavedMatrix is not refreshed, so the pinch scales the snapshot from the last
     * onActionDown that had mSlideTurnable set.
     */
    public void onActionPointerDown(MotionEvent event) {
        mActionCount += 1;
        mState.mMode = 2;//ズーム状態
        isZoomAction = true;//ズーム中を検知するフラグをオンにする

        mOldDistance = culcDistance(event);
        culcMidPoint(mMidPoint, event);
        calculateInfoInZoomAction(mMidPoint.x, mMidPoint.y);

        setImageMatrix(mMatrix);
        // A pinch cancels any page-turn gesture already in progress.
        mState.mIsPageTurning = false;
    }
    
    public void onActionPointerUp(MotionEvent event) {
        mActionCount += 1;

        // Records whether the gesture began zoomed in, so that a zoom-out page view is sent only
        // when the pinch actually came down from a larger scale.
        boolean doZoomOutTracking = ((MatrixUtil.getScale(mSavedMatrix) > mMinScale) ? true : false);

        // The clamp runs before the centring and the min-scale check, so an over-shrunk pinch is
        // first raised to mMinScale and then counts as minimum scale.
        mState.mMode = 0;//通常状態

        //指で拡大縮小を行った際の表示位置・表示倍率の調整
        adjustPostScaleIfExceedLimit();

        //横向きの一枚の書籍でマルチタッチした際は中央に寄せる
        if(mState.isLandscape() && mState.isNoSpread()) {
            adjustIfNotInMiddle();
        }

        //画像をコントロールに合わせる（画面の真ん中に移動して、画面におさまる倍率になる）
        if (mState.isMinScale()) {
            // Back at minimum scale the page is snapped to its default position and the link,
            // movie and highlight overlays are redrawn for the current page before the page is
            // shown again.
            moveDefaultSizePosition();
            mViewer.mPageLinkAreasView.displayPageLink(mState.getCurrentPageNo());
            mViewer.mMovieAreasView.displayMovie(mState.getCurrentPageNo());
            mViewer.mTextHighLightAreasView.displayTextHighLight(mState.getCurrentPageNo());
            System.gc();

            mViewer.showCurrentPage();
            //zoomoutのイベントを送信
            if (doZoomOutTracking) {
                // The page-view path is built from the book id and the current page number.
                mViewer.mTracker.trackPageView("/android_" + mState.mBookId + "_page" + mState.getCurrentPageNo() + "_zoom_out");

            }
        }
    }

    /**
     * Lifting the last finger only resets the mode and the page-turn flag; it does not clamp,
     * recentre or turn pages.
     */
    public void onActionUp(MotionEvent event) {
        mActionCount += 1;

        //mode更新
        mState.mMode = 0;//通常状態

        mState.mIsPageTurning = false;
    }

    /**
     * Starts a drag: the mode becomes 1, the drag distance and action count restart, and the touch
     * point becomes the origin for every following move. The snapshot is refreshed only when slide
     * turning is enabled.
     */
    public void onActionDown(MotionEvent event) {
        mState.mMode = 1;//拡大・縮小状態を示すモードを移動状態に変更
        isZoomAction = false;//ズーム中を検知するフラグをオフにする
        mDragDistance = 0;

        mStartPoint.set(event.getX(), event.getY());
        if (mState.mSlideTurnable) {
            mSavedMatrix.set(mMatrix);
            setImageMatrix(mMatrix);
        }
        mActionCount = 1;
    }
    
    /**
     * Each move recomputes mMatrix from mSavedMatrix and the offset from the touch-down point, so
     * moves never accumulate rounding from earlier frames.
     */
    public void onActionMove(MotionEvent event) {
        mActionCount += 1;
        float x = event.getX();
        float y = event.getY();

        //ドラッグ状態の場合
        if (mState.mMode == 1) {

            // Offsets default to zero, so at minimum scale a spread book cannot move horizontally,
            // while a single-page non-rich book can; vertically any single-page book can move at
            // minimum scale.
            float dist_x = 0, dist_y = 0;
            //拡大率がデフォルトの時はスクロール出来ない様にする
            if (isMinScale() == false || (mState.isNoSpread() && !mState.mIsRich)) {

                dist_x = x - mStartPoint.x;
                //一枚の書籍でかつ横向きの時
                if(mState.isLandscape() && mState.isNoSpread()  ) {
                    //書籍よりも表示領域の方が大きくなる場合があるので、そういった場合に画像が動かないようにする
                    if (MatrixUtil.getTransX(mSavedMatrix) >= 0 && MatrixUtil.getTransX(mSavedMatrix) + mState.getBookWf() * getCurrentScale() * mState.mPageSize <= mState.mDisplayInfo.getWidthPixels()) {
                        // If the saved translation already keeps the whole scaled page inside the
                        // display width, horizontal dragging is cancelled; for example a 600 px
                        // page at translation 100 on a 1000 px display satisfies 100 + 600 <= 1000
                        // and stays put.
                        dist_x = 0;
                    }
                }

                //x軸方向にドラッグ指定画像のXの端が画面からはみ出さないように
                //サイズを求めて補正
                if (isScrollOverX()) {
                    // Overscroll is read from mMatrix, which still holds the previous move's
                    // result, and damped by a third of a pixel per pixel of overscroll beyond its
                    // 1.5 divisor: a 90 px move with 60 px overscroll becomes 90 - 40 = 50.
                    dist_x = getMoveDistanceWhileScrollOver(dist_x, getScrollOverX());
                }
            }

            //拡大率がデフォルトの時はスクロール出来ない様にする
            if ((isMinScale() == false) ||  mState.isNoSpread()) {

                dist_y = y - mStartPoint.y;
                //一枚の書籍でかつ横向きの時
                if(mState.isLandscape() && mState.isNoSpread()) {
                    //書籍よりも表示領域の方が大きくなる場合があるので、そういった場合に画像が動かないようにする
                    if (MatrixUtil.getTransY(mSavedMatrix) >= 0 && MatrixUtil.getTransY(mSavedMatrix) + (int) mState.getBookHf() * getCurrentScale() * mState.mPageSize <= mState.mDisplayInfo.getHeightPixels()) {
                        // Same rule as the horizontal case; here the cast truncates only the book
                        // height before it is multiplied.
                        dist_y = 0;
                    }
                }
                //y軸方向にドラッグ指定画像のYの端が画面からはみ出さないように
                //サイズを求めて補正
                if (isScrollOverY()) {
                    dist_y = getMoveDistanceWhileScrollOver(dist_y, getScrollOverY());
                }
            }
            //本を動かしている距離を計算
            mDragDistance = (float)Math.sqrt(dist_x * dist_x + dist_y * dist_y);

            //ドラッグに合わせてスクロール
            mMatrix.set(mSavedMatrix);
            // Translation goes onto a fresh copy of the snapshot, so the result is the saved
            // position plus the total drag offset.
            mMatrix.postTranslate(dist_x, dist_y);



            //スクロール時にもページリンクを表示させる。
            mViewer.mPageLinkAreasView.scrollPageLink();

        }

        //ピンチ（ズーム）状態の場合
        else if (mState.mMode == 2) {

            // Scale is the ratio to the starting finger distance: fingers moving from 200 to 300
            // px apart give 1.5, applied to the snapshot about the midpoint. No limit is applied
            // here; onActionPointerUp clamps afterwards.
            float dist = culcDistance(event);
            float scale = dist / mOldDistance;

            mMatrix.set(mSavedMatrix);
            mMatrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y);


        }

        // When slide turning is off, mMatrix is still updated but nothing is pushed to the view
        // here, so the screen lags until another call applies the matrix.
        if (mState.mSlideTurnable) {
            //画像をスクロールさせるために、mMatrixの値をImageViewに反映
            setImageMatrix(mMatrix);

                    //画像の更新を宣言
            invalidate();

        }
    }

    /**
     * Scales about the display centre with no limit check; callers that need bounds can run the
     * factor through filter first.
     */
    public void postScaleOriginCenter(float scale) {

        //画面を中央から拡大・縮小する処理
        mMatrix.postScale(scale, scale, mState.mDisplayInfo.getWidthPixels()/2.0F, mState.mDisplayInfo.getHeightPixels()/2.0F);

        setImageMatrix(mMatrix);
        invalidate();

    }

    //書籍右方向にスクロールして、もう画像がはみ出さないところまで来ている場合、
    //下一ページにスクロールする場合は右方向からスクロールして表示し、
    //上一ページにスクロールする場合は左方向からスクロールして表示する
    void onActionUpWhileScrollOverX() {
    
        //書籍のサイズを、ピクセルベースの値に変換
        float x = mState.getBookWf() * mState.mPageSize;

        //下一ページ表示
        if(SCROLL_OVER_SIZE_FOR_TURN_PAGE < getScrollOverX()) {
            // A positive overscroll beyond 100 px first restores the view scroll to the saved
            // position, then asks the viewer to turn; only a successful turn moves the matrix.
            scrollTo(mState.mReturnScrollToX, mState.mReturnScrollToY);//開く前の書籍に戻す

            // The new page is placed off to the left by the overscroll plus the page width, so it
            // appears to slide in; 150 px overscroll on a 600 px page gives an offset of -750.
            if(mViewer.turnPageCourseRight()){
                //下一ページの場合、右方向からスクロールしてきたようにみせる
                int offset_x = (int) -(getScrollOverX() + x);
                int offset_y = 0;

                // Marks that this release produced a page turn.
                mIsTrunPageAction = true;

                mMatrix.set(mSavedMatrix);
                mMatrix.postTranslate(offset_x, offset_y);
            }
        //上一ページ表示
        } else if(getScrollOverX() < -SCROLL_OVER_SIZE_FOR_TURN_PAGE) {

            // Negative overscroll beyond 100 px turns the other way; with -150 px overscroll and a
            // 600 px page the offset is 600 + 150 = 750, placing the new page off to the right.
            if(mViewer.turnPageCourseLeft()) {
                //上一ページの場合、左方向からスクロールしてきたようにみせる
                int offset_x = (int)(x - getScrollOverX());
                int offset_y = 0;

                mIsTrunPageAction = true;

                mMatrix.set(mSavedMatrix);
                mMatrix.postTranslate(offset_x, offset_y);

            }
        }


        //表示位置調整
        mViewer.mPageLinkAreasView.scrollPageLink();
        // The overlays are repositioned whether or not a turn happened, so they always follow the
        // matrix after the release.
        mViewer.mMovieAreasView.scrollPageMovie();
        mViewer.mTextHighLightAreasView.scrollTextHighLight();
    }

    //指で拡大縮小を行った際の表示位置・表示倍率の調整
    private void adjustPostScaleIfExceedLimit() {

        // The correction factor is the limit divided by the current scale, applied around the
        // pinch midpoint: a scale of 0.4 against a minimum of 0.5 is multiplied by 1.25.
        float scale_old = MatrixUtil.getScale(mMatrix);
        float scale_tmp;
        if (scale_old < mMinScale) {
            scale_tmp = mMinScale / scale_old;
            mMatrix.postScale(scale_tmp, scale_tmp, mMidPoint.x, mMidPoint.y);
        } else if( scale_old > mMaxScale) {
            //最大倍率を超えないように倍率補正
            scale_tmp = mMaxScale/ scale_old;
            mMatrix.postScale(scale_tmp, scale_tmp, mMidPoint.x, mMidPoint.y);
        }
    }

    //画像が中央にない場合に左右(または上下)中央の位置にする
    private void adjustIfNotInMiddle() {

        // The ideal offset centres the scaled page: a 1920 px display and a page 1000 px wide at
        // the current scale give (1920 - 1000) / 2 = 460. Only one axis is corrected per call; y
        // is adjusted only when the x condition fails.
        float orign_trans_x = MatrixUtil.getTransX(mMatrix);
        float orign_trans_y = MatrixUtil.getTransY(mMatrix);
        float ideal_trans_x = (mState.mDisplayInfo.getWidthPixels() - mState.getBookWf() * mState.getCurrentScale() * mState.mPageSize)/2;
        float ideal_trans_y = (mState.mDisplayInfo.getHeightPixels() - mState.getBookHf() * mState.getCurrentScale() * mState.mPageSize)/2;

        // Corrects x when the page sits off-centre at a non-negative offset, or when it has moved
        // left of zero although it is narrower than the display.
        if (((orign_trans_x != ideal_trans_x) && (orign_trans_x >= 0)) || ((orign_trans_x <= 0) && (ideal_trans_x > 0))) {
            mMatrix.postTranslate(ideal_trans_x - orign_trans_x, 0);
        } else if (((orign_trans_y != ideal_trans_y) && (orign_trans_y >= 0)) || ((orign_trans_y <= 0) && (ideal_trans_y > 0))) {
            mMatrix.postTranslate(0, ideal_trans_y - orign_trans_y);
        }
    }

    /**
     * Multiplying by mMinScale over the current scale lands exactly on the minimum, so 1.5 against
     * 0.5 scales by one third, and the default position is applied afterwards.
     */
    public void setDefaultScaleAndPosition() {
        float currentScale = MatrixUtil.getScale(mMatrix);
        mMatrix.postScale((float)mMinScale/currentScale, (float) mMinScale / currentScale, mMidPoint.x, mMidPoint.y);
        moveDefaultSizePosition();
    }

    /**
     * Pushes the current mMatrix to the view without invalidating.
     */
    public void setImageMatrix() {
        setImageMatrix(mMatrix);
    } 

    /**
     * Every path returns false. At minimum scale the left and right edge bands turn pages and the
     * middle band toggles the menu; when zoomed in only the middle band reacts. A blocked turn
     * returns before mViewerMode is reset.
     */
    public boolean onSingleTapConfirmed(MotionEvent e) {

        //通常拡大率で左端をタップした場合は前ページ
        if (mState.isMinScale()) {

            //通常ページめくり
            if (e.getX() < mState.mDisplayInfo.getWidthPixels() * TURN_PAGE_TAP_LEFT_AREA_RATE) {

                // Direction 0 is the left turn; after a successful turn the zoom level is reset to
                // 0 and a bookmark indicator is shown if the target page is bookmarked.
                int moveTo = mViewer.getNextPageNo(0);//左方向
                if (mViewer.isTurnable(0)) {
                    mViewer.turnPage(moveTo,0);
                    mState.mZoomLevel = 0;
                    //移動先のページがブックマークページだったら、ブックマーク表示
                    if (mState.isBookmarked(moveTo)) {
                        mViewer.showBookmark(400);
                    }
                } else {
                    return false;
                }


            } else if(e.getX() > mState.mDisplayInfo.getWidthPixels() * TURN_PAGE_TAP_RIGHT_AREA_RATE) {

                int moveTo = mViewer.getNextPageNo(1);//右方向
                if (mViewer.isTurnable(1)) {
                    mViewer.turnPage(moveTo,1);
                    mState.mZoomLevel = 0;
                    //移動先のページがブックマークページだったら、ブックマーク表示
                    if (mState.isBookmarked(moveTo)) {
                        mViewer.showBookmark(400);
                    }
                } else {
                    return false;
                }
               
            }else {
                // The visibility flag is flipped first and the viewer then shows or hides the menu
                // and navigation to match it.
                if(mState.mIsVisibleMenu == false){
                    //今表示されていなければメニューを表示
                mState.mIsVisibleMenu = true;
                }
                else{
                    //もし表示されていれば消す
                    mState.mIsVisibleMenu = false;
                }
                mViewer.displayOrHideMenuAndNavigation();

            }
        } else {
            if(e.getX() >= mState.mDisplayInfo.getWidthPixels() * TURN_PAGE_TAP_LEFT_AREA_RATE && e.getX() < mState.mDisplayInfo.getWidthPixels() * TURN_PAGE_TAP_RIGHT_AREA_RATE){
                if(mState.mIsVisibleMenu == false){
                    //今表示されていなければメニューを表示
                mState.mIsVisibleMenu = true;
                }
                else{
                    //もし表示されていれば消す
                    mState.mIsVisibleMenu = false;
                }
                mViewer.displayOrHideMenuAndNavigation();

            }

        }


        // Reached by menu taps and successful turns, and also by edge taps while zoomed in, which
        // otherwise do nothing.
        mViewer.mViewerMode = 0;
        return false;
    }

    //デフォルトのサイズか否かを判定
    public boolean isMinScale() {
        // Any scale at or below the minimum counts, so an over-shrunk matrix is treated as default
        // size.
        if (MatrixUtil.getScale(mMatrix) <= mMinScale) {
            return true;
        } else {
            return false;
        }
    }
    
    //デフォルトのサイズか否かを判定
    public boolean isJustMinScale() {
        // Exact float equality, true only when the matrix was set precisely to mMinScale.
        if (MatrixUtil.getScale(mMatrix) == mMinScale) {
            return true;
        } else {
            return false;
        }
    }

    //画像がディスプレイ外に移動しないように補正
    public void keepInsideDisplay(float scale) {
        // Page size is the book size times mPageSize, and a landscape spread doubles the width
        // because two pages sit side by side.
        float image_width  = mState.getBookWf() * mState.mPageSize;
        float image_height = mState.getBookHf() * mState.mPageSize;
        if(mState.isLandscape() && mState.mIsSpread){
            image_width  *= 2;
        }

        //画像の幅が表示領域よりも大きい
        boolean is_image_width_larger  = PenUtil.isImageWidthLargerThanDisplayWidth(mState.mDisplayInfo, image_width, scale);
        // The larger-than-display flags and tolerances decide which range ViewerUtil clamps the
        // translation into; note it takes the y tolerance before the x tolerance.
        boolean is_image_height_larger = PenUtil.isImageHeightLargerThanDisplayHeight(mState.mDisplayInfo, image_height, scale);

        //はみ出してよいX座標の幅
        float tolerance_x = ViewerUtil.getScrollableAreaWidth(mState.mDisplayInfo, image_width, scale);

        //はみ出してよいY座標の幅
        float tolerance_y = ViewerUtil.getScrollableAreaHeight(mState.mDisplayInfo, image_height, scale);

        //表示範囲からはみ出さないように補正値を算出
        ViewerUtil.keepInsideDisplay(mMatrix, tolerance_y, tolerance_x, is_image_width_larger, is_image_height_larger,isMinScale());

    }

    //x方向にmatrixをスクロールした結果、画像が画面外にはみ出て表示されていた場合、
    //どれくらいはみ出したのかを算出して返す。
    float getScrollOverX() {
        // Returns a signed overflow: positive when the image sits too far right, negative when too
        // far left, 0 inside the allowed range.
        float current_scale = getCurrentScale();
        float image_width = mState.getBookWf() * mState.mPageSize;
        //見開きに関しては、書籍領域を二倍に。
        if(mState.isLandscape() && mState.mIsSpread){
            image_width = image_width *2;
        }

        //画像の幅が表示領域よりも大きいかの真偽
        boolean is_image_width_larger = PenUtil.isImageWidthLargerThanDisplayWidth(mState.mDisplayInfo, image_width, current_scale);
        
        // 書籍の幅が表示領域の幅より大きい場合は、はみ出してよい領域の大きさも返される
        float tolerance_x = ViewerUtil.getScrollableAreaWidth(mState.mDisplayInfo, image_width, current_scale);
        // For an image wider than the display the allowed translation is tolerance_x to 0; with
        // tolerance -400, a translation of 30 returns 30 and -450 returns -50.
        if(is_image_width_larger) {
            //return 当たり判定にかかった、横方向にはみ出したピクセル値
            if(0 < MatrixUtil.getTransX(mMatrix)) {
                return MatrixUtil.getTransX(mMatrix);
            } else if(MatrixUtil.getTransX(mMatrix) < tolerance_x) {
                return MatrixUtil.getTransX(mMatrix) - tolerance_x;
            }
         //書籍の幅が表示領域の幅以下の場合
        } else {
            // For a narrower image the allowed translation is 0 to tolerance_x; with tolerance
            // 200, a translation of 260 returns 60 and -20 returns -20.
            if (MatrixUtil.getTransX(mMatrix) < 0) {
                return MatrixUtil.getTransX(mMatrix);
            } else if(tolerance_x < MatrixUtil.getTransX(mMatrix)) {
                return -(tolerance_x - MatrixUtil.getTransX(mMatrix));
            }
        }

        // No overflow inside the allowed range.
        return 0;
    }
    
    //y方向にmatrixをスクロールした結果、画像が画面外にはみ出て表示されていた場合、
    //どれくらいはみ出したのかを算出して返す。
    float getScrollOverY() {
        // Same sign convention as getScrollOverX; the height is not doubled for spreads, unlike
        // the width.
        float current_scale = getCurrentScale();
        float image_height = mState.getBookHf() * mState.mPageSize;
        
        //画像の高さが表示領域以上かの真偽
        boolean is_image_height_larger = PenUtil.isImageHeightLargerThanDisplayHeight(mState.mDisplayInfo, image_height, current_scale);

        // 書籍の高さが表示領域の高さより大きい場合は、はみ出してよい領域の大きさも返される
        float tolerance_y = ViewerUtil.getScrollableAreaHeight(mState.mDisplayInfo, image_height, current_scale);

        if(is_image_height_larger) {
            //return 当たり判定にかかった、縦方向にはみ出したピクセル値
            if(0 < MatrixUtil.getTransY(mMatrix)) {
                return MatrixUtil.getTransY(mMatrix);
            } else if(MatrixUtil.getTransY(mMatrix) < tolerance_y) {
                return MatrixUtil.getTransY(mMatrix) - tolerance_y;
            }
        //書籍の高さが表示領域の高さ以下の場合
        } else {
            if (MatrixUtil.getTransY(mMatrix) < 0) {
                return MatrixUtil.getTransY(mMatrix);
            } else if(tolerance_y < MatrixUtil.getTransY(mMatrix)) {
                return -(tolerance_y - MatrixUtil.getTransY(mMatrix));
            }
        }

        return 0;
    }
    
    //x方向にmatrixをスクロールした結果、画像が画面外にはみ出て表示されていた場合、trueを返す。
    boolean isScrollOverX() {
        // Applies the same range tests as getScrollOverX, so it is true exactly when that method
        // would return a nonzero value.
        boolean scrollOver = false;
        float current_scale = getCurrentScale();
        float image_width = mState.getBookWf() * mState.mPageSize;
        //見開きに関しては、書籍領域を二倍に。
        if(mState.isLandscape() && mState.mIsSpread){
            image_width = image_width * 2;
        }

        //画像の幅が表示領域以上かの真偽
        boolean is_image_width_larger = PenUtil.isImageWidthLargerThanDisplayWidth(mState.mDisplayInfo, image_width, current_scale);
        
        // 書籍の幅が表示領域の幅より大きい場合は、はみ出してよい領域の大きさも返される
        float tolerance_x = ViewerUtil.getScrollableAreaWidth(mState.mDisplayInfo, image_width, current_scale);
        if(is_image_width_larger) {
            //横方向にはみ出しているか判定
            if(0 < MatrixUtil.getTransX(mMatrix) || MatrixUtil.getTransX(mMatrix) < tolerance_x) {
                scrollOver = true;
            }
        } else {
            if (MatrixUtil.getTransX(mMatrix) < 0 || tolerance_x < MatrixUtil.getTransX(mMatrix)) {
                scrollOver = true;
            }
        }

        return scrollOver;
    }

    //y方向にmatrixをスクロールした結果、画像が画面外にはみ出て表示されていた場合、trueを返す。
    boolean isScrollOverY() {
        // Applies the same range tests as getScrollOverY, so it is true exactly when that method
        // would return a nonzero value.
        boolean scrollOver = false;
        float current_scale = getCurrentScale();
        float image_height = mState.getBookHf() * mState.mPageSize;
        //画像の高さが表示領域以上かの真偽
        boolean is_image_height_larger = PenUtil.isImageHeightLargerThanDisplayHeight(mState.mDisplayInfo, image_height, current_scale);
        
        // 書籍の高さが表示領域の高さより大きい場合は、はみ出してよい領域の大きさも返される
        float tolerance_y = ViewerUtil.getScrollableAreaHeight(mState.mDisplayInfo, image_height, current_scale);
        float currentTransY = MatrixUtil.getTransY(mMatrix);

        //書籍の高さが表示領域以上の場合
        if(is_image_height_larger) {
            if(0 < currentTransY || currentTransY < tolerance_y ) {
                scrollOver = true;
            }
        //書籍の高さが表示領域の高さ未満の場合
        } else {
            if (currentTransY < 0 || tolerance_y < currentTransY) {
                scrollOver = true;
            }
        }

        return scrollOver;
    }


    /**
     * The factor is post-multiplied onto the existing matrix, so mMinScale becomes the resulting
     * scale and not the argument itself. The maximum uses the larger of the last zoom level and
     * the pinch limit: minimum 0.6, last level 3.0 and pinch limit "4" give 2.4.
     */
    public void setDefaultScale(float scale) {

        //最小のスケール(scale)を設定
        mMatrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y);

        setImageMatrix(mMatrix);

        //最小の拡大率を保存
        mMinScale = MatrixUtil.getScale(mMatrix);

        // The list must be non-empty, since its last entry is read with no size check.
        ArrayList<Float> zoomLevels = mState.mBook.getZoomLevels();

        //拡大率の変動可能な最大値を決定
        float maxMagnification = zoomLevels.get(zoomLevels.size() - 1);

        // An empty string leaves the pinch limit at 0 so the zoom list decides; any other text
        // must parse as a float or parseFloat throws.
        String maxPinchZoomLevelStr = mState.mBook.getMaxPinchZoomLevel();
        float maxPinchZoomLevel = 0;
        if(!maxPinchZoomLevelStr.equals("")){
            maxPinchZoomLevel = Float.parseFloat(maxPinchZoomLevelStr);
        }

        //ピンチの最大倍率がズームレベルの最大値より大きい場合はそちらを採用
        if( maxPinchZoomLevel > maxMagnification){
            maxMagnification = maxPinchZoomLevel;
        }

        mMaxScale = mMinScale * maxMagnification;
    }

    /**
     * Reads only the x scale entry of the matrix.
     */
    public float getCurrentScale() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Moves relative to the current position and then pulls the page back into range before
     * applying it.
     */
    public void setTranslate(float x, float y) {
            
        mMatrix.postTranslate(x, y);

        //ページが画面外に行ってしまっている場合に戻す。
        keepInsideDisplay(MatrixUtil.getScale(mMatrix));
        setImageMatrix(mMatrix);
        
    }

    public float getTranslateX() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        return values[Matrix.MTRANS_X];
    }
    
    public float getTranslateY() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        return values[Matrix.MTRANS_Y];
    }

    //ピンチインアウトの距離を取得
    public float culcDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    //2点の中間点を取得
    public void culcMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);

        point.set(x / 2, y / 2);
    }

    //毎回ダブルタップに対し拡大率を変更するのに使用する
    //zoomLevelsに従い拡大率を上げて行く
    public float getNextZoomScale() {

        // Returns the first level, in list order, whose absolute scale exceeds the current one,
        // and wraps to mMinScale after the last. With levels [1, 2, 4] and minimum 0.5, taps go
        // 0.5 → 1.0 → 2.0 → 0.5, since 4 × 0.5 is not above 2.0.
        float nextScale = mMinScale;

        ArrayList<Float> zoomLevels= mState.mBook.getZoomLevels();
        for( float zoomLevel : zoomLevels){
            nextScale = mMinScale*zoomLevel;
            if(getCurrentScale()< nextScale){
                return nextScale;
            }
        }

        //すべての拡大率より現在の拡大倍率が大きい場合は最小の拡大率に戻す
        return mMinScale;
    }

    /**
     * Ignored while mIsDoubleTapped is set. The hit test treats the page as twice as wide in a
     * landscape spread; taps left or right of the page are rejected only when the page is at least
     * as tall as the display, and taps above or below it, offset by the status bar height, only
     * when it is shorter.
     */
    public boolean onDoubleTap(MotionEvent e) {

        //書籍の表示領域外をタップした場合は処理しない
        if (mState.mIsDoubleTapped == false && ((!mState.isNoSpread() && mState.isLandscape())? !((mState.getBookHf() * getCurrentScale() * mState.mPageSize - mState.mDisplayInfo.getHeightPixels() >= 0)
                && (e.getX() < MatrixUtil.getTransX(mMatrix) || e.getX() > MatrixUtil.getTransX(mMatrix) + mState.getBookWf() * getCurrentScale() * mState.mPageSize * 2)) &&
                !(mState.getBookHf() * getCurrentScale() * mState.mPageSize - mState.mDisplayInfo.getHeightPixels() < 0
                        && (e.getY() < MatrixUtil.getTransY(mMatrix) + AppInfo.getStatusBarHeight() || e.getY() > MatrixUtil.getTransY(mMatrix) + AppInfo.getStatusBarHeight() + mState.getBookHf() * getCurrentScale() * mState.mPageSize))
                :!((mState.getBookHf() * getCurrentScale() * mState.mPageSize - mState.mDisplayInfo.getHeightPixels() >= 0)
                && (e.getX() < MatrixUtil.getTransX(mMatrix) || e.getX() > MatrixUtil.getTransX(mMatrix) + mState.getBookWf() * getCurrentScale() * mState.mPageSize))
                &&
                !(mState.getBookHf() * getCurrentScale() * mState.mPageSize - mState.mDisplayInfo.getHeightPixels() < 0
                        && (e.getY() < MatrixUtil.getTransY(mMatrix) + AppInfo.getStatusBarHeight()  || e.getY() > MatrixUtil.getTransY(mMatrix)+ AppInfo.getStatusBarHeight()+ mState.getBookHf() * getCurrentScale() * mState.mPageSize))

        ))
        {
            
            //ズーム可能値の配列に従いタップの度に拡大率を変化する
            float nextScale = getNextZoomScale();
            //拡大する場合
            if(  nextScale  > getCurrentScale() ){
                System.gc();

                // Before zooming in, a high-definition page is fetched once for books that have
                // one, or otherwise a detail bitmap, but only once the common bitmap for the page
                // is downloaded.
                if (mState.isHasHDBook() && !mState.mHasGetHDBitmap && mState.isCommonBitmapDownloaded(mState.getCurrentPageNo(), 1)) {
                    //高画質画像をまだ取得していない場合は取得する
                    mViewer.getHDBitmap(mState.getCurrentPageNo());
                } else if (!mState.isHasHDBook() && !mState.mHasGetDetailBitmap && mState.isCommonBitmapDownloaded(mState.getCurrentPageNo(), 1)) {
                    //詳細画像をまだ取得していない場合は取得する
                    mViewer.getDetailBitmap(mState.getCurrentPageNo());
                }

                // The factor takes the current scale to the next level: next 1.0 from 0.5 gives
                // 2.0, applied to the snapshot around the tap point.
                float new_scale = nextScale/getCurrentScale();
                float x = e.getX();
                float y = e.getY();
                mMatrix.set(mSavedMatrix);

                //横向きの一枚の書籍の場合は、拡大の中心を画面中央に寄せる
                if(mState.getOrientation() == 2 && mState.isNoSpread()){

                    // In landscape single-page mode the pivot is pinned to the screen centre on
                    // one axis: vertically for pages wider than tall, otherwise horizontally.
                    if(mState.mBook.getW() > mState.mBook.getH() ){
                        y = mState.mDisplayInfo.getHeightPixels() /2.0F;
                    }else{
                        x = mState.mDisplayInfo.getWidthPixels() /2.0F;
                    }
                }

               //ズーム開始座標がどこのページのどの座標かを計算して更新
                calculateInfoInZoomAction(x, y);

                //拡大縮小の実行
                mMatrix.postScale(new_scale, new_scale, x, y);

                setImageMatrix(mMatrix);

                mViewer.mTracker.trackPageView("/android_" + mState.mBookId + "_page" + mState.getCurrentPageNo() + "_zoom_in");
            } else {

                System.gc();

                // Zooming out uses the same factor calculation and then redisplays the current
                // page.
                float new_scale = nextScale/getCurrentScale();
                float x = e.getX();
                float y = e.getY();
                mMatrix.set(mSavedMatrix);

                //ズーム開始座標がどこのページのどの座標かを計算して更新
                calculateInfoInZoomAction(x, y);

                //拡大縮小の実行
                mMatrix.postScale(new_scale, new_scale, x, y);

                setImageMatrix(mMatrix);

                mViewer.showCurrentPage();

                mViewer.mTracker.trackPageView("/android_" + mState.mBookId + "_page" + mState.getCurrentPageNo() + "_zoom_out");
            }
            //表示位置を補正
            keepInsideDisplay(MatrixUtil.getScale(mMatrix));
            // The position is clamped after either branch, and trackZoomInEvent then ignores the
            // event if the scale did not grow relative to the snapshot.
            setImageMatrix(mMatrix);
            
            //画像の更新を宣言
            invalidate();
            
            //ズームイベントを送信
            trackZoomInEvent();

            //最小の拡大率に戻った場合はデフォルトの位置に戻す
            if (mState.isMinScale()) {
                // A return to minimum scale also snaps the page back to its default margins.
                moveDefaultSizePosition();
            }

            // The viewer's delay timer runs after every double tap that passed the hit test.
            mViewer.setDoubleTapDelayTimer();
        }

        return false;
    }


    /**
     * Converts a screen point into page fractions: it subtracts the matrix translation, plus the
     * visible frame top for y, and divides by the scaled page size. In a landscape spread, a point
     * past the left page width moves onto the right page; with translation 100, scale 1 and a 500
     * px page, x = 850 gives 250 on the right page, a rate of 0.5.
     */
    private void calculateInfoInZoomAction(float x, float y){

        float axis_x = x - MatrixUtil.getTransX(mMatrix);

        Rect rect = new Rect();
        getWindowVisibleDisplayFrame(rect);
        float axis_y = y - MatrixUtil.getTransY(mMatrix) - rect.top;
        mPageNoInZoomAction = mViewer.mState.getCurrentPageNo();

        //見開きで横向きの場合の処理
        if(mState.isLandscape() && mState.mIsSpread) {
            float mPageWidth = mState.getBookWf() * mState.mPageSize * MatrixUtil.getScale(mMatrix);
            if( axis_x - mPageWidth > 0) {
                axis_x -= mPageWidth;
                mPageNoInZoomAction = mState.getSpreadRightPageNo(mState.getCurrentPageNo());
            }
            else {
                mPageNoInZoomAction = mState.getSpreadLeftPageNo(mState.getCurrentPageNo());
            }
        }
        mRateInZoomAction[0] =  axis_x /  (mState.getBookWf() * mState.mPageSize * MatrixUtil.getScale(mMatrix));
        mRateInZoomAction[1] =  axis_y /  (mState.getBookHf() * mState.mPageSize * MatrixUtil.getScale(mMatrix));


    }

    /**
     * Sends a zoom-in record only when the scale grew relative to the snapshot. Rates are clamped
     * to 0 to 1, an out-of-range page zeroes the rates and the page is clamped into 1 to page
     * count, and the scale is reported as a multiple of mMinScale.
     */
    public void trackZoomInEvent(){
        //double tap時はスタートの方がズーム大きい場合が当然ある。
        if( (MatrixUtil.getScale(mMatrix) <= MatrixUtil.getScale(mSavedMatrix)) ){
            return;
        }

        float scale = getCurrentScale();
        float rate_x = mRateInZoomAction[0];
        float rate_y = mRateInZoomAction[1];

        //はみ出したら端の値を記録する
        if(rate_x < 0.0f){
            rate_x = 0.0f;
        }
        if(rate_x > 1.0f){
            rate_x = 1.0f;
        }

        if(rate_y < 0.0f){
            rate_y = 0.0f;
        }
        if(rate_y > 1.0f){
            rate_y = 1.0f;
        }

        //ページ番号が範囲外の場合はrateを0にする
        if(mPageNoInZoomAction <= 0 || mPageNoInZoomAction > mViewer.mState.mPageCount){
            rate_x = 0;
            rate_y = 0;
        }

        int pageNo = mPageNoInZoomAction;
        if(pageNo <= 0){
            pageNo = 1;
        }

        if(pageNo > mViewer.mState.mPageCount ){
            pageNo = mViewer.mState.mPageCount;
        }


        // Only the two destination codes handled below send anything; any other value logs
        // nothing.
        switch ( mState.getLogDestination() ){
            //マップに送信
            case 117:
                mViewer.mapLogManager.trackZoomInEvent(mState,pageNo,mState.isLandscape(),scale/mMinScale,rate_x,rate_y);
                break;
            //pt
            case 118:
                mViewer.mTracker.trackZoomInEvent(pageNo,mState.isLandscape(),scale/mMinScale,rate_x,rate_y);
                break;

        }
    }

    /**
     * Logs where the screen centre lies on the page while zoomed in; nothing is sent at or below
     * minimum scale.
     */
    public void trackZoomInMovingEvent(){

        float scale = getCurrentScale();
        if( scale <= mMinScale ){
            return;
        }

        float axis_x = MatrixUtil.getTransX(mMatrix);
        float axis_y = MatrixUtil.getTransY(mMatrix);
        Rect rect = new Rect();
        getWindowVisibleDisplayFrame(rect);

        // The window height and frame top are ints, so halving truncates: 1775 / 2 gives 887
        // before the translation is subtracted.
        axis_y = (mViewer.getWindowManager().getDefaultDisplay().getHeight() - rect.top)/2 - axis_y;
        axis_x = mState.mDisplayInfo.getWidthPixels()/2.0F - axis_x;

        // Only an upper bound is applied here; a page number that ends up 0 suppresses sending
        // below.
        int pageNo = mViewer.mState.getCurrentPageNo();
        if(pageNo > mViewer.mState.mPageCount ){
            pageNo = mViewer.mState.mPageCount;
        }

        //自分のカレントページにおけるストップ地点のrateを算出するためにまず、スプレッド処理をおこないpageNoを補正する
        if(mState.isLandscape() && mState.mIsSpread) {
            float mPageWidth = mState.getBookWf() * mState.mPageSize * MatrixUtil.getScale(mMatrix);

            int leftPageNo  =  mState.getSpreadLeftPageNo(mState.getCurrentPageNo());
            int rightPageNo =  mState.getSpreadRightPageNo(mState.getCurrentPageNo());

            //左の座標系に補正してpageNo調整し、rate計算を書籍両ページにまたがってもおなじように対応させる
            if( axis_x - mPageWidth > 0) {
                axis_x -= mPageWidth;

                if(rightPageNo >= 0 && rightPageNo <=mState.mPageCount ) {
                    pageNo = rightPageNo;
                }else{
                    pageNo = 0;
                }
            }
            else {

                if(leftPageNo >= 0 && leftPageNo <=mState.mPageCount ){
                    pageNo = leftPageNo;
                }else{
                    pageNo = 0;
                }
            }
        }

        // Unlike trackZoomInEvent, these rates are not clamped and can fall outside 0 to 1.
        float rate_x =  axis_x /  (mState.getBookWf() * mState.mPageSize * MatrixUtil.getScale(mMatrix));
        float rate_y =  axis_y /  (mState.getBookHf() * mState.mPageSize * MatrixUtil.getScale(mMatrix));


        if( pageNo != 0 ){
            switch ( mState.getLogDestination() ){
                //マップに送信
                case 117:
                    mViewer.mapLogManager.trackZoomInMovingEvent(mState,pageNo,mState.isLandscape(),scale/mMinScale,rate_x,rate_y);
                    break;
                //pt
                case 118:
                    mViewer.mTracker.trackZoomInMovingEvent(pageNo,mState.isLandscape(),scale/mMinScale,rate_x,rate_y);
                    break;

            }
        }
    }


/**
 * Flings are not handled and always report unconsumed.
 */
public boolean onFling(MotionEvent e1,MotionEvent e2, float velocityX,float velocityY) {
        return false;
    }

    /**
     * スケーリングをする場合にこのメソッドを都度利用
     */
    public float filter(Matrix m, float s) {
        // Returns the factor adjusted so the matrix scale times the factor stays within the
        // limits, without modifying the matrix: at scale 1.0 with maximum 3.0, a factor of 4
        // becomes 3.0, and with minimum 0.5 a factor of 0.25 becomes 0.5.
        float[] value = new float[9];
        m.getValues(value);

        float testScale = value[Matrix.MSCALE_X] * s;
        if (testScale > mMaxScale) {
            s = mMaxScale / value[Matrix.MSCALE_X];
        } else if (testScale < mMinScale) {
            s = mMinScale / value[Matrix.MSCALE_X];
        }

        return s;
    }

    /**
     *
     * @param moveDist
     *            移動量
     * @param scrollOveDist
     *            スクロールオーバー量
     * @return moveDist スクロールオーバーを減速させた移動量
     */
    static float getMoveDistanceWhileScrollOver(float moveDist, float scrollOveDist) {
        // Subtracts the overscroll divided by the reduction rate, so a 90 px move with 60 px
        // overscroll becomes 50, and with -60 px overscroll becomes 130.
        return moveDist - (scrollOveDist / SCROLL_OVER_TRANSFERS_REDUCTION);
    }


}
