/*
 * Shows a book page's links as a tappable list and runs the chosen link, or handles one link
 * passed by intent and closes without showing a list. Intent extras fill parallel arrays;
 * initLinkList turns them into Link rows for ListAdapter, and each row click goes through
 * dispatchLinkEvent. That method drops repeated clicks and asks for confirmation where needed,
 * then calls dispatchLinkEventExecute, which logs the event and branches on the link kind.
 * Depending on the kind, the link jumps to a page, opens a browser, an external app, the movie
 * player or a PDF, plays music, or shows HTML5 content. Page jumps and browser results go back to
 * the caller through setResult codes. Background music state is shared with the rest of the app
 * through the application's MediaState.
 */
package com.dalvivo.actibook.viewer.linklist;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvivo.actibook.activity.ActiBookListBaseActivity;
import com.dalvivo.actibook.activity.BrowserActivity;
import com.dalvivo.actibook.activity.viewer.ViewerState;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.bgm.entity.BgmInfo;
import com.dalvivo.actibook.bgm.util.BgmUtil;
import com.dalvivo.actibook.component.GoogleAnalyticsTrackerWrapper;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.FileList;
import com.dalvivo.actibook.entity.Link;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.maplog.MapLogManager;
import com.dalvivo.actibook.media.entity.MediaState;
import com.dalvivo.actibook.service.asynctask.PDFDownloadTask;
import com.dalvivo.actibook.service.interfaces.PDFDownloadable;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.StringUtil;
import com.dalvivo.actibook.util.crypto.MD5;
import com.dalvivo.actibook.util.xmlparser.FileListXMLParser;
import com.dalvivo.actibook.viewer.movie.LinkMoveActivity;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

/**
 * pdfDownloaded is the PDFDownloadable callback; getPdfFile also calls it directly when the PDF is
 * already cached, so it must work for both paths.
 */
