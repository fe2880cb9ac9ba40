package com.dalvivo.myapp.activity.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The bookshelf's vertical scroll. It never takes a gesture from the covers inside it: a cover's
 * touch listener drags the cover, or hands the moves on to this view's onTouchEvent to scroll.
 */
public class DraggableInsideScrollView extends ScrollView {

    public DraggableInsideScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }
}
