package com.dalvivo.actibook.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.LogUtil;

/**
 * Wraps FirebaseAnalytics. Nothing is logged until start succeeds, and stop disables every track
 * method again.
 */
public class GoogleAnalyticsTrackerWrapper {
	private static final String TAG = "GoogleAnalyticsTrackerWrapper";

	/**
	 * The time interval to automatically dispatch trackers
	 */
	private static final int DISPATCHPERIOD = 10;

	protected boolean mIsStarted = false;
	protected Activity mActivity = null;
	protected boolean isDebug = false;

	/**
	 * Tracking Component Google Analytics
	 */
	protected FirebaseAnalytics mTracker;

	/**
	 * Factory for the custom tracking events
	 */
	protected static TrackEventFactory eventFactory = null;

	/**
	 * General tracker component construction method
	 * @param context
	 */
	public GoogleAnalyticsTrackerWrapper(Context  context) {
		mTracker = FirebaseAnalytics.getInstance(context);
	}

	/**
	 * Start tracking
	 *
	 * @param GAId
	 * @param activity
	 */
	public void start(String GAId, Activity activity) {
		start(GAId, activity, false, false, null, false);
	}

	/**
	 * Start tracking
	 *
	 * @param GAId
	 * @param context
	 * @param isUseNewAnalytics
	 * @param isGeneratorEventNum
	 * @param bookURL
	 * @param isForceRefresh
	 */
	public void start(String  GAId, Activity context, boolean  isUseNewAnalytics,
					  boolean   isGeneratorEventNum,String bookURL, boolean  isForceRefresh) {
		// mActivity is set even when start returns early, so showDialog still has an Activity.
		mActivity = context;
		// GA key is not set
		if (GAId == null || GAId.equals("")) {
			return;
		}
		// The factory is set up only on the first successful start, until stop clears mIsStarted.
		if (!mIsStarted) {
			initTrackEventFactory(context, isUseNewAnalytics, isGeneratorEventNum, bookURL, isForceRefresh);
			mIsStarted = true;
		}
	}



	/**
	 * Initialize the Book View Tracking Event Factory
	 *
	 * @param context
	 * @param isUseNewTracker
	 * @param isGeneratorEventNum
	 * @param bookURL
	 * @param isForceRefresh
	 */
	public void initTrackEventFactory(Context  context, boolean  isUseNewTracker, boolean  isGeneratorEventNum,
									  String  bookURL,boolean  isForceRefresh) {
		// Without isForceRefresh the shared factory is left as it is, including a factory built by
		// another instance.
		if (isForceRefresh) {
			if (isUseNewTracker) {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				// The device number is created once, then reused from preferences on later runs.
				String deviceUniqeNumber = pref.getString("DeviceUniqueNumber", null);
				if (deviceUniqeNumber == null) {
					deviceUniqeNumber = LogUtil.CreateUniqueNumber();
					pref.edit().putString("DeviceUniqueNumber", deviceUniqeNumber).commit();
				}
				eventFactory = new TrackEventFactory();
				String eventUniqueNumber = null;
				// isGeneratorEventNum forces a new event number. Otherwise the stored one is
				// reused, or created if absent.
				if (isGeneratorEventNum) {
					eventUniqueNumber = LogUtil.CreateUniqueNumber();
					pref.edit().putString("EventUniqueNumber", eventUniqueNumber).commit();
				} else {
					eventUniqueNumber = pref.getString("EventUniqueNumber", eventUniqueNumber);
                    if (eventUniqueNumber == null) {
                        eventUniqueNumber = LogUtil.CreateUniqueNumber();
                        pref.edit().putString("EventUniqueNumber", eventUniqueNumber).commit();
                    }
                }
				eventFactory.init(deviceUniqeNumber, eventUniqueNumber, bookURL);
			} else {
				// Clearing the factory switches tracking to trackPageView, which only logs when no
				// factory exists.
				eventFactory = null;
			}
		}
	}

	/**
	 * Reset Event sequence number
	 */
	public void resetEventNumber() {
		if (eventFactory != null)
			eventFactory.setEventNumber(LogUtil.CreateUniqueNumber());
	}

	/**
	 * Display Message Box
	 *
	 * @param category
	 * @param action
	 * @param label
	 * @param value
	 */
	protected void showDialog(String category, String  action, String label, String  value) {
		showDialog((new StringBuilder()).append(category).append("\n").append(action)
				.append("\n").append(label).append("\n").append(value).toString());
	}

