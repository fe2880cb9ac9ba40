/*
 * Lets the user pick one of four regions and stores the choice as four mutually exclusive boolean
 * flags in the default SharedPreferences. Each onResume re-inflates the layout, rewires the
 * tab-bar buttons and restores the check mark from those flags. Tapping a region row updates the
 * check marks and commits the flags at once. The tab buttons lead to the config screen, two
 * registration pages, or a list screen chosen by the name captured in onCreate, and every exit
 * also finishes this activity.
 */
package com.dalvivo.myapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalvivo.actibook.util.UrlUtil;
import com.dalvivo.myapp.R;
import com.dalvivo.myapp.activity.bookshelf.BookShelfActivity;

/**
 * The activity itself is the click listener for the four region rows, and onClick dispatches on
 * the view id.
 */
public class RegionalSelectionActivity extends Activity implements View.OnClickListener
{
	private RelativeLayout layout_japanese;
	private RelativeLayout layout_taiwan;
	private RelativeLayout layout_chinese;
	private RelativeLayout layout_english;
	private SharedPreferences mSharedPreferences;
	/**
	 * Editor shared by all region clicks; it is recreated in onStart and onResume, so it always
	 * comes from the current preferences object.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * Name of the list screen recorded when this activity was created, compared against two fixed
	 * names when the home button is tapped.
	 */
	private String mCalledClassName;
	private ImageView imageView_japanese;
	private ImageView imageView_taiwan;
	private ImageView imageView_chinese;
	private ImageView imageView_english;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Read only once here, so later changes to the shelf name while this activity lives are
		// not seen.
		mCalledClassName = BookShelfActivity.shelfName;
	}

	private void initRegionalSelection()
	{
		// The layout is inflated afresh on each call, so every view field and listener below must
		// be reassigned each time.
		setContentView(R.layout.regional_selection);
		ImageView Selected = (ImageView) findViewById(R.id.otheroption_selected);
		ImageButton OtherOption = (ImageButton)findViewById(R.id.otheroption);
		// Hiding the other-option button and showing its highlighted image marks that tab as the
		// current one in the tab bar.
		OtherOption.setVisibility(View.INVISIBLE);
		Selected.setVisibility(View.VISIBLE);
		
		layout_japanese = (RelativeLayout) findViewById(R.id.japanese_language);
		layout_taiwan = (RelativeLayout) findViewById(R.id.taiwan_language);
		layout_chinese = (RelativeLayout) findViewById(R.id.chinese_language);
		layout_english = (RelativeLayout) findViewById(R.id.english_language);

		imageView_japanese = (ImageView) findViewById(R.id.japanese_image);
		imageView_taiwan = (ImageView) findViewById(R.id.taiwan_image);
		imageView_chinese = (ImageView) findViewById(R.id.chinese_image);
		imageView_english = (ImageView) findViewById(R.id.english_image);

		layout_japanese.setOnClickListener(this);
		layout_taiwan.setOnClickListener(this);
		layout_chinese.setOnClickListener(this);
		layout_english.setOnClickListener(this);

		// Must run after setContentView, because each wiring method looks up its button in the
		// newly inflated layout.
		initOnClickEvent();
	}

	private void initOnClickEvent()
	{
		setTranslationToLatestBookListButtonClickEvent();

		setTranslationToBookShelfButtonClickEvent();

		setTranslationToIdPassAddBookButtonClickEvent();

		setTranslationToOtherOptionListButtonClickEvent();

		setBackButtonClickEvent();
	}

	private void initSeletedImage()
	{
		// The check order settles conflicts: Japan, then China, then Taiwan. When none of those
		// three flags is true, including on first run with nothing stored, English is marked;
		// is_other_select itself is never read here.
		if (mSharedPreferences.getBoolean("is_japan_select", false))
		{
			imageView_japanese.setVisibility(View.VISIBLE);
			imageView_taiwan.setVisibility(View.INVISIBLE);
			imageView_chinese.setVisibility(View.INVISIBLE);
			imageView_english.setVisibility(View.INVISIBLE);
		}
		else if (mSharedPreferences.getBoolean("is_china_select", false))
		{
			imageView_japanese.setVisibility(View.INVISIBLE);
			imageView_taiwan.setVisibility(View.INVISIBLE);
			imageView_chinese.setVisibility(View.VISIBLE);
			imageView_english.setVisibility(View.INVISIBLE);
		}
		else if (mSharedPreferences.getBoolean("is_taiwan_select", false))
		{
			imageView_japanese.setVisibility(View.INVISIBLE);
			imageView_taiwan.setVisibility(View.VISIBLE);
			imageView_chinese.setVisibility(View.INVISIBLE);
			imageView_english.setVisibility(View.INVISIBLE);
		}
		else
		{
			imageView_japanese.setVisibility(View.INVISIBLE);
			imageView_taiwan.setVisibility(View.INVISIBLE);
			imageView_chinese.setVisibility(View.INVISIBLE);
			imageView_english.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		initRegionalSelection();
		// Preferences are fetched after the layout because nothing in initRegionalSelection reads
		// them.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = mSharedPreferences.edit();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = mSharedPreferences.edit();
		// Preferences are loaded before initSeletedImage, which reads them, and the layout is
		// rebuilt first so the check mark lands on the current views.
		initRegionalSelection();
		initSeletedImage();
	}

	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent event)
	{

		// Back goes explicitly to the config screen and finishes; the super call's result is still
		// returned for every key.
		if (KeyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), ConfigActivity.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(KeyCode, event);
	}

	private void setBackButtonClickEvent()
	{
		// The on-screen back button takes the same route as the hardware back key.
		ImageButton backButton = (ImageButton) findViewById(R.id.back_to_otheroption);

		backButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), ConfigActivity.class);
				
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	private void setTranslationToLatestBookListButtonClickEvent()
	{
		ImageButton latestBookButton = (ImageButton) findViewById(R.id.latestbook);

		latestBookButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(getApplicationContext(), BookRegisterTopActivity.class);
				// The URL is looked up by a fixed key together with the language value UrlUtil
				// derives from the stored preferences, so it follows the current region selection.
				intent.putExtra("url", UrlUtil.getCurrentLanguageUrl("latestbook_regist_url", UrlUtil.getCurrentLanguageForUrl(mSharedPreferences)));
				intent.putExtra("title", getResources().getString(R.string.util_outer_label_latestbook_regist_title));
				startActivityForResult(intent, 0);
				finish();
			}
		});
	}

	private void setTranslationToBookShelfButtonClickEvent()
	{
		ImageView listButton = (ImageView) findViewById(R.id.home_button);

		listButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent();

				intent.setClass(getApplicationContext(), BookShelfActivity.class);

				// The destination defaults to the bookshelf and switches to one of two list
				// screens only on an exact name match; any other name, or null, keeps the
				// bookshelf.
				if ("BookListActivity".equals(mCalledClassName))
				{
					intent.setClass(getApplicationContext(), BookListActivity.class);
				}
				else if ("HistoryBookListActivity".equals(mCalledClassName))
				{
					intent.setClass(getApplicationContext(), HistoryBookListActivity.class);
				}
				// CLEAR_TOP brings an existing instance of the target forward and removes
				// activities above it instead of stacking another copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				// The result is set before finish, so a caller that started this for a result
				// receives 1014 with the same intent.
				RegionalSelectionActivity.this.setResult(1014, intent);
				startActivity(intent);
				finish();
			}
		});
	}

	private void setTranslationToIdPassAddBookButtonClickEvent()
	{
		ImageButton idpassButton = (ImageButton) findViewById(R.id.idpass);

		idpassButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(getApplicationContext(), BookRegisterTopActivity.class);
				// Same flow as the latest-book button, but with the ID/password registration key
				// and title.
				intent.putExtra("url", UrlUtil.getCurrentLanguageUrl("idpass_regist_url", UrlUtil.getCurrentLanguageForUrl(mSharedPreferences)));
				intent.putExtra("title", getResources().getString(R.string.util_outer_label_idpass_regist_title));
				startActivityForResult(intent, 0);
				finish();
			}
		});
	}

	private void setTranslationToOtherOptionListButtonClickEvent()
	{
		// This is the highlighted image made visible in initRegionalSelection, not the hidden
		// button with the other id.
		ImageView OtherOption = (ImageView)findViewById(R.id.otheroption_selected);
		
		OtherOption.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(getApplicationContext(),ConfigActivity.class);
				startActivityForResult(intent, 0);
				finish();
			}
		});
	}
	
	@Override
	public void onClick(View v)
	{
		// Each case shows only its own check mark and writes all four flags, so exactly one is
		// true after any tap. commit writes synchronously, so the choice is stored before any
		// button can leave the screen.
		switch (v.getId())
		{

		case R.id.japanese_language:
			imageView_japanese.setVisibility(View.VISIBLE);
			imageView_taiwan.setVisibility(View.INVISIBLE);
			imageView_chinese.setVisibility(View.INVISIBLE);
			imageView_english.setVisibility(View.INVISIBLE);
			editor.putBoolean("is_japan_select", true);
			editor.putBoolean("is_taiwan_select", false);
			editor.putBoolean("is_china_select", false);
			editor.putBoolean("is_other_select", false);
			editor.commit();
			break;

		case R.id.taiwan_language:
			imageView_japanese.setVisibility(View.INVISIBLE);
			imageView_taiwan.setVisibility(View.VISIBLE);
			imageView_chinese.setVisibility(View.INVISIBLE);
			imageView_english.setVisibility(View.INVISIBLE);
			editor.putBoolean("is_japan_select", false);
			editor.putBoolean("is_taiwan_select", true);
			editor.putBoolean("is_china_select", false);
			editor.putBoolean("is_other_select", false);
			editor.commit();
			break;

		case R.id.chinese_language:
			imageView_japanese.setVisibility(View.INVISIBLE);
			imageView_taiwan.setVisibility(View.INVISIBLE);
			imageView_chinese.setVisibility(View.VISIBLE);
			imageView_english.setVisibility(View.INVISIBLE);
			editor.putBoolean("is_japan_select", false);
			editor.putBoolean("is_taiwan_select", false);
			editor.putBoolean("is_china_select", true);
			editor.putBoolean("is_other_select", false);
			editor.commit();
			break;

		case R.id.english_language:
			imageView_japanese.setVisibility(View.INVISIBLE);
			imageView_taiwan.setVisibility(View.INVISIBLE);
			imageView_chinese.setVisibility(View.INVISIBLE);
			imageView_english.setVisibility(View.VISIBLE);
			editor.putBoolean("is_japan_select", false);
			editor.putBoolean("is_taiwan_select", false);
			editor.putBoolean("is_china_select", false);
			// The English row sets is_other_select; initSeletedImage marks English whenever the
			// other three flags are false, which matches this state.
			editor.putBoolean("is_other_select", true);
			editor.commit();
			break;

		// Clicks from any other view are ignored.
		default:
			;
		}
	}
}
