/*
 * Shows one book page as a zoomable image with a drawing layer on top, where the user can draw
 * with a pen or marker, erase and undo, and then return to the viewer. onCreate reads the book and
 * tile settings from the launching Intent and shows a base page bitmap, which is either the cached
 * page or a blank placeholder while the page downloads. It then requests higher-detail tiles,
 * which the download callbacks draw straight onto that same page bitmap. mIsHasHDBitmap decides
 * whether tiles come from the HD set or the detail set, and it also sets mPageSize to 2 or 3. The
 * pen, marker, colour and eraser buttons all change the shared mPaint, while mSavedStrokeWidth,
 * mSavedCap and mSavedColorHex keep the pen settings so they can be restored after erasing.
 * Leaving through the back key or the release button saves the pen bitmap, tears down the views
 * and download managers, and returns the page index with result code 1005.
 */
package com.dalvivo.actibook.viewer.paint;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.bgm.util.BgmUtil;
import com.dalvivo.actibook.component.DisplayInfo;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.media.entity.MediaState;
import com.dalvivo.actibook.service.asynctask.DetailPageBitmapDownloadTask;
import com.dalvivo.actibook.service.asynctask.HDPageBitmapDownloadTask;
import com.dalvivo.actibook.service.asynctask.PageBitmapDownloadTask;
import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.DetailPageBitmapDownloadable;
import com.dalvivo.actibook.service.interfaces.HDPageBitmapDownloadable;
import com.dalvivo.actibook.service.interfaces.PageBitmapDownloadable;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.StringUtil;
import com.dalvivo.actibook.util.ViewUtil;
import com.dalvivo.actibook.util.ViewerUtil;

/**
 * Implements the three download callback interfaces, so each task type hands its decoded bitmap
 * back to this activity, which then draws it onto the page view.
 */
public class PaintActivity extends ActiBookBaseActivity implements PageBitmapDownloadable, DetailPageBitmapDownloadable, HDPageBitmapDownloadable {
	/**
	 * Passed as the view type to every tile download task and to the tile callbacks that are
	 * called directly from the cache path.
	 */
	private final int VIEW_TYPE = 0;
	
	// 線の表示に利用
	private final int WIDTH_THIN_LINE = 10;
	private final int WIDTH_BIG_LINE = 30;
	private final int WIDTH_THIN_MARKER = 10;
	private final int WIDTH_BIG_MARKER = 30;
	/**
	 * Hex alpha bytes that go in front of the RRGGBB colour; getCurrentColor uses ALPHA_MARKER
	 * whenever the cap is SQUARE, which makes marker strokes translucent.
	 */
	private final String ALPHA_PEN = "FF";
	private final String ALPHA_MARKER = "88";
	
	// 書籍情報
	private String mBookUrl; // 書籍URL
	/**
	 * Appended after ".jpg" to every page and tile URI built in this class.
	 */
	private String mAuthorString; // 操作毎に利用する認証情報
	
	// 書籍データ
	public Storage mStorage; // ファイルキャッシュのロケーション
	public boolean mIsDrm; // DRMの有無
	public String mKey; // 暗号化key
	/**
	 * When true, tile cache files are ignored and every tile is requested again through a download
	 * task.
	 */
	private boolean mIsSDCard; // SDカード利用の有無
	
	// ページデータ
	public int mPageNumber;
	/**
	 * Multiplier applied to the book width and height to size the page bitmap; onCreate sets it to
	 * 2 when HD tiles exist and to 3 otherwise.
	 */
	public int mPageSize = 3;

	public Paint mPaint;
	public boolean mIsStraitLineMode = false;
	
	// ディスプレイ情報
	public DisplayInfo mDisplayInfo;
	
	// ページ用View
	private PenView mPaintView; // PageImageViewへ重ねるPenView
	public PageImageView mPageView;
	
	// BitmapFactory.Opationsのインスタンス
	public BitmapFactory.Options mOpt = new BitmapFactory.Options();
	
	// 初期化終了後の処理
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Passed together with mIsDrm to every cache read and download task so that encrypted page
		// data can be decoded.
		mKey = AppApplication.deviceKey;
		
		Intent intent = getIntent();
		mBookUrl = intent.getStringExtra("book_url"); // 書籍URL
		mPageNumber = intent.getIntExtra("page_num", -1);
		intent.getStringExtra("book_music_path");
		intent.getStringExtra("page_music_path");
		intent.getIntExtra("book_music_pos", 0);
		intent.getIntExtra("page_music_pos", 0);
		mAuthorString = intent.getStringExtra("author_string");
		mIsDrm = intent.getBooleanExtra("is_drm", false);
		// book_w and book_h default to 0, and calculateSDImageCount then leaves the tile counts at
		// zero, so no detail tiles are requested.
		mSDBookW = intent.getFloatExtra("book_w", 0);
		mSDBookH = intent.getFloatExtra("book_h", 0);
		mSDBookDivH = intent.getIntExtra("book_div_h", -1);
		mSDBookDivW = intent.getIntExtra("book_div_w", -1);
		// A missing or empty value leaves sdFloder at 0, which makes the computed detail tile
		// counts zero; a non-numeric value makes Integer.parseInt throw NumberFormatException.
		String scale = intent.getStringExtra("sd_floder");
		if (!StringUtil.isEmpty(scale)) {
			sdFloder = Integer.parseInt(scale);
		}
		
		mIsHasHDBitmap = intent.getBooleanExtra("is_has_hdbitmap", false);
		mHDBookW = intent.getFloatExtra("hdbook_w", 0);
		mHDBookH = intent.getFloatExtra("hdbook_h", 0);
		mHDBookDivW = intent.getFloatExtra("hdbook_div_w", 0);
		mHDBookDivH = intent.getFloatExtra("hdbook_div_h", 0);

		mDisplayInfo = new DisplayInfo(this, AppInfo.getStatusBarHeight());
		
		// mPageSizeの設定
		if (mIsHasHDBitmap) {
			// With HD tiles the page bitmap is twice the book size, and the HD callbacks draw each
			// tile at half scale into it.
			mPageSize = 2;
		} else {
			mPageSize = 3;
		}

		// Storage turns the book_path extra into the cache file paths for pages and tiles.
		this.mStorage = new Storage(intent.getStringExtra("book_path"));
		mIsSDCard = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_sd_card", false);
		
