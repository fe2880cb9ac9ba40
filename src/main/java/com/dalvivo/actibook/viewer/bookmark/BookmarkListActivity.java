/*
 * Lists the bookmarks saved for one book, lets the user add the current page or delete an entry,
 * and returns the chosen page to the caller as a zero-based "index" result. Book and page details
 * arrive as Intent extras in onCreate. Every change goes through BookmarkModel and is followed by
 * loadBookmarks, which rebuilds the list adapter from the model. Background music is resumed on
 * resume and paused on pause, except when the user leaves with the back key or by picking a
 * bookmark.
 */
package com.dalvivo.actibook.viewer.bookmark;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.bgm.util.BgmUtil;
import com.dalvivo.actibook.component.DisplayInfo;
import com.dalvivo.actibook.entity.Bookmark;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.media.entity.MediaState;
import com.dalvivo.actibook.model.BookmarkModel;

import java.util.ArrayList;

public class BookmarkListActivity extends ActiBookBaseActivity {

	private LayoutInflater mInflater;
	private BookmarkModel bookmarkModel;
	private ArrayList<Bookmark> bookmarks;
	private DisplayInfo mDisplayInfo;

	private String mBookId;
	private String mBookUrl;
	/**
	 * These values come from the launching Intent; when an extra is absent, book_csid defaults to
	 * 1, page_num to -1 and page_count to 0.
	 */
	private int mBoookCsid;
	private int mPageNum;
	private int mPageCount;
	private String mPageName;

	/**
	 * Set to true on each resume and to false by the back key or a bookmark selection, so onPause
	 * pauses the music only when the activity is left another way.
	 */
	private boolean isPauseBgmOnPause;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppInfo.getLayoutIdentifier("bookmark"));
		mDisplayInfo = new DisplayInfo(this, 0.0F);

		Intent intent = getIntent();
		mBookUrl = intent.getStringExtra("book_url");
		mBookId = intent.getStringExtra("book_id");
		mBoookCsid = intent.getIntExtra("book_csid", 1);
		mPageNum = intent.getIntExtra("page_num", -1);
		mPageName = intent.getStringExtra("page_name");
		mPageCount = intent.getIntExtra("page_count", 0);

		bookmarkModel = BookmarkModel.getInstance(this);

		// 保存した付箋ページを読み込む
		loadBookmarks(mBookId, mBoookCsid);

		// 付箋ページを行う
		ImageView addBookmarkBtn = (ImageView) findViewById(AppInfo.getIdIdentifier("TransitionToAddBookmarkButton"));
		// The new bookmark records the page this screen was opened for, and the reload right after
		// makes it show in the list at once.
		addBookmarkBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Bookmark bookmark = new Bookmark();
				bookmark.setBookId(mBookId);
				bookmark.setBookCsid(mBoookCsid);
				bookmark.setBookUrl(mBookUrl);
				bookmark.setPageNum(mPageNum);
				bookmark.setPageName(mPageName);
				bookmarkModel.addBookmark(bookmark);
				loadBookmarks(mBookId, mBoookCsid);
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		isPauseBgmOnPause = true;
		MediaState mediaState = ((AppApplication) getApplication()).getMediaState();
		int type = mediaState.getMediaType();
		int state = mediaState.getState();
		// For media types 3 and 4 the music is resumed only when the media state is 2; for every
		// other type it is resumed unconditionally.
		if ( type == 4 || type == 3 ) {
			if ( state == 2 ) {
				BgmUtil.resume(this);
			}
		} else {
			BgmUtil.resume(this);
		}
		// 保存した付箋ページを再読み込み
		loadBookmarks(mBookId, mBoookCsid);
	}

	/**
	 * Called from onCreate, from onResume and after each add or delete. Each call fetches the
	 * model's list again and sets a new adapter, and the bookmarks field it fills is the list that
	 * ClickEvent indexes by position.
	 */
	public void loadBookmarks(String book_id, int bookCsid) {
		ListView list = (ListView) findViewById(AppInfo.getIdIdentifier("ListView"));
		// セルクリックリスナー
		list.setOnItemClickListener(new ClickEvent());
		list.setScrollingCacheEnabled(false);
		// 付箋のリストを取得
		bookmarks = bookmarkModel.getBookmarks(book_id, bookCsid);
		list.setAdapter(new CustomAdapter(this, AppInfo.getLayoutIdentifier("bookmark_cell"), bookmarks));

	}

	@Override
	public void onPause() {
		super.onPause();
		if ( isPauseBgmOnPause ) {
			BgmUtil.pause(this);
		}
	}

	/**
	 * Any other key sets the flag back to true, so pausing is skipped only when the back key was
	 * the latest key pressed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			isPauseBgmOnPause = false;
		} else {
			isPauseBgmOnPause = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public class ClickEvent implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent();
			Bookmark bookmark = bookmarks.get(position);
			isPauseBgmOnPause = false;

			// Page numbers are one-based and the result index is zero-based, so a bookmark on page
			// 5 returns index 4.
			intent.putExtra("index", bookmark.getPageNum() - 1);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	public class CustomAdapter extends ArrayAdapter<Bookmark> {
		public CustomAdapter(Context context, int textViewResourceId, ArrayList<Bookmark> bookmarks) {
			super(context, textViewResourceId, bookmarks);
			// The adapter stores the inflater in the activity's field, and getView reads it from
			// there.
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		// セルを設定
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new cell on every call and wires that cell's own click and delete
			// handlers for this bookmark.
			final Bookmark bookmark = (Bookmark) getItem(position);
			View view = mInflater.inflate(AppInfo.getLayoutIdentifier("bookmark_cell"), null);

			// ページ名を代入
			TextView pageNameLabel = (TextView) view.findViewById(AppInfo.getIdIdentifier("bookmark_page_name_txt"));
			// The page name gets 80% of mDisplayInfo's pixel width; a width of 1080 gives 864.
			LinearLayout.LayoutParams pageNameLabelParams = new LinearLayout.LayoutParams((int) (mDisplayInfo.getWidthPixels() * 0.8), LinearLayout.LayoutParams.WRAP_CONTENT);
			pageNameLabel.setLayoutParams(pageNameLabelParams);
			pageNameLabel.setText(bookmark.getPageName());
			pageNameLabel.setTextColor(Color.rgb(50, 50, 50));

			// ページ番号を代入
			TextView pageNumLabel = (TextView) view.findViewById(AppInfo.getIdIdentifier("bookmark_page_num_txt"));
			// Shows the localized prefix, then the bookmark's page and the book's page count, so
			// page 5 of 120 reads as the prefix followed by "5 / 120".
			pageNumLabel.setText(AppInfo.getString("viewer_textview_bookmarked_pagenumber") + bookmark.getPageNum() + " / " + String.valueOf(mPageCount));

			// クリックで付箋のページに移動する
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A whole-cell click returns the same result as ClickEvent and also skips the
					// pause in onPause.
					isPauseBgmOnPause = false;
					// 選択した付箋のページにリーダーを飛ばす
					Intent intent = new Intent();
					intent.putExtra("index", bookmark.getPageNum() - 1);
					setResult(RESULT_OK, intent);

					// 付箋一覧を終了させる
					finish();
				}
			});

			Button deleteBtn = (Button) view.findViewById(AppInfo.getIdIdentifier("bookmark_delete_button"));
			deleteBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// After the deletion the list is rebuilt, so the removed entry disappears.
					bookmarkModel.deleteBookmark(bookmark);
					loadBookmarks(mBookId, mBoookCsid);
				}
			});

			return view;
		}
	}

}