	/**
	 * Display string - Message Box
	 *
	 * @param val
	 */
	protected void showDialog(String  val) {
		// Needs mActivity from start, since the dialog is built on it.
		if (isDebug) {  
			new AlertDialog.Builder(mActivity)
					.setMessage(val)
					.setPositiveButton(AppInfo.getString("util_ok"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create().show();

		}
	}

	/**
	 * Tracking page views
	 * without information about the book
	 * @param pageName
	 */
	public void trackPageView(final String pageName) {
		// This and trackBookView are exclusive: this one logs only without a factory,
		// trackBookView only with one.
		if (mIsStarted && eventFactory == null) {  // eventFactory do not init yet. not to track event
			// Each event is logged on a new thread.
			new Thread(new Runnable() {
				public void run() {
					// Track new events
					Bundle params = new Bundle();
					params.putString("track_page_view", pageName);
					mTracker.logEvent("view_item", params);
				}
			}).start();

			if (isDebug) showDialog((new StringBuilder()).append("old GA:[").append(pageName).append("]").toString());
		}
	}

	/**
	 * Tracking event
	 *
	 * @param category
	 *            -
	 * @param action
	 *            -
	 * @param label
	 *            -
	 * @param value
	 *            -
	 */
	private void trackEvent(final String category,
							final String action, final String  label, final int value) {
		if (mIsStarted) {
			// Track new events
			new Thread(new Runnable() {
				public void run() {
					Bundle params = new Bundle();
					params.putString("action", action);
					params.putString("label", label);
					// The int value is stored as a long in the Bundle.
					params.putLong("value", value);
					mTracker.logEvent(category, params);
				}
			}).start();	

			if (isDebug) showDialog((new StringBuilder()).append("Category:[").append(category)
					.append("]").toString(), (new StringBuilder()).append("action:[").append(action)
					.append("]").toString(), (new StringBuilder()).append("label:[").append(label)
					.append("]").toString(), (new StringBuilder()).append("value:[").append(value)
					.append("]").toString());
		}
	}

	/**
	 * 追跡event
	 * 
	 * @param event
	 *            -TrackEvent　
	 */
	private void TrackEvent(TrackEvent event) {
		// A null event from the factory is silently dropped.
		if (mIsStarted && event != null) {
			trackEvent(event.getCategory(), event.getAction(), event.getLabel(), event.getValue());
		}
	}

	/**
	 * Tracking page views with information about the book
	 * @param bookURL
	 */
	public void trackBookView(final String bookURL) {
		if (mIsStarted && eventFactory != null) {  // Turning events already using the factory pattern initialization
			// Track new events
			new Thread(new Runnable() {
				public void run() {
					Bundle params = new Bundle();
					params.putString("track_book_view",bookURL);
					mTracker.logEvent("view_item", params);
				}
			}).start();
			if (isDebug) showDialog("track view:[" + bookURL + "]");
		}
	}

	/**
	 * Open the book event tracking
	 * @param title
	 * @param userid
	 * @param groupId
	 * @param isHasCover
	 * @param isToRight
	 */
	public void trackOpenBookEvent(final String title,
								   final String userid, final String groupId, final boolean isHasCover,
								   final boolean isToRight) {
		if (mIsStarted  && eventFactory != null) {  // Turning events already using the factory pattern initialization
			TrackEvent event = eventFactory.createOpenBookEvent( title, userid, groupId, isHasCover,  isToRight);
			TrackEvent(event);
		}
	}

	/**
	 * Turning trace event
	 * @param targetPageNo
	 * @param isDoublePage
	 */
	public void trackTurnPageEvent(final int targetPageNo,
								   final boolean isDoublePage) {
		if (mIsStarted && eventFactory != null) {  // Turning events already using the factory pattern initialization
			TrackEvent event = eventFactory.createTurnPageEvent( targetPageNo,  isDoublePage);
			TrackEvent(event);
		}
	}

	/**
	 * Search event tracking
	 *
	 * @param searchWord
	 */
	public void trackSearchEvent(final String searchWord) {
		if (mIsStarted && eventFactory != null) {  // Turning events already using the factory pattern initialization
			TrackEvent event = eventFactory.createSearchEvent( searchWord);
			TrackEvent(event);
		}
	}

	/**
	 * Turning Search trace events
	 * @param searchWord
	 * @param pageNo
	 */
	public void trackTurnPageAfterSearchEvent(final String searchWord, final int pageNo) {
		if (mIsStarted && eventFactory != null) {  // Turning events already using the factory pattern initialization
			TrackEvent event = eventFactory.createTurnPageAfterSearchEvent(searchWord, pageNo);
			TrackEvent(event);
		}
	}

	/**
	 * Zoom-in event tracking
	 *
	 * @param pageNo
	 * @param isLandscape
	 * @param scale
	 * @param rate_x
	 * @param rate_y
	 */
	public void trackZoomInEvent(final int pageNo, final boolean isLandscape,
								 final float scale, final float rate_x, final float rate_y) {
		// Zoom is not tracked when formartFloat renders the scale as "1".
		if (mIsStarted && eventFactory != null && !"1".equals(eventFactory.formartFloat(scale))) { // If magnification factor is "1 , then the tracking no"
			TrackEvent event = eventFactory.createZoomInEvent(pageNo,
					isLandscape, scale, rate_x, rate_y);
			DebugUtil.i("GoogleAnalyticsTrackerWrapper","trackZoomInEvent log : Category " + event.getCategory() + " Action\u662f " + event.getAction() + "Label " + event.getLabel() + "Value " + event.getValue());
			TrackEvent(event);
		}
	}

	/**
	 * Zoom moving event tracking
	 *
	 * @param pageNo
	 * @param isLandscape
	 * @param scale
	 * @param axis_x
	 * @param axis_y
	 */
	public void trackZoomInMovingEvent(final int pageNo,
									   final boolean isLandscape,
									   final float scale, final float axis_x, final float axis_y) {
		if (mIsStarted && eventFactory != null && !"1".equals(eventFactory.formartFloat(scale))) { // If magnification factor is "1 , then the tracking no"
			TrackEvent event = eventFactory.createZoomInMovingEvent(pageNo,
					isLandscape, scale, axis_x, axis_y);
			TrackEvent(event);
		}
	}

	/**
	 * Link tracking event
	 * @param currentNo
	 * @param target
	 * @param type
	 */
	public void trackLinkEvent(final int currentNo, final String target,
							   final int type) {
		if (mIsStarted && eventFactory != null) {  // Turning events already using the factory pattern initialization
			TrackEvent event = eventFactory.createLinkEvent(currentNo, target, type);
			TrackEvent(event);
		}
	}

	/**
	 * distribute tracker
	 */
	public boolean dispatch() {
        if(mIsStarted) {
		}
		return false;
	}

	/**
	 * stop tracker
	 */
	public void stop() {
		// After stop, start must succeed again before anything is tracked.
		if(mIsStarted) {
            mIsStarted = false;
		}
	}
}
