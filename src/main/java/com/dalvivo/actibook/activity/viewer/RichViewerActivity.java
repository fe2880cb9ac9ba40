/*
 * Activity that shows book pages in a page view hosted inside a page-turner view, and drives page
 * turning from taps and drags. Shared viewer state lives in the inherited mState; overlay views
 * for links, movies and text highlights are rescaled or hidden as the page moves. showCurrentPage
 * rebuilds the page view with initRichPageView and then calls setPage. setPage loads the current
 * page bitmap into the view and the following page into the turner's background and back page.
 * initContentView must run before initRichPageView, because the turner is looked up in the
 * inflated layout; a configuration change re-inflates the layout through this same sequence.
 */
package com.dalvivo.actibook.activity.viewer;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.util.MatrixUtil;

public class RichViewerActivity extends BaseViewerActivity
{
	/**
	 * Created, and replaced on each call, by initRichPageView, which also makes it the inherited
	 * mCurrentPageView.
	 */
	RichPageView mRichPage;
	/**
	 * Set when a second finger lands on the visible menu bar; the matching ACTION_POINTER_UP only
	 * clears it, so the page view never gets a pointer-up for a pointer-down it was not given.
	 */
	private boolean mIsMenuTouch;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Any exception during setup is printed and recorded in mIsError instead of ending the
        // activity; the three calls run in this order.
        try {
	        // インテントを取得する。
	        Intent intent = this.getIntent();
	        
	        // ビューア画面の初期化
	        beginOnCreate(intent);

	        // 正縦・横置きで処理を分ける。
	        initContentView();
	        
	        // ビューア画面の初期化２
	        endOnCreate();
        }
        catch (Exception e) {
			e.printStackTrace();
			mIsError = true;
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // Repeats the onCreate sequence for a new intent, but without the try block, so exceptions
        // here propagate.
        super.onNewIntent(intent);
        
        // ビューア画面の初期化
        beginOnCreate(intent);
        
        // 正縦・横置きで処理を分ける。
        initContentView();
        
        // ビューア画面の初期化２
        endOnCreate();
    }
    
    @Override public void onStart(){super.onStart();}

    @Override public void onResume(){ super.onResume(); }

	@Override public void onPause() 
	{
		super.onPause();
		// In mode 2 the same handler ACTION_POINTER_UP uses is called, with a null event, before
		// the mode is reset to 0.
		if (mState.mMode == 2) {
			mRichPage.onActionPointerUp(null);
		}
		mState.mIsPageTurning = false;
		if (mRichPage != null && mRichPage.getPageTurner() != null) {
			mRichPage.getPageTurner().cancelPageTurn();
		}
		mState.mMode = 0;
	}

