/*
 * Shows the reading-history list: each row built from a BookBean gets its title, ID, formatted
 * history date and a cover image. The cover is read from the book's cache file when present;
 * otherwise a background task fetches it, and either way the bitmap ends up in
 * coverBitmapDownloaded, which frames it and stores it on the row's bean. A long press finds the
 * matching HistoryBook in the model by id and csid and opens a confirmation dialog. Confirming
 * removes the book from the model and from the shared item list, then refreshes the list.
 */
package com.dalvivo.myapp.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvivo.actibook.component.DisplayInfo;
import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.BookmarkModel;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.util.BookUtil;
import com.dalvivo.actibook.util.DeviceUtil;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.myapp.R;
import com.dalvivo.myapp.activity.HistoryBookListActivity;
import com.dalvivo.myapp.entity.BookBean;
import com.dalvivo.myapp.service.asynctask.HistoryBookListCoverBitmapDownloadTask;

import java.util.ArrayList;
import java.util.List;

public class HistoryBookListAdapter extends BaseAdapter implements android.widget.AdapterView.OnItemLongClickListener {

	private static final int	BOOK_IMAGE_MARGIN = 1;
	private static final int	TXT_DOWNLOAD_STATE_HEIGHT = 25;

	// member variable
	private Activity				mContext = null;
	private DisplayInfo				mDisplayInfo;
	private float					mDensityRate;
	private final int				WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	private HistoryBookModel mHistoryBookModel;
	private BitmapFactory.Options	mOptions;
	String mKey;
	private Storage mStorage;

	static List<BookBean> 		mItems = null;

	// コンストラクタ
	public HistoryBookListAdapter(Activity context, HistoryBookModel historyBookModel, BookmarkModel bookmarkModel) {
		// The device id is the key passed to JPEGFileCache and the download task for reading and
		// writing cached covers, together with each book's DRM flag.
		mKey = DeviceUtil.getDeviceId(context);
		mContext = context;

		mDisplayInfo = new DisplayInfo(context, 0.0f);
		// Scales against 1.5, so a screen with scaled density 1.5 gives a rate of 1.0 and denser
		// screens give more.
		mDensityRate = mDisplayInfo.getScaledDensity() / 1.5f;
		
		mHistoryBookModel = historyBookModel;;
	}

	//////////////////////////////////      getter/setter    //////////////////////////////////

	//bookitemの取得
	public List<BookBean> getItems() {
		return mItems;
	}
	
	//bookitemの設定
	public void setList(List<BookBean> bookLists){
		mItems = bookLists;
	}

	/////////////////////////////////      オーバーライドメソッド       /////////////////////////

	//bookitemの数を返却
	@Override
	public int getCount() {
		return mItems.size();
	}

	//指定したbookITEMを返却する
	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	//ITEMIDの返却
	@Override
	public long getItemId(int position) {
		return 0;
	}

	//１行ずつの設定
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		BookBean bookBean = mItems.get(position);

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and convertView is not reused, so no state carries
		// over from an earlier row.
		convertView = inflater.inflate(R.layout.history_book_listitem, parent, false);

		TextView txt = (TextView)convertView.findViewById(R.id.history_book_title);
		TextView id = (TextView)convertView.findViewById(R.id.history_book_id);
		TextView historyDateText = (TextView)convertView.findViewById(R.id.history_date);

		txt.setText(bookBean.getName());
		txt.setTextColor(Color.BLACK);

		// Null ids and ids with the direct-book prefix show a bare "ID:" label.
		if(bookBean.getId() != null && ! bookBean.getId().startsWith(AppConstants.URL_DIRECT_BOOK_ID_PREFIX)){
			id.setText("ID: " + bookBean.getId());
		}  else {
			id.setText("ID:");
		}
		id.setTextColor(Color.GRAY);
		
		// The date must hold at least 12 characters, read as year(4) month(2) day(2) hour(2)
		// minute(2) and shown as "yyyy/MM/dd HH:mm"; a shorter string makes substring throw.
		if(bookBean.getHistoryDate() != null) {
			historyDateText.setText(
					bookBean.getHistoryDate().substring(0,4)+"/"+
					bookBean.getHistoryDate().substring(4,6)+"/"+
					bookBean.getHistoryDate().substring(6,8)+" "+
					bookBean.getHistoryDate().substring(8,10)+":"+
					bookBean.getHistoryDate().substring(10,12));
		}
		historyDateText.setTextColor(Color.BLACK);

		ImageView history_bookcover_image = (ImageView)convertView.findViewById(R.id.history_bookcover_image);
		// Keying the tag by the image view's id lets coverBitmapDownloaded find the bean for this
		// row from the view alone.
		history_bookcover_image.setTag(R.id.history_bookcover_image, bookBean);
		ProgressBar progress = (ProgressBar)
				convertView.findViewById(R.id.history_book_progressbar);

		String uri;

		// Without this, concatenation would append the text "null" to the cover URI.
		if (bookBean.getAuthorString() == null) {
			bookBean.setAuthorString("");
		}

		uri = bookBean.getBookUrl()
				+ "cover.jpg"
				+ bookBean.getAuthorString();

		mStorage = new Storage(mContext, bookBean.getId(), bookBean.getBookCsid());
		// The cover is cached per book under the Storage for this id and csid.
		String cacheFilePath = mStorage.getCachePath("cover.jpg");
		//启动后初回查看读取本地图片
		Bitmap bit = JPEGFileCache.getImage(cacheFilePath, mKey, bookBean.isDrm());

