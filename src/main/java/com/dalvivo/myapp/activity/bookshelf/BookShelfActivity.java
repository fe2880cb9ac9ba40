/*
 * Shows the books of one of three shelf groups as a grid of covers and lets the user search,
 * reorder, select, move and delete them, or open one in the viewer. Each onResume calls
 * initBookShelf and then setBookPosition: initBookShelf loads HistoryBook rows from
 * HistoryBookModel and builds one DraggableRelativeLayout per book, and setBookPosition places
 * them. Covers come from the cache through getCover, or from a CoverDownloadTask that calls back
 * into setCover or coverBitmapDownloaded. mHistoryBooks and mDraggableRLList are parallel lists:
 * index i in one is index i in the other, and the sort numbers stored on the layouts drive drag
 * reordering. Tapping a cover runs onBookImageClicked, which refreshes the book's XML files and,
 * through a Handler message from DownloadXMLFileTask, ends in a dialog or in transitionToViewer.
 */
package com.dalvivo.myapp.activity.bookshelf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.api.Viewer;
import com.dalvivo.actibook.api.exception.Viewer_Exception;
import com.dalvivo.actibook.client.BookClient;
import com.dalvivo.actibook.component.DisplayInfo;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.entity.Link;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.BookmarkModel;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.model.PageModel;
import com.dalvivo.actibook.service.DownloadHelper;
import com.dalvivo.actibook.service.asynctask.DownloadXMLFileTask;
import com.dalvivo.actibook.service.asynctask.SystemFileDownloadTask;
import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.BookDownloadable;
import com.dalvivo.actibook.service.interfaces.SystemFileDownloadable;
import com.dalvivo.actibook.util.BookReloadConfirmable;
import com.dalvivo.actibook.util.BookReloadResult;
import com.dalvivo.actibook.util.BookUtil;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.DeviceUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.FileUtil;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.PathUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.StorageUtil;
import com.dalvivo.actibook.util.TimeUtil;
import com.dalvivo.actibook.util.UrlUtil;
import com.dalvivo.actibook.util.ViewUtil;
import com.dalvivo.actibook.util.WindowUtil;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;
import com.dalvivo.actibook.util.xmlparser.LinkXMLParser;
import com.dalvivo.actibook.util.xmlparser.PageLinkXMLParser;
import com.dalvivo.myapp.MyApplication;
import com.dalvivo.myapp.R;
import com.dalvivo.myapp.activity.BookGroupListActivity;
import com.dalvivo.myapp.activity.BookListActivity;
import com.dalvivo.myapp.activity.BookRegisterTopActivity;
import com.dalvivo.myapp.activity.ConfigActivity;
import com.dalvivo.myapp.activity.HistoryBookListActivity;
import com.dalvivo.myapp.activity.TutorialActivity;
import com.dalvivo.myapp.model.BookGroupModel;
import com.dalvivo.myapp.service.asynctask.CoverDownloadTask;
import com.dalvivo.myapp.service.asynctask.CoverDownloadable;
import com.dalvivo.myapp.view.CoverImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Acts as the callback target for the download tasks and dialogs it starts. systemFileDownloaded
 * does nothing, bookDownloaded releases the orientation lock, BookReloadConfirmed continues a
 * pending open, and getCover and setCover serve the cover loading started for each shelf cell.
 */
public class BookShelfActivity extends ActiBookBaseActivity implements SystemFileDownloadable, BookDownloadable,BookReloadConfirmable, CoverDownloadable {
    /**
     * Resource-free view id given to every cover image created in initBookShelf.
     */
    public static final int LAYOUT_ID_BOOK_IMAGE = 1;
    public static final int DOWNLOAD_PROGRESS_BAR_HEIGHT = 10;
    /**
     * Static handler used only by showServerContentsNotFoundDialog to post its dialog as a
     * Runnable.
     */
    private static Handler mHandler = new Handler();
    /**
     * Decoded from a drawable in every onResume and recycled in every onPause, so it holds a live
     * bitmap only while the activity is resumed.
     */
    private static Bitmap mNewIcon = null;
    /**
     * Public static marker that onResume sets back to this class's name each time the shelf
     * becomes visible.
     */
    public static String shelfName = "BookShelfActivity";
    private String TAG = "BookShelfActivity";

    /**
     * Device type value sent to BookClient.checkContentsResult when the server is asked for a
     * book's current URL.
     */
    private final String ANDROID_DEVICE = "1";
    /**
     * During a drag, a raw Y under this many pixels scrolls the shelf up by SCROLLING_SIZE on each
     * move event.
     */
    private final int SCROLL_UP_AREA_HEIGHT = 250;
    /**
     * During a drag, a raw Y within this many pixels of the screen bottom scrolls the shelf down
     * by SCROLLING_SIZE.
     */
    private final int SCROLL_DOWN_AREA_HEIGHT = 150;
    private final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * The layout ratios below are parsed from string resources in onCreate with Float.parseFloat;
     * a non-numeric resource value would throw there. Each is multiplied by a screen width or cell
     * height by the getters near the end of the class.
     */
    private float BOOK_SHELF_PORTRAIT_MARGIN_LEFT_RATIO;
    private float BOOK_SHELF_LANDSCAPE_MARGIN_LEFT_RATIO;
    private float BOOK_SHELF_CELL_PORTRAIT_HEIGHT_RATIO;
    private float BOOK_SHELF_CELL_LANDSCAPE_HEIGHT_RATIO;
    private float BOOK_IMAGE_PORTRAIT_MARGIN_LEFT_RATIO;
    private float BOOK_IMAGE_LANDSCAPE_MARGIN_LEFT_RATIO;
    private float BOOK_IMAGE_PORTRAIT_MARGIN_TOP_RATIO;
    private float BOOK_IMAGE_LANDSCAPE_MARGIN_TOP_RATIO;
    private float BOOK_IMAGE_PORTRAIT_WIDTH_RATIO;
    private float BOOK_IMAGE_PORTRAIT_HEIGHT_RATIO;
    private float BOOK_IMAGE_LANDSCAPE_WIDTH_RATIO;
    private float BOOK_IMAGE_LANDSCAPE_HEIGHT_RATIO;
    private float TXT_DOWNLOAD_STATE_HEIGHT_RATIO;
    /**
     * A fling whose angle from the horizontal is below this many degrees turns the shelf; steeper
     * flings scroll it.
     */
    private final int BOOK_SHELF_FLING_ANGLE = 30;
    private int SCROLLING_SIZE = 30;
    /**
     * Group ids run from ID_BOOKGROUP1 (0) to ID_BOOKGROUP3 (2); turning is blocked at either end,
     * and MAX_BOOKGROUP_NUMBER bounds the right arrow in showMoveMarker.
     */
    private int ID_BOOKGROUP1 = 0;
    private int ID_BOOKGROUP3 = 2;
    private int MAX_BOOKGROUP_NUMBER = 3;
    private Context context;
    private MyApplication appApplication;


    /**
     * Read from the "is_rich" preference when a book is opened; transitionToViewer turns it into
     * viewer turn style 1 (true) or 2 (false).
     */
    private boolean mIsRich = true;
    private boolean mIsEditMode = false;
    /**
     * True from a long press that opened edit mode until the following click or drag end consumes
     * it, so that press does not also open or select the book.
     */
    private boolean mIsLongClick = false;
    private boolean mIsLongClickEnded = false;
    /**
     * Set true just before a book's XML download starts and false in onPause; the download
     * handlers check it, and when it is false they only hide the standby screen instead of opening
     * the book.
     */
    private volatile boolean mIsThreadRunning = false;
    protected boolean mIsShowStandByImage = false;
    /**
     * Front grid holding the book cells and a background; the move grid holds only a second copy
     * of the background and is animated out while the front grid animates in when the shelf turns.
     */
    private AbsoluteLayout mBookShelfGrid;
    private AbsoluteLayout mBookShelfMoveGrid;
    private SharedPreferences mSharedPreferences;
    /**
     * Books shown on the current shelf, in the order returned by the model; index i matches
     * mDraggableRLList index i.
     */
    private ArrayList<HistoryBook> mHistoryBooks;
    /**
     * One draggable cell per entry of mHistoryBooks, in the same order; its sort number changes as
     * books are dragged, while its list position does not.
     */
    private ArrayList<DraggableRelativeLayout> mDraggableRLList;
    private Drawable mBackGroundDrawable;
    private BookmarkModel mBookmarkModel;
    private HistoryBookModel mHistoryBookModel;
    /**
     * Overlay layout in the edit-mode view that hosts the floating cover image while a book is
     * dragged.
     */
    private AbsoluteLayout mEditModeDraggableView;

    /**
     * Floating copy of the dragged cover; it is re-parented on every move event and replaced with
     * a fresh ImageView when the drag ends.
     */
    private ImageView mOverLayBookImage;

    private View mEditModeView;
    private View mEditModeToolBar;
    /**
     * Device id from DeviceUtil, passed as the key to every cache read, cover read and XML parse
     * together with the book's isDrm flag.
     */
    private String mKey;
    private Book mBook;
    /**
     * Current shelf group, 0 to 2; it starts at 0 unless the launching intent supplies
     * "book_group_id", and turning or a group move changes it.
     */
    private int mBookGroupId;

    private ImageView move;
    private ImageView delete;
    private ImageView[] mEditModeIcon = new ImageView[4];
    private ImageView[] mEditModeIconSelected = new ImageView[4];
    /**
     * Read from the launching intent and cleared at the end of every initBookShelf.
     */
    private String mDownloadBookId;
    private Storage mStorage;
    private boolean mIsBookShelfTransrateAnim = false;
    /**
     * True from onPause until the next onResume (or until a group-move result clears it); while
     * set, late cover callbacks and transitionToViewer do nothing.
     */
    private boolean mIsOnPause = false;
    /**
     * Guards against opening two books at once: set on the first tap and cleared by
     * hideStandByImage, transitionToViewer and each early-exit path.
     */
    private boolean mIsClicked;
    private DisplayInfo mDisplayInfo;
    /**
     * Holds cover download tasks; onPause, clearUpAllView and onDestroy all call deleteTasks on
     * it, and onDestroy also destroys it.
     */
    HttpDownloadManager mCoverBitmapDownloadManager = new HttpDownloadManager();
    /**
     * Replaced on every book open; DownloadXMLFileTask receives it and sends it a message when the
     * XML files are saved, which drives the next step.
     */
    private Handler mStandByHandler;
    /**
     * True while a shelf-turn animation runs; the scroll view's touch listener returns it so
     * touches are consumed until the turn ends.
     */
    private boolean mIsTurning = false;
    private boolean mIsBookMoving = false;
    private boolean mIsSelected = false;
    /**
     * Selected books as "id,csid" strings, for example "abc,1"; the same format is built by
     * checkBookIsSelected, setSelectedStatus and clearSelectedBooksStatus and split on the comma
     * by the move and delete code.
     */
    private ArrayList<String> mSelectedBooks = new ArrayList<String>();
    /**
     * Scroll offset saved just before a fling turns the shelf, restored by initBookShelf after the
     * rebuild and then reset to 0.
     */
    private int mBookShelfScrollDeltaY;
    /**
     * Target group from BookGroupListActivity; -1 means no pending move, any other value makes the
     * next initBookShelf move the selected books.
     */
    private int moveGroupId = -1;
    private ShowRange mShowRange = ShowRange.All;
    private String mSearchWordInBookShelf = "";
    private String mSearchWordOnWeb = "";
    private BitmapFactory.Options mOpt;
    /**
     * Book being opened; noCache, downloadModeSelected and showReadingModeSelectDialog all act on
     * this field rather than on a parameter.
     */
    private HistoryBook mHistoryBookForReloadConfirmed;
    /**
     * True while a book is loading; onConfigurationChanged then skips rebuilding the shelf so the
     * standby screen stays in place.
     */
    private boolean mIsBookLoading = false;
    private float mDensityRate;
    private GestureDetector gestureDetector;
    /**
     * Set by the gesture detector's onScroll and by long moves over a cover; cleared on ACTION_UP
     * in the scroll view and after each click, and while it is set taps do not open or select
     * books.
     */
    protected boolean mIsScrolling = false;
    /**
     * Set false when a drag starts; the click that fires after the drag sees it false, does
     * nothing, and sets it back to true.
     */
    protected boolean mIsBookMovingEnd = true;
    /**
     * Set from the group list's result to keep edit mode open across the following onResume and
     * initBookShelf.
     */
    private boolean mEditModeViewStatus = false;
    private EditText mSearchInBookshelf;
    private enum ShowRange {All, SearchResult}

    /**
     * Set when the move button opens the group list, so onPause keeps mSelectedBooks for the move;
     * onStart clears it again.
     */
    protected boolean mIsChangeGroup = false;
    /**
     * True while the edit toolbar's open animation runs; the floating drag image is not drawn
     * during that time.
     */
    protected boolean mIsEditModeAnimation;
    /**
     * Delete confirmation currently shown, if any; onPause dismisses it.
     */
    AlertDialog alertDeleteDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugUtil.i(TAG, "onCreate...");
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        appApplication = (MyApplication)getApplication();
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Class name of the root activity of the current task, taken from the single most recent
        // running task.
        String baseActivityName = am.getRunningTasks(1).get(0).baseActivity.getClassName();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The tutorial comes first until it has been finished once.
        if (!mSharedPreferences.getBoolean("message", false)) {
            startActivity(new Intent(this, TutorialActivity.class));
            finish();
            return;
        }
        // When none of the four region flags is set, initSharedLanguagePreference sets exactly one
        // of them from the device locale's country.
        if(!mSharedPreferences.getBoolean("is_japan_select", false)
        && !mSharedPreferences.getBoolean("is_taiwan_select", false)
        && !mSharedPreferences.getBoolean("is_china_select", false)
        && !mSharedPreferences.getBoolean("is_other_select", false)){
            initSharedLanguagePreference();
        }

        mKey = DeviceUtil.getDeviceId(this);
        Intent intent = getIntent();
        mDownloadBookId = intent.getStringExtra("download_book_id");
        mBookGroupId = intent.getIntExtra("book_group_id",mBookGroupId);
        mIsEditMode = intent.getBooleanExtra("isEditMode", false);
        // When launched without a "CalledClass" extra, in a task rooted at one of the list screens
        // or at this shelf, this instance finishes unless it is the only activity in that task.
        if(intent.getStringExtra("CalledClass") == null && 
        		(baseActivityName.equals(BookListActivity.class.getName()) || 
        		baseActivityName.equals(HistoryBookListActivity.class.getName()) || 
        		baseActivityName.equals(BookShelfActivity.class.getName()))){
        	if(am.getRunningTasks(1).get(0).numActivities != 1){
        		finish();
        	}
        }