	@Override public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);

		// Between the base-class begin and end calls, pending detail and HD downloads are dropped,
		// any turn is cancelled and the orientation's layout is inflated again.
		beginOnConfigurationChanged();
		
		mState.mDetailPageBitmapDownloadManager.deleteTasks();
		mState.mHDPageBitmapDownloadManager.deleteTasks();
		
		mState.mMode = 0;
		mState.mIsPageTurning = false;
		if (mRichPage.getPageTurner() != null){
			mRichPage.getPageTurner().cancelPageTurn();
			mRichPage.getPageTurner().invalidate();
		}
	    this.initContentView();
		
	    endOnConfigurationChanged();
	    
	}    
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		mState.mIsPageTurning = false;
		if (mRichPage.getPageTurner() != null) {
			mRichPage.getPageTurner().cancelPageTurn();
			mState.mMode = 0;
		}
	}

	private void initRichPageView() {
		// An existing page view has its drawables, drawing cache and children released before it
		// is dropped and a collection is requested, so old bitmaps are not held while new ones
		// load.
		if (mRichPage != null) {  
		    mRichPage.getPageTurner().setBackground(null);
		    mRichPage.getPageTurner().setBackPage(null);
			mRichPage.getPageTurner().destroyDrawingCache();
			mRichPage.getPageTurner().removeAllViews();
			mRichPage.setImageDrawable(null);
			mRichPage = null;
			System.gc();
		} 
		mRichPage = new RichPageView(this);
		mRichPage.init(this, mState.mDisplayInfo, mState.getBookHi(), mState.getBookDivWi());
		mRichPage.setRichViewer(this);
		
		// 拡大率を求めてビューに設定
		float postScale =  super.getDefaultPostScale(mState.mPageSize);
		mRichPage.setDefaultScale(postScale);
		mCurrentPageView = mRichPage;
		
		
		//リソースIDからレイアウトを取得
        RelativeLayout relativeLayout = (RelativeLayout)findViewById( AppInfo.getIdIdentifier("layout_main") );
                
        //ページターナービューを取得してリッチページビューに設定
		mRichPage.setPageTurner( (PageTurner)relativeLayout.findViewById(AppInfo.getIdIdentifier("PageTurner")) );
		// Leftover children are removed here so that only the new page view is added at the end.
		mRichPage.getPageTurner().destroyDrawingCache();
		mRichPage.getPageTurner().removeAllViews();
		
		postScale = mRichPage.getDefaultSizePostScale();
		
		mRichPage.getPageTurner().setMarginWidth(mRichPage.getMarginWidth(postScale));
		mRichPage.getPageTurner().setMarginHeight(mRichPage.getMarginHeight(postScale));
		
		mRichPage.setScaleType(ImageView.ScaleType.MATRIX);
		
		//ページめくりの幅を設定
		mRichPage.getPageTurner().setTimeSteps((int)mState.mDisplayInfo.getWidthPixels()-mRichPage.getPageTurner().getMarginWidth()*2);

		// 動作モードを設定する
        if (mState.isPortrait()) {
        	mRichPage.getPageTurner().setTurnMode(0);
        }
        else if (mState.isLandscape()) {
        	if (mState.mIsSpread) {
        		mRichPage.getPageTurner().setTurnMode(1);
        	}
        	else {
        		mRichPage.getPageTurner().setTurnMode(2);
        	}
        }
        
        // とじ方向の設定
        if (mState.isToRight()) {
        	// 右とじのとき
        	setCorner(0);
        }
        else {
        	// 左とじのとき
        	setCorner(1);
        }
		
		//表示エリア設定
		mRichPage.getPageTurner().setPage(mRichPage);
		// The turner gets its page reference before the view is added as its child; the shadow
		// drawable is created afterwards.
		mRichPage.getPageTurner().addView(mRichPage);
		mRichPage.getPageTurner().createShadowDrawable();
		mRichPage.setMinimumWidth((int) mState.mDisplayInfo.getWidthPixels());
		mRichPage.setMinimumHeight((int) mState.mDisplayInfo.getHeightPixels());
	}
	
	private void initContentView() {
		// If the state is neither portrait nor landscape, no layout is set.
		if (mState.isPortrait()) {
			setContentView(AppInfo.getIdentifier("rich_page_portrait", "layout"));
		}
		else if (mState.isLandscape()) {
			setContentView(AppInfo.getIdentifier("rich_page_landscape", "layout"));
		}
	}
    
    @Override 
    protected void onDestroy()
    {
    	super.onDestroy();

        // Drops drawable references so that page bitmaps are not kept after destruction.
        if (mRichPage != null) {
			mRichPage.getPageTurner().setBackground(null);
			mRichPage.getPageTurner().setBackPage(null);
        	mRichPage.setImageDrawable(null);
        }
    }
    
    @Override 
    public void onStop()
    {
    	super.onStop(); 
		// Cancels any turn and redraws, so that no half-turned page remains when the activity
		// stops.
		mState.mIsPageTurning = false;
		if (mRichPage != null && mRichPage.getPageTurner() != null) {
			mRichPage.getPageTurner().cancelPageTurn();
			mRichPage.getPageTurner().invalidate();
		}
	}
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The event is consumed without reaching the page view while the detector handles it,
		// during auto-scroll to the page top, while the turner scrolls, or after a single tap at
		// minimum scale.
		boolean ret = true;
		// ジャスチャーの実施不実施処理
		if (gestureDetector.onTouchEvent(event) ||
				mState.mIsTurning /* PageTopへ自動スクロール中 */||
				mRichPage.getPageTurner().mIsScrolling /* ページめくり中は動かさない */||
				mState.mIsSingleTap == true && mState.isMinScale()) {// 動かさない
			return ret;
		}
		
		// タッチイベント開始
		int action = event.getAction();
		// The mask strips the pointer index, so pointer-down and pointer-up for any extra finger
		// match these cases.
		switch(action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mRichPage.onActionDown(event);
			break;
		case MotionEvent.ACTION_MOVE:
			mRichPage.onActionMove(event);
			// Moving and lifting rescale the link, movie and highlight overlays to follow the
			// page; lifting also reloads the current page's highlights first.
			mPageLinkAreasView.changePageLinkScale();
			mMovieAreasView.changePageMovieScale();
			mTextHighLightAreasView.changeTextHighLightScale();
			break;
		case MotionEvent.ACTION_UP:
			mRichPage.onActionUp(event);
			mPageLinkAreasView.changePageLinkScale();
			mMovieAreasView.changePageMovieScale();
			mTextHighLightAreasView.getTextHighLight(mState.getCurrentPageNo());
			mTextHighLightAreasView.changeTextHighLightScale();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			LinearLayout menu = (LinearLayout) findViewById(AppInfo.getIdIdentifier("MenuBar"));
			int menuHeight = menu.getHeight();
			// The second pointer counts as a menu touch when it is below the menu's top edge, e.g.
			// height 1920 with a 120 px menu means y > 1800.
			if (menu.getVisibility() == View.VISIBLE && event.getY(1) > mState.mDisplayInfo.getHeightPixels() - menuHeight) {
		        mIsMenuTouch = true;
			}
			else {
				mRichPage.onActionPointerDown(event);
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (mIsMenuTouch)  {
				mIsMenuTouch = false;
			}
			else {
				mRichPage.onActionPointerUp(event);
			}
			break;
		}
		
		return super.onTouchEvent(event);
	}
	
	// ダブルタップをRichPageViewに渡している
	public boolean onDoubleTap(MotionEvent e) {
		// Clearing the flag stops onTouchEvent from swallowing events as if they followed a single
		// tap.
		mState.mIsSingleTap = false; 
		return mRichPage.onDoubleTap(e);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e){
		return false;
	}

	@Override
	//前の画像に行くか、次の画像にいくか
	public boolean onSingleTapConfirmed(MotionEvent e) 
	{
		boolean ret = false;
		// Portrait turns on the outer quarters; landscape widens both areas, e.g. 1920 px gives
		// left x < 672 and right x > 1248.
		int leftTurnArea = (int) (mState.mDisplayInfo.getWidthPixels() * 0.25);
		if (mState.isLandscape()) {
			leftTurnArea = (int) (mState.mDisplayInfo.getWidthPixels() * 0.35);
		}
		int rightTurnArea = (int) (mState.mDisplayInfo.getWidthPixels() * 0.75);
		if (mState.isLandscape()) {
			rightTurnArea = (int) (mState.mDisplayInfo.getWidthPixels() * 0.65);
		}
		
		// 左右のページめくりエリアの設定、それ以外のエリアをタッチしたらメニューを開く・閉じる
		if (mState.isMinScale()) {
			if (e.getX() > rightTurnArea) {
				// 動かさない
				if (mRichPage.getPageTurner().mIsScrolling) return ret;

				// onScroll ignores drags while this flag is set.
				mState.mIsSingleTap = true;
				// 次ページ方向の可否判定及び処理
				if (!isTurnable(1)) return ret;
				
				
				if (mState.isToRight()) {
			    	mRichPage.getPageTurner().setCorner(0);
			    }
			    else {
			    	mRichPage.getPageTurner().setCorner(1);
			    }
				
				// With right binding a right-edge tap turns backward: unless already in back-page
				// state, the display index steps back and setPage reloads, so the turner shows the
				// earlier page; page 1 outside that state returns without turning.
				if (mState.isToRight()) {
					if (mState.getCurrentPageNo() == 1 && !mState.mBackPage) return ret;
		    		if (!mState.mBackPage) {
		    			mState.mBackPage = true;
		    			previousIndex();
		    			setPage(mState.getCurrentPageNo());
		    		}
		    	}

				// The turn starts at the tap's x and auto-scrolls in course 1; the overlays are
				// hidden while the page moves.
				mRichPage.getPageTurner().stepPageTurn((int)e.getX());
				mRichPage.getPageTurner().startAutoScroll(
						800, 
						1, 
						e
						);
				mPageLinkAreasView.hidePageLink();
				mMovieAreasView.hidePageMovie();
				mTextHighLightAreasView.hideTextHighLight();
			}
			else if(e.getX() < leftTurnArea) {
				// 動かさない
				if (!isTurnable(0) || mRichPage.getPageTurner().mIsScrolling) return ret;
				
				mState.mIsSingleTap = true;
				
				if (mState.isToRight()) {
					mRichPage.getPageTurner().setCorner(0);
				}
				else {
					mRichPage.getPageTurner().setCorner(1);
				}
				
				// Mirror of the right-edge case: with left binding a left tap turns backward, and
				// the bookmark is shown again after the reload.
				if (!mState.isToRight()) {
					if (mState.getCurrentPageNo() == 1 && !mState.mBackPage) return ret;
					if (!mState.mBackPage) {
						mState.mBackPage = true;
						previousIndex();
						setPage(mState.getCurrentPageNo());
						
						if (mState.isBookmarked()) {
							showBookmark(400);
						}
					}
		    	}
				
				mRichPage.getPageTurner().stepPageTurn((int)e.getX());
				mRichPage.getPageTurner().startAutoScroll(
						800, 
						0, 
						e
						);
				mPageLinkAreasView.hidePageLink();
				mMovieAreasView.hidePageMovie();
				mTextHighLightAreasView.hideTextHighLight();
			}
	        else {
	        	// A middle tap flips the menu flag, and displayOrHideMenuAndNavigation applies it.
	        	mState.mIsSingleTap = false;
				// メニューを開く・閉じる
				if (!mState.mIsVisibleMenu) {
					mState.mIsVisibleMenu = true;
				}
				else {
					mState.mIsVisibleMenu = false;
				}
				displayOrHideMenuAndNavigation();
			}
		}
		else if (e.getX() < rightTurnArea && e.getX() > leftTurnArea) {
			mState.mIsSingleTap = false;
			// メニューを開く・閉じる
			if (!mState.mIsVisibleMenu) {
				mState.mIsVisibleMenu = true;
			}
			else {
				mState.mIsVisibleMenu = false;
			}
			displayOrHideMenuAndNavigation();
		}

		// Reached on every path that does not exit early; early exits return false.
		mViewerMode = 0;
		
		return true;
	}
	

	@Override
	//画像の表示画面へ
	public void showCurrentPage() 
	{
		// The page view is rebuilt before setPage, which dereferences it and its turner.
		initRichPageView();
		setPage(mState.getCurrentPageNo());
		mMovieAreasView.displayMovie(mState.getCurrentPageNo());
		if (mState.isMinScale()) {
			mRichPage.moveDefaultSizePosition();
		}
	}
	
	//とじ方向を制御
	public void setCorner(int corner) 
	{
		mRichPage.getPageTurner().setCorner(corner);
	}

	
	@Override
	protected void cancelPageTurn() {
		mRichPage.getPageTurner().cancelPageTurn();
	}

	@Override
	protected void setTurnerBackPage(BitmapDrawable backPage) {
		mRichPage.getPageTurner().setBackPage(backPage);
	}

	@Override
	protected void setTurnerBackground(BitmapDrawable background) {
		mRichPage.getPageTurner().setBackground(background);
	}

	//現在のとじ方向を取得
	public int getCorner() 
	{
		return mRichPage.getPageTurner().getCorner(); 
	}



	

	// ページ番号、ページめくり方向
	@Override
	public void turnPage(int nextPageNo, int course)
	{
		// 親クラスにてPageIndexの管理をしているので、親クラスを呼ぶ
		super.turnPage(nextPageNo, course);
		
		// 動画を非表示にする
		mMovieAreasView.hidePageMovie();
		
		// The base class updates the page index; downloads for all three resolutions are then
		// cancelled, so bitmaps for the old page do not arrive after the switch.
		cleanPaintBitmap();
		
		// ダウンロードタスクを削除
		mState.mPageBitmapDownloadManager.deleteTasks();
		mState.mDetailPageBitmapDownloadManager.deleteTasks();
		mState.mHDPageBitmapDownloadManager.deleteTasks();
		
		// タイマーを作成する
		setTurnPageDelayTimer();
		
		// 画像を表示する
		if (mState.mZoomLevel == 0 && !mState.mIsNowPinchIn) {
			// Unzoomed, and while not pinching in, the view shows whatever drawable the turner
			// holds as its page background.
			mRichPage.setImageDrawable(null);
			mRichPage.setImageDrawable(mRichPage.getPageTurner().getPageBackground());
		}
		System.gc();
		
		// アニメーション
		if(course == 1) {
			// ドラッグ移動を退避
			if (!mState.isMinScale()) 
			{
				// When zoomed, the view is shifted before sliding in. In landscape single-page
				// mode the shift is the overflow of the scaled page width, e.g. 800 × 1 × 3 = 2400
				// against 1920 gives 480, otherwise 0. Other layouts shift by the full scaled
				// width and height.
				if (mState.isNoSpread() && mState.isLandscape()) {
					if(mState.mDisplayInfo.getWidthPixels() < (mState.getBookWf() * mState.mPageSize) * mState.getCurrentScale())
					{
						mRichPage.setTranslate(
								(mState.getBookWf() * mState.mPageSize) * mState.getCurrentScale() - mState.mDisplayInfo.getWidthPixels(), 
								0);
					}
					else{
						mRichPage.setTranslate(0, 0);
					}
				}else 
				{
					mRichPage.setTranslate(
							(mState.getBookWf() * mState.mPageSize) * mState.getCurrentScale(), 
							(mState.getBookHf() * mState.mPageSize) * mState.getCurrentScale()
							);
				}
			}
			// Course 1 uses push_left_in and course 0 uses push_right_in, with mirrored
			// translations; any other course value animates nothing.
			mRichPage.startAnimation(
					getStartAnimation(
							this, 
							AppInfo.getAnimIdentifier("push_left_in"), 
							nextPageNo)
					);
		}
		else if(course == 0){
			if (!mState.isMinScale()) 
			{
				if (mState.isNoSpread() && mState.isLandscape()) {

					if(mState.mDisplayInfo.getWidthPixels() < (mState.getBookWf() * mState.mPageSize) * mState.getCurrentScale())
					{
						mRichPage.setTranslate(-(
								(mState.getBookWf() * mState.mPageSize) * mState.getCurrentScale() - mState.mDisplayInfo.getWidthPixels()), 
								0);
					}
					else{
						mRichPage.setTranslate( 0, 0);
					}
				}else
				{
					mRichPage.setTranslate(
							-(mState.getBookWf() * mState.mPageSize) * mState.getCurrentScale(), 
							(mState.getBookHf() * mState.mPageSize) * mState.getCurrentScale()
							);
				}
			}
			mRichPage.startAnimation(
					getStartAnimation(
							this, 
							AppInfo.getAnimIdentifier("push_right_in"), 
							nextPageNo)
					);
		}

		// google analytics
		mTracker.trackPageView("/android_" + mState.mBookId + "_page" + nextPageNo);
	}
	
	
	
	//ページ切替時の表示・制御
	public void setPage(int pageNo)
	{
		// Resetting these flags makes detail, HD and common bitmaps load again for the new page;
		// the old drawables and download tasks are cleared first.
		mState.mHasGetDetailBitmap = false;
		mState.mHasGetHDBitmap = false;
		
		mState.mHasGetCommonBitmap = false;
		mState.mHasGetCommonLeftBitmap = false;
		mState.mHasGetCommonRightBitmap = false;
		
		Bitmap bit = null;
		
		mRichPage.getPageTurner().setBackground(null);
		mRichPage.getPageTurner().setBackPage(null);
		mRichPage.getPageTurner().destroyDrawingCache();
		mRichPage.setImageDrawable(null);
		System.gc();
		
		mState.mPageBitmapDownloadManager.deleteTasks();
		mState.mDetailPageBitmapDownloadManager.deleteTasks();
		mState.mHDPageBitmapDownloadManager.deleteTasks();
		
		mTextHighLightAreasView.getTextHighLight(pageNo);
		mPageLinkAreasView.getPageLink(pageNo);
		//表示する情報を配列に格納する
		if (!mState.mBackPage && !mState.isBookmarked()) {
			mMovieAreasView.showPageMovies(pageNo);
			mMovieAreasView.displayMovie(pageNo);
		}
		
		mTextHighLightAreasView.getTextHighLight(pageNo);
		
		if (mState.isBookmarked()) {
			showBookmark(400);
		}
		
		// In single-page layouts the back page is the current bitmap and the background is the
		// next page. On the last page the background repeats it and turning is disabled, e.g. 10
		// pages at page 10 gives 11 > 10.
		if (mState.isPortrait() || !mState.mIsSpread) {
			// ビットマップGET
			bit = getPageBitmapByPageNo(pageNo, 1);
			
			if ((pageNo + 1) > mState.mPageCount) {
		    	// ターナービットマップをセットする
		    	mRichPage.getPageTurner().setBackground(new BitmapDrawable(getOriginalPageBitmapByPageNo(mState.mPageCount, 2)));
				mRichPage.getPageTurner().setTurnable(false); 
			}
			else {
		    	// ターナービットマップをセットする
		    	mRichPage.getPageTurner().setBackground(new BitmapDrawable(getOriginalPageBitmapByPageNo(pageNo + 1, 2)));
				mRichPage.getPageTurner().setTurnable(true); 
			}
			mRichPage.getPageTurner().setBackPage(new BitmapDrawable(bit));
		}
		else { 
			// 見開きのときは、デフォルトのためのビットマップもマージ
			try {		
				// Spread bitmaps are built only in landscape, and the turner bitmaps only at
				// minimum scale. After an OutOfMemoryError, bit stays null and the view is
				// cleared.
				if (mState.isLandscape()) {
					bit = getSpreadPageBitmap(pageNo, 1);

					if (mState.isMinScale()) {
						setBackGround(mRichPage, pageNo);
						setBackPage(mRichPage, pageNo);
					}
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				if (e.getMessage() != null) {
				}
			}
		}
		mRichPage.setImageBitmap(bit); 
		mRichPage.invalidate();
		
		// スクロールの大きさをセットする
		float scale = getScaleByImageView(mRichPage);
    	float bookH = mState.getBookHf() * mState.mPageSize;
		float scrollableAreaHeight = mState.getScrollableAreaHeight(bookH, scale);
		mRichPage.getPageTurner().setScrollableAreaHeight(scrollableAreaHeight);
		
		// ナビゲーション・メニュー表示
		getNavigation();
		getMenu();
		//表示などをする
		AppConstants.ON_CONFIG_CHANGED  = "false";
		mPageLinkAreasView.changePageLinkScale();
		mMovieAreasView.changePageMovieScale();
		mTextHighLightAreasView.changeTextHighLightScale();
	}

	/**
	 * The back page is the right or left half of the next spread, page pageNo + 2, per binding,
	 * e.g. 4 gives 6; past the end the last page is used.
	 */
	private void setBackPage(RichPageView page, int pageNo)
	{
		if (mState.isToRight()){
			if((pageNo + 1) > mState.mPageCount){
		    	// ターナービットマップをセットする
				page.getPageTurner().setBackPage(new BitmapDrawable(getSpreadRightPageBitmap(mState.mPageCount, 16)));
			}
			else{
		    	// ターナービットマップをセットする
				page.getPageTurner().setBackPage(new BitmapDrawable(getSpreadRightPageBitmap(pageNo + 2, 16)));
			}
		}else {
			if((pageNo + 1) > mState.mPageCount){
		    	// ターナービットマップをセットする
				page.getPageTurner().setBackPage(new BitmapDrawable(getSpreadLeftPageBitmap(mState.mPageCount, 16)));
			}
			else{
		    	// ターナービットマップをセットする
				page.getPageTurner().setBackPage(new BitmapDrawable(getSpreadLeftPageBitmap(pageNo + 2, 16)));
			}
		}
	}
	
	/**
	 * Turning stops once the spread's far page, right for left binding and left for right binding,
	 * reaches the page count.
	 */
	private void setBackGround(RichPageView page, int pageNo)
	{
		if ((!mState.isToRight() && mState.getSpreadRightPageNo(pageNo) >= mState.mPageCount)
		|| (mState.isToRight() && mState.getSpreadLeftPageNo(pageNo) >= mState.mPageCount)) {
	    	// ターナービットマップをセットする  
			page.getPageTurner().setBackground(new BitmapDrawable(getSpreadBackgroundPageBitmap(mState.mPageCount, 2)));
			mRichPage.getPageTurner().setTurnable(false); 
		}
		else {
	    	// ターナービットマップをセットする
			page.getPageTurner().setBackground(new BitmapDrawable(getSpreadBackgroundPageBitmap(pageNo + 2, 2)));
			mRichPage.getPageTurner().setTurnable(true);
		}
	}
	

	//画像削除
	void cleanPageBitmap()
	{
		// Clears only the turner's drawables; the page view keeps its image.
		mRichPage.getPageTurner().setBackground(null);
		mRichPage.getPageTurner().setBackPage(null);
	}
	
	protected void cleanImage()
	{
        // Both null checks let this run before the page view or its turner exists.
        if (mRichPage != null) {
        	if (mRichPage.getPageTurner() != null) {
			    mRichPage.getPageTurner().setBackground(null);
			    mRichPage.getPageTurner().setBackPage(null);
				mRichPage.getPageTurner().destroyDrawingCache();
        	}
        	mRichPage.setImageDrawable(null);
        }
	}
	
	public void previousIndex()
	{
		// Spread landscape steps back two pages, otherwise one, clamped at 0; e.g. index 1 in a
		// spread gives -1, which becomes 0.
		if (mState.isLandscape() && mState.mIsSpread){
			mState.mDisplayId = mState.mDisplayId-2;
		}
		else{
			mState.mDisplayId--;
		}
		if (mState.mDisplayId < 0) mState.mDisplayId = 0;
	}

	/**
	 * Turns run only at minimum scale in mode 1. The in-page horizontal check on e2 counts only in
	 * landscape single-page mode when no page turn is already running; spread, portrait or an
	 * active turn bypass it.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		// デフォルトの大きさで、ドラッグモードのときにページめくりを行う
		if( mState.isMinScale() &&
				mState.mMode == 1 &&	
				(!(e2.getX() < MatrixUtil.getTransX(mState.getCurrentView().mMatrix) ||
						e2.getX() > MatrixUtil.getTransX(mState.getCurrentView().mMatrix) + (mState.getBookWf() * mState.getCurrentScale() * mState.mPageSize)) ||
				mState.mIsSpread ||
				!mState.isLandscape() ||
				mState.mIsTurningPage))
		{	
			// The start point is kept because getX decides its offsets from which half of the view
			// the drag began in.
			mStart.set(e1.getX(), e1.getY());
			int course;
			
			// めくり方向を判定する
			if(e2.getX() > e1.getX()) {
				course = 0;
				// 次ページ方向の可否判定及び処理
				if (!isTurnable(course)) return false;
			}
			else {
				course = 1;
				// 次ページ方向の可否判定及び処理
				if (!isTurnable(course)) return false;
			}
			
			if(!mRichPage.getPageTurner().mIsScrolling && !mState.mIsSingleTap) {

				// ポートレートのときのページめくりエリアを設定
				if (!mState.isLandscape()) {
					// In portrait, a drag starting in the middle third of the height less the
					// margin sets the mid-move action, e.g. 1920 and 120 give 600 to 1200.
					if (e1.getY() > getTopTurnArea() && e1.getY() < getBottomTurnArea()) {
						mRichPage.getPageTurner().setMidMoveAction(true);
					}
					else {
						mRichPage.getPageTurner().setMidMoveAction(false);
					}
				}
				if (mState.isToRight()) {
					mRichPage.getPageTurner().setCorner(0);
				}else {
					mRichPage.getPageTurner().setCorner(1);
				}
				
				// getX sets mIsTurnNextPage during a forward drag on a middle page, so this
				// backward switch into back-page state happens only before such a drag.
				if(!mRichPage.getPageTurner().mIsTurnNextPage) {
					if (((mState.isToRight()  && course == 1) ||
							(!mState.isToRight() && course == 0))) { 
						// special case
						if (mState.getCurrentPageNo() == 1 && !mState.mBackPage) {
							mRichPage.getPageTurner().mIsTurnNextPage = false;
							return false;
						}
						
						if (!mState.mBackPage) {
							mState.mBackPage = true;
							previousIndex();
							setPage(mState.getCurrentPageNo());
							mRichPage.getPageTurner().stepPageTurn(getX(e2));
						}
					}
				}
				
				// Landscape single-page mode caps the turn at the width less one margin, less 2;
				// other layouts cap at the width less both margins, less 2, e.g. 1080 with 60
				// gives 958.
				if (mState.isNoSpread() && mState.isLandscape()) {
					// 見開きでない、かつ横画面のときは特殊
					if (getX(e2) <= (int) mState.mDisplayInfo.getWidthPixels() - mRichPage.getPageTurner().getMarginWidth()) {
						// ページめくりの座標を動かす
						mRichPage.getPageTurner().stepPageTurn(getX(e2));
						mPageLinkAreasView.hidePageLink();
						mMovieAreasView.hidePageMovie();
						mTextHighLightAreasView.hideTextHighLight();
					}
					else {
						mRichPage.getPageTurner().stepPageTurn((int) mState.mDisplayInfo.getWidthPixels() - mRichPage.getPageTurner().getMarginWidth() -2);
						mPageLinkAreasView.hidePageLink();
						mMovieAreasView.hidePageMovie();
						mTextHighLightAreasView.hideTextHighLight();
					}
				}
				else { 
					if (getX(e2) <= (int) mState.mDisplayInfo.getWidthPixels() - mRichPage.getPageTurner().getMarginWidth()*2 -2) {
						// ページめくりの座標を動かす
						mRichPage.getPageTurner().stepPageTurn(getX(e2));
						mPageLinkAreasView.hidePageLink();
						mMovieAreasView.hidePageMovie();
						mTextHighLightAreasView.hideTextHighLight();
					}
					else if (mRichPage.getPageTurner().getTimeSteps() != (int) mState.mDisplayInfo.getWidthPixels() - mRichPage.getPageTurner().getMarginWidth()*2 -2) {
						mRichPage.getPageTurner().stepPageTurn((int)mState.mDisplayInfo.getWidthPixels()-mRichPage.getPageTurner().getMarginWidth()*2 -2);
						mPageLinkAreasView.hidePageLink();
						mMovieAreasView.hidePageMovie();
						mTextHighLightAreasView.hideTextHighLight();
					}
				}
			}
		}
		
		// Returning false keeps the detector from consuming the event, so onTouchEvent still
		// forwards it to the page view.
		return false;
	}
	
	// ポートレートモードの上げエリア
	private int getTopTurnArea() {
		// Top third of the height less the vertical margin.
		return (int) ((mState.mDisplayInfo.getHeightPixels() - mRichPage.getPageTurner().getMarginHeight()) / 3f);
	}

	// ポートレートモードの下げエリア
	private int getBottomTurnArea() {
		// Two thirds of the height less the vertical margin.
		return (int) ((mState.mDisplayInfo.getHeightPixels() - mRichPage.getPageTurner().getMarginHeight()) * 2f / 3f);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}
	
	/**
	 * Maps the finger's x into turner coordinates. On pages other than the first and last, outside
	 * back-page state, it marks a forward turn.
	 */
	public int getX(MotionEvent e) {
		int x = (int)e.getX();
		
		int right = mRichPage.getRight();
		
		if (mState.getCurrentPageNo() != 1 && mState.getCurrentPageNo() != mState.mPageCount && !mState.mBackPage) {
			mRichPage.getPageTurner().mIsTurnNextPage = true;
		}
		
		// スクロールの位置を補正する
		if (!mState.isToRight()) {
			if (mState.isNoSpread() && mState.isLandscape()) {
				if (mStart.x > right / 2 && mState.mBackPage) {
					x -= (mState.getBookWf() * mState.mPageSize) * mState.getCurrentScale() / 2;
				}
				if (mStart.x < right / 2 && !mState.mBackPage) {
					x += (mState.getBookWf() * mState.mPageSize) * mState.getCurrentScale() / 2;
				}
				x = (int) mState.mDisplayInfo.getWidthPixels() - x;
			}
			else {
				if (mStart.x > right / 2 && mState.mBackPage) {
					x -= right / 2;
				}
				if (mStart.x < right / 2 && !mState.mBackPage) {
					x += right / 2;
				}
				x = (int) mState.mDisplayInfo.getWidthPixels() - mRichPage.getPageTurner().getMarginWidth()*2 - (x - mRichPage.getPageTurner().getMarginWidth()*2);
			}
		}
		else {
			// Right binding only offsets x, by half the scaled page width in landscape single-page
			// mode and by half the view width otherwise.
			if (mState.isNoSpread() && mState.isLandscape()) {
				if (mStart.x < right / 2 && mState.mBackPage) {
					x += (mState.getBookWf() * mState.mPageSize) * mState.getCurrentScale() / 2;
				}
				else if (mStart.x > right / 2 && !mState.mBackPage) {
					x -= (mState.getBookWf() * mState.mPageSize) * mState.getCurrentScale() / 2;
				}
			}
			else {
				if (mStart.x < right / 2 && mState.mBackPage) {
					x += right / 2;
				}
				else if (mStart.x > right / 2 && !mState.mBackPage) {
					x -= right / 2;
				}
			}
		}
		
		return x;
	}
	
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

}
