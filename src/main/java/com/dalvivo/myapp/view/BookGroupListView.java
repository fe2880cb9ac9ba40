/*
 * Extends a list of book groups with drag-to-reorder handling that runs while mIsMoveFlag is set.
 * On each move event the adapter's floating view is repositioned inside the parent AbsoluteLayout,
 * and inChild moves the adapter's placeholder entry to the row under that view. On release the
 * placeholder is replaced by the dragged group, each group's sort number is rewritten from its new
 * list position and saved through the model, and move mode ends. Row bounds come from the visible
 * children, so slots are offset by getFirstVisiblePosition.
 */
package com.dalvivo.myapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ListView;

import com.dalvivo.myapp.entity.BookGroup;
import com.dalvivo.myapp.model.BookGroupModel;

import java.util.ArrayList;
import java.util.List;

/**
 * ブックグループのリスト
 */
public class BookGroupListView extends ListView {

    private List<BookGroup> mBookGroups;

    /**
     * Public and not assigned here; it must be set before a drop, since ACTION_UP reads and saves
     * groups through it.
     */
    public BookGroupModel mBookGroupModel;

    /**
     * Only tested for null here; move and drop handling are skipped while it is null.
     */
    public View mMoveView = null;
    public int mMovedPosition = 0;
    /**
     * Group that addEntry inserts at the drop slot on release.
     */
    public BookGroup mMoveEntry = null;
    /**
     * While true, touches are handled as a drag; it is set true outside this class and reset only
     * by the ACTION_UP branch.
     */
    public boolean mIsMoveFlag = false;
    public boolean isEditMode = false;

