/*
 * Application subclass that turns on multidex loading, starts automatic session tracking when the
 * process starts, and hands out Google Analytics trackers that are built lazily, one per
 * TrackerType, then cached for the life of the process.
 */
package kr.co.brirebex.brirebex;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.igaworks.IgawCommon;

import java.util.HashMap;

public class ApplicationController extends MultiDexApplication {

    public enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER, // 이커머스 트랙커
    }

    HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();

    /**
     * Returns the cached tracker for the type and builds it on first request. APP_TRACKER comes
     * from a property ID string and GLOBAL_TRACKER from an XML config; any other type, which here
     * can only be ECOMMERCE_TRACKER, comes from the e-commerce XML config. The method is
     * synchronized so two threads asking at once cannot each build and store a tracker.
     */
    synchronized Tracker getTracker(TrackerType trackerId) {
        if (!trackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker tracker;
            if (trackerId == TrackerType.APP_TRACKER) {
                tracker = analytics.newTracker("UA-00000000-1");
            } else if (trackerId == TrackerType.GLOBAL_TRACKER) {
                tracker = analytics.newTracker(R.xml.global_tracker);
            } else {
                tracker = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            trackers.put(trackerId, tracker);

        }
        return trackers.get(trackerId);
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Multidex is installed here, before onCreate, so that classes in secondary dex files can
        // be loaded.
        MultiDex.install(this);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // 아이지아웍스
        IgawCommon.autoSessionTracking(this);

    }

}
