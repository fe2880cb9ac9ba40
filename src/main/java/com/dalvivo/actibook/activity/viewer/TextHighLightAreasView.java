/*
 * Draws search-match highlights as tinted ImageViews inside an AbsoluteLayout taken from the
 * activity, one view per match on the shown page or spread pair. getTextHighLight rebuilds both
 * the child views and currentHighLights from TextSearchActivity.matchTexts. The other methods
 * index the two by the same position, so they must stay in step. The two changeTextHighLightScale
 * methods size and place each view from the match's page coordinates and the scale, and
 * scrollTextHighLight follows the image's translation. init must run before any other call.
 */
package com.dalvivo.actibook.activity.viewer;

import android.content.Context;
import android.graphics.Color;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.dalvivo.actibook.entity.Text;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.util.ViewerUtil;
import com.dalvivo.actibook.viewer.search.TextSearchActivity;

import java.util.ArrayList;
import java.util.Iterator;

public class TextHighLightAreasView extends AbsoluteLayout {

	private BaseViewerActivity mViewer;
	private AbsoluteLayout mTextHighLightArea;
	private ViewerState mState;
	/**
	 * Index into TextSearchActivity.matchTexts of the selected match; any negative value means
	 * none is selected.
	 */
	private int mChoiceTextHighLight = -1;
	/**
	 * Parallel to the layout's children: entry i is the match drawn by child i.
	 */
	ArrayList<Text> currentHighLights = new ArrayList<Text>();

	public TextHighLightAreasView(Context context) {
		super(context);
	}

	public void init(BaseViewerActivity mActivity){
		mViewer = mActivity;
		mState = mActivity.mState;
		// The layout is looked up by a resource name resolved through AppInfo.
		mTextHighLightArea = (AbsoluteLayout)mViewer.findViewById(AppInfo.getIdIdentifier("TextHightLights"));
	}
	
	public void displayTextHighLight(int pageno){
		displayTextHighLight(pageno, false);
	}
	
	public void displayTextHighLight(int pageno, boolean isPushMenu){
		
		// Re-lays out and re-scrolls, then recolours each child, so a changed selection becomes
		// visible only after this call.
		changeTextHighLightScale();
		scrollTextHighLight();
		int countLinks = mTextHighLightArea.getChildCount();
		for(int i=0; i<countLinks; i++){
			mTextHighLightArea.getChildAt(i).setBackgroundColor(getTextHighLightColor(currentHighLights.get(i)));
		}
		
	}
	/**
	 * The views stay in place; only their colour is set fully transparent.
	 */
	public void hideTextHighLight(){
		int countLinks = mTextHighLightArea.getChildCount();
		for(int i=0; i<countLinks; i++){
			mTextHighLightArea.getChildAt(i).setBackgroundColor(Color.argb(0, 0, 0, 0));
		}
	}
	public void scrollTextHighLight(){
		// Negating the image translation moves the overlay with the page; for example, translate X
		// -120 scrolls to 120.
		mTextHighLightArea.scrollTo(
				(int)-this.mState.getCurrentView().getTranslateX(),(int)-this.mState.getCurrentView().getTranslateY());
	}
	/*
	 * テキストハイライトを再配置
	 */
	public void changeTextHighLightScale(){
		int countLinks = mTextHighLightArea.getChildCount();
		for(int i=0; i<countLinks; i++){
			Text link = currentHighLights.get(i);
			float mPageRatio = mState.mPageSize;
			int mRandX =(int)ViewerUtil.getPostTranslateY(mState.mDisplayInfo.getHeightPixels(), mState.getBookHf(), mPageRatio,
					mState.getOrientation(), mState.isMinScale(), mState.mIsSpread);
			int mRandY = (int)ViewerUtil.getPostTranslateX(mState.mDisplayInfo.getWidthPixels(), mState.getBookWf(), mPageRatio,
					mState.getOrientation(), mState.isMinScale(), mState.mIsSpread);
			float mCurrentScale = mState.getCurrentScale();
			
			float kiso = 1;
			// For an HD book, match coordinates are scaled by the book width divided by the book's
			// stored width; otherwise they stay at 1.
			if(this.mState.isHasHDBook()){
				kiso =  mState.getBookWf() /  mState.mBook.getW();
			}
			
			// Values are truncated to int after the page ratio and again after the scale. For
			// example, width 50, kiso 1, ratio 2 and scale 1.5 give 100, then 150.
			float new_w = (int)(link.getW() * kiso * mPageRatio);
			float new_h = (int)(link.getH() * kiso * mPageRatio);
			float new_x = (int)(link.getX() * kiso * mPageRatio);
			float new_y = (int)(link.getY() * kiso * mPageRatio);
			
		    mRandX = (int)(mRandX * mCurrentScale);
		    mRandY = (int)(mRandY * mCurrentScale);   
		    
		    LayoutParams params = new LayoutParams((int)(new_w * mCurrentScale), (int)(new_h * mCurrentScale),
		    	 (int)(new_x * mCurrentScale), (int)(new_y * mCurrentScale));
		    
		    // In a landscape spread, matches on the right page shift right by one scaled page
		    // width.
		    if(mState.isLandscape() && mState.mIsSpread && link.getPageNum() == mState.getSpreadRightPageNo(mState.getCurrentPageNo())){
		    	params.x +=(int)(mState.getBookWf() * mPageRatio * mCurrentScale);
		    }
		    mTextHighLightArea.getChildAt(i).setLayoutParams(params);
		    
	    }
		// The scroll is reset before the translation is reapplied, so the new positions are
		// measured from the origin.
		mTextHighLightArea.scrollTo(0, 0);
		scrollTextHighLight();
	}
	
