/*
 * Shows a five-page tutorial in a ViewFlipper, paged by arrow buttons or horizontal flings, with a
 * full-width page counter in the title. mPageNo is the only record of the current page. init
 * rebuilds the flipper with the pages rotated so the current one comes first, drawPage sets
 * buttons and title from it, and turnLeft/turnRight change it and step the flipper. Leaving
 * through the done button or the marked area of the last page stores "message" as true and opens
 * the bookshelf.
 */
package com.dalvivo.myapp.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.IOException;
import java.io.InputStream;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.util.ViewUtil;
import com.dalvivo.myapp.R;
import com.dalvivo.myapp.activity.bookshelf.BookShelfActivity;

/**
 * アプリのチュートリアルを行う画面です。
 */
public class TutorialActivity extends ActiBookBaseActivity implements GestureDetector.OnGestureListener
{
    private static final int[] PAGE_IMAGE_IDS =
    {
	    R.drawable.help_txt01, R.drawable.help_txt02, R.drawable.help_txt03, R.drawable.help_txt04, R.drawable.help_txt05,
    };
    /**
     * Must stay at most 9, because toWideNum converts only single digits and the title shows this
     * count.
     */
    private static final int NUM_OF_PAGES = PAGE_IMAGE_IDS.length;
    private ViewFlipper mTutoFlipper;
    /**
     * Zero-based page index, kept within 0 to NUM_OF_PAGES - 1 by the guards in turnLeft and
     * turnRight; it survives the rebuild on each resume.
     */
    private int         mPageNo = 0;
    private GestureDetector mDetector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Android端末が横向きや縦向きに変更された場合の処理。
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
    }

    
    @Override
    public void onStart() {
	super.onStart();
    }

    @Override
    public void onResume() {
	super.onResume();
	this.init();
	this.drawPage();
    }

    private void init()
    {
	setContentView(R.layout.tutorial);
	Display display = getWindowManager().getDefaultDisplay();
	int displayW = display.getWidth();
	int displayH = display.getHeight();
	// Children are added starting at mPageNo and wrapping around, so the first child, which is the
	// one displayed, is the current page. With mPageNo 2 the order is 2,3,4,0,1; because the
	// flipper wraps, showPrevious from there reaches the child for page 1.
	if (mTutoFlipper != null) mTutoFlipper.removeAllViews();
	mDetector = null;
	mTutoFlipper = (ViewFlipper)findViewById(R.id.tutoFlipper);
	for (int i=0; i<PAGE_IMAGE_IDS.length; i++){
	    ImageView iv = new ImageView(this);
	    BitmapFactory.Options opt = new BitmapFactory.Options();
	    // The first pass reads only the image size into opt without allocating pixels, so
	    // decodePage returns null for it.
	    opt.inJustDecodeBounds = true;
	    opt.inScaled = false;
	    opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    int idx = ( mPageNo + i ) % PAGE_IMAGE_IDS.length;
	    decodePage(PAGE_IMAGE_IDS[idx], opt);
	    // The downscale factor is the image height divided by the shorter screen side, with
	    // integer division: for example 1600 / 480 = 3. The decoder rounds this down to a power of
	    // two, giving 2, and a value of 0 or 1 means no downscaling.
	    opt.inSampleSize = opt.outHeight / (displayW>displayH?displayH:displayW);
	    opt.inJustDecodeBounds = false;
	    opt.inScaled = true;
	    Bitmap bmp = decodePage(PAGE_IMAGE_IDS[idx], opt);
	    iv.setImageBitmap(bmp);
	    FrameLayout.LayoutParams fll = new FrameLayout.LayoutParams(bmp.getWidth(), bmp.getHeight());

	    // The first and last pages fill the flipper while the rest keep their natural size; the
	    // bitmap size given above is always overwritten here.
	    if (idx == 0|| idx == 4) {
		fll.width = FrameLayout.LayoutParams.FILL_PARENT;
		fll.height = FrameLayout.LayoutParams.FILL_PARENT;
	    } else {
	    fll.width = FrameLayout.LayoutParams.WRAP_CONTENT;
	    fll.height = FrameLayout.LayoutParams.WRAP_CONTENT;
	    }
	    
	    if(idx == 4){
		// 最終ページ画像上のボタン領域がタッチされたら本棚へ移動する
		iv.setOnTouchListener(new View.OnTouchListener(){
		    public boolean onTouch(View v, MotionEvent event) {
			// Converts the touch into a fraction of the drawn image. The matrix translation is
			// subtracted from the point, and the image size is taken as the view size minus twice
			// that translation, which holds while the image is centred as set below.
			Matrix matrix = iv.getImageMatrix();
			
			float x = event.getX();
			float y = event.getY();
			float[] values = new float[9];
			matrix.getValues(values);
			float x_inImage = x - values[2];
			float y_inImage = y - values[5];
			float imageWith = v.getWidth() - 2 * values[Matrix.MTRANS_X];
			float imageHeight = v.getHeight() - 2 * values[Matrix.MTRANS_Y];
			float x_rate = x_inImage / imageWith;
			float y_rate = y_inImage / imageHeight;
			if(x_rate > 0.16796875f && x_rate < 0.85546875f && y_rate > 0.678571428571f && y_rate < 0.821428571429f)
			{
			SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(TutorialActivity.this);
			preference.edit().putBoolean("message", true).commit();
			Intent intent = new Intent(TutorialActivity.this, BookShelfActivity.class);
			startActivity(intent);
			finish();
			}
			// Returning false leaves the touch unconsumed here, so it can fall through to the
			// activity's gesture detector and flings still work on this page.
			return false;
		    }
		});
	    }
	    
	    fll.gravity = Gravity.CENTER;
	    iv.setLayoutParams(fll);
	    mTutoFlipper.addView(iv);
	}
	
	ImageButton doneButton = (ImageButton)findViewById(R.id.doneButton);
	// Same exit as the touch area on the last page: it stores the flag, then opens the bookshelf.
	doneButton.setOnClickListener(new View.OnClickListener(){
	    public void onClick(View v) {
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(TutorialActivity.this);
		preference.edit().putBoolean("message", true).commit();
		Intent intent = new Intent(TutorialActivity.this, BookShelfActivity.class);
		startActivity(intent);
		finish();
	    }});
	
	ImageButton left_arrow_button = (ImageButton)findViewById(R.id.left_arrow_button);
	// The left arrow steps back through turnRight, and the right arrow steps forward through
	// turnLeft.
	left_arrow_button.setOnClickListener(new View.OnClickListener(){
	    public void onClick(View v) {
            turnRight();
	    }});
	ImageButton right_arrow_button = (ImageButton)findViewById(R.id.right_arrow_button);
	right_arrow_button.setOnClickListener(new View.OnClickListener(){
	    public void onClick(View v) {
           turnLeft();
	    }});
	
        // onTouchEvent uses mDetector without a null check, so touches depend on init having run.
        mDetector = new GestureDetector(this, this);
        
    }
    private void drawPage()
    {
	// ボタンを設定する。
	ImageButton button = (ImageButton)findViewById(R.id.doneButton);
	ImageButton left_arrow_button = (ImageButton)findViewById(R.id.left_arrow_button);
	ImageButton right_arrow_button = (ImageButton)findViewById(R.id.right_arrow_button);
	button.setVisibility(View.VISIBLE);
	// On the first page only the forward arrow shows. On the last page the done button shows, the
	// forward arrow hides and the back arrow keeps its current visibility. Middle pages show both
	// arrows and hide done.
	if (mPageNo == NUM_OF_PAGES-1 || mPageNo == 0)
	{
	    if(mPageNo == 0){
		button.setVisibility(View.INVISIBLE);
		right_arrow_button.setVisibility(View.VISIBLE);
		left_arrow_button.setVisibility(View.INVISIBLE);
	    }
	    else{
	    button.setVisibility(View.VISIBLE);
	    right_arrow_button.setVisibility(View.INVISIBLE);
	    }
	}
	else{
	    button.setVisibility(View.INVISIBLE);
	    left_arrow_button.setVisibility(View.VISIBLE);
	    right_arrow_button.setVisibility(View.VISIBLE);
	}
	
	// 題名を設定する。
	TextView text = (TextView)findViewById(R.id.title);
	StringBuilder pageNoWide = new StringBuilder();
	// The page number is passed as a char code; for example, index 2 with five pages shows "３／５"
	// after the title and two spaces.
	pageNoWide.append((toWideNum((char)(mPageNo+1))));
	pageNoWide.append('／');
	pageNoWide.append(toWideNum((char)NUM_OF_PAGES));
	text.setText(getString(R.string.outer_label_tutorial_title)+"  "+pageNoWide);
    }
    private Bitmap decodePage(int resId, BitmapFactory.Options opt) {
	InputStream in = getResources().openRawResource(resId);
	// The stream is closed in finally even when decoding throws, and an error from close is
	// ignored.
	try {
	    return BitmapFactory.decodeStream(in, null, opt);
	} finally {
	    try { in.close(); } catch (IOException e) { }
	}
    }
    // 0〜9の数値を全角数字に変換する
    private char toWideNum(char c) {
	switch(c) {
	case 0:
	    return 0xFF10;
	case 1:
	    return 0xFF11;
	case 2:
	    return 0xFF12;
	case 3:
	    return 0xFF13;
	case 4:
	    return 0xFF14;
	case 5:
	    return 0xFF15;
	case 6:
	    return 0xFF16;
	case 7:
	    return 0xFF17;
	case 8:
	    return 0xFF18;
	case 9:
	    return 0xFF19;
	}
	// Any value outside 0 to 9 throws.
	throw new IllegalArgumentException();
    }
    private void turnRight() {
	// At page 0 nothing happens, so the flipper's wrap-around never shows the last page from the
	// first.
	if (mPageNo > 0 ) {
	    mPageNo--;
	    // drawPage runs before the flip, so buttons and title update together with the step.
	    drawPage();
	    mTutoFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
	    mTutoFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));
	    mTutoFlipper.showPrevious();
	}
    }
    private void turnLeft() {
	// At the last page nothing happens, so the flipper never wraps forward to the first page.
	if (mPageNo+1 < NUM_OF_PAGES ) {
	    mPageNo++;
	    drawPage();
	    mTutoFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));
	    mTutoFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
	    mTutoFlipper.showNext();
	}
    }
 
