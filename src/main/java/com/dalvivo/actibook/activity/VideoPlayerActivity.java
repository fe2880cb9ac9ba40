/*
 * Plays a page-embedded video full screen and returns to the book viewer with a result that says
 * where to go next. The cached file is played when it is not empty and its size matches the page's
 * recorded movie size; otherwise the URL is played. A horizontal flick or the back key stops
 * playback and returns result 1006 with a target page from ViewerUtil, completion returns 1006
 * with the video's own page, and playback errors return 1007. Each of these exits clears
 * BaseViewerActivity.mIsVideoPlay before finishing.
 */
package com.dalvivo.actibook.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.dalvivo.actibook.activity.viewer.BaseViewerActivity;
import com.dalvivo.actibook.entity.Page;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.PageModel;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.ViewerUtil;
import com.dalvivo.actibook.viewer.movie.PageEmbedVideoView;

import java.io.File;

public class VideoPlayerActivity extends ActiBookBaseActivity{
	private PageEmbedVideoView vv;
	/**
	 * Page position and layout flags from the intent, passed to ViewerUtil.getNextPageNo to choose
	 * the page to return to.
	 */
	private int mPageNo;
	private int mPageCount;
	private boolean mIsToRight;
	private boolean mIsSpread;

	/**
	 * X of the last ACTION_DOWN and of the ACTION_UP that follows it, compared to detect a flick.
	 */
	private float lastTouchX;
	private float currentX;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppInfo.getLayoutIdentifier("video_player"));

		Intent intent = getIntent();
		String videoFilePath = intent.getStringExtra("video_file_path");
		String mBookId = intent.getStringExtra("book_id");
		String url = intent.getStringExtra("url");
	    mPageNo = intent.getIntExtra("page_no", 0);
		mPageCount = intent.getIntExtra("total", 0);
		mIsToRight = intent.getBooleanExtra("is_to_right", false);
		mIsSpread = intent.getBooleanExtra("is_spread", false);

		vv = (PageEmbedVideoView)findViewById(AppInfo.getIdIdentifier("video"));

		videoFilePath = FileCache.replaceSystemFileName(videoFilePath);

		PageModel pModelnew = PageModel.getInstance(this);
		// page is used without a null check, so the model must hold this book and page number.
		Page page =pModelnew.getPage(mBookId, mPageNo);
		pModelnew.close();

		// A recorded size of null or "0" skips the check; for example, a recorded size of 1048576
		// with a 500000-byte file switches to the URL.
		if((page.getMovieSize()!=null)&&(!page.getMovieSize().equals("0"))){
			if(new File(videoFilePath).length()!=Long.parseLong(page.getMovieSize())){
				videoFilePath = url;
			}
		}

		// File.length is 0 for a missing file too, so both an absent and an empty cache file fall
		// back to the URL.
		if(new File(videoFilePath).length()==0){
			videoFilePath = url;
		}
		vv.setOnTouchListener(new FlickTouchListener());
		vv.requestFocus();
		vv.setVideoPath(videoFilePath);
		vv.requestFocusFromTouch();
		vv.setKeepScreenOn(true);

		vv.setOnCompletionListener(new OnCompletionListener() {

			public void onCompletion(MediaPlayer mp) {
				// vv is set to null after stopping, so onResume, onPause and onDestroy skip the
				// stopped player.
				if(vv != null) {
					vv.stopPlayback();
					vv = null;
				}

				Intent intent = new Intent();
				intent.putExtra("pre_page_no", mPageNo);
				intent.putExtra("index", mPageNo);
				intent.putExtra("course", -1);
				// Result 1006 with index set to the video's own page and course set to -1.
				setResult(1006, intent);
				BaseViewerActivity.mIsVideoPlay = false;
				finish();
			}
		});
		vv.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Every error code takes the same path; returning true marks the error as handled,
				// so the completion listener is not called as well.
				switch (what) {
					case MediaPlayer.MEDIA_ERROR_UNKNOWN:
						transitionToViewerAndNotifyMediaError();
						break;
					case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
						transitionToViewerAndNotifyMediaError();
						break;
					case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
						transitionToViewerAndNotifyMediaError();
						break;
					default:
						transitionToViewerAndNotifyMediaError();
						break;
				}
				return true;// ダイアログを表示しない
			}
		});
	}


	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (vv != null) {
			vv.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (vv != null) {
			vv.pause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(vv != null)
			vv.stopPlayback();
	}

	/**
	 * cource values 1 and 0 are passed on as they are, and any other value is treated as -1; the
	 * chosen page goes in index and the current page in pre_page_no.
	 */
	private void transitionToViewer(int cource) {

		if(vv != null) {
			vv.stopPlayback();
			vv = null;
		}

		Intent intent = new Intent();
		intent.putExtra("pre_page_no", mPageNo);
		if(cource == 1){
			int nextPageNo = getNextPageNo(1);
			intent.putExtra("index", nextPageNo);
			intent.putExtra("course", 1);
		} else if (cource == 0){
			int nextPageNo = getNextPageNo(0);
			intent.putExtra("index", nextPageNo);
			intent.putExtra("course", 0);
		} else{
			int nextPageNo = getNextPageNo(-1);
			intent.putExtra("index", nextPageNo);
			intent.putExtra("course", -1);
		}

		setResult(1006, intent);
		BaseViewerActivity.mIsVideoPlay = false;
		finish();
	}
	// 再生エラーを通知してビューアへ戻る
	private void transitionToViewerAndNotifyMediaError() {
		if(vv != null) {
			vv.stopPlayback();
			vv = null;
		}
		Intent intent = new Intent();
		intent.putExtra("video_page_no", mPageNo);
		// Result 1007 carries only the video's page number, under video_page_no.
		setResult(1007, intent);
		BaseViewerActivity.mIsVideoPlay = false;
		finish();
	}

	private int getNextPageNo(int cource) {
		return ViewerUtil.getNextPageNo(mPageNo, mPageCount, cource, mIsToRight, mIsSpread, isPortrait());
	}

	final int getOrientation() {
		return this.getResources().getConfiguration().orientation;
	}

	final Boolean isPortrait() {
		return getOrientation() == Configuration.ORIENTATION_PORTRAIT;
	}

	private class FlickTouchListener implements OnTouchListener {

		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				lastTouchX = event.getX();

				break;

			case MotionEvent.ACTION_UP:

				currentX = event.getX();

				// Moves under 10 pixels are taken as taps and ignored; a rightward move (down at
				// 100, up at 200) exits with course 0, and a leftward move exits with course 1.
				final int FLICK_DIST = 10;
					if(Math.abs(lastTouchX - currentX) < FLICK_DIST){
					return true;
				}

				if(lastTouchX < currentX){
					transitionToViewer(0);
				}

				if(lastTouchX > currentX){
					transitionToViewer(1);
				}
				break;
			}

			return true;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK ) {

			transitionToViewer(-1);
		}
		// The key is reported as not handled, but transitionToViewer has already set the result
		// and called finish.
		return false;
	}
}
