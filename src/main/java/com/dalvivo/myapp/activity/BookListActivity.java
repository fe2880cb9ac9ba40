/*
 * Shows the books of one of three shelves as a draggable list and opens a tapped book in the
 * reader. initBookList rebuilds the list from HistoryBookModel for the current shelf id, showing
 * either the whole shelf or a search result. It runs on every resume, every search and every fling
 * that changes the shelf. A tap goes through onBookImageClicked: it refreshes the server URL of
 * no-cache books, makes sure ibook.xml is cached, then on the main handler downloads the other
 * book XML files or reloads the book, ending in a reading-mode choice, a reload confirmation or
 * the Viewer. mStorage, mHistoryBookForReloadConfirmed and the static mIsThreadRunning flag carry
 * state between these steps.
 */
package com.dalvivo.myapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalvivo.actibook.activity.ActiBookListBaseActivity;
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
import com.dalvivo.actibook.service.DownloadHelper;
import com.dalvivo.actibook.service.asynctask.SystemFileDownloadTask;
import com.dalvivo.actibook.service.interfaces.SystemFileDownloadable;
import com.dalvivo.actibook.util.BookReloadConfirmable;
import com.dalvivo.actibook.util.BookReloadResult;
import com.dalvivo.actibook.util.BookUtil;
import com.dalvivo.actibook.util.DeviceUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.FileUtil;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.StorageUtil;
import com.dalvivo.actibook.util.TimeUtil;
import com.dalvivo.actibook.util.UrlUtil;
import com.dalvivo.actibook.util.WindowUtil;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;
import com.dalvivo.actibook.util.xmlparser.LinkXMLParser;
import com.dalvivo.actibook.util.xmlparser.PageLinkXMLParser;
import com.dalvivo.myapp.MyApplication;
import com.dalvivo.myapp.R;
import com.dalvivo.myapp.activity.bookshelf.BookShelfActivity;
import com.dalvivo.myapp.entity.BookBean;
import com.dalvivo.myapp.model.BookGroupModel;
import com.dalvivo.myapp.view.BookListAdapter;
import com.dalvivo.myapp.view.DraggableListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookListActivity extends ActiBookListBaseActivity implements 
SystemFileDownloadable, 
BookReloadConfirmable {
	
    private static final boolean NONE_ALEART_FLGA = true;
    
	/**
	 * Sent to BookClient.checkContentsResult as the device type when the content URL of a no-cache
	 * book is checked.
	 */
	private static final String ANDROID_DEVICE = "1";
	
	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * initializes the class. Both the book-opening job and the overlay switches are posted through
	 * it.
	 */
	private static Handler mHandler = new Handler(); 
	
	/**
	 * Chooses the viewer turn style (1 when true, 2 when false). It is re-read from the "is_rich"
	 * preference on each book open, with the current value as the default.
	 */
	boolean mIsRich = true;
	
	/**
	 * Index of the shown shelf, 0 to 2. The turn methods keep it in that range, and it is passed
	 * along to BookShelfActivity and the other screens so they open on the same shelf.
	 */
	private int mBookGroupId;
	
	/**
	 * Shelf ids are the list positions 0, 1 and 2, and MAX_BOOKGROUP_NUMBER below is their count.
	 */
	private int ID_BOOKGROUP1 = 0;
	private int ID_BOOKGROUP2 = 1;
	private int ID_BOOKGROUP3 = 2;
	
	private int MAX_BOOKGROUP_NUMBER = 3;
   
    public static ScrollView mScrollView = null;
    
    /**
     * Static, and reassigned on every initBookList call; the DraggableListView also gets the model
     * and shelf id directly through its public fields.
     */
    public static DraggableListView mListView = null;
    
	private SharedPreferences mSharedPreferences;
	
	private HistoryBookModel mHistoryBookModel;
	
	private BookmarkModel mBookmarkModel;

    private BookListAdapter mAdapter;

    protected boolean mIsShowStandByImage = false;
    
    /**
     * Device id from DeviceUtil, passed as the key to every FileCache save and XML parse, together
     * with the book's DRM flag.
     */
    private String mKey;
    
    /**
     * Maximum angle, in degrees from the horizontal, of a fling that still switches the shelf.
     */
    private static final int BOOK_SHELF_FLING_ANGLE = 30;

	/**
	 * Books behind the current list; ClickEvent searches it to map a tapped row back to its
	 * HistoryBook.
	 */
	private ArrayList<HistoryBook> mHistoryBooks;

	/**
	 * The book whose open is in progress. The reading-mode choice, the reload confirmation,
	 * noCache and downloadModeSelected all act on it, so it must be set before any of them runs.
	 */
	private HistoryBook mHistoryBookForReloadConfirmed;

	private String mSearchWordInBookShelf = "";
	
	private Storage mStorage;

    private MyApplication appApplication;
    
	/**
	 * All lists the whole shelf; SearchResult lists only the books matching
	 * mSearchWordInBookShelf.
	 */
	private enum ShowRange{All, SearchResult};
	
	private ShowRange mShowRange = ShowRange.All;
	
    /**
     * Set when a book open starts and cleared in onStop. A queued open job that finishes after the
     * activity has stopped then only hides the overlay instead of showing a dialog or starting the
     * viewer.
     */
    private static volatile boolean mIsThreadRunning = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appApplication = (MyApplication) getApplication();
        Intent intent = this.getIntent();
        // Incoming intents from the registration or config screen are not shown here. The same
        // intent, extras included, is redirected to BookShelfActivity and this activity finishes
        // without setting a layout.
        String CalledClass = intent.getStringExtra("CalledClass");
        if (		CalledClass != null
                && (CalledClass.equals("BookRegisterTopActivity")
                || CalledClass.equals("ConfigActivity"))
                ) {
        	intent.setClass(this, BookShelfActivity.class);
        	startActivity(intent);
        	finish();

        } else {

	        setContentView(R.layout.booklist_port);
	        
	        mKey = DeviceUtil.getDeviceId(this);
	
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	        
			// Missing extras default to shelf 0, the whole shelf, and an empty search word.
			mBookGroupId = intent.getIntExtra("book_group_id", ID_BOOKGROUP1);
			
			boolean isShowAll = intent.getBooleanExtra("is_show_all", true);
			if (isShowAll) {
				mShowRange = ShowRange.All;
			}
			else {
				mShowRange = ShowRange.SearchResult;
			}
			// A null search word is turned into "" so that later trim() and equality checks never
			// see null.
			mSearchWordInBookShelf = intent.getStringExtra("searchWordInBookShelf");		
			if (mSearchWordInBookShelf == null) {
				mSearchWordInBookShelf = "";
			}
	
			new DisplayInfo(this, 0);
        }
    }
    
    @Override
	public void onStart() {
		super.onStart();
		
		// Shows the shelf arrows again on each start; they fade out over three seconds.
		showMoveMarker();
	}

	protected void onResume() {
		super.onResume();
		BookShelfActivity.shelfName = "BookListActivity";
		// The list is rebuilt on every resume so that changes made on other screens show up.
		initBookList();
		
		// If the stand-by overlay was still showing when the user left, it is hidden on return.
		if (mIsShowStandByImage) {
			hideStandByImage();
		}
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}
	
	protected void onPause() {
		super.onPause();
	}
	
    /**
     * Swaps the edit icon to its selected state, then opens BookShelfActivity in edit mode on the
     * current shelf and finishes with no transition animation.
     */
    private void setEditModeButtonClickEvent()
    {
		final ImageView editMode = (ImageView) findViewById(R.id.editmode);
		final ImageView editModeSelected = (ImageView) findViewById(R.id.editmode_selected);
			editMode.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {	
			    	editModeSelected.setVisibility(View.VISIBLE);
			    	editMode.setVisibility(View.INVISIBLE);
					Intent intent = new Intent(getApplicationContext(), BookShelfActivity.class);
					intent.putExtra("book_group_id", mBookGroupId);
					intent.putExtra("isEditMode", true);
					intent.putExtra("CalledClass", "BookListActivity");
					startActivity(intent);
					finish();
					overridePendingTransition(0,0);
				}
			});
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
	}

	/**
	 * Rebuilds the whole screen state for mBookGroupId and mShowRange. It loads the matching
	 * books, repairs their sort numbers and converts each to a BookBean for a new adapter. It also
	 * re-registers every listener on the list and buttons, so it can safely run again after a
	 * search or a shelf turn.
	 */
	public void initBookList() {	
			
		mHistoryBookModel = HistoryBookModel.getInstance(this);
		BookGroupModel.getInstance(this);
		mBookmarkModel = BookmarkModel.getInstance(this);
		
		final ImageView editMode = (ImageView) findViewById(R.id.editmode);
		final ImageView editModeSelected = (ImageView) findViewById(R.id.editmode_selected);
		// In the whole-shelf view the plain edit icon is shown. In the search view the selected
		// icon is shown only when the search word is not blank.
		if (mShowRange == ShowRange.All) {
			editMode.setVisibility(View.VISIBLE);
	    	editModeSelected.setVisibility(View.INVISIBLE);
	    	
			mHistoryBooks = mHistoryBookModel.getHistoryBooksInBookShelf(mBookGroupId);
		}
		else if (mShowRange == ShowRange.SearchResult) {
			if(mSearchWordInBookShelf.trim().length() == 0){
				editMode.setVisibility(View.VISIBLE);
	    		editModeSelected.setVisibility(View.INVISIBLE);
			}else{
				editModeSelected.setVisibility(View.VISIBLE);
		    	editMode.setVisibility(View.INVISIBLE);
			}
			mHistoryBooks = mHistoryBookModel.getSearchResultInBookShelf(mBookGroupId, mSearchWordInBookShelf);
		}
				
	    // Sort numbers for the shelf are repaired after the books have been read, so mHistoryBooks
	    // keeps the order and values read before the repair.
	    mHistoryBookModel.repairSortNo(mBookGroupId);

	    TextView bookListName = (TextView)findViewById(R.id.textView1);
	    if(mBookGroupId == ID_BOOKGROUP1){
	    	bookListName.setText(R.string.util_outer_label_bookshelfname1);
	    }else if(mBookGroupId == ID_BOOKGROUP2){
	    	bookListName.setText(R.string.util_outer_label_bookshelfname2);
	    }else if(mBookGroupId == 2){
	    	bookListName.setText(R.string.util_outer_label_bookshelfname3);
	    }
	    
		List<BookBean> bookBeans = new ArrayList<BookBean>();
		
		// Each HistoryBook is copied field by field into a BookBean, keeping the list order. An
		// empty shelf or search result gives an empty adapter.
		for (int i = 0; i < mHistoryBooks.size(); i++) {

			BookBean bb = new BookBean();
			bb.setTitle(mHistoryBooks.get(i).getTitle());
			bb.setId((mHistoryBooks.get(i).getId()));
			bb.setBookUrl(mHistoryBooks.get(i).getBookUrl());
			bb.setAuthorString(mHistoryBooks.get(i).getAuthorString());
			bb.setIsDrm(mHistoryBooks.get(i).isDrm());
			bb.setSortNo(mHistoryBooks.get(i).getSortNo());
			bb.setH(mHistoryBooks.get(i).getH());
			bb.setW(mHistoryBooks.get(i).getW());
			bb.setDivH(mHistoryBooks.get(i).getDivH());
			bb.setDivW(mHistoryBooks.get(i).getDivW());
			bb.setName(mHistoryBooks.get(i).getName());
			bb.setCsid(mHistoryBooks.get(i).getCsid());

			bookBeans.add(bb);
			
		}
		// A new adapter is created on every call, and it also serves as the long-click listener
		// below.
		mAdapter = new BookListAdapter(this, mHistoryBookModel, mBookmarkModel, mBookGroupId);
		mAdapter.setList(bookBeans);

	    mListView = (DraggableListView)this.getListView();
	    mListView.mHistoryBookModel = mHistoryBookModel;
	    mListView.mBookGroupId = mBookGroupId;
	    
	    // When focus changes, mHistoryBooks is reloaded for the whole shelf, even in the search
	    // view, and the rows are redrawn.
	    mListView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
		        
				mHistoryBooks = mHistoryBookModel.getHistoryBooksInBookShelf(mBookGroupId);
				mListView.invalidateViews();
			}
	    	
	    });
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new ClickEvent());
		mListView.setCacheColorHint(0);
		mListView.setOnItemLongClickListener(mAdapter);

		GestureDetector.OnGestureListener gl = new GestureDetector.OnGestureListener() {

			
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
				if (e1 != null) {
					float dx = e2.getX() - e1.getX();
					float dy = e2.getY() - e1.getY();

					float abs_dx = Math.abs(dx);
					float abs_dy = Math.abs(dy);
					
					// The angle comes from the absolute deltas. For example, dx=100, dy=40 gives
					// atan(0.4), about 21.8 degrees, which is below 30 and switches the shelf,
					// while dx=100, dy=100 gives 45 degrees and is ignored. When dx is 0 the
					// result is 90 degrees or NaN, and both fail the test.
					double degree = Math.toDegrees(Math.atan(abs_dy / abs_dx));

					// Only near-horizontal flings switch the shelf
					if (degree < BOOK_SHELF_FLING_ANGLE) {
						// A rightward swipe calls turnRightBookShelf, which moves to the lower
						// shelf id; a leftward swipe moves to the higher id.
						if (dx > 0) {
							turnRightBookShelf();
							
                      		showMoveMarker();
						}
						if (dx < 0) {
							turnLeftBookShelf();
							
                      		showMoveMarker();
						}
					}
				}

				// Returns false so the fling is not consumed and the list can still scroll.
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {

			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
			
		};
		final GestureDetector gestureDetector = new GestureDetector(this , gl);
		mListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each touch-down shows the arrows again. Every event is also fed to the gesture
				// detector, and false is returned so that normal list scrolling and item clicks
				// still work.
				final int action = event.getAction();
    			if (action == MotionEvent.ACTION_DOWN) {
					showMoveMarker();
    			}
    			gestureDetector.onTouchEvent(event);
				return false;
			}
			
		});
		
		setTranslationToBookShelfButtonClickEvent();
	
		setTranslationToLatestBookListButtonClickEvent();
	
		setTranslationToOtherOptionListButtonClickEvent();
	
		setTranslationToIdPassAddBookButtonClickEvent();
		
		setDisplayConfigButtonClickEvent();
	    setEditModeButtonClickEvent();
		
		ImageView home_button_selected = (ImageView)findViewById(R.id.home_selected);
		ImageButton home_button = (ImageButton)findViewById(R.id.home_button);
		home_button.setVisibility(View.INVISIBLE);
		home_button_selected.setVisibility(View.VISIBLE);
				
		final EditText searchInBookShelf = (EditText)findViewById(R.id.search_in_bookshelf);
		searchInBookShelf.setText(mSearchWordInBookShelf);
		searchInBookShelf.setOnEditorActionListener(new TextView.OnEditorActionListener()
    	{
	    	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	    	{
		    		// Pressing Done on the soft keyboard runs the search with the field's text.
		    		if(actionId == EditorInfo.IME_ACTION_DONE){
	    				searchBooksInBookShelf(searchInBookShelf.getText().toString());
		    			return true;
		    		}
	    		return false;
	    	}
      	});            
      	
				
		// A tap at the left edge of the field (the search icon) starts the search
		searchInBookShelf.setOnTouchListener(new View.OnTouchListener() 
    	{
    		public boolean onTouch(View v, MotionEvent event)
    		{
    	    	switch (event.getAction()) {
    	    	case MotionEvent.ACTION_UP:
    	    		// x below 16 pixels counts as a tap on the search icon. The search runs, the
    	    		// keyboard is hidden, and focus moves to the list wrapper so the field stops
    	    		// editing. Returning false lets the field handle the touch as usual.
    	    		if (((int)event.getX() < 16)) {
    	    			searchBooksInBookShelf(searchInBookShelf.getText().toString());
    	    			InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    			        im.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    			       
    			        LinearLayout ll = (LinearLayout) findViewById(R.id.WrapperList);
    			        ll.requestFocus();
    			        break;
    	    		}
    	    	}
    	    	return false;
    		}	
		});
		
	}
	
	/**
	 * Stores the word and queries the shelf so the no-match dialog can appear. The view then
	 * switches to the search range and is rebuilt, and initBookList runs the same query again. An
	 * empty result still switches to the search view, which shows an empty list.
	 */
	private void searchBooksInBookShelf(String searchWord) {
		mSearchWordInBookShelf = searchWord;
		InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		EditText et = (EditText)findViewById(R.id.search_in_bookshelf);
        im.hideSoftInputFromWindow(et.getWindowToken(), 0);
        
        
        mHistoryBooks = mHistoryBookModel.getSearchResultInBookShelf(mBookGroupId, searchWord);
        if (mHistoryBooks.size() <= 0) {
        	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        	dialog.setMessage(R.string.util_outer_alert_no_books_fit_search_condition);
        	dialog.setPositiveButton(R.string.util_ok, 
        			new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
        	
        	dialog.create().show();
        }
        
		
		mShowRange = ShowRange.SearchResult;
		initBookList();
	}

    /**
     * Both arrows share one fade from opaque to transparent over 3000 ms, and fill-after keeps
     * them hidden once it ends. On shelf 0 only the right arrow shows and on shelf 2 only the
     * left; shelf 1 shows both.
     */
    private void showMoveMarker() {
		final ImageView array_left = (ImageView)findViewById(R.id.array_left);
		final ImageView array_right = (ImageView)findViewById(R.id.array_right);
		array_left.invalidate();
		array_right.invalidate();
        final AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(3000);
        anim.setInterpolator(new LinearInterpolator());
        anim.setFillAfter(true);
        anim.setFillBefore(true);
        if (mBookGroupId - 1 >= 0) {
            array_left.setVisibility(ImageView.VISIBLE);
            array_left.setAnimation(anim);	
        }
        else {
        	array_left.setAnimation(null);
        	array_left.setVisibility(View.INVISIBLE);
        }
        if (mBookGroupId + 1 < MAX_BOOKGROUP_NUMBER) {
            array_right.setVisibility(ImageView.VISIBLE);
        	array_right.setAnimation(anim);
        }
        else {
        	array_right.setAnimation(null);
        	array_right.setVisibility(View.INVISIBLE);
        }
	}
    
    /**
     * Moves to the previous shelf unless already on shelf 0. If the search field is empty, the
     * view returns to the whole shelf; otherwise the current range and stored search word are kept
     * for the new shelf.
     */
    public void turnRightBookShelf() {
    	if (this.mBookGroupId != ID_BOOKGROUP1) {
    		this.mBookGroupId--;
			InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			EditText searchInBookShelf = (EditText)findViewById(R.id.search_in_bookshelf);
			if(searchInBookShelf.getText().toString().equalsIgnoreCase("")){
				mSearchWordInBookShelf = searchInBookShelf.getText().toString();
				mShowRange = ShowRange.All;
			}
	        im.hideSoftInputFromWindow(searchInBookShelf.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	        
    		initBookList();
			Animation animationIn = AnimationUtils.loadAnimation(getBaseContext(), 
					R.anim.push_right_in);
			Animation animationOut = AnimationUtils.loadAnimation(getBaseContext(), 
					R.anim.push_right_out);
			// Only the incoming animation is started on the list.
			mListView.startAnimation(animationIn);
    	}
    }
    
    /**
     * Moves to the next shelf unless already on shelf 2, with the same search-field handling as
     * turnRightBookShelf.
     */
    public void turnLeftBookShelf() {
    	if (this.mBookGroupId != ID_BOOKGROUP3) {
    		this.mBookGroupId++;
			InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			EditText searchInBookShelf = (EditText)findViewById(R.id.search_in_bookshelf);
			if(searchInBookShelf.getText().toString().equalsIgnoreCase("")){
				mSearchWordInBookShelf = searchInBookShelf.getText().toString();
				mShowRange = ShowRange.All;
			}
	        im.hideSoftInputFromWindow(searchInBookShelf.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	        
    		initBookList();
			Animation animationIn = AnimationUtils.loadAnimation(getBaseContext(), 
					R.anim.push_left_in);
			Animation animationOut = AnimationUtils.loadAnimation(getBaseContext(), 
					R.anim.push_left_out);
			mListView.startAnimation(animationIn);
    	}
    }
    
    private void setTranslationToLatestBookListButtonClickEvent()
    {
    	ImageButton latestBookButton = (ImageButton) findViewById(R.id.latestbook);
    	latestBookButton.setOnClickListener(
    		new View.OnClickListener()
    		{
    			public void onClick(View v)
    			{
    				Intent intent = new Intent(getApplicationContext(), BookRegisterTopActivity.class);
    				// The registration URL is picked by key and by the language stored in the
    				// shared preferences.
    				intent.putExtra("url", UrlUtil.getCurrentLanguageUrl("latestbook_regist_url", UrlUtil.getCurrentLanguageForUrl(mSharedPreferences)));
					intent.putExtra("CalledClass", "BookListActivity");
		        	startActivityForResult(intent, 0);		        	
		        	finish();
    			}
    		}
    	);
    }
    
	private void setTranslationToOtherOptionListButtonClickEvent() {
		ImageButton otherOptionButton = (ImageButton) findViewById(R.id.otheroption);
		otherOptionButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						ConfigActivity.class);
				intent.putExtra("CalledClass", "BookListActivity");
				startActivityForResult(intent, 0);
				finish();
			}
		});
	}
    
    private void setTranslationToIdPassAddBookButtonClickEvent()
    {        
    	ImageButton idpassButton = (ImageButton) findViewById(R.id.idpass);
    	idpassButton.setOnClickListener(
    		new View.OnClickListener()
    		{
    			public void onClick(View v)
    			{
    		
    				Intent intent = new Intent(getApplicationContext(), BookRegisterTopActivity.class);
    				intent.putExtra("url", UrlUtil.getCurrentLanguageUrl("idpass_regist_url", UrlUtil.getCurrentLanguageForUrl(mSharedPreferences)));
					intent.putExtra("title", getResources().getString(R.string.util_outer_label_idpass_regist_title));
    				intent.putExtra("CalledClass", "BookListActivity");
    			
		        	startActivityForResult(intent, 0);
    				finish();
    			}
    		}
    	);
    }

    /**
     * Opens the card view of the shelves with the same shelf, search word and range, so the user
     * sees the same books there.
     */
    private void setTranslationToBookShelfButtonClickEvent()
    {
    	ImageView listButton = (ImageView) findViewById(R.id.home_button);
		
    	listButton.setOnClickListener(
    		new View.OnClickListener()
    		{
    			public void onClick(View v)
    			{
    				Intent intent = new Intent(getApplicationContext(), BookShelfActivity.class);
    				intent.putExtra("IS_SHOW_ALERT_FLAG", true);
    				intent.putExtra("book_group_id", mBookGroupId);
    				intent.putExtra("searchWordInBookShelf", mSearchWordInBookShelf);
    				intent.putExtra("is_show_all", mShowRange == ShowRange.All);
		        	startActivity(intent);		        	
					finish();
    			}
    		}
    	);
    }

    private void setDisplayConfigButtonClickEvent() {
    	ImageButton displayConfigButton = (ImageButton) findViewById(R.id.displayconfig_button);
    	displayConfigButton.setOnClickListener(
    		new View.OnClickListener()
    		{
    			public void onClick(View v)
    			{
    				showdisplayConfigDialog();
    			}
    		}
    	);
    }

	/**
	 * Path of ibook.xml on the other storage location for this book; onBookImageClicked uses it to
	 * detect a book cached where the current setting does not look.
	 */
	private final String getBookFilePathRetry(String bookId, int bookCsid) {
		return mStorage.getCachePathRetry(bookId, bookCsid, "ibook.xml");
	}
	
    /**
     * These getters resolve names inside the cache of the book mStorage was built for, so mStorage
     * must be set to the right book first. The bookId argument does not change the result.
     */
    private final String getBookFilePath() {
    	String path = mStorage.getCachePath("ibook.xml");

    	return path;
    }
    
    private final String getHDBookFilePath() {
    	String path = mStorage.getCachePath("ibook_hd.xml");
    	return path;
    }
    
    private final String getLinkFilePath(String bookId) {
    	String path = mStorage.getCachePath("link.xml");
    	return path;
    }

    private final String getPageLinkFilePath(String bookId) {
    	String path = mStorage.getCachePath("pagelink.xml");
    	return path;
    }
    
    private final String getContentFilePath(String bookId) {
    	String path = mStorage.getCachePath("icontent.xml");
    	return path;
    }
    
    private final String getPagesFilePath(String bookId) {
    	String path = mStorage.getCachePath("pages.xml");
    	return path;
    }
    
    private final String getFileListLinkFilePath(String bookId) {
    	String path = mStorage.getCachePath("filelist.xml");
    	return path;
    }

    /**
     * A no-cache book, except for ids with the literal prefix below, has its content URL
     * re-checked first. csid 1 to 4 pick a regional login URL, and any other value falls back to
     * the csid 1 URL. A failure in that check is printed and the open goes on with the stored URL.
     */
    public void onBookImageClicked(final HistoryBook historyBook)
    {
    	String baseUrl = null;
    	
    	if(historyBook.isHavingisNoCache() &&
               !historyBook.getId().startsWith("startiasoft.com000")){
	    	switch (historyBook.getCsid()) {
	    		case 1:
	    			baseUrl = getString(R.string.login_url_japan);
	    			break;
	    		case 2:
	    			baseUrl = getString(R.string.login_url_taiwan);
	    			break;
	    		case 3:
	    			baseUrl = getString(R.string.login_url_singapore);
	    			break;
	    		case 4:
	    			baseUrl = getString(R.string.login_url_china);
	    			break;
	    	      default:
	    	    	  baseUrl = getString(R.string.login_url_japan);
	    	}
	    	
			try{    
			String url = BookClient.checkContentsResult(     
					historyBook.getId(),     
					historyBook.getPassword(),
					ANDROID_DEVICE,     
					baseUrl);
			// When the server URL differs, it is adopted only if the new ibook.xml is reachable.
			// The record is then updated and both cache dirs are emptied except the covers, so
			// stale files from the old URL are not reused.
			if(!historyBook.getBookUrl().equals(url)){
				if(!FileCache.isUrlUseful(url + "ibook.xml")){
					showFileNotFoundDialog();
					return;
				}else{
					historyBook.setBookUrl(url);
					mHistoryBookModel.updateHistoryBook(historyBook);
					mStorage = new Storage(this, historyBook.getId(), historyBook.getCsid());
					File sdCardCasheDir = new File(mStorage.getSDCardCacheDir(historyBook.getId(), historyBook.getCsid()));
					File bodyCasheDir = new File(mStorage.getBodyCacheDir(historyBook.getId(),historyBook.getCsid()));
					FileUtil.deleteFileDistinctSpecifiedFilesForNoCache(sdCardCasheDir,new String[]{"cover.jpg", "cover2.jpg"});
					FileUtil.deleteFileDistinctSpecifiedFilesForNoCache(bodyCasheDir,new String[]{"cover.jpg", "cover2.jpg"});
				}
			}
			
			}catch (Exception e){     
				e.printStackTrace();
			}
    	}
        // A book without download mode cannot be opened offline.
        if (!historyBook.isHavingDownloadMode() && !NetworkUtil.isConnected(getApplicationContext())) {
            showAfterOnclickOfflineDialog();
    		return;
    	}
        
    	mStorage = new Storage(this, historyBook.getId(), historyBook.getCsid());
		// When ibook.xml is not cached on the current storage, a copy on the other storage flips
		// the "is_sd_card" preference and rebuilds mStorage. With no copy anywhere, the file is
		// downloaded; a false result or an exception shows the not-found dialog and stops.
		if (!FileCache.isExists(getBookFilePath())) {
			if (FileCache.isExists(getBookFilePathRetry(historyBook.getId(), historyBook.getCsid()))) {
				// The book is cached on the other storage: switch the storage setting
				mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                Boolean isSDCard = mSharedPreferences.getBoolean("is_sd_card", false);
                mSharedPreferences.edit().putBoolean("is_sd_card", !isSDCard).commit();
                mStorage = new Storage(this, historyBook.getId(), historyBook.getCsid());
			} else {
				try {
					boolean isBookXMLExists = FileCache.saveXMLFile(getBookFilePath(), 
							historyBook.getBookUrl()
							+ "ibook.xml" 
							+ historyBook.getAuthorString(), mKey, historyBook.isDrm());
					if (!isBookXMLExists) {
						BookUtil.showDownloadFileNotFoundDialog(this, null);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					BookUtil.showDownloadFileNotFoundDialog(this, null);
					return;
				}
			}
		} 
		

		mIsRich = mSharedPreferences.getBoolean("is_rich", mIsRich);     
		
		mIsThreadRunning = true;    
		final Activity activity2 = this;   
		
		// The thread only posts the work to mHandler, so all the steps below, including downloads
		// and parsing, run on the handler's thread in a single runnable.
		Thread t = new Thread(new Runnable() {
		      @Override   
          public void run() {   
		          mHandler.post(new Runnable() {
		            BookReloadResult bookReloadResult;  
		          
		            @Override   
		            public void run() {   
		            	showStandByImage();
					
		            	try {
		            		String bookId = historyBook.getId();
		            		int bookCsid = historyBook.getCsid();
		            		// An unread book that is online downloads its XML set, then goes
		            		// straight to the reading-mode choice. The book list is taken from the
		            		// application map and is parsed from the cached ibook.xml only when
		            		// the map has no entry.
		            		if (!historyBook.isReaded()) {
			                	if (NetworkUtil.isConnected(activity2)) {
                        			mHistoryBookForReloadConfirmed = historyBook;
                        			ArrayList<Book> books = (ArrayList<Book>) appApplication.getBookListMap().get(bookId);
                        			if (books == null) {
                        				BookXMLParser bookParser = new BookXMLParser(historyBook.getBookUrl());
                            			books = bookParser.parse(getBookFilePath(), mKey, historyBook.isDrm());
                        			}
			                		downloadXMLFile(books, historyBook);
			                		showReadingModeSelectDialog(null);
			                		return;
			                	}
			                	else {
			                    	showOfflineAlert();
			                    	return;
			                	}
			                }
			                else {

		                    	// A read book that is offline gets the dialog that offers to open
		                    	// it from the cache.
		                    	if (!NetworkUtil.isConnected(activity2)) {
		                    		showServerContentsNotFoundDialog(historyBook);
		                    		return;
		                    	}


			                	// For a read book online, the book is reloaded, ibook.xml is saved
			                	// again, and the first Book from the application map is checked.
			                	// An empty total counts as a missing file.
			                	bookReloadResult = BookUtil.reloadBook(
			                			activity2, mStorage, historyBook.getBookUrl(), historyBook.getId(), 
			                			historyBook.getCsid(), historyBook.getAuthorString(), getBookFilePath(), mKey);
			               
			        			boolean isBookXMLExists = FileCache.saveXMLFile(getBookFilePath(), 
							            historyBook.getBookUrl()
										+ "ibook.xml" 
										+ historyBook.getAuthorString(), mKey, historyBook.isDrm());
				               
			        			if (!isBookXMLExists) {
			        				hideStandByImage();
			        				showFileNotFoundDialog();
			                    			
			        				return;
			        			}
				               
			        			MyApplication myApplication = (MyApplication)activity2.getApplication();
			        			ArrayList<Book> books =  (ArrayList<Book>) 
			        											myApplication.getBookListMap().get(bookId);
			        			Book book = books.get(0);
			        			
			        			if ("".equals(book.getTotal())) {
									hideStandByImage();
									showFileNotFoundDialog();
									
									return;
								}

								// The download-mode and no-cache flags from the server are copied
								// onto the record and saved before the other files are fetched.
								historyBook.setHavingDownloadMode(book.getIsHavingDownloadMode());
								historyBook.setHavingisNoCache(book.getIsHavingNoCache());

				               	mHistoryBookModel.updateHistoryBook(historyBook);
				
				               	downloadXMLFile(books, historyBook);
				               
								boolean isDownloadMode = false;
								
								
				                   // Fetches the system files in the background with download mode
				                   // off; its completion callback, systemFileDownloaded, does
				                   // nothing here.
				                   SystemFileDownloadTask systemTask = new SystemFileDownloadTask(
				                		  (SystemFileDownloadable)activity2, 
				                		  getLinkFilePath(bookId), 
				                		  getPageLinkFilePath(bookId), 
				                		  getPagesFilePath(bookId), 
				                		  getFileListLinkFilePath(bookId),
				                		  historyBook.getBookUrl(),
				                		  bookId,
				                		  bookCsid, 
				                		  mStorage,  
				                		  historyBook.getAuthorString(),
				                		  mKey, 
				                		  isDownloadMode,
				                		  historyBook.isDrm());
				                   systemTask.execute();
			                	}
		            		} 
		            	catch (Exception e) {
		            		e.printStackTrace();
							// Any failure offers offline viewing when ibook.xml is still cached;
							// otherwise it hides the overlay and reports a request failure.
							if (FileCache.isExists(getBookFilePath())) {
								showServerContentsNotFoundDialog(historyBook);
							} else {
								hideStandByImage();
								showServerRequestFailureDialog();
							}               
		            		return;
		            	}
		            	
		           		if (!mIsThreadRunning) {
		                	hideStandByImage();
		            	} else {

		            		// Reloaded content asks for confirmation, resets the downloaded file
		            		// count to "0" and keeps the book for BookReloadConfirmed. Otherwise
		            		// the history date is stamped and the book opens, after a dialog when
		            		// it has no download mode.
		            		if (bookReloadResult.isContentsReloaded()) {
		            			BookUtil.showReloadConfirmDialog(activity2, (BookReloadConfirmable)activity2);
		            			historyBook.setDownloadedFileCount("0");
		            			mHistoryBookModel.updateHistoryBook(historyBook);
		            			
		            			mHistoryBookForReloadConfirmed = historyBook;
		            		}
		            		else {
		            			historyBook.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
		            			mHistoryBookModel.updateHistoryBook(historyBook);
			        	        if(!historyBook.isHavingDownloadMode()){
			                        showAfterOnclickOnlineDialog(historyBook);
			        	        }else{
			                        transitionToViewer(historyBook);
			        	        }
		            		}
		            	}
		            	
		            }   
				      
		          });   
		      }
		});
		t.start();
		
    }

    /**
     * Saves the book's XML files into the cache, then parses link.xml and pagelink.xml and stores
     * the results in the application maps under the book id, replacing earlier entries. Each URL
     * is bookUrl + file name + authorString. Any exception goes to the caller.
     */
    private void downloadXMLFile(ArrayList<Book> books, HistoryBook historyBook) throws Exception {
    	
    	String bookId = historyBook.getId();
    	String bookUrl = historyBook.getBookUrl();
		String authorString = historyBook.getAuthorString();
		boolean isDrm = historyBook.isDrm();
		int bookCsId = historyBook.getCsid();
		
        // When the first book has a non-empty zoom folder, a second ibook.xml is fetched from the
        // "ipad/" subfolder into ibook_hd.xml.
        if (!books.get(0).getZoomsdFolder().equals("")) {
			FileCache.saveXMLFile(getHDBookFilePath(), 
		            bookUrl
					+ "ipad/" 
					+ "ibook.xml" 
					+ authorString, mKey, isDrm);
		}

		String linkUri = historyBook.getBookUrl() + "link.xml" + historyBook.getAuthorString(); 
        FileCache.saveXMLFile(getLinkFilePath(bookId), 
        		linkUri, mKey, historyBook.isDrm());

        FileCache.saveXMLFile(getPageLinkFilePath(bookId), 
                bookUrl + "pagelink.xml" + authorString, mKey, isDrm);
        
        FileCache.saveXMLFile(getContentFilePath(bookId), 
                bookUrl + "icontent.xml" + authorString, mKey, isDrm);
        
        FileCache.saveXMLFile(getPagesFilePath(bookId), 
                bookUrl + "pages.xml" + authorString, mKey, isDrm);
        FileCache.saveXMLFile(getFileListLinkFilePath(bookId), 
                bookUrl + "filelist.xml" + authorString, mKey, isDrm);

		LinkXMLParser linkParser = new LinkXMLParser(linkUri);

        // The parsed files are located through StorageUtil from the book id and csid, not through
        // mStorage.
        String linkFilePath = StorageUtil.getCachePath(bookId, bookCsId, 
    			"link.xml", this);
        ArrayList<Link> links = linkParser.parse(linkFilePath, mKey, isDrm);

		Map<String, ArrayList<Link>> linkListMap = appApplication.getLinkListMap();
		linkListMap.put(bookId, links);

		String pageLinkUri = bookUrl + "pagelink.xml" + authorString; 
		PageLinkXMLParser pagelinkParser = new PageLinkXMLParser(pageLinkUri);
        String pagelinkFilePath = StorageUtil.getCachePath(bookId, bookCsId, 
    			"pagelink.xml", this);
        ArrayList<PageLink> pageLinks = pagelinkParser.parse(pagelinkFilePath, mKey, isDrm);
		
		Map<String, ArrayList<PageLink>> pageLinkListMap = appApplication.getPageLinkListMap();
		pageLinkListMap.put(bookId, pageLinks);
        
	}
	
    private void showServerRequestFailureDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(AppInfo.getString("util_book_request_fail_dialog_title"));
        alertDialogBuilder.setMessage(AppInfo.getString("util_outer_alert_recheck_network_connection"));
        alertDialogBuilder.setPositiveButton(AppInfo.getString("util_ok"), 
        		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});
        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
	}

    /**
     * Item 0 switches to the shelf card view with the current shelf, search word and range. Item 1
     * is this list view and does nothing. Item 2 opens the history list for the shelf.
     */
    private void showdisplayConfigDialog() {
    	final String[] DIALOG_ITEM = {getString(R.string.util_outer_alert_displayconfig_bookshelf_item),
    								   getString(R.string.util_outer_alert_displayconfig_booklist_item),
    								   getString(R.string.util_outer_alert_displayconfig_historybook_item)};
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(AppInfo.getString("util_outer_label_displayconfig_dialogtitle"));
		alertDialogBuilder.setItems(DIALOG_ITEM		 ,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							Intent intent = new Intent(getApplicationContext(), BookShelfActivity.class);
		    				intent.putExtra("book_group_id", mBookGroupId);
		    				intent.putExtra("searchWordInBookShelf", mSearchWordInBookShelf);
		    				intent.putExtra("CalledClass", "BookListActivity");
		    				intent.putExtra("is_show_all", mShowRange == ShowRange.All);
		    			    	startActivity(intent);
		    			    	finish();
		    			    	overridePendingTransition(0,0);
						}
						else if (which == 1) {
						}
						else if (which == 2) {
							Intent intent = new Intent(getApplicationContext(), HistoryBookListActivity.class);
							intent.putExtra("CalledClass", "BookListActivity");
							intent.putExtra("book_group_id", mBookGroupId);
		        			startActivity(intent);		        	
		    				finish();
		    				overridePendingTransition(0,0);
						}
					}
				});
		alertDialogBuilder.setNegativeButton(
				getString(R.string.util_cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
    }

  
	/**
	 * Hides the keyboard right away, then posts the layout swap so it runs after the code now on
	 * the handler. mIsShowStandByImage lets onResume undo the overlay later.
	 */
	public void showStandByImage() {
        
		if (getCurrentFocus() != null) {
        InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
        
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {

                mIsShowStandByImage = true;

                ((RelativeLayout)findViewById(R.id.layout_main)).setVisibility(ImageView.GONE);

	        	((RelativeLayout)findViewById(R.id.stand_by_layout)).setVisibility(ImageView.VISIBLE);
			}
		});
	}


	/**
	 * Posted like showStandByImage, so a show followed by a hide is applied in that order.
	 */
	public void hideStandByImage() {
		
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {

                mIsShowStandByImage = false;

                RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.layout_main);
                mainLayout.setVisibility(ImageView.VISIBLE);

                RelativeLayout stand_by_layout = (RelativeLayout)findViewById(R.id.stand_by_layout);
	            stand_by_layout.setVisibility(ImageView.GONE);
			}
		});
	}
	
    private void showFileNotFoundDialog() {    
    	            
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(AppInfo.getString("util_book_request_fail_dialog_title"));
        alertDialogBuilder.setMessage(AppInfo.getString("util_book_request_fail_dialog_message"));
        alertDialogBuilder.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
			}
		});
        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        
    }
    
	/**
	 * Posted to the handler because it is called from inside the book-opening runnable. OK stamps
	 * the history date and opens the book as in the normal path; cancelling only hides the
	 * overlay.
	 */
	private void showServerContentsNotFoundDialog(final HistoryBook histBook){
		final Activity activity = this;

		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				
		        alertDialogBuilder.setMessage(R.string.util_outer_alert_view_at_offline);
		        alertDialogBuilder.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						histBook.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
						mHistoryBookModel.updateHistoryBook(histBook);
						if(!histBook.isHavingDownloadMode()){
	                        showAfterOnclickOnlineDialog(histBook);
	        	        }else{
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
		});	
		
	}
	
	
	public void showOfflineAlert() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.util_outer_alert_addbook_at_offline);
        builder.setPositiveButton(R.string.util_ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

            			// Sets result code 1013 for the caller and removes the overlay.
            			setResult(1013);
            			hideStandByImage();
                    }
                });
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
	}
    
	/**
	 * Marks the book as in the history list once, then starts the viewer. Turn style follows
	 * mIsRich and view mode follows download mode. mStorage must point at this book, since its
	 * cache dir becomes the book path. A Viewer_Exception hides the overlay and shows a dialog.
	 */
	private void transitionToViewer(HistoryBook historyBook) {
		
		if (!historyBook.isInHistoryList()) {
			historyBook.setIsInHistoryList(true);
			mHistoryBookModel.updateHistoryBook(historyBook);
		}

		// The viewer settings come from the record. Turn style 1 or 2 follows mIsRich, and view
		// mode is 3 with download mode and 5 without.
		Viewer viewer = new Viewer(this);
		if (mIsRich) {
			viewer.setTurnStyle(1);
		}
		else {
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
	    viewer.setBookPath(mStorage.getCacheDir());
	    if(historyBook.isHavingDownloadMode()){
	    	viewer.setViewMode(3);
	    }else{
	    	viewer.setViewMode(5);
	    }
	    
	    viewer.setDownloadProcessListener(DownloadHelper.class.getName());
		viewer.setIsSpread(historyBook.isSpread());
		
	    AppInfo.setStatusBarHeight(WindowUtil.getStatusBarHeight(getWindow()));
		try {
			viewer.start();
		} catch (Viewer_Exception e) {
			e.printStackTrace();
			hideStandByImage();
			showFileNotFoundDialog();
		}
	}
    
	@Override
	public void onStop() {
		super.onStop();
		
		// Cleared here so that a book-opening job still queued on the handler stops short of
		// dialogs and the viewer.
		mIsThreadRunning = false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	public void systemFileDownloaded(Boolean result) {
	}

	/**
	 * Deletes both cache dirs completely, covers included. mStorage must be set.
	 */
	protected void deleteCacheFileOfBook(String bookId, int bookCsid) {
		File sdCardCacheDir = new File(mStorage.getSDCardCacheDir(bookId, bookCsid));
		File bodyCacheDir = new File(mStorage.getBodyCacheDir(bookId, bookCsid));
		FileUtil.deleteFile(sdCardCacheDir);
		FileUtil.deleteFile(bodyCacheDir);
	}
	
    /**
     * Both mode handlers stamp the date, mark the book read, copy the Book data into the record
     * and save it; they differ only in the third flag passed to setHistoryBookData. Then they open
     * the book, going through the online dialog when it has no download mode.
     */
    public void noCache(Book book){
    	mHistoryBookForReloadConfirmed.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
		mHistoryBookForReloadConfirmed.setReaded(true);
    	mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed,
				book, false,true);
    	mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);
        if(!mHistoryBookForReloadConfirmed.isHavingDownloadMode()){
            showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed);
        }else{
            transitionToViewer(mHistoryBookForReloadConfirmed);
        }
    }
    public void downloadModeSelected(Book book) {

		mHistoryBookForReloadConfirmed.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
		mHistoryBookForReloadConfirmed.setReaded(true);
    	mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed,
				book, true,true);
		mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);
        if(!mHistoryBookForReloadConfirmed.isHavingDownloadMode()){
            showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed);
        }else{
            transitionToViewer(mHistoryBookForReloadConfirmed);
        }
	}
    
	/**
	 * Called after the user confirms the reload dialog; the mode choice then re-reads the cached
	 * ibook.xml.
	 */
	@Override
	public void BookReloadConfirmed() {
		showReadingModeSelectDialog(null);
	}
	
	/**
	 * Parses ibook.xml from the cache path of mStorage using the URL of the remembered book, takes
	 * the first Book, and routes by its no-cache flag. The argument does not affect the result.
	 */
	private void showReadingModeSelectDialog(BookReloadResult bookReloadResult) {
		
    	String uri = mHistoryBookForReloadConfirmed.getBookUrl() + "ibook.xml" + mHistoryBookForReloadConfirmed.getAuthorString();
    	Book book = ((ArrayList<Book>) (new BookXMLParser(uri).parse(getBookFilePath(), mKey, mHistoryBookForReloadConfirmed.isDrm()))).get(0);
    	if(book.getIsHavingNoCache()){
    		noCache(book);
    	}else{
    		downloadModeSelected(book);
    	}
	}
	
	public class ClickEvent implements AdapterView.OnItemClickListener {


		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
			// The tapped row is matched back to its HistoryBook by both id and csid, and the first
			// match is opened. With no match, nothing happens.
			BookBean bb = (BookBean) mAdapter.getItem(position);
			
			if (bb != null) {
			
				for (HistoryBook hb : mHistoryBooks) {
	
					if(hb.getId().equals(bb.getId()) && hb.getCsid() == bb.getBookCsid()){
						onBookImageClicked(hb);
						break;
					}
				}
			}

		}

	}
	

	/**
	 * Shows the online notice and opens the viewer on OK. When offline it shows nothing and the
	 * viewer is not started.
	 */
	public void showAfterOnclickOnlineDialog(final HistoryBook historyBook){
        if(NetworkUtil.isConnected(getApplicationContext())){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(AppInfo.getStringIdentifier("util_outer_alert_addbook_at_online"));
        builder.setPositiveButton(R.string.util_ok,
                new DialogInterface.OnClickListener() {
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
	
	public void showAfterOnclickOfflineDialog(){
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(AppInfo.getStringIdentifier("util_outer_alert_addbook_at_offline"));
        builder.setPositiveButton(R.string.util_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {                   
                        dialog.dismiss();
                    }
                });
        builder.create();
        builder.show();
		
	}

}