        // "is_show_all" defaults to true, so a plain launch shows the whole group rather than
        // search results.
        boolean isShowAll = intent.getBooleanExtra("is_show_all", true);
        if (isShowAll) {
            mShowRange = ShowRange.All;
        } else {
            mShowRange = ShowRange.SearchResult;
        }
        // Both search words are normalised to "" when absent, so later code can call trim and
        // equals on them without a null check.
        mSearchWordInBookShelf = intent.getStringExtra("searchWordInBookShelf");
        if(mSearchWordInBookShelf == null){
        	mSearchWordInBookShelf = "";
        }
        mSearchWordOnWeb = intent.getStringExtra("searchWord");
        if(mSearchWordOnWeb == null){
        	mSearchWordOnWeb = "";
        }

        BOOK_SHELF_PORTRAIT_MARGIN_LEFT_RATIO = Float.parseFloat(this.getResources().getString(R.string.book_shelf_portrait_margin_left_ratio));
        BOOK_SHELF_LANDSCAPE_MARGIN_LEFT_RATIO = Float.parseFloat(this.getResources().getString(R.string.book_shelf_landscape_margin_left_ratio));
        BOOK_SHELF_CELL_PORTRAIT_HEIGHT_RATIO = Float.parseFloat(this.getResources().getString(R.string.book_shelf_cell_portrait_height_ratio));
        BOOK_SHELF_CELL_LANDSCAPE_HEIGHT_RATIO = Float.parseFloat(this.getResources().getString(R.string.book_shelf_cell_landscape_height_ratio));
        BOOK_IMAGE_PORTRAIT_MARGIN_LEFT_RATIO = Float.parseFloat(this.getResources().getString(R.string.book_image_portrait_margin_left_ratio));
        BOOK_IMAGE_LANDSCAPE_MARGIN_LEFT_RATIO = Float.parseFloat(this.getResources().getString(R.string.book_image_landscape_margin_left_ratio));
        BOOK_IMAGE_PORTRAIT_MARGIN_TOP_RATIO = Float.parseFloat(this.getResources().getString(R.string.book_image_portrait_margin_top_ratio));
        BOOK_IMAGE_LANDSCAPE_MARGIN_TOP_RATIO = Float.parseFloat(this.getResources().getString(R.string.book_image_landscape_margin_top_ratio));
        BOOK_IMAGE_PORTRAIT_WIDTH_RATIO = Float.parseFloat(this.getResources().getString(R.string.book_image_portrait_width_ratio));
        BOOK_IMAGE_PORTRAIT_HEIGHT_RATIO = Float.parseFloat(this.getResources().getString(R.string.book_image_portrait_hight_ratio));
        BOOK_IMAGE_LANDSCAPE_WIDTH_RATIO = Float.parseFloat(this.getResources().getString(R.string.book_image_landscape_width_ratio));
        BOOK_IMAGE_LANDSCAPE_HEIGHT_RATIO = Float.parseFloat(this.getResources().getString(R.string.book_image_landscape_hight_ratio));
        TXT_DOWNLOAD_STATE_HEIGHT_RATIO = Float.parseFloat(this.getResources().getString(R.string.txt_download_state_hight_ratio));

