/*
 * Holds process-wide state for the app: a static handle to itself, and String-keyed caches of
 * book, link, page-link, content and page lists. It also holds one shared MediaState and an
 * analytics wrapper. All of these are created in onCreate through initData. getInstance and the
 * getters therefore return null until onCreate has run. The getters hand out the live maps, so
 * every caller reads and changes the same data.
 */
package com.dalvivo.actibook.application;

import android.content.res.Configuration;

import androidx.multidex.MultiDexApplication;

import com.dalvivo.actibook.bgm.util.BgmIntents;
import com.dalvivo.actibook.component.GoogleAnalyticsTrackerWrapper;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.Content;
import com.dalvivo.actibook.entity.Link;
import com.dalvivo.actibook.entity.Page;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.media.entity.MediaState;
import com.dalvivo.actibook.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppApplication extends MultiDexApplication {
    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static AppApplication mInstance;

    /**
     * Plain HashMaps with no locking of their own; callers that share them across threads must
     * coordinate access themselves.
     */
    private Map<String, ArrayList<Book>> mBookListMap;
    private Map<String, ArrayList<Link>> mLinkListMap;
    private Map<String, ArrayList<PageLink>> mPageLinkListMap;
    private Map<String, ArrayList<Content>> mContentListMap;
    private Map<String, ArrayList<Page>> mPagesListMap;
    /**
     * Starts empty and is not assigned anywhere in this class.
     */
    public static String deviceKey = "";
    /**
     * Read once during startup in initData and not refreshed here.
     */
    public static int mNetWorkState;

    private MediaState mediaState;

    private GoogleAnalyticsTrackerWrapper firebaseAnalytics;


    public static synchronized AppApplication getInstance() {

        return mInstance;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Assigned before initData, so code running inside initData that calls getInstance gets
        // this object instead of null.
        mInstance = this;

        initData();

    }

    public GoogleAnalyticsTrackerWrapper getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    private void initData() {
        // Stores the package name in a static field, which any code reading BGM_SERVICE_NAME
        // depends on.
        BgmIntents.BGM_SERVICE_NAME = getPackageName();
        mBookListMap = new HashMap<String, ArrayList<Book>>();
        mLinkListMap = new HashMap<String, ArrayList<Link>>();
        mPageLinkListMap = new HashMap<String, ArrayList<PageLink>>();
        mContentListMap = new HashMap<String, ArrayList<Content>>();
        mPagesListMap = new HashMap<String, ArrayList<Page>>();
        mediaState = new MediaState();
        firebaseAnalytics = new GoogleAnalyticsTrackerWrapper(this);
        mNetWorkState = NetworkUtil.getNetworkState(this);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public Map<String, ArrayList<Book>> getBookListMap() {
        return mBookListMap;
    }

    public Map<String, ArrayList<Link>> getLinkListMap() {
        return mLinkListMap;
    }

    public Map<String, ArrayList<PageLink>> getPageLinkListMap() {
        return mPageLinkListMap;
    }

    public Map<String, ArrayList<Content>> getContentListMap() {
        return mContentListMap;
    }

    public Map<String, ArrayList<Page>> getPagesListMap() {
        return mPagesListMap;
    }

    public MediaState getMediaState() {
        return mediaState;
    }

    /**
     * Depends on onCreate having created mediaState; before that there is nothing to delegate to.
     */
    public int getState() {
        return mediaState.getState();
    }


}
