/*
 * A settings screen that rebuilds its whole layout in initConfig, which is called from both
 * onStart and onResume, so its views and listeners are replaced each time the screen becomes
 * visible. The search word and calling-class name from the starting intent are forwarded to the
 * shop registration screen. The home button picks a list screen from the static shelf name on
 * BookShelfActivity. The options menu opens the info, help or region selection screens without
 * finishing this one.
 */
package com.dalvivo.myapp.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.myapp.R;
import com.dalvivo.myapp.activity.bookshelf.BookShelfActivity;
import com.dalvivo.myapp.shelf.constants.ShelfConstants;

/**
 * <p>
 * 設定画面です。
 *
 */
public class ConfigActivity extends ActiBookBaseActivity {
	
    public final static String CLASS_NAME = "ConfigActivity";

    /**
     * Read from the CalledClass extra in initConfig and passed unchanged to the registration
     * screen; it may be null.
     */
    private String mCalledClassName;
    
    /**
     * Never null after onCreate, because a missing extra becomes an empty string.
     */
    private String mSearchWord = "";
    /**
     * The starting intent is kept because initConfig runs later and reads CalledClass from it.
     */
    private Intent intent = null;
    
    /**
     * <p>
     * 設定画面のレイアウトを定義します。
     *
     *
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //呼び出し元から渡された検索ワード
        intent = getIntent();
        // The search word is stored here only so it can be forwarded when the shop button is
        // tapped.
        mSearchWord = intent.getStringExtra("searchWord");
        if(mSearchWord == null) {
        	mSearchWord = "";
        }
    }

    /* (非 Javadoc)
	 * @see com.dalvivo.actibook.activity.ActiBookBaseActivity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

        // initConfig runs here and again in onResume, so on a normal start it runs twice.
        initConfig();
	}

    /**
     * 設定画面のレイアウトを初期化します。
     * ConfigActivityのヘルプリンクを押下したときのイベントを設定します。
     *
     */
    public void initConfig(){
        // setContentView replaces the view tree, so every findViewById call and listener below
        // must come after it.
        setContentView(R.layout.config);

        ImageView helplink = (ImageView)findViewById(R.id.helplink);
        helplink.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The help screen is started without finishing this one, so back returns here.
                Intent it = new Intent(getApplicationContext(), ManualActivity.class);
                startActivity(it);
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Each margin is a string resource parsed with Integer.valueOf, so it must hold a plain
        // integer, taken as pixels; any other value throws NumberFormatException.
        lp.setMargins(Integer.valueOf(getString(R.string.helplink_margin_left)), Integer.valueOf(getString(R.string.helplink_margin_top)), Integer.valueOf(getString(R.string.helplink_margin_right)), Integer.valueOf(getString(R.string.helplink_margin_bottom)));
        helplink.setLayoutParams(lp);
        ImageView shedingView = (ImageView) findViewById(R.id.otheroption_selected);
		ImageButton shedingButton = (ImageButton) findViewById(R.id.otheroption);
		// Shows the settings tab as selected by swapping the visible image for the button.
		shedingView.setVisibility(View.VISIBLE);
		shedingButton.setVisibility(View.INVISIBLE);
        setTranslationToBookShelfButtonClickEvent();
        setTranslationToCompanyNameBookListButtonClickEvent();
        // Reads from the intent saved in onCreate, so the same value is read on every rebuild.
        mCalledClassName = intent.getStringExtra(
										"CalledClass");
    }
    
    /**
	 * <p>
	 * 表示を再開する処理を実装します。
	 *
	 */
	@Override
	public void onResume() {
		super.onResume();
        initConfig();
		// Keeps the soft keyboard hidden whenever this window comes to the front.
		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
    
    /*
     * 端末の向き変更取得タイミング
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
	 * <p>
	 * 本棚画面へ遷移させるイベント設定を行います。
	 *
	 */
	private void setTranslationToBookShelfButtonClickEvent() {

		ImageView listButton = (ImageView) findViewById(R.id.home_button);

		// 本棚ボタンイベントを設定する
		// 遷移先に指定した本棚のリストを表示するようにする
		listButton.setOnClickListener(new View.OnClickListener() {
			/**
			 * クリック時の処理
			 */
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						BookShelfActivity.class);

				//本棚名が「BookListActivity」の場合
				if ("BookListActivity".equals(BookShelfActivity.shelfName)) {

					// 本一覧画面
					intent.setClass(getApplicationContext(),
							BookListActivity.class);
				} else if ("HistoryBookListActivity".equals(BookShelfActivity.shelfName)) {

				
					// 履歴本一覧画面
					intent.setClass(getApplicationContext(),
							HistoryBookListActivity.class);
				} 
				// Sets result 1014 for the caller, then also starts the chosen screen itself.
				setResult(
						1014,
						intent);
				startActivity(intent);

				finish();

				//オプションリストから他画面遷移時のAnimationを無効にする
				overridePendingTransition(0, 0);
			}
		});
	}

	
	/**
	 * <p>
	 * ショップURLの本登録画面に遷移させるイベント設定を行います。
	 *
	 */
	private void setTranslationToCompanyNameBookListButtonClickEvent() {
		ImageButton companyNameBookButton = (ImageButton) findViewById(R.id.latestbook);

				// ボタンに押下イベントを設定する
				companyNameBookButton.setOnClickListener(new View.OnClickListener() {

					/**
					 * 本登録画面に遷移します。
					 *
					 */
					@Override
					public void onClick(View v) {
							// Unlike the info screen, this uses a fixed shop URL from resources
							// rather than a language-based one, and it reuses the idpass title
							// string.
							Intent intent = new Intent(getApplicationContext(),
									BookRegisterTopActivity.class);
							intent.putExtra("url", getString(R.string.shop_url));
							intent.putExtra(
									"title",
									getResources().getString(
											R.string.util_outer_label_idpass_regist_title));
							//検索ワード
							intent.putExtra("searchWord", mSearchWord);
							//呼び出し元の画面名
							intent.putExtra(
									"CalledClass",
									mCalledClassName);
							// The search word and calling class travel with the url and title, and
							// this screen then finishes.
							startActivity(intent);
							finish();

					}
				});
	}
	

	/**
	 * <p>
	 * メニューに情報、ヘルプ、地域別選択を表示します。
	 *
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The ShelfConstants ids are the values onOptionsItemSelected switches on, so any new item
		// needs a matching case there.
		menu.add(Menu.NONE, ShelfConstants.DISPLAY_ACTIBOOK_INFO, Menu.NONE, R.string.menu_info);
		menu.add(Menu.NONE, ShelfConstants.DISPLAY_HELP, Menu.NONE, R.string.menu_help);
		menu.add(Menu.NONE, ShelfConstants.DISPLAY_REGIONAL_SELECTION, Menu.NONE, R.string.menu_region);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each known id opens its screen and returns true; any other id is passed to the
		// superclass.
		switch (item.getItemId()) {
		case ShelfConstants.DISPLAY_ACTIBOOK_INFO:
			startActivity(new Intent(getApplicationContext(), ActiBookInfoActivity.class));
			return true;
		case ShelfConstants.DISPLAY_HELP:
			startActivity(new Intent(getApplicationContext(), ManualActivity.class));
			return true;
		case ShelfConstants.DISPLAY_REGIONAL_SELECTION:
			startActivity(new Intent(getApplicationContext(), RegionalSelectionActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
