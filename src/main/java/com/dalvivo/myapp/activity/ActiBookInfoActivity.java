/*
 * An info screen with a bottom bar whose buttons each start another screen and then finish this
 * one. The settings tab is drawn as selected. The home button picks its target from the shelf name
 * stored statically on BookShelfActivity, which is read once in onCreate. The two registration
 * buttons send a language-specific URL built from the default shared preferences, which are loaded
 * in onStart. The back key and the back button both return to ConfigActivity.
 */
package com.dalvivo.myapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dalvivo.actibook.util.UrlUtil;
import com.dalvivo.myapp.R;
import com.dalvivo.myapp.activity.bookshelf.BookShelfActivity;

public class ActiBookInfoActivity extends Activity {

	/**
	 * Copied once from BookShelfActivity.shelfName and compared with two class-name strings to
	 * choose the home button's target.
	 */
	private String mCalledClassName;
	/**
	 * Set in onStart, not onCreate; the two registration click handlers read it to choose the URL
	 * language.
	 */
	private SharedPreferences mSharedPreferences;

	/** Called when the activity is first created. */
	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actibook_info);
		// A snapshot of the static value, so a later change to shelfName is not seen by this
		// screen.
		mCalledClassName = BookShelfActivity.shelfName;
		ImageView Selected = (ImageView) findViewById(R.id.otheroption_selected);
		ImageButton Unselected = (ImageButton) findViewById(R.id.otheroption);
		// The tappable settings button is hidden and its selected-state image is shown in its
		// place, marking settings as the current tab.
		Unselected.setVisibility(View.INVISIBLE);
		Selected.setVisibility(View.VISIBLE);
		// Listeners are wired after setContentView because each handler looks up its view by id in
		// this layout.
		initOnClickEvent();
	}

	private void initOnClickEvent() {
		this.setTranslationToLatestBookListButtonClickEvent();
		this.setTranslationToBookShelfButtonClickEvent();
		this.setTranslationToIdPassAddBookButtonClickEvent();

		this.setTranslationToOtherOptionListButtonClickEvent();
		
		this.setBackButtonClickEvent();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Fetched on every start, before any click can reach the registration handlers that depend
		// on it.
		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
	}

	/**
	 * Androidのデバイスのバックキーでも戻るボタン同様に、設定画面に戻る
	 */
	/* (非 Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//「←」ボタン押下時
		if (keyCode == KeyEvent.KEYCODE_BACK) {

				// The back key opens ConfigActivity and finishes this screen, and the event is
				// still passed on to the superclass afterwards.
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),ConfigActivity.class);
				this.startActivity(intent);
				finish();
		}

		return super.onKeyDown(keyCode, event);
	}
	private void setBackButtonClickEvent() {
		ImageButton backButton = (ImageButton) findViewById(R.id.back_to_otheroption);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			/**
			 * 設定画面へ戻る
			 */
			@Override
			public void onClick(View v) {

					// Has the same effect as the device back key handled in onKeyDown.
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(),
									ConfigActivity.class);
					startActivity(intent);
					finish();
			}
		});


	}
	/**
	 * 最新本登録画面へ遷移させるイベント設定を行う
	 */
	private void setTranslationToLatestBookListButtonClickEvent() {

		ImageButton latestBookButton = (ImageButton) findViewById(
																	R.id.latestbook);

		// 最新本ボタンに押下イベントを設定する
		latestBookButton.setOnClickListener(new View.OnClickListener() {
			/**
			 * 最新本登録画面へ遷移させる
			 */
			@Override
			public void onClick(View v) {
				// UrlUtil resolves the named URL key for the language taken from the preferences.
				// The request code is 0, but this activity finishes right after, so it does not
				// stay to receive a result.
				Intent intent = new Intent(getApplicationContext(),
				BookRegisterTopActivity.class);
				intent.putExtra("url", UrlUtil.getCurrentLanguageUrl(
						"latestbook_regist_url", UrlUtil.getCurrentLanguageForUrl(mSharedPreferences)));
				intent.putExtra(
						"title",
						getResources().getString(
								R.string.util_outer_label_latestbook_regist_title));
				startActivityForResult(intent, 0);
				finish();

			}
		});
	}

	/**
	 * 本棚画面へ遷移させるイベント設定を行う
	 */
	private void setTranslationToBookShelfButtonClickEvent() {

		ImageView listButton = (ImageView) findViewById(R.id.home_button);

		// 本棚ボタンイベントを設定する
		// 呼び出し元に応じて遷移先の画面を切り替える
		listButton.setOnClickListener(new View.OnClickListener() {
			/**
			 * クリック時の処理
			 */
			@Override
			public void onClick(View v) {
				// BookShelfActivity is the default target and is overridden only on an exact name
				// match. For example, "HistoryBookListActivity" leads to HistoryBookListActivity,
				// while null or any other name keeps BookShelfActivity.
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
				BookShelfActivity.class);

				final String BOOK_LIST_CLASS_NAME = "BookListActivity";
				final String HISTORY_BOOK_LIST_CLASS_NAME = "HistoryBookListActivity";

				// 「すべて表示」
				if (BOOK_LIST_CLASS_NAME.equals(mCalledClassName)) {
					intent.setClass(getApplicationContext(),
									BookListActivity.class);

					// 「履歴本」
				} else if (HISTORY_BOOK_LIST_CLASS_NAME
						.equals(mCalledClassName)) {

					intent.setClass(getApplicationContext(),
									HistoryBookListActivity.class);

				}

				// CLEAR_TOP reuses an existing instance of the target in the task, clearing the
				// activities above it.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Result 1014 is set for whatever started this screen, and the same intent is also
				// started directly.
				setResult(1014,
						intent);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * ナンバー、パスワードを入力して本を登録する画面へ遷移させるイベント設定を行う
	 */
	private void setTranslationToIdPassAddBookButtonClickEvent() {

		ImageButton idpassButton = (ImageButton) findViewById(
																	R.id.idpass);

		// ナンバー、パスワード登録ボタンに押下イベントを設定する
		idpassButton.setOnClickListener(new View.OnClickListener() {
			/**
			 * ナンバー、パスワード登録画面へ遷移させる
			 */
			@Override
			public void onClick(View v) {
				
						// Same flow as the latest-book button, but with the idpass URL key and
						// title.
						Intent intent = new Intent(getApplicationContext(),
						BookRegisterTopActivity.class);
						intent.putExtra("url", UrlUtil.getCurrentLanguageUrl(
								"idpass_regist_url", UrlUtil.getCurrentLanguageForUrl(mSharedPreferences)));
						intent.putExtra(
								"title",
								getResources().getString(
										R.string.util_outer_label_idpass_regist_title));
						startActivityForResult(intent, 0);
						finish();
				}
					

		});

	}
	/**
	 * 設定画面へ遷移させるイベント設定を行う
	 */
	private void setTranslationToOtherOptionListButtonClickEvent() {
		
		// The listener goes on the selected-state image made visible in onCreate, because the
		// hidden ImageButton cannot be tapped.
		ImageView OtherOption = (ImageView) findViewById(R.id.otheroption_selected);
		
		// 設定ボタンに押下イベントを設定する
		OtherOption.setOnClickListener(new View.OnClickListener() {
			
			/**
			 * 設定画面に遷移させる
			 */
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
				ConfigActivity.class);
				// Reopens ConfigActivity, with the same effect as going back.
				startActivityForResult(intent, 0);
				finish();
			}
		});
	}
}
