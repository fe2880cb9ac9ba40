/*
 * Holds the values shared across the app, grouped as delay times, screen and bar sizes, device
 * kinds, reading course values, country codes, data directory and file names, preference keys and
 * intent extra keys. Most fields are static final and fixed at compile time. A few are plain
 * statics with no final: BUILD_HONYCOMB, HONYCOMB_SYSTEMBAR_HEIGHT, LINK_MUSIC_PLAYING and
 * ON_CONFIG_CHANGED. Any code can change those, and every reader in the process then sees the new
 * value.
 */
package com.dalvivo.actibook.constants;

/**
 * アプリケーション全体共通定数ファイル
 */
public class AppConstants {

    /**
     * Per their trailing comments, these delays are floats counted in seconds, so a caller that
     * needs milliseconds must multiply: 0.5F becomes 500 and 1.0F becomes 1000.
     */
    public static final float DOUBLE_TAP_DELAY_TIME = 0.5F;// 0.5秒
    public static final float LINK_CLICK_DELAY_TIME  = 1.0F;// 1秒
    public static final float TURN_PAGE_DELAY_TIME  = 1.0F;// 1秒
    /**
     * Only paint mode reserves bar space, 60 pixels by the next constant, because the normal menu
     * bar height is zero.
     */
    public static final float MENU_BAR_HEIGHT  = 0.0F;// 0px
    public static final float MENU_BAR_HEIGHT_PAINT_MODE  = 60.0F;//paintmodeで60px.
    public static final String EXTRA_IS_HAS_HDBITMAP = "is_has_hdbitmap";
    /**
     * The two turn styles are distinct ints, while SP_IS_RICH stores the same choice as a boolean,
     * true for rich and false for slide.
     */
    public static final int TURN_STYLE_RICH = 1;
    public static final int TURN_STYLE_SLIDE = 2;


    //ActiBook 獨自のファイル参照方式の　FileUrlの一つ目のパート
    public static final String URL_DIRECT_BOOK_ID_PREFIX = "startiasoft.com000";//<book_id>を接続してURLとなる

    /**
     * Both bitmap downloader delays are 5 seconds and are kept as floats, like the delays above.
     */
    public static final float DELAY_HD_PAGE_BITMAP_DOWNLOADER_DELAY_TIME = 5F;// 5秒
    public static final float DELAY_DETAIL_PAGE_BITMAP_DOWNLOADER_DELAY_TIME = 5F;// 5秒


    //標準コンテンツセットIDの設定
    public static final int DEFAULT_CSID = 1;

    /**
     * PHONE and PAD are distinct device kinds, and PAD_MIN_SIZE gives a size in inches, as its
     * comment says.
     */
    public static final int PHONE = 1;
    public static final int PAD = 2;
    //6.5インチ
    public static final float PAD_MIN_SIZE = (float)6.5;

    //右側起講の動画再生のポジション、　左側起講も　ー１
    public static final int COURSE_NONE = -1;
    //本の表示用コース（右起講/左起講）の設定。
    public static final int COURSE_RIGHT = 0;
    //本の表示用コース（右起講/左起講）の設定。
    public static final int COURSE_LEFT = 1;
    //駆動中
    public static final int VIDEO_PLAYING = 1;

    //国家コード
    public static final int Japan = 1;
    /**
     * The country codes run from 1 for Japan to 4 for China. Only Singapore, Taiwan and China have
     * a data directory constant below.
     */
    public static final int Taiwan = 2;
    public static final int Singapore = 3;
    public static final int China = 4;
    //ActiBook 標準　SDカード参照方式の書籍Data/データ配置場所
    public static final String SINGAPORE_FILE_DIR = "en.actibook.net";
    //ActiBook 標準　SDカード参照方式の書籍Data配置場所
    public static final String TAIWAN_FILE_DIR = "tw.actibook.net";
    //ActiBook 標準　SDカード参照方式の書籍Data配置場所
    public static final String CHINA_FILE_DIR = "cn.actibook.net";
    //表紙イメージのファイル名
    public static final String FILE_NAME_COVER = "cover.jpg";
    //表紙イメージのファイル名
    public static final String FILE_NAME_COVER2 = "cover2.jpg";
    //書籍DataのXMLファイル名
    public static final String XML_NAME_BOOK = "ibook.xml";
    //書籍DataのXMLファイル名
    public static final String XML_NAME_HDBOOK = "ibook_hd.xml";
    //書籍DataのXMLファイル名
    public static final String XML_NAME_CONTENT = "icontent.xml";
    //書籍DataのXMLファイル名
    public static final String XML_NAME_FILELIST = "filelist.xml";
    //書籍DataのXMLファイル名
    public static final String XML_NAME_PAGES = "pages.xml";
    //書籍DataのXMLファイル名
    public static final String XML_NAME_LINK = "link.xml";
    //書籍DataのXMLファイル名
    public static final String XML_NAME_PAGELINK = "pagelink.xml";