	public void changeTextHighLightScale(ImageView image,int convertLevel){
		
		// During a pinch-in, this falls back to the current-scale layout and ignores image and
		// convertLevel.
		if(mState.mIsNowPinchIn){
			changeTextHighLightScale();
		}
		else{
			int countLinks = mTextHighLightArea.getChildCount();
			for(int i=0; i<countLinks; i++){
				Text link = currentHighLights.get(i);
				// The ratio comes from the display and book sizes at the magnification for
				// convertLevel.
				float mPageRatio = ViewerUtil.getPostScale(mState.mDisplayInfo.getWidthPixels(), mState.mDisplayInfo.getHeightPixels(),
						mState.getBookWf(), mState.getBookHf(), mState.getOrientation(),mState.getMagnification(convertLevel),mState.mIsSpread);

				  int mRandX =(int)ViewerUtil.getPostTranslateY(mState.mDisplayInfo.getHeightPixels(), mState.getBookHf(), mPageRatio,
						 mState.getOrientation(), mState.isMinScale(), mState.mIsSpread);
				  int mRandY = (int)ViewerUtil.getPostTranslateX(mState.mDisplayInfo.getWidthPixels(), mState.getBookWf(), mPageRatio, 
						 mState.getOrientation(), mState.isMinScale(), mState.mIsSpread);

				  // At a nonzero level, or in landscape without spread, the ratio becomes 3. The
				  // params are then rebuilt below from the image view's scale and without the
				  // translate offsets.
				  if(convertLevel != 0 || mState.isLandscape() && !mState.mIsSpread ) mPageRatio = 3f;
				  
				  float new_w = (int)(link.getW() * mPageRatio);
				  float new_h = (int)(link.getH() * mPageRatio);
				  float new_x = (int)(link.getX() * mPageRatio);
				  float new_y = (int)(link.getY() * mPageRatio);
				  
				  LayoutParams params = new LayoutParams((int)new_w, (int)new_h, (int)new_x + mRandY, (int)new_y + mRandX);
		            
				  if(convertLevel != 0 || mState.isLandscape() && !mState.mIsSpread ) {
					float w = mViewer.getScaleByImageView(image);
					float h = w;
					params = new LayoutParams((int)(new_w * w),(int)(new_h * h),(int)(new_x * w),(int)(new_y * h));
				  }
		            
				if(mState.isLandscape() && mState.mIsSpread && link.getPageNum() == mState.getSpreadRightPageNo(mState.getCurrentPageNo())){
					 
					if(convertLevel==0) params.x +=(int)(mState.getBookWf() * mPageRatio);
					else{
						float w = mViewer.getScaleByImageView(image);
						mPageRatio = 3f;
						params.x +=(int)(mState.getBookWf() * mPageRatio* w);
					}
				}
				
				mTextHighLightArea.getChildAt(i).setLayoutParams(params);
			}  
			mTextHighLightArea.scrollTo(0, 0); 

			// At level 0 in portrait or landscape spread, both the image and the overlay return to
			// the origin; in other cases the overlay follows the translation.
			if(convertLevel==0 && mState.isPortrait() || convertLevel==0 && mState.isLandscape() && this.mState.mIsSpread){
				image.scrollTo(0, 0);
				mTextHighLightArea.scrollTo(0, 0); 
				mTextHighLightArea.scrollTo(0, 0); 
			}else{
				scrollTextHighLight();
			}
		}
		
		
	}
	
