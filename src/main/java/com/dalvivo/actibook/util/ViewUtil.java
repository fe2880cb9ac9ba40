/*
 * Walks a view tree depth first and clears each ImageView's image and each view's background, so
 * the whole tree drops its drawables.
 */
package com.dalvivo.actibook.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Releases the drawables of a view tree that is left.
 */
public class ViewUtil {

    public static void cleanupView(View view) {
        if (view == null) {
            return;
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        view.setBackground(null);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each child is cleared after its parent, recursing into nested groups.
            for (int i = 0; i < group.getChildCount(); i++) {
                cleanupView(group.getChildAt(i));
            }
        }
    }
}