public class LinkListActivity extends ActiBookListBaseActivity implements
		PDFDownloadable {

	private static final String TAG = "LinkListActivity";
	/**
	 * XMLに定義されたリンクを示します。
	 */
	private final int XML_DEFINED_LINK = -1;

	/**
	 * 本の現在のページ
	 */
	private int mPageNo;

	/**
	 * Book-wide and page music from the caller; onResume passes both to
	 * BgmUtil.playBookOrPageMusic unless link or page-link music is marked as playing in
	 * MediaState.
	 */
	private BgmInfo bookMusicInfo;
	private BgmInfo pageMusicInfo;

	/**
	 * リンク一覧
	 */
	private ArrayList<Link> arrayLinkList;

	/**
	 * リンクのタイトルを格納する配列
	 */
	private String[] mLinkTitles;

	/**
	 * リンクの種類に関する情報が格納された配列
	 */
	private int[] mLinkKinds;

	/**
	 * リンクのURLを格納する配列
	 */
	private String[] mLinkUrls;

	/**
	 * リンク先ページを格納する配列
	 */
	private int[] mLinkPages;

	/**
	 * PDFダウンロードフラグ
	 */
	private boolean mIsPDFDownloading = false;

	public ViewerState mState = new ViewerState();

	private String mBookUrl;
	private String hl;
	private int mBookCsid;
	private boolean mIsDrm;
	private Storage mStorage;
	public static boolean mPaused = false;
	/**
	 * Set to false by onKeyDown for the Back key, so onPause then leaves the music playing and
	 * MediaState untouched while the activity closes; any other key sets it back to true.
	 */
	private boolean isPauseBgmOnPause = true;
	private String mLinkMusicPath;
	private String mBookId;
	private String mAuthorString = "";

	/**
	 * ログ送信先
	 */
	private int logdestination;
	/**
	 * ＧＡＩＤ
	 */
	private String mGAId;
	/**
	 * トラッカー
	 */
	private GoogleAnalyticsTrackerWrapper mTracker = AppApplication.getInstance()
			.getFirebaseAnalytics();
	/**
	 * ページ総数
	 */
	private int mPageCount;

	/**
	 * True for one second after each dispatch, set by setLinkClickDelayTimer and cleared on the
	 * Timer thread; dispatchLinkEvent ignores every link while it is true.
	 */
	Boolean mIsDelayTime = false;

	private MapLogManager mapLogManager;

	private String mPdfFilePath;
	/**
	 * Name of the most recently requested PDF, shared between getPdfFile and pdfDownloaded: the
	 * MD5.crypt result of the URL's file name followed by ".pdf".
	 */
	public static String mPdfFileName;

	private int CurrentPageNo;
	/**
	 * True when the caller launched this activity for a single link; it skips the confirmation
	 * dialogs and decides whether returning results close the activity.
	 */
	private Boolean isPageLink;
	private AppApplication application;

	/*
	 * (非 Javadoc)
	 *
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		application = (AppApplication) getApplication();

		// タイトルの非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// レイアウトの設定
		setContentView(AppInfo.getLayoutIdentifier("link"));

		Intent i = getIntent();

		// Defaults to -1; dispatchLinkEventExecute logs to MapLogManager for 117 and to the
		// analytics tracker for 118, and logs nothing for any other value.
		logdestination = i.getIntExtra("logdestination", -1);
		mIsDrm = i.getBooleanExtra("is_drm", false);
		mBookUrl = i.getStringExtra("book_url");
		mAuthorString = i.getStringExtra("author_string");
		hl = i.getStringExtra("hl");
		mGAId = i.getStringExtra("ga_id");
		mBookId = i.getStringExtra("book_id");
		mBookCsid = i.getIntExtra("book_csid", 1);

		bookMusicInfo = i.getParcelableExtra("book_music");
		pageMusicInfo = i.getParcelableExtra("page_music");

		// The "index" extra holds the page total here; each list row shows it after the slash in
		// its page label.
		mPageCount = i.getIntExtra("index", 0);
		// The four link arrays are parallel: initLinkList reads index i from all of them, so none
		// may be shorter than titles when the list is built.
		mLinkTitles = i.getStringArrayExtra("titles");
		mLinkKinds = i.getIntArrayExtra("kinds");
		mLinkUrls = i.getStringArrayExtra("urls");
		mLinkPages = i.getIntArrayExtra("pages");
		isPageLink = i.getBooleanExtra("isPageLink", false);
		// Kept only to be passed on to openMultiFile.
		CurrentPageNo = i.getIntExtra("pre_page_no", 0);

		// Resolves cache and SD-card paths for this book; music, file and HTML5 links all look for
		// a local copy through it.
		mStorage = new Storage(i.getStringExtra("book_path"));

		// PDFs are saved per book under <external storage>/com.dalvivo.actibook/<bookId>/.
		// mkdir creates only the last directory of this path.
		mPdfFilePath = Environment
				.getExternalStorageDirectory().getPath() + "/com.dalvivo.actibook/" + mBookId + "/";
		// Defaults to -1; in portrait only links whose page equals it are listed. It is also used
		// in the analytics page-view path.
		mPageNo = i.getIntExtra("page_no", -1);

		// トラッカーの初期化
		mTracker.start(mGAId, this);

		// Page-link mode handles the single link passed in the extras and then finishes without
		// showing the list; an HTML5 link (kind 8) instead waits for the browser's result. A page
		// jump (kind 0) has already called finish, hence the isFinishing check.
		if (i.getBooleanExtra("isPageLink", false)) {

			// Built from the single-link extras; kind defaults to 1, the in-app browser. The page
			// is read from "page_no", the same extra as mPageNo.
			Link link = new Link();
			link.setTitle(i.getStringExtra("title"));
			link.setKind(i.getIntExtra("kind", 1));
			link.setUrl(i.getStringExtra("url"));
			link.setPage(i.getIntExtra("page_no", -1));

			// mIsDelayTime is still false here, so the first link is never dropped by the click
			// timer.
			dispatchLinkEvent(link);


			if (!isFinishing() && link.getKind() != 8) {
				if(link.getKind() == 3){
					// A music link closes with result code 1011; other kinds close without setting
					// a result.
					setResult(1011);
				}
				finish();
			}

		} else {
			initLinkList();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 0 is used only by the HTML5 case of dispatchLinkEventExecute, so these
		// results come from BrowserActivity.
		if (requestCode == 0) {
			if(resultCode == 1006) {

				int course = data.getIntExtra("course", 0);

				// Course -1 means the target page was past the book's last page, so the list is
				// shown again instead of closing; page-link mode has no list and closes.
				if(course == -1) {
					// 遷移先ページが書籍総ページ数を超えている場合

					// リンクリストを表示しなおす
					if (isPageLink) {
						finish();
					} else {
						initLinkList();
					}
				} else {
					// The target page is forwarded to this activity's own caller with course 0,
					// whatever course value the browser sent.
					int prePageNo = data.getIntExtra("pre_page_no", 0);
					int pageNo = data.getIntExtra("index", 0);
					course = data.getIntExtra("course", -1);
					Intent intent = new Intent();
					intent.putExtra("pre_page_no", prePageNo);
					intent.putExtra("index", pageNo);
					intent.putExtra("course", 0);
					setResult(1006, intent);
					finish();
				}
			} else if(resultCode == 1007) {

				// Video results are forwarded unchanged; -1 is used when the browser sent no page.
				int videoPageNo = data.getIntExtra("video_page_no", -1);

				Intent intent = new Intent();
				intent.putExtra("video_page_no", videoPageNo);
				setResult(1007, intent);
				finish();
			} else if (isPageLink) {
				// Any other result ends page-link mode, which has no list to return to; in list
				// mode the list stays open.
				finish();
			}

		}
	}

	public void initLinkList() {
		// The old adapter is detached first because this method runs again from onActivityResult
		// when a jump passes the last page.
		setListAdapter(null);

		arrayLinkList = new ArrayList<Link>();

		// リンク一覧をArrayListに格納
		for (int i = 0; i < mLinkTitles.length; ++i) {
			Link rowXML = new Link();
			rowXML.setTitle(mLinkTitles[i]);
			rowXML.setKind(mLinkKinds[i]);
			rowXML.setPage(mLinkPages[i]);

			if (mLinkUrls[i].matches("^www.*")) {
				rowXML.setUrl("http://" + mLinkUrls[i]);
			} else {
				rowXML.setUrl(mLinkUrls[i]);
			}


			// 縦向きの場合は現在のページのリンクのみ追加
			if (getResources().getConfiguration().orientation == 1) {
				// Orientation 1 is Configuration.ORIENTATION_PORTRAIT: only the current page's
				// links are listed there, while other orientations list every link.
				if(rowXML.getPage() == mPageNo){
					arrayLinkList.add(rowXML);
				}
			} else {
				arrayLinkList.add(rowXML);
			}
		}

		ListAdapter adapter = new ListAdapter(this.getApplicationContext(),
				arrayLinkList);

		setListAdapter(adapter);

	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {

		super.onResume();

		MediaState mediaState = application.getMediaState();
		int mediaType = mediaState.getMediaType();
		int state = mediaState.getState();

		// Type 3 is set by playLinkMusic together with state 2, and onPause sets state 3, so the
		// resume path runs only while link-type music is still marked as playing.
		if ((mediaType == 4 || mediaType == 3) && state == 2){
			BgmUtil.resume(this);
		} else {
			BgmUtil.playBookOrPageMusic(this, bookMusicInfo, pageMusicInfo);
		}


	}

	/**
	 * リンクのイベントを処理します。
	 *
	 * @param link
	 *            選択されたリンクのインスタンス
	 */
	public void dispatchLinkEvent(final Link link) {
		// Clicks within one second of the last dispatch are ignored, including the clicks that
		// only open a dialog.
		if (!mIsDelayTime) {
			setLinkClickDelayTimer();
			// External-app links (kind 2) and mail links (kind 4) ask for confirmation in list
			// mode and run at once in page-link mode; all other kinds run directly.
			if (link.getKind() == 2) {
				if (isPageLink) {
					dispatchLinkEventExecute(link);;
				} else {
					AlertDialog.Builder brower_builder = new AlertDialog.Builder(this);

					brower_builder.setMessage(AppInfo.getStringIdentifier("util_viewer_alert_link_browser"));
					brower_builder.setPositiveButton(AppInfo.getStringIdentifier("util_yes"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dispatchLinkEventExecute(link);
						}
					});

					brower_builder.setNegativeButton(AppInfo.getStringIdentifier("util_no"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					brower_builder.create();
					brower_builder.show();
				}
			} else if(link.getKind() == 4){
				if (isPageLink) {
					dispatchLinkEventExecute(link);
				} else {

					AlertDialog.Builder brower_builder = new AlertDialog.Builder(this);

					brower_builder.setMessage(AppInfo.getStringIdentifier("util_viewer_alert_link_mail"));
					brower_builder.setPositiveButton(AppInfo.getStringIdentifier("util_yes"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dispatchLinkEventExecute(link);
						}
					});

					brower_builder.setNegativeButton(AppInfo.getStringIdentifier("util_no"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					brower_builder.create();
					brower_builder.show();
				}
			} else
				dispatchLinkEventExecute(link);
		}
	}


	/*
	 * (非 Javadoc)
	 *
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();

		if(isPauseBgmOnPause){
			BgmUtil.pause(this);
			// State 3 marks the music as paused; since onResume checks for state 2, the next
			// onResume goes through playBookOrPageMusic.
			application.getMediaState().setState(3);
		}

	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Stops the tracker that onCreate started with the GA id.
		super.onDestroy();

		// トラッキングの終了
		mTracker.stop();
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		DebugUtil.i(TAG, "onKeyDown");

		// Only Back disables pausing; this runs before the activity finishes and onPause is
		// called.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isPauseBgmOnPause = false;
		} else {
			isPauseBgmOnPause = true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_POWER) {
			DebugUtil.i(TAG, "onKeyUp  \u7535\u6e90\u952e  up");
		}

		return super.onKeyUp(keyCode, event);

	}

	/**
	 * htmlリンクの多重クリックを制御するためのタイマーを設定します
	 */
	void setLinkClickDelayTimer() {
		// The flag is set before scheduling, and each call creates its own Timer whose task clears
		// it after 1000 ms.
		mIsDelayTime = true;
		Timer t = new Timer();
		LinkClickDelayTimer mTask = new LinkClickDelayTimer();
		t.schedule(mTask, 1000);

	}

	/**
	 * htmlリンクの多重クリックを制御するためのタイマータスク
	 */
	class LinkClickDelayTimer extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer's thread, not on the UI thread.
			mIsDelayTime = false;
		}

	}

	/**
	 * リンクリスト表示アダプター
	 *
	 *
	 */
	class ListAdapter extends ArrayAdapter<Link> {

		/** タイトル */
		private TextView title;
		/** コメント */
		private TextView comment;

		private TextView translationPageNo;

		private LayoutInflater inflater;

		/**
		 * コンストラクタ
		 *
		 * @param context
		 *            コンテキスト
		 * @param objects
		 *            リスト
		 */
		public ListAdapter(Context context, List<Link> objects) {
			// Resource id 0 is given because getView inflates its own row layout.
			super(context, 0, objects);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/*
		 * (非 Javadoc)
		 *
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final Link link = this.getItem(position);

			// A new row is inflated on every call and convertView is not reused, so the click
			// listener always binds to this position's link.
			convertView = inflater.inflate(
					AppInfo.getLayoutIdentifier("link_item"), null);

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dispatchLinkEvent(link);
				}
			});

			translationPageNo = (TextView) convertView.findViewById(AppInfo.getIdIdentifier("translation_link_no"));

			if (link != null) {

				title = (TextView) convertView
						.findViewById(AppInfo.getIdIdentifier("link_txt"));
				if (!link.getTitle().equals("")) {

					if (link.getTitle().matches("^URL\\(www.*")) {
						StringBuffer sb = new StringBuffer(link.getTitle());
						sb.insert(4, "http://");
						sb.delete(11, 15);

						title.setText(sb.toString());
					} else {
						title.setText(link.getTitle());
					}
				} else {
					title.setText(AppInfo.getString("viewer_textview_link_no_title"));
				}
				title.setTextColor(Color.rgb(50, 50, 50));

				comment = (TextView) convertView
						.findViewById(AppInfo.getIdIdentifier("link_comment"));
				comment.setText(link.getComment());
				comment.setTextColor(Color.GRAY);

				translationPageNo = (TextView) convertView.findViewById(AppInfo.getIdIdentifier("translation_link_no"));
				// The label is the link's target page over the page total, e.g. "5/120".
				String setTranslationPageNoText = link.getGoToLinkPageNo() + "/" + mPageCount;

				translationPageNo.setText(setTranslationPageNoText);

			}

			// Links defined in the XML (id -1) show only their title.
			if (link.getId() == XML_DEFINED_LINK) {
				comment.setVisibility(View.GONE);
				translationPageNo.setVisibility(View.GONE);
			}

			return convertView;
		}
	}


	// PDFを取得する
	private void getPdfFile(Link link) {
		// Only one download runs at a time; a tap during a download is ignored until pdfDownloaded
		// clears the flag.
		if (!mIsPDFDownloading) {
			File dir = new File(mPdfFilePath);
			if (!dir.exists()) {
				dir.mkdir();
			}
			// The cache name comes from the text between the last '/' and the first ".pdf", e.g.
			// ".../docs/guide.pdf" gives "guide", which is then hashed.
			int start = link.getUrl().lastIndexOf("/");
			int end = link.getUrl().indexOf(".pdf");
			String fileName = link.getUrl().substring(start+1, end);
			try {
				mPdfFileName = MD5.crypt(fileName) + ".pdf";
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			if (!StringUtil.isBlank(mPdfFileName)) {
				File pdf = new File(mPdfFilePath + mPdfFileName);
				// A PDF already on disk is opened at once through the same callback a finished
				// download uses.
				if (pdf.exists()) {
					pdfDownloaded(true);
				} else {
					// Set before the task starts so that taps during the download are dropped.
					mIsPDFDownloading = true;
					PDFDownloadTask pdfTask = new PDFDownloadTask(this, link.getUrl(), mPdfFilePath,
							mPdfFileName, null, false);
					// Uses a new cached thread pool, so the download does not wait behind other
					// AsyncTasks on the default serial executor.
					pdfTask.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
				}
			}
		}
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see com.dalvivo.actibook.service.interfaces.PDFDownloadable#pdfDownloaded(java.lang.Boolean)
	 */
	@Override
	public void pdfDownloaded(Boolean result) {
		// Cleared whatever the result, so a failed download can be retried.
		mIsPDFDownloading = false;
		if(result) {
			String file = mPdfFilePath + mPdfFileName;
			File pdf = new File(file);
			if (pdf.exists()) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The saved file is passed to an external PDF viewer; if none is installed,
					// the catch shows a toast instead.
					intent.setDataAndType(Uri.parse("file://"+file), "application/pdf");
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this,
							AppInfo.getString("util_viewer_toast_corresponding_apps_not_found_message"),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Chooses a MIME type from the first extension found anywhere in the lower-cased URL. The
	 * order matters: "a.docx" contains ".doc" and "b.xlsx" contains ".xls", so both match the
	 * earlier branch. A URL with none of these extensions starts nothing.
	 */
	public void openMultiFile(int CurrentPageNo,int mPageNo,String url ,boolean mIsPageLink) {
		try {
			Intent intent;

			intent = new Intent(Intent.ACTION_VIEW);
			if (url.toLowerCase().indexOf(".pdf") != -1) {
				intent.setDataAndType(Uri.parse(url), "application/pdf");
				startActivity(intent);
			} else if (url.toLowerCase().indexOf(".doc") != -1 || url.toLowerCase().indexOf(".docx") != -1) {
				intent.setDataAndType(Uri.parse(url), "application/msword");
				startActivity(intent);
			} else if (url.toLowerCase().indexOf(".xls") != -1 || url.toLowerCase().indexOf(".xlsx") != -1) {
				intent.setDataAndType(Uri.parse(url), "application/vnd.ms-excel");
				startActivity(intent);
			} else if (url.toLowerCase().indexOf(".ppt") != -1 || url.toLowerCase().indexOf(".pptx") != -1) {
				intent.setDataAndType(Uri.parse(url), "application/vnd.ms-powerpoint");
				startActivity(intent);
			} else if (url.toLowerCase().indexOf(".mp4") != -1 || url.toLowerCase().indexOf(".m4v") != -1 || url.toLowerCase().indexOf(".3gp") != -1 || url.toLowerCase().indexOf(".3g2") != -1 || url.toLowerCase().indexOf(".3gpp") != -1 || url.toLowerCase().indexOf(".m4a") != -1 || url.toLowerCase().indexOf(".mov")!= -1) {
				if (url.toLowerCase().indexOf(".mp4") == -1 && url.toLowerCase().indexOf(".mov")== -1 && url.toLowerCase().indexOf(".3gp") == -1 && url.toLowerCase().indexOf(".webm") == -1 && url.toLowerCase().indexOf(".m4v") == -1 && url.toLowerCase().indexOf(".3g2") == -1 && url.toLowerCase().indexOf(".3gpp") == -1 && url.toLowerCase().indexOf(".m4a") == -1){
					intent.setDataAndType(Uri.parse(url), "video/*");
					startActivity(intent);
				} else {
					// 動画は内部のプレイヤーで再生
					Intent returnIntent = new Intent(this, LinkMoveActivity.class);
					returnIntent.putExtra("link_video_url", url);
					startActivity(returnIntent);
				}
			}

		} catch (ActivityNotFoundException e) {
			Toast.makeText(
					this,
					AppInfo.getString("util_viewer_toast_corresponding_apps_not_found_message"),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Case-insensitive substring test over the whole path, so "report.pdf.html" also returns true;
	 * case 7 uses it to send matches to openMultiFile or the video player instead of
	 * BrowserActivity.
	 */
	public Boolean isNotBrowser(String mLinkFilePath) {
		if (mLinkFilePath.toLowerCase().indexOf(".pdf") != -1 ||
				mLinkFilePath.toLowerCase().indexOf(".doc") != -1 ||
				mLinkFilePath.toLowerCase().indexOf(".docx") != -1 ||
				mLinkFilePath.toLowerCase().indexOf(".xls") != -1 ||
				mLinkFilePath.toLowerCase().indexOf(".xlsx") != -1 ||
				mLinkFilePath.toLowerCase().indexOf(".ppt") != -1 ||
				mLinkFilePath.toLowerCase().indexOf(".pptx") != -1 ||
				mLinkFilePath.toLowerCase().indexOf(".mp4") != -1 ||
				mLinkFilePath.toLowerCase().indexOf(".m4v") != -1 ||
				mLinkFilePath.toLowerCase().indexOf(".3gp") != -1 ||
				mLinkFilePath.toLowerCase().indexOf(".3g2") != -1 ||
				mLinkFilePath.toLowerCase().indexOf(".m4a") != -1 ||
				mLinkFilePath.toLowerCase().indexOf(".mov") != -1 ||
				mLinkFilePath.toLowerCase().indexOf(".3gpp") != -1
				) {
			return true;

		} else {
			return false;
		}
	}


	public void dispatchLinkEventExecute(Link link) {
		// Logging happens before the link runs, so it is also recorded when the action then fails
		// or finds the device offline.
		if (logdestination == 117) {
			mapLogManager = new MapLogManager(this);
			mapLogManager.trackLinkEvent(mBookUrl, hl, link);
			// The viewer's own manager submits the saved event.
			mapLogManager.stop();
		} else if (logdestination == 118) {
			// goolge analytics
			// ページ遷移の連結
			mTracker.trackPageView("/android_" + mBookId + "_page" + mPageNo
					+ "_link_" + link.getUrl());

			// トラッキングの連結
			mTracker.trackLinkEvent(link.getPage(), link.getUrl()
					, link.getKind());

			// GoogleAnalyticsへの送信
			mTracker.dispatch();
		}

		String url = link.getUrl();

		try {

			switch (link.getKind()) {

				// ページリンク
				case 0:

					Intent intent;

					intent = new Intent();

					// Page links hold a 1-based page number in the URL, converted to a 0-based
					// index: "1" gives 0, "0" gives -1 and is raised to 0, and with 120 pages
					// "150" gives 149 and is lowered to 119.
					int page = Integer.valueOf(url);

					page--;

					if (page <= 0) {
						page = 0;
					}
					// The upper bound comes from the first Book in the application's list for this
					// book id; when no entry exists, no upper clamp is applied.
					Map<String, ArrayList<Book>> bookListMap = application.getBookListMap();
					if (bookListMap.containsKey(mBookId)) {
						ArrayList<Book> bookList = bookListMap.get(mBookId);
						if (bookList != null && bookList.get(0) != null) {

							int max = Integer.valueOf(bookList.get(0).getTotal());

							if (page >= max) {
								page = max -1;
							}
						}
					}

					// Media state is reset before the caller moves to the new page.
					application.getMediaState().reset();

					intent.putExtra("index", page);

					// -1 is Activity.RESULT_OK; the caller reads the 0-based page from "index".
					setResult(-1, intent);

					finish();

					break;

				// 外部リンク（アプリ内ブラウザ）
				case 1:

					// The checks run in order, so tel: and mailto: URLs never reach the file
					// tests; the ".pdf" and ".mp4" tests match anywhere in the URL and are
					// case-sensitive.
					if (url.startsWith("tel:")) {
						intent = new Intent();
						intent.setAction(Intent.ACTION_DIAL);
						intent.setData(Uri.parse(url));
						startActivity(intent);

					} else if (url.startsWith("mailto:")) {
						intent = new Intent();
						intent.setAction(Intent.ACTION_SENDTO);
						intent.setData(Uri.parse(url));
						startActivity(intent);

					} else if (url.indexOf(".pdf") != -1) {
						// PDF
						getPdfFile(link);

					} else if (url.indexOf(".mp4") != -1) {
						// 動画
						Intent returnIntent = new Intent(this, LinkMoveActivity.class);
						returnIntent.putExtra("link_video_url", url);
						startActivity(returnIntent);

					} else {
						// URL
						if (url.startsWith("www")) {
							// Only the first "www" is replaced, and the Link object itself is
							// updated, so a list row keeps the prefixed URL for later taps.
							link.setUrl(url.replaceFirst("www", "http://www"));

						}

						intent = new Intent(this, BrowserActivity.class);
						intent.putExtra("url", link.getUrl());
						startActivity(intent);
					}

					break;

				// 外部リンク（外部アプリ）
				case 2:

					// Same order of checks as case 1, but ordinary web URLs go to whatever app
					// handles ACTION_VIEW instead of BrowserActivity.
					if (url.startsWith("tel:")) {
						intent = new Intent();
						intent.setAction(Intent.ACTION_DIAL);
						intent.setData(Uri.parse(link.getUrl()));
						startActivity(intent);

					} else if (url.startsWith("mailto:")) {
						intent = new Intent();
						intent.setAction(Intent.ACTION_SENDTO);
						intent.setData(Uri.parse(link.getUrl()));

						startActivity(intent);

					} else if (url.indexOf(".pdf") != -1) {
						// PDF
						getPdfFile(link);

					} else if (url.indexOf(".mp4") != -1) {
						// 動画
						Intent returnIntent = new Intent(this, LinkMoveActivity.class);

						returnIntent.putExtra("link_video_url", url);
						startActivity(returnIntent);
					} else {
						if (url.startsWith("www")) {
							link.setUrl(url.replaceFirst("www", "http://www"));

						}

						intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(link.getUrl()));
						startActivity(intent);
					}
					break;

				// 音楽リンク
				case 3:

					// The cache path must be set before playLinkMusic, because getLinkMusic reads
					// mLinkMusicPath to decide between the local file and streaming.
					mLinkMusicPath = FileCache.replaceSystemFileName(mStorage
							.getCacheSystemPath(url));
					playLinkMusic(link);

					break;

				// メールリンク
				case 4:

					intent = new Intent();
					intent.setAction(Intent.ACTION_SENDTO);
					intent.setData(Uri.parse(url));
					startActivity(intent);
					break;

				// 電話リンク
				case 5:

					// ACTION_DIAL only fills in the dialer; the user still has to place the call.
					intent = new Intent();
					intent.setAction(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(url));
					startActivity(intent);
					break;

				// 動画・ファイルリンク
				case 7:

					// A copy on the SD card is preferred; only when it is missing is the file
					// fetched from the book's server.
					String moviePath = mStorage.getSDCardMoviePath(mBookId,
							mBookCsid, url);
					// ファイルまたはフォルダが存在する場合
					if (FileCache.multiIsExists(moviePath)) {
						url = "file://" + moviePath;

						// ブラウザで表示しないファイルは外部アプリまたは内部で開く
						if (isNotBrowser(moviePath)) {
							openMultiFile(CurrentPageNo, mPageNo ,url ,false);
						} else {

							intent = new Intent(this, BrowserActivity.class);
							intent.putExtra("url", url);

							// txtファイルの場合は表示方法が違う
							if (moviePath.toLowerCase().indexOf(".txt") != -1 || moviePath.toLowerCase().indexOf(".text") != -1) {
								intent.putExtra("is_txt_file", true);
							}
							// CLEAR_TOP reuses an existing BrowserActivity in this task and clears
							// any activities above it.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}
					} else {

						if (!NetworkUtil.isConnected(this)) {
							showOfflineMessage();
						} else {
							url = mBookUrl + "system/" + url
									+ mAuthorString;
							// ブラウザで表示しないファイルは外部アプリまたは内部で開く
							if (isNotBrowser(moviePath)) {
								// 再生するものが動画の場合
								if (url.toLowerCase().indexOf(".mp4") != -1 || url.toLowerCase().indexOf(".mov")!= -1 || url.toLowerCase().indexOf(".3gp") != -1 || url.toLowerCase().indexOf(".webm") != -1 || url.toLowerCase().indexOf(".m4v") != -1 || url.toLowerCase().indexOf(".3g2") != -1 || url.toLowerCase().indexOf(".3gpp") != -1 || url.toLowerCase().indexOf(".m4a") != -1) {
									// Video extensions are played by LinkMoveActivity; other
									// non-browser files go to ACTION_VIEW.
									Intent returnIntent = new Intent(this, LinkMoveActivity.class);
									returnIntent.putExtra("link_video_url", url);
									startActivity(returnIntent);

								} else {
									intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(url));
									startActivity(intent);
								}
							} else {
								intent = new Intent(this, BrowserActivity.class);
								intent.putExtra("url", url);

								// txtファイルの場合は表示方法が違う
								if (moviePath.toLowerCase().indexOf(".txt") != -1 || moviePath.toLowerCase().indexOf(".text") != -1) {
									intent.putExtra("is_txt_file", true);
								}
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							}
						}
					}
					break;

				// HTML5リンク
				case 8:

					// The last segment of the local path is taken as the HTML5 folder name, e.g.
					// ".../html5/quiz" gives "quiz".
					String html5Path = mStorage.getSDCardMoviePath(mBookId, mBookCsid, url);

					// パスの末尾をフォルダ名とする
					String[] separated = html5Path.split("/");

					// The local index.html is used only when the folder and every file that
					// filelist.xml lists for it exist; otherwise the content is loaded from the
					// server.
					if (isAllFileListFileDownload(mBookId, mBookCsid, separated[separated.length - 1])) {
						url = "file://" + html5Path + "/index.html";
					} else {

						if (!NetworkUtil.isConnected(this)) {
							showOfflineMessage();
							// Leaves the switch without opening the browser.
							break;
						}
						url = mBookUrl + "system/" + url
								+ "/index.html" + mAuthorString;
					}

					intent = new Intent(this, BrowserActivity.class);
					intent.putExtra("url", url);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Started for a result with request code 0, which onActivityResult handles.
					startActivityForResult(intent, 0);
					break;
			}

		} catch (ActivityNotFoundException e) {
			// Covers every startActivity call above when no app can handle the intent.
			e.printStackTrace();
			Toast.makeText(
					this,
					AppInfo.getString("util_viewer_toast_corresponding_apps_not_found_message"),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * リンクに設定されている音楽ファイルを再生します。
	 *
	 * @param link
	 */
	private void playLinkMusic(Link link) {
		// getLinkMusic returns null when the file is not cached and the device is offline; it has
		// already shown the message, so nothing plays.
		BgmInfo info = getLinkMusic(link);

		if (info != null) {
			MediaState mediaState = application.getMediaState();

			// These values mark link music as playing (type 3, state 2), so onResume later resumes
			// this track instead of restarting book or page music.
			mediaState.setBookId(mBookId);
			mediaState.setCurrentPosition(0);
			mediaState.setPageNo(link.getPage());
			mediaState.setPath(mLinkMusicPath);
			mediaState.setUrl(info.getUrl());
			mediaState.setState(2);
			mediaState.setMediaType(3);
			mediaState.setMovieClicked(false);

			BgmUtil.playPageLinkOrLinkMusic(this, info);
		}
	}

	/**
	 * リンクに設定されている音楽をプレイヤーに組み込みます。
	 *
	 * @param link
	 */
	private BgmInfo getLinkMusic(Link link) {
		BgmInfo info = new BgmInfo();

		info.setBookId(mBookId);
		info.setCurrentPosition(0);
		info.setPageNo(link.getPage());

		// A cached file is played from its path; otherwise the track is streamed from a URL built
		// like the remote file links.
		if (FileCache.isExists(mLinkMusicPath)) {
			// ファイルが存在する場合
			info.setPath(mLinkMusicPath);
		} else {
			// ファイルが無い場合
			if (!NetworkUtil.isConnected(this)) {
				showOfflineMessage();
				return null;
			} else {
				info.setUrl(mBookUrl + "system/" + link.getUrl()
						+ mAuthorString);
			}
		}

		// Type 3 matches the media type that playLinkMusic writes into MediaState.
		info.setType(3);

		return info;
	}

	/*********** HTML5 *************/

	/**
	 * filelist.xmlファイルのキャッシュパスを得る
	 *
	 * @return mStorage.getCachePath("filelist.xml")
	 */
	private final String getFileListLinkFilePath() {

		// Location of the cached filelist.xml that isAllFileListFileDownload parses.
		return mStorage.getCachePath("filelist.xml");
	}

	/**
	 * フォルダ内のすべてのfilelistファイルが存在するか
	 *
	 * @return ファイルが存在するか
	 */
	private Boolean isAllFileListFileDownload(String bookId, int bookCsid, String foldername) {


		String path = mStorage.getSDCardMoviePath(bookId, bookCsid,
				foldername);

		String fileListUri = mBookUrl + "filelist.xml"
				+ mAuthorString;

		// The device key and mIsDrm are passed to the parser together with the cached file.
		String mKey = AppApplication.deviceKey;

		// XMLのパースを実施
		FileListXMLParser fileListParser = new FileListXMLParser(fileListUri);





		ArrayList<FileList> arrayFileList = fileListParser.parse(
				getFileListLinkFilePath(), mKey, mIsDrm);

		// ファイルが存在するか確認
		if (!FileCache.isFileListExists(path)) {

			// 存在しない場合
			return false;
		}

		// filelist.xmlに記載されている全ファイルの存在チェック（.js .css等）
		String mFoldername = "";
		// Only entries whose folder name equals this folder and whose file name is not empty are
		// checked; the first missing file returns false. When the folder exists but no entry
		// matches, the result is true.
		for (int i = 0; i < arrayFileList.size(); i++) {
			mFoldername = arrayFileList.get(i).getFoldername();
			if (null != mFoldername && !"".equals(mFoldername)) {
				if (foldername.equals(mFoldername)) {
					if (arrayFileList.get(i).getFile() != null
							&& !"".equals(arrayFileList.get(i).getFile())) {
						String htmlPath = path + "/"
								+ arrayFileList.get(i).getFile();
						if (!FileCache.isFileListExists(htmlPath)) {
							// 存在しない場合
							return false;
						}
					}
				}
			}
		}

		return true;
	}

	/**
	 * オフライン状態のメッセージを表示します。
	 */
	private void showOfflineMessage() {
		// A dialog with a single OK button that only dismisses it; the link is not retried.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(AppInfo.getStringIdentifier("offline_msg"));
		builder.setPositiveButton(AppInfo.getStringIdentifier("util_ok"),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