        // Makes sure "is_rich" exists before any book is opened; the tutorial check above has
        // already returned if the tutorial is pending.
        initSharedPreferences();
        // Storage for the path given in the "book_path" extra; showReadingModeSelectDialog(Intent)
        // replaces it with storage for a specific book.
        mStorage = new Storage(this,getIntent().getStringExtra("book_path"),1);
        // Display metrics holder used by every size getter; onConfigurationChanged replaces it so
        // widths follow the new orientation.
        mDisplayInfo = new DisplayInfo(this, 0.0f);
        mDensityRate = 1.0f;
    }

    @Override
    public void onStart() {
        DebugUtil.i(TAG, "onStart...");
        mIsChangeGroup = false;
        super.onStart();
    }

    @Override
    public void onResume() {
        DebugUtil.i(TAG, "onResume...");
        super.onResume();
        shelfName = "BookShelfActivity";
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The standby screen can still be showing from a book open that left the activity; it is
        // hidden before the layout is rebuilt.
        if (mIsShowStandByImage) {
            hideStandByImage();
        }
        initBookShelf();
        setBookPosition();
        if (mIsOnPause) {
            // mIsEditMode was already cleared in onPause; here it is only left alone when
            // mEditModeViewStatus asks to keep edit mode, and that flag is then consumed.
            if(!mEditModeViewStatus)
                mIsEditMode = false;
            mEditModeViewStatus = false;
            mIsBookMoving = false;
            mIsOnPause = false;
        }

        showMoveMarker();
        mNewIcon = BitmapFactory.decodeResource(getResources(), R.drawable.new_book);	//new icon add
    }

    @Override
    public void onPause() {
        DebugUtil.i(TAG, "onPause...");
        super.onPause();
        if(alertDeleteDialog != null){
        	alertDeleteDialog.dismiss();
        	alertDeleteDialog = null;
        }
        if (mIsBookMoving && mIsBookShelfTransrateAnim) {
            mIsBookShelfTransrateAnim = false;
            mIsBookMoving = false;
        }
        // Pending download handlers check this flag and, seeing false, only hide the standby
        // screen instead of opening a book over whatever is now on screen.
        mIsThreadRunning = false;
        mIsEditMode = false;
        mHistoryBooks.clear();
        if(!mIsChangeGroup)
        	mSelectedBooks.clear();
        ViewUtil.cleanupView(mBookShelfGrid);
        ViewUtil.cleanupView(mBookShelfMoveGrid);

        mBookShelfGrid.setBackgroundDrawable(null);
        mBookShelfMoveGrid.setBackgroundDrawable(null);
        mBackGroundDrawable = null;
        mDraggableRLList.clear();
        mIsOnPause = true;
        mCoverBitmapDownloadManager.deleteTasks();
        // Releases the bitmap decoded in onResume.
        mNewIcon.recycle();		//new icon add
        System.gc();
    }

    @Override
    public void onRestart(){
        DebugUtil.i(TAG, "onRestart...");
        super.onRestart();
    }

    /**
     * Same teardown as onPause without touching flags, selection or mNewIcon;
     * searchBooksInBookShelf and the shelf turns call it right before initBookShelf and
     * setBookPosition.
     */
    public void clearUpAllView() {
        mHistoryBooks.clear();
        mDraggableRLList.clear();
        ViewUtil.cleanupView(mBookShelfGrid);
        ViewUtil.cleanupView(mBookShelfMoveGrid);

        mBookShelfGrid.setBackgroundDrawable(null);
        mBookShelfMoveGrid.setBackgroundDrawable(null);
        mBackGroundDrawable = null;
        mCoverBitmapDownloadManager.deleteTasks();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        String searchInBookshelfKeyword = "";
        mIsBookMoving = false;
        mIsBookShelfTransrateAnim = false;
        if(mSearchInBookshelf != null){
        	searchInBookshelfKeyword = mSearchInBookshelf.getText().toString();
        }
        boolean bookshelfSearechFocusFlg = false;
        if(mSearchInBookshelf != null && mSearchInBookshelf.findFocus() != null){
        	bookshelfSearechFocusFlg = true;
        }
        // A fresh DisplayInfo is needed before the rebuild because every cell size is derived from
        // the current screen width.
        mDisplayInfo = new DisplayInfo(this, 0.0f);
        if(!mIsBookLoading)
            initBookShelf();
        // Restores the typed text into the new field, which initBookShelf had reset to
        // mSearchWordInBookShelf.
        mSearchInBookshelf.setText(searchInBookshelfKeyword);
        if(bookshelfSearechFocusFlg){
        	mSearchInBookshelf.requestFocus();
	        // Focus is given back to the search field but the soft keyboard is hidden.
	        InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	        mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
        }
        setBookPosition();
       }

    @Override
    protected void onDestroy(){
        DebugUtil.i(TAG, "onDestroy...");
        super.onDestroy();
        mCoverBitmapDownloadManager.deleteTasks();
        mCoverBitmapDownloadManager.destroy();
    }

    @Override
    public void bookDownloaded(Boolean isSubTask) {
        controlOrientationFix(false);
    }

    @Override
    public void systemFileDownloaded(Boolean isSubTask) {
    }

    @Override
    public void onStop() {
        DebugUtil.i(TAG, "onStop...");
        super.onStop();
    }

    /**
     * Rebuilds the shelf view from the database: sets the layout, repairs sort numbers, applies
     * any pending group move, loads the books, then creates one cell per book with a hidden cover
     * and a progress bar. It also wires the fling and scroll gestures, the buttons, the search
     * field and the edit-mode overlay. Cells are created without positions, so every caller
     * follows it with setBookPosition.
     */
    private final void initBookShelf() {
        System.gc();
        setContentView(R.layout.bookshelf);

        // Above API 9 network calls are allowed on this thread, because onBookImageClicked asks
        // the server and saves XML files synchronously from a click handler.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
            StrictMode.setThreadPolicy(policy);

            // From API 24 the VM policy is replaced by one that only detects file URI exposure.
            if (Build.VERSION.SDK_INT >= 24) {
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                builder.detectFileUriExposure();
                StrictMode.setVmPolicy(builder.build());
            }
        }
        
        mSearchInBookshelf = (EditText)findViewById(R.id.search_in_bookshelf);
        mDraggableRLList = new ArrayList<DraggableRelativeLayout>();
        mBookmarkModel = BookmarkModel.getInstance(this);
        mHistoryBookModel = HistoryBookModel.getInstance(this);
        BookGroupModel.getInstance(this);

        mBookShelfGrid = (AbsoluteLayout) this.findViewById(R.id.book_shelf_grid);
        mBookShelfMoveGrid = (AbsoluteLayout) this.findViewById(R.id.book_shelf_move_grid);

        // Sort numbers are repaired for the group before counting, so the count below and the
        // numbers given to moved books line up.
        mHistoryBookModel.repairSortNo(mBookGroupId);
        ImageView editMode = (ImageView)findViewById(R.id.editmode);
        ImageView editModeSelected = (ImageView)findViewById(R.id.editmode_selected);
        // Number of books in this group, or of matching search results; it is the base for the
        // sort numbers of books moved into this group.
        int boolCount = 0;
        if (mShowRange == ShowRange.All) {
            editMode.setVisibility(View.VISIBLE);
            editModeSelected.setVisibility(View.INVISIBLE);
            boolCount = mHistoryBookModel.getHistoryBooksCountInBookShelf(mBookGroupId);
        } else if (mShowRange == ShowRange.SearchResult) {
        	// In search mode the edit button shows its selected look when a search word is
        	// present, and its normal look when the word is blank.
        	if (mSearchWordInBookShelf.trim().length()==0) {
        		editMode.setVisibility(View.VISIBLE);
                editModeSelected.setVisibility(View.INVISIBLE);
            } else {
            	editModeSelected.setVisibility(View.VISIBLE);
                editMode.setVisibility(View.INVISIBLE);
            }
            boolCount = mHistoryBookModel.getSearchResultCountInBookShelf(mBookGroupId,mSearchWordInBookShelf);
        }

        TextView bookShelfName = (TextView) findViewById(R.id.textView1);
        // Group 0, 1 and 2 each get their own label; any other id leaves the layout's text
        // unchanged.
        if (mBookGroupId == 0) {
            bookShelfName.setText(this.getString(R.string.util_outer_label_bookshelfname1));
        } else if (mBookGroupId == 1) {
            bookShelfName.setText(this.getString(R.string.util_outer_label_bookshelfname2));
        } else if (mBookGroupId == 2) {
            bookShelfName.setText(this.getString(R.string.util_outer_label_bookshelfname3));
        }
        // Move the selected books to the end of this group
        if (moveGroupId != -1) {
        	// Each selection entry is split into id and csid and appended after the existing
        	// books, for example with 5 books and two selected the moved books get sort numbers 6
        	// and 7.
        	for( int i = 0; i < mSelectedBooks.size(); i++ ){
        		String[] temp = mSelectedBooks.get(i).split(",");
        		HistoryBook historyBook = mHistoryBookModel.getHistoryBookByBookId(temp[0],Integer.valueOf(temp[1]));
        		historyBook.setBookGroupId(mBookGroupId);
        		historyBook.setSortNo(boolCount + i + 1);
        		mHistoryBookModel.updateHistoryBook(historyBook);
        	}
        	moveGroupId = -1;
        	mSelectedBooks.clear();
        }
        // Loaded only after any move so the moved books, now in mBookGroupId, appear at the end of
        // this shelf.
        if (mShowRange == ShowRange.All) {
            editMode.setVisibility(View.VISIBLE);
            editModeSelected.setVisibility(View.INVISIBLE);
            mHistoryBooks = mHistoryBookModel.getHistoryBooksInBookShelf(mBookGroupId);
        } else if (mShowRange == ShowRange.SearchResult) {
            if (mSearchWordInBookShelf.trim().length() > 0) {
                editModeSelected.setVisibility(View.VISIBLE);
                editMode.setVisibility(View.INVISIBLE);
            } else {
            	editMode.setVisibility(View.VISIBLE);
                editModeSelected.setVisibility(View.INVISIBLE);
            }
            mHistoryBooks = mHistoryBookModel.getSearchResultInBookShelf(mBookGroupId, mSearchWordInBookShelf);
        }
        // Needs mHistoryBooks loaded first because the number of background rows depends on its
        // size.
        setBookShelfBackGround();
        // The loop index i is passed to the click listener and the cover loader as the book's
        // position in mHistoryBooks, and the cell is added to mDraggableRLList at the same
        // position.
        for (int i = 0; i < mHistoryBooks.size(); i++) {
            HistoryBook historyBook = mHistoryBooks.get(i);

            DraggableRelativeLayout draggableRL = new DraggableRelativeLayout(this, null);
            // Cells are at least one shelf row high minus the top margin, with content aligned to
            // the bottom so covers sit on the shelf.
            draggableRL.setMinimumHeight(getBookShelfCellHeight() - getBookShelfMarginTop());
            draggableRL.setSortNo(historyBook.getSortNo());
            draggableRL.setGravity(Gravity.BOTTOM);

            CoverImageView coverImageView = new CoverImageView(this);
            ProgressBar coverProgressBar = new ProgressBar(this);
            coverImageView.setBackgroundResource(R.drawable.bookimage);
            coverImageView.setId(LAYOUT_ID_BOOK_IMAGE);
            // The cover stays hidden until a bitmap is set by setCover or coverBitmapDownloaded,
            // which then hide the progress bar and show it.
            coverImageView.setVisibility(View.GONE);
            setBookImageClickListener(coverImageView, historyBook, i);
            setBookImageTouchListener(coverImageView, historyBook);

            if(historyBook.getAuthorString()==null){
            }

            //カバー画像をcacheから取得
            String cacheDir = StorageUtil.getCacheDir(historyBook.getId(), historyBook.getCsid(), this);
            // When getCover finds neither cached cover file, a download task is started on a new
            // cached thread pool with the list index and the current group, which the callback
            // uses to ignore results for a shelf that has since changed.
            if (!getCover(cacheDir, historyBook.isDrm(), coverImageView, coverProgressBar, i, mBookGroupId)) {
                CoverDownloadTask task = new CoverDownloadTask(this, coverImageView, coverProgressBar, i, cacheDir, mKey, mBookGroupId, historyBook);
                task.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
            }

            mDraggableRLList.add(draggableRL);

            // The cover is added before the progress bar, so it is the cell's first child.
            draggableRL.addView(coverImageView, createBookImageParamWC());
            draggableRL.addView(coverProgressBar, createProgressBarParam());
            mBookShelfGrid.addView(draggableRL);
        }
        // The fling listener below decides between turning the shelf and scrolling it; onScroll
        // only marks that a scroll happened so taps are not treated as clicks.
        final DraggableInsideScrollView bookshelfScrollView = (DraggableInsideScrollView) this.findViewById(R.id.bookshelf_scroll_view);
        final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mIsScrolling = true;
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Any fling cancels the move-animation flag before the direction is tested.
                mIsBookShelfTransrateAnim = false;
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                float abs_dx = Math.abs(dx);
                float abs_dy = Math.abs(dy);
                // The angle comes from atan of |dy|/|dx|: a 200 px sideways, 50 px vertical fling
                // gives tan 0.25, about 14 degrees, so the shelf turns. A purely vertical fling
                // gives an infinite tan and 90 degrees, so it scrolls; while a book is being moved
                // the shelf never turns.
                float tan = abs_dy / abs_dx;
                if ((float) Math.toDegrees(Math.atan(tan)) < BOOK_SHELF_FLING_ANGLE && !mIsBookMoving) {
                    // A rightward fling (positive dx) goes to the previous group and a leftward
                    // one to the next; the scroll offset is saved first so initBookShelf can
                    // restore it.
                    if (dx > 0) {
                        mBookShelfScrollDeltaY = bookshelfScrollView.getScrollY();
                        turnRightBookShelf();
                        showMoveMarker();
                    } else if (dx < 0) {
                        mBookShelfScrollDeltaY = bookshelfScrollView.getScrollY();
                        turnLeftBookShelf();
                        showMoveMarker();
                    }
                } else {
                    // Finger velocity and scroll direction are opposite, hence the negated
                    // velocity.
                    bookshelfScrollView.fling(-(int) velocityY);
                }

                return false;
            }

        };
        gestureDetector = new GestureDetector(this, gestureListener);
        bookshelfScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                boolean returnFlag = false;
                int action = event.getAction();
                if (action == MotionEvent.ACTION_UP) {
                    mIsScrolling = false;
                }
                if (action != MotionEvent.ACTION_CANCEL) {
                    if (action == MotionEvent.ACTION_DOWN) {
                        showMoveMarker();
                    }
                    gestureDetector.onTouchEvent(event);
                    returnFlag = mIsTurning;
                }
                return returnFlag;
            }
        });
        // Restoring the scroll is posted because scrolling before the new content is laid out
        // would have no height to scroll into.
        if (mBookShelfScrollDeltaY > 0) {
            bookshelfScrollView.post(new Runnable() {
                @Override
                public void run() {
                    bookshelfScrollView.scrollTo(0, mBookShelfScrollDeltaY);
                    mBookShelfScrollDeltaY = 0;
                }
            });
        }

        // Decode options prefer RGB_565 and no density scaling.
        mOpt = new BitmapFactory.Options();
        mOpt.inPreferredConfig = Bitmap.Config.RGB_565;
        mOpt.inPurgeable = true;
        mOpt.inScaled = false;

        setEditModeButtonClickEvent();
        setBookImageListenerEvent();
        setTranslationToLatestBookListButtonClickEvent();
        setTranslationToOtherOptionListButtonClickEvent();
        setTranslationToIdPassAddBookButtonClickEvent();
        // Inflates and adds the edit-mode overlay again on every rebuild, because setContentView
        // above discarded the previous one.
        setEditModeLayout();
        // Reopens the edit toolbar when the group list asked to keep edit mode.
        if (mEditModeViewStatus)
            setEditModeVisibleAniamtion();
        setDisplayConfigButtonClickEvent();

        // This screen is home, so the home button is hidden and its selected image shown.
        ImageView homeSelected = (ImageView) findViewById(R.id.home_selected);
        ImageButton homeButton = (ImageButton) findViewById(R.id.home_button);
        homeButton.setVisibility(View.INVISIBLE);
        homeSelected.setVisibility(View.VISIBLE);

        showSortNo();
        // The download id from the launch intent is used only once, by the first build.
        mDownloadBookId = null;
        setSearchBooksListener();
    }

    /**
     * Puts the current search word into the field and runs a search when the keyboard's Done
     * action is pressed, or when a touch is released within the first 16 pixels of the field. In
     * edit mode that edge touch is consumed and nothing is searched; focus then moves to the
     * regist_linear01 layout so the keyboard closes.
     */
    private void setSearchBooksListener() {
        mSearchInBookshelf.setText(mSearchWordInBookShelf);
        mSearchInBookshelf.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean returnValue = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchBooksInBookShelf(mSearchInBookshelf.getText().toString());
                    InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    LinearLayout ll = (LinearLayout)findViewById(R.id.regist_linear01);
                    ll.requestFocus();
                    returnValue = true;
                }
                return returnValue;
            }
        });
        mSearchInBookshelf.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean retValue = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        if ((int)event.getX() < 16) {
                            if (mIsEditMode) {
                                retValue = true;
                            } else {
                                searchBooksInBookShelf(mSearchInBookshelf.getText().toString());
                                InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                                im.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                LinearLayout ll = (LinearLayout)findViewById(R.id.regist_linear01);
                                ll.requestFocus();
                            }
                        }
                        break;

                    default:
                        break;
                }
                return retValue;
            }
        });
    }

    /**
     * Runs the search once to decide whether to warn that nothing matched, then rebuilds the
     * shelf, which runs the same query again. An empty word switches back to showing the whole
     * group, and the empty-result dialog is still shown before the rebuild.
     */
    private void searchBooksInBookShelf(String searchWord) {
        mSearchWordInBookShelf = searchWord;
        mHistoryBooks = mHistoryBookModel.getSearchResultInBookShelf(mBookGroupId, searchWord);
        if (mHistoryBooks.size() <= 0) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(BookShelfActivity.this);
            dialog.setMessage(R.string.util_outer_alert_no_books_fit_search_condition);
            dialog.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            dialog.create().show();
        }
        mShowRange = ShowRange.SearchResult;
        if (searchWord.equals("")) {
        	mShowRange = ShowRange.All;
        }

        clearUpAllView();
        initBookShelf();
        setBookPosition();
    }

    /**
     * Shows the left arrow only when a lower group exists and the right arrow only when a higher
     * one exists, both fading out over 3 seconds; for group 0 only the right arrow shows, and for
     * group 2 only the left one.
     */
    private void showMoveMarker() {
        ImageView array_left = (ImageView)findViewById(R.id.array_left);
        ImageView array_right = (ImageView)findViewById(R.id.array_right);
        array_left.invalidate();
        array_right.invalidate();
        final AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(3000);
        anim.setInterpolator(new LinearInterpolator());
        anim.setFillAfter(true);
        anim.setFillBefore(true);
        if (mBookGroupId -1 >=0) {
            array_left.setVisibility(View.VISIBLE);
            array_left.setAnimation(anim);
        } else {
            array_left.setVisibility(View.INVISIBLE);
        }
        if (mBookGroupId +1 < MAX_BOOKGROUP_NUMBER) {
            array_right.setVisibility(View.VISIBLE);
            array_right.setAnimation(anim);
        } else {
            array_right.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills both grids with shelf rows sized to the screen width and cell height, and enough rows
     * for at least 60 books: rows = ceil(max(60, books) / columns). With 3 portrait columns and 10
     * books that is 20 rows; with 70 books it is ceil(23.3) = 24. All rows share the one drawable,
     * and the field is cleared once the rows are added.
     */
    private void setBookShelfBackGround() {
        System.gc();
        DisplayMetrics dm = new DisplayMetrics();
        LinearLayout linearLayoutFront;
        LinearLayout linearLayoutBack;

        getWindowManager().getDefaultDisplay().getMetrics(dm);

        linearLayoutFront = new LinearLayout(this);
        linearLayoutFront.setOrientation(LinearLayout.VERTICAL);
        linearLayoutBack = new LinearLayout(this);
        linearLayoutBack.setOrientation(LinearLayout.VERTICAL);
        
        int maxBooksNum;
        if(mHistoryBooks.size()>=60){
           maxBooksNum = mHistoryBooks.size();
        }else{
           maxBooksNum = 60;
        }

        if (isPortrait()) {
            mBackGroundDrawable = (getApplicationContext()).getResources().getDrawable(R.drawable.bookshelf_bg2_port);
            double colspan = Double.parseDouble(getResources().getString(R.string.book_shelf_colspan_portrait));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) mDisplayInfo.getWidthPixels(), (int) getBookShelfCellHeight());
            for (int i = 0; i < (int) Math.ceil(maxBooksNum / colspan); i++) {
                ImageView imageViewFront = new ImageView(this);
                imageViewFront.setBackgroundDrawable(mBackGroundDrawable);
                ImageView imageViewBack = new ImageView(this);
                imageViewBack.setBackgroundDrawable(mBackGroundDrawable);
                linearLayoutFront.addView(imageViewFront, lp);
                linearLayoutBack.addView(imageViewBack, lp);
            }
            mBookShelfGrid.addView(linearLayoutFront);
            mBookShelfMoveGrid.addView(linearLayoutBack);
        } else {
            mBackGroundDrawable = (getApplicationContext()).getResources().getDrawable(R.drawable.bookshelf_bg2_land);
            double colspan = Double.parseDouble(this.getResources().getString(R.string.book_shelf_colspan_landscape));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) mDisplayInfo.getWidthPixels(), (int) getBookShelfCellHeight());
            for (int i = 0; i < (int) Math.ceil(maxBooksNum / colspan); i++) {
                ImageView imageViewFront = new ImageView(this);
                imageViewFront.setBackgroundDrawable(mBackGroundDrawable);
                linearLayoutFront.addView(imageViewFront, lp);
                ImageView imageViewBack = new ImageView(this);
                imageViewBack.setBackgroundDrawable(mBackGroundDrawable);
                linearLayoutBack.addView(imageViewBack, lp);
            }
            mBookShelfGrid.addView(linearLayoutFront);
            mBookShelfMoveGrid.addView(linearLayoutBack);
        }

        mBackGroundDrawable = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            if (resultCode == 1012) {
                finish();
            }
            if (resultCode == 1020) {
            	moveGroupId = data.getIntExtra("moveGroupId", moveGroupId);
                mBookGroupId = moveGroupId;
                mIsOnPause = false;
            }
            if(resultCode == 1021){
            	mEditModeViewStatus = data.getBooleanExtra("isBackFromGroupList", false);
            	if(!mEditModeViewStatus){
                    mEditModeView.setVisibility(View.INVISIBLE);
                    mIsEditMode = false;
                    mSelectedBooks.clear();
            	}
            }
        }
        if (resultCode == 1014) {
            mSearchWordOnWeb = data.getStringExtra("searchWord");
            if(mSearchWordOnWeb == null){
            	mSearchWordOnWeb = "";
            }
        }
    }



    /**
     * Opens the registration screen on the shop URL and waits for a result.
     */
    private void setTranslationToLatestBookListButtonClickEvent() {
        ImageButton latestBookButton = (ImageButton) findViewById(R.id.latestbook);
        latestBookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), BookRegisterTopActivity.class);
                intent.putExtra("url", getString(R.string.shop_url));
                startActivityForResult(intent, 0);
            }
        });
    }

    /**
     * Opens the settings screen with the web search word and finishes this shelf.
     */
    private void setTranslationToOtherOptionListButtonClickEvent() {
        ImageButton OtherOption = (ImageButton) findViewById(R.id.otheroption);
        OtherOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ConfigActivity.class);
                intent.putExtra("searchWord", mSearchWordOnWeb);
                startActivityForResult(intent, 0);
                finish();
            }
        });
    }

    /**
     * Opens the ID/password registration page for the language chosen in preferences, with no
     * transition animation.
     */
    private void setTranslationToIdPassAddBookButtonClickEvent() {
        ImageButton idpassButton = (ImageButton) findViewById(R.id.idpass);
        idpassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), BookRegisterTopActivity.class);
                intent.putExtra("url", UrlUtil.getCurrentLanguageUrl("idpass_regist_url", UrlUtil.getCurrentLanguageForUrl(mSharedPreferences)));
                intent.putExtra("title",getResources().getString(R.string.util_outer_label_idpass_regist_title));
                startActivityForResult(intent, 0);
                overridePendingTransition(0, 0);
            }
        });
    }

    private void setDisplayConfigButtonClickEvent() {
        ImageButton displayConfigButton = (ImageButton) findViewById(R.id.displayconfig_button);
        displayConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showdisplayConfigDialog();
            }
        });
    }

    /**
     * Switches the edit button to its selected look, clears any earlier selection and opens edit
     * mode.
     */
    private void setEditModeButtonClickEvent() {
        final ImageView editMode = (ImageView)findViewById(R.id.editmode);
        editMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ImageView editModeSelected = (ImageView) findViewById(R.id.editmode_selected);
            	editModeSelected.setVisibility(View.VISIBLE);
            	editMode.setVisibility(View.INVISIBLE);
                mSelectedBooks.clear();
                setEditModeVisibleAniamtion();
            }
        });
    }

    /**
     * Opens edit mode only when it is closed and the whole group is shown; on search results
     * nothing happens. It hides the keyboard, slides the toolbar in (the listener blocks drag
     * drawing until the slide ends), hides linearLayout3 and resets the complete button to its
     * normal look.
     */
    private void setEditModeVisibleAniamtion() {
        if (!mIsEditMode) {
            if (mShowRange == ShowRange.All) {
                InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                if (getCurrentFocus() != null) {
                    mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }

                Animation animation = AnimationUtils.loadAnimation(this.getBaseContext(), R.anim.slide_open_editmode);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mIsEditModeAnimation = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mIsEditModeAnimation = false;
                        mIsBookShelfTransrateAnim = false;
                        mIsBookMoving = false;
                    }
                });
                mEditModeToolBar.startAnimation(animation);
                mEditModeView.setVisibility(View.VISIBLE);
                mIsEditMode = true;
                LinearLayout linearLayout3 = (LinearLayout)findViewById(R.id.linearLayout3);
                linearLayout3.setVisibility(View.GONE);
            
                ImageView complete = (ImageView)mEditModeView.findViewById(R.id.complete);
                ImageView completeSelected = (ImageView)mEditModeView.findViewById(R.id.complete_selected);
                completeSelected.setVisibility(View.INVISIBLE);
                complete.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Download callback for a cover: results are dropped while paused, when the shelf has switched
     * group, or when the index is past the current list, since the index may then point at a
     * different book. A null bitmap falls back to the no-image drawable, and the read, selected
     * and download-mode marks come from the book at that index.
     */
    public void coverBitmapDownloaded(ImageView bookImage,
			ProgressBar progressBar, int histryBookIdx, int groupId, Bitmap bit) {

			if (mIsOnPause) {
				return;
			}
			if(groupId!=mBookGroupId){
				return;
			}
			if (bit == null) {
				bit = BitmapFactory.decodeResource(getResources(),
						R.drawable.cover_no_image);
			}
			if (bit == null) {
				return;
			}
			if (mHistoryBooks == null || mHistoryBooks.size() == 0||(mHistoryBooks.size() <= histryBookIdx)) {
				return;
			}
			((CoverImageView) bookImage).setImageBitmap(bit, mHistoryBooks
					.get(histryBookIdx).isReaded(),
					checkBookIsSelected(mHistoryBooks.get(histryBookIdx)),
					mHistoryBooks.get(histryBookIdx).isHavingDownloadMode());
			bookImage.setBackgroundDrawable(null);
			progressBar.setVisibility(View.GONE);
			progressBar.destroyDrawingCache();
			progressBar.setBackgroundDrawable(null);
			progressBar.setProgressDrawable(null);
			bookImage.setVisibility(View.VISIBLE);
	}

    /**
     * Uses the same "id,csid" key format as mSelectedBooks.
     */
    private boolean checkBookIsSelected(HistoryBook historyBook){
    	boolean isSelected = false;
        if(mSelectedBooks.contains(historyBook.getId() + "," + historyBook.getCsid())){
      	   isSelected = true;
        }
        return isSelected;
    }

    /**
     * Copies each cell's current sort number onto the book at the same list index and saves them
     * all in one call, so the database follows the on-screen order after a drag.
     */
    protected void updateSortNo(){
        ArrayList<HistoryBook> historyBooks = new ArrayList<HistoryBook>();
        for(int i = 0; i < mHistoryBooks.size(); i++){
            int sortNo = getDraggableRelativeLayoutSortNoByIdx(i);
            HistoryBook hist = mHistoryBooks.get(i);
            hist.setSortNo(sortNo);
            historyBooks.add(hist);
        }
        mHistoryBookModel.updateSortNoHistoryBook(historyBooks);
    }

    /**
     * Returns the sort number (not the list index) of the cell under a point, ignoring the dragged
     * cell, or -1 when none is hit. The caller passes raw screen coordinates with the scroll
     * offset added; twice the sub-toolbar height is subtracted from y to reach grid coordinates,
     * for example y 900 with a 100 px toolbar tests 700.
     */
    protected int getHitBookIdx(int x, int y, int exclusionSortNo) {
        RelativeLayout bookSubToorBar = (RelativeLayout) findViewById(R.id.sub_tool);
        int i = y - bookSubToorBar.getHeight() * 2;
        Rect hitRect = new Rect();
        for (int i1 = 0; i1 < mHistoryBooks.size(); i1++) {
            int draggableRelativeLayoutSortNoByIdx = this.getDraggableRelativeLayoutSortNoByIdx(i1);
            if (draggableRelativeLayoutSortNoByIdx != exclusionSortNo) {
                DraggableRelativeLayout dRL = getDraggableRelativeLayoutBySortNo(draggableRelativeLayoutSortNoByIdx);
                dRL.getHitRect(hitRect);
                if (hitRect.contains(x, i)) {
                    return draggableRelativeLayoutSortNoByIdx;
                }
            }
        }
        return -1;
    }

    /**
     * Linear search by sort number; when no cell matches it returns a new detached layout, so
     * callers never get null but changes made to it do not show on screen.
     */
    private DraggableRelativeLayout getDraggableRelativeLayoutBySortNo(int sortNo) {
        for (int i = 0; i < mHistoryBooks.size(); i++) {
            if (getDraggableRelativeLayoutSortNoByIdx(i) == sortNo)
                return mDraggableRLList.get(i);
        }
        return  new DraggableRelativeLayout(this, null);
    }

    public int getDraggableRelativeLayoutSortNoByIdx(int idx) {
        return mDraggableRLList.get(idx).getSortNo();
    }

    /**
     * Places every cell at the slot for its list index, after refreshing the column widths for the
     * current orientation.
     */
    public void setBookPosition() {
        setBookShelfCellWidth();
        for (int i = 0; i < mHistoryBooks.size(); i++) {
            DraggableRelativeLayout dRL = mDraggableRLList.get(i);
            dRL.setPositionByLayoutParams(getBookPositionByIdx(i));
        }
    }

    /**
     * Column width is the screen width minus both side margins, divided by the column count; for
     * example 1080 px with a 54 px margin and 3 columns gives 972 / 3 = 324 px.
     */
    private void setBookShelfCellWidth() {
        mBookShelfPortraitCellWidth = (int) (mDisplayInfo.getWidthPixels() - getBookShelfMarginLeft() * 2) / Integer.parseInt(this.getResources().getString(R.string.book_shelf_colspan_portrait));
        mBookShelfLandscapeCellWidth = (int) (mDisplayInfo.getWidthPixels() - getBookShelfMarginLeft() * 2) / Integer.parseInt(this.getResources().getString(R.string.book_shelf_colspan_landscape));
    }

    private int mBookShelfPortraitCellWidth;
    private int mBookShelfLandscapeCellWidth;

    /**
     * Converts a zero-based slot into a top-left point: column is idx % cols, row is idx / cols.
     * With 3 columns, 324 px cells and a 54 px margin, slot 4 is column 1 and row 1, so x = 324 +
     * 54 = 378 and y = one cell height plus the top margin.
     */
    public Point getBookPositionByIdx(int bookIdx) {
        int x;
        int y;

        if (isPortrait()) {
            int cols = Integer.parseInt(this.getResources().getString(R.string.book_shelf_colspan_portrait));
            x = bookIdx % cols * mBookShelfPortraitCellWidth + getBookShelfMarginLeft();
            y = (bookIdx / cols) * getBookShelfCellHeight() + getBookShelfMarginTop();
        } else {
            int cols = Integer.parseInt(this.getResources().getString(R.string.book_shelf_colspan_landscape));
            x = bookIdx % cols * mBookShelfLandscapeCellWidth + getBookShelfMarginLeft();
            y = (bookIdx / cols) * getBookShelfCellHeight() + getBookShelfMarginTop();
        }
        return new Point(x, y);
    }

    /**
     * Rebinds the click and touch listeners of every cover after a reorder, finding each cell by
     * its book's sort number so the captured list index matches the new order.
     */
    public void setBookImageListenerEvent() {
        for (int i = 0; i < mHistoryBooks.size(); i++) {
            HistoryBook history_book = mHistoryBooks.get(i);
            DraggableRelativeLayout dRL = getDraggableRelativeLayoutBySortNo(history_book.getSortNo());
            ImageView bookImage = (ImageView) dRL.getChildAt(DraggableRelativeLayout.CHILD_INDEX_BOOK_IMAGE);
            setBookImageClickListener(bookImage, history_book, i);
            setBookImageTouchListener(bookImage, history_book);
        }
    }

    /**
     * Toggles the book in mSelectedBooks and records in mIsSelected whether it is now selected,
     * which setCoverBitmapStatus uses for the mark. The move and delete buttons show their active
     * images only while at least one book is selected.
     */
    private void setSelectedStatus(HistoryBook history_book) {
        String bid = history_book.getId() + "," + history_book.getCsid();
        if (mSelectedBooks.size() > 0) {
            if (mSelectedBooks.contains(bid)) {
                mSelectedBooks.remove(bid);
                mIsSelected = false;
            } else {
                mSelectedBooks.add(bid);
                mIsSelected = true;
            }
        } else {
            mSelectedBooks.add(bid);
            mIsSelected = true;
        }
        ImageView moveSelected = (ImageView)findViewById(R.id.move_selected);
        ImageView deleteSelected = (ImageView)findViewById(R.id.delete_selected);
        if (mSelectedBooks.size() > 0) {
            moveSelected.setVisibility(View.INVISIBLE);
            deleteSelected.setVisibility(View.INVISIBLE);
            move.setVisibility(View.VISIBLE);
            delete.setVisibility(View.VISIBLE);
        } else {
            moveSelected.setVisibility(View.VISIBLE);
            deleteSelected.setVisibility(View.VISIBLE);
            move.setVisibility(View.INVISIBLE);
            delete.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Redraws one cover with the current selection mark, reading cover2.jpg, then cover.jpg, then
     * the no-image drawable. The layout params are reset to the standard cover margins, and the
     * decoded bitmap is recycled right after it is handed to the view.
     */
    private void setCoverBitmapStatus(ImageView bookImage, HistoryBook historyBook, int historyIndex) {
        Bitmap coverBmp = JPEGFileCache.getImage(
                StorageUtil.getCachePath(historyBook.getId(), historyBook.getCsid(), "cover2.jpg", this), mKey, historyBook.isDrm());
        if (coverBmp == null) {
            coverBmp = JPEGFileCache.getImage(
                    StorageUtil.getCachePath(historyBook.getId(), historyBook.getCsid(), "cover.jpg", this), mKey, historyBook.isDrm());
        }
        if (coverBmp == null) {
            coverBmp = BitmapFactory.decodeResource(getResources(),
                    R.drawable.cover_no_image);
        }
        android.widget.RelativeLayout.LayoutParams lp2 = (android.widget.RelativeLayout.LayoutParams) createBookImageParamWC();
         bookImage.setLayoutParams(lp2);
        ((CoverImageView) bookImage).setImageBitmap(coverBmp, historyBook.isReaded(), mIsSelected, historyBook.isHavingDownloadMode());
        if (coverBmp != null) {
            coverBmp.recycle();
            coverBmp = null;
        }
        bookImage.setBackgroundDrawable(null);
        bookImage.setVisibility(View.VISIBLE);
    }

    /**
     * Shows a floating copy of the cover centred on the finger and hides the real cell. The left
     * edge is the view's screen x plus touch x minus half its width: a 120 px wide view at x 100
     * touched at x 60 stays at 100. Y is handled the same way and then lowered by the top of the
     * visible window frame; the orientation lock is released here.
     */
    public void drawDragBookImage(ImageView coverImageView, DraggableRelativeLayout dRL, MotionEvent event) {
        DraggableInsideScrollView dIScrollView = (DraggableInsideScrollView) this.findViewById(R.id.bookshelf_scroll_view);
        if (dIScrollView != null) {
            int[] coords = new int[2];
            coverImageView.getLocationOnScreen(coords);
            AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(coverImageView.getWidth(), coverImageView.getHeight(), coords[0] + (int) (event.getX() - coverImageView.getWidth() / 2), coords[1] + (int) (event.getY() - coverImageView.getHeight() / 2));
            Rect rect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            params.y -= rect.top;
            if (mOverLayBookImage == null) {
                mOverLayBookImage = new ImageView(this);
            }
            BitmapDrawable bd = (BitmapDrawable) coverImageView.getDrawable();
            mOverLayBookImage.setImageBitmap(bd.getBitmap());
            mOverLayBookImage.setLayoutParams(params);
            ViewGroup parent = (ViewGroup) mOverLayBookImage.getParent();
            if (parent != null) {
                parent.removeView(mOverLayBookImage);
            }
            mEditModeDraggableView = (AbsoluteLayout) findViewById(R.id.editmode_draggableview);
            mEditModeDraggableView.addView(mOverLayBookImage);
            mOverLayBookImage.setVisibility(View.VISIBLE);
            controlOrientationFix(false);
            dRL.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Drives dragging and scrolling from a cover. A press held at least 200 ms while not turning
     * or scrolling starts a drag; in edit mode each event then moves the floating image, and
     * hitting another cell shifts books, saves the order and rebinds listeners at once. Only
     * ACTION_MOVE is consumed; down and up reach the view's own handling, which fires the click
     * and long-click listeners.
     */
    private void setBookImageTouchListener(final ImageView coverImageView, final HistoryBook history_book) {
        coverImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean returnFlag = false;
                mIsLongClickEnded = false;
                final DraggableInsideScrollView sView = (DraggableInsideScrollView) findViewById(R.id.bookshelf_scroll_view);

                if (sView != null) {
                    // The 200 ms test uses the time since the press began, so a drag starts on the
                    // first event after the threshold, not on the press itself.
                    if ((event.getEventTime() - event.getDownTime()) >= 200 && !mIsTurning && !mIsScrolling) {
                    	 mIsBookMoving = true;
                         mIsBookMovingEnd = false;
                    }

                    if (mIsBookMoving && mIsEditMode) {
                        final DraggableRelativeLayout dRL = (DraggableRelativeLayout) coverImageView.getParent();
                        dRL.onTouchEvent(event);
                        if (!mIsBookShelfTransrateAnim && !mIsEditModeAnimation) {
                            drawDragBookImage(coverImageView, dRL, event);
                        }
                        // The scroll offset is added to the raw y so the hit test works on the
                        // scrolled grid.
                        final int hitBookSortNo = getHitBookIdx((int) event.getRawX(), (int) event.getRawY() + sView.getScrollY(), dRL.getSortNo());
                        if (hitBookSortNo != -1) {
                            moveBookWithAnimationSet(hitBookSortNo, dRL.getSortNo());
                            updateSortNo();
                            setBookImageListenerEvent();
                        }
                    }

                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (mIsBookMoving) {
                            // Auto-scroll near the top and bottom edges works in raw screen
                            // coordinates.
                            if (event.getRawY() < SCROLL_UP_AREA_HEIGHT) {
                                sView.scrollTo(0, sView.getScrollY() - SCROLLING_SIZE);
                            } else if (event.getRawY() > (mDisplayInfo.getHeightPixels() - SCROLL_DOWN_AREA_HEIGHT)) {
                                sView.scrollTo(0, sView.getScrollY() + SCROLLING_SIZE);
                            }
                        } else {
                        	// Without a drag, a move after 500 ms marks a scroll, so the eventual
                        	// release is not taken as a click.
                        	if((event.getEventTime() - event.getDownTime()) >= 500){
                        		mIsScrolling = true;
                        	}
                            // The event is fed to the gesture detector in raw screen coordinates,
                            // then shifted up by the header height so the scroll view receives
                            // coordinates in its own space.
                            event.setLocation(event.getRawX(), event.getRawY());
                            gestureDetector.onTouchEvent(event);
                            LinearLayout header = (LinearLayout) (findViewById(R.id.header));
                            event.setLocation(event.getRawX(), event.getRawY() - header.getHeight());
                            sView.onTouchEvent(event);
                        }
                        returnFlag = true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!mIsBookMoving) {
                            event.setLocation(event.getRawX(), event.getRawY());
                            gestureDetector.onTouchEvent(event);
                        } else {
                            // Ending the drag also ends any long press, and mIsLongClickEnded
                            // stops the click that follows from opening the book.
                            if (mIsLongClick) {
                                mIsLongClick = false;
                                mIsLongClickEnded = true;
                            }
                            // On the whole-group view, the dropped cell animates from where it was
                            // left into the slot of its new sort number, and the floating image is
                            // removed.
                            if (mShowRange == ShowRange.All) {
                                final DraggableRelativeLayout dRL = (DraggableRelativeLayout) coverImageView.getParent();
                                moveBookToCurrentPosition(dRL.getSortNo());
                                dRL.setVisibility(View.VISIBLE);
                                if (mOverLayBookImage != null) {
                                    mOverLayBookImage.setVisibility(View.GONE);
                                    mOverLayBookImage = null;
                                }
                                controlOrientationFix(false);
                                // A fresh overlay is prepared for the next drag.
                                mOverLayBookImage = new ImageView(getBaseContext());
                                // Pass the touch on in screen coordinates so the fling can be detected
                                event.setLocation(event.getRawX(), event.getRawY());
                                gestureDetector.onTouchEvent(event);
                             } else {
                                // On search results books are not reordered; the drag just ends.
                                mIsBookMoving = false;
                             }
                        }
                    } else {
                        DraggableRelativeLayout dRL = (DraggableRelativeLayout) coverImageView.getParent();
                        dRL.onTouchEvent(event);
                        event.setLocation(event.getRawX(), event.getRawY());
                        gestureDetector.onTouchEvent(event);
                    }
                }
                return returnFlag;
            }
        });
    }


    /**
     * The long-click listener opens edit mode from normal mode; it returns false, so a click also
     * fires on release, which the mIsLongClick check in the click listener swallows. A plain click
     * opens the book in normal mode, or toggles its selection and redraws its cover in edit mode.
     */
    private void setBookImageClickListener(ImageView bookImage, final HistoryBook history_book, final int historyIndex) {
        bookImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!mIsEditMode && !mIsScrolling) {
                    mIsLongClick = true;
                    ImageView complete = (ImageView) mEditModeView.findViewById(R.id.complete);
                    ImageView completeSelected = (ImageView) mEditModeView.findViewById(R.id.complete_selected);
                    complete.setVisibility(View.VISIBLE);
                    completeSelected.setVisibility(View.INVISIBLE);
                    setEditModeVisibleAniamtion();
                }
                return false;
            }
        });
        bookImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click right after a long press or drag only resets the flags that mark it.
                if (!mIsLongClick && mIsBookMovingEnd) {
                    if (!mIsLongClickEnded && !mIsEditMode && !mIsTurning && !mIsScrolling && !mIsClicked ) {
                    		mIsClicked = true;
                        // Opening needs a network connection unless the book has download mode;
                        // offline, a dialog is shown and the click guard is released.
                        if (((NetworkUtil.isConnected(getApplicationContext())) || history_book.isHavingDownloadMode())) {
                            onBookImageClicked(history_book);
                        } else {
                            showAfterOnclickOfflineDialog();
                            mIsClicked = false;
                        }
                    }
                    if (mIsEditMode && !mIsScrolling) {
                        setSelectedStatus(history_book);
                        setCoverBitmapStatus((ImageView) v, history_book, historyIndex);
                    }
                    mIsScrolling = false;
                    mIsLongClickEnded = false;
                } else {
                    mIsBookMovingEnd = true;
                    mIsLongClick = false;
                }
            }
        });
    }

    /**
     * Marks the book as not in download mode and as no-cache, saves it, and checks whether its
     * contents changed on the server. When DownloadXMLFileTask messages the handler, the system
     * files start downloading. The handler then hides the standby screen if loading was stopped,
     * asks to reload if the contents changed, or stamps the history date and opens the online
     * dialog or the viewer.
     */
    private void downloadBook(final ArrayList<Book> bookList, final BookReloadConfirmable confirmable, final SystemFileDownloadable act, final HistoryBook historyBook) {
        historyBook.setHavingDownloadMode(false);
        historyBook.setHavingisNoCache(true);
        mHistoryBookModel.updateHistoryBook(historyBook);
        final BookReloadResult bookReloadResult = BookUtil.reloadBook(this, mStorage, historyBook.getBookUrl(), historyBook.getId(), historyBook.getCsid(), historyBook.getAuthorString(), getBookFilePath(historyBook.getId(), historyBook.getCsid()), mKey);
        final Activity activity = this;
        mStandByHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                SystemFileDownloadTask systemTask = new SystemFileDownloadTask(act, PathUtil.getLinkFilePath(historyBook.getId(), historyBook.getCsid(), BookShelfActivity.this), PathUtil.getPageLinkFilePath(historyBook.getId(), historyBook.getCsid(), BookShelfActivity.this), PathUtil.getPagesFilePath(historyBook.getId(), historyBook.getCsid(), BookShelfActivity.this), PathUtil.getFileListLinkFilePath(historyBook.getId(), historyBook.getCsid(), BookShelfActivity.this), historyBook.getBookUrl(), historyBook.getId(), historyBook.getCsid(), mStorage, historyBook.getAuthorString(), mKey, false, historyBook.isDrm());
                systemTask.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
                if (!mIsThreadRunning) {
                    hideStandByImage();
                } else if (bookReloadResult.isContentsReloaded()) {
                    BookUtil.showReloadConfirmDialog(activity, confirmable);
                    // After a detected reload the downloaded-file count is reset to "0" and the
                    // book is kept in mHistoryBookForReloadConfirmed for BookReloadConfirmed.
                    historyBook.setDownloadedFileCount("0");
                    mHistoryBookModel.updateHistoryBook(historyBook);
                    mHistoryBookForReloadConfirmed = historyBook;
                    mIsClicked = false;
                } else {
                    historyBook.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
                    mHistoryBookModel.updateHistoryBook(historyBook);
                    if (!historyBook.isHavingDownloadMode()) {
                        showAfterOnclickOnlineDialog(historyBook);
                    } else {
                        transitionToViewer(historyBook);
                    }
                }
            }
        };
        DownloadXMLFileTask downloadXMLFileTask = new DownloadXMLFileTask(bookList, historyBook, mKey, mStandByHandler, this);
        downloadXMLFileTask.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
    }

    /**
     * Opens a tapped book, in three stages. For a no-cache book, the server is asked for its
     * current URL. Next the local ibook.xml is found or fetched. Finally the book goes straight to
     * the viewer when it has no URL, or its XML is downloaded, handing off to the reading mode
     * choice if it is unread or to the reload check if it has been read. Every failure path shows
     * a dialog and releases the click guard or the standby screen.
     */
    private void onBookImageClicked(final HistoryBook historyBook) {
        showStandByImage();
        mIsBookLoading = true;
        boolean isBookXMLExists = false;
        if (historyBook.isHavingisNoCache() && !historyBook.getId().startsWith("startiasoft.com000")) {

            String registLoginUrl;
            // The login URL depends on the csid: 1 to 4 map to their own URLs and anything else
            // uses the same URL as 1.
            switch (historyBook.getCsid()) {
                case 1:
                    registLoginUrl = getString(R.string.login_url_japan);
                    break;
                case 2:
                    registLoginUrl = getString(R.string.login_url_taiwan);
                    break;
                case 3:
                    registLoginUrl = getString(R.string.login_url_singapore);
                    break;
                case 4:
                    registLoginUrl = getString(R.string.login_url_china);
                    break;
                default:
                    registLoginUrl = getString(R.string.login_url_japan);
                    break;
            }

            // サーバに問い合わせてURLを取得する
            String bookUrl = null;
            try {
                // On an IOException bookUrl stays null, so both server checks below are skipped
                // and the stored URL is used.
                bookUrl = BookClient.checkContentsResult(historyBook.getId(), historyBook.getPassword(),
                        ANDROID_DEVICE, registLoginUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // ・コンテンツが存在しない場合
            if (!TextUtils.isEmpty(bookUrl) && bookUrl.equals("0")) {
                showServerContentsNotFoundDialog(historyBook);
                return;
            }
            // A different URL is only adopted when its ibook.xml can be reached; the cached files
            // except the two cover images are then deleted, so the shelf keeps showing the cover.
            if (!TextUtils.isEmpty(bookUrl) && !historyBook.getBookUrl().equals(bookUrl)) {
                if (!FileCache.isUrlUseful(bookUrl + "ibook.xml")) {
                    // ・コンテンツが存在しない場合
                    hideStandByImage();
                    showFileNotFoundDialog();
                    mIsClicked = false;
                    return;
                } else {
                    historyBook.setBookUrl(bookUrl);
                    mHistoryBookModel.updateHistoryBook(historyBook);
                    if (historyBook.isHavingisNoCache()) {
                        String sdCardCacheDirPath = StorageUtil.getSDCardCacheDir(historyBook.getId(), historyBook.getCsid());
                        String bodyCacheDirPath = StorageUtil.getBodyCacheDir(historyBook.getId(), historyBook.getCsid());
                        File sdCardCacheDirFile = new File(sdCardCacheDirPath);
                        File bodyCacheDirFile = new File(bodyCacheDirPath);
                        FileUtil.deleteFileDistinctSpecifiedFilesForNoCache(sdCardCacheDirFile, new String[]{"cover.jpg", "cover2.jpg"});
                        FileUtil.deleteFileDistinctSpecifiedFilesForNoCache(bodyCacheDirFile, new String[]{"cover.jpg", "cover2.jpg"});
                    }
                }
            }
        }
        // The book's ibook.xml is looked for in the configured storage first, then in the
        // alternate one.
        if (!FileCache.isExists(getBookFilePath(historyBook.getId(), historyBook.getCsid()))) {
            if (FileCache.isExists(getBookFilePathRetry(historyBook.getId(), historyBook.getCsid()))) {
                    // The book is in the other storage: switch the storage setting
                    mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    Boolean isSDCard = mSharedPreferences.getBoolean("is_sd_card", false);
                    // The flag is inverted so later path lookups use the storage where the file
                    // was found.
                    if(isSDCard)
                        mSharedPreferences.edit().putBoolean("is_sd_card",false).commit();
                    else
                        mSharedPreferences.edit().putBoolean("is_sd_card",true).commit();
                    StorageUtil.getCacheDir(historyBook.getId(), historyBook.getCsid(), this);
            } else {
                try {
                    // Every XML URL in this class is built as book URL, file name, then the book's
                    // authorString.
                    isBookXMLExists = FileCache.saveXMLFile(getBookFilePath(historyBook.getId(), historyBook.getCsid()), historyBook.getBookUrl() + "ibook.xml" + historyBook.getAuthorString(), mKey, historyBook.isDrm());
                } catch (final Exception e) {
                    e.printStackTrace();
                    BookUtil.showDownloadFileNotFoundDialog(BookShelfActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hideStandByImage();
                            dialog.dismiss();
                        }
                    });
                    return;
                }

                // A false result means the file could not be saved; the standby screen is hidden
                // only when the dialog is dismissed.
                if (!isBookXMLExists) {
                    // ・コンテンツが存在しない場合
                    BookUtil.showDownloadFileNotFoundDialog(BookShelfActivity.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hideStandByImage();
                            dialog.dismiss();
                        }
                    });
                    mIsClicked = false;
                    return;
                }
            }
        }
        // Read on every open so a changed setting takes effect on the next book.
        mIsRich = mSharedPreferences.getBoolean("is_rich", true);

        mIsThreadRunning = true;

        // A book without a URL skips all downloads and goes straight to the dialog or the viewer.
        if (TextUtils.isEmpty(historyBook.getBookUrl())) {
            historyBook.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
            mHistoryBookModel.updateHistoryBook(historyBook);
            if (!historyBook.isHavingDownloadMode()) {
                showAfterOnclickOnlineDialog(historyBook);
            } else {
                transitionToViewer(historyBook);
            }
        } else {
            try {
                // Unread books are parsed from the saved ibook.xml, and the result is cached in
                // the application map by book id, which the read-book branch reuses. After the XML
                // download, showReadingModeSelectDialog chooses between no-cache and download
                // mode.
                if (!historyBook.isReaded()) {
                    if (!NetworkUtil.isConnected(this)) {
                        // ・オフライン時に再読み込みをしようとした場合
                        showOfflineAlert();
                    } else {
                        mHistoryBookForReloadConfirmed = historyBook;
                        //サーバからコンテンツのbook.xmlを取得
                        String uri = historyBook.getBookUrl() + "ibook.xml" + historyBook.getAuthorString();

                        BookXMLParser parser = new BookXMLParser(uri);
                        ArrayList<Book> bookList = parser.parse(getBookFilePath(historyBook.getId(), historyBook.getCsid()), mKey, historyBook.isDrm());
                        appApplication.getBookListMap().put(historyBook.getId(), bookList);
                        //xmlファイルをダウンロード
                        mStandByHandler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                showReadingModeSelectDialog();
                            }
                        };
                        DownloadXMLFileTask downloadXMLFileTask = new DownloadXMLFileTask(bookList, historyBook, mKey, mStandByHandler, this);
                        downloadXMLFileTask.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
                    }
                } else {
                    //サーバに接続
                    if (!NetworkUtil.isConnected(this)) {
                        // ・オフライン時にコンテンツリストを取得しようとしたが失敗した場合
                        showServerContentsNotFoundDialog(historyBook);
                    } else {
                        //サーバからコンテンツのbook.xmlを取得
                        String bookUri = historyBook.getBookUrl() + "ibook.xml" + historyBook.getAuthorString();
                        String filePath = getBookFilePath(historyBook.getId(), historyBook.getCsid());
                        boolean isDrm = historyBook.isDrm();
                        isBookXMLExists = FileCache.saveXMLFile(filePath, bookUri, mKey, isDrm);
                        if (!isBookXMLExists) {
                            // ・コンテンツが存在しない場合
                            hideStandByImage();
                            showFileNotFoundDialog();
                        } else {
                            // Reuses the list parsed for an earlier open when present, otherwise
                            // parses the cached ibook.xml.
                            ArrayList<Book> bookList = appApplication.getBookListMap().get(historyBook.getId());
                            if(bookList == null){
                                BookXMLParser bookParser = new BookXMLParser(bookUri);
                                String linkFilePath = StorageUtil.getCachePath(historyBook.getId(),historyBook.getCsid(),"ibook.xml",this);
                                bookList = bookParser.parse(linkFilePath, mKey, isDrm);
                            }

                            // An empty list makes get(0) throw, which the catch below handles; an
                            // empty total sends the book through downloadBook.
                            if (TextUtils.isEmpty(bookList.get(0).getTotal())) {
                                hideStandByImage();
                                HistoryBook tempHistoryBook = historyBook;
                                ArrayList<Book> tempList = new ArrayList<Book>();
                                downloadBook(bookList, this, this, tempHistoryBook);
                                mIsClicked = false;
                            } else {
                                // Boolean.valueOf is true only for the text "true" in any letter
                                // case; any other value, null included, gives false.
                                historyBook.setHavingDownloadMode(Boolean.valueOf(bookList.get(0).getIsHavingDownloadMode()).booleanValue());
                                historyBook.setHavingisNoCache(Boolean.valueOf(bookList.get(0).getIsHavingNoCache()).booleanValue());
                                mHistoryBookModel.updateHistoryBook(historyBook);
                                // The reload check runs now, before the download, and its result
                                // is captured by the handler below.
                                final BookReloadResult bookReloadResult = BookUtil.reloadBook(this, mStorage, historyBook.getBookUrl(), historyBook.getId(), historyBook.getCsid(),
                                        historyBook.getAuthorString(), getBookFilePath(historyBook.getId(), historyBook.getCsid()), mKey);
                                final BookShelfActivity activity = this;
                                mStandByHandler = new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        SystemFileDownloadTask systemTask = new SystemFileDownloadTask(activity,
                                                PathUtil.getLinkFilePath(historyBook.getId(), historyBook.getCsid(), BookShelfActivity.this),
                                                PathUtil.getPageLinkFilePath(historyBook.getId(), historyBook.getCsid(), BookShelfActivity.this),
                                                PathUtil.getPagesFilePath(historyBook.getId(), historyBook.getCsid(), BookShelfActivity.this),
                                                PathUtil.getFileListLinkFilePath(historyBook.getId(), historyBook.getCsid(), BookShelfActivity.this),
                                                historyBook.getBookUrl(), historyBook.getId(), historyBook.getCsid(), mStorage, historyBook.getAuthorString(), mKey, false, historyBook.isDrm());
                                        systemTask.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
                                        if (!mIsThreadRunning) {
                                            hideStandByImage();
                                        } else if (bookReloadResult.isContentsReloaded()) {
                                            BookUtil.showReloadConfirmDialog(activity, activity);
                                            historyBook.setDownloadedFileCount("0");
                                            mHistoryBookModel.updateHistoryBook(historyBook);
                                            mHistoryBookForReloadConfirmed = historyBook;
                                            mIsClicked = false;
                                        } else {
                                            historyBook.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
                                            mHistoryBookModel.updateHistoryBook(historyBook);
                                            if (!historyBook.isHavingDownloadMode()) {
                                                showAfterOnclickOnlineDialog(historyBook);
                                            } else {
                                                transitionToViewer(historyBook);
                                            }
                                        }
                                    }
                                };
                                DownloadXMLFileTask downloadXMLFileTask = new DownloadXMLFileTask(bookList, historyBook, mKey, mStandByHandler, this);
                                // This task runs through execute on the default executor, while
                                // the other XML downloads each use a new cached thread pool.
                                downloadXMLFileTask.execute(new String[0]);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // With no local ibook.xml the failure is treated as a network problem; otherwise
                // the offline dialog lets the user read the cached copy.
                if (!FileCache.isExists(getBookFilePath(historyBook.getId(), historyBook.getCsid()))) {
                    hideStandByImage();
                    showServerRequestFailureDialog();
                } else {
                    //オフライン時でコンテンツが存在する場合
                    showServerContentsNotFoundDialog(historyBook);
                }
            }
        }
    }

    /**
     * Saves the secondary XML files of a book (the HD ibook.xml when the first book's zoomsd
     * folder is non-empty, then link, pagelink, icontent, pages and filelist) and parses links and
     * page links into application-wide maps keyed by book id. books must not be empty, and parse
     * or save errors reach the caller as exceptions.
     */
    private void downloadXMLFile (ArrayList<Book> books, HistoryBook historyBook) throws Exception {
        boolean isBookXMLExists;
        String bookId = historyBook.getId();
        String bookUrl = historyBook.getBookUrl();
        String authorString = historyBook.getAuthorString();
        boolean isDrm = historyBook.isDrm();
        int bookCsId = historyBook.getCsid();

        if(!books.get(0).getZoomsdFolder().equals("")){
            isBookXMLExists = FileCache.saveXMLFile(getHDBookFilePath(bookId, bookCsId), bookUrl + "ipad/" + "ibook.xml" + authorString, mKey, isDrm);
        }
        String linkUri = bookUrl + "link.xml" + authorString;
        isBookXMLExists = FileCache.saveXMLFile(getLinkFilePath(bookId, bookCsId), linkUri, mKey, isDrm);
        isBookXMLExists = FileCache.saveXMLFile(getPageLinkFilePath(bookId, bookCsId), bookUrl + "pagelink.xml" + authorString, mKey, isDrm);
        isBookXMLExists = FileCache.saveXMLFile(getContentFilePath(bookId, bookCsId), bookUrl + "icontent.xml" + authorString, mKey, isDrm);
        isBookXMLExists = FileCache.saveXMLFile(getPagesFilePath(bookId, bookCsId), bookUrl + "pages.xml" + authorString, mKey, isDrm);
        isBookXMLExists = FileCache.saveXMLFile(getFileListLinkFilePath(bookId, bookCsId), bookUrl + "filelist.xml" + authorString, mKey, isDrm);

        LinkXMLParser linkParser = new LinkXMLParser(linkUri);
        String linkFilePath = StorageUtil.getCachePath(bookId,bookCsId,"link.xml",this);
        ArrayList<Link> links = linkParser.parse(linkFilePath, mKey, isDrm);
        Map<String,ArrayList<Link>> linkListMap = appApplication.getLinkListMap();
        linkListMap.put(bookId,links);

        String pageLinkUri = bookUrl + "pagelink.xml" + authorString;
        PageLinkXMLParser pagelinkParser = new PageLinkXMLParser(pageLinkUri);
        String pagelinkFilePath = StorageUtil.getCachePath(bookId,bookCsId,"pagelink.xml",this);
        ArrayList<PageLink> pageLinks = pagelinkParser.parse(pagelinkFilePath, mKey, isDrm);
        appApplication.getPageLinkListMap().put(bookId,pageLinks);
    }

    /**
     * Tells the user that the request failed and to check the network; OK only closes the dialog.
     */
    private void showServerRequestFailureDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(AppInfo.getString("util_book_request_fail_dialog_title"));
        alertDialogBuilder.setMessage(AppInfo.getString("util_outer_alert_recheck_network_connection"));
        alertDialogBuilder.setPositiveButton(AppInfo.getString("util_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Lets the user switch between the shelf, list and history views. Choosing the shelf does
     * nothing; the other two pass the group and search state and finish this activity without a
     * transition animation. Only the list view receives the in-shelf search word and the show-all
     * flag.
     */
    private void showdisplayConfigDialog() {
        final String[] DIALOG_ITEM = {getString(R.string.util_outer_alert_displayconfig_bookshelf_item),
                getString(R.string.util_outer_alert_displayconfig_booklist_item),
                getString(R.string.util_outer_alert_displayconfig_historybook_item)};

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(AppInfo.getString("util_outer_label_displayconfig_dialogtitle"));
        alertDialogBuilder.setItems(DIALOG_ITEM, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                } else if (which == 1) {
                    Intent intent = new Intent(getApplicationContext(), BookListActivity.class);
                    intent.putExtra("book_group_id", mBookGroupId);
                    intent.putExtra("searchWord", mSearchWordOnWeb);
                     intent.putExtra("searchWordInBookShelf", mSearchWordInBookShelf);
                    intent.putExtra("searchWord", mSearchWordOnWeb);
                    boolean isShowAll = true;
                    if (mShowRange != ShowRange.All)
                        isShowAll = false;
                    intent.putExtra("is_show_all", isShowAll);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                } else if (which == 2) {
                    Intent intent = new Intent(getApplicationContext(), HistoryBookListActivity.class);
                    intent.putExtra("CalledClass", "BookShelfActivity");
                    intent.putExtra("book_group_id", mBookGroupId);
                    intent.putExtra("searchWord", mSearchWordOnWeb);

                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, 0);
                }
            }
        });

        alertDialogBuilder.setNegativeButton(getString(R.string.util_cancel), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        }).create().show();
    }

    /**
     * Shows the full-screen standby layout instead of the main layout and hides the keyboard;
     * hideStandByImage reverses it and also clears the click and loading guards.
     */
    public void showStandByImage() {
        mIsShowStandByImage = true;
        RelativeLayout standByLayout = (RelativeLayout) findViewById(R.id.stand_by_layout);
        standByLayout.setVisibility(View.VISIBLE);
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.layout_main);
        mainLayout.setVisibility(View.GONE);
        if (getCurrentFocus() != null) {
            InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void hideStandByImage() {
        mIsShowStandByImage = false;
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.layout_main);
        mainLayout.setVisibility(View.VISIBLE);
        RelativeLayout standByLayout = (RelativeLayout) findViewById(R.id.stand_by_layout);
        standByLayout.setVisibility(View.GONE);
        mIsClicked = false;
        mIsBookLoading = false;
    }

    private void showFileNotFoundDialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(AppInfo.getString("util_book_request_fail_dialog_title"));
        alertDialogBuilder.setMessage(AppInfo.getString("util_book_request_fail_dialog_message"));
        alertDialogBuilder.setPositiveButton(AppInfo.getString("util_ok"), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Offers to read the locally cached copy when the server cannot be used. The dialog is posted
     * through the static handler; OK stamps the book as read now and opens it, cancel only hides
     * the standby screen.
     */
    private void showServerContentsNotFoundDialog(final HistoryBook histBook) {
        class ShowDialogRunnable implements Runnable {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BookShelfActivity.this);
                alertDialogBuilder.setMessage(R.string.util_outer_alert_view_at_offline);
                alertDialogBuilder.setPositiveButton(AppInfo.getString("util_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        histBook.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
                        histBook.setReaded(true);
                        mHistoryBookModel.updateHistoryBook(histBook);
                        if (!histBook.isHavingDownloadMode()) {
                            showAfterOnclickOnlineDialog(histBook);
                        } else {
                            transitionToViewer(histBook);
                        }
                    }
                });
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        hideStandByImage();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }
        mHandler.post(new ShowDialogRunnable());
    }

    /**
     * Shown when an unread book is opened offline; OK sets result 1013 and both OK and cancel hide
     * the standby screen.
     */
    public void showOfflineAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.util_outer_alert_addbook_at_offline);
        builder.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setResult(1013);
                hideStandByImage();
            }
        });
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                hideStandByImage();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Starts the viewer for a book unless the activity is paused. The book is added to the history
     * list if needed, the turn style comes from mIsRich, and view mode is 3 for download-mode
     * books and 5 otherwise. Backgrounds are dropped before starting, since onResume rebuilds them
     * anyway; if the viewer throws, the standby screen is hidden and a not-found dialog is shown.
     */
    private void transitionToViewer(final HistoryBook historyBook) {
        mIsClicked = false;
        mIsBookLoading = false;
        if (!mIsOnPause) {
            if (!historyBook.isInHistoryList()) {
                historyBook.setIsInHistoryList(true);
                mHistoryBookModel.updateHistoryBook(historyBook);
            }
            Viewer viewer = new Viewer(this);
            if (mIsRich) {
                viewer.setTurnStyle(1);
            } else {
                viewer.setTurnStyle(2);
            }
            viewer.setBookUrl(historyBook.getBookUrl());
            viewer.setUserID(historyBook.getUserID());
            viewer.setUserGroupID(historyBook.getUserGroupID());
            viewer.setBookId(historyBook.getId());
            viewer.setBookCsid(historyBook.getCsid());
            viewer.setAuthorString(historyBook.getAuthorString());
            viewer.setIsDrm(historyBook.isDrm());
            viewer.setDownloadCompleted(historyBook.getIsDownloadCompleted());
            viewer.setBookPath(StorageUtil.getCacheDir(historyBook.getId(), historyBook.getCsid(), this));
            if (historyBook.isHavingDownloadMode()) {
                viewer.setViewMode(3);
            } else {
                viewer.setViewMode(5);
            }
            viewer.setDownloadProcessListener(DownloadHelper.class.getName());
            viewer.setIsSpread(historyBook.isSpread());
            AppInfo.setStatusBarHeight(WindowUtil.getStatusBarHeight(getWindow()));
            RelativeLayout bookShelfHead = (RelativeLayout) findViewById(R.id.bookshelf_head);
            RelativeLayout bookSubToorBar = (RelativeLayout) findViewById(R.id.sub_tool);

            mBookShelfGrid.setBackgroundDrawable(null);
            mBookShelfMoveGrid.setBackgroundDrawable(null);

            bookShelfHead.setBackgroundDrawable(null);
            bookSubToorBar.setBackgroundDrawable(null);
            // Cleared so the next onResume does not call hideStandByImage; initBookShelf replaces
            // the layout anyway.
            mIsShowStandByImage = false;
            try {
                viewer.start();
            } catch (Viewer_Exception e) {
                e.printStackTrace();
                hideStandByImage();
                showFileNotFoundDialog();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        AppInfo.setStatusBarHeight(WindowUtil.getStatusBarHeight(getWindow()));
        super.onWindowFocusChanged(hasFocus);

    }

    /**
     * Closes the gap after a removed sort number, for example sort numbers 1 to 5 with base 2
     * become 1, 2, 2, 3, 4, leaving the removed cell's own number unchanged.
     */
    public void moveDraggableRLSortNoAhead(int baseSortNo) {
        for (int i = 0; i < mDraggableRLList.size(); i++) {
            if (mDraggableRLList.get(i).getSortNo() > baseSortNo) {
                mDraggableRLList.get(i).setSortNo(mDraggableRLList.get(i).getSortNo() - 1);
            }
        }
    }

    public void showSortNo() {
        for (int i = 0; i < mDraggableRLList.size(); i++) {
        }
    }

    /**
     * Same ibook.xml path but in the storage other than the configured one, as used by
     * onBookImageClicked to detect a storage switch.
     */
    private final String getBookFilePathRetry(String bookId, int bookCsid) {
        return mStorage.getCachePathRetry(bookId, bookCsid, "ibook.xml");
    }

    /**
     * Sort numbers start at 1 and slots at 0, so sort number 1 is slot 0.
     */
    public Point getBookPositionBySortNo(int sortNo) {
        return getBookPositionByIdx(sortNo - 1);
    }

    private final String getPagesFilePath(String bookId, int bookCsId) {
        return StorageUtil.getCachePath(bookId, bookCsId, "pages.xml", this);
    }

    private final Boolean isPortrait() {
        return (getOrientation() == Configuration.ORIENTATION_PORTRAIT);
    }

    private final String getBookFilePath(String bookId, int bookCsId) {
        return StorageUtil.getCachePath(bookId, bookCsId, "ibook.xml", this);
    }

    /**
     * The path comes from mStorage, which showReadingModeSelectDialog(Intent) rebuilds for the
     * book just before calling this.
     */
    private final String getBookFilePath(String bookId) {
        return mStorage.getCachePath("ibook.xml");
    }

    private final String getHDBookFilePath(String bookId, int bookCsId) {
        return StorageUtil.getCachePath(bookId, bookCsId, "ibook_hd.xml", this);
    }

    private final String getLinkFilePath(String bookId, int bookCsId) {
        return StorageUtil.getCachePath(bookId, bookCsId, "link.xml", this);
    }

    private final String getPageLinkFilePath(String bookId, int bookCsId) {
        return StorageUtil.getCachePath(bookId, bookCsId, "pagelink.xml", this);
    }

    private final String getFileListLinkFilePath(String bookId, int bookCsId) {
        return StorageUtil.getCachePath(bookId, bookCsId, "filelist.xml", this);
    }

    private final String getContentFilePath(String bookId, int bookCsId) {
        return StorageUtil.getCachePath(bookId, bookCsId, "icontent.xml", this);
    }

    private final int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * Side margin is the screen width times the orientation's ratio, for example 1080 px times
     * 0.05 gives 54 px.
     */
    private int getBookShelfMarginLeft() {
        return isPortrait() ? (int) (mDisplayInfo.getWidthPixels() * BOOK_SHELF_PORTRAIT_MARGIN_LEFT_RATIO) : (int) (mDisplayInfo.getWidthPixels() * BOOK_SHELF_LANDSCAPE_MARGIN_LEFT_RATIO);
    }

    /**
     * Row height is derived from the screen width in both orientations, scaled by the
     * orientation's ratio.
     */
    private final int getBookShelfCellHeight() {
        return isPortrait() ? (int) (mDisplayInfo.getWidthPixels() * BOOK_SHELF_CELL_PORTRAIT_HEIGHT_RATIO) : (int) (mDisplayInfo.getWidthPixels() * BOOK_SHELF_CELL_LANDSCAPE_HEIGHT_RATIO);
    }

    /**
     * Top margin inside a row is a fraction of the row height.
     */
    private final int getBookShelfMarginTop() {
        return isPortrait() ? (int) (getBookShelfCellHeight() * BOOK_IMAGE_PORTRAIT_MARGIN_TOP_RATIO) : (int) (getBookShelfCellHeight() * BOOK_IMAGE_LANDSCAPE_MARGIN_TOP_RATIO);
    }

    /**
     * Cover left margin is the usable width times the orientation's ratio, divided by the column
     * count, so it scales with one column.
     */
    private final int getBookImageMarginLeft() {
        return isPortrait() ? (int) (((mDisplayInfo.getWidthPixels() - getBookShelfMarginLeft() * 2) * BOOK_IMAGE_PORTRAIT_MARGIN_LEFT_RATIO)) / Integer.parseInt(getResources().getString(R.string.book_shelf_colspan_portrait)) : (int) ((mDisplayInfo.getWidthPixels() - getBookShelfMarginLeft() * 2) * BOOK_IMAGE_LANDSCAPE_MARGIN_LEFT_RATIO) / Integer.parseInt(this.getResources().getString(R.string.book_shelf_colspan_landscape));
    }

    private final int getBookImageBodyMarginLeft() {
        return (int) (getBookImageMarginLeft() + (80 * BOOK_IMAGE_PORTRAIT_MARGIN_LEFT_RATIO));
    }

    /**
     * Both orientations use the same ratio of the row height.
     */
    private final int getTxtDownloadStateHeight() {
        return isPortrait() ? (int) (getBookShelfCellHeight() * TXT_DOWNLOAD_STATE_HEIGHT_RATIO) : (int) (getBookShelfCellHeight() * TXT_DOWNLOAD_STATE_HEIGHT_RATIO);
    }

    /**
     * Shifts every book between the dragged one and the hit one by one slot toward the gap, then
     * gives the dragged cell the hit sort number. Dragging 2 onto 5 moves 3, 4, 5 to 2, 3, 4;
     * dragging 5 onto 2 moves 4, 3, 2 to 5, 4, 3. The dragged cell is looked up before the loop,
     * because a shifted cell briefly shares its sort number.
     */
    private void moveBookWithAnimationSet(int hitBookSortNo, int draggingSortNo) {
        DraggableRelativeLayout draggingDRL = getDraggableRelativeLayoutBySortNo(draggingSortNo);

        if (hitBookSortNo > draggingSortNo) {
            for (int i = draggingSortNo + 1; i <= hitBookSortNo; i++) {
                moveBackBook(i);
                DraggableRelativeLayout dRL = getDraggableRelativeLayoutBySortNo(i);
                dRL.setSortNo(i - 1);
            }
        } else {
            for (int i = draggingSortNo - 1; i >= hitBookSortNo; i--) {
                moveForwardBook(i);
                DraggableRelativeLayout dRL = getDraggableRelativeLayoutBySortNo(i);
                dRL.setSortNo(i + 1);
            }
        }

        draggingDRL.setSortNo(hitBookSortNo);
    }

    /**
     * Animates the cell with this sort number one slot later.
     */
    private void moveForwardBook(int sortNo) {
        moveBook(sortNo, sortNo + 1);
    }

    /**
     * Animates the cell with this sort number one slot earlier.
     */
    private void moveBackBook(int sortNo) {
        moveBook(sortNo, sortNo - 1);
    }


    /**
     * Animates a dropped cell from its current on-screen position into the slot of its sort
     * number.
     */
    private void moveBookToCurrentPosition(int sortNo) {
        DraggableRelativeLayout fromDRL = getDraggableRelativeLayoutBySortNo(sortNo);
        Point fromPoint = new Point(fromDRL.getLeft(), fromDRL.getTop());
        Point toPoint = getBookPositionBySortNo(sortNo);
        setBookTranslateAnimation(toPoint, fromPoint, sortNo, -1);
    }

    /**
     * Animates the cell with fromSortNo from the slot of fromSortNo to the slot of toSortNo; sort
     * numbers are changed by the caller afterwards.
     */
    private void moveBook(int fromSortNo, int toSortNo) {
        DraggableRelativeLayout fromDRL = getDraggableRelativeLayoutBySortNo(fromSortNo);
        Point toPoint = getBookPositionByIdx(fromDRL.getSortNo());
        Point fromPoint = getBookPositionBySortNo(fromSortNo);
        toPoint = getBookPositionBySortNo(toSortNo);
        setBookTranslateAnimation(toPoint, fromPoint, fromSortNo, toSortNo);
    }

    /**
     * Moves the cell to its target at once and plays a 400 ms translation from the old offset back
     * to zero, so it appears to slide. From (378, 100) to (54, 500) the offset is (-324, 400), and
     * the animation starts 324 px right and 400 px up of the new spot. When it ends the move flag
     * is cleared unless a long press is still in progress.
     */
    private void setBookTranslateAnimation(Point toPoint, Point fromPoint, final int targetSortNo, final int changeToSortNo) {
        DraggableRelativeLayout fromDRL = getDraggableRelativeLayoutBySortNo(targetSortNo);
        int diffX = toPoint.x - fromPoint.x;
        int diffY = toPoint.y - fromPoint.y;
        TranslateAnimation translate = new TranslateAnimation(-diffX, 0, -diffY, 0);
        translate.setDuration(400);
        fromDRL.setPositionByLayoutParams(toPoint);
        fromDRL.layout(toPoint.x, toPoint.y, toPoint.x + fromDRL.getWidth(), toPoint.y + fromDRL.getHeight());
        translate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation anim) {
            }

            @Override
            public void onAnimationEnd(Animation anim) {
                if (!mIsLongClick) {
                    mIsBookMoving = false;
                }
            }

            @Override
            public void onAnimationRepeat(Animation anim) {
            }
        });
        fromDRL.startAnimation(translate);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnFlag;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mIsEditMode) {
            mIsEditMode = false;
            mEditModeView.setVisibility(View.INVISIBLE);
            LinearLayout linearLayout3 = (LinearLayout)findViewById(R.id.linearLayout3);
            linearLayout3.setVisibility(View.VISIBLE);
            clearSelectedBooksStatus(mHistoryBooks, mSelectedBooks);
            returnFlag = false;
        } else {
            returnFlag = super.onKeyDown(keyCode, event);
        }
        return returnFlag;
    }

    /**
     * Wrap-content cover params with the per-column left margin from getBookImageMarginLeft.
     */
    private ViewGroup.LayoutParams createBookImageParamWC() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(WC, WC);
        lp.setMargins(getBookImageMarginLeft(), 0, 0, 0);
        return lp;
    }

    /**
     * Progress bar sits 30 px right of the cover's left margin, raised from the cell bottom by the
     * download-state height plus two ninths of the cover height.
     */
    private ViewGroup.LayoutParams createProgressBarParam() {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(WC, WC);
        lp.setMargins(getBookImageMarginLeft() + 30, 0, 0, getTxtDownloadStateHeight() + ((getBookImageHeight() * 2) / 9));
        return lp;
    }

    private int getBookImageWidth() {
        return isPortrait() ? (int) ((mDisplayInfo.getWidthPixels() - getBookShelfMarginLeft() * 2) * BOOK_IMAGE_PORTRAIT_WIDTH_RATIO) / Integer.parseInt(this.getResources().getString(R.string.book_shelf_colspan_portrait)) : (int) ((mDisplayInfo.getWidthPixels() - getBookShelfMarginLeft() * 2) * BOOK_IMAGE_LANDSCAPE_WIDTH_RATIO) / Integer.parseInt(this.getResources().getString(R.string.book_shelf_colspan_landscape));
    }

    private int getBookImageHeight() {
        return isPortrait() ? (int) (getBookShelfCellHeight() * BOOK_IMAGE_PORTRAIT_HEIGHT_RATIO) : (int) (getBookShelfCellHeight() * BOOK_IMAGE_LANDSCAPE_HEIGHT_RATIO);
    }

    /**
     * True locks the screen to its current orientation and false unlocks it; every call shown
     * passes false.
     */
    private void controlOrientationFix(boolean fixOrient) {
        if (fixOrient) {
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }


    /**
     * Applies the reading choice without download mode to the pending book: it is stamped as read
     * now, filled from the parsed book and saved, then opened through the online dialog or the
     * viewer.
     */
    public void noCache(Book book) {
        mHistoryBookForReloadConfirmed.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
        mHistoryBookForReloadConfirmed.setReaded(true);
        mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, false, true);
        mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);
        if (!mHistoryBookForReloadConfirmed.isHavingDownloadMode()) {
            showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed);
        } else {
            transitionToViewer(mHistoryBookForReloadConfirmed);
        }
    }

    /**
     * Same as noCache but fills the book with download mode enabled.
     */
    public void downloadModeSelected(Book book) {
        mHistoryBookForReloadConfirmed.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
        mHistoryBookForReloadConfirmed.setReaded(true);
        mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, true, true);
        mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);
        if (!mHistoryBookForReloadConfirmed.isHavingDownloadMode()) {
            showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed);
        } else {
            transitionToViewer(mHistoryBookForReloadConfirmed);
        }
    }

    @Override
    public void BookReloadConfirmed() {
        showReadingModeSelectDialog();
    }

    /**
     * Parses the pending book's local ibook.xml and applies noCache when the first book reports no
     * cache, otherwise downloadModeSelected. If parsing yields no books, nothing happens and the
     * standby screen stays.
     */
    private void showReadingModeSelectDialog() {
        String uri = mHistoryBookForReloadConfirmed.getBookUrl() + "ibook.xml" + mHistoryBookForReloadConfirmed.getAuthorString();
        BookXMLParser parser = new BookXMLParser(uri);
        ArrayList<Book> books = parser.parse(getBookFilePath(mHistoryBookForReloadConfirmed.getId(), mHistoryBookForReloadConfirmed.getCsid()), mKey, mHistoryBookForReloadConfirmed.isDrm());
        Book book = null;
        if (books != null && books.size() > 0) {
            book = books.get(0);
        }
        if (book != null) {
            if (book.getIsHavingNoCache()) {
                noCache(book);
            } else {
                downloadModeSelected(book);
            }
        }

    }

    /**
     * Loads the pending book from the "book_id" and "book_csid" extras (csid defaults to 1) when
     * data is given, points mStorage at that book, and saves it as read now with download mode off
     * for no-cache books, on otherwise. It then opens the viewer directly without any dialog.
     */
    private void showReadingModeSelectDialog(Intent data) {
        if (data != null) {
            HistoryBookModel historyBookModel = HistoryBookModel.getInstance(this);
            mHistoryBookForReloadConfirmed = historyBookModel.getHistoryBookByBookId(data.getStringExtra("book_id"), data.getIntExtra("book_csid", 1));
        }
        mStorage = new Storage(this, mHistoryBookForReloadConfirmed.getId(), mHistoryBookForReloadConfirmed.getCsid());
        String historyBookUrl = mHistoryBookForReloadConfirmed.getBookUrl();
        String historyBookUri = historyBookUrl + "ibook.xml" + mHistoryBookForReloadConfirmed.getAuthorString();
        String key = DeviceUtil.getDeviceId(this);
        BookXMLParser parser = new BookXMLParser(historyBookUri);
        Book book = parser.parse(getBookFilePath(mHistoryBookForReloadConfirmed.getId()), key, mHistoryBookForReloadConfirmed.isDrm()).get(0);
        mHistoryBookForReloadConfirmed.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
        mHistoryBookForReloadConfirmed.setReaded(true);
        if (book.getIsHavingNoCache()) {
            mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, false, true);
        } else {
            mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, true, true);
        }
        mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);
        transitionToViewer(mHistoryBookForReloadConfirmed);
    }

    /**
     * Inflates the edit overlay for the current orientation, adds it on top of the content and
     * wires the complete, move and delete buttons. The overlay's back image consumes every touch,
     * so the shelf behind it is not touched through the overlay.
     */
    public void setEditModeLayout() {
        System.gc();
        if (isPortrait()) {
            mEditModeView = getLayoutInflater().inflate(R.layout.bookshelf_editmode_port, null);
        } else {
            mEditModeView = getLayoutInflater().inflate(R.layout.bookshelf_editmode_land, null);
        }
        addContentView(mEditModeView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        mEditModeToolBar = mEditModeView.findViewById(R.id.editmodetoolbar);
        move = (ImageView)mEditModeView.findViewById(R.id.move);
        delete = (ImageView)mEditModeView.findViewById(R.id.delete);
        if (mIsEditMode) {
            mEditModeView.setVisibility(View.VISIBLE);
            LinearLayout linearLayout3 = (LinearLayout)findViewById(R.id.linearLayout3);
            linearLayout3.setVisibility(View.GONE);
        } else {
            mEditModeView.setVisibility(View.INVISIBLE);
        }

        ImageView backimage = (ImageView)mEditModeView.findViewById(R.id.editmode_backimage);
        backimage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        ImageView moveSelected = (ImageView)findViewById(R.id.move_selected);
        ImageView deleteSelected = (ImageView)findViewById(R.id.delete_selected);
        // With nothing selected, move and delete show their inactive images; with a selection kept
        // from a group move, the previous state is left as it is.
        if(mSelectedBooks.size() == 0){
	        moveSelected.setVisibility(View.VISIBLE);
	        deleteSelected.setVisibility(View.VISIBLE);
	        move.setVisibility(View.INVISIBLE);
	        delete.setVisibility(View.INVISIBLE);
        }

        final ImageView complete = (ImageView)mEditModeView.findViewById(R.id.complete);
        // Closes edit mode: restores the normal toolbar and edit button, unmarks every selected
        // cover, slides the toolbar out and clears the edit, move and selection flags.
        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView completeSelected = (ImageView)mEditModeView.findViewById(R.id.complete_selected);
                ImageView editMode = (ImageView)findViewById(R.id.editmode);

                LinearLayout linearLayout3 = (LinearLayout)findViewById(R.id.linearLayout3);
                linearLayout3.setVisibility(View.VISIBLE);

                editMode.setVisibility(View.VISIBLE);
                completeSelected.setVisibility(View.VISIBLE);
                complete.setVisibility(View.INVISIBLE);
                clearSelectedBooksStatus(mHistoryBooks, mSelectedBooks);
                Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_close_editmode);
                mEditModeToolBar.startAnimation(animation);
                mEditModeView.setVisibility(View.INVISIBLE);
                mIsEditMode = false;
                mIsBookMoving = false;
                mIsSelected = false;
            }
        });
        // Opens the group picker with the current group and the selection count; mIsChangeGroup
        // keeps the selection through the coming onPause so the returned group can receive it.
        move.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

            	mIsChangeGroup = true;
                Intent intent = new Intent(getApplicationContext(), BookGroupListActivity.class);
                intent.putExtra("groupId", mBookGroupId);
                intent.putExtra("selectedBooksNum", mSelectedBooks.size());
                startActivityForResult(intent, 0);
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	showAlertForDelete();
            }
        });
    }

    /**
     * For each displayed book in the selection, setSelectedStatus toggles it off and its cover is
     * redrawn without the mark; the list is then emptied, which also drops entries for books not
     * on screen.
     */
    public void clearSelectedBooksStatus(ArrayList<HistoryBook> historyBooks,ArrayList<String> selectedBooks) {
        for (int i = 0; i < historyBooks.size(); i++) {
            HistoryBook history_book = historyBooks.get(i);
            String bid = history_book.getId() + "," + history_book.getCsid();
            if (selectedBooks.contains(bid)) {
                DraggableRelativeLayout dRL = getDraggableRelativeLayoutBySortNo(history_book.getSortNo());
                ImageView bookImage = (ImageView) dRL.getChildAt(DraggableRelativeLayout.CHILD_INDEX_BOOK_IMAGE);
                setSelectedStatus(history_book);
                setCoverBitmapStatus(bookImage, history_book, i);
            }
        }
        selectedBooks.clear();
    }

    /**
     * Asks before deleting: with two or more books the message shows the count, with one it shows
     * the book's name, and with none no dialog appears. Yes runs deleteBook on mSelectedBooks.
     */
    public void showAlertForDelete() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(AppInfo.getString("outer_alert_deletebook_in_bookshelf_dialogtitle"));
        if (mSelectedBooks.size() >= 2) {
            String formart_deletebook_in_bookshelf_dialogmessage = AppInfo.getString("outer_alert_deletebook_in_bookshelf_dialogmessage");
            String deletebook_in_bookshelf_dialogmessage = String.format(formart_deletebook_in_bookshelf_dialogmessage, mSelectedBooks.size());
            alertDialogBuilder.setMessage(deletebook_in_bookshelf_dialogmessage);
        } else if (mSelectedBooks.size() == 0) {
            return;
        } else {
            String[] temp = mSelectedBooks.get(0).split(",");
            HistoryBook history_book = mHistoryBookModel.getDeleteHistoryBookByBookId(temp[0], Integer.valueOf(temp[1]));
            String format_deletebook_in_bookshelf_dialogmessage3 = AppInfo.getString("outer_alert_deletebook_in_bookshelf_dialogmessage2");
            String deletebook_in_bookshelf_dialogmessage3 = String.format(format_deletebook_in_bookshelf_dialogmessage3, history_book.getName());
            alertDialogBuilder.setMessage(deletebook_in_bookshelf_dialogmessage3);
        }
        alertDialogBuilder.setPositiveButton(R.string.util_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deleteBook(mSelectedBooks);
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.util_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setCancelable(true);
        alertDeleteDialog = alertDialogBuilder.create();
        alertDeleteDialog.setCanceledOnTouchOutside(false);

        alertDeleteDialog.show();
    }
    
    /**
     * Deletes the selected books from the shelf, their bookmarks and their pages in batch database
     * calls, then removes cached files on a background thread and rebuilds the shelf at once in
     * normal mode. The selection is copied first, because the list is cleared below while the
     * thread still needs it.
     */
    private void deleteBook(ArrayList<String> mSelectedBooks) {
    	final ArrayList<String> mSelectedArrCp =new ArrayList<String>();
    	mSelectedArrCp.addAll(mSelectedBooks);
    	
    	StringBuffer deleIds = new StringBuffer();
    	StringBuffer csids = new StringBuffer();
    	// Example: selection ["abc,1", "def,2"] gives ids "abc,def" and csids "1,2", bound as
    	// parameters one by one. Book ids must not contain a comma.
    	for( int i = 0; i < mSelectedBooks.size(); i++ ){
    		String[] temp = mSelectedBooks.get(i).split(",");
    		deleIds.append(temp[0]+",");
    		csids.append(temp[1]+",");
    	    HistoryBook history_book = mHistoryBookModel.getDeleteHistoryBookByBookId(temp[0], Integer.valueOf(temp[1]));
    	}
    	// Drops the trailing comma: "abc,def," becomes "abc,def", then split back into arrays that
    	// pair with the csids by position.
    	String ids=deleIds.substring(0,deleIds.length()-1).toString();
		String[] tmpIds=ids.split(",");
		
		String bookCsids=csids.substring(0,csids.length()-1).toString();
		String[] tmpBookCsids=bookCsids.split(",");
		mHistoryBookModel.deleteHistoryBookFromBookShelf(tmpIds, tmpBookCsids);
    	mBookmarkModel.deleBookmarksBybookidAndCsid(tmpIds, tmpBookCsids);
        mHistoryBookModel.updateHistoryBook(tmpIds, tmpBookCsids);                 //一括ゴミ箱移動
        // Pages are deleted with the comma-joined id string rather than the arrays.
        PageModel.delePagesByBookId(this,ids);//一括
    	
        final Activity activity = this;
        Thread thr=new Thread(){
        	@Override
			public void run() {
        		for( int i = 0; i < mSelectedArrCp.size(); i++ ){
        			String[] temp = mSelectedArrCp.get(i).split(",");
        			// Books still in the history list only lose their shelf cache; others lose
        			// their whole cache. When the record is no longer found, the whole cache is
        			// deleted by id and csid.
        			HistoryBook history_book = mHistoryBookModel.getDeleteHistoryBookByBookId(temp[0], Integer.valueOf(temp[1]));
        			if(history_book != null){
        			   if(history_book.isInHistoryList()){
        					BookUtil.deleteCasheFileOfBookFromBookShelf(history_book.getId(), history_book.getCsid());
        				}else{
        					BookUtil.deleteCacheFileOfBook(activity, mStorage, history_book.getId(), history_book.getCsid());
        				}	
        			}else{
        				BookUtil.deleteCacheFileOfBook(activity, mStorage, temp[0], Integer.valueOf(temp[1]));
        			}
        	}
        		mSelectedArrCp.clear();
        	}
        };
        thr.start();

        
        // Rebuilds the shelf without the deleted books and resets all edit-mode controls and
        // flags.
        initBookShelf();
        setBookPosition();
        mSelectedBooks.clear();
        ImageView moveSelected = (ImageView)findViewById(R.id.move_selected);
        ImageView deleteSelected = (ImageView)findViewById(R.id.delete_selected);
        LinearLayout linearLayout3 = (LinearLayout)findViewById(R.id.linearLayout3);
        linearLayout3.setVisibility(View.VISIBLE);
        moveSelected.setVisibility(View.VISIBLE);
        deleteSelected.setVisibility(View.VISIBLE);
        move.setVisibility(View.INVISIBLE);
        delete.setVisibility(View.INVISIBLE);
        mEditModeView.setVisibility(View.INVISIBLE);
        mSearchInBookshelf.setVisibility(View.VISIBLE);
        ImageView editMode = (ImageView)findViewById(R.id.editmode);
        editMode.setVisibility(View.VISIBLE);
        mIsEditMode = false;
        mIsBookMoving = false;
        mIsSelected = false;
    }
    
	/**
	 * Loops over four entries of the edit icon arrays; the entry for the current group shows its
	 * selected image and the others their normal image.
	 */
	public void editModeToolBarReset() {
		for (int i = 0; i < MAX_BOOKGROUP_NUMBER + 1; i++) {
			if (i == mBookGroupId) {
				mEditModeIcon[i].setVisibility(View.INVISIBLE);
				mEditModeIconSelected[i].setVisibility(View.VISIBLE);
			} else {
				mEditModeIcon[i].setVisibility(View.VISIBLE);
				mEditModeIconSelected[i].setVisibility(View.INVISIBLE);
			}
		}
	}

    /**
     * Turns to the previous group. Edit mode closes and the selection is cleared unless the group
     * list asked to keep it; the keyboard is hidden, the shelf rebuilt and the new grid slides in
     * from the left while the copy slides out. mIsTurning blocks touches until the slide ends, and
     * group 0 does nothing.
     */
    public void turnRightBookShelf() {
        if (mBookGroupId != ID_BOOKGROUP1) {
        	if (mIsEditMode && !mEditModeViewStatus) {
        		Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_close_editmode);
                mEditModeToolBar.startAnimation(animation);
        		mEditModeView.setVisibility(View.INVISIBLE);
            	mIsEditMode = false;
            	mSelectedBooks.clear();
        	}
            mBookGroupId--;
            mIsTurning = true;
            mBackGroundDrawable = null;
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // An empty search field switches back to the whole group; otherwise the previous
            // search range and word stay, so the new shelf shows matches for that word.
            if(mSearchInBookshelf.getText().toString().equalsIgnoreCase("")){
	            mSearchWordInBookShelf = mSearchInBookshelf.getText().toString();
	            mShowRange = ShowRange.All;
            }
            im.hideSoftInputFromWindow(mSearchInBookshelf.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            clearUpAllView();
            initBookShelf();
            setBookPosition();
            Animation animationIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_right_in);
            Animation animationOut = AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_right_out);
            animationIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mIsTurning = false;
                }
            });
            mBookShelfGrid.startAnimation(animationIn);
            mBookShelfMoveGrid.startAnimation(animationOut);
        }
    }

    /**
     * Turns to the next group, mirroring turnRightBookShelf with the opposite animations; group 2
     * does nothing.
     */
    public void turnLeftBookShelf() {
        if (mBookGroupId != ID_BOOKGROUP3) {
        	if (mIsEditMode && !mEditModeViewStatus) {
        		Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_close_editmode);
                mEditModeToolBar.startAnimation(animation);
        		mEditModeView.setVisibility(View.INVISIBLE);
            	mIsEditMode = false;
            	mSelectedBooks.clear();
        	}
            mIsTurning = true;
            mBookGroupId++;
            mBackGroundDrawable = null;
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if(mSearchInBookshelf.getText().toString().equalsIgnoreCase("")){
	            mSearchWordInBookShelf = mSearchInBookshelf.getText().toString();
	            mShowRange = ShowRange.All;
            }
            im.hideSoftInputFromWindow(mSearchInBookshelf.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            clearUpAllView();
            initBookShelf();
            setBookPosition();
            Animation animationIn = AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_left_in);
            Animation animationOut = AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_left_out);
            animationIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mIsTurning = false;
                }
            });
            mBookShelfGrid.startAnimation(animationIn);
            mBookShelfMoveGrid.startAnimation(animationOut);
        }
    }

    /**
     * Sets one region flag from the locale's country code: JP sets Japan, CN or HK set China, TW
     * sets Taiwan, and any other code sets other.
     */
    private void initSharedLanguagePreference(){
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Resources resource = getResources();
        String able = resource.getConfiguration().locale.getCountry();
        resource.getConfiguration().locale.getLanguage();
        if("JP".equals(able)){
            mSharedPreferences.edit().putBoolean("is_japan_select", true).commit();
        }else if("CN".equals(able) || "HK".equals(able)){
            mSharedPreferences.edit().putBoolean("is_china_select", true).commit();
        }else if("TW".equals(able)){
            mSharedPreferences.edit().putBoolean("is_taiwan_select", true).commit();
        }else{
            mSharedPreferences.edit().putBoolean("is_other_select", true).commit();
        }

    }

    /**
     * Defaults "is_rich" to true only when the key is missing, so a saved choice is never
     * overwritten.
     */
    private void initSharedPreferences() {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!mSharedPreferences.contains("is_rich")) {
            mSharedPreferences.edit().putBoolean("is_rich", true).commit();
        }
    }

    /**
     * When connected, shows a notice whose OK opens the viewer and which cannot be dismissed by
     * touching outside; when offline nothing is shown.
     */
    public void showAfterOnclickOnlineDialog(final HistoryBook historyBook){
        if(NetworkUtil.isConnected(getApplicationContext())){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(AppInfo.getStringIdentifier("util_outer_alert_addbook_at_online"));
            builder.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    transitionToViewer(historyBook);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * Tells the user the action needs a connection; OK only closes the dialog.
     */
    public void showAfterOnclickOfflineDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(AppInfo.getStringIdentifier("util_outer_alert_addbook_at_offline"));
        builder.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create();
        builder.show();
    }

    @Override
    public boolean getCover(String dir, boolean isDrm, final ImageView imageView, final ProgressBar progressBar, final int bookId, final int groupId) {
        String path = dir + "/cover2.jpg";
        boolean hasLocalCover = false;
        Bitmap cover = JPEGFileCache.getImage(path, mKey, isDrm);
        if (cover != null && !cover.isRecycled()) {
            hasLocalCover = true;
            setCover(imageView, progressBar, bookId, groupId, cover);
        } else {
            path = dir + "/cover.jpg";
            cover = JPEGFileCache.getImage(path, mKey, isDrm);
            if (cover != null && !cover.isRecycled()) {
                hasLocalCover = true;
                setCover(imageView, progressBar, bookId, groupId, cover);
            }
        }
        return hasLocalCover;
    }

    @Override
    public void setCover(ImageView imageView, ProgressBar progressBar, int bookId, int groupId, Bitmap bit) {

		if(groupId!=mBookGroupId){
			return;
		}
		if (bit == null) {
			bit = BitmapFactory.decodeResource(getResources(),
					R.drawable.cover_no_image);
		}
		if (bit == null) {
			return;
		}
		if (mHistoryBooks == null || mHistoryBooks.size() == 0
				|| mHistoryBooks.size() <= bookId) {
			return;
		}

		((CoverImageView) imageView).setImageBitmap(bit, mHistoryBooks.get(
				bookId).isReaded(),
				checkBookIsSelected(mHistoryBooks.get(bookId)),
				mHistoryBooks.get(bookId).isHavingDownloadMode());
		imageView.setBackgroundDrawable(null);
		progressBar.setVisibility(View.GONE);
		progressBar.destroyDrawingCache();
		progressBar.setBackgroundDrawable(null);
		progressBar.setProgressDrawable(null);
		imageView.setVisibility(View.VISIBLE);
    }
}
