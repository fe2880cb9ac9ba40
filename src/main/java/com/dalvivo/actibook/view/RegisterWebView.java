/*
 * A WebView that reports its vertical scroll changes to one optional listener, set through
 * setOnCustomScroolChangeListener.
 */
package com.dalvivo.actibook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class RegisterWebView extends WebView {

	private ScrollInterface mScrollInterface;

	public RegisterWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RegisterWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RegisterWebView(Context context) {
		super(context);
	}

	public void setOnCustomScroolChangeListener(ScrollInterface t) {
		this.mScrollInterface = t;
	}

	public interface ScrollInterface {
		public void onScrollChanged(int t, int oldt);
	}

	/**
	 * Only the new and old top offsets are forwarded, the horizontal values are dropped, and
	 * nothing is sent while no listener is set.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if ( mScrollInterface != null ) {
			mScrollInterface.onScrollChanged(t, oldt);
		}
	}
}
