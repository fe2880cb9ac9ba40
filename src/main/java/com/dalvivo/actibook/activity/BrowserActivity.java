/*
 * Shows a URL passed in the intent inside an in-app web view, with a toolbar of back, forward,
 * refresh, close and open-in-system-browser controls. The web view client keeps the toolbar in
 * step with page loads: each load start shows the progress bar, and each load finish uses the
 * history to pick which back and forward views are visible. A scroll listener slides the toolbar
 * out while scrolling down or at the end of the page, and back in when scrolling up or at the top.
 * Links with mail, phone and actibook schemes go to other apps, while other links load in place
 * and are remembered for the system-browser button.
 */
package com.dalvivo.actibook.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.util.BookUtil;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.ValidationUtil;
import com.dalvivo.actibook.view.RegisterWebView;
import com.dalvivo.actibook.view.RegisterWebView.ScrollInterface;

public class BrowserActivity extends ActiBookBaseActivity implements OnClickListener{
	private RegisterWebView mWebView;
	private ImageView Refresh;
	private ImageView goForward;
	private ImageView goBack;
	/**
	 * The toolbar uses visibility-swapped pairs: each ImageView here and its matching ImageButton
	 * below are shown one at a time.
	 */
	private ImageView goBookViewer,goSystemBrowser;
	private ProgressBar progressBar;
	private ImageButton webview_backBtn,webview_forwardBtn,go_system_browserBtn;
	/**
	 * Minimum scroll step in pixels, taken from the system touch slop, before a scroll counts as
	 * moving up or down for the toolbar.
	 */
	private int touchSlop;

	private LinearLayout WebViewBar;
	private String url="";
	/**
	 * True when the start URL passes ValidationUtil.isHomepage; only then is the system-browser
	 * button shown when a page starts loading.
	 */
	private boolean isURL;

