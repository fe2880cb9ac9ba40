/*
 * Shows every page of a book as a grid of thumbnails and reports the chosen page back to the
 * caller. Each grid cell queues a ThumbnailPageBitmapDownloadTask on the shared
 * HttpDownloadManager, and the task calls ImageAdapter.thumbnailDownloaded, which swaps the cell's
 * progress bar for the image. For right-bound books the cell count is padded to whole rows and
 * every position is mirrored within its row by toRightPosition, both when drawing and when
 * handling taps. A tap returns RESULT_OK with the zero-based page index, the index tab returns
 * RESULT_TRANSITION_TO_INDEX, and background music follows the same isPauseBgmOnPause scheme as
 * the index list.
 */
package com.dalvivo.actibook.viewer.index;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.bgm.entity.BgmInfo;
import com.dalvivo.actibook.bgm.util.BgmUtil;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.media.entity.MediaState;
import com.dalvivo.actibook.service.asynctask.ThumbnailPageBitmapDownloadTask;
import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.ThumbnailDownloadable;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.ViewUtil;
import com.dalvivo.actibook.viewer.constants.ViewerConstants;

/**
 * サムネイル一覧画面アクティビティ
 *
 */
public class ThumbnailListActivity extends ActiBookBaseActivity {

	private static final String TAG = "ThumbnailListActivity";
	private Storage mStorage;
	int mTotal;
	int mPageCount;
	String mBookId;
	String mAuthorString;
	String mBookUrl;
	private String mKey;

	/**
	 * One manager per activity; its tasks are deleted on rotation, on back and in onDestroy, and
	 * only onDestroy destroys it.
	 */
	HttpDownloadManager mDownloadManager = new HttpDownloadManager();
	GridView imagegrid;

	/**
	 * Starts at 4 and is replaced from resources when the orientation is landscape or portrait;
	 * any other orientation keeps the previous value.
	 */
	int columns = 4;
	private ImageButton mThumbnailButton;
	private ImageButton mIndexButton;
	boolean mIsToRight = false;
	boolean mIsIndexExists = false;

	private ImageView mThumbnailSelected;
	private ImageView mIndexSelected;

	private BgmInfo bookMusicInfo;
	private BgmInfo pageMusicInfo;

	/**
	 * onPause 時に音楽を一時停止するか否か。
	 * 画面遷移時など、音楽を止めない場合は false にする。
	 */
	private boolean isPauseBgmOnPause;
	private String mBookPath;

