/*
 * Defines the Intent extra keys and integer codes used to drive the background-music service.
 * BgmUtil puts INTENT_TYPE with one BgmTypes code on every Intent it starts BgmService with, and
 * adds any payload under keys such as POSITION. CmpDisplayTypes and CmpDisplayParams give
 * show/hide codes and size and position keys for embedded components.
 */
package com.dalvivo.actibook.bgm.util;

/**
 * 1.intent_type :Action
 * 2.data_source :DATA_SOURCE
 * 3.is_loop:  :IS_LOOP
 * 4.book_id     :BOOK_ID
 * 5.page_no :PAGE_NO
 *
 */
public class BgmIntents {
	/**
	 * Not final, so any code can reassign it at run time, unlike the other keys here.
	 */
	public static String BGM_SERVICE_NAME = "";
	
	/**
	 * The intent fields
	 */
	 public static final String INTENT_TYPE = "intent_type";
	 public static final String DATA_SOURCE = "data_source";
	 public static final String IS_LOOP = "is_loop";
	 public static final String BOOK_ID = "book_id";
	 public static final String PAGE_NO = "page_no";
	 public static final String ACTIVITY_PACKAGE_NAME = "activity_package_name";
	 public static final String BGM_TYPE = "bgm_type";
	 public static final String MEDIA_INFO_LIST = "media_info_list";
	 public static final String POSITION = "position";
	 
	 /**
	  * Operating
	  * Hidden music controls
	  * Show music controls
	  * Music progress
	  */
	public class BgmTypes {      	
         /**
          * The codes are not contiguous (2, then 9 to 19). Each one must stay distinct for a
          * receiver to tell the operations apart.
          */
         public static final int STOP_SERVICE = 2;
         public static final int RESUME = 9;
         public static final int PAUSE = 10;
         public static final int PLAY_PAGELINK_OR_LINK_MUSIC = 11;
         public static final int PLAY_BOOK_OR_PAGE_MUSIC = 12;
         public static final int HIDE_MUSIC_BAR = 13;
         public static final int UPDATE_SEEK_BAR_WHEN_PLAYING = 14;
         public static final int SHOW_MUSIC_BAR = 15;
         public static final int CLEAR = 16;
         /**
          * BgmUtil.seekTo sends this code with the target under the POSITION key.
          */
         public static final int SEEK = 17;
         public static final int SHOW_PROGRESS_BAR = 18;
         public static final int HIDE_PROGRESS_BAR = 19;
	 }
	 
	/**
	  * Operate embedded components (show, hide)
	  */	
	public class CmpDisplayTypes {
		public static final int SHOW = 1;
		public static final int HIDE = 2;
	}

    /**
     *  embedded components width height x y
     */
	public class CmpDisplayParams {
		public static final String WIDTH = "width";
		public static final String HEIGHT = "height";
		public static final String X = "x";
		public static final String Y = "y";
	}
}
