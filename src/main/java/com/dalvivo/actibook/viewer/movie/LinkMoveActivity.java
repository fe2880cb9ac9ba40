/*
 * Plays a video whose URL arrives in the LINK_VIDEO_URL intent extra, in a VideoView with a
 * MediaController attached both ways. If playback fails, a non-cancelable alert is shown and its
 * OK button closes the activity. Pausing the activity pauses the video.
 */
package com.dalvivo.actibook.viewer.movie;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.global.AppInfo;

/**
 * リンク動画の再生
 */
public class LinkMoveActivity extends ActiBookBaseActivity {

	/**
	 * 動画URL
	 */
	public final static String LINK_VIDEO_URL = "link_video_url";
	private VideoView vv_video;
	private MediaController mController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppInfo
				.getLayoutIdentifier("link_video_view"));

		String urlString = getIntent().getStringExtra(LINK_VIDEO_URL);
		// A missing extra leaves the empty string, which is still parsed and handed to the
		// VideoView.
		String url = "";
		if (urlString != null) {
			url = urlString;
		}

		vv_video = (VideoView) findViewById(AppInfo
				.getIdIdentifier("videoView"));
		mController = new MediaController(this);
		vv_video.setVideoURI(Uri.parse(url));
		vv_video.setMediaController(mController);
		mController.setMediaPlayer(vv_video);

		MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				showVideoPlayErrorMessage();
				// Returning true marks the error as handled, so VideoView neither shows its own
				// error dialog nor calls a completion listener.
				return true;
			}
		};
		vv_video.setOnErrorListener(errorListener);
		vv_video.start();
	}

	private void showVideoPlayErrorMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(LinkMoveActivity.this);
		builder.setMessage(AppInfo.getStringIdentifier(
				"util_viewer_alert_download_now_contents_not_use_message"));
		// Back and outside taps cannot dismiss it, so the OK button, which also finishes the
		// activity, is the only way out.
		builder.setCancelable(false);
		builder.setPositiveButton(AppInfo
				.getStringIdentifier("util_ok"), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				LinkMoveActivity.this.finish();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		vv_video.pause();
	}

}
