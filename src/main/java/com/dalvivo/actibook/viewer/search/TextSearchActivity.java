/*
 * Runs a text search over a book and lists the hits. Tapping the search button trims the query,
 * logs it to one of two trackers, and starts a SearchTask with mHandler. The handler appends each
 * batch from message 17 to the list, and on message 18 shows a hit count or a not-found notice.
 * The static fields choiceText, matchTexts and searchWordText outlive the activity, so a new
 * instance restores the last query, hits and scroll position. Tapping a hit whose page is not 0
 * finishes with result code 1008, sending back the page index and the hit's rectangle.
 */
package com.dalvivo.actibook.viewer.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.bgm.entity.BgmInfo;
import com.dalvivo.actibook.bgm.util.BgmUtil;
import com.dalvivo.actibook.component.DisplayInfo;
import com.dalvivo.actibook.component.GoogleAnalyticsTrackerWrapper;
import com.dalvivo.actibook.entity.Text;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.maplog.MapLogManager;
import com.dalvivo.actibook.media.entity.MediaState;
import com.dalvivo.actibook.service.asynctask.SearchTask;
import com.dalvivo.actibook.util.Storage;

import java.util.ArrayList;
import java.util.concurrent.Executors;

public class TextSearchActivity extends ActiBookBaseActivity {

  protected static final String TAG = TextSearchActivity.class.getSimpleName();

  /**
   * Static, so the last tapped row survives this activity; showPreviousResult scrolls back to it
   * and a tap sends it back as choice_highlight.
   */
  public static int choiceText = 0;
  public static boolean isBackPressed;
  /**
   * Blocks new searches while one runs; it is reset by the empty-query path, by the clear button
   * and by showResultCount.
   */
  private boolean mIsSearching = false;
  /**
   * Static hit list shared across instances; showPreviousResult hands it to CustomAdapter as its
   * backing list.
   */
  public static ArrayList<Text> matchTexts = new ArrayList<Text>();
  public static String searchWordText;
  private TextView mSearchInfoBar;
  private int logDestination;
  private String mBookUrl;
  private String mAuthorString;
  private boolean mIsDrm;
  private CustomAdapter adapter;
  private String mKey;
  private LayoutInflater mInflater;
  private DisplayInfo mDisplayInfo;
  public boolean isPauseBgmOnPause;
  private BgmInfo bookMusicInfo;
  private BgmInfo pageMusicInfo;
  private int[] mIndexPages;
  private String[] mIndexLabels;
  private String hl;
  public MapLogManager mapLogManager;
  public GoogleAnalyticsTrackerWrapper mTracker = AppApplication.getInstance().getFirebaseAnalytics();
  private String mGAId;
  private SearchTask searchTask;
  private Storage mStorage;
  private int mPageCount;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(AppInfo.getLayoutIdentifier("textsearch"));

    mDisplayInfo = new DisplayInfo(this, 0f);
    mKey = AppApplication.deviceKey;

    isBackPressed = false;
    mapLogManager = new MapLogManager(this);
    // Intent から値を取る
    Intent intent = getIntent();
    hl = intent.getStringExtra("hl");
    // Defaults to -1, which matches neither 117 nor 118, so neither searches nor row taps are
    // logged.
    logDestination = intent.getIntExtra("logdestination", -1);
    mBookUrl = intent.getStringExtra("book_url");
    mAuthorString = intent.getStringExtra("author_string");
    mIsDrm = intent.getBooleanExtra("is_drm", false);
    // Total page count, shown as the denominator in each row, as in "12 / 200".
    mPageCount = intent.getIntExtra("total", 0);
    bookMusicInfo = (BgmInfo) intent.getParcelableExtra("book_music");
    pageMusicInfo = (BgmInfo) intent.getParcelableExtra("page_music");
    mIndexLabels = intent.getStringArrayExtra("indexLabels");
    mIndexPages = intent.getIntArrayExtra("indexPages");
    mGAId = intent.getStringExtra("ga_id");

