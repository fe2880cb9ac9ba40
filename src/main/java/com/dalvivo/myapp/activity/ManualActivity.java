/*
 * Shows a bundled HTML manual from the app assets in a WebView, above a button bar whose buttons
 * open other screens and then close this one. The bookshelf button returns to the list screen
 * recorded in BookShelfActivity.shelfName, which is read once in onCreate. The preferences used to
 * build language-specific URLs are loaded in onStart, so they are ready before any click can read
 * them.
 */
package com.dalvivo.myapp.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.util.UrlUtil;
import com.dalvivo.myapp.R;
import com.dalvivo.myapp.activity.bookshelf.BookShelfActivity;

public class ManualActivity extends ActiBookBaseActivity {
	private SharedPreferences mSharedPreferences;

	private String mCalledClassName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mCalledClassName = BookShelfActivity.shelfName;
		setContentView(R.layout.manual);
		
		// The other-option tab is shown as selected: the normal button is hidden and the selected
		// image made visible, and that image is also the click target wired up later.
		ImageView		Selected		= (ImageView) findViewById(R.id.otheroption_selected);
		ImageButton		historyback		= (ImageButton) findViewById(R.id.otheroption);
		historyback.setVisibility(View.INVISIBLE);
		Selected.setVisibility(View.VISIBLE);
		
		ImageButton historyback1 = (ImageButton) findViewById(R.id.manual_back_to_bookshelf_button);
			historyback1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();//元の画面に戻る処理
			}
		});
		
		WebView webView = (WebView) findViewById(R.id.webview); 
                // With a plain WebViewClient set, links open inside this WebView rather than in an
                // external browser.
                webView.setWebViewClient(new WebViewClient()); 
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.resumeTimers();
		webView.loadUrl("file:///android_asset/" + AppInfo.getString("manual_url"));

		initOnClickEvent();
	}

	/**
	 * ボタンのonClickイベントを設定します
	 */
	private void initOnClickEvent() {
		setTranslationToLatestBookListButtonClickEvent();
		setTranslationToBookShelfButtonClickEvent();
		setTranslationToIdPassAddBookButtonClickEvent();
		setTranslationToOtherOptionListButtonClickEvent();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }
    
    /**
	 * 最新本一覧ボタンをクリックした時の遷移先を設定します
	 * 
	 */
	private void setTranslationToLatestBookListButtonClickEvent() {
		ImageButton latestBookButton = (ImageButton) findViewById(R.id.latestbook);
		latestBookButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), BookRegisterTopActivity.class);
				// The URL is chosen for the current language from the preferences. The target
				// starts and this activity finishes at once, so no result ever comes back here.
				i.putExtra("url", UrlUtil.getCurrentLanguageUrl("latestbook_regist_url", UrlUtil.getCurrentLanguageForUrl(mSharedPreferences)));
				
				i.putExtra("title", getResources().getString(R.string.util_outer_label_latestbook_regist_title));
				
				startActivityForResult(i, 0);
				finish();
			}
		});
	}

	/**
	 * 本棚ボタンをクリックした時の遷移先を設定します
	 */
	private void setTranslationToBookShelfButtonClickEvent() {

		ImageView listButton	= (ImageView) findViewById(R.id.home_button);

		listButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				Intent i = new Intent();
				
				// BookShelfActivity is the default target; the two named shelf values switch it to
				// the matching list. CLEAR_TOP brings an existing instance forward and removes the
				// activities above it.
				i.setClass(getApplicationContext(), BookShelfActivity.class);
						
				if ("BookListActivity".equals(mCalledClassName)) {
					i.setClass(getApplicationContext(), BookListActivity.class);
				} else if ("HistoryBookListActivity".equals(mCalledClassName)) {
					i.setClass(getApplicationContext(), HistoryBookListActivity.class);
				}
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// Result 1014 with the same intent is set for the caller before this activity
				// finishes.
				setResult(1014, i);
				startActivity(i);
				finish();
			}
		});
	}
		
	
	/**
	 * ID/PASSで書籍を追加ボタンをクリックした時の遷移先を設定します
	 * 
	 */
	private void setTranslationToIdPassAddBookButtonClickEvent() {
		ImageButton idpassButton = (ImageButton) findViewById(R.id.idpass);
		idpassButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), BookRegisterTopActivity.class);
				
				i.putExtra("url", UrlUtil.getCurrentLanguageUrl("idpass_regist_url", UrlUtil.getCurrentLanguageForUrl(mSharedPreferences)));
				
				i.putExtra("title", getResources().getString(R.string.util_outer_label_idpass_regist_title));
				
				startActivityForResult(i, 0);
				finish();
			}
		});
	}
		
	/**
	 * その他のオプションボタンをクリックした時の遷移先を設定します
	 * 
	 */
	private void setTranslationToOtherOptionListButtonClickEvent() {
		// Uses the selected-state image, which is the visible one of the pair.
		ImageView OtherOption = (ImageView) findViewById(R.id.otheroption_selected);
		OtherOption.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the config screen and finishes this one, like the other bar buttons.
				Intent intent = new Intent(getApplicationContext(), ConfigActivity.class);
				
				startActivityForResult(intent, 0);
				finish();
			}
		});
	}
	
}