	/**
	 * Last link followed inside the web view; it stays empty until the first in-page navigation,
	 * and the system-browser button then falls back to the start URL.
	 */
	private String historyUrl = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(AppInfo.getLayoutIdentifier("browser"));
		Intent intent = getIntent();
		url=intent.getStringExtra("url");
		// The "url" extra is required. Escaped "&amp;" sequences are turned back into "&" before
		// loading.
		url = url.replaceAll("&amp;","&");
		isURL=ValidationUtil.isHomepage(url);
		initView();
		ViewConfiguration configuration = ViewConfiguration.get(this);
		touchSlop = configuration.getScaledTouchSlop();
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            		// These schemes go to whichever app handles ACTION_VIEW. Both branches return
            		// true, so the web view never loads a link by itself; other links are loaded
            		// explicitly and recorded in historyUrl.
            		if (url.startsWith("mailto:")||url.startsWith("tel:")||url.startsWith("actibook:")) {
            			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            		    startActivity(i);
            		}else{
            			view.loadUrl(url);
            			historyUrl =url;
            		}
                return true;
            }
            
            @Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
        		super.onPageStarted(view, url, favicon);
        		progressBar.setVisibility(View.VISIBLE);
        		if(isURL){
        			go_system_browserBtn.setVisibility(View.VISIBLE);
                    goSystemBrowser.setVisibility(View.INVISIBLE);
        		}
        	}

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // History is only final after a load, so the button pairs are updated here; for
                // example, after one followed link canGoBack is true, which shows webview_backBtn
                // and hides goBack.
                if (mWebView.canGoForward()) {
                		goForward.setVisibility(View.INVISIBLE);
                		webview_forwardBtn.setVisibility(View.VISIBLE);
                } else {
                		goForward.setVisibility(View.VISIBLE);
                   	webview_forwardBtn.setVisibility(View.INVISIBLE);
                }

                if (mWebView.canGoBack()) {
                		goBack.setVisibility(View.INVISIBLE);
                		webview_backBtn.setVisibility(View.VISIBLE);
                	} else {
                		goBack.setVisibility(View.VISIBLE);
                		webview_backBtn.setVisibility(View.INVISIBLE);
                	}
                	progressBar.setVisibility(View.INVISIBLE);
            }
        });
		mWebView.setFocusable(true);
		mWebView.setFocusableInTouchMode(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Text files are decoded as UTF-8 instead of the web view's default encoding.
		if (intent.getBooleanExtra("is_txt_file", false)) {
			mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		}
		mWebView.loadUrl(url);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webViewScroolChangeListener();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Timers are paused in onPause and resumed here; these WebView calls act on all web views
		// in the process.
		mWebView.resumeTimers();
	}

	private void initView() {
		mWebView = (RegisterWebView) findViewById(AppInfo.getIdIdentifier("webview"));
		WebViewBar = (LinearLayout) findViewById(AppInfo.getIdIdentifier("webview_bar"));
		goBookViewer = (ImageView) findViewById(AppInfo.getIdIdentifier("go_bookviewer"));
		progressBar = (ProgressBar) findViewById(AppInfo.getIdIdentifier("webview_progressBar"));
		webview_backBtn= (ImageButton) findViewById(AppInfo.getIdIdentifier("webview_backBtn"));
		webview_forwardBtn = (ImageButton) findViewById(AppInfo.getIdIdentifier("webview_forwardBtn"));
		go_system_browserBtn= (ImageButton) findViewById(AppInfo.getIdIdentifier("go_system_browserBtn"));
		goBack= (ImageView) findViewById(AppInfo.getIdIdentifier("webview_back"));
		goForward = (ImageView) findViewById(AppInfo.getIdIdentifier("webview_forward"));
		Refresh = (ImageView) findViewById(AppInfo.getIdIdentifier("webview_refresh"));
		goSystemBrowser =(ImageView) findViewById(AppInfo.getIdIdentifier("go_system_browser"));

		goBookViewer.setOnClickListener(this);
		webview_backBtn.setOnClickListener(this);
		webview_forwardBtn.setOnClickListener(this);
		go_system_browserBtn.setOnClickListener(this);
		Refresh.setOnClickListener(this);
		goSystemBrowser.setOnClickListener(this);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * ScrollChanged event,move the button bar
	 */
	private void webViewScroolChangeListener() {
		mWebView.setOnCustomScroolChangeListener(new ScrollInterface() {
			public void onScrollChanged(int t, int oldt) {
				// t is the new vertical scroll offset and oldt the previous one; at the top (t <=
				// 0) the bar is always shown.
				if (t <= 0) {
					if (WebViewBar.getVisibility() != View.VISIBLE) {
						showWebViewBar();
					}
				} else {
					// Content height is in CSS pixels, so it is scaled to screen pixels before it
					// is compared with the visible bottom edge; a difference of zero or less means
					// the page is at its end, where the bar is hidden.
					float webViewContentHeight = mWebView.getContentHeight()
							* mWebView.getScale();
					float webViewCurrentHeight = (mWebView.getHeight() + mWebView
							.getScrollY());
					if ((webViewContentHeight - webViewCurrentHeight) <= 0) {
						if (WebViewBar.getVisibility() == View.VISIBLE) {
							hintWebViewBar();
						}
					} else {
						// Elsewhere only moves larger than the slop count: with a slop of 16,
						// scrolling from 100 to 120 hides the bar, 120 to 100 shows it, and 100 to
						// 110 changes nothing.
						if ((t - oldt) > touchSlop) {
							if (WebViewBar.getVisibility() == View.VISIBLE) {
								    hintWebViewBar();
							}
						} else if ((t - oldt) < -touchSlop) {
							if (WebViewBar.getVisibility() != View.VISIBLE) {
									showWebViewBar();
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Slides the bar up into place from one bar height below over 100 ms, and moves focus from the
	 * web view to the bar.
	 */
	private void showWebViewBar() {
		WebViewBar.setVisibility(View.VISIBLE);
		mWebView.setFocusable(false);
		WebViewBar.setFocusable(true);
		TranslateAnimation translate = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		translate.setDuration(100);
		WebViewBar.setAnimation(translate);
	}

	/**
	 * Reverse of showWebViewBar: slides the bar down by its own height, gives focus back to the
	 * web view, then makes the bar invisible.
	 */
	private void hintWebViewBar() {
		TranslateAnimation translate = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		translate.setDuration(100);
		WebViewBar.setAnimation(translate);
		WebViewBar.setFocusable(false);
		mWebView.setFocusable(true);
		WebViewBar.setVisibility(View.INVISIBLE);
	}
	@Override
	protected void onPause() {
		super.onPause();
		mWebView.pauseTimers();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The web view is blanked and detached from the window by replacing the content view
		// before destroy is called.
		mWebView.loadUrl("about:blank");
		setContentView(new FrameLayout(this));
		mWebView.destroy();
	}

	@Override
	public void onClick(View v) {
		if(v.getId()  == AppInfo.getIdIdentifier("go_bookviewer")){
			finish();

		}else if(v.getId()  ==AppInfo.getIdIdentifier("webview_forwardBtn")){
			// When there is no connection, each navigation button shows the offline alert instead
			// of navigating.
			if (!NetworkUtil.isConnected(this)) {
				BookUtil.showOfflineAlert(this);
			}else{
				mWebView.goForward();
			}

		}else if(v.getId()  ==AppInfo.getIdIdentifier("webview_backBtn")){
			if (!NetworkUtil.isConnected(this)) {
				BookUtil.showOfflineAlert(this);
			}else{
				mWebView.goBack();
			}

		}else if(v.getId()  ==AppInfo.getIdIdentifier("webview_refresh")){
			if (!NetworkUtil.isConnected(this)) {
				BookUtil.showOfflineAlert(this);
			}else{
				mWebView.reload();
			}

		}else if(v.getId() ==AppInfo.getIdIdentifier("go_system_browserBtn")){

			// Opens the last followed link, or the start URL if none, in whatever app handles
			// ACTION_VIEW for it.
			String action = "android.intent.action.VIEW";
			if(historyUrl.trim().equals("")){
				historyUrl=url;
			}
			Uri data = Uri.parse(historyUrl);
			Intent intent = new Intent();
			intent.setAction(action);
			intent.setData(data);
			startActivity(intent);
		}
	}
}