    public BookGroupListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // スクロールバーを表示しない
        this.setVerticalScrollBarEnabled(false);

    }

    // ユーザー操作のハンドリング
    public boolean onTouchEvent(MotionEvent event) {
        // 移動モードのときは専用の処理を行う
        if (mIsMoveFlag) {
            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // 画面を押下したときは特に処理しない
                    break;

                case MotionEvent.ACTION_MOVE:
                    // 画面を移動しているとき
                    int moveY = (int) event.getY();
                    // 空要素を移動先の位置に配置する
                    if (getParent() instanceof AbsoluteLayout) {
                        AbsoluteLayout layout = (AbsoluteLayout) getParent();
                        // The floating view is removed and re-added rather than moved, with its
                        // top 33 pixels above the touch point; a touch at y=200 places it at
                        // y=167.
                        if (mMoveView != null) {
                            // draw move view
                            layout.removeView(BookGroupListAdapter.mEmptyView);
                            // タッチ位置から上方向にずらして配置する
                            layout.addView(BookGroupListAdapter.mEmptyView,
                                    new AbsoluteLayout.LayoutParams(
                                            LayoutParams.WRAP_CONTENT,
                                            LayoutParams.WRAP_CONTENT,
                                            0,
                                            moveY - 33));
                            // 2 equals MotionEvent.ACTION_MOVE, so inChild only moves the
                            // placeholder and never inserts mMoveEntry.
                            inChild(2);


                        }
                    }

                    break;


                case MotionEvent.ACTION_UP:
                    // ユーザーが画面から指を離したときは、移動した位置にデータを追加して
                    // 表示を更新する
                {
                    if (getParent() instanceof AbsoluteLayout) {
                        AbsoluteLayout layout = (AbsoluteLayout) getParent();
                        if (mMoveView != null) {
                            // draw move view
                            layout.removeView(BookGroupListAdapter.mEmptyView);
                            // 1 equals MotionEvent.ACTION_UP, so inChild swaps the placeholder for
                            // mMoveEntry and mItems holds the final order before sort numbers are
                            // rewritten.
                            inChild(1);


                            mBookGroups = mBookGroupModel.getBookGroups();
                            // Sort numbers are 1-based list positions: the group at mItems index 0
                            // gets 1, index 4 gets 5. The loop runs over the model's group count,
                            // so mItems must hold at least that many entries; each position's
                            // group is found by ID and saved once.
                            for (int i = 0; i < mBookGroups
                                    .size(); i++) {
                                for (BookGroup bookGroup
                                        : mBookGroups) {
                                    if (bookGroup.getID()
                                            ==
                                            BookGroupListAdapter
                                                    .mItems.get(i).getID()) {
                                        bookGroup.setSortNo(i + 1);
                                        mBookGroupModel.updateBookGroup
                                                (bookGroup);
                                        break;
                                    }
                                }
                            }

                            this.invalidateViews();

                        }
                    }
                    // 移動モードを解除する
                    mIsMoveFlag = false;
                    // Re-enables the list once the drag ends, whether or not a drop was applied.
                    setEnabled(true);
                }
                break;
            }
        }
        // Events are always passed on, so the normal list scrolling and click handling also runs
        // during a drag.
        return super.onTouchEvent(event);
    }

    /**
     * child check
     */
    private void inChild(int action) {
        // 座標一覧を取得
        ArrayList<Coordinates> listCoordinates = getCoordinates();
        // Visible rows are scanned top to bottom against the floating view's bottom edge. With
        // getFirstVisiblePosition 3 and the second visible row spanning 60 to 120, a bottom edge
        // of 90 puts the placeholder at index 4 while moving, and on release mMoveEntry is
        // inserted at index 4.
        int coordinateSize = listCoordinates.size();
        // 対象アイテムの座標を条件毎に処理
        for (int i = 0; i < coordinateSize; i++) {
            // 座標情報を取得
            Coordinates coordinates = listCoordinates.get(i);
            // 座標位置情報を対象毎に取り出す
            // 対象アイテムの上部
            int topPosition = coordinates.getTop();
            // 対象アイテムの下部
            int bottomPosition = coordinates.getBottom();
            // カーソルアイテムの下部
            int bottomMoveViewPosition = BookGroupListAdapter.mEmptyView.getBottom();
            // 処理条件　1.目印座標が対象座標より小さい場合
            if (i == 0 && bottomMoveViewPosition <=
                    topPosition && bottomMoveViewPosition <= bottomPosition) {
                // Above the first visible row nothing changes while moving; on release the group
                // goes to the first visible position.
                if (action == MotionEvent.ACTION_UP) {
                    // カーソルアイテムを追加
                    BookGroupListAdapter.removeEmptyEntry();
                    BookGroupListAdapter.addEntry(getFirstVisiblePosition
                            () + i);
                    return;
                }
                // 処理条件　2.目印座標が対象座標内である場合
            } else if (bottomMoveViewPosition >= topPosition &&
                    bottomMoveViewPosition <= bottomPosition) {
                // The placeholder is removed before reinsertion so only one exists; where two rows
                // share an edge, the later matching row wins during a move.
                BookGroupListAdapter.removeEmptyEntry();
                BookGroupListAdapter.addEmptyEntry(getFirstVisiblePosition
                        () + i);
                if (action == MotionEvent.ACTION_UP) {
                    // カーソルアイテムを追加
                    BookGroupListAdapter.removeEmptyEntry();
                    BookGroupListAdapter.addEntry(getFirstVisiblePosition
                            () + i);
                    return;
                }
            }
            // 処理条件　3.一番後ろにカーソルを移動した場合
            if (i == coordinateSize - 1) {
                // Reached on release only when no earlier row matched, for example when the view
                // is dropped below the last visible row, and the group is inserted at that row's
                // index.
                if (action == MotionEvent.ACTION_UP) {
                    // カーソルアイテムを追加
                    BookGroupListAdapter.removeEmptyEntry();
                    BookGroupListAdapter.addEntry(getFirstVisiblePosition
                            () + i);
                }
            }
        }
    }

    /**
     * 座標情報を取得
     */
    private ArrayList<Coordinates> getCoordinates() {
        //対象アイテムの座標群作成クラスを生成
        ArrayList<Coordinates> listCoordinates = new ArrayList<Coordinates>();
        // 子Viewの数を取得
        int count = getChildCount();
        // 子Viewを１つずつ取り出して、座標位置を記入
        for (int i = 0; i < count; i++) {
            // Viewを取得
            View child = getChildAt(i);
            // Null children are skipped, so only existing rows contribute bounds.
            if (child == null) {
                continue;
            }
            // 座標クラスを作成
            Coordinates coord = new Coordinates();
            // Bounds are the child's top and bottom within this list, the values inChild compares
            // with the floating view's bottom.
            coord.setTop(child.getTop());
            coord.setBottom(child.getBottom());
            // 座標クラスを座標群に追加
            listCoordinates.add(coord);
        }
        return listCoordinates;
    }

    /**
     * 対象アイテムの座標を格納するクラス
     */
    private class Coordinates {
        /**
         * Holds one visible row's vertical bounds; both stay 0 until set.
         */
        private int top = 0;
        private int bottom = 0;

        public int getTop() {
            return top;
        }

        public void setTop(int top) {
            this.top = top;
        }

        public int getBottom() {
            return bottom;
        }

        public void setBottom(int bottom) {
            this.bottom = bottom;
        }
    }

}
