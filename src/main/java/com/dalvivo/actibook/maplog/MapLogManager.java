/*
 * Turns reader actions into analytics records and hands them to an AWSKinesisSender. Each track
 * method asks the shared TrackEventFactory for a TrackEvent, copies its category, action and label
 * into a MapLogBean together with a book URL and HL value, and passes it to saveLog, which wraps
 * it in a bundle of type 101; the showDialog hook then receives the same fields. Separately, a
 * timer started in the constructor sends a bundle of type 102 with no data to the same sender
 * every five seconds. Every track method dereferences the factory, so initTrackEventFactory must
 * have built it before any of them is called.
 */
package com.dalvivo.actibook.maplog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dalvivo.actibook.activity.viewer.ViewerState;
import com.dalvivo.actibook.component.TrackEvent;
import com.dalvivo.actibook.component.TrackEventFactory;
import com.dalvivo.actibook.entity.Link;
import com.dalvivo.actibook.util.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

public class MapLogManager {
	private TrackEventFactory factory;
	private Context context;
	/**
	 * Created with the instance; its background thread runs timerTask until stop() cancels it.
	 */
	private Timer timer = new Timer();
	private AWSKinesisSender mAWSKinesisSender;
	private static final boolean isDebug = false;
	/**
	 * Reuses the stored event number rather than generating a new one, passes no book URL, and
	 * always rebuilds the factory.
	 */
	public MapLogManager(Context context) {
		this(context,false,null,true);
	}

	/**
	 * Order matters: the factory and sender are set up before the timer is scheduled, so the first
	 * run, one second later, finds mAWSKinesisSender assigned; later runs follow every 5,000 ms.
	 */
	public MapLogManager(Context context,boolean isGeneratorEventNum,String bookURL,boolean isForceRefresh) {
		this.context = context;
		initTrackEventFactory(context,isGeneratorEventNum,bookURL,isForceRefresh);
		mAWSKinesisSender = new AWSKinesisSender();
		timer.schedule(timerTask, 1000,5*1000);
	}

