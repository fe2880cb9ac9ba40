/*
 * Binds a shared static list of books to shelf rows: each row shows the title, an ID line, status
 * icons and a cover that comes from an encrypted-aware JPEG cache or is fetched by a background
 * task that calls coverBitmapDownloaded back. The static add, insert and remove methods let the
 * list activity's drag logic splice a moving book or a blank placeholder into that same list and
 * redraw. A long press finds the matching bookshelf record and asks before deleting it, and the
 * details button opens an info dialog whose cover tap opens the book. mStorage holds the Storage
 * most recently built by getView or the info dialog, and the path helpers and the delete step read
 * it.
 */
package com.dalvivo.myapp.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvivo.actibook.component.DisplayInfo;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.BookmarkModel;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.model.PageModel;
import com.dalvivo.actibook.util.BookUtil;
import com.dalvivo.actibook.util.DeviceUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.myapp.R;
import com.dalvivo.myapp.activity.BookListActivity;
import com.dalvivo.myapp.entity.BookBean;
import com.dalvivo.myapp.service.asynctask.ListCoverBitmapDownloadTask;

import java.util.ArrayList;
import java.util.List;

public class BookListAdapter extends BaseAdapter implements OnItemLongClickListener {

	private static final int BOOK_IMAGE_MARGIN = 1;
	private static final int TXT_DOWNLOAD_STATE_HEIGHT = 25;

	/**
	 * Static, so every adapter instance and the static drag helpers work on one list; getCount and
	 * getView assume setList has been called with a non-null list.
	 */
	static List<BookBean> mItems = null;
	public static View mEmptyView = null;
	/**
	 * One shared placeholder instance, so removeEmptyEntry can find it again with
	 * List.remove(Object).
	 */
	private static BookBean mEmptyEntry = new BookBean();
	private Activity mContext = null;
	private final int WC = LayoutParams.WRAP_CONTENT;
	final int SHADOW_RADIUS = 8;
	final int SHADOW_MARGIN = 20;
	/**
	 * Set by showAlertBookMessage and read later by its cover touch listener, so they keep the
	 * last dialog's result.
	 */
	private Boolean isSDCard = false;
	private Boolean isBody = false;
	private float mDensityRate;
	private int mBookGroupId;

	private Storage mStorage;
	String mKey;
	private HistoryBookModel mHistoryBookModel;
	private DisplayInfo mDisplayInfo;
	private BookmarkModel mBookmarkModel;
	private BookListActivity mbookList;

	private SharedPreferences mSharedPreferences;

	/**
	 * 构造器
	 * 
	 * @param context
	 *            调用Context
	 */
	public BookListAdapter(Activity context, HistoryBookModel historyBookModel, BookmarkModel bookmarkModel, int bookGroupId) {
		super();
		mKey = DeviceUtil.getDeviceId(context);
		mContext = context;
		mHistoryBookModel = historyBookModel;
		mBookmarkModel = bookmarkModel;
		mDisplayInfo = new DisplayInfo(mContext, 0);
		// Scales layout constants relative to a 1.5 density; a scaled density of 3.0 gives 2.0.
		mDensityRate = mDisplayInfo.getScaledDensity() / 1.5f;
		mBookGroupId = bookGroupId;
		mbookList = (BookListActivity) mContext;
	}

	// 获取原有图书的列表
	public List<BookBean> getItems() {
		return mItems;
	}

