package com.dalvivo.actibook.activity.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.util.MatrixUtil;

public class RichViewerActivity extends BaseViewerActivity
{
	RichPageView mRichPage;
	private boolean mIsMenuTouch;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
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
			// Instead of crashing, a failed setup is recorded in mIsError.
			mIsError = true;
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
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
		// A pinch in progress (mode 2) is ended before the mode is reset, so the page is not left
		// mid-zoom.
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

		beginOnConfigurationChanged();
		
		// Pending detail and HD downloads are cancelled because their tiles were placed for the
		// old layout.
		mState.mDetailPageBitmapDownloadManager.deleteTasks();
		mState.mHDPageBitmapDownloadManager.deleteTasks();
		
		mState.mMode = 0;
		mState.mIsPageTurning = false;
		if (mRichPage.getPageTurner() != null){
			mRichPage.getPageTurner().cancelPageTurn();
			mRichPage.getPageTurner().invalidate();
		}
	    // Reloads the portrait or landscape layout. Neither layout is set if the state reports
	    // neither orientation.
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
		// The old view's bitmaps and child views are released before a new view replaces it.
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
		// The page turner comes from the freshly inflated layout. Its cache and children are
		// cleared before the new page is added.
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
        	// Portrait uses turn mode 0, landscape spreads use 1, and single landscape pages use
        	// 2.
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
		mRichPage.getPageTurner().addView(mRichPage);
		mRichPage.getPageTurner().createShadowDrawable();
		// The page view is at least the size of the display, even when the scaled page is smaller.
		mRichPage.setMinimumWidth((int) mState.mDisplayInfo.getWidthPixels());
		mRichPage.setMinimumHeight((int) mState.mDisplayInfo.getHeightPixels());
	}
	
	private void initContentView() {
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
		mState.mIsPageTurning = false;
		if (mRichPage != null && mRichPage.getPageTurner() != null) {
			mRichPage.getPageTurner().cancelPageTurn();
			mRichPage.getPageTurner().invalidate();
		}
	}
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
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
		switch(action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mRichPage.onActionDown(event);
			break;
		case MotionEvent.ACTION_MOVE:
			mRichPage.onActionMove(event);
			mPageLinkAreasView.changePageLinkScale();
			mMovieAreasView.changePageMovieScale();
			mTextHighLightAreasView.changeTextHighLightScale();
			break;
		// On release the highlights for the current page are fetched again before they are
		// rescaled.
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
			// A second finger landing on the visible menu bar is not treated as a pinch. For
			// example, with a 1920 px display and a 150 px menu, any y above 1770 counts. The flag
			// makes the matching pointer-up skip the page too.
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
		// Tap zones are measured from the display width. On a 1000 px screen, portrait turns below
		// 250 or above 750, and landscape turns below 350 or above 650.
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

				mState.mIsSingleTap = true;
				// 次ページ方向の可否判定及び処理
				if (!isTurnable(1)) return ret;
				
				
				if (mState.isToRight()) {
			    	mRichPage.getPageTurner().setCorner(0);
			    }
			    else {
			    	mRichPage.getPageTurner().setCorner(1);
			    }
				
				if (mState.isToRight()) {
					// For right-bound books a right-edge tap steps back: it moves the index back
					// and reloads that page so the turner starts from it. On page 1 with no back
					// page there is nowhere to go, so nothing happens.
					if (mState.getCurrentPageNo() == 1 && !mState.mBackPage) return ret;
		    		if (!mState.mBackPage) {
		    			mState.mBackPage = true;
		    			previousIndex();
		    			setPage(mState.getCurrentPageNo());
		    		}
		    	}

				// The turn starts at the tap x and then runs by itself. Direction 1 matches the
				// right edge, and the left-edge branch passes 0.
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
				
				if (!mState.isToRight()) {
					// The mirror case of the right-edge tap, for left-bound books.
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

		// Every tap that gets this far returns true. The early returns above return false.
		mViewerMode = 0;
		
		return true;
	}
	

	@Override
	//画像の表示画面へ
	public void showCurrentPage() 
	{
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

	
	//現在のとじ方向を取得
	public int getCorner() 
	{
		return mRichPage.getPageTurner().getCorner(); 
	}


	//画像ダウンロードの制御
	@Override
	public void bitmapDownloaded(Bitmap bit, int pageNo, int viewType)
	{
		// 停止中なら画像を破棄して帰る
		if (ViewerState.mIsStopped){
			if (bit != null) {
				bit.recycle();
			}
			if (viewType != 32) {
				return;
			}
		}
		
		
		// Only viewType 32 may arrive without a bitmap. Every other type needs pixels to show.
		if (bit == null && viewType != 32) 
			return;
		
		// 動作モードと現在の表示をチェックして、最新の画像なら取得する
		if (viewType == 1) {
			//  ページ番号チェック
			if (pageNo != mState.getCurrentPageNo()) {
				bit.recycle();
				return;
			}
			
			// viewType 1 is a single page, so it is dropped while a landscape spread is shown.
			if (!mState.isPortrait() && !mState.isNoSpread()) {
				bit.recycle();
				return;
			}
			
			Bitmap _bit = mState.changeBitmapSize(bit, mState.getBookWi() * mState.mPageSize, mState.getBookHi() * mState.mPageSize);
			
			// デフォルト表示用のビットマップ
			mRichPage.setImageDrawable(null);
			mRichPage.setImageBitmap(_bit);
			
			// ページターナー用
			mRichPage.getPageTurner().setBackPage(new BitmapDrawable(_bit));
			
			mRichPage.invalidate();
		}
		else if (viewType == 2) {
			//  ページ番号チェック
			if (pageNo != mState.getCurrentPageNo() + 1) {
				bit.recycle();
				return;
			}
			
			if (!mState.isPortrait() && !mState.isNoSpread()) {
				bit.recycle();
				return;
			}
			
			Bitmap _bit = mState.changeBitmapSize(bit, mState.getBookWi() * mState.mPageSize, mState.getBookHi() * mState.mPageSize);
			
			mRichPage.getPageTurner().setBackground(new BitmapDrawable(_bit));
			
			mRichPage.invalidate();
			// viewType 2 only feeds the page turner's background. It returns before the
			// common-bitmap bookkeeping and the link, movie and highlight display below.
			return;
		}
		else if (viewType == 8) {
			//  ページ番号チェック
			if (pageNo != mState.getSpreadLeftPageNo(mState.getCurrentPageNo())) {
				bit.recycle();
				return;
			}
			
			// ビットマップリサイズ 
			Bitmap _bit = mState.changeBitmapSize(bit, mState.getBookWi() * mState.mPageSize, mState.getBookHi() * mState.mPageSize);
			// ビットマップデータを合成

			if (mRichPage.getDrawable() != null) {
				Bitmap currentBit = ((BitmapDrawable)mRichPage.getDrawable()).getBitmap();
				mRichPage.setImageDrawable(null);
				// The left page is drawn at x 0 into the bitmap already shown, so the two halves
				// of a spread can arrive in either order.
				Canvas offCanvas = new Canvas(currentBit);
				if (_bit != null) {
					offCanvas.drawBitmap(_bit, 0, 0, null);
					mRichPage.setImageBitmap(currentBit);
					_bit.recycle();
				}
			}
			else {
				mRichPage.setImageBitmap(_bit);
			}
			
			mRichPage.invalidate();
		}
		else if (viewType == 16) {
			//  ページ番号チェック
			if (pageNo != mState.getSpreadRightPageNo(mState.getCurrentPageNo())) {
				bit.recycle();
				return;
			}
			
			Bitmap _bit = mState.changeBitmapSize(bit, mState.getBookWi() * mState.mPageSize, mState.getBookHi() * mState.mPageSize);
			// ビットマップデータを合成
			
			if (mRichPage.getDrawable() != null) {
				Bitmap currentBit = ((BitmapDrawable)mRichPage.getDrawable()).getBitmap();
				mRichPage.setImageDrawable(null);
				Canvas offCanvas = new Canvas(currentBit);
				if (_bit != null) {
					// The right page goes to x = bookWi × mPageSize. For example, with bookWi 500
					// and mPageSize 1 it starts at x 500.
					offCanvas.drawBitmap(_bit, mState.getBookWi() * mState.mPageSize, 0, null);
					mRichPage.setImageBitmap(currentBit);
					_bit.recycle();
				}
			}
			else {
				mRichPage.setImageBitmap(_bit);
			}
	        
	        mRichPage.invalidate();
		}
		else if (viewType == 32) {
			if (bit != null) {
				bit.recycle();
			}
			
			if (mState.needHDBitmap()) {
				if (!mState.mHasGetHDBitmap) {
					this.getHDBitmap(pageNo);
				}
			}
			else {
				if (!mState.mHasGetDetailBitmap) {
					this.getDetailBitmap(pageNo);
				}
			}
			return;
		}
		// コモンビットマップの場合
		mState.setCommonBitmapDownloadStatus(pageNo, viewType);
		
		if (mState.isCommonBitmapDownloaded(pageNo, viewType)) {
			if (mState.needHDBitmap()) {
				if (!mState.mHasGetHDBitmap) {
					this.getHDBitmap(pageNo);
				}
			}
			else {
				if (!mState.mHasGetDetailBitmap) {
					this.getDetailBitmap(pageNo);
				}
			}
		}
		
		// ページリンクを表示する
		mPageLinkAreasView.displayPageLink(pageNo);
		// 動画を表示する
		mMovieAreasView.displayMovie(pageNo);
		 //文字列ハイライトを表示する 
		 mTextHighLightAreasView.displayTextHighLight(pageNo);
	}

	
	//詳細ビットマップの処理・表示
	@Override
	public void detailBitmapDownloaded(Bitmap detailPageBit, int pageNo, int position, int viewType) 
	{
		if (detailPageBit == null) {
			return;
		}
		
		if (!super.isDetailPageBitmapUpdatable(detailPageBit)) {
			detailPageBit.recycle();
			return;
		}
		
		float imageSizeRate = 1f; 
		if (mState.isHasHDBook()) {
			//カレントの倍率とHDbookの倍率の割合を出す
			imageSizeRate = (mState.getBookWf() * mState.mPageSize) / (mState.mBook.getW() * 3.0F);
		}

		if (viewType == 1) {
			if (pageNo != mState.getCurrentPageNo() || (mState.isLandscape() && mState.mIsSpread)) {
				detailPageBit.recycle();
				return;
			}

			if (mRichPage.getDrawable() == null) {
				detailPageBit.recycle();
				return;
			}
			
			Bitmap _bit = ((BitmapDrawable)mRichPage.getDrawable()).getBitmap();
			if (_bit == null) {
				detailPageBit.recycle();
				return;
			}
			
			//div分割での位置が入っている。
			int baseW = mState.getBookDivWi();
			int baseH = mState.getBookDivHi();
			
			int imageW = detailPageBit.getWidth();
			int imageH = detailPageBit.getHeight();
			
			Rect srcRect = new Rect(0,0,imageW,imageH);
			
			// Canvas can only draw into a mutable bitmap, so an immutable one is first copied as
			// RGB_565. The copy, not the original, is what gets shown afterwards.
			if (!_bit.isMutable()) {
				_bit = ((BitmapDrawable)mRichPage.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true);
			}
			   
			// キャンパスを取得
			Canvas canvas = new Canvas(_bit);
			
			//位置情報って1ベースだから0ベースに変換するための処理
			int stX = ((position-1)/mState.mSDDivPerPageArray[1]) * baseW;
			int stY = ((position-1)%mState.mSDDivPerPageArray[1]) * baseH;
			
			int enX = imageW+stX;
			int enY = imageH+stY;
			
			Rect dstRect = new Rect((int)(stX*imageSizeRate),(int)(stY*imageSizeRate),(int)(enX*imageSizeRate),(int)(enY*imageSizeRate));
			
			canvas.drawBitmap(detailPageBit, srcRect, dstRect, null);

			if (mCurrentPenBitmap != null) {
				float penSizeRate = 1f;
				if (mState.isHasHDBook()) {
					// The pen layer is sampled in its own pixel size, so destination coordinates
					// are divided by how much wider the page is than the pen bitmap. For example,
					// a 600 px page over a 300 px pen bitmap gives a rate of 2, so a tile drawn at
					// x 100 reads pen pixels from x 50.
					penSizeRate = (mState.getBookWf() * mState.mPageSize) / mCurrentPenBitmap.getWidth();
				}
				else {
					penSizeRate = (mState.mBook.getW() * 3.0F) / mCurrentPenBitmap.getWidth();
				}
				
				int penStX = (int) ((stX*imageSizeRate) / penSizeRate);
				int penStY = (int) ((stY*imageSizeRate) / penSizeRate);
				int penEndX = (int)((enX*imageSizeRate) / penSizeRate);
				int PendEndY = (int)((enY*imageSizeRate) / penSizeRate);
				Rect penSrcRect = new Rect(penStX,penStY,penEndX,PendEndY);
				canvas.drawBitmap(mCurrentPenBitmap, penSrcRect, dstRect, null);
			}
			
			detailPageBit.recycle();
			
			// 画像を表示  
			mRichPage.setImageDrawable(null);
			mRichPage.setImageBitmap(_bit);
			
			mRichPage.invalidate();
		}
		else if (viewType == 8) {
			if (pageNo != mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
				detailPageBit.recycle();
				return;
			}
			//すでに表示されているBitmapにさらに書き足しするので
			//その前にあるかどうかチェックする
			if(pageNo > mState.mPageCount){
				detailPageBit.recycle();
				return;
			}
			if (mRichPage.getDrawable() == null) {
				detailPageBit.recycle();
				return;
			}
			
			Bitmap _bit = ((BitmapDrawable)mRichPage.getDrawable()).getBitmap();
			if (_bit == null) {
				detailPageBit.recycle();
				return;
			}
			
			mRichPage.setImageDrawable(null);
			if (!_bit.isMutable()) {
				_bit = _bit.copy(Bitmap.Config.RGB_565, true);
			}
			   
			// キャンパスを取得
			Canvas canvas = new Canvas(_bit);
	        
	        // 各パラメータを取得する
	        int bookW = mState.getBookDivWi();
	        int bookH = mState.getBookDivHi();
			
			// 合成する対象の画像のサイズを取得する
	        int imageW = detailPageBit.getWidth();
	        int imageH = detailPageBit.getHeight();
	        
	        // 合成する画像を取得する
	        Rect srcRect = new Rect(0,0,imageW,imageH);
			
	        // 書き込む位置を取得する
	        int stX=((position-1)/mState.mSDDivPerPageArray[1]) * bookW;
	        int stY=((position-1)%mState.mSDDivPerPageArray[1]) * bookH;
	        
	        int enX = imageW+stX;
			int enY = imageH+stY;
			
			// 書き込む位置のRectを取得する
			Rect dstRect = new Rect((int)(stX*imageSizeRate),(int)(stY*imageSizeRate),(int)(enX*imageSizeRate),(int)(enY*imageSizeRate));
			
			// キャンパスに書き込む
			canvas.drawBitmap(detailPageBit, srcRect, dstRect, null);

			if (mLeftPenBitmap != null) {
				float penSizeRate = 1f;
				if (mState.isHasHDBook()) {
					penSizeRate = (mState.getBookWf() * mState.mPageSize) / mLeftPenBitmap.getWidth();
				}
				else {
					penSizeRate = (mState.mBook.getW() * 3.0F) / mLeftPenBitmap.getWidth();
				}
				
				int penStX = (int) ((stX*imageSizeRate) / penSizeRate);
				int penStY = (int) ((stY*imageSizeRate) / penSizeRate);
				int penEndX = (int)((enX*imageSizeRate) / penSizeRate);
				int PendEndY = (int)((enY*imageSizeRate) / penSizeRate);
				Rect penSrcRect = new Rect(penStX,penStY,penEndX,PendEndY);
				canvas.drawBitmap(mLeftPenBitmap, penSrcRect, dstRect, null);
			}

			detailPageBit.recycle();

	        // 画像を更新する
			mRichPage.setImageDrawable(null);
			mRichPage.setImageBitmap(_bit);

			mRichPage.invalidate();
		}
		else if (viewType == 16) {
			if (pageNo != mState.getSpreadRightPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
				detailPageBit.recycle();
				return;
			}
			//すでに表示されているBitmapにさらに書き足しするので
			//その前にあるかどうかチェックする
			if(mState.getSpreadRightPageNo(mState.getCurrentPageNo())==0){
				detailPageBit.recycle();
				return;
			}
			
			if (mRichPage.getDrawable() == null) {
				detailPageBit.recycle();
				return;
			}
			
			Bitmap _bit = ((BitmapDrawable)mRichPage.getDrawable()).getBitmap();
			if(_bit==null){
				detailPageBit.recycle();
				return;
			}
			
			mRichPage.setImageDrawable(null);
			
			// 各パラメータを取得する
	        int bookW = mState.getBookDivWi();
	        int bookH = mState.getBookDivHi();
			
			// 合成する対象の画像のサイズを取得する
	        int imageW = detailPageBit.getWidth();
	        int imageH = detailPageBit.getHeight();
	        
	        // 合成する画像を取得する
	        Rect pageSrcRect = new Rect(0, 0, imageW, imageH);
			
	        if (!_bit.isMutable()) {
				_bit = _bit.copy(Bitmap.Config.RGB_565, true);
			}
	        
	        // キャンパスを取得
			Canvas canvas = new Canvas(_bit);
			
			// In a spread the right page fills the right half of the composed bitmap, so tiles are
			// shifted by half its width. For example, a 1200 px spread places right-page tile x 0
			// at 600.
			int dstMarginLeft = _bit.getWidth()/2;
			
			// 書き込み位置とRectを作成する
	        int stY = ((position-1)%mState.mSDDivPerPageArray[1]) * bookH;
	        int enY = imageH+stY;

	        int srcStX = ((position-1)/mState.mSDDivPerPageArray[1]) * bookW;
	        int dstStX = dstMarginLeft + (int)(srcStX * imageSizeRate);
	        int dstEnX = dstStX + (int)(imageW*imageSizeRate);
			
			// 書き込む位置のRectを取得する
			Rect dstRect = new Rect(dstStX, (int)(stY*imageSizeRate), dstEnX, (int)(enY*imageSizeRate));
			
			// キャンパスに書き込む
			canvas.drawBitmap(detailPageBit, pageSrcRect, dstRect, null);

			if (mRightPenBitmap != null) {
				float penSizeRate = 1f;
				if (mState.isHasHDBook()) {
					penSizeRate = (mState.getBookWf() * mState.mPageSize) / mRightPenBitmap.getWidth();
				}
				else {
					penSizeRate = (mState.mBook.getW() * 3.0F) / mRightPenBitmap.getWidth();
				}
				
				// The half-width margin is subtracted again so the pen source rect is relative to
				// the right page alone. The pen bitmap covers only one page.
				int penStX = (int) ((dstStX - dstMarginLeft) / penSizeRate);
				int penStY = (int) ((stY*imageSizeRate) / penSizeRate);
				int penEndX = (int)((dstEnX - dstMarginLeft) / penSizeRate);
				int PendEndY = (int)((enY*imageSizeRate) / penSizeRate);
				Rect penSrcRect = new Rect(penStX,penStY,penEndX,PendEndY);
				canvas.drawBitmap(mRightPenBitmap, penSrcRect, dstRect, null);
			}
			
			detailPageBit.recycle();
	        
			// 画像を表示
			mRichPage.setImageDrawable(null);
			mRichPage.setImageBitmap(_bit);
			
			mRichPage.invalidate();
		}
	}
	
	@Override
	public void hdBitmapDownloaded(Bitmap hdPageBit, int pageNo,
			int position, int viewType) {
		if (hdPageBit == null) {
			return;
		}

		if (!super.isHDPageBitmapUpdatable(hdPageBit)) {
			hdPageBit.recycle();
			return;
		}
		
		// HD tiles are always placed at half their grid offsets and sizes. For example, a tile at
		// (1000, 500) sized 400×400 covers (500, 250)–(700, 450) on the page bitmap.
		float imageSizeRate = 0.5f;  
		
		if (viewType == 1) {
			if (pageNo != mState.getCurrentPageNo() || (mState.isLandscape() && mState.mIsSpread)) {
				hdPageBit.recycle();
				return;
			}

			if (mRichPage.getDrawable() == null) {
				hdPageBit.recycle();
				return;
			}
			
			Bitmap _bit = ((BitmapDrawable)mRichPage.getDrawable()).getBitmap();
			if (_bit == null) {
				hdPageBit.recycle();
				return;
			}
			
			//div分割での位置が入っている。
			float baseW = Float.parseFloat(mState.mHDBook.getDivW());
			float baseH = Float.parseFloat(mState.mHDBook.getDivH());
			
			int imageW = hdPageBit.getWidth();
			int imageH = hdPageBit.getHeight();
			
			Rect srcRect = new Rect(0,0,imageW,imageH);
			
			if (!_bit.isMutable()) {
				_bit = ((BitmapDrawable)mRichPage.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true);
			}
			   
			// キャンパスを取得
			Canvas canvas = new Canvas(_bit);
			
			//位置情報って1ベースだから0ベースに変換するための処理
			float stX = ((position-1)/mState.mHDDivPerPageArray[1]) * baseW;
			float stY = ((position-1)%mState.mHDDivPerPageArray[1]) * baseH;
			
			float enX = imageW+stX;
			float enY = imageH+stY;
			
			Rect dstRect = new Rect((int)(stX*imageSizeRate),(int)(stY*imageSizeRate),(int)(enX*imageSizeRate),(int)(enY*imageSizeRate));
			
			canvas.drawBitmap(hdPageBit, srcRect, dstRect, null);

			if (mCurrentPenBitmap != null) {
				float penSizeRate = 1f;
				// With HD tiles the pen rate always uses the drawn page width, whether or not an
				// HD book is present.
				penSizeRate = (mState.getBookWf() * mState.mPageSize) / mCurrentPenBitmap.getWidth();
				
				int penStX = (int) ((stX*imageSizeRate) / penSizeRate);
				int penStY = (int) ((stY*imageSizeRate) / penSizeRate);
				int penEndX = (int)((enX*imageSizeRate) / penSizeRate);
				int PendEndY = (int)((enY*imageSizeRate) / penSizeRate);
				Rect penSrcRect = new Rect(penStX,penStY,penEndX,PendEndY);
				canvas.drawBitmap(mCurrentPenBitmap, penSrcRect, dstRect, null);
			}
			
			hdPageBit.recycle();
	        
			// 画像を表示  
			mRichPage.setImageDrawable(null);
			mRichPage.setImageBitmap(_bit);
			mRichPage.invalidate();
		}
		else if (viewType == 8) {
			if (pageNo != mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
				hdPageBit.recycle();
				return;
			}
			//すでに表示されているBitmapにさらに書き足しするので
			//その前にあるかどうかチェックする
			if(pageNo > mState.mPageCount){
				hdPageBit.recycle();
				return;
			}
			if (mRichPage.getDrawable() == null) {
				hdPageBit.recycle();
				return;
			}
			
			Bitmap _bit = ((BitmapDrawable)mRichPage.getDrawable()).getBitmap();
			if (_bit == null) {
				hdPageBit.recycle();
				return;
			}
			
			mRichPage.setImageDrawable(null);
			if (!_bit.isMutable()) {
				_bit = _bit.copy(Bitmap.Config.RGB_565, true);
			}
			   
			// キャンパスを取得
			Canvas canvas = new Canvas(_bit);
	        
	        // 各パラメータを取得する
	        float bookW = Float.parseFloat(mState.mHDBook.getDivW());
	        float bookH = Float.parseFloat(mState.mHDBook.getDivH());
			
			// 合成する対象の画像のサイズを取得する
	        int imageW = hdPageBit.getWidth();
	        int imageH = hdPageBit.getHeight();
	        
	        // 合成する画像を取得する
	        Rect srcRect = new Rect(0,0,imageW,imageH);
			
	        // 書き込む位置を取得する
	        float stX=((position-1)/mState.mHDDivPerPageArray[1]) * bookW;
	        float stY=((position-1)%mState.mHDDivPerPageArray[1]) * bookH;
	        
	        float enX = imageW+stX;
			float enY = imageH+stY;
			
			// 書き込む位置のRectを取得する
			Rect dstRect = new Rect((int)(stX*imageSizeRate),(int)(stY*imageSizeRate),(int)(enX*imageSizeRate),(int)(enY*imageSizeRate));
			
			// キャンパスに書き込む
			canvas.drawBitmap(hdPageBit, srcRect, dstRect, null);

			if (mLeftPenBitmap != null) {
				float penSizeRate = 1f;
				penSizeRate = (mState.getBookWf() * mState.mPageSize) / mLeftPenBitmap.getWidth();
				
				int penStX = (int) ((stX*imageSizeRate) / penSizeRate);
				int penStY = (int) ((stY*imageSizeRate) / penSizeRate);
				int penEndX = (int)((enX*imageSizeRate) / penSizeRate);
				int PendEndY = (int)((enY*imageSizeRate) / penSizeRate);
				Rect penSrcRect = new Rect(penStX,penStY,penEndX,PendEndY);
				canvas.drawBitmap(mLeftPenBitmap, penSrcRect, dstRect, null);
			}
			
			hdPageBit.recycle();

	        // 画像を更新する
			mRichPage.setImageDrawable(null);
			mRichPage.setImageBitmap(_bit);
			
			mRichPage.invalidate();
		}
		else if (viewType == 16) {
			if (pageNo != mState.getSpreadRightPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
				hdPageBit.recycle();
				return;
			}
			//すでに表示されているBitmapにさらに書き足しするので
			//その前にあるかどうかチェックする
			if(mState.getSpreadRightPageNo(mState.getCurrentPageNo())==0){
				hdPageBit.recycle();
				return;
			}
			
			if (mRichPage.getDrawable() == null) {
				hdPageBit.recycle();
				return;
			}
			
			Bitmap _bit = ((BitmapDrawable)mRichPage.getDrawable()).getBitmap();
			if(_bit==null){
				hdPageBit.recycle();
				return;
			}
			
			mRichPage.setImageDrawable(null);
			
			// 各パラメータを取得する
	        float bookW = Float.parseFloat(mState.mHDBook.getDivW());
	        float bookH = Float.parseFloat(mState.mHDBook.getDivH());
			
			// 合成する対象の画像のサイズを取得する
	        int imageW = hdPageBit.getWidth();
	        int imageH = hdPageBit.getHeight();
	        
	        // 合成する画像を取得する
	        Rect pageSrcRect = new Rect(0, 0, imageW, imageH);
			
	        if (!_bit.isMutable()) {
				_bit = _bit.copy(Bitmap.Config.RGB_565, true);
			}
	        
	        // キャンパスを取得
			Canvas canvas = new Canvas(_bit);
			
			// The integer division happens before the conversion to float. For example, an odd
			// width of 1201 gives a margin of 600.
			float dstMarginLeft = _bit.getWidth()/2;
			
			// 書き込み位置とRectを作成する
	        float stY = ((position-1)%mState.mHDDivPerPageArray[1]) * bookH;
	        float enY = imageH+stY;

	        // Only the column offset is scaled before the half-width margin is added. The tile
	        // then spans imageW × 0.5 from there.
	        float dstStX = dstMarginLeft + (((position-1)/mState.mHDDivPerPageArray[1]) * bookW) * imageSizeRate;
	        float dstEnX = dstStX + (imageW*imageSizeRate);
			
			// 書き込む位置のRectを取得する
			Rect dstRect = new Rect((int)dstStX, (int)(stY*imageSizeRate), (int)dstEnX, (int)(enY*imageSizeRate));
			
			// キャンパスに書き込む
			canvas.drawBitmap(hdPageBit, pageSrcRect, dstRect, null);

			if (mRightPenBitmap != null) {
				float penSizeRate = 1f;
				penSizeRate = (mState.getBookWf() * mState.mPageSize) / mRightPenBitmap.getWidth();
				
				int penStX = (int) ((dstStX - dstMarginLeft) / penSizeRate);
				int penStY = (int) ((stY*imageSizeRate) / penSizeRate);
				int penEndX = (int)((dstEnX - dstMarginLeft) / penSizeRate);
				int PendEndY = (int)((enY*imageSizeRate) / penSizeRate);
				Rect penSrcRect = new Rect(penStX,penStY,penEndX,PendEndY);
				canvas.drawBitmap(mRightPenBitmap, penSrcRect, dstRect, null);
			}
			
			hdPageBit.recycle();
	        
			// 画像を表示
			mRichPage.setImageDrawable(null);
			mRichPage.setImageBitmap(_bit);
			
			mRichPage.invalidate();
		}
	}

	private void displayHDBitmap(Bitmap hdPageBit, int pageNo, int columnNo,
			int rowNo, int viewType) {
		if (hdPageBit == null) {
			return;
		}

		if (!super.isHDPageBitmapUpdatable(hdPageBit)) {
			hdPageBit.recycle();
			return;
		}
		
		float imageSizeRate = 0.5f;
		
		if (viewType == 1) {
			// The column/row variant of HD placement. Column and row are 1-based, so column 1 and
			// row 1 sit at the top-left.
			displayCurrentHDBitmap(hdPageBit, pageNo, columnNo, rowNo, imageSizeRate);
		}
		else if (viewType == 8) {
			displayLeftHDBitmap(hdPageBit, pageNo, columnNo, rowNo, imageSizeRate);
		}
		else if (viewType == 16) {
			displayRightHDBitmap(hdPageBit, pageNo, columnNo, rowNo, imageSizeRate);
		}
	}

	private void displayCurrentHDBitmap(Bitmap hdPageBit, int pageNo, int columnNo, int rowNo, float imageSizeRate) {
		if (pageNo != mState.getCurrentPageNo() || (mState.isLandscape() && mState.mIsSpread)) {
			hdPageBit.recycle();
			return;
		}

		if (mRichPage.getDrawable() == null) {
			hdPageBit.recycle();
			return;
		}
		
		Bitmap _bit = ((BitmapDrawable)mRichPage.getDrawable()).getBitmap();
		if (_bit == null) {
			hdPageBit.recycle();
			return;
		}
		
		int imageW = hdPageBit.getWidth();
		int imageH = hdPageBit.getHeight();
		
		Rect srcRect = new Rect(0,0,imageW,imageH);
		
		if (!_bit.isMutable()) {
			_bit = ((BitmapDrawable)mRichPage.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true);
		}
		   
		// キャンパスを取得
		Canvas canvas = new Canvas(_bit);
		
		float baseW = Float.parseFloat(mState.mHDBook.getDivW());
		float baseH = Float.parseFloat(mState.mHDBook.getDivH());
		//位置情報って1ベースだから0ベースに変換するための処理
		float stX = (columnNo-1) * baseW;
		float stY = (rowNo-1) * baseH;
		
		float enX = imageW+stX;
		float enY = imageH+stY;
		
		Rect dstRect = new Rect((int)(stX*imageSizeRate),(int)(stY*imageSizeRate),(int)(enX*imageSizeRate),(int)(enY*imageSizeRate));
		
		canvas.drawBitmap(hdPageBit, srcRect, dstRect, null);
		if (mCurrentPenBitmap != null) {
			float penSizeRate = 1f;
			penSizeRate = (mState.getBookWf() * mState.mPageSize) / mCurrentPenBitmap.getWidth();
			
			int penStX = (int) ((stX*imageSizeRate) / penSizeRate);
			int penStY = (int) ((stY*imageSizeRate) / penSizeRate);
			int penEndX = (int)((enX*imageSizeRate) / penSizeRate);
			int PendEndY = (int)((enY*imageSizeRate) / penSizeRate);
			Rect penSrcRect = new Rect(penStX,penStY,penEndX,PendEndY);
			canvas.drawBitmap(mCurrentPenBitmap, penSrcRect, dstRect, null);
		}
		
		hdPageBit.recycle();
        
		// 画像を表示  
		mRichPage.setImageDrawable(null);
		mRichPage.setImageBitmap(_bit);
		
		mRichPage.invalidate();
	}

	private void displayRightHDBitmap(Bitmap hdPageBit, int pageNo, int columnNo, int rowNo, float imageSizeRate) {
		if (pageNo != mState.getSpreadRightPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
			hdPageBit.recycle();
			return;
		}
		//すでに表示されているBitmapにさらに書き足しするので
		//その前にあるかどうかチェックする
		if(mState.getSpreadRightPageNo(mState.getCurrentPageNo())==0){
			hdPageBit.recycle();
			return;
		}
		
		if (mRichPage.getDrawable() == null) {
			hdPageBit.recycle();
			return;
		}
		
		Bitmap _bit = ((BitmapDrawable)mRichPage.getDrawable()).getBitmap();
		if(_bit==null){
			hdPageBit.recycle();
			return;
		}
		
		mRichPage.setImageDrawable(null);
		
		// 各パラメータを取得する
        int imageW = hdPageBit.getWidth();
        int imageH = hdPageBit.getHeight();
        
        // 合成する画像を取得する
        Rect pageSrcRect = new Rect(0, 0, imageW, imageH);
		
        if (!_bit.isMutable()) {
			_bit = _bit.copy(Bitmap.Config.RGB_565, true);
		}
        
        // キャンパスを取得
		Canvas canvas = new Canvas(_bit);
		
		// 書き込み位置とRectを作成する
		float baseW = Float.parseFloat(mState.mHDBook.getDivW());
		float baseH = Float.parseFloat(mState.mHDBook.getDivH());
		float srcStX =  baseW * (columnNo - 1);
        float stY =  baseH * (rowNo - 1);
        float enY = imageH + stY;
        
		float dstMarginLeft = _bit.getWidth()/2;

        float dstStX = dstMarginLeft + (srcStX * imageSizeRate);
		float dstEnX = dstStX + (imageW * imageSizeRate);
		
		// 書き込む位置のRectを取得する
		Rect dstRect = new Rect((int)dstStX, (int)(stY*imageSizeRate), (int)dstEnX, (int)(enY*imageSizeRate));
		
		// キャンパスに書き込む
		canvas.drawBitmap(hdPageBit, pageSrcRect, dstRect, null);
		if (mRightPenBitmap != null) {
			float penSizeRate = 1f;
			penSizeRate = (mState.getBookWf() * mState.mPageSize) / mRightPenBitmap.getWidth();
			
			int penStX = (int) ((dstStX - dstMarginLeft) / penSizeRate);
			int penStY = (int) ((stY*imageSizeRate) / penSizeRate);
			int penEndX = (int)((dstEnX - dstMarginLeft) / penSizeRate);
			int PendEndY = (int)((enY*imageSizeRate) / penSizeRate);
			Rect penSrcRect = new Rect(penStX,penStY,penEndX,PendEndY);
			canvas.drawBitmap(mRightPenBitmap, penSrcRect, dstRect, null);
		}
		
		hdPageBit.recycle();
        
		// 画像を表示
		mRichPage.setImageDrawable(null);
		mRichPage.setImageBitmap(_bit);

		mRichPage.invalidate();
	}

	private void displayLeftHDBitmap(Bitmap hdPageBit, int pageNo, int columnNo, int rowNo, float imageSizeRate) {
		if (pageNo != mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
			hdPageBit.recycle();
			return;
		}
		//すでに表示されているBitmapにさらに書き足しするので
		//その前にあるかどうかチェックする
		if(pageNo > mState.mPageCount){
			hdPageBit.recycle();
			return;
		}
		if (mRichPage.getDrawable() == null) {
			hdPageBit.recycle();
			return;
		}
		
		Bitmap _bit = ((BitmapDrawable)mRichPage.getDrawable()).getBitmap();
		if (_bit == null) {
			hdPageBit.recycle();
			return;
		}
		
		mRichPage.setImageDrawable(null);
		if (!_bit.isMutable()) {
			_bit = _bit.copy(Bitmap.Config.RGB_565, true);
		}
		   
		// キャンパスを取得
		Canvas canvas = new Canvas(_bit);
        
        // 各パラメータを取得する
        int imageW = hdPageBit.getWidth();
        int imageH = hdPageBit.getHeight();
        
        // 合成する画像を取得する
        Rect srcRect = new Rect(0,0,imageW,imageH);
		
        float baseW = Float.parseFloat(mState.mHDBook.getDivW());
		float baseH = Float.parseFloat(mState.mHDBook.getDivH());
		
        // 書き込む位置を取得する
        float stX = baseW * (columnNo - 1);
        float stY = baseH * (rowNo - 1);
        float enX = imageW + stX;
		float enY = imageH + stY;
		
		// 書き込む位置のRectを取得する
		Rect dstRect = new Rect((int)(stX*imageSizeRate),(int)(stY*imageSizeRate),(int)(enX*imageSizeRate),(int)(enY*imageSizeRate));
		
		// キャンパスに書き込む
		canvas.drawBitmap(hdPageBit, srcRect, dstRect, null);
		if (mLeftPenBitmap != null) {
			float penSizeRate = 1f;
			penSizeRate = (mState.getBookWf() * mState.mPageSize) / mLeftPenBitmap.getWidth();
			
			int penStX = (int) ((stX*imageSizeRate) / penSizeRate);
			int penStY = (int) ((stY*imageSizeRate) / penSizeRate);
			int penEndX = (int)((enX*imageSizeRate) / penSizeRate);
			int PendEndY = (int)((enY*imageSizeRate) / penSizeRate);
			Rect penSrcRect = new Rect(penStX,penStY,penEndX,PendEndY);
			canvas.drawBitmap(mLeftPenBitmap, penSrcRect, dstRect, null);
		}
		
		hdPageBit.recycle();

        // 画像を更新する
		mRichPage.setImageDrawable(null);
		mRichPage.setImageBitmap(_bit);

		mRichPage.invalidate();
	}

	// ページ番号、ページめくり方向
	@Override
	public void turnPage(int nextPageNo, int course)
	{
		// 親クラスにてPageIndexの管理をしているので、親クラスを呼ぶ
		super.turnPage(nextPageNo, course);
		
		// 動画を非表示にする
		mMovieAreasView.hidePageMovie();
		
		// Pen data belongs to the old page, so it is cleared before the new page is drawn.
		cleanPaintBitmap();
		
		// ダウンロードタスクを削除
		mState.mPageBitmapDownloadManager.deleteTasks();
		mState.mDetailPageBitmapDownloadManager.deleteTasks();
		mState.mHDPageBitmapDownloadManager.deleteTasks();
		
		// タイマーを作成する
		setTurnPageDelayTimer();
		
		// 画像を表示する
		if (mState.mZoomLevel == 0 && !mState.mIsNowPinchIn) {
			mRichPage.setImageDrawable(null);
			mRichPage.setImageDrawable(mRichPage.getPageTurner().getPageBackground());
		}
		System.gc();
		
		// アニメーション
		if(course == 1) {
			// ドラッグ移動を退避
			if (!mState.isMinScale()) 
			{
				// When zoomed, the drag offset is carried over so the new page enters at the
				// matching edge. For example, an 800 px page at scale 1.5 on a 1000 px screen is
				// offset by 200, or −200 for course 0.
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
	private Animation getStartAnimation(Context context, int id, final int nextPageNo)
	{
		// ページめくりアニメーションをセットする
		Animation animation = AnimationUtils.loadAnimation(context, id);
	    animation.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) {}
				// アニメーション終了後に動画を表示させる
				@Override public void onAnimationEnd(Animation animation) {
						mMovieAreasView.displayMovie(nextPageNo);
				}
				@Override public void onAnimationRepeat(Animation animation) {}
	    });
	    
		return animation;
	}

	@Override
	public Boolean turnPageCourseLeft()
	{
		// 次ページ方向の可否判定及び処理
		if (!isTurnable(1)) return false;
		
		// 次ページの取得
		int nextPageNo = this.getNextPageNo(1);

		// ページ数を超していないかチェックする
		// 最後のページを超えていれば、最後のページを表示する
		if (nextPageNo > mState.mPageCount) {
			// Turning past the end stays on the last page. mDisplayId below is 0-based, so it is
			// one less than the page number.
			nextPageNo = mState.mPageCount;
		}
		
		// 画像表示など
		this.turnPage(nextPageNo, 1);
		
		// mPageIndex
		mState.mDisplayId = nextPageNo - 1;
		
		// 画像のクリア
		mRichPage.setImageDrawable(null);
		// 画面表示の再設定
		setPage(mState.getCurrentPageNo());
		
		return true;
	}
	
	@Override
	public Boolean turnPageCourseRight()
	{
		// 次ページの取得、ページ数チェック
		int nextPageNo = this.getNextPageNo(0);

		// 次ページ方向の可否判定及び処理
		if (!isTurnable(0)) return false;
		
		// 最初のページより前であれば、最初のページを表示する
		if (nextPageNo < 1) {
			// Turning before the start stays on page 1.
			nextPageNo = 1;
		}
		
		// 画像表示など
		this.turnPage(nextPageNo, 0);
		
		// mPageIndex
		mState.mDisplayId = nextPageNo - 1;
		
		// 画像のクリア
		mRichPage.setImageDrawable(null);
		// 画面表示の再設定
		setPage(mState.getCurrentPageNo());
		return true;
	}
	
	Bitmap getSpreadPageBitmap(int pageNo, int viewType)
	{
		Bitmap bit;
		if (viewType == 1) {
			// Only the current-view spread clears the paint bitmap first.
			cleanPaintBitmap();
		}
		System.gc();
		
		int LeftViewType = 8;
		int RightViewType = 16;
		
		if (viewType == 2) {
			LeftViewType = 8;
			RightViewType = 16;
		}
		
		// 左ページの取得
		Bitmap leftPageBitmap = getSpreadLeftPageBitmap(pageNo, LeftViewType);
		
		// 右ページの取得
		Bitmap rightPageBitmap = getSpreadRightPageBitmap(pageNo, RightViewType);
		
		// 見開き画像に合成する
		boolean addPen = true; 
		// Background spreads (viewType 2) are composed without pen data.
		if (viewType == 2) addPen = false;
		bit =  super.conflateSpreadLeftAndRightPageBitmap(leftPageBitmap, rightPageBitmap, addPen);
		
		return bit;
	}
	
	Bitmap getSpreadBackgroundPageBitmap(int pageNo, int viewType)
	{
		Bitmap bit;
		if (viewType == 1) {
			cleanPaintBitmap();
		}
		System.gc();
		
		int LeftViewType = 8;
		int RightViewType = 16;
		
		if (viewType == 2) {
			LeftViewType = 8;
			RightViewType = 16;
		}
		
		// 左ページの取得
		Bitmap leftPageBitmap = getSpreadLeftPageBitmap(pageNo, LeftViewType);
		
		// 右ページの取得
		Bitmap rightPageBitmap = getSpreadRightPageBitmap(pageNo, RightViewType);
		
		// 見開き画像に合成する
		boolean addPen = true; 
		if (viewType == 2) addPen = false;
		bit =  super.conflateOriginalSpreadLeftAndRightPageBitmap(leftPageBitmap, rightPageBitmap, pageNo, addPen);
		
		return bit;
	}
	
	//サーバーもしくはSDにあるかの処理
	Bitmap getPageBitmapByPageNo(int pageNo, int viewType)
	{
		Bitmap bit;
		
		// The page URL is the book URL, "1/", the page number, ".jpg" and the author string. For
		// example, page 12 gives …1/12.jpg followed by mAuthorString.
		String uri = mState.mBookUrl + "1/" + pageNo + ".jpg" + mState.mAuthorString;
		
		String cacheFilePath = mState.mStorage.getCachePagePath(pageNo);
		bit = mState.GetPageBitmap(cacheFilePath, uri, pageNo, viewType);
		
		// 生成したbitmapにペンデータを書き込む
		bit = mState.changeBitmapSize(bit, mState.getBookWi() * mState.mPageSize, mState.getBookHi() * mState.mPageSize);
		
		if (bit == null) {
			bit = null;
		}
		else {
			Canvas canvas = new Canvas(bit);
			mState.margePenBitmapToCanvas(canvas, pageNo);
		}
		
		return bit;
	}

	
	Bitmap getSpreadLeftPageBitmap(int pageNo, int viewType)
	{
		Bitmap bit;
		// 左ページの取得
		if(!mState.isToRight() && mState.getSpreadLeftPageNo(pageNo) == 0) {
			bit = BitmapFactory.decodeResource(this.getResources(), AppInfo.getIdentifier("black", "drawable"), mState.mOpt);
		}
		else if(mState.isToRight() && mState.getSpreadLeftPageNo(pageNo) > mState.mPageCount) {
			bit = BitmapFactory.decodeResource(this.getResources(), AppInfo.getIdentifier("black", "drawable"), mState.mOpt);
		}
		else{
			// 左ページ画像をダウンロード
			// ページ数の補正
			String url = mState.mBookUrl + "1/" + mState.getSpreadLeftPageNo(pageNo) + ".jpg" + mState.mAuthorString;
			
			String cacheFilePath = mState.mStorage.getCachePagePath(mState.getSpreadLeftPageNo(pageNo));
			bit = mState.GetPageBitmap(cacheFilePath, url, mState.getSpreadLeftPageNo(pageNo), viewType);
		}
		return bit;
	}
	
	Bitmap getSpreadRightPageBitmap(int pageNo, int viewType)
	{
		Bitmap bit;
		// 右ページの取得
		if(mState.isToRight() && mState.getSpreadRightPageNo(pageNo) == 0) {
			bit = BitmapFactory.decodeResource(this.getResources(), AppInfo.getIdentifier("black", "drawable"), mState.mOpt);
		}
		else if(!mState.isToRight() && mState.getSpreadRightPageNo(pageNo) > mState.mPageCount){
			bit = BitmapFactory.decodeResource(this.getResources(), AppInfo.getIdentifier("black", "drawable"), mState.mOpt);
		}
		else{
			// 右ページ画像をダウンロード
			// ページ数の補正
			String url = mState.mBookUrl + "1/" + mState.getSpreadRightPageNo(pageNo) + ".jpg" + mState.mAuthorString;
			
			String cacheFilePath = mState.mStorage.getCachePagePath(mState.getSpreadRightPageNo(pageNo));
			bit = mState.GetPageBitmap(cacheFilePath, url, mState.getSpreadRightPageNo(pageNo), viewType);
		}
		return bit;
	}
	
	
	//ページ切替時の表示・制御
	public void setPage(int pageNo)
	{
		// Clearing these flags lets the common, detail and HD bitmaps be requested again for the
		// new page.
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
		
		// Every queued download for the previous page is cancelled, so late results cannot land on
		// this one.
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
		
		if (mState.isPortrait() || !mState.mIsSpread) {
			// ビットマップGET
			bit = getPageBitmapByPageNo(pageNo, 1);
			
			// On the last page the turner background repeats the last page and turning is
			// disabled. Otherwise it shows the next page.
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
				if (mState.isLandscape()) {
					bit = getSpreadPageBitmap(pageNo, 1);

					// The spread turner's background and back page are prepared only at the
					// default scale.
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
		// The scrollable height is based on the page height times mPageSize at the view's current
		// scale.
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

	private void setBackPage(RichPageView page, int pageNo)
	{
		if (mState.isToRight()){
			// Right-bound books show the right half of the spread two pages on, clamped to the
			// last page. Left-bound books use the left half.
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
	
	private void setBackGround(RichPageView page, int pageNo)
	{
		// Turning is disabled once the far page of this spread reaches the page count. Otherwise
		// the background is the spread two pages on.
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		System.gc();
		
		// Downloads arriving from now on are kept again. While stopped, bitmapDownloaded discards
		// them.
		ViewerState.mIsStopped = false;
		// 目次・しおり・検索画面から戻ってきた時の処理
		if (requestCode == 0) {
			// 再表示処理
			if (resultCode == 1006 || resultCode == 1007) {
				mRichPage.getPageTurner().cancelPageTurn();
				setPage(mState.getCurrentPageNo());
				if (mMovieAreasView != null) {
					mMovieAreasView.displayMovie(mState.getCurrentPageNo());
				}
				return;
			}
			else if (resultCode == Activity.RESULT_OK || resultCode == 1008 || resultCode == 1005) {
				mState.mZoomLevel = 0;
				mState.mIsNowPinchIn = false;
				// ズームレベルの変更
				pinchOutLevel = 1.0f;
				mRichPage.setDefaultScaleAndPosition();
			}
			else {
				return;
			}
			
			//ここから再表示
			// しおりを取得する
			mState.mBookmarks = bookmarkModel.getBookmarks(mState.mBookId, mState.mBookCsid);
			// 表示するページを取得する
			mState.mDisplayId = data.getIntExtra("index",0);
			
			// ビデオを再生するか確認
			transitionToVideoPlayerIfVideoExists(mState.getCurrentPageNo(), -1);
			// Only RESULT_OK and 1008 count as a page turn for tracking.
			if (resultCode == Activity.RESULT_OK || resultCode == 1008){
				this.trackTurnPageEvent(mState.getCurrentPageNo());
			}
			
			if (mState.isBookmarked()) {
				boolean flg;
				switch (resultCode) {
				case 1005:
					// しおりを再表示
					mState.mShowMarks = true;
					break;
				case 1008:
					flg = data.getBooleanExtra("SearchListClicked", false);
					if (flg) {
						// 検索結果の表示
						showBookmark(400);
					}
					break;
				default:
					// 表示するしおりを取得
					showBookmark(400);
				}
			}

			// 動画エリアがある＋目次画面で表示したページと現在のページが異なるとき、動画を停止
			if (mMovieAreasView != null && mState.mPerPageNo != mState.getCurrentPageNo()) {
				mMovieAreasView.hidePageMovie();
				mIsPageLinkMusicPlaying = false;
				mMusicBar.close();
				
				application.getMediaState().reset();
			}
			
			// 画像を再表示する
			setPage(mState.getCurrentPageNo());
			// 動画エリア・ページリンク・文字列ハイライト再描画
			if (mMovieAreasView != null) {
				mMovieAreasView.displayMovie(mState.getCurrentPageNo());
			}
			// Single-page landscape views scroll, so the overlays are scrolled along with the
			// page.
			if (mState.isLandscape() && !mState.mIsSpread) {
				mMovieAreasView.scrollPageMovie();
				mPageLinkAreasView.scrollPageLink();
				mTextHighLightAreasView.scrollTextHighLight();
			}
		}
	}

	//画像削除
	void cleanPageBitmap()
	{
		mRichPage.getPageTurner().setBackground(null);
		mRichPage.getPageTurner().setBackPage(null);
	}
	
	protected void cleanImage()
	{
        // Safe to call before the view or its page turner exist.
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
		if (mState.isLandscape() && mState.mIsSpread){
			// A spread covers two pages, so the index steps back by 2 and never goes below 0. For
			// example, index 1 in a spread becomes 0.
			mState.mDisplayId = mState.mDisplayId-2;
		}
		else{
			mState.mDisplayId--;
		}
		if (mState.mDisplayId < 0) mState.mDisplayId = 0;
	}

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
					// In portrait a drag starting in the middle third of the height is flagged as
					// a mid move. Higher or lower starts are not.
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
				
				if(!mRichPage.getPageTurner().mIsTurnNextPage) {
					// Dragging toward the previous page reloads the previous index once, marking
					// mBackPage so later move events do not step back again.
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
		
		return false;
	}
	
	// ポートレートモードの上げエリア
	private int getTopTurnArea() {
		// For example, a 1200 px height with no margin gives a top bound of 400 and a bottom bound
		// of 800.
		return (int) ((mState.mDisplayInfo.getHeightPixels() - mRichPage.getPageTurner().getMarginHeight()) / 3f);
	}

	// ポートレートモードの下げエリア
	private int getBottomTurnArea() {
		return (int) ((mState.mDisplayInfo.getHeightPixels() - mRichPage.getPageTurner().getMarginHeight()) * 2f / 3f);
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}
	
	public int getX(MotionEvent e) {
		int x = (int)e.getX();
		
		int right = mRichPage.getRight();
		
		// Pages other than the first and last, when not stepping back, are marked as turning to
		// the next page.
		if (mState.getCurrentPageNo() != 1 && mState.getCurrentPageNo() != mState.mPageCount && !mState.mBackPage) {
			mRichPage.getPageTurner().mIsTurnNextPage = true;
		}
		
		// スクロールの位置を補正する
		if (!mState.isToRight()) {
			if (mState.isNoSpread() && mState.isLandscape()) {
				// A drag that began on the opposite half from the turn direction is shifted by
				// half a page so the fold starts at the page edge.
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
				// For left-bound books x is mirrored so the turner always works in the same
				// direction. The margin terms cancel, so this is width − x. For example, on a 1000
				// px width an x of 300 becomes 700.
				x = (int) mState.mDisplayInfo.getWidthPixels() - mRichPage.getPageTurner().getMarginWidth()*2 - (x - mRichPage.getPageTurner().getMarginWidth()*2);
			}
		}
		else {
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

	// HDビットマップのダウンロードが終わった
	@Override
	public void hdBitmapDownloaded(Bitmap result, int pageNo, int columnNo,
			int rowNo, int viewType) {
		
		displayHDBitmap(result, pageNo, columnNo, rowNo, viewType);
	}

	@Override
	public void detailBitmapDownloaded(Bitmap detailPageBit, int pageNo,
			int columnNo, int rowNo, int viewType) {
		
		if (detailPageBit == null) {
			return;
		}
		
		if (!super.isDetailPageBitmapUpdatable(detailPageBit)) {
			detailPageBit.recycle();
			return;
		}
		
		// The rule is the same as for position-based detail tiles: scale only when an HD book
		// exists.
		float imageSizeRate = 1f; 
		if (mState.isHasHDBook()) {
			//カレントの倍率とHDbookの倍率の割合を出す
			imageSizeRate = (mState.getBookWf() * mState.mPageSize) / (mState.mBook.getW() * 3.0F);
		}

		if (viewType == 1) {
			displayDetailCurrentBitmap(detailPageBit, pageNo, columnNo, rowNo,
					imageSizeRate);
		}
		else if (viewType == 8) {
			displayDetailLeftBitmap(detailPageBit, pageNo, columnNo, rowNo, imageSizeRate);
		}
		else if (viewType == 16) {
			displayDetailRightBitmap(detailPageBit, pageNo, columnNo, rowNo, imageSizeRate);
		}
	}

	private void displayDetailRightBitmap(Bitmap detailPageBit, int pageNo, int columnNo, int rowNo, float imageSizeRate) {
		if (pageNo != mState.getSpreadRightPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
			detailPageBit.recycle();
			return;
		}
		//すでに表示されているBitmapにさらに書き足しするので
		//その前にあるかどうかチェックする
		if(mState.getSpreadRightPageNo(mState.getCurrentPageNo())==0){
			detailPageBit.recycle();
			return;
		}
		
		if (mRichPage.getDrawable() == null) {
			detailPageBit.recycle();
			return;
		}
		
		Bitmap _bit = ((BitmapDrawable)mRichPage.getDrawable()).getBitmap();
		if(_bit==null){
			detailPageBit.recycle();
			return;
		}
		
		mRichPage.setImageDrawable(null);
		
		// 各パラメータを取得する
        int imageW = detailPageBit.getWidth();
        int imageH = detailPageBit.getHeight();
        
        // 合成する画像を取得する
        Rect pageSrcRect = new Rect(0, 0, imageW, imageH);
		
        if (!_bit.isMutable()) {
			_bit = _bit.copy(Bitmap.Config.RGB_565, true);
		}
        
        // キャンパスを取得
		Canvas canvas = new Canvas(_bit);
		
		// 書き込み位置とRectを作成する
        float stY = mState.getBookDivHi() * (rowNo - 1);
        float enY = imageH + stY;

        int dstMarginLeft = _bit.getWidth()/2;
        float srcStX = mState.getBookDivWi() * (columnNo - 1);
        // The right-page tile is offset by half the spread width, just as the position-based
        // variant does.
        int dstStX = dstMarginLeft + (int)(srcStX * imageSizeRate);
		int dstEnX = dstStX + (int)(imageW * imageSizeRate);
		
		// 書き込む位置のRectを取得する
		Rect dstRect = new Rect(dstStX, (int)(stY * imageSizeRate), dstEnX, (int)(enY * imageSizeRate));
		
		// キャンパスに書き込む
		canvas.drawBitmap(detailPageBit, pageSrcRect, dstRect, null);
		if (mRightPenBitmap != null) {
			float penSizeRate = 1f;
			if (mState.isHasHDBook()) {
				penSizeRate = (mState.getBookWf() * mState.mPageSize) / mRightPenBitmap.getWidth();
			}
			else {
				penSizeRate = (mState.mBook.getW() * 3.0F) / mRightPenBitmap.getWidth();
			}
			
			int penStX = (int) ((dstStX - dstMarginLeft) / penSizeRate);
			int penStY = (int) ((stY*imageSizeRate) / penSizeRate);
			int penEndX = (int)((dstEnX - dstMarginLeft) / penSizeRate);
			int PendEndY = (int)((enY*imageSizeRate) / penSizeRate);
			Rect penSrcRect = new Rect(penStX,penStY,penEndX,PendEndY);
			canvas.drawBitmap(mRightPenBitmap, penSrcRect, dstRect, null);
		}
		
		detailPageBit.recycle();
        
		// 画像を表示
		mRichPage.setImageDrawable(null);
		mRichPage.setImageBitmap(_bit);
		
		mRichPage.invalidate();
	}

	private void displayDetailLeftBitmap(Bitmap detailPageBit, int pageNo, int columnNo, int rowNo, float imageSizeRate) {
		if (pageNo != mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
			detailPageBit.recycle();
			return;
		}
		//すでに表示されているBitmapにさらに書き足しするので
		//その前にあるかどうかチェックする
		if(pageNo > mState.mPageCount){
			detailPageBit.recycle();
			return;
		}
		if (mRichPage.getDrawable() == null) {
			detailPageBit.recycle();
			return;
		}
		
		Bitmap _bit = ((BitmapDrawable)mRichPage.getDrawable()).getBitmap();
		if (_bit == null) {
			detailPageBit.recycle();
			return;
		}
		
		mRichPage.setImageDrawable(null);
		if (!_bit.isMutable()) {
			_bit = _bit.copy(Bitmap.Config.RGB_565, true);
		}
		   
		// キャンパスを取得
		Canvas canvas = new Canvas(_bit);
        
        // 各パラメータを取得する
        int imageW = detailPageBit.getWidth();
        int imageH = detailPageBit.getHeight();
        
        // 合成する画像を取得する
        Rect srcRect = new Rect(0,0,imageW,imageH);
		
        // 書き込む位置を取得する
        float stX = mState.getBookDivWi() * (columnNo - 1);
        float stY = mState.getBookDivHi() * (rowNo - 1);
        float enX = imageW + stX;
		float enY = imageH + stY;
		
		// 書き込む位置のRectを取得する
		Rect dstRect = new Rect((int)(stX * imageSizeRate), (int)(stY * imageSizeRate), (int)(enX * imageSizeRate), (int)(enY * imageSizeRate));
		
		// キャンパスに書き込む
		canvas.drawBitmap(detailPageBit, srcRect, dstRect, null);
		
		if (mLeftPenBitmap != null) {
			float penSizeRate = 1f;
			if (mState.isHasHDBook()) {
				penSizeRate = (mState.getBookWf() * mState.mPageSize) / mLeftPenBitmap.getWidth();
			}
			else {
				penSizeRate = (mState.mBook.getW() * 3.0F) / mLeftPenBitmap.getWidth();
			}
			
			int penStX = (int) ((stX*imageSizeRate) / penSizeRate);
			int penStY = (int) ((stY*imageSizeRate) / penSizeRate);
			int penEndX = (int)((enX*imageSizeRate) / penSizeRate);
			int PendEndY = (int)((enY*imageSizeRate) / penSizeRate);
			Rect penSrcRect = new Rect(penStX,penStY,penEndX,PendEndY);
			canvas.drawBitmap(mLeftPenBitmap, penSrcRect, dstRect, null);
		}

		detailPageBit.recycle();

        // 画像を更新する
		mRichPage.setImageDrawable(null);
		mRichPage.setImageBitmap(_bit);

		mRichPage.invalidate();
	}

	private void displayDetailCurrentBitmap(Bitmap detailPageBit, int pageNo, int columnNo, int rowNo, float imageSizeRate) {
		if (pageNo != mState.getCurrentPageNo() || (mState.isLandscape() && mState.mIsSpread)) {
			detailPageBit.recycle();
			return;
		}

		if (mRichPage.getDrawable() == null) {
			detailPageBit.recycle();
			return;
		}
		
		Bitmap _bit = ((BitmapDrawable)mRichPage.getDrawable()).getBitmap(); 
		if (_bit == null) {
			detailPageBit.recycle();
			return;
		}
		
		// 各パラメータを取得する
        int imageW = detailPageBit.getWidth();
        int imageH = detailPageBit.getHeight();

        // 合成する画像を取得する
        Rect srcRect = new Rect(0,0,imageW,imageH);

		if (!_bit.isMutable()) {
			_bit = ((BitmapDrawable)mRichPage.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true);
		}
		   
		// キャンパスを取得
		Canvas canvas = new Canvas(_bit);
		
		// 書き込み位置とRectを作成する
		float stX = (columnNo - 1) * mState.getBookDivWi();
        float stY = (rowNo - 1) * mState.getBookDivHi();
		float enX = imageW + stX;
		float enY = imageH + stY;
		
		// 書き込む位置のRectを取得する
		Rect dstRect = new Rect((int)(stX * imageSizeRate), (int)(stY * imageSizeRate), (int)(enX * imageSizeRate), (int)(enY * imageSizeRate));

		// キャンパスに書き込む
		canvas.drawBitmap(detailPageBit, srcRect, dstRect, null); 
		
		if (mCurrentPenBitmap != null) {
			float penSizeRate = 1f;
			if (mState.isHasHDBook()) {
				penSizeRate = (mState.getBookWf() * mState.mPageSize) / mCurrentPenBitmap.getWidth();
			}
			else {
				penSizeRate = (mState.mBook.getW() * 3.0F) / mCurrentPenBitmap.getWidth();
			}
			
			int penStX = (int) ((stX*imageSizeRate) / penSizeRate);
			int penStY = (int) ((stY*imageSizeRate) / penSizeRate);
			int penEndX = (int)((enX*imageSizeRate) / penSizeRate);
			int PendEndY = (int)((enY*imageSizeRate) / penSizeRate);
			Rect penSrcRect = new Rect(penStX,penStY,penEndX,PendEndY);
			canvas.drawBitmap(mCurrentPenBitmap, penSrcRect, dstRect, null);
		}
		
		detailPageBit.recycle();
        
		// 画像を表示
		mRichPage.setImageDrawable(null);
		mRichPage.setImageBitmap(_bit);
		
		mRichPage.invalidate();
	}

}
