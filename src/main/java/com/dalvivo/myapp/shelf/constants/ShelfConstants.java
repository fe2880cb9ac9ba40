/*
 * Shared constants for the shelf screens: a limit on registered books, menu display codes,
 * animation durations, intent extra keys and result codes. The key strings pass values between
 * screens. The result codes are distinct ints, so a receiver can tell each outcome apart.
 */
package com.dalvivo.myapp.shelf.constants;

public class ShelfConstants {
	/** 定数　最大登録冊数 */
	public static final int MAX_BOOKS_NUMBER = 60;

	/** 定数 ハードウェアメニューヘルプ */
	public final static int DISPLAY_HELP = 2;
	/** 定数 ハードウェアメニュー実図 */
	public final static int DISPLAY_ACTIBOOK_INFO = 1;
	/** 地域別選択表示 */
	public final static int DISPLAY_REGIONAL_SELECTION = 3;

	/** アニメーション時間 */
	public final static int DURATION_800 = 800;

	/** 書棚アニメーション */
	public final static int ARRAY_FADE_ANIMATION_MILLIS = 3000;

	/** 全件表示に関する設定 */
	public static final String EXTRA_IS_SHOW_ALL = "is_show_all";

	/** 編集モードに関する設定 */
	public static final String EXTRA_IS_EDIT_MODE = "is_edit_mode";

	/**
	 * Key under which one of the RESULT_ integer codes below is stored; the codes run from 1009 to
	 * 1023 with gaps and none of them repeat.
	 */
	public final static String RESULT_STATUS_CODE = "result_status_code";
	public static final int RESULT_BOOK_ADD_DIALOG = 1009;
	public static final int RESULT_BOOK_ADDED_DIALOG = 1010;
	public static final int RESULT_FINISH_PARENT_ACTIVITY = 1012;
	public static final int RESULT_OFFLINE = 1013;
	public static final int RESULT_RETURN_FROM_REGIST = 1014;
	public static final int RESULT_BOOK_RELOAD_DIALOG = 1015;
	public static final int RESULT_BOOK_CHANGE_GROUP = 1020;
	public static final int RESULT_BACK_FROM_BOOKGROUPLIST = 1021;
	/** 返回key表示 */
	public static final int RESULT_RETURN_FROM_DIALOG_KEYBACK = 1022;
	/** サンプルダイアログ再読込 */
	public static final int RESULT_BOOK_SAMPLERELOAD_DIALOG = 1023;

	/** 地域別選択のSharedPre */
	public static final String  REGIONAL_SELECTION = "otherOption";



	public static final String EXTRA_BOOK_PASS = "book_pass";
	public static final String EXTRA_DOWNLOAD_BOOK_ID = "download_book_id";
	/** コンテンツBooks判断に関する設定 */
	public static final String EXTRA_IS_CONTENTS_BOOK = "is_contents_book";
}
