/*
 * Receives a request to open a book and forwards its parameters to BookRegisterActivity with
 * request code 0. The request is either a VIEW intent whose URL query carries the parameters or
 * any other intent carrying them as extras. onActivityResult then branches on the returned result
 * code: some codes show a yes/no or OK dialog, one finishes, and the rest are passed back to the
 * caller. Confirming leads to showReadingModeSelectDialog, which looks up the stored HistoryBook,
 * parses its cached ibook.xml, updates the history record and starts the Viewer, either directly
 * or after an online-reading dialog. The chosen HistoryBook is kept in
 * mHistoryBookForReloadConfirmed so later dialog callbacks can reuse it.
 */
package com.dalvivo.myapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Window;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.api.Viewer;
import com.dalvivo.actibook.api.exception.Viewer_Exception;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.service.DownloadHelper;
import com.dalvivo.actibook.util.BookReloadConfirmable;
import com.dalvivo.actibook.util.BookUtil;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.DeviceUtil;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.TimeUtil;
import com.dalvivo.actibook.util.UrlUtil;
import com.dalvivo.actibook.util.WindowUtil;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;
import com.dalvivo.myapp.R;

public class DirectLinkReceiverActivity extends ActiBookBaseActivity implements BookReloadConfirmable {
	private static final String TAG = "DirectLinkReceiverActivity";
	private HistoryBookModel	mHistoryBookModel;
	/**
	 * -1 means no page was returned; set in onActivityResult and passed to the Viewer.
	 */
	private int					mPageNo 				= -1;
	/**
	 * Search word handed to the Viewer; replaced by the returned extra, which may be null.
	 */
	private String				mSearchWord 			= "";
	
	/**
	 * Read from the launching intent, then overwritten by the result extra. Contents books skip
	 * the yes/no confirmation dialog, and the status bar height is not saved for them.
	 */
	private Boolean				mIsContentsBook			= false;
	private SharedPreferences	mSharedPreferences;
	private Storage mStorage;
	