	/**
	 * Cancels the timer and its thread. Events tracked afterwards are still saved, and the next
	 * type-102 bundle of another manager submits them.
	 */
	public void stop() {
		timer.cancel();
	}
	/**
	 * Stores two identifiers in the default shared preferences and seeds a new factory with them
	 * and bookURL; when isForceRefresh is false nothing runs and the existing factory field is
	 * left as it is.
	 */
	public void initTrackEventFactory(Context context,boolean isGeneratorEventNum,String bookURL,boolean isForceRefresh) {
		if( isForceRefresh )
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			String deviceUniqeNumber = pref.getString("DeviceUniqueNumber_maplog", null);
			// The device number is created only when the key is missing and is read back on every
			// later call, so it stays the same across instances and restarts until the preference
			// is cleared.
			if( deviceUniqeNumber == null ) 
			{
				deviceUniqeNumber = LogUtil.CreateUniqueNumber();
				// commit() writes synchronously, so the stored value is in place before the
				// factory is built.
				pref.edit().putString("DeviceUniqueNumber_maplog",deviceUniqeNumber).commit();
			}
			
			factory = new TrackEventFactory();
			
			String eventUniqueNumber = null;
			// True always replaces the stored event number; false reuses it and creates one only
			// when the key is missing, as on a first run.
			if( isGeneratorEventNum )
			{
				eventUniqueNumber = LogUtil.CreateUniqueNumber();
				pref.edit().putString("EventUniqueNumber_maplog",eventUniqueNumber).commit();	
			}
			else
			{
				eventUniqueNumber = pref.getString("EventUniqueNumber_maplog",eventUniqueNumber);
				if( eventUniqueNumber == null )
				{
					eventUniqueNumber = LogUtil.CreateUniqueNumber();
					pref.edit().putString("EventUniqueNumber_maplog",eventUniqueNumber).commit();					
				}
			}
			
			factory.init(deviceUniqeNumber,eventUniqueNumber,bookURL);
		}
	}
	/**
	 * Reads the title, cover and direction flags from mState.mBook; unlike the link and search
	 * methods it does not call setBookUrl, so the factory keeps the URL from init or from the last
	 * setBookUrl.
	 */
	public void trackOpenBookEvent(ViewerState mState,String userID,String groupID) {
		TrackEvent event = factory.createOpenBookEvent(mState.mBook.getTitle(), userID, groupID,mState.mBook.getIsHavingCover(),mState.mBook.getToRight());
		MapLogBean.Params params = new MapLogBean.Params(event.getCategory(), event.getAction(), event.getLabel());
		MapLogBean mapLogBean = new MapLogBean(mState.mBookUrl, mState.mBook.getHL(), params);
		saveLog(mapLogBean);
		showDialog(mapLogBean.params.category,mapLogBean.params.action,mapLogBean.params.label,mapLogBean.params.value);
	}
	
	/**
	 * Joins the four fields with newlines; Java string concatenation renders a null field as the
	 * text null.
	 */
	protected void showDialog(String category,String action,String label,String value) {
		showDialog(category + "\n" + action + "\n" + label + "\n" + value);
	}
	
	/**
	 * Empty hook; a subclass can override it to display each logged event.
	 */
	protected void showDialog(final String content) {
	}
	
	/**
	 * Type 101 marks a bundle that carries the bean under "data"; putSerializable requires
	 * MapLogBean to be Serializable.
	 */
	private void saveLog(MapLogBean mapLogBean) {
		Bundle bundle = new Bundle();
		bundle .putInt("type", 101);
		bundle.putSerializable("data", mapLogBean);
		mAWSKinesisSender.sendBundleLog(bundle);
	}
	
	/**
	 * Initialised with the other fields, before the constructor body runs, so it already exists
	 * when the constructor schedules it; it runs on the timer's thread, not the caller's.
	 */
	private TimerTask timerTask = new TimerTask() {
		
		@Override
		public void run() {
			// Catching everything keeps the timer alive: an exception escaping a TimerTask would
			// cancel the whole Timer and end the periodic sends.
			try {

				Bundle bundle = new Bundle();
				// This bundle holds only its type, with no "data" entry.
				bundle.putInt("type", 102);
				mAWSKinesisSender.sendBundleLog(bundle);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	public void trackLinkEvent(String bookUrl,String hl,Link link ) {
		// The factory holds the book URL as state, so it is updated before the event is built;
		// both search methods follow the same order.
		factory.setBookUrl(bookUrl);
		TrackEvent event = factory.createLinkEvent(link.getPage(),link.getUrl(),link.getKind());
		MapLogBean.Params params = new MapLogBean.Params(event.getCategory(), event.getAction(), event.getLabel());
		MapLogBean mapLogBean = new MapLogBean(bookUrl, hl, params);
		saveLog(mapLogBean);
		showDialog(mapLogBean.params.category,mapLogBean.params.action,mapLogBean.params.label,mapLogBean.params.value);
	}
	
	public void trackTurnPageEvent(ViewerState mState, int targetPageNo) {
		// The spread flag is true only when the view is landscape and mIsSpread is set; portrait
		// with mIsSpread true passes false.
		TrackEvent event = factory.createTurnPageEvent(targetPageNo,(mState.isLandscape() && mState.mIsSpread));
		MapLogBean.Params params = new MapLogBean.Params(event.getCategory(), event.getAction(), event.getLabel());
		MapLogBean mapLogBean = new MapLogBean(mState.mBookUrl, mState.mBook.getHL(), params);
		saveLog(mapLogBean);
		showDialog(mapLogBean.params.category,mapLogBean.params.action,mapLogBean.params.label,mapLogBean.params.value);
	}
	
	public void trackSearchEvent(String bookUrl,String hl,String searchWord) {
		factory.setBookUrl(bookUrl);
		TrackEvent event = factory.createSearchEvent(searchWord);
		MapLogBean.Params params = new MapLogBean.Params(event.getCategory(), event.getAction(), event.getLabel());
		MapLogBean mapLogBean = new MapLogBean(bookUrl, hl, params);
		saveLog(mapLogBean);
		showDialog(mapLogBean.params.category,mapLogBean.params.action,mapLogBean.params.label,mapLogBean.params.value);
	}
	
	public void trackTurnPageAfterSearchEvent(String bookUrl,String hl,String search_word,int page_num) {
		factory.setBookUrl(bookUrl);
		TrackEvent event = factory.createTurnPageAfterSearchEvent(search_word,page_num);
		MapLogBean.Params params = new MapLogBean.Params(event.getCategory(), event.getAction(), event.getLabel());
		MapLogBean mapLogBean = new MapLogBean(bookUrl, hl, params);
		saveLog(mapLogBean);
		showDialog(mapLogBean.params.category,mapLogBean.params.action,mapLogBean.params.label,mapLogBean.params.value);
	}
	
	public void trackZoomInMovingEvent(ViewerState mState,int nowPageNo,boolean isLandscape,float scale,float axis_x,float axis_y) {
		// No event is logged when factory.formartFloat(scale) returns exactly "1"; any other
		// formatted scale is logged.
		if( !"1".equals(factory.formartFloat(scale)) ) {
			TrackEvent event = factory.createZoomInMovingEvent(nowPageNo,isLandscape,scale,axis_x,axis_y);
			MapLogBean.Params params = new MapLogBean.Params(event.getCategory(), event.getAction(), event.getLabel());
			MapLogBean mapLogBean = new MapLogBean(mState.mBookUrl, mState.mBook.getHL(), params);
			saveLog(mapLogBean);
			showDialog(mapLogBean.params.category,mapLogBean.params.action,mapLogBean.params.label,mapLogBean.params.value);		
		}
	}
	
	public void trackZoomInEvent(ViewerState mState,int pageNo,boolean isLandscape,float scale, float rate_x, float rate_y)
	{
		// Same guard as the moving variant, here passing rate_x and rate_y where that one passes
		// axis coordinates.
		if( !"1".equals(factory.formartFloat(scale)) ) {		
			TrackEvent event = factory.createZoomInEvent(pageNo, isLandscape, scale, rate_x, rate_y);
			MapLogBean.Params params = new MapLogBean.Params(event.getCategory(), event.getAction(), event.getLabel());
			MapLogBean mapLogBean = new MapLogBean(mState.mBookUrl, mState.mBook.getHL(), params);
			saveLog(mapLogBean);
			showDialog(mapLogBean.params.category,mapLogBean.params.action,mapLogBean.params.label,mapLogBean.params.value);
		}
	}	
}
