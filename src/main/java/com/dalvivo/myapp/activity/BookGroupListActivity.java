/*
 * Lists three fixed shelves as destinations for selected books, rebuilding them on each onStart
 * from a localized label plus the numbers 1 to 3. The caller passes the current group id and the
 * count of selected books as extras. Tapping another shelf checks the 60-book limit against
 * HistoryBookModel counts, then either shows an alert or returns result 1020 with both ids.
 * Tapping the current shelf, the complete button or back returns 1021. The list view is published
 * through a static field, which onDestroy clears only while it still refers to this activity's
 * list.
 */
package com.dalvivo.myapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.dalvivo.actibook.activity.ActiBookListBaseActivity;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.service.interfaces.SystemFileDownloadable;
import com.dalvivo.actibook.util.BookReloadConfirmable;
import com.dalvivo.myapp.R;
import com.dalvivo.myapp.activity.bookshelf.BookShelfActivity;
import com.dalvivo.myapp.entity.BookGroup;
import com.dalvivo.myapp.model.BookGroupModel;
import com.dalvivo.myapp.view.BookGroupListAdapter;
import com.dalvivo.myapp.view.BookGroupListView;

import java.util.ArrayList;

/**
 * <p>
 * 本グループ一覧画面です。
 *
 */
public class BookGroupListActivity extends
		ActiBookListBaseActivity implements SystemFileDownloadable,
		BookReloadConfirmable {

	public static ScrollView mScrollView = null;
	/**
	 * Static handle to this screen's list view, assigned in onStart and reachable from other code.
	 */
	public static BookGroupListView mListView = null;
	private BookGroupListAdapter mAdapter;
	private BookGroupModel mBookGroupModel;
	/**
	 * Id of the shelf that holds the selected books; it is 0 when the extra is absent.
	 */
	private int mBookGroupId = 0;
	private HistoryBookModel mHistoryBookModel;
	/**
	 * Rebuilt on every onStart, so returning to this screen produces a fresh list of three
	 * entries.
	 */
	private ArrayList<BookGroup> mBookGroups;
	/**
	 * Number of books being moved, which is added to the target shelf's count for the 60-book
	 * check.
	 */
	private int mSelectedBooksNum;

    /**
     * <p>
     * 初期化処理をします。
     *
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bookgrouplist);

		Intent intent = getIntent();

		// The fallback is mSelectedBooksNum, which is still at its initial 0 here because it is
		// only read on the next line.
		mBookGroupId = intent.getIntExtra("groupId", mSelectedBooksNum);//【groupId】引数で渡ってきたgroupIdが無い場合【0】
		mSelectedBooksNum = intent.getIntExtra("selectedBooksNum", 0);
	}

	/**
	 * <p>
	 * 表示を開始する処理を実装します。
	 *
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		mHistoryBookModel = HistoryBookModel.getInstance(this);
		mBookGroups = new ArrayList<BookGroup>();
		// For example, i=1 gives id 1, sort number 1 and the name label plus "2", so ids match
		// list positions 0 to 2.
		for (int i = 0; i < 3; i++) {
			BookGroup bookGroup = new BookGroup();
			
			bookGroup.setBookGroupName(AppInfo.getString("outer_label_bookshelfname")+(i+1));
			bookGroup.setID(i);
			bookGroup.setSortNo(i);
			bookGroup.setSelectedGroup(mBookGroupId,i);

			mBookGroups.add(bookGroup);
		}
		mAdapter = new BookGroupListAdapter(this);
		mAdapter.setList(mBookGroups);

		// The cast requires the layout's list to be a BookGroupListView.
		mListView = (BookGroupListView) getListView();
		mListView.mBookGroupModel = mBookGroupModel;
		mListView.setAdapter(mAdapter);

		ImageView complete = (ImageView)findViewById(R.id.complete);
		complete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The complete button returns 1021, the same code used for picking the current
				// shelf, with no extras.
				setResult(
						1021,
						intent);
				finish();
			}
		});
	}

	/**
	 * <p>
	 * 本グループリスト画面上、選択されたアイテムの処理を実装します。
	 * <p>
	 * 別の本グループを選択した場合、その選択した本グループに選択本を移動させます。
	 * <p>
	 * 現在の本グループを選択した場合、移動処理をせず、本グループ一覧画面に遷移します。
	 *
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

        // The cyan highlight stays if the move is refused, and the alert's OK button resets it to
        // white.
        v.setBackgroundColor(Color.CYAN);

		// クリックされた本グループから移動後の本グループを取得
		BookGroup updateBookGroup = ((BookGroup) getListView().getAdapter()
				.getItem(position));

		Intent intent = new Intent(getApplicationContext(),
				BookShelfActivity.class);

		// 別の本グループを選択した場合、本の移動処理があるので、その処理を実装
		if (mBookGroupId != updateBookGroup.getID()) {

			// Counts the books already on the target shelf.
			int moveGroupBooksNum = mHistoryBookModel
					.getHistoryBooksByBookGroupId(updateBookGroup.getID())
					.size();

			// 本棚の上限は60冊。移動先の本棚に収まらない場合は、移動させない
			if ((mSelectedBooksNum + moveGroupBooksNum) >
					60) {
			      	alertSpaceLackMsgForMoveBooks(updateBookGroup.getID(), v);
	            // Returning before finish keeps this screen open so another shelf can be picked.
	            return;
			}

			// The caller receives both ids with result 1020 and carries out the move; nothing is
			// moved in this method.
			intent.putExtra("currentGroupId", mBookGroupId);
			intent.putExtra("moveGroupId", updateBookGroup.getID());
			setResult(
					1020,
					intent);

			// 現在の本棚を選択した場合、本の移動処理がないので、本グループ一覧画面に遷移
		} else {
			// The intent sent here names BookShelfActivity but carries no extras.
			setResult(
				1021,
				intent);
		}

		finish();
	}

	@Override
	protected void onDestroy() {
		// Clears the static field only if it still points at this activity's list view.
		if (mListView == getListView()) {
			mListView = null;
		}
		super.onDestroy();
	}

	/**
	 * Empty implementation required by SystemFileDownloadable.
	 */
	@Override
	public void systemFileDownloaded(Boolean result) {
	}

	/**
	 * Empty implementation required by BookReloadConfirmable.
	 */
	@Override
	public void BookReloadConfirmed() {
	}

    /**
     *
     * 本グループリスト画面でバックキーが押された時の処理を行います。
     * @param keyCode キーボードのキーコード
     * @param event キーイベント
     * @return キーイベント処理結果
     */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// 「←」ボタン押下時
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The isBackFromGroupList=true extra separates a back press from the complete and
			// same-shelf results, which share code 1021 but do not carry this extra.
			Intent intent = new Intent();
			intent.putExtra("isBackFromGroupList", true);
			setResult(
					1021,
					intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * groupId is zero-based, and adding 1 gives the number shown in the shelf names, so id 2
	 * appears as shelf 3. The format string needs one integer placeholder.
	 */
	private void alertSpaceLackMsgForMoveBooks(int groupId, View view) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		String format_bookshelf_no_enough_space = AppInfo.getString("outer_alert_bookshelf_no_enough_space");
        String bookshelf_no_enough_space = String.format(format_bookshelf_no_enough_space, groupId+1);
		alertDialogBuilder.setMessage(bookshelf_no_enough_space);
				alertDialogBuilder.setPositiveButton(AppInfo.getString("util_ok"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                       // Restores the row color that was set to cyan when it was tapped.
                       view.setBackgroundColor(Color.WHITE);
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

}