    /**
     * The value is a plain lowercase word, not a filesystem path.
     */
    public static final String SD_CARD = "sd_card";

    // preference(user setting)各種のタグ
    public static final String SP_IS_RICH = "is_rich";//true = rich style, false = slide style
    /**
     * This holds the same string, "is_spread", as EXTRA_IS_SPREAD, so the preference key and the
     * intent extra key share one name.
     */
    public static final String SP_IS_SPREAD = "is_spread";
    //true = double pages, false = single page
    //各種読み込みのpreferences
    //true = sd card, false = actibook server
    public static final String SP_IS_SD_CARD = "is_sd_card";
    /**
     * Each country choice has its own boolean key, so nothing in these constants keeps the
     * selections mutually exclusive.
     */
    public static final String SP_IS_JAPAN_SELECT = "is_japan_select";
    public static final String SP_IS_TAIWAN_SELECT = "is_taiwan_select";
    public static final String SP_IS_CHINA_SELECT = "is_china_select";
    public static final String SP_IS_OTHER_SELECT = "is_other_select";

    /**
     * The extra keys from here on pair a sender with a receiver, so both sides must use the same
     * constant. Note that this first value is an activity name rather than a snake_case key.
     */
    public static final String EXTRA_ACTIVITY_NAME = "BookShelfActivity";
    public static final String EXTRA_SD_FLODER = "sd_floder";
    public static final String EXTRA_COURSE = "course";
    public static final String EXTRA_PAGE_NUMBER = "page_num";
    public static final String EXTRA_BOOK_ID = "book_id";
    public static final String EXTRA_BOOK_CSID = "book_csid";// Is same to "csid"
    public static final String EXTRA_BOOK_PATH = "book_path";// Exists only in the local books
    public static final String EXTRA_URLS = "urls";
    public static final String EXTRA_TITLES = "titles";
    public static final String EXTRA_KINDS = "kinds";
    public static final String EXTRA_BOOK_URL = "book_url";// Invalid on the local books
    public static final String EXTRA_AUTHOR_STRING = "author_string";
    public static final String EXTRA_BOOK_MUSIC = "book_music";
    public static final String EXTRA_BOOK_MUSIC_PATH = "book_music_path";
    public static final String EXTRA_BOOK_MUSIC_POS = "book_music_pos";
    public static final String EXTRA_PAGE_MUSIC = "page_music";//this is a flag to judge whether page music exists
    public static final String EXTRA_PAGE_MUSIC_PATH = "page_music_path";
    public static final String EXTRA_PAGE_MUSIC_POS = "page_music_pos";
    public static final String EXTRA_PRE_PAGE_NO = "pre_page_no";
    public static final String EXTRA_PAGE_NO = "page_no";
    public static final String EXTRA_PAGES = "pages";
    public static final String EXTRA_IS_SPREAD = "is_spread";
    public static final String EXTRA_IS_TO_RIGHT = "is_to_right";
    public static final String EXTRA_INDEX_PAGES = "indexPages";
    public static final String EXTRA_INDEX_LABELS = "indexLabels";
    /**
     * The DIV and image width and height keys exist twice, once for the normal book and once for
     * the HD book, to match the two book XML files.
     */
    public static final String EXTRA_BOOK_DIV_W = "book_div_w";//cover div width
    public static final String EXTRA_BOOK_DIV_H = "book_div_h";//cover div height
    public static final String EXTRA_BOOK_W = "book_w";//cover image width
    public static final String EXTRA_BOOK_H = "book_h";//cover image height
    public static final String EXTRA_HDBOOK_DIV_W = "hdbook_div_w";//cover div width
    public static final String EXTRA_HDBOOK_DIV_H = "hdbook_div_h";//cover div height
    public static final String EXTRA_HDBOOK_W = "hdbook_w";//cover image width
    public static final String EXTRA_HDBOOK_H = "hdbook_h";//cover image height
    public static final String EXTRA_URL = "url";
    //book title
    public static final String EXTRA_TITLE = "title";
    /**
     * These values mix camelCase and snake_case, so always refer to the constant rather than
     * retyping the string.
     */
    public static final String EXTRA_IS_PAGE_LINK = "isPageLink";
    public static final String EXTRA_IS_DISPLAY_MENU = "is_display_menu";
    public static final String EXTRA_TOTAL = "total";
    public static final String EXTRA_INDEX = "index";
    public static final String EXTRA_IS_INDEX_EXISTS = "isIndexExists";
    public static final String EXTRA_IS_CONFIG_VIEW = "is_config_view";
    public static final String EXTRA_KIND = "kind";
    public static final String EXTRA_SEARCH_KEYWORD = "search_keyword";
    public static final String EXTRA_FORCE_SEARCH = "force_search";
    //highlight word
    public static final String EXTRA_CHOICE_TEXT_HIGHLIGHT = "choice_highlight";
    /**
     * EXTRA_GA_ID and EXTRA_PAGE_NAME carry data for the analytics side, as the comment on
     * EXTRA_PAGE_NAME shows.
     */
    public static final String EXTRA_GA_ID = "ga_id";
    public static final String EXTRA_DOWNLOAD_PROCESS_LISTENER_CLASS = "download_process_listener";
    public static final String EXTRA_MEDIASTATE = "media_state";
    public static final String EXTRA_PAGE_NAME = "page_name";//for GA
    public static final String EXTRA_IS_DOWNLOAD_MODE = "is_download_mode";
    public static final String EXTRA_IS_DOWNLOAD_COMPLETED = "is_download_completed";
    public static final String EXTRA_IS_DRM = "is_drm";
    //for DRM
    public static final String EXTRA_USER_ID = "userID";
    /**
     * The constant name says GTOUP, but the string it holds is "groupID". Use the name as it
     * stands.
     */
    public static final String EXTRA_USERGTOUP_ID = "groupID";
    public static final String EXTRA_VIDEO_FILE_PATH = "video_file_path";
    public static final String EXTRA_VIDEO_PAGE_NO = "video_page_no";
    public static final String EXTRA_IS_TXT_FILE = "is_txt_file";
    public static final String EXTRA_HL = "hl";//use when dragging from cover page to coursepage
    public static final String EXTRA_MOVIE_LINK = "movie_link";//use when click movie link
    public static final String DEVICEID = "deviceId";
    /**
     * BUILD_HONYCOMB holds Android API level 11. It and the bar height below are static but not
     * final.
     */
    public static int BUILD_HONYCOMB = 11;
    //for screen capture to share
    public static int HONYCOMB_SYSTEMBAR_HEIGHT = 48;
    //リンク先の音楽が再生中かどうか（再生中はボタンを無効にする）
    public static boolean LINK_MUSIC_PLAYING = false;
    /**
     * These view mode values, 3 and 5, must stay distinct from each other wherever they are
     * compared.
     */
    public static final int VIEW_MODE_DOWNLOAD = 3;
    public static final int VIEW_NOCACHE = 5;
    //用于记录 onConfigurationChanged 方法 中 newConfig 的值
    public static String ON_CONFIG_CHANGED = "";
    //自动播放 LongPalyerControl 定时器delaytime
    public static final int LONG_PALYER_CONTROL_DELAY_TIME = 4000;
    //自动播放 ShortPalyerControl 定时器delaytime
    public static final int SHORT_PALYER_CONTROL_DELAY_TIME = 2000;
    /**
     * This is a fixed count of 5 and is used as an int, unlike the float delays above.
     */
    public static final int VIEWER_VIDEO_DIALOG_OMISSION_COUNT = 5;

    /**
     * This key is lowercase with no separator, in contrast to most of the extra keys above.
     */
    public static final String EXTRA_LOGDESTINATION ="logdestination";

}
