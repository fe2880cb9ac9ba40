/*
 * Supplies book-group rows to a list and lets the drag handling in BookGroupListView rearrange
 * them in place. The item list is a static field shared with that view, which reads mItems
 * directly and calls the static add and remove methods while a row is dragged. A single
 * placeholder entry marks the drop slot, and the dragged group is reinserted from the list view's
 * mMoveEntry. Because this state is static, every adapter instance sees the same list and
 * placeholder.
 */
package com.dalvivo.myapp.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvivo.myapp.R;
import com.dalvivo.myapp.activity.BookGroupListActivity;
import com.dalvivo.myapp.entity.BookGroup;

import java.util.List;

/**
 * ブックグループのリスト上の項目の並び順を維持する
 */
public class BookGroupListAdapter extends BaseAdapter {

    /**
     * Static and package-visible so BookGroupListView can read positions during a drop; it is null
     * until setList is called, and getCount, getItem and getView all dereference it.
     */
    static List<BookGroup> mItems = null;

    public static View mEmptyView = null;
    // 移動する要素の退避用に空の要素を作る
    private static BookGroup mEmptyEntry = new BookGroup();

    private BookGroupListActivity mBookGroupList = null;

    public BookGroupListAdapter(BookGroupListActivity bookGroupList) {
        mBookGroupList = bookGroupList;
    }

    /**
     * リスト項目を取得する
     */
    public List<BookGroup> getItems() {
        return mItems;
    }

    /**
     * リスト項目を設定する
     *
     * @param items BookGroupを格納するリスト
     */
    public void setList(List<BookGroup> items) {
        mItems = items;
    }

    public int getCount() {
        return mItems.size();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        BookGroup bookGroup = mItems.get(position);

        LayoutInflater inflater =
                (LayoutInflater) mBookGroupList.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored, so the checkmark is made
        // visible only for selected groups and otherwise keeps the visibility set in the layout.
        View item_view
                = inflater.inflate(R.layout.bookgroup_listitem, parent, false);
        TextView bookGroupName_txt = (TextView) item_view
                .findViewById(R.id.listitem_book_group_name);

        ImageView bookGroup_selected;
        // 本棚名
        bookGroupName_txt.setText(bookGroup.getBookGroupName());
        // 本棚名色
        bookGroupName_txt.setTextColor(Color.BLACK);

        bookGroup_selected
                = (ImageView) item_view.findViewById(R.id.bookgroup_selected);
        // 選択状態の場合はチェックマークを表示
        if (bookGroup.isSelectedGroup()) {
            bookGroup_selected.setVisibility(View.VISIBLE);
        }

        return item_view;
    }

    // 要素を追加する
    public static void addEntry(int pos) {
        // Inserts the dragged group at pos, shifting the item there and everything after it down
        // by one.
        mItems.add(pos, BookGroupListActivity.mListView.mMoveEntry);
        // 表示を更新する
        BookGroupListActivity.mListView.invalidateViews();
    }

    // 空要素を追加する
    public static void addEmptyEntry(int pos) {
        mItems.add(pos, mEmptyEntry);
        // 表示を更新する
        BookGroupListActivity.mListView.invalidateViews();
    }

    // 空要素を削除する
    public static void removeEmptyEntry() {
        // List.remove(Object) drops only the first element equal to the placeholder and does not
        // redraw; the add calls that follow it in BookGroupListView do the invalidation.
        mItems.remove(mEmptyEntry);
    }

}
