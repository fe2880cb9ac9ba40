/*
 * Shows a book's table of contents as a single-line list built from label and page-number arrays
 * passed in the launching intent. Choosing an entry finishes with RESULT_OK and a result intent
 * holding the zero-based page index, while the thumbnail tab finishes with
 * RESULT_TRANSITION_TO_THUMBNAIL so the caller can switch screens. The isPauseBgmOnPause flag
 * links the lifecycle methods: onResume sets it, transitions and the back key clear it, and
 * onPause pauses background music only while it is still set.
 */
package com.dalvivo.actibook.viewer.index;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.activity.viewer.SlideViewerActivity;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.bgm.entity.BgmInfo;
import com.dalvivo.actibook.bgm.util.BgmUtil;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.media.entity.MediaState;
import com.dalvivo.actibook.viewer.constants.ViewerConstants;

public class IndexListActivity extends ActiBookBaseActivity {

    protected AppApplication application;

    private int mPageCount = 0;
    /**
     * One-based page numbers, matched by position to the labels shown in the list; the intent must
     * supply this array, since onCreate reads its length.
     */
    private int indexes[];
    private ImageButton mThumbnailButton;
    private ImageButton mIndexButton;
    private ImageView mThumbnailSelected;
    private ImageView mIndexSelected;

    /**
     * onPause 時に音楽を一時停止するか否か。
     * 画面遷移時など、音楽を止めない場合は false にする。
     */
    private boolean isPauseBgmOnPause;

    private BgmInfo bookMusicInfo;
    private BgmInfo pageMusicInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppInfo.getLayoutIdentifier("index"));
        application = (AppApplication) getApplication();
        Intent intent = getIntent();
        String[] indexLabels = intent.getStringArrayExtra("indexLabels");
        indexes = intent.getIntArrayExtra("indexPages");
        // Falls back to -1 when the extra is absent, which makes the click range check reject
        // every entry.
        mPageCount = intent.getIntExtra("total", -1);
        this.bookMusicInfo = intent.getParcelableExtra("book_music");
        this.pageMusicInfo = intent.getParcelableExtra("page_music");

        mThumbnailSelected = (ImageView) findViewById(AppInfo.getIdIdentifier("thumb_selected"));
        mThumbnailButton = (ImageButton) findViewById(AppInfo.getIdIdentifier("ThumbnailButton"));
        mIndexSelected = (ImageView) findViewById(AppInfo.getIdIdentifier("index_selected"));
        mIndexButton = (ImageButton) findViewById(AppInfo.getIdIdentifier("IndexButton"));
        // This screen is the index tab, so its button is hidden and the selected marker shown in
        // its place.
        mIndexButton.setVisibility(View.INVISIBLE);
        mIndexSelected.setVisibility(View.VISIBLE);

        ListView list = (ListView) findViewById(AppInfo.getIdIdentifier("ListView"));
        list.setOnItemClickListener(new ClickEvent());
        list.setScrollingCacheEnabled(false);
        // With no entries the empty-state text replaces the list; the adapter is still attached
        // below.
        if (indexes.length == 0) {
            TextView text = (TextView) findViewById(AppInfo.getIdIdentifier("empty"));
            list.setVisibility(View.GONE);
            text.setVisibility(View.VISIBLE);
        }
        list.setAdapter(new CustomAdapter(this, android.R.layout.simple_list_item_1, indexLabels));
        setMenuClickEvent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set again on every resume so that a later pause stops the music unless a transition
        // clears the flag again.
        this.isPauseBgmOnPause = true;

        MediaState mediaState = application.getMediaState();
        int type = mediaState.getMediaType();
        int state = mediaState.getState();

        // Link music whose state is 2 is resumed where it stopped; in every other case book or
        // page music is started from the infos received in onCreate.
        if ((type == ViewerConstants.PAGE_LINK_MUSIC_TYPE || type == ViewerConstants.LINK_MUSIC_TYPE)
                && state == 2) {
            BgmUtil.resume(this);
        } else {
            // 通常はこれで再生します。
            BgmUtil.playBookOrPageMusic(this, bookMusicInfo, pageMusicInfo);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.isPauseBgmOnPause) {
            BgmUtil.pause(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves the screen with the music still playing; any other key sets the pause flag
        // again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            isPauseBgmOnPause = false;
        } else {
            isPauseBgmOnPause = true;
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Only the thumbnail tab gets a listener, because the index tab is the current screen.
     */
    public void setMenuClickEvent() {
        //"すべてのページ"クリック時
        mThumbnailButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mThumbnailButton.setVisibility(View.GONE);
                mThumbnailSelected.setVisibility(View.VISIBLE);
                mIndexButton.setVisibility(View.VISIBLE);
                mIndexSelected.setVisibility(ImageView.GONE);
                // 音楽を止めずに遷移
                isPauseBgmOnPause = false;
                setResult(ViewerConstants.RESULT_TRANSITION_TO_THUMBNAIL);
                finish();
            }
        });//mThumbnailButton
    }

    /**
     * 画面遷移
     */
    public class ClickEvent implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            // Accepts page numbers from 0 to mPageCount inclusive and converts them to zero-based
            // indexes; e.g. with 20 pages an entry for page 5 passes and is sent back as index 4.
            if (indexes[arg2] >= 0 && indexes[arg2] <= mPageCount) {
                // 音楽を止めずに遷移
                isPauseBgmOnPause = false;
                // The intent only carries result data back to the caller through setResult;
                // nothing is started here.
                Intent intent = new Intent(getApplicationContext(), SlideViewerActivity.class);
                intent.putExtra("index", indexes[arg2] - 1);
                setResult(Activity.RESULT_OK, intent);
                finish();

            }
        }
    }

    /**
     * Adapter
     */
    public class CustomAdapter extends ArrayAdapter<String> {
        public CustomAdapter(Context context, int tvResource, String[] indexs) {
            super(context, tvResource, indexs);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // The cast relies on simple_list_item_1 having a TextView as its root, which
            // ArrayAdapter returns for each row.
            TextView text = (TextView) view;
            // Long labels are cut to one line ending in an ellipsis and drawn in dark gray.
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setSingleLine(true);
            text.setTextColor(Color.rgb(50, 50, 50));
            return view;
        }
    }

}
