package com.dalvivo.actibook.bgm.util;

import android.content.Context;
import android.content.Intent;

import com.dalvivo.actibook.bgm.entity.BgmInfo;
import com.dalvivo.actibook.bgm.service.BgmService;

/**
 * The tool class
 *  BgmUtil.resume(this);// Background music
 *	BgmUtil.pause(this);// Suspended background music
 *	BgmUtil.stopService(this);// Delete background music
 *	BgmUtil.clear(this);// Clean background, and hide music controls
 * 	BgmUtil.playBookOrPageMusic(this, bookMusicInfo, pageMusicInfo);//Call back music（BGM)
 * 	BgmUtil.playPageLinkOrLinkMusic(this, bgmInfo);// Play embedded music and hide other music
 *	BgmUtil.seekTo(this, position);// Progress
 *
 */
public class BgmUtil {
	
	// resume the stopped/paused background music
	public static void resume(Context c) {
		// Every call here sends a command intent to BgmService through startService, which also
		// starts the service if it is not running.
		Intent intent = new Intent(c, BgmService.class);
		intent.putExtra(BgmIntents.INTENT_TYPE, BgmIntents.BgmTypes.RESUME);
		c.startService(intent);
	}

	// pause the playing background music
	public static void pause(Context c) {
		Intent intent = new Intent(c, BgmService.class);
		intent.putExtra(BgmIntents.INTENT_TYPE, BgmIntents.BgmTypes.PAUSE);
		c.startService(intent);
	}

	// stop the background music service
	public static void stopService(Context c) {
		// Stopping is sent as the STOP_SERVICE command through startService, not through
		// Context.stopService, so the service handles the stop itself.
		Intent intent = new Intent(c, BgmService.class);
		intent.putExtra(BgmIntents.INTENT_TYPE, BgmIntents.BgmTypes.STOP_SERVICE);
		c.startService(intent);
	}

	// stop the playing background music and hide the music controls
	public static void clear(Context c) {
		Intent intent = new Intent(c, BgmService.class);
		intent.putExtra(BgmIntents.INTENT_TYPE, BgmIntents.BgmTypes.CLEAR);
		c.startService(intent);
	}

	// play the book music or the page music
	public static void playBookOrPageMusic(Context c, BgmInfo bookMusicInfo, BgmInfo pageMusicInfo) {
		// Both infos are sent in one intent under BOOK_MUSIC and PAGE_MUSIC.
		Intent intent = new Intent(c, BgmService.class);
		// BgmInfo must match a putExtra overload, as Serializable or Parcelable, for these extras
		// to compile.
		intent.putExtra(BgmIntents.INTENT_TYPE, BgmIntents.BgmTypes.PLAY_BOOK_OR_PAGE_MUSIC);
		intent.putExtra(BgmConstants.BOOK_MUSIC, bookMusicInfo);
		intent.putExtra(BgmConstants.PAGE_MUSIC, pageMusicInfo);
		c.startService(intent);
	}

	/**
	 * play the page play link or the embedded music and hide other music and show the music controls
	 * @param c
	 * @param bgmInfo
	 */
	public static void playPageLinkOrLinkMusic(Context c, BgmInfo bgmInfo) {
		Intent intent = new Intent(c, BgmService.class);
		intent.putExtra(BgmIntents.INTENT_TYPE, BgmIntents.BgmTypes.PLAY_PAGELINK_OR_LINK_MUSIC);
		intent.putExtra(BgmConstants.BGMINFO, bgmInfo);
		c.startService(intent);
	}
	// seek the playing page play link or the embedded music
	public static void seekTo(Context c, int position) {
		// The position travels as an int extra under POSITION.
		Intent intent = new Intent(c, BgmService.class);
		intent.putExtra(BgmIntents.INTENT_TYPE, BgmIntents.BgmTypes.SEEK);
		intent.putExtra(BgmIntents.POSITION, position);
		c.startService(intent);
	}
}
