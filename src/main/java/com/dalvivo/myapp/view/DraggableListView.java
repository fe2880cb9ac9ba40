/*
 * Lets the user drag a book row to a new place in a list that sits inside an AbsoluteLayout.
 * Outside code sets mIsMoveFlag, mMoveView, mHistoryBookModel and mBookGroupId. Each move then
 * repositions the shared floating view BookListAdapter.mEmptyView and shifts the adapter's
 * placeholder entry under it. Release commits the dragged entry at the matching position, then
 * saves new 1-based sort numbers for the group's history books in adapter order. Hit testing
 * compares the floating view's bottom edge with the vertical bounds of each visible child.
 */
package com.dalvivo.myapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;
import android.widget.ListView;

import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.myapp.entity.BookBean;

import java.util.ArrayList;
import java.util.List;

public class DraggableListView extends ListView {

    /**
     * Must be non-null for moves and drops to have any effect.
     */
    public View mMoveView = null;
    public int mMovedPosition = 0;
    public BookBean mMoveEntry = null;
    public boolean isEditMode = false;
    /**
     * Starts a drag when set. ACTION_UP clears it and re-enables the list, whatever the parent
     * type.
     */
    public boolean mIsMoveFlag = false;
    public int mBookGroupId;
    public HistoryBookModel mHistoryBookModel;
    private List<HistoryBook> mHistoryBooks;

    public DraggableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setVerticalScrollBarEnabled(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mIsMoveFlag) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    int yMove = (int) ev.getY();
                    if (this.getParent() instanceof AbsoluteLayout) {
                        AbsoluteLayout parent = (AbsoluteLayout) this.getParent();
                        if (mMoveView != null) {
                            parent.removeView(BookListAdapter.mEmptyView);
                            // The view is moved by removing it and re-adding it with new layout
                            // params. The 33-pixel offset keeps its top a fixed distance above the
                            // finger.
                            AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, yMove - 33);
                            parent.addView(BookListAdapter.mEmptyView, params);
                            inChild(MotionEvent.ACTION_MOVE);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (this.getParent() instanceof AbsoluteLayout) {
                        AbsoluteLayout parent = (AbsoluteLayout) this.getParent();
                        if (mMoveView != null) {
                            parent.removeView(BookListAdapter.mEmptyView);
                            inChild(MotionEvent.ACTION_UP);

                            // For each index i, the history book whose id equals the adapter item
                            // at i gets sort number i + 1 and is saved. BookListAdapter.mItems
                            // needs at least as many items as the group has history books,
                            // otherwise get(i) throws. The inner search is linear, so n books take
                            // up to n x n comparisons.
                            mHistoryBooks = mHistoryBookModel.getHistoryBooksInBookShelf(mBookGroupId);
                            int newSortNo;
                            for (int i = 0; i < mHistoryBooks.size(); i++) {
                                newSortNo = i + 1;
                                for (HistoryBook historyBook : mHistoryBooks) {
                                    if (historyBook.getId().equals(BookListAdapter.mItems.get(i).getId())) {
                                        historyBook.setSortNo(newSortNo);
                                        mHistoryBookModel.updateHistoryBook(historyBook);

                                        break;
                                    }
                                }
                            }
                            this.invalidateViews();
                        }
                    }
                    mIsMoveFlag = false;
                    setEnabled(true);
                    break;
            }
        }

        // Every event, including one during a drag, still reaches ListView.
        return super.onTouchEvent(ev);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Wraps the caller's listener and forwards both callbacks; a null listener is accepted and
        // nothing is forwarded.
        OnScrollListener oline = new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                getFirstVisiblePosition();
                getLastVisiblePosition();
                if (l != null) {
                    l.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (l != null) {
                    l.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        };
        super.setOnScrollListener(oline);
    }

    /**
     * 移動中のビューの下端Y座標から挿入位置を判定し、アダプタのエントリを移動します
     */
    private void inChild(int param) {
        // param is ACTION_MOVE or ACTION_UP. A move shifts the placeholder to the first visible
        // child whose vertical span contains the floating view's bottom edge, and a release
        // inserts the dragged entry there. With no visible children nothing happens.
        ArrayList<Coordinates> listCoordinates = this.getCoordinates();
        for (int i = 0, centerPosition, topPosition, coordinateSize = listCoordinates.size(); i < coordinateSize; i++) {
            Coordinates coordinates = listCoordinates.get(i);
            topPosition = coordinates.getTop();
            // centerPosition holds the child's bottom edge, and a boundary value matches the upper
            // child first. Example: first visible 5, children 0-100, 100-200, 200-300, floating
            // bottom 150 matches i = 1, so the placeholder moves to 6.
            centerPosition = coordinates.getBottom();
            int bottomMoveViewPosition = BookListAdapter.mEmptyView.getBottom();
            // Above the first child a move leaves the placeholder where it is, because the else
            // branch is skipped; only a release inserts at the first visible position.
            if (i == 0 && bottomMoveViewPosition <= topPosition && bottomMoveViewPosition <= centerPosition) {
                if (param == MotionEvent.ACTION_UP) {
                    BookListAdapter.removeEmptyEntry();
                    BookListAdapter.addEntry(this.getFirstVisiblePosition() + i);
                    break;
                }
            } else if (bottomMoveViewPosition >= topPosition && bottomMoveViewPosition <= centerPosition) {
                BookListAdapter.removeEmptyEntry();
                BookListAdapter.addEmptyEntry(this.getFirstVisiblePosition() + i);
                if (param == MotionEvent.ACTION_UP) {
                    BookListAdapter.removeEmptyEntry();
                    BookListAdapter.addEntry(this.getFirstVisiblePosition() + i);
                    break;
                }
            }
            // A release that matched no child, such as one below every child, inserts at the last
            // visible position.
            if (i == coordinateSize - 1 && param == MotionEvent.ACTION_UP) {
                BookListAdapter.removeEmptyEntry();
                BookListAdapter.addEntry(this.getFirstVisiblePosition() + i);
            }
        }
    }

    /**
     * Collects the bounds of the laid-out children in child order, which follows adapter order
     * from getFirstVisiblePosition.
     */
    private ArrayList<Coordinates> getCoordinates() {
        ArrayList<Coordinates> listCoordinates = new ArrayList<>();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = this.getChildAt(i);
            if (null != child) {
                Coordinates coord = new Coordinates();
                coord.setTop(child.getTop());
                coord.setBottom(child.getBottom());
                listCoordinates.add(coord);
            }
        }
        return listCoordinates;
    }

    /**
     * Holds one child's top and bottom in list coordinates.
     */
    private class Coordinates {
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