    mStorage = new Storage(intent.getStringExtra("book_path"));

    final EditText searchWord = (EditText) findViewById(AppInfo.getIdIdentifier("SearchWord"));
    // Restores the query kept statically from an earlier instance; on the first launch it is still
    // null.
    searchWord.setText(searchWordText);

    mTracker.start(mGAId, this);

    // 検索ボタン
    final ImageView search = (ImageView) findViewById(AppInfo.getIdIdentifier("search"));
    // info bar
    mSearchInfoBar = (TextView) findViewById(AppInfo.getIdIdentifier("text_search_info"));
    search.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Taps while a search is running are ignored.
        if (!mIsSearching) {
          ListView list = (ListView) findViewById(AppInfo.getIdIdentifier("ListView"));
          // showResultCount hides the list when nothing was found, so it must be shown again
          // before a new search.
          if (list.getVisibility() == View.GONE) {
            list.setVisibility(View.VISIBLE);
          }
          mIsSearching = true;

          InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(searchWord.getWindowToken(), 0);

          // Trimmed, so a query of only spaces becomes "" and takes the empty-query branch below.
          searchWordText = ((EditText) findViewById(AppInfo.getIdIdentifier("SearchWord")))
              .getText()
              .toString().trim();
          adapter.clear();

          if (matchTexts != null) {
            matchTexts.clear();
          }
          // Clearing and then replacing matchTexts detaches it from the list the adapter was built
          // on, so showResult adds each hit once to each list rather than twice to one.
          matchTexts = new ArrayList<Text>();

          // An empty query shows a message and releases mIsSearching without starting a task.
          if (searchWordText.equals("")) {
            mSearchInfoBar.setText(AppInfo.getStringIdentifier("viewer_textview_search_not_word_message"));
            mSearchInfoBar.setVisibility(View.VISIBLE);
            mIsSearching = false;
          } else {
            searchStart(searchWordText);
          }
        }
      }
    });

    // クリアボタン
    ImageView clear = (ImageView) findViewById(AppInfo.getIdIdentifier("clear"));
    clear.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (!mSearchInfoBar.getText().toString().equals("")) {
          mSearchInfoBar.setText("");
          mSearchInfoBar.setVisibility(View.GONE);
        }
        searchWordText = "";
        mIsSearching = false;
        if (searchTask != null && !searchTask.isCancelled()) searchTask.cancel(true);
        // Drops result messages already queued, so a cancelled search cannot refill the list after
        // it has been cleared.
        mHandler.removeMessages(17);
        mHandler.removeMessages(18);
        searchWord.setText("");

        adapter.clear();

        if (matchTexts != null) {
          matchTexts.clear();
        }
        matchTexts = new ArrayList<Text>();

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchWord.getWindowToken(), 0);
      }
    });

    // Must run before the forced search, because the click handler calls adapter.clear() on the
    // adapter created here.
    showPreviousResult();

    boolean forceSearch = intent.getBooleanExtra("force_search", false);
    if (forceSearch) {
      // Reruns the restored query at once; if it is empty, only the no-word message is shown.
      search.performClick();
    }
  }

  /**
   * Created without a Looper argument while the activity is constructed, so messages are handled
   * on the main thread, where the view updates below run.
   */
  private Handler mHandler = new Handler() {
    //ここで受け取る
    @Override
    public void dispatchMessage(Message msg) {
      switch (msg.what) {
        case 17: {
          ArrayList<Text> result = msg.getData().getParcelableArrayList("result");
          showResult(result);
          break;
        }
        case 18: {
          showResultCount();
          break;
        }
      }
    }
  };

  public void searchStart(final String searchword) {
    // With 117 the search goes to mapLogManager along with the book URL and hl; with 118 only the
    // word goes to mTracker; any other value logs nothing.
    switch (logDestination) {
      case 117:
        mapLogManager.trackSearchEvent(mBookUrl, hl, searchword);
        break;
      case 118:
        mTracker.trackSearchEvent(searchWordText);
        break;
    }
    mSearchInfoBar.setText(AppInfo.getStringIdentifier("util_viewer_textview_in_search"));
    mSearchInfoBar.setVisibility(View.VISIBLE);

    searchTask = new SearchTask(mHandler, mBookUrl, mAuthorString,
        mKey, searchword, mIsDrm, mPageCount, mStorage);
    // Each search creates a new cached thread pool for its task.
    searchTask.executeOnExecutor(Executors.newCachedThreadPool());
  }

  public void showPreviousResult() {
    // A count is shown only when hits from an earlier instance remain in matchTexts.
    if (matchTexts.size() > 0) {
      String sResultFormat = AppInfo.getString("util_viewer_textview_search_result");
      String sResultCount = String.format(sResultFormat, matchTexts.size());
      mSearchInfoBar.setText("");
      mSearchInfoBar.setText(sResultCount);
      mSearchInfoBar.setVisibility(View.VISIBLE);
    }
    ListView list = (ListView) findViewById(AppInfo.getIdIdentifier("ListView"));
    list.setScrollingCacheEnabled(false);
    adapter = new CustomAdapter(this, AppInfo.getLayoutIdentifier("textsearch_cell"), matchTexts);

    list.setAdapter(adapter);
    // Scrolls back to the row tapped last time.
    list.setSelection(choiceText);
  }

  private void showResult(ArrayList<Text> texts) {

    ListView list = (ListView) findViewById(AppInfo.getIdIdentifier("ListView"));
    // Batches accumulate, so several 17 messages build one list; each hit goes into both the
    // adapter and matchTexts.
    for (int i = 0, count = texts.size(); i < count; i++) {
      adapter.add(texts.get(i));
      list.invalidateViews();
      matchTexts.add(texts.get(i));
      adapter.notifyDataSetChanged();
    }
  }

  private void showResultCount() {
    // The adapter count is the total over all batches received for this search.
    if (adapter.getCount() == 0) {
      ListView list = (ListView) findViewById(AppInfo.getIdIdentifier("ListView"));
      mSearchInfoBar.setText(AppInfo.getStringIdentifier("viewer_textview_search_not_found_message"));
      mSearchInfoBar.setVisibility(View.VISIBLE);
      list.setVisibility(View.GONE);
    } else {
      String sResultFormat = AppInfo.getString("util_viewer_textview_search_result");
      String sResultCount = String.format(sResultFormat, adapter.getCount());
      mSearchInfoBar.setText("");
      mSearchInfoBar.setText(sResultCount);
    }
    // Lets the search button start a new search.
    mIsSearching = false;
  }

  @Override
  public void onResume() {
    super.onResume();
    isPauseBgmOnPause = true;
    MediaState mediaState = ((AppApplication) getApplication()).getMediaState();
    int mediaType = mediaState.getMediaType();
    int state = mediaState.getState();
    // When mediaType is 4, or is 3 with state 2, the current playback is resumed; in all other
    // cases book or page music is started from the Intent's infos.
    if (mediaType == 4
        || (mediaType == 3
        && state == 2)) {
      BgmUtil.resume(this);
    } else {
      BgmUtil.playBookOrPageMusic(this, bookMusicInfo, pageMusicInfo);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // The flag is false after the back key or a row tap, so BGM is not paused when leaving that
    // way.
    if (isPauseBgmOnPause) BgmUtil.pause(this);
  }

  @Override
  protected void onDestroy() {
    mTracker.stop();
    mapLogManager.stop();
    if (searchTask != null && !searchTask.isCancelled()) searchTask.cancel(true);
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    // Any other key clears both flags, so only a back press leaves isBackPressed true.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      isPauseBgmOnPause = false;
      isBackPressed = true;
    } else {
      isPauseBgmOnPause = true;
      isBackPressed = false;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onBackPressed() {
    mTracker.stop();
    Intent intent = new Intent();
    // The back press returns the same code, 1008, as a row tap but with no extras.
    setResult(1008, intent);
    super.onBackPressed();
  }

  public class CustomAdapter extends ArrayAdapter<Text> {

    public CustomAdapter(Context context, int textViewResourceId, ArrayList<Text> objects) {
      super(context, textViewResourceId, objects);
      // Sets the activity's mInflater, which getView relies on.
      mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      final int listPosition = position;
      final Text text = getItem(listPosition);

      // Inflates a new row on every call instead of reusing convertView.
      View view = mInflater.inflate(AppInfo.getLayoutIdentifier("textsearch_cell"), null);

      //text
      TextView textName = (TextView) view.findViewById(AppInfo.getIdIdentifier("text_txt"));
      textName.setEllipsize(TextUtils.TruncateAt.END);
      textName.setSingleLine(true);
      textName.setText(text.getText());
      textName.setTextColor(Color.rgb(50, 50, 50));

      //label name
      String pagename = AppInfo.getString("util_viewer_label_page_number");
      // The label defaults to the formatted page number and is replaced by the first matching
      // index label; for example, page 12 with mIndexPages {1, 12} uses mIndexLabels[1].
      String page_name = String.format(pagename, text.getPageNum());

      if (text.getPageNum() > 0) {
        for (int i = 0; i < mIndexPages.length; i++) {
          if (text.getPageNum() == mIndexPages[i]) {
            page_name = mIndexLabels[i];
            break;
          }
        }

        //label name
        TextView pageName = (TextView) view.findViewById(AppInfo.getIdIdentifier("page_name_txt"));
        // The label takes 80% of the screen width, for example 864 px on a 1080 px screen.
        pageName.setLayoutParams(new RelativeLayout.LayoutParams((int) (mDisplayInfo.getWidthPixels() * 0.8),
            ViewGroup.LayoutParams.WRAP_CONTENT));
        pageName.setEllipsize(TextUtils.TruncateAt.END);
        pageName.setSingleLine(true);
        pageName.setText(page_name);

        //page num
        TextView pageNum = (TextView) view.findViewById(AppInfo.getIdIdentifier("page_num_txt"));
        pageNum.setText(text.getPageNum() + " / " + String.valueOf(mPageCount));
      } else {
        // Hits with a page number of 0 or less show only their text, with no label or page count.
        TextView pageName = (TextView) view.findViewById(AppInfo.getIdIdentifier("page_name_txt"));
        TextView pageNum = (TextView) view.findViewById(AppInfo.getIdIdentifier("page_num_txt"));
        pageName.setVisibility(View.GONE);
        pageNum.setVisibility(View.GONE);
      }
      //click event
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Rows on page 0 do nothing when tapped.
          if (text.getPageNum() != 0) {
            choiceText = listPosition;
            switch (logDestination) {
              case 117:
                mapLogManager.trackTurnPageAfterSearchEvent(mBookUrl,
                    hl, searchWordText, text.getPageNum());
                break;
              case 118:
                mTracker.trackTurnPageAfterSearchEvent(searchWordText, text.getPageNum());
                break;
            }
            Intent intent = new Intent();
            // Converts the one-based page to a zero-based index, so page 12 is sent as 11.
            intent.putExtra("index", text.getPageNum() - 1);
            intent.putExtra("choice_highlight", choiceText);
            intent.putExtra("x", text.getX());
            intent.putExtra("y", text.getY());
            intent.putExtra("w", text.getW());
            intent.putExtra("h", text.getH());
            intent.putExtra("SearchListClicked", true); // 検索ワードでのクリック
            // Stops onPause from pausing BGM while the result is returned.
            isPauseBgmOnPause = false;
            setResult(1008, intent);
            finish();
          }
        }
      });

      return view;
    }
  }
}
