/*
 * Handles "com.dalvivo.actibook.updateui" broadcasts. The "intent_type" extra decides how it
 * updates the shared MediaState and the MusicBar, and setBgmState and setPageLinkMusicBar must
 * both be called first. Type 15 opens the bar for media types 3 or 4, then continues into type 14,
 * which applies duration and position. Types 13, 18 and 19 close and reset, show loading, or hide
 * loading.
 */
package com.dalvivo.actibook.bgm.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvivo.actibook.activity.viewer.MusicBar;
import com.dalvivo.actibook.media.entity.MediaState;

/**
 * BGMのイベントを受け取るクラス
 */
public class BgmBroadcastReceiver extends BroadcastReceiver {
	private MusicBar musicBar;
	private MediaState mediaState;
	/**
	 * Last position accepted; a repeated nonzero value is taken as stalled playback.
	 */
	private int lastPosition;

	public void setPageLinkMusicBar(MusicBar musicBar) {
		this.musicBar = musicBar;
	}

	public void setBgmState(MediaState mediaState) {
		this.mediaState = mediaState;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Broadcasts with any other action are ignored.
		if (action.equals("com.dalvivo.actibook.updateui")) {
			int intentType = intent.getIntExtra("intent_type", -1);
			String bookid = intent.getStringExtra("book_id");
			int duration = 0;
			int position = 0;
			switch (intentType) {
			case 15:
				mediaState.setBookId(bookid);
				if (mediaState.getMediaType() == 4
						|| mediaState.getMediaType() == 3) {
					// Clearing this flag lets the code that follows, shared with type 14, get past
					// its isMovieClicked check.
					mediaState.setMovieClicked(false);
					musicBar.open();
				}
				// 再生開始後、続けて再生位置を反映する
			case 14:
				duration = intent.getIntExtra("duration", 0);
				position = intent.getIntExtra("current_position", 0);
				mediaState.setBookId(bookid);
				if (mediaState.isMovieClicked()) {
					return;
				}
				if (mediaState.getMediaType() != 4
						&& mediaState.getMediaType() != 3) {
					return;
				}
				/* 最後に読み込まれたポジションが、現在取得したポジションと等しい場合のみロード中にする */
				if (lastPosition != 0 && lastPosition == position) {
					musicBar.setLoadingState();
				} else {
					lastPosition = position;
					// Each new position marks the state as 2 and stores it before the seek bar
					// redraws.
					mediaState.setState(2);
					mediaState.setDuration(duration);
					mediaState.setCurrentPosition(position);

					musicBar.hideLoadingView();
					musicBar.updateSeekBar();
				}
				break;
			case 13:
				mediaState.reset();
				musicBar.close();
				break;
			case 18:
				musicBar.setLoadingState();
				musicBar.reset();
				break;
			case 19:
				musicBar.hideLoadingView();
				break;
			default:
				break;
			}

		}
	}
}