		// レイアウト設定
		{			
			// PenViewの設定
			mPaintView = new PenView(this);

			// The layout must be set before findViewById can resolve Frame and the menu views used
			// below.
			setContentView(AppInfo.getLayoutIdentifier("pen"));
			FrameLayout frame = (FrameLayout) findViewById(AppInfo.getIdIdentifier("Frame"));
			
			// ページ用Viewの作成
			mPageView = new PageImageView(this, mDisplayInfo, AppInfo.getBookHi(), AppInfo.getBookWi(), mPageSize);
			
			// HDImage数の算出
            calculateHDImageCount();
            
            // DetailImage数の算出
            calculateSDImageCount();
			
			// The tile counts are computed above, before any tile is requested. The page bitmap
			// returned here is either the cached page or the blank placeholder, and in both cases
			// it is already scaled to book size times mPageSize.
			Bitmap pageBit = getPageBitmapByPageNo(mPageNumber);
			mPageView.setImageBitmap(pageBit);
			
			// 拡大率と表示位置の設定
			float postScale = getDefaultPostScale(mPageSize);
			// The translation helpers compute the same default scale again, so the offsets match
			// the scale given to initScale.
			float transX = getDefaultTransX(mPageSize);
			float transY = getDefaultTransY(mPageSize);
			mPageView.initScale(postScale);
			mPageView.setTranslate(transX, transY);	
			mPageView.invalidate();
			
			// Cached tiles are drawn onto the page synchronously inside these calls, so an
			// OutOfMemoryError can occur here; it is caught and printed, and setup goes on.
			try {
				if(mIsHasHDBitmap){
					// HDImageの取得
					getHDBitmap(mPageNumber);
				}
				else{
					// DetailImageの取得
					getDetailBitmap(mPageNumber);
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			
			// フレームにViewを追加
			frame.addView(mPageView);
			// The pen view is added after the page view, so the FrameLayout draws it on top and it
			// is the first to receive touches.
			frame.addView(mPaintView);
			
			// Paint初期設定
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setDither(true);

			// The paint colour gets the marker alpha when the cap is SQUARE, but the colour button
			// always shows the opaque version.
			mPaint.setColor(getCurrentColor());
			View btnColor = findViewById(AppInfo.getIdIdentifier("btnColor"));
			btnColor.setBackgroundColor(getCurrentUnclarityColor());
			
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			// mSavedCap and mSavedStrokeWidth hold their field initialisers here (ROUND and 10),
			// because instance initialisers run before onCreate.
			mPaint.setStrokeCap(mSavedCap);
			mPaint.setStrokeWidth(mSavedStrokeWidth);

			mPageView.setImageMatrix();
		}
		
		// Runs last because it needs mPaint, mPaintView and the inflated menu views.
		initPaintState();
	}
	
    @Override
    protected void onStart() {
        super.onStart();
    	// 遷移後音楽ストップ
    	BgmUtil.pause(this);
    }

	@Override
	protected void onResume() {
		super.onResume();
		// 音楽再生再開
    	MediaState mediaState = ((AppApplication) getApplication()).getMediaState();
    	int mediaType = mediaState.getMediaType();
    	int state = mediaState.getState();
    	// For media types 3 and 4, music resumes only when the state is 2; for every other type it
    	// always resumes.
    	if (mediaType == 4
    			|| mediaType == 3) {
    		if (state == 2) {
    			BgmUtil.resume(this);
    		}
    	} else {
    		BgmUtil.resume(this);
    	}
	}

	/**
	 * Set once leaving has begun. It keeps the save-and-finish sequence from running twice and
	 * stops onPause from pausing the music during the transition.
	 */
	private boolean mIsBackKey;
	
	// 戻るボタンを押したときの処理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
        // The back key is always consumed (ret stays true), even when a transition is already
        // under way; any other key clears the flag and goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(!mIsBackKey){
				mIsBackKey = true;
				// The pen bitmap must be saved before transitionToViewer, because that method
				// cleans up mPaintView and sets it to null.
				mPaintView.savePenBitmap();
				transitionToViewer();
			}
        } else {
        	mIsBackKey = false;
        	ret = super.onKeyDown(keyCode, event);
        }

        return ret;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(!mIsBackKey){
			BgmUtil.pause(this);
		}
	}
	
	
	public void initPaintState(){
		// The menu bar consumes every touch by returning true, so touches on it never reach the
		// drawing layer underneath.
		LinearLayout ll = (LinearLayout)findViewById(AppInfo.getIdIdentifier("MenuBar"));
		ll.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		// set Stroke Botton
		mStrokeBotton = findViewById(AppInfo.getIdIdentifier("btnStrokeWidth"));
		// Returning false lets the button's normal click handling run after setStrokeStyle has
		// swapped the pressed icon.
		mStrokeBotton.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setStrokeStyle(event);
				return false;
			}
		});

		// Undo starts disabled.
		findViewById(AppInfo.getIdIdentifier("btnUndo")).setEnabled(false);

		// strokeChanged needs mStrokeBotton, which is assigned just above.
		changedColorHighlight();
		strokeChanged();
		
		// mIsEraser is static, so the pen or eraser mode of an earlier instance is restored;
		// eraser mode then overrides the width and cap that strokeChanged just applied.
		if (PaintActivity.mIsEraser) {
			mPaintView.setIsErase(true);
			changeToEraserMode();
		} else {
			mPaintView.setIsErase(false);
			changeToPaintMode();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/*** PageBitmap Download関連****************************************************************************************************************************************************/

	private HttpDownloadManager mPageBitmapDownloadManager = null;
	
	final Bitmap getPageBitmapByPageNo(int pageNo) {
		// Builds the base page URI, for example mBookUrl + "1/5.jpg" + mAuthorString for page 5,
		// and passes view type 1.
		String uri = mBookUrl + "1/" + pageNo + ".jpg" + mAuthorString;
		String cacheFilePath = mStorage.getCachePagePath(pageNo);
		Bitmap bit = GetPageBitmap(cacheFilePath, uri, pageNo, 1);
		
		return bit;
	}

	@Override
	public void bitmapDownloaded(Bitmap bit, int pageNo, int viewType) {
		// A null result is ignored. mPageView is null once transitionToViewer has run, and in that
		// case the bitmap is recycled instead of shown.
		if (bit == null) {
			return;
		}

		// onDestroyが先に呼ばれていた場合
		if (this.mPageView == null) {
			bit.recycle();
			return;
		}

		this.mPageView.setImageDrawable(null);

		// changeBitmapSize recycles the downloaded bitmap and returns the page-sized copy. The
		// tiles for this page are then requested again so they are drawn onto the new page bitmap.
		bit = changeBitmapSize(bit, AppInfo.getBookWi() * mPageSize, AppInfo.getBookHi() * mPageSize);

		this.mPageView.setImageBitmap(bit);
		
		if (mIsHasHDBitmap) {
			getHDBitmap(pageNo);
		} else {
			getDetailBitmap(pageNo);
		}
	}
	
	/**
	 * Returns the cached page when JPEGFileCache can read it. Otherwise it queues a download whose
	 * result arrives later in bitmapDownloaded, and returns the blank placeholder for now.
	 */
	public Bitmap GetPageBitmap(String cacheFilePath, String uri, int pageNo, int viewType) {
		Bitmap bit = null;
		
		//キャッシュを取得
		bit = JPEGFileCache.getImage(cacheFilePath, mKey, mIsDrm);
		
		//キャッシュが取れなかった場合
		if(bit == null){
			// ダウンロード・非同期でセット
			PageBitmapDownloadTask task = new PageBitmapDownloadTask(this, mOpt, cacheFilePath, pageNo, viewType, mKey, mIsDrm);
			task.setUri(uri);
			// The manager starts the page task. The blank placeholder below is shown until
			// bitmapDownloaded swaps in the real page.
			if (mPageBitmapDownloadManager == null) {
				mPageBitmapDownloadManager = new HttpDownloadManager();
			}
			// The manager is created on first use and reused for later page requests;
			// transitionToViewer deletes its tasks and destroys it.
			mPageBitmapDownloadManager.addTask(task);
			
			// ダウンロードが終わるまでは空白ページの画像を表示する
			bit = BitmapFactory.decodeResource(getResources(), AppInfo.getDrawableIdentifier("blankpage"), mOpt);
		}
	
		// 一時的にbitをBookHi X BookWiの大きさに変更
		return changeBitmapSize(bit, AppInfo.getBookWi() * mPageSize, AppInfo.getBookHi() * mPageSize);
	}
	
	/**
	 * These helpers delegate to ViewerUtil with the book size, display info and current
	 * orientation; the two translation helpers pass the field mPageSize to ViewerUtil, not their
	 * pageSize argument.
	 */
	final float getDefaultPostScale(int pageSize) {
		return ViewerUtil.getDefaultPostScale(AppInfo.getBookHi(), AppInfo.getBookWi(), pageSize, this.mDisplayInfo, getOrientation(), false);
	}
	
	final float getDefaultTransX(int pageSize) {
		return ViewerUtil.getDefaultTransX(AppInfo.getBookWi(), getDefaultPostScale(pageSize), mPageSize, this.mDisplayInfo, getOrientation());
	}
	
	final float getDefaultTransY(int pageSize) {
		return ViewerUtil.getDefaultTransY(AppInfo.getBookHi(), getDefaultPostScale(pageSize), mPageSize, this.mDisplayInfo, getOrientation());
	}
	
	final int getOrientation() {
		return getResources().getConfiguration().orientation;
	}

	
	/*** HDImage変数  ****************************************************************************************************************************************************/
	private int				mHDDivPerPageArray[] = new int[] {0, 0};  // set number for each line of FHD length
	private boolean                  mIsHasHDBitmap;
	/**
	 * The HD book size and HD tile size come from the Intent; index 0 of mHDDivPerPageArray holds
	 * the column count and index 1 the row count.
	 */
	private float  					 mHDBookW;
	private float  					 mHDBookH;
	private float 					mHDBookDivW;
	private float  					mHDBookDivH;
	private HttpDownloadManager mHDPageBitmapDownloadManager = null;
	
	/***
	 * 高解像度ページ画像数算出
	 */
	private void calculateHDImageCount(){
		if ((mHDBookW != 0) && (mHDBookH != 0) && (mHDBookDivW != 0) && (mHDBookDivH != 0)) {
			// Counts are computed only when all four values are non-zero, and otherwise stay 0.
			// For example, W=768 and DivW=1024 give ceil(3072/1024)=3 columns.
			mHDDivPerPageArray[0] = (int) Math.ceil((mHDBookW * 4.0f) / mHDBookDivW);
			mHDDivPerPageArray[1] = (int) Math.ceil((mHDBookH * 4.0f) / mHDBookDivH);
		}
	}
	
	/**
	 *  高画質のBitmapを取得する。一枚のcanvasに分割ファイルを加える方法
	 */
	void getHDBitmap(int pageNo) {
		System.gc();
		// Tile index i maps to column i / rows + 1 and row i % rows + 1, giving names like "x2y2".
		// With 4 rows, i=5 is column 2, row 2, and it is passed on as position 6.
		int hdBitmapCountPerPage = mHDDivPerPageArray[0] * mHDDivPerPageArray[1];
		for (int i = 0; i < hdBitmapCountPerPage; i++) {
			String file_name = "x" + ((i / mHDDivPerPageArray[1]) + 1) + "y" + ((i % mHDDivPerPageArray[1])+1);
			String uri = mBookUrl + "ipad/4/g_" + pageNo + "/" + file_name + ".jpg" + mAuthorString;
			String cacheFilePath = mStorage.getCacheHDZoomPagePath(pageNo, file_name + ".jpg");
			
			//キャッシュを取得
			if (FileCache.isExists(cacheFilePath) && !mIsSDCard) {
				Bitmap bit = JPEGFileCache.getImage(cacheFilePath, mKey, mIsDrm); 
				hdBitmapDownloaded(bit, pageNo, i + 1, VIEW_TYPE); // 高画質Bitmapのキャッシュが存在する場合
			} else {  //キャッシュが取れなかった場合は、ダウンロードタスクを作成
				HDPageBitmapDownloadTask task = new HDPageBitmapDownloadTask(this, mOpt, cacheFilePath, pageNo, i+1, VIEW_TYPE, mKey, mIsDrm);
				task.setUri(uri);

				if (mHDPageBitmapDownloadManager == null) {
					mHDPageBitmapDownloadManager = new HttpDownloadManager();
				}
				mHDPageBitmapDownloadManager.addTask(task);
			}
		}
	}	
	
	// NOTE: implements from HDPageBitmapDownloadable
	/**
	 * 
	 * @param result ダウンロードしたBitmap
	 * @param pageNo ページ番号 
	 * @param position 分割ファイルの番号(1から)
	 * @param viewType ビュータイプ (通常/拡大)
	 */
	@Override
	public void hdBitmapDownloaded(Bitmap result, int pageNo, int position, int viewType) {

		if (result == null) {
			return;
		}
		
		// Activityはdestroyされている場合は、timageviewはnull;
		if (this.mPageView == null) {
			result.recycle();
			return;
		}

		// 現在ImageViewに表示しているBitmapを取得。操作中にActivityの再生成処理が走った時などにnull
		Bitmap pageViewBit = ((BitmapDrawable) this.mPageView.getDrawable()).getBitmap();
		// The page bitmap can be null, and the tile is then dropped.
		if (pageViewBit == null) {		
			result.recycle();
			return;
		}

		// ImageView上のBitmapが書き込み可能かチェック。なければ、書き込み可能のBitmapに変換
		if (!pageViewBit.isMutable()) {
			// An immutable page bitmap is copied as mutable RGB_565 and then resized.
			// changeBitmapSize recycles that copy and returns a new bitmap from
			// Bitmap.createBitmap, which can be drawn on.
			pageViewBit = ((BitmapDrawable) this.mPageView.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true);
			pageViewBit = changeBitmapSize(pageViewBit, AppInfo.getBookWi() * mPageSize, AppInfo.getBookHi() * mPageSize);
		}

		// 高画質画像を低画質画像に書き込む倍率計算
		float imageSizeRate = 0.5f;
		
		// 書き込みするBitmapの情報を取得
		int w = result.getWidth();
		int h = result.getHeight();
		Rect src = new Rect(0, 0, w, h);
		
		// The tile is drawn straight into the page bitmap, so tiles build up on it across
		// callbacks.
		Canvas canvas = new Canvas(pageViewBit);

		// 高画質のCanvas上の座標の計算
		float baseWidth = mHDBookDivW * ((position - 1) / mHDDivPerPageArray[1]);
		// Position is split back into column and row the same way getHDBitmap built it, using
		// integer division. With 4 rows, position 6 gives indices 1 and 1; with 1024-pixel tiles
		// the base is (1024,1024), and after the 0.5 rate the tile is drawn from (512,512).
		float baseHeight = mHDBookDivH * ((position-1) % mHDDivPerPageArray[1]);
		float width = w + baseWidth;
		float height = h + baseHeight;

		// 画像の書き込み(低画質画像の上に、高画質画像を足す)
		canvas.drawBitmap(result, src, new Rect((int)(baseWidth * imageSizeRate), (int)(baseHeight * imageSizeRate), 
				(int)(width * imageSizeRate), (int)(height * imageSizeRate)), null);
		// The tile is no longer needed once it has been drawn onto the page.
		result.recycle();
		
		// ImageViewに書き込んだBitmapをセット
		this.mPageView.setImageDrawable(null);
		// The same composited bitmap is set again after the drawable is cleared, and invalidate
		// then redraws the view.
		this.mPageView.setImageBitmap(pageViewBit);
		this.mPageView.invalidate();		
	}
	
	
	/**
	 * SDImage関連
	 */
	private int					sdFloder; // ズーム率
	private float 				mSDBookW; // 全体画像の幅
	private float 				mSDBookH; // 全体画像の高さ
	private float 				mSDBookDivH;  // 分割画像の高さ
	private float 				mSDBookDivW; // 分割画像の幅
	private HttpDownloadManager mDetailPageBitmapDownloadManager = null;
	/**
	 * Detail tile grid: index 0 holds the column count and index 1 the row count, both filled by
	 * calculateSDImageCount.
	 */
	private int[]				mSDDivPerPageArray = new int[] {0, 0};  // SD画質用

	private void calculateSDImageCount(){
		if ((mSDBookW != 0) && (mSDBookH != 0) && (mSDBookDivW != 0) && (mSDBookDivH != 0)) {
			// For example, W=600, sdFloder=2 and DivW=512 give ceil(1200/512)=3 columns; if any
			// size is zero the counts stay 0 and no detail tiles are requested.
			mSDDivPerPageArray[0] = (int) Math.ceil((mSDBookW * sdFloder) / mSDBookDivW);
			mSDDivPerPageArray[1] = (int) Math.ceil((mSDBookH * sdFloder) / mSDBookDivH);
		}  
	}
	
	/**
	 * 拡大ページのビットマップをダウンロードする。一枚のcanvasに分割ファイルを加える方法
	 */
	void getDetailBitmap(int pageNo) {
		System.gc();
		// Same tile loop as getHDBitmap, but it uses the "3/g_" path and the zoom cache folder,
		// and results go to detailBitmapDownloaded.
		int sdBitmapCountPerPage = mSDDivPerPageArray[0] * mSDDivPerPageArray[1];
		for (int i=0; i< sdBitmapCountPerPage; i++) {
			String file_name = "x" + ((i / mSDDivPerPageArray[1])+1) + "y" + ((i % mSDDivPerPageArray[1])+1);
			String uri = mBookUrl + "3/g_" + pageNo + "/" + file_name + ".jpg" + mAuthorString;
			String cacheFilePath = mStorage.getCacheZoomPagePath(pageNo, file_name + ".jpg");
			//キャッシュを取得
			if (FileCache.isExists(cacheFilePath) && !mIsSDCard) {
				Bitmap bit = JPEGFileCache.getImage(cacheFilePath, mKey, mIsDrm); // Drm処理と、複合化処理を同時に行う								
				detailBitmapDownloaded(bit, pageNo, i+1, VIEW_TYPE);
			} else {  //キャッシュが取れなかった場合は、ダウンロードタスクを作成
				DetailPageBitmapDownloadTask task = new DetailPageBitmapDownloadTask(this, mOpt, cacheFilePath, pageNo, i+1, VIEW_TYPE, mKey, mIsDrm);
				task.setUri(uri);

				if (mDetailPageBitmapDownloadManager == null) {
					mDetailPageBitmapDownloadManager = new HttpDownloadManager();
				}
				mDetailPageBitmapDownloadManager.addTask(task);
			}
		}
	}
	
	// 拡大画像ダウンロード処理
	@Override
	public void detailBitmapDownloaded(Bitmap result, int pageNo, int position, int viewType) {
		
		if (result == null) {
			return;
		}
		
		// Activityはdestroyされている場合は、timageviewはnull;
		if (this.mPageView == null) {
			result.recycle();
			return;
		}
		
		// 現在ImageViewに表示しているBitmapを取得。操作中にActivityの再生成処理が走った時などにnull
		Bitmap pageViewBit = ((BitmapDrawable) this.mPageView.getDrawable()).getBitmap();
		if (pageViewBit == null) {		
			result.recycle();
			return;
		}

		// ImageView上のBitmapが書き込み可能かチェック。なければ、書き込み可能のBitmapに変換
		if (!pageViewBit.isMutable()) {
			pageViewBit = ((BitmapDrawable) this.mPageView.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true);
			pageViewBit = changeBitmapSize(pageViewBit, AppInfo.getBookWi() * mPageSize, AppInfo.getBookHi() * mPageSize);
		}
		
		// 低画質画像を高画質サイズに変更するための拡大率を算出
		float scaleRate = 1.0f;
		if (mIsHasHDBitmap) {
			// Without HD tiles the rate is 1, and tiles go at their native grid offsets on the
			// page bitmap, which is 3 times the book size. With HD tiles, for example
			// mHDBookW=768, mPageSize=2 and DivW=512, the rate is 1536/1536=1.0.
			scaleRate = (mHDBookW * mPageSize) / (mSDBookDivW * 3.0f); // 中画質画像と低画質画像の拡大率
		}
		
		// 書き込みするBitmapの情報を取得
		int x = (int) mSDBookDivW;
		int y = (int) mSDBookDivH;
		int w = result.getWidth();
		int h = result.getHeight();
		Rect src = new Rect(0, 0, w, h);
		
		Canvas canvas = new Canvas(pageViewBit);

		// 低画質のCanvas上の座標の計算
		int baseWidth = x * ((position - 1) / mSDDivPerPageArray[1]);
		// With 3 rows, position 5 gives column index 4/3=1 and row index 4%3=1, so with 512-pixel
		// tiles the tile covers (512,512) to (512+w,512+h) before scaling.
		int baseHeight = y * ((position-1) % mSDDivPerPageArray[1]);
		int width = w + baseWidth;
		int height = h + baseHeight;

		// 画像の書き込み(高画質画像の上に、低画質画像を足す)
		canvas.drawBitmap(result, src, new Rect((int)(baseWidth * scaleRate), (int)(baseHeight * scaleRate), (int)(width * scaleRate), (int)(height * scaleRate)), null);
		result.recycle();
		
		// ImageViewに書き込んだBitmapをセット
		this.mPageView.setImageDrawable(null);
		this.mPageView.setImageBitmap(pageViewBit);
		this.mPageView.invalidate();
	}

	/***Bitmapの変更処理 *****************************************************************************************/
	
	private Bitmap changeBitmapSize(Bitmap bit, int width, int height) {
		// A null input returns null, so callers that show the result may get null.
		if (bit == null) {
			return null;
		}
		
		Bitmap result = null;
		System.gc();
		try {
			// The whole source is stretched into a new RGB_565 bitmap of exactly width by height.
			result = Bitmap.createBitmap(width, height,
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(result);
			
			int w = bit.getWidth();
			int h = bit.getHeight();
			Rect src = new Rect(0, 0, w, h);
			Rect dst = new Rect(0, 0, width, height);
			
			canvas.drawBitmap(bit, src, dst, null);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			// On OutOfMemoryError the original bitmap is returned unscaled and is not recycled.
			return bit;
		}
		// On success the source bitmap is recycled, so callers must use only the returned bitmap
		// afterwards.
		if (!bit.isRecycled()) {
			bit.recycle();
		}
		return result;
	}
	
	 
	/***ボタンクリック処理*****************************************************************************************/

	// ペイント画面からビューワに遷移するのボタン処理
	public void btnRelease(View view) {
		Log.i("debug", "btnRelease");
		// Runs the same one-time save-and-leave sequence as the back key.
		if(!mIsBackKey) {
			mIsBackKey = true;
			mPaintView.savePenBitmap();
			transitionToViewer();
		}
	}
	
	// 線のアンドゥボタンのクリック処理
	public void btnUndo(View view){
		mPaintView.undo();
		mPaintView.invalidate();
		
		// すでにアンドゥが一定数より多い場所、pathがない場合は、アンドゥボタンを無効に
		if(mPaintView.getUndoNum() >= 10 || mPaintView.getPathListSize() == 0){
			findViewById(AppInfo.getIdIdentifier("btnUndo")).setEnabled(false);	
		}
	}
	
	/**
	 * Static, so it persists across instances of this activity; btnStrokeWidthPicker and
	 * btnColorPicker also set it to false.
	 */
	public static boolean mIsEraser = false;

	// ペンと消しゴムの切り替えボタンのクリック処理
	public void btnPaintEraserChanged(View view){
		String tag = view.getTag().toString();
		// Only the tags "pen" and "eraser" are handled, and only an actual change of mode switches
		// the paint and the buttons.
		if(tag.equals("pen")){
			if (mIsEraser == true) {
				mIsEraser = false;
				mPaintView.setIsErase(false);
				changeToPaintMode();
			}
		} else if(tag.equals("eraser")){
			if (mIsEraser == false) {
				mIsEraser = true;
				mPaintView.setIsErase(true);
				changeToEraserMode();
			}
		}
	}
	
	private void changeToPaintMode(){
		// Removing the transfer mode stops clearing pixels, and the saved pen width, cap and
		// colour are then restored.
		mPaint.setXfermode(null); // 消しゴムモードの解除
		
		// 描画前の設定を復元
		mPaint.setStrokeWidth(mSavedStrokeWidth);
		mPaint.setStrokeCap(mSavedCap);
		mPaint.setColor(getCurrentColor());

		findViewById(AppInfo.getIdIdentifier("btnPen_selected")).setVisibility(View.VISIBLE);
		findViewById(AppInfo.getIdIdentifier("btnPen")).setVisibility(View.GONE);
		findViewById(AppInfo.getIdIdentifier("btnEraser")).setVisibility(View.VISIBLE);
		findViewById(AppInfo.getIdIdentifier("btnEraser_selected")).setVisibility(View.GONE);

		findViewById(AppInfo.getIdIdentifier("eraserMenu")).setVisibility(View.GONE);

		// Displayed PenMenuBar 
		LinearLayout penMenuLL = (LinearLayout)findViewById(AppInfo.getIdIdentifier("penMenu"));
		displayMenuBar(penMenuLL);
	}
	
	private void changeToEraserMode(){
		// Change Botton Image 
		findViewById(AppInfo.getIdIdentifier("btnEraser_selected")).setVisibility(View.VISIBLE);
		findViewById(AppInfo.getIdIdentifier("btnEraser")).setVisibility(View.GONE);
		findViewById(AppInfo.getIdIdentifier("btnPen")).setVisibility(View.VISIBLE);
		findViewById(AppInfo.getIdIdentifier("btnPen_selected")).setVisibility(View.GONE);

		findViewById(AppInfo.getIdIdentifier("penMenu")).setVisibility(View.GONE);

		// Display EraserMenuBar 
		LinearLayout eraserMenuLL = (LinearLayout)findViewById(AppInfo.getIdIdentifier("eraserMenu"));
		displayMenuBar(eraserMenuLL);
		
		// The eraser uses a fixed width of 100 with PorterDuff CLEAR, which turns the pixels under
		// the stroke transparent instead of painting a colour.
		mPaint.setStrokeWidth(100);			// 消ゴムの幅設定
		mPaint.setStrokeCap(Paint.Cap.ROUND); // 太いマジック線の終端設定
		
		// 消しゴム
		PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
		mPaint.setXfermode(mode);
		
		// The width and colour submenus are hidden while erasing.
		findViewById(AppInfo.getIdIdentifier("StrokeMenu")).setVisibility(View.GONE);
		findViewById(AppInfo.getIdIdentifier("ColorMenu")).setVisibility(View.GONE);
	}
	
	// メニューバーを表示する
	private void displayMenuBar(LinearLayout menuLL){
		// 描画Menuをスライディングアニメーションする
		menuLL.setVisibility(View.VISIBLE);
		
		// スライディングアニメーションの設定(menuLL分下の位置から、表示位置の0f分までスライディングを実施)
		TranslateAnimation translate = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF,
				0f,
				TranslateAnimation.RELATIVE_TO_SELF,
				0f,
				TranslateAnimation.RELATIVE_TO_SELF,
				1,
				TranslateAnimation.RELATIVE_TO_SELF,
				0f		);
		// The menu slides up from one full menu height below its place to its final position over
		// 275 ms.
		translate.setDuration(275);
		menuLL.setAnimation(translate);
	}
	
	// メンバ変数に線太さを一時保存する
	private int mSavedStrokeWidth = 10;
	// メンバ変数に線の終端設定を一時保存する(SQUAREはマーカーとして半透明で描画)
	private Paint.Cap mSavedCap = Paint.Cap.ROUND;
	
	// 線太さ変更ボタンのクリック処理
	public void btnStrokeWidthPicker(View view){
		mIsEraser = false;
		LinearLayout ll = (LinearLayout)findViewById(AppInfo.getIdIdentifier("StrokeMenu"));
		// Opening the stroke menu closes the colour menu, so at most one of the two is open; a
		// second press closes it.
		if(ll.getVisibility() == View.GONE){
			findViewById(AppInfo.getIdIdentifier("ColorMenu")).setVisibility(View.GONE);
			ll.setVisibility(View.VISIBLE);	
		} else{
			ll.setVisibility(View.GONE);
		}
	}
	
	// 線太さ変更メニューのクリック処理
	public void btnStrokeChanged(View view){
		String tag = view.getTag().toString();
		
		// ペイントの太さ、濃さを設定
		if(tag.equals("thinLine")){
			mSavedStrokeWidth = WIDTH_THIN_LINE;
			mSavedCap = Paint.Cap.ROUND;
		} else if(tag.equals("bigLine")){
			mSavedStrokeWidth = WIDTH_BIG_LINE;
			mSavedCap = Paint.Cap.ROUND;
		} else if(tag.equals("thinMarker")){
			mSavedStrokeWidth = WIDTH_THIN_MARKER;
			mSavedCap = Paint.Cap.SQUARE;
		} else if(tag.equals("bigMarker")){
			mSavedStrokeWidth = WIDTH_BIG_MARKER;
			mSavedCap = Paint.Cap.SQUARE;
		}
		
		strokeChanged();
		findViewById(AppInfo.getIdIdentifier("StrokeMenu")).setVisibility(View.GONE);
	}
	
	// 線の太さ/濃さから、線ボタン画像の変更処理
	private void strokeChanged(){
		// Applies the saved pen settings to mPaint, including the translucent alpha for markers.
		mPaint.setStrokeWidth(mSavedStrokeWidth);
		mPaint.setColor(getCurrentColor());
		mPaint.setStrokeCap(mSavedCap);
		
		// The icon is chosen by cap first and then width, since thin line and thin marker both use
		// width 10. For example, SQUARE with 30 shows paint_big_marker.
		if(mSavedCap == Paint.Cap.ROUND){
			if (mSavedStrokeWidth == WIDTH_THIN_LINE) {
				mStrokeBotton.setBackgroundResource(AppInfo.getDrawableIdentifier("paint_thin_line"));
			} else {
				mStrokeBotton.setBackgroundResource(AppInfo.getDrawableIdentifier("paint_big_line"));
			}
		} else if(mSavedCap == Paint.Cap.SQUARE){
			if (mSavedStrokeWidth == WIDTH_THIN_MARKER) {
				mStrokeBotton.setBackgroundResource(AppInfo.getDrawableIdentifier("paint_thin_marker"));
			} else {
				mStrokeBotton.setBackgroundResource(AppInfo.getDrawableIdentifier("paint_big_marker"));
			}
		}
	}
	
	private View mStrokeBotton;
	// 線太さ変更ボタンのタッチ処理
	private void setStrokeStyle(MotionEvent event){
		int action = event.getAction();
		// DOWN shows the pressed version of the current icon and UP restores the normal one; other
		// actions leave the icon unchanged.
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if(mSavedCap == Paint.Cap.ROUND){
				if (mSavedStrokeWidth == WIDTH_THIN_LINE) {
					mStrokeBotton.setBackgroundResource(AppInfo.getDrawableIdentifier("paint_thin_line_selected"));
				} else {
					mStrokeBotton.setBackgroundResource(AppInfo.getDrawableIdentifier("paint_big_line_selected"));
				}
			} else if(mSavedCap == Paint.Cap.SQUARE){
				if (mSavedStrokeWidth == WIDTH_THIN_MARKER) {
					mStrokeBotton.setBackgroundResource(AppInfo.getDrawableIdentifier("paint_thin_marker_selected"));	
				} else {
					mStrokeBotton.setBackgroundResource(AppInfo.getDrawableIdentifier("paint_big_marker_selected"));	
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			strokeChanged();
			break;
		}
	}
	/**
	 * RRGGBB hex without alpha; the colour getters put an alpha byte in front of it.
	 */
	private String mSavedColorHex = "FF0000";
	
	
	// 色変更ボタンのクリック処理
	public void btnColorPicker(View view){
		mIsEraser = false;
		
		LinearLayout ll = (LinearLayout)findViewById(AppInfo.getIdIdentifier("ColorMenu"));
		// Mirrors btnStrokeWidthPicker: opening the colour menu closes the stroke menu.
		if(ll.getVisibility() == View.GONE){
			findViewById(AppInfo.getIdIdentifier("StrokeMenu")).setVisibility(View.GONE);
			ll.setVisibility(View.VISIBLE);	
		} else{
			ll.setVisibility(View.GONE);
		}
	}
	
	// 色変更メニューのクリック処理
	public void btnColorChanged(View view){
		// Picking a colour removes the CLEAR mode and reapplies the saved pen width and cap, so
		// the next stroke draws in pen style.
		mPaint.setXfermode(null); // 消しゴムモードの解除
		
		// アルファ値の初期化
		mPaint.setAlpha(0xFF);
		
		// 色menuの背景を変更
		mSavedColorHex =  view.getTag().toString();
		changedColorHighlight();

		mPaint.setColor(getCurrentColor());
		mPaint.setStrokeWidth(mSavedStrokeWidth);
		mPaint.setStrokeCap(mSavedCap);

		View btnColor = findViewById(AppInfo.getIdIdentifier("btnColor"));
		btnColor.setBackgroundColor(getCurrentUnclarityColor());
	}
	
	// 16進数表記の色情報+アルファ値を変換
	private int getCurrentColor() {
		String alpha = "FF";
		if (mSavedCap == Paint.Cap.SQUARE) {
			alpha = ALPHA_MARKER;
		}
		
		// 十進数表記に変換(type of long
		long colorL = Long.decode("0x" + alpha + mSavedColorHex);  
		int currentColor = (int)colorL;
		return currentColor;
	}

	// 16進数表記の色情報+アルファ値を変換
	private int getCurrentUnclarityColor() {
		// Always opaque, for the colour button background, so a marker colour still shows at full
		// strength.
		String alpha = "FF"; 
		// 十進数表記に変換(type of long
		long colorL = Long.decode("0x" + alpha + mSavedColorHex);  
		int currentColor = (int)colorL;
		return currentColor;
	}
	
	private int getColor(String color){
		// Adds opaque alpha so the result can be compared with the Color constants, for example
		// "FF0000" becomes 0xFFFF0000, which equals Color.RED.
		long colorL = Long.decode("0xFF" + color);  // 十進数表記に変換(type of long
		int currentColor = (int)colorL;
		return currentColor;
	}

	// 色メニューの状態を変更する
	private void changedColorHighlight(){
		colorHighlightDelete();
		// Any hex that matches none of the listed constants highlights the purple entry.
		switch(getColor(mSavedColorHex)){
		case Color.RED:
			findViewById(AppInfo.getIdIdentifier("colorRedBackground")).setBackgroundColor(Color.WHITE);
			break;
		case Color.BLUE:
			findViewById(AppInfo.getIdIdentifier("colorBlueBackground")).setBackgroundColor(Color.WHITE);
			break;
		case Color.YELLOW:
			findViewById(AppInfo.getIdIdentifier("colorYellowBackground")).setBackgroundColor(Color.WHITE);
			break;
		case Color.GREEN:
			findViewById(AppInfo.getIdIdentifier("colorGreenBackground")).setBackgroundColor(Color.WHITE);
			break;
		case Color.BLACK:
			findViewById(AppInfo.getIdIdentifier("colorBlackBackground")).setBackgroundColor(Color.WHITE);
			break;
		case Color.WHITE:
			findViewById(AppInfo.getIdIdentifier("colorWhiteBackground")).setBackgroundColor(Color.WHITE);
			break;
		default: 
			findViewById(AppInfo.getIdIdentifier("colorPurpleBackground")).setBackgroundColor(Color.WHITE);
			break;
		}
		findViewById(AppInfo.getIdIdentifier("ColorMenu")).setVisibility(View.GONE);
	}
	
	private void colorHighlightDelete(){
		// The tag of ColorMenuBackground holds the RRGGBB hex that every swatch is reset to before
		// one is highlighted.
		int defaultColor = getColor((String)findViewById(AppInfo.getIdIdentifier("ColorMenuBackground")).getTag());
		findViewById(AppInfo.getIdIdentifier("colorRedBackground")).setBackgroundColor(defaultColor);
		findViewById(AppInfo.getIdIdentifier("colorBlueBackground")).setBackgroundColor(defaultColor);
		findViewById(AppInfo.getIdIdentifier("colorYellowBackground")).setBackgroundColor(defaultColor);
		findViewById(AppInfo.getIdIdentifier("colorGreenBackground")).setBackgroundColor(defaultColor);
		findViewById(AppInfo.getIdIdentifier("colorPurpleBackground")).setBackgroundColor(defaultColor);
		findViewById(AppInfo.getIdIdentifier("colorBlackBackground")).setBackgroundColor(defaultColor);
		findViewById(AppInfo.getIdIdentifier("colorWhiteBackground")).setBackgroundColor(defaultColor);
	}
	
	// 描画をすべて消すボタンをクリックのと処理
	private AlertDialog mColorPickerDialog;
	public void btnShowAllDeleteDialog(View view) {
		AlertDialog.Builder builder =  new AlertDialog.Builder(this);
		builder.setMessage(AppInfo.getStringIdentifier("viewer_alert_paint_delete_message"));
		// The positive button has no listener and only closes the dialog; the paint bitmap is
		// cleared only from the negative button.
		builder.setPositiveButton(AppInfo.getString("util_cancel"), null);
		builder.setNegativeButton(AppInfo.getString("util_yes"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mPaintView.ClearPaintBitmap();
			}
		});
		
		mColorPickerDialog = builder.create();
		mColorPickerDialog.show();
	}
	
	/***ビューワへの遷移処理********************************************************************************************************/
	 // Activityの終了時の処理
	private void transitionToViewer() {
		// GC対象をnullにする
		mPaintView.clean();
		
		// The views and fields are set to null so that any download callback arriving later sees
		// mPageView as null and recycles its bitmap.
		ViewUtil.cleanupView(mPaintView);
		ViewUtil.cleanupView(mPageView);
		mPageView.setImageDrawable(null);
		mPaintView.setImageDrawable(null);
		mPaintView = null;
		mPageView = null;
		mPaint = null;
		mDisplayInfo = null;
		mOpt = null;
		// BitmapDownloadTasksを破棄
		if (mPageBitmapDownloadManager != null) {
			mPageBitmapDownloadManager.deleteTasks();
			mPageBitmapDownloadManager.destroy();
			mPageBitmapDownloadManager = null;
		}
		// DetailBitmapDownloadTasksを破棄
		if (mDetailPageBitmapDownloadManager != null) {
			mDetailPageBitmapDownloadManager.deleteTasks();
			mDetailPageBitmapDownloadManager.destroy();
			mDetailPageBitmapDownloadManager = null;
		}
		
		if (mHDPageBitmapDownloadManager != null) {
			mHDPageBitmapDownloadManager.deleteTasks();
			mHDPageBitmapDownloadManager.destroy();
			mHDPageBitmapDownloadManager = null;
		}
		
		mStorage = null;
		ViewUtil.cleanupView(findViewById(AppInfo.getIdIdentifier("Frame")));	
		System.gc();
		
		Intent intent = new Intent();
		// The result index is zero-based, so page 5 returns index 4, with result code 1005.
		intent.putExtra("index", mPageNumber - 1);
		setResult(1005, intent);
		finish();
	}

	
	/**
	 * HDImageView(x, y)
	 */
	@Override
	public void hdBitmapDownloaded(Bitmap result, int pageNo, int col, int row,
			int viewType) {

		// This overload receives 1-based column and row directly instead of one position number.
		if (result == null) {
			return;
		}
		
		// Activityはdestroyされている場合は、timageviewはnull;
		if (this.mPageView == null) {
			result.recycle();
			return;
		}

		// 現在ImageViewに表示しているBitmapを取得。操作中にActivityの再生成処理が走った時などにnull
		Bitmap pageViewBit = ((BitmapDrawable) this.mPageView.getDrawable()).getBitmap();
		if (pageViewBit == null) {		
			result.recycle();
			return;
		}
		
		// ImageView上のBitmapが書き込み可能かチェック。なければ、書き込み可能のBitmapに変換
		if (!pageViewBit.isMutable()) {
			pageViewBit = ((BitmapDrawable) this.mPageView.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true);
			pageViewBit = changeBitmapSize(pageViewBit, AppInfo.getBookWi() * mPageSize, AppInfo.getBookHi() * mPageSize);
		}
		
		// 高画質画像を低画質画像に書き込む倍率計算
		float imageSizeRate = 0.5f;
		
		// 書き込みするBitmapの情報を取得
		int w = result.getWidth();
		int h = result.getHeight();
		Rect src = new Rect(0, 0, w, h);
		
		Canvas canvas = new Canvas(pageViewBit);

		// 高画質のCanvas上の座標の計算
		float baseWidth = mHDBookDivW * (col - 1);
		// For example, column 2 and row 3 with 1024-pixel HD tiles give a base of (1024,2048),
		// which the 0.5 rate places at (512,1024).
		float baseHeight = mHDBookDivH * (row - 1);
		float width = w + baseWidth;
		float height = h + baseHeight;

		// 画像の書き込み(低画質画像の上に、高画質画像を足す)
		canvas.drawBitmap(result, src, new Rect((int)(baseWidth * imageSizeRate), (int)(baseHeight * imageSizeRate), 
				(int)(width * imageSizeRate), (int)(height * imageSizeRate)), null);
		result.recycle();
		
		// ImageViewに書き込んだBitmapをセット
		this.mPageView.setImageDrawable(null);
		this.mPageView.setImageBitmap(pageViewBit);
		this.mPageView.invalidate();

	}

	/**
	 * DetailImageView(x, y)
	 */
	@Override
	public void detailBitmapDownloaded(Bitmap result, int pageNo, int col,
			int row, int viewType) {

		if (result == null) {
			return;
		}
		
		// Activityはdestroyされている場合は、timageviewはnull;
		if (this.mPageView == null) {
			result.recycle();
			return;
		}
		
		// 現在ImageViewに表示しているBitmapを取得。操作中にActivityの再生成処理が走った時などにnull
		Bitmap pageViewBit = ((BitmapDrawable) this.mPageView.getDrawable()).getBitmap();
		if (pageViewBit == null) {		
			result.recycle();
			return;
		}

		// ImageView上のBitmapが書き込み可能かチェック。なければ、書き込み可能のBitmapに変換
		if (!pageViewBit.isMutable()) {
			pageViewBit = ((BitmapDrawable) this.mPageView.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true);
			pageViewBit = changeBitmapSize(pageViewBit, AppInfo.getBookWi() * mPageSize, AppInfo.getBookHi() * mPageSize);
		}
		
		// 低画質画像を高画質サイズに変更するための拡大率を算出
		float scaleRate = 1.0f;
		if (mIsHasHDBitmap) {
			scaleRate = (mHDBookW * mPageSize) / (mSDBookDivW * 3.0f); // 中画質画像と低画質画像の拡大率
		}
		
		// 書き込みするBitmapの情報を取得
		int w = result.getWidth();
		int h = result.getHeight();
		Rect src = new Rect(0, 0, w, h);
		
		Canvas canvas = new Canvas(pageViewBit);

		// 低画質のCanvas上の座標の計算
		int baseWidth = (int) (mSDBookDivW * (col - 1));
		// The offsets are truncated to int before scaling; for example, column 3 and row 1 with
		// 512-pixel tiles give a base of (1024,0).
		int baseHeight = (int) (mSDBookDivH * (row - 1));
		int width = w + baseWidth;
		int height = h + baseHeight;

		// 画像の書き込み(高画質画像の上に、低画質画像を足す)
		canvas.drawBitmap(result, src, new Rect((int)(baseWidth * scaleRate), (int)(baseHeight * scaleRate), 
				(int)(width * scaleRate), (int)(height * scaleRate)), null);
		result.recycle();
		
		// ImageViewに書き込んだBitmapをセット
		this.mPageView.setImageDrawable(null);
		this.mPageView.setImageBitmap(pageViewBit);
		this.mPageView.invalidate();
	}
}