	/**
	 * Book record shared by the result handler, the dialog callbacks and the viewer setup;
	 * BookReloadConfirmed relies on the 1015 branch having set it first.
	 */
	private HistoryBook			mHistoryBookForReloadConfirmed;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loading);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// ヒストリーModel
		mHistoryBookModel = HistoryBookModel.getInstance(this);
		/* URL/ActibookのURLスキーマを受け取る */
		Intent	intent			= getIntent();
		// Read before the action check because a contents book takes the extras path even when the
		// action is VIEW.
		this.mIsContentsBook 	= intent.getBooleanExtra("is_contents_book", false);
		String	action 			= intent.getAction();
		// Non-VIEW intents and contents books copy extras one by one, with some keys renamed
		// (book_id becomes id, author_string becomes authorString) and defaults of csid 1, page 0
		// and result status 1010.
		if(Intent.ACTION_VIEW.equals(action) == false || this.mIsContentsBook == true) {
			Intent i = new Intent(getApplicationContext(), BookRegisterActivity.class);
			i.putExtra("book_url", intent.getStringExtra("book_url"));
			DebugUtil.i(TAG, "book url is : "
					+ intent.getStringExtra("book_url"));
			i.putExtra("id", intent.getStringExtra("book_id"));
			i.putExtra("book_pass", intent.getStringExtra("book_pass"));
			i.putExtra("book_csid", intent.getIntExtra("book_csid", 1));
			i.putExtra("userID", intent.getStringExtra("userID"));
			i.putExtra("groupID", intent.getStringExtra("groupID"));
			i.putExtra("authorString", intent.getStringExtra("author_string"));
			i.putExtra("page_no", intent.getIntExtra("page_no", 0));
			i.putExtra("search_keyword", intent.getStringExtra("search_keyword"));
			i.putExtra("is_contents_book", intent.getBooleanExtra("is_contents_book", false));
			i.putExtra("result_status_code", intent.getIntExtra("result_status_code", 1010));
			i.putExtra("isDirect", true);
			startActivityForResult(i, 0);
			
		} else {
			try {
				String	url = getIntent().getDataString();
				String	scheme = getIntent().getScheme();
				Uri		uri		= Uri.parse(url.replace(scheme + ":///", "http://?"));
				String	authorString = BookUtil.initAuthorString(uri);
				String	csid		= uri.getQueryParameter("csid");
				Intent	i			= new Intent(getApplicationContext(), BookRegisterActivity.class);
				i.putExtra("isDirect", true);
				i.putExtra("id", uri.getQueryParameter("bid"));
				i.putExtra("book_pass", uri.getQueryParameter("pwd"));
				// An empty or missing csid adds no book_csid extra, so the receiver's default
				// applies; a non-numeric csid is logged and also left out.
				if (csid == null || "".equals(csid)== true) {
					// Nothing.
				} else{
					try {
						i.putExtra("book_csid", Integer.valueOf(csid));
					} catch(NumberFormatException e) {
						e.printStackTrace();
					}
				}
				// urlprm is forwarded under the key "url" after UrlUtil decoding.
				i.putExtra("url", UrlUtil.decodeUrl(uri.getQueryParameter("urlprm")));
				DebugUtil.i(TAG,
						"book url is : "
								+ UrlUtil.decodeUrl(uri
										.getQueryParameter("urlprm")));
				i.putExtra("userID", uri.getQueryParameter("uid"));
				i.putExtra("groupID", uri.getQueryParameter("gid"));

				// A non-numeric pageno is logged and no page_no extra is set.
				if (uri.getQueryParameter("pageno") != null) {
					try {

						i.putExtra("page_no",
								Integer.valueOf(uri.getQueryParameter("pageno")));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				
				// Only a present keyword is forwarded; the two log lines show it before and after
				// Uri.decode.
				if (uri.getQueryParameter("keyword") != null) {
					
					i.putExtra("search_keyword",
							Uri.decode(uri.getQueryParameter("keyword")));
					
					
					String word = uri.getQueryParameter("keyword");
					String word2 = Uri.decode(word);
					DebugUtil.i(TAG, "word : " + word);
					DebugUtil.i(TAG, "word2 : " + word2);
				}

				i.putExtra("authorString", authorString);
				startActivityForResult(i, 0);

			} catch (Exception e) {
				e.printStackTrace();
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
		// Request 0 is the only one issued, by onCreate.
		if (requestCode == 0) {
			// When data is null, page falls back to -1 and the search word to "".
			mPageNo = (data != null)? data.getIntExtra("page_no", -1) : -1;
			mSearchWord = (data == null)? "" : data.getStringExtra("search_keyword");
			
			// Codes 1009 and 1010 follow the same flow and differ only in the dialog message.
			if (resultCode == 1009) {
				this.mIsContentsBook = data.getBooleanExtra("is_contents_book", this.mIsContentsBook);
				if (this.mIsContentsBook) {
					this.showReadingModeSelectDialog(data);
				} else {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setMessage(this.getString(R.string.util_outer_alert_view_book_check_dialog_message));
					alertDialogBuilder.setPositiveButton(
							R.string.util_yes, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									showReadingModeSelectDialog(data);
								}
							});
					alertDialogBuilder.setNegativeButton(
							R.string.util_no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									finish();
								}
							});
					// Back dismisses the dialog and finishes the activity; returning true consumes
					// every key, so other keys do nothing.
					alertDialogBuilder
							.setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialog,
										int keyCode,
										android.view.KeyEvent event) {
									if (keyCode == KeyEvent.KEYCODE_BACK) {

										dialog.dismiss();
										finish();
									}
									return true;
								}
							});
					AlertDialog alertDialog = alertDialogBuilder.create();
					// Touching outside cannot close the dialog, so the user must choose yes, no or
					// Back.
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.show();
				}
			} else if (resultCode == 1010) {
				this.mIsContentsBook = data.getBooleanExtra("is_contents_book", this.mIsContentsBook);
				if (this.mIsContentsBook) {
					this.showReadingModeSelectDialog(data);
				} else {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					// set dialog message
					alertDialogBuilder.setMessage(this.getString(R.string.util_outer_alert_book_added_dialog_message));
					alertDialogBuilder.setPositiveButton(R.string.util_yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,	int which) {
									showReadingModeSelectDialog(data);
								}
							});
					alertDialogBuilder.setNegativeButton( R.string.util_no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,	int which) {
									dialog.dismiss();
									finish();
								}
							});
					alertDialogBuilder.setOnKeyListener(
							new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(
										DialogInterface dialog,
										int keyCode,
										android.view.KeyEvent event) {
									if (keyCode == KeyEvent.KEYCODE_BACK) {
										dialog.dismiss();
										finish();
									}
									return true;
								}
							});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.show();
				}
			} else if (resultCode == 1022) {
				finish();
			} else if (resultCode == 1015) {
				// 再読み込みの確認用ダイアログを表示する
				HistoryBookModel historyBookModel = HistoryBookModel.getInstance(this);
				// Stored before the dialog opens so BookReloadConfirmed, which passes null, can
				// reuse this record.
				mHistoryBookForReloadConfirmed = historyBookModel.getHistoryBookByBookId(data.getStringExtra("book_id"), data.getIntExtra("book_csid", 1));

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setMessage(R.string.util_outer_alert_confirm_reload);
				alertDialogBuilder.setPositiveButton(
						AppInfo.getString("util_ok"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								BookReloadConfirmed();
							}
						});
				alertDialogBuilder
						.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog,
									int keyCode,
									android.view.KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_BACK) {

									dialog.dismiss();
									finish();
								}
								return true;
							}
						});
				alertDialogBuilder.setCancelable(true);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
			} else {
				// Any other code is handed back unchanged, with its data, to whoever started this
				// activity.
				setResult(resultCode, data);
				finish();
			}
		}
	}

	/**
	 * With data, the HistoryBook is looked up again by book_id and book_csid (default 1); with
	 * null, the record stored earlier is used.
	 */
	private void showReadingModeSelectDialog(Intent data) {
		if (data != null) {
			HistoryBookModel historyBookModel = HistoryBookModel.getInstance(this);
			mHistoryBookForReloadConfirmed = historyBookModel.getHistoryBookByBookId(data .getStringExtra("book_id"),	data.getIntExtra("book_csid", 1));
		}
		
		// ブックの設定を更新
		mStorage = new Storage(this, mHistoryBookForReloadConfirmed.getId(), mHistoryBookForReloadConfirmed.getCsid());
		String	bookUrl		= mHistoryBookForReloadConfirmed.getBookUrl();
		// The XML address is the book URL, then "ibook.xml", then the author string, so a base B
		// and author string A give B + "ibook.xml" + A.
		String	url			= bookUrl + "ibook.xml" + mHistoryBookForReloadConfirmed.getAuthorString();
		String	mKey         = DeviceUtil.getDeviceId(this);
		// The parser receives the cached file path, the device id as key and the DRM flag; the
		// first element of its result is used as the book.
		Book book = (Book) (new BookXMLParser(url)).parse(getBookFilePath(mHistoryBookForReloadConfirmed.getId()), mKey, mHistoryBookForReloadConfirmed.isDrm()).get(0);
		if (book.getIsHavingNoCache()) {
			// キャッシュを持たない書籍の場合
			this.noCache(book);
		} else {
			// キャッシュを使う書籍の場合
			this.downloadModeSelected(book);
		}
	}
	
	/**
	 * Marks the book read with the current time and saves it. It then opens the book directly when
	 * it has a download mode, otherwise through the online dialog.
	 */
	public void noCache(Book ibook) {
		mHistoryBookForReloadConfirmed.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
		mHistoryBookForReloadConfirmed.setReaded(true);
		
		// Flags false, true here, whereas downloadModeSelected always passes true as the third
		// flag.
		mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, ibook, false, true);
		mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);
        if (!mHistoryBookForReloadConfirmed.isHavingDownloadMode())
        {
        	//ダウンロードモード非対応書籍の場合、ここの処理に入る
    		showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed);
        }
        else {
        	this.transitionToViewer(mHistoryBookForReloadConfirmed);
        }
	}
	
	public void downloadModeSelected(Book ibook) {
		mHistoryBookForReloadConfirmed.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
		mHistoryBookForReloadConfirmed.setReaded(true);
		String newXmlKey = ibook.getXmlkey();
		String oldXmlKey = mHistoryBookForReloadConfirmed.getXmlkey();
		// An unchanged xml key passes false as the last flag to setHistoryBookData; a changed key
		// passes true.
		if ( newXmlKey.equals(oldXmlKey))
		{
			mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, ibook, true, false);
		}
		else
		{
			mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, ibook, true, true);
		}
		mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);
		// Viewerをスタートするとき(読んでいる書籍がダウンロードモードにならない場合はアラートを表示する)
        if (mHistoryBookForReloadConfirmed.isHavingDownloadMode())
        {
        	this.transitionToViewer(mHistoryBookForReloadConfirmed);
        }
        else {
    		showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed);
		}
	}
	
	/**
	 * Viewerを設定して起動し、画面遷移する。
	 * 
	 * @param historyBook
	 */
	private void transitionToViewer(HistoryBook historyBook) {
		// Rich is the default when the preference is missing; rich selects turn style 1, otherwise
		// style 2.
		boolean mIsRich	= mSharedPreferences.getBoolean("is_rich", true);
		Viewer viewer = new Viewer(DirectLinkReceiverActivity.this);
		
		/* 閲覧モード設定 */
		mStorage = new Storage(DirectLinkReceiverActivity.this, historyBook.getId(), historyBook.getCsid());
		if (mIsRich) {
			viewer.setTurnStyle(1);
		} else {
			viewer.setTurnStyle(2);
		}
		viewer.setBookUrl(historyBook.getBookUrl());
		viewer.setBookId(historyBook.getId());
		viewer.setBookCsid(historyBook.getCsid());
		viewer.setUserID(historyBook.getUserID());
		viewer.setUserGroupID(historyBook.getUserGroupID());
		viewer.setAuthorString(historyBook.getAuthorString());
		viewer.setIsDrm(historyBook.isDrm());
		viewer.setDownloadCompleted(historyBook.getIsDownloadCompleted());
		viewer.setBookPath(mStorage.getCacheDir());
		// View mode 3 for books with a download mode, 5 for the rest.
		if (historyBook.isHavingDownloadMode()) {
			viewer.setViewMode(3);
		} else {
			viewer.setViewMode(5);
		}
		viewer.setDownloadProcessListener(DownloadHelper.class.getName());
		viewer.setIsSpread(historyBook.isSpread());
		// Receives -1 and "" when the registration result carried no data.
		viewer.setPageNo(mPageNo);
		viewer.setSearchWord(mSearchWord);

		// ステータスバーの高さを保存
		if (this.mIsContentsBook == false)
		{
			AppInfo.setStatusBarHeight(WindowUtil.getStatusBarHeight(getWindow()));
		}

		// 本棚に入っていない本の場合
		if (historyBook.isInBookShelf() == false) {
			historyBook.setIsInBookShelf(true);
			mHistoryBookModel.updateHistoryBook(historyBook);
		}
		// 履歴一覧に入っていない本の場合
		if (historyBook.isInHistoryList() == false) {
			historyBook.setIsInHistoryList(true);
			mHistoryBookModel.updateHistoryBook(historyBook);
		}
		/* Start viewer */
		try {

			viewer.start();
		} catch (Viewer_Exception e) {
			e.printStackTrace();
		}
		// Runs even when start throws, because the exception is only logged.
		finish();
	}
	
	@Override	
	public void BookReloadConfirmed() {	
		//直リンク用:確認ダイアログでOKを押した場合	
		showReadingModeSelectDialog(null);	
	}	
	
	public void showAfterOnclickOnlineDialog(final HistoryBook historyBook) {
		// When offline, no dialog is shown and the activity is not finished here.
		if (NetworkUtil.isConnected(getApplicationContext())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(AppInfo.getStringIdentifier("util_outer_alert_addbook_at_online"));
			builder.setPositiveButton(
				R.string.util_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						transitionToViewer(historyBook);
					}
				});
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
						finish();
					}
					return true;
				}
			});
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}
	/**
	 * キャッシュ内のibook.xmlのフルパスを取得する。
	 * @param bookId ブックID
	 * @return String ファイルパス
	 */
	private final String getBookFilePath(String bookId) {
		// The path comes from mStorage, so mStorage must already be built for this book, as
		// showReadingModeSelectDialog does just before calling this.
		return mStorage.getCachePath("ibook.xml");
	}
}
