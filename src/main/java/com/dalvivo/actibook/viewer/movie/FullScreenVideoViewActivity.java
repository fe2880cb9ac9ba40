/*
 * Shows a page movie full screen inside a PageMovieView, taking its link, book URL and author
 * string from the launching intent and its playback position from the application's shared
 * MediaState. The exit button and the back key both run goBackToPageVideoView, which writes the
 * view's position and state back into that MediaState and returns it with result code 1026. A
 * playback error instead tears the view down and finishes with no result set. Pausing pauses the
 * player and marks the activity paused, so a later resume does not reload the movie.
 */
package com.dalvivo.actibook.viewer.movie;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.bgm.util.BgmUtil;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.media.entity.MediaState;
import com.dalvivo.actibook.service.interfaces.PageEmbedVideoViewListener;

public class FullScreenVideoViewActivity extends ActiBookBaseActivity {

	private AppApplication application;
	private PageMovieView mEmbedVideoViewLayout;
	private ImageButton mUnFullScreenButton;
	private boolean mIsActivityPause;
	/**
	 * Link of the movie being shown; its width and height set the thumbnail's aspect in
	 * setFullScreenThumbnail.
	 */
	private PageLink movieLink;
	private int mDisplayW;
	private MediaState mediaState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(AppInfo
				.getLayoutIdentifier("fullscreen_videoview"));

		Intent intent = getIntent();
		this.movieLink = intent.getParcelableExtra("movie_link");
		String bookUrl = intent.getStringExtra("book_url");
		String authorString = intent.getStringExtra("author_string");
		this.application = (AppApplication)getApplication();
		// The same MediaState object is later updated in goBackToPageVideoView and sent back as a
		// result extra.
		this.mediaState = this.application.getMediaState();

		mEmbedVideoViewLayout = (PageMovieView) findViewById(AppInfo
				.getIdIdentifier( "full_screen_video_view"));
        this.mEmbedVideoViewLayout.setBookUrl(bookUrl);
        this.mEmbedVideoViewLayout.setAuthorString(authorString);
        this.mEmbedVideoViewLayout.setMovieLink(this.movieLink);
        this.mEmbedVideoViewLayout.setMediaState(this.mediaState);
        this.mEmbedVideoViewLayout.setApplication(this.application);
        // The setters above run before init so init sees the URL, link, state and application.
        this.mEmbedVideoViewLayout.init();
		mEmbedVideoViewLayout
				.setPageEmbedVideoViewDownloadListener(new PageEmbedVideoViewListener() {
					@Override
					public void onLoadingComplete() {
					}

					@Override
					public void onPlayError() {
						// Fullscreen is cleared and the player stopped before views are removed,
						// and finish is called without setResult, so the caller gets no result for
						// an error.
						mEmbedVideoViewLayout.setIsFullscreen(false);
						mEmbedVideoViewLayout.stop();
						mEmbedVideoViewLayout.removeAllViews();
						FullScreenVideoViewActivity.this.finish();
					}
				});
		this.mEmbedVideoViewLayout.setPauseMaskScaleType(ImageView.ScaleType.CENTER_INSIDE);
		this.mEmbedVideoViewLayout.displayExitFullScreenBtn();
		this.mEmbedVideoViewLayout.setIsFullscreen(true);

		// Seeds the view with the position recorded in the shared state, so playback continues
		// from where the page view left it.
		this.mEmbedVideoViewLayout.updatePlayedTime(mediaState.getCurrentPosition());

		this.mUnFullScreenButton = this.mEmbedVideoViewLayout.getExitFullScreenButton();
		mUnFullScreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FullScreenVideoViewActivity.this.goBackToPageVideoView();
			}
		});
		mEmbedVideoViewLayout.getPlayerLayout()
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mEmbedVideoViewLayout.onSingleTapConfirmed();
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

		// state 2: the movie is playing
		if(this.mediaState.getState() == 2){
			BgmUtil.pause(this);
		}

		setFullScreenThumbnail();
		// mIsActivityPause is set in onPause and never cleared here, so load runs only on the
		// first resume; later resumes keep the already loaded player.
		if (!mIsActivityPause) {
			this.mEmbedVideoViewLayout.load();
		}


	}

	@Override
	public void onBackPressed() {
		goBackToPageVideoView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Display width can change on rotation, so the thumbnail size is recomputed from the new
		// width.
		setFullScreenThumbnail();
		super.onConfigurationChanged(newConfig);
	}

	private void setFullScreenThumbnail() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		this.mDisplayW = metrics.widthPixels;
		// Width is the display width; height is display width divided by the link width, times the
		// link height, then cast to int.
		mEmbedVideoViewLayout.setVideoThumbnail(
				mDisplayW,
				(int) (mDisplayW / this.movieLink.getW() * this.movieLink
						.getH()));

	}

	private void goBackToPageVideoView() {
		Intent intent = new Intent();
		// The position and state are copied into mediaState before putExtra so the returned extra
		// carries the latest values.
		this.mediaState.setCurrentPosition(this.mEmbedVideoViewLayout.getCurrentPosition());
		this.mediaState.setState(this.mEmbedVideoViewLayout.getState());

		intent.putExtra("movie_link", this.movieLink);
		intent.putExtra("media_state", this.mediaState);
		// setResult must run before finish for the caller to receive code 1026 with these extras.
		setResult(1026, intent);
		FullScreenVideoViewActivity.this.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();

		this.mEmbedVideoViewLayout.pausePlayer();
		// Marks the pause so onResume skips load when the activity comes back.
		mIsActivityPause = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.mEmbedVideoViewLayout.removeAllViews();
	}

}