	public ImageView createTextHighLight(Text text){
		
		// Each highlight is a blank ImageView; only its background colour and layout params carry
		// the match.
		ImageView link = new ImageView(this.mViewer.getApplicationContext());
		link.setBackgroundColor(getTextHighLightColor(text));
		
		return link;
	}
    /**
     * TextHighLightがカレントTextHighLightかを判定
     * @param text 判定するText
     * @return カレントTextHighLightの場合、true、それ以外の場合、false
     */
    public boolean isCurrentChoiceHighLight(Text text) {
    	boolean result;
    	// An index outside matchTexts, for example one left after a new search, means no match is
    	// selected.
    	if (mChoiceTextHighLight < 0) {
    		result = false;
    	} 
    	else if ( mChoiceTextHighLight >= TextSearchActivity.matchTexts.size()) {
    		result = false;
    	}
    	else {
    		result = text.equals(TextSearchActivity.matchTexts.get(mChoiceTextHighLight));
    	}
    	
    	return result;
    }
	
    public int getTextHighLightColor(Text text){

    	String color = "";
    	if(isCurrentChoiceHighLight(text)){
    		// An empty colour setting in the book falls back to the built-in value for the
    		// selected or normal state.
    		if(mState.mBook.getPageSearchSelectedColor().equals("")){
    			color = "255000000";
    		}else{
    			color = mState.mBook.getPageSearchSelectedColor();
    		}
    	}else{
    		if(mState.mBook.getPageSearchColor().equals("")){
    			color = "000255000";
    		}else{
    			color = mState.mBook.getPageSearchColor();
    		}
    	}
    	// Colours are nine decimal digits, three per channel. For example, 012034056 gives r 12, g
    	// 34, b 56, drawn at alpha 75 of 255. A shorter string or one with non-digits throws.
    	int r = Integer.valueOf(color.substring(0, 3));
    	int g = Integer.valueOf(color.substring(3, 6));
    	int b = Integer.valueOf(color.substring(6, 9));
    	return Color.argb(75, r, g, b);
    }
    
	public void getTextHighLight(int pageno){
		Iterator<Text> it = TextSearchActivity.matchTexts.iterator();
		
		// Views and the list are cleared together so their indices stay aligned. In landscape
		// spread, a match is kept when it is on either page of the pair; otherwise it is kept only
		// when it is on pageno.
		mTextHighLightArea.removeAllViews();
		
		currentHighLights = new ArrayList<Text>();
		while(it.hasNext()) {
			Text text = it.next();
			
			if(!mState.isPortrait() && mState.mIsSpread){
				if(text.getPageNum() == mState.getSpreadLeftPageNo(pageno) ){

					mTextHighLightArea.addView(createTextHighLight(text));
					currentHighLights.add(text);
				}
				if(text.getPageNum() == mState.getSpreadRightPageNo(pageno) ){

					mTextHighLightArea.addView(createTextHighLight(text));
					currentHighLights.add(text);

				}
			}else{
				if(text.getPageNum() == pageno){
				
					mTextHighLightArea.addView(createTextHighLight(text));
					currentHighLights.add(text);
				}
				
			}

		}
	}
	
    /**
     * 現在選択状態の色を変更したTextHighLight
     * @param highLight 選択状態にするTextHighLightのindex
     */
	public void setChoiceTextHighLight(int highLight) {
		// Stores the index only; call displayTextHighLight to recolour.
		mChoiceTextHighLight = highLight;
	}
	
	
}