@Override 
public boolean onTouchEvent(MotionEvent event){

	// Every touch that reaches the activity is passed to the gesture detector, and false is
	// returned regardless.
	this.mDetector.onTouchEvent(event);
	return false;
}
public boolean onDown(MotionEvent e) {
    return false;
}
public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	float velocityY) {
    // The start event can be null, and in that case the fling is ignored.
    if(e1 != null){
    /** *********スワイプ距離を判定********** */
    float swipe_x = e2.getX() - e1.getX();
    float swipe_y = e2.getY() - e1.getY();
    float absolute_swipe_x = Math.abs(swipe_x);
    float absolute_swipe_y = Math.abs(swipe_y);
    float degree;
    degree = absolute_swipe_y/absolute_swipe_x;
    // The angle from horizontal is atan(|dy|/|dx|), and swipes at 30 degrees or steeper are
    // ignored. For example, dx 100 and dy 50 give about 26.6 degrees and turn a page, while dy 60
    // gives about 31 and does not. dx 0 gives infinity, 90 degrees, and is rejected; when both are
    // 0 the result is NaN, which passes the check, and then neither branch runs.
    float degree_atan = (float) Math.toDegrees(Math.atan(degree));
    if (degree_atan>=30){
    	return false;
    }
    // A rightward swipe goes back a page and a leftward swipe goes forward.
    if(swipe_x > 0){
	turnRight();
    }
    else if(swipe_x < 0){
	turnLeft();
    }
    
    }
    return false;
}
public void onLongPress(MotionEvent e) {
}
public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
	float distanceY) {
    return false;
}
public void onShowPress(MotionEvent e) {
    
}
public boolean onSingleTapUp(MotionEvent e) {
    return false;
}
    @Override
    protected void onDestroy() {
        ViewUtil.cleanupView(mTutoFlipper);
	super.onDestroy();
    }
}