		// Built before the task below is started, so each task gets these options.
		mOptions = new BitmapFactory.Options();
		mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		mOptions.inPurgeable = true;

		// On a cache miss, the view, progress bar, position, decode options, cache path, key and
		// DRM flag go to a background task that loads the cover from uri.
		if(bit == null){
			HistoryBookListCoverBitmapDownloadTask task = new HistoryBookListCoverBitmapDownloadTask(
					this,
					history_bookcover_image,
					progress,
					position,
					mOptions,
					cacheFilePath,
					mKey,
					bookBean.isDrm());

			task.setUri(uri);
			task.execute();
		}
		else{
			if (history_bookcover_image.getDrawable() == null) {
				// A cache hit is applied at once on this thread, with a mutable ARGB_8888 copy of
				// the decoded image.
				coverBitmapDownloaded(history_bookcover_image, progress, position, bit.copy(Bitmap.Config.ARGB_8888, true));
			}
		}
		// INVISIBLE rather than GONE, so the row keeps its size while hiding the cover and title.
		if(bookBean.getTitle().equals("Empty entry")){//"Empty entry"的書籍不顯示
			history_bookcover_image.setVisibility(View.INVISIBLE);
			txt.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
	
	/**
	 * A null bitmap only hides the progress bar; otherwise the bitmap is shown and stored on the
	 * item that the image view was built for.
	 */
	public void coverBitmapDownloaded(ImageView bookImage, ProgressBar progressBar, int histryBookIdx, 
			Bitmap bit) {
		if (bit != null) {
			progressBar.setVisibility(View.GONE);
			// Canvas needs a mutable bitmap, so the copy is made before the frame is drawn.
			bit = bit.copy(Bitmap.Config.ARGB_8888, true);
			Canvas canvas = new Canvas(bit);

			Rect dstRect = new Rect(0, 0, bit.getWidth(), bit.getHeight());

			// 紙面の枠線を描画
			Paint paint = new Paint();
			paint.setStrokeWidth(2.0f);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.GRAY);
			// The 2px stroke is centred on the bitmap's edges, so about half of it falls inside
			// the image.
			canvas.drawRect(dstRect, paint);

			bookImage.setImageBitmap(bit);
			bookImage.setBackgroundDrawable(null);

			bookImage.setVisibility(View.VISIBLE);
			Object rowBean = bookImage.getTag(R.id.history_bookcover_image);
			if (rowBean instanceof BookBean) {
				((BookBean) rowBean).setBitmap(bit);
			}
		}

		else {
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	//表紙画像のレイアウトパラメータを作成
	private ViewGroup.LayoutParams createBookImageParamWC() {
		RelativeLayout.LayoutParams lp =
				new RelativeLayout.LayoutParams(WC, WC);
		// Example: scaled density 3.0 gives a rate of 2.0, a top margin of (int)(2.0*1)+5 = 7 and
		// a bottom margin of (int)(2.0*25) = 50.
		lp.setMargins(0, (int)(mDensityRate * BOOK_IMAGE_MARGIN) + 5, 0, (int)(mDensityRate * TXT_DOWNLOAD_STATE_HEIGHT));

		return lp;
	}

	//ダイアログにて削除を表示
	public void showAlertForDelete(final HistoryBook deleteBook) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

		String dialogTitle = AppInfo.getString("util_outer_alert_deletebook_in_booklist_dialogtitle");
		// The dialog title is a format string from AppInfo, with the book name filled in.
		alertDialogBuilder.setTitle(String.format(dialogTitle, deleteBook.getName()));

		alertDialogBuilder.setMessage(R.string.util_outer_alert_confirm_delete);
		alertDialogBuilder.setPositiveButton(R.string.util_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				String bookId = deleteBook.getId();
				int bookCsid = deleteBook.getCsid();

				// The model entry is removed first; the loop below then drops only the first list
				// item whose id and csid both match.
				mHistoryBookModel.deleteHistoryBookFromHistoryBookList(deleteBook);

				for (int i = 0; i < mItems.size(); i++) {
					if (bookId.equals(mItems.get(i).getId()) && bookCsid == mItems.get(i).getBookCsid()) {
						mItems.remove(i);
						break;
					}
				}
				HistoryBookListAdapter.this.notifyDataSetChanged();

				// 本棚に無い場合、各ファイルを消す
				if (deleteBook.isInBookShelf() == false) {
					BookUtil.deleteCacheFileOfBook(mContext, mStorage, bookId, bookCsid);
				}

				// After notifyDataSetChanged, the activity's static list view also has its views
				// invalidated so visible rows redraw.
				HistoryBookListActivity.mListView.invalidateViews();
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.util_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		// The back key can still cancel the dialog, but a touch outside it cannot.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		BookBean bookBean = (BookBean)getItem(position);
		if (bookBean != null) {
			// The HistoryBook is looked up in the model because the dialog and the delete need
			// that type, not the BookBean shown in the row.
			ArrayList<HistoryBook> historyBooks = mHistoryBookModel.getHistoryBooksInHistoryBookListDescendingHistoryDate();

			for (HistoryBook historyBook : historyBooks) {
				if (historyBook.getId().equals(bookBean.getId()) && historyBook.getCsid() == bookBean.getBookCsid()) {
					showAlertForDelete(historyBook);
					break;
				}
			}
			// The press is consumed whenever the item is non-null, even if no history entry
			// matched and no dialog appeared.
			return true;
		}

		else {
			return false;
		}
	}
}