	// 设置图书列表
	public void setList(List<BookBean> item) {
		mItems = item;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	// 返回一个图书信息
	@Override
	public Object getItem(int position) {
		Object o = null;
		// An index outside the list yields null rather than an exception; onItemLongClick relies
		// on that null.
		try {
			o = mItems.get(position);
		} catch (Exception ex) {
		}
		return o;
	}

	// 返回项目ID
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call, so the cover checks below always start from an
		// empty ImageView.
		BookBean item = mItems.get(position);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 得到listitem布局
		View view = inflater.inflate(R.layout.listitem, parent, false);
		// 图书名称
		TextView txt = (TextView) view.findViewById(R.id.book_title);
		txt.setText(item.getName());
		txt.setTextColor(Color.BLACK);
		// 图书ID
		TextView id = (TextView) view.findViewById(R.id.book_id);
		id.setTextColor(Color.GRAY);
		// IDs starting with this fixed prefix are hidden, leaving only the label.
		if (item.getId() != null && !item.getId().startsWith("startiasoft.com000")) {
			id.setText("ID: " + item.getId());
		} else {
			id.setText("ID:");
		}
		ImageView bookCoverImage = (ImageView) view.findViewById(R.id.bookcover_image);
		// Tags the cover view with its item so coverBitmapDownloaded, which runs after an
		// asynchronous download, stores the bitmap on the book this row was built for.
		bookCoverImage.setTag(R.id.bookcover_image, item);
		ProgressBar progress = (ProgressBar) view.findViewById(R.id.ProgressBar);
		ImageView bookDetails = (ImageView) view.findViewById(R.id.bookdetails);
		// 给i按钮添加监听器
		
		bookDetails.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The item is read again when the button is clicked, so it reflects any reordering
				// of mItems since the row was bound.
				BookBean mbookmessageBean = mItems.get(position);
				HistoryBook mbookmessage = new HistoryBook();
				mbookmessage.setSortNo(position);
				mbookmessage.setBookUrl(mbookmessageBean.getBookUrl());
				mbookmessage.setTitle(mbookmessageBean.getTitle());
				mbookmessage.setId(mbookmessageBean.getId());
				mbookmessage.setCsid(mbookmessageBean.getBookCsid());
				mbookmessage.setIsDrm(mbookmessageBean.isDrm());
				mbookmessage.setReaded(
						mHistoryBookModel.getHistoryBookByBookId(mItems.get(position).getId(), mItems.get(position).getBookCsid()).isReaded());
				
				showAlertBookMessage(mbookmessage);

			}
		});
		// Replaces null so the cover URI below does not get the text "null" appended.
		if(item.getAuthorString()==null){
			
			item.setAuthorString("");
			
		}
		// 封面图URL
		String uri = item.getBookUrl() + "cover.jpg" + item.getAuthorString();
		mStorage = new Storage(mContext, item.getId(), item.getBookCsid());
		String cacheFilePath = mStorage.getCachePath("cover.jpg");
		// The cache is read with the device ID as key and the DRM flag, matching how the download
		// task is given the same key and path to write it.
		Bitmap bit = JPEGFileCache.getImage(cacheFilePath, mKey, item.isDrm());
		// 1. 作成一个加载图片时的优化Options。
		options = new BitmapFactory.Options();
		// 2. 设置BitmapFactory的内部变量preferredConfig为你所期望的色彩模式。
		options.inPreferredConfig = Config.RGB_565;
		// 3. 使用inPurgeable = true。
		options.inPurgeable = true;
		// 如果封面图为空
		if (bit == null) {
			// On a cache miss the task downloads from uri and is expected to call
			// coverBitmapDownloaded with the result.
			ListCoverBitmapDownloadTask task = new ListCoverBitmapDownloadTask(this, bookCoverImage, progress, position,
					options,cacheFilePath,mKey,item.isDrm());
			task.setUri(uri);
			task.execute();
		} else {
			if (bookCoverImage.getDrawable() == null) {
				// A copy is passed so the cached bitmap itself is not drawn on.
				coverBitmapDownloaded(bookCoverImage, progress, position, bit.copy(Config.ARGB_8888, true));
			}
		}

		// The drag placeholder is laid out like a book but shows no cover or title.
		if (item.getTitle().equals("Empty entry")) {// 如果标题是Empty entry，就设置INVISIBLE
			bookCoverImage.setVisibility(View.INVISIBLE);
			txt.setVisibility(View.INVISIBLE);
		}

		// The "new" badge shows whenever the stored history record is not marked read.
		if (!mHistoryBookModel.getHistoryBookByBookId(mItems.get(position).getId(), mItems.get(position).getBookCsid()).isReaded()) {
			ImageView newIcon = (ImageView) view.findViewById(R.id.newicon);
			newIcon.setVisibility(View.VISIBLE);
		}
		// 未下载本书
		if (!mHistoryBookModel.getHistoryBookByBookId(mItems.get(position).getId(), mItems.get(position).getBookCsid()).isHavingDownloadMode()) {
			ImageView noCacheIcon = (ImageView) view.findViewById(R.id.nocacheicon);
			noCacheIcon.setVisibility(View.VISIBLE);
		}
		return view;
	}

	/**
	 * 向列表中插入正在移动的书
	 * 
	 * @param pos
	 *            插入位置
	 */
	public static void addEntry(int pos) {
		// 如果当前列表总数小于操作位置
		if (mItems.size() < (pos - BookListActivity.mListView.getHeaderViewsCount())) {
			// Clamps past-the-end positions to an append. With one header and three items, pos 10
			// gives 10-1 = 9 > 3, so pos becomes 4 and the book is inserted at index 3.
			pos = mItems.size() + BookListActivity.mListView.getHeaderViewsCount();
			// 如果当前操作点小于HeadView的数量
		} else if ((pos - BookListActivity.mListView.getHeaderViewsCount()) < 0) {
			// A position inside the header area, such as 0 with one header, is moved to index 0 of
			// the list.
			pos = BookListActivity.mListView.getHeaderViewsCount();
		}

		// Inserts the book currently being dragged, held by the list view.
		mItems.add(pos - BookListActivity.mListView.getHeaderViewsCount(), BookListActivity.mListView.mMoveEntry);
		// 重绘视图
		BookListActivity.mListView.invalidateViews();
	}

	/**
	 * 向列表中插入空项
	 * 
	 * @param pos
	 *            插入位置
	 */
	public static void addEmptyEntry(int pos) {
		// 如果当前列表总数小于操作位置
		if (mItems.size() < pos - BookListActivity.mListView.getHeaderViewsCount()) {
			pos = mItems.size() + BookListActivity.mListView.getHeaderViewsCount();
		} else if (pos - BookListActivity.mListView.getHeaderViewsCount() < 0) {
			pos = BookListActivity.mListView.getHeaderViewsCount();
		}
		// Uses the same clamping as addEntry, so the placeholder always lands at a valid index.
		mItems.add(pos - BookListActivity.mListView.getHeaderViewsCount(), mEmptyEntry);
		// 重绘视图
		BookListActivity.mListView.invalidateViews();
	}

	/**
	 * 删除空项
	 */
	public static void removeEmptyEntry() {
		// Removes only the first element equal to the placeholder and does not redraw the list.
		mItems.remove(mEmptyEntry);
	}

	/**
	 * 封面图下载完成时调用
	 * 
	 * @param bookImage
	 *            封面图ImageView
	 * @param progressBar
	 *            进度条
	 * @param histryBookIdx
	 *            表示列表的序号
	 * @param bit
	 *            封面图
	 */

	public void coverBitmapDownloaded(ImageView bookImage, ProgressBar progressBar, int histryBookIdx, Bitmap bit) {
		// A null result, such as a failed download, falls back to the bundled no-image cover and
		// hides the spinner.
		if (bit == null) {
			bit = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.cover_no_image).copy(Config.ARGB_8888,
					true);
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		}
		// Canvas needs a mutable bitmap, so the image is copied into a mutable ARGB_8888 one
		// before the border is drawn.
		bit = bit.copy(Config.ARGB_8888, true);
		Canvas canvas = new Canvas(bit);
		Paint paint = new Paint();
		// The rectangle covers the whole bitmap; with a 2-pixel stroke centred on its edges, about
		// one pixel of border falls inside the image.
		Rect rect = new Rect(0, 0, bit.getWidth(), bit.getHeight());
		// 绘制封面的灰色边框
		paint.setColor(Color.GRAY);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(2.0f);
		canvas.drawRect(rect, paint);
		bookImage.setImageBitmap(bit);
		bookImage.setBackgroundDrawable(null);
		bookImage.setVisibility(View.VISIBLE);
		// Stored on the item that the image view was built for.
		Object rowItem = bookImage.getTag(R.id.bookcover_image);
		if (rowItem instanceof BookBean) {
			((BookBean) rowItem).setBitmap(bit);
		}
	}


	/**
	 * 创建图片布局内部排列的参数
	 * 
	 * @return
	 */
	private ViewGroup.LayoutParams createBookImageParamWC() {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// With a rate of 2.0 the top margin is (int)(1*2.0)+5 = 7 and the bottom is (int)(25*2.0)
		// = 50, leaving room under the cover for the download state text.
		lp.setMargins(0, (int) (BOOK_IMAGE_MARGIN * mDensityRate) + 5, 0, (int) (TXT_DOWNLOAD_STATE_HEIGHT * mDensityRate));
		return lp;
	}

	/**
	 * 删除图书时调用
	 * 
	 * @param deleteBook
	 *            要删除的图书
	 */
	public void showAlertForDelete(final HistoryBook deleteBook) {

		// Built on the activity so the dialog attaches to its window.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		alertDialogBuilder.setTitle(String.format(AppInfo.getString("util_outer_alert_deletebook_in_booklist_dialogtitle"), deleteBook.getName()));
		// 	确定要删除吗？
		alertDialogBuilder.setMessage(R.string.util_outer_alert_confirm_delete);
		alertDialogBuilder.setPositiveButton(com.dalvivo.myapp.R.string.util_yes, new DialogInterface.OnClickListener() { 
			// 如果点击“是” 执行删除操作对
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				final String bookId = deleteBook.getId();
				int bookCsid = deleteBook.getCsid();
				// Shelf membership for this group, bookmarks and saved pages are removed before
				// the cached files.
				mHistoryBookModel.deleteHistoryBookFromBookShelf(deleteBook, mBookGroupId);
				mBookmarkModel.deleteBookmarks(deleteBook.getId(), deleteBook.getCsid());
				PageModel.deletePagesByBookId(mContext, bookId);
				//删除传到bookshelf里面的还是历史里面的
				if(deleteBook.isInHistoryList()){
					BookUtil.deleteCasheFileOfBookFromBookShelf(deleteBook.getId(), deleteBook.getCsid());
					
					deleteBook.setReaded(false);
					deleteBook.setIsInBookShelf(false);
					deleteBook.setDownloadedFileCount("0");
					deleteBook.setDownloadCompleted(false);
					mHistoryBookModel.updateHistoryBook(deleteBook);
				}else{
					BookUtil.deleteCacheFileOfBook(mContext, mStorage, bookId, bookCsid);
				}

				// Only the first row matching both ID and csid is removed.
				for (int i = 0; i < mItems.size(); i++) {
					if (bookId.equals(mItems.get(i).getId()) && bookCsid==mItems.get(i).getBookCsid()) {
						mItems.remove(i);
						break;
					}
				}
				// Both calls are needed: notifyDataSetChanged updates the count and
				// invalidateViews forces the visible rows to rebind.
				BookListAdapter.this.notifyDataSetChanged();
				BookListActivity.mListView.invalidateViews();
			}

		});
		// 如果点击“否”
		alertDialogBuilder.setNegativeButton(com.dalvivo.myapp.R.string.util_no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 这里什么都不做
			}
		});
		// Back dismisses the dialog but a touch outside does not.
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();

	}
	
	/**
	 * 弹出对话框
	 * 
	 * @param hBook
	 *            要显示信息的图书
	 */
	private void showAlertBookMessage(final HistoryBook hBook) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		//通过映射对象得到布局文件的容器
		LayoutInflater factory = LayoutInflater.from(mContext);
		//根据布局文件容器得到view的状态
		View bookmessageView = factory.inflate(R.layout.bookinfo, null);
		//获取组件
		TextView bookname = (TextView) bookmessageView.findViewById(R.id.bookname);
		TextView bookid = (TextView) bookmessageView.findViewById(R.id.bookid);
		TextView booksave = (TextView) bookmessageView.findViewById(R.id.booksave);
		ImageView imageView1 = (ImageView) bookmessageView.findViewById(R.id.imageView1);
		// Replaces the shared mStorage, so getBookFilePath and getBookFilePathRetry below resolve
		// paths for this book.
		mStorage = new Storage(mContext, hBook.getId(), hBook.getCsid());
		String cacheFilePath1 = mStorage.getCachePath("cover.jpg");
		String cacheFilePath2 = mStorage.getCachePath("cover2.jpg");
		ImageView imageView2 = (ImageView) bookmessageView.findViewById(R.id.imageView2);
		bookname.setText(hBook.getTitle());
		if (hBook.getId() != null && !hBook.getId().startsWith("startiasoft.com000")) {
			bookid.setText("ID: " + hBook.getId());
		} else {
			bookid.setText("ID:");
		}
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		Boolean isSetSDCard = mSharedPreferences.getBoolean("is_sd_card", false);
		// The saved preference decides which location is checked first. For example, with it false
		// and ibook.xml at the primary path, isBody becomes true, isSDCard false, and the label
		// uses the "reality" string; if the primary file is absent the retry path is checked and
		// its result becomes isSDCard.
		if (isSetSDCard) {
			isSDCard = FileCache.isExists(getBookFilePath(hBook.getId()));
			if (!isSDCard) {
				isBody = FileCache.isExists(getBookFilePathRetry(hBook.getId(), hBook.getCsid()));
			} else {
				isBody = false;
			}
		} else {
			isBody = FileCache.isExists(getBookFilePath(hBook.getId()));
			if (!isBody) {
				isSDCard = FileCache.isExists(getBookFilePathRetry(hBook.getId(), hBook.getCsid()));
			} else {
				isSDCard = false;
			}
		}
		String str;
		if (isBody) {
			str = AppInfo.getString("outer_alert_reality");
		} else {
			// "SD" is shown whenever isBody is false, including when neither file exists.
			str = "SD";
		}
		booksave.setText(AppInfo.getString("outer_alert_save_in") + str + "");

		// The second cover image is preferred, then the list cover, then the bundled placeholder.
		Bitmap bit = JPEGFileCache.getImage(cacheFilePath2, mKey, hBook.isDrm());
		if (bit == null) {
			bit = JPEGFileCache.getImage(cacheFilePath1, mKey, hBook.isDrm());
		}
		if (bit == null) {
			bit = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.cover_no_image).copy(Config.ARGB_8888,
					true);
		}
		imageView1.setImageBitmap(bit);
		// 显示Builder内容
		alertDialogBuilder.setView(bookmessageView);
		alertDialogBuilder.setCancelable(true);
		//create() 创建一个AlertDialog对象，并不显示在屏幕上
		final AlertDialog alertDialog = alertDialogBuilder.create();
		
		// window背景透明
		alertDialog.getWindow().setBackgroundDrawableResource(R.color.translucent_0);
		// 显示对话框
		alertDialog.show();
		imageView1.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Saves where the book was found so the next lookup checks that location first; if
				// neither flag is set the preference is left unchanged.
				if (isBody) {
					mSharedPreferences.edit().putBoolean("is_sd_card", false).commit();
				}
				if (isSDCard) {
					mSharedPreferences.edit().putBoolean("is_sd_card", true).commit();
				} 
				// The history record is fetched again so the activity opens the book from its
				// stored state.
				mbookList.onBookImageClicked(mHistoryBookModel.getHistoryBookByBookId(hBook.getId(), hBook.getCsid()));
				alertDialog.cancel();
				// Returning false leaves the touch event unconsumed after the dialog is cancelled.
				return false;
			}
		});
		imageView2.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The second image only closes the dialog.
				alertDialog.cancel();
				return false;
			}
		});
		alertDialog.setCanceledOnTouchOutside(true);
	}

	/**
	 * Rebuilt for each row in getView and passed to the download task for decoding.
	 */
	private BitmapFactory.Options options;

	/**
	 * The bookId argument is not used; the path comes from the Storage in mStorage.
	 */
	private final String getBookFilePath(String bookId) {
		return mStorage.getCachePath("ibook.xml");
	}

	private final String getBookFilePathRetry(String bookId, int bookCsid) {
		return mStorage.getCachePathRetry(bookId, bookCsid, "ibook.xml");
	}

	// 长按点击
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

		// getItem gives null for an index outside mItems, which ends in returning false.
		BookBean bookBean = (BookBean) getItem(arg2);
		if (bookBean != null) {
			// Only books on the shelf of this adapter's group are considered, matched by both ID
			// and csid.
			ArrayList<HistoryBook> historyBooks = mHistoryBookModel.getHistoryBooksInBookShelf(mBookGroupId);
			for (HistoryBook historyBook : historyBooks) {
				if(historyBook.getId().equals(bookBean.getId()) && historyBook.getCsid()==bookBean.getBookCsid()){
					showAlertForDelete(historyBook);
					break;
				}

			}
			
		
			// The long press is consumed whenever an item exists, even if no shelf record matched
			// and no dialog opened.
			return true;
		}
		return false;
	}
}
