package com.dalvivo.actibook.bgm.util;

/**
 * Declaration of various constants
 * 1.BgmConstants.BGMINFO
 * 2.BgmConstants.BOOK_MUSIC
 * 3.BgmConstants.PAGE_MUSIC
 * 4.BgmConstants.State.NORMAL
 * 5.BgmConstants.State.LOADING
 * 6.BgmConstants.State.PLAYING
 * 7.BgmConstants.State.STOP
 *
 */
public class BgmConstants {
	 /**
	  * Intent extra key under which BgmUtil.playPageLinkOrLinkMusic sends its single BgmInfo.
	  */
	 public static final String BGMINFO = "bgminfo";
	 /**
	  * BOOK_MUSIC and PAGE_MUSIC are separate extra keys, so book and page BGM can travel in the
	  * same intent.
	  */
	 public static final String BOOK_MUSIC = "book_music";// for page or book BGM
	 public static final String PAGE_MUSIC = "page_music";// for page or book BGM
	 
	 /**
	  * No music playing
	  * Preparing music
	  * Music playing
	  * Stopped
	  */
	public class State{
		/**
		 * Player states kept as plain ints in the range 0 to 3.
		 */
		public static final int NORMAL = 0;//No music playing
		public static final int LOADING = 1;//Preparing music
		public static final int PLAYING = 2;//Music playing
		public static final int STOP = 3;//Stopped
	}
}