	/**
	 * Book and screen sizes only set the cell size and aspect ratio; getIntentExtra replaces these
	 * initial values, falling back to 1024 by 768 for the screen.
	 */
	private float bookW = 1;
	private float bookH = 1;
	private float phoneW = 768f;
	private float phoneH = 1024f;
	private boolean mIsDrm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppInfo.getLayoutIdentifier("thumbnail"));
		mBookPath = this.getIntent().getStringExtra("book_path");
		mStorage =new Storage(mBookPath);

		// The device key is handed to every download task created in getView.
		mKey = AppApplication.deviceKey;
		
		init_phone_image_grid();
		setMenu();
	}

	/**
	 * 画面回転時の処理
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Pending downloads are cancelled before their views are released, then the layout is
		// inflated again and set up as in onCreate so the columns match the new orientation.
		mDownloadManager.deleteTasks();
		ViewUtil.cleanupView(findViewById(AppInfo.getIdIdentifier("layout_main")));

		System.gc();

		setContentView(AppInfo.getLayoutIdentifier("thumbnail"));
		mStorage =new Storage(mBookPath);
		mKey = AppApplication.deviceKey;

		// onCreateと同じ処理をさせます。
		init_phone_image_grid();
		setMenu();
	}

	private void getIntentExtra() {
		Intent intent = getIntent();

		mBookUrl = intent.getStringExtra("book_url");
		mBookId = intent.getStringExtra("book_id");
		mAuthorString = intent.getStringExtra("author_string");

		mTotal = intent.getIntExtra("total", 0);

		this.bookMusicInfo = intent.getParcelableExtra("book_music");
		this.pageMusicInfo = intent.getParcelableExtra("page_music");

		mIsToRight = intent.getBooleanExtra("is_to_right", false);

		mIsIndexExists = intent.getBooleanExtra("isIndexExists", false);

		// DRM参照判断
		mIsDrm = intent.getBooleanExtra("is_drm", false);

		// The fallback is parsed from a string resource even when the extra is present, so the
		// resource must hold an integer or parseInt throws NumberFormatException.
		bookW = intent.getFloatExtra("book_w", Integer.parseInt(AppInfo.getString("book_thumbnail_img_width")));
		bookH = intent.getFloatExtra("book_h", Integer.parseInt(AppInfo.getString("book_thumbnail_img_hight")));
		phoneW = intent.getFloatExtra("phoneW", 1024f);
		phoneH = intent.getFloatExtra("phoneH", 768f);
	}

	/**
	 * GridViewの設定
	 */
	private void init_phone_image_grid() {
		mThumbnailSelected = (ImageView) findViewById(AppInfo.getIdIdentifier("thumb_selected"));
		mThumbnailButton = (ImageButton) findViewById(AppInfo.getIdIdentifier("ThumbnailButton"));
		mIndexSelected = (ImageView) findViewById(AppInfo.getIdIdentifier("index_selected"));
		mIndexButton = (ImageButton) findViewById(AppInfo.getIdIdentifier("IndexButton"));
		mThumbnailButton.setVisibility(View.INVISIBLE);
		mThumbnailSelected.setVisibility(View.VISIBLE);

		// Must run before the column and adapter setup below, which read mTotal, mIsToRight and
		// mBookUrl; being called from here, the extras are read again after each rotation.
		getIntentExtra();

		imagegrid = (GridView) findViewById(AppInfo.getIdIdentifier("PhoneImageGrid"));
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			columns = Integer.parseInt(AppInfo.getString("book_thumbnail_colmus_landscape"));
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			columns = Integer.parseInt(AppInfo.getString("book_thumbnail_colmus_portrait"));
		}

		imagegrid.setNumColumns(columns);

		if (mIsToRight) { // 右綴じ
			// 余りを計算
			int addcolumns = 0;
			// Pads the count to a multiple of the column count so mirrored positions in the last
			// row exist; e.g. 10 pages in 4 columns leaves remainder 2, adds 2 and gives 12 cells,
			// the two extra ones drawn blank.
			if ((mTotal % columns) > 0) {
				addcolumns = columns - (mTotal % columns);
			}
			imagegrid.setAdapter(new ImageAdapter(this.getApplicationContext(), mTotal + addcolumns, mBookUrl));
		} else {
			imagegrid.setAdapter(new ImageAdapter(this.getApplicationContext(), mTotal, mBookUrl));
		}

		imagegrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
                int pos = position;
				if (mIsToRight) {// 右綴じ
					pos = toRightPosition(pos);
				}
				// Padding cells map to positions at or beyond mTotal and are ignored.
				if (pos < mTotal) {
					// 音楽を止めずに遷移
					isPauseBgmOnPause = false;
					Intent intent = new Intent();
					intent.putExtra("index", pos);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});
	}

	/**
	 * 右綴りの場合の座標を変換
	 *
	 * @param pos
	 *            元座標位置
	 * @return 変換後座標
	 */
	public int toRightPosition(int pos) {
		// Integer division happens before Math.ceil, so row is simply pos / columns + 1, counted
		// from one.
		int row = (int) (Math.ceil((pos) / columns) + 1);
		int sol = row;
		// For the first row both forms give 1, so the branch only matters from the second row on.
		if (row > 1) {
			sol = 1 + (row - 1) * columns;
		}
		// The result is the cell mirrored within its row: with 4 columns, pos 0 gives 1 + 4 - 1 -
		// 1 = 3, and pos 5 (row 2, sol 5) gives 5 + 8 - 6 - 1 = 6.
		int ret = sol + columns * row - (pos + 1) - 1;
		return ret;
	}

	@Override
	public void onResume() {
		super.onResume();
		this.isPauseBgmOnPause = true;

		MediaState mediaState = ((AppApplication) getApplication()).getMediaState();
		int type = mediaState.getMediaType();
		int state = mediaState.getState();

		// Link music whose state is 2 is resumed; otherwise book or page music is started from the
		// infos read in getIntentExtra.
		if ((type == ViewerConstants.PAGE_LINK_MUSIC_TYPE || type == ViewerConstants.LINK_MUSIC_TYPE)
				&& state == 2) {
			BgmUtil.resume(this);
		} else {
			// 通常はこれで再生します。
			BgmUtil.playBookOrPageMusic(this, bookMusicInfo, pageMusicInfo);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (this.isPauseBgmOnPause) {
			BgmUtil.pause(this);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		DebugUtil.i(TAG, "onBackPressed");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		DebugUtil.i(TAG, "onKeyDown");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back cancels queued thumbnail downloads and leaves with the music still playing; any
			// other key sets the pause flag again.
			mDownloadManager.deleteTasks();
			// 音楽を止めずに戻る
			isPauseBgmOnPause = false;
		} else {
			isPauseBgmOnPause = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void setMenu() {

		// 目次表示ボタン
		mIndexButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				mIndexButton.setVisibility(View.GONE);
				mIndexSelected.setVisibility(View.VISIBLE);
				mThumbnailButton.setVisibility(View.VISIBLE);
				mThumbnailSelected.setVisibility(ImageView.GONE);
				// 音楽を止めずに遷移
				isPauseBgmOnPause = false;
				// No page index is attached; the result code alone asks for the index screen.
				setResult(ViewerConstants.RESULT_TRANSITION_TO_INDEX);
				finish();
			}
		});// mIndexButton

		// Without a table of contents the whole index tab area is hidden, so only the thumbnail
		// tab shows.
		if (!mIsIndexExists) { // 目次が無い
			findViewById(AppInfo.getIdIdentifier("index_layout")).setVisibility(View.GONE);
		}
	}// setMenu

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Tasks are deleted before the manager is destroyed, and the images set on the layout are
		// released afterwards.
		mDownloadManager.deleteTasks();
		mDownloadManager.destroy();

		// レイアウトに設定したイメージを解放します。
		ViewUtil.cleanupView(this.findViewById(AppInfo.getIdIdentifier("layout_main")));
	}

	/**
	 * ImageAdapter
	 */
	public class ImageAdapter extends BaseAdapter implements ThumbnailDownloadable {
		private Context mContext;

		private int mCount;
		private String mBookUrl;

		public ImageAdapter(Context c, int count, String url) {
			mContext = c;
			mCount = count;
			mBookUrl = url;
		}

		public int getCount() {
			return mCount;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a fresh cell on every call without reusing convertView, and each call for a real
		 * page queues a new download task.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			int imgWidth = 200;
			int imgHight = 200;
			int spacing = 20;

			// Cell width is the screen side matching the orientation divided by columns, less
			// spacing, and height follows the book's aspect ratio; e.g. landscape on 1024 by 768
			// with 4 columns and a 600 by 800 book gives width 1024/4 - 20 = 236 and height 236 *
			// 800/600 - 20 = 294.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// 横向きでは画面の長い辺を幅とする
				if (phoneW > phoneH) {
					imgWidth = (int) ((phoneW / (float) columns) - spacing);
					imgHight = (int) ((imgWidth * (bookH / bookW)) - spacing);
				} else {
					imgWidth = (int) ((phoneH / (float) columns) - spacing);
					imgHight = (int) ((imgWidth * (bookH / bookW)) - spacing);
				}
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// 縦向きでは画面の短い辺を幅とする
				if (phoneW < phoneH) {
					imgWidth = (int) ((phoneW / (float) columns) - spacing);
					imgHight = (int) ((imgWidth * (bookH / bookW)) - spacing);
				} else {
					imgWidth = (int) ((phoneH / (float) columns) - spacing);
					imgHight = (int) ((imgWidth * (bookH / bookW)) - spacing);
				}
			}
			LinearLayout ll = new LinearLayout(mContext.getApplicationContext());
			ll.setLayoutParams(new AbsListView.LayoutParams(imgWidth, imgHight));
			ll.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

			ProgressBar progressBar = new ProgressBar(mContext.getApplicationContext());
			progressBar.setId(AppInfo.getIdentifier("ProgressBar", "view"));
			ImageView iView = new ImageView(mContext.getApplicationContext());

			BitmapFactory.Options opt = new BitmapFactory.Options();
			// RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, halving thumbnail
			// memory.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			opt.inPurgeable = true;

			iView.setId(AppInfo.getIdentifier("imageview", "ImageView"));
			iView.setVisibility(View.GONE);

			// The drawn position is mirrored the same way as taps, so the page shown in a cell and
			// the page returned for it agree.
			if (mIsToRight) {
				position = toRightPosition(position);
			}
			if (position < mTotal) {
				// The URL and the cache file both use the one-based page number, while position
				// stays zero-based.
				String uri = mBookUrl + AppInfo.getString("book_thumbnail_img") + (position + 1) + ".jpg" + mAuthorString;
				String cacheFilePath = mStorage.getCacheThumbnailPath(position+1);

				ThumbnailPageBitmapDownloadTask task = new ThumbnailPageBitmapDownloadTask(this, iView, opt, cacheFilePath, progressBar, mKey, mIsDrm);
				task.setUri(uri);
				mDownloadManager.setMaxTaskNumber(10);
				mDownloadManager.addTask(task);
			} else {
				// Padding cells get no download: the spinner is hidden and an empty image shown.
				progressBar.setVisibility(View.GONE);
				iView.setVisibility(View.VISIBLE);
			}

			ll.addView(progressBar);
			ll.addView(iView, createParam(imgWidth, imgHight));
			return ll;
		}

		private LinearLayout.LayoutParams createParam(int w, int h) {
			return new LinearLayout.LayoutParams(w, h);
		}

		public void thumbnailDownloaded(ImageView iView, Bitmap bit, ProgressBar progressBar) {
			// A null bitmap leaves the progress bar visible and the image hidden.
			if (bit != null) {
				progressBar.setVisibility(View.GONE);
				iView.setImageBitmap(bit);
				iView.setVisibility(View.VISIBLE);
			}
		}
	}
}
