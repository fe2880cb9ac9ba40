/*
 * A ListView for the history list that only hides its vertical scrollbar; the touch and
 * scroll-listener overrides simply pass through to ListView, and the public model field is never
 * read here.
 */
package com.dalvivo.myapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

import com.dalvivo.actibook.model.HistoryBookModel;

public class HistoryBookListView extends ListView {

	public HistoryBookModel mHistoryBookModel;

	public HistoryBookListView(final Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setVerticalScrollBarEnabled(false);

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
        return super.onTouchEvent(ev);
	}

	@Override
    public void setOnScrollListener(AbsListView.OnScrollListener scrollListener) {
		
		super.setOnScrollListener(scrollListener);
		
    }

}
