// Stand-in for Google Analytics' GoogleAnalytics: keeps the activity starts and stops it is told of.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleAnalytics {

    /** Class names of the activities reported started, in order. */
    public static final List<String> activityStarts = new CopyOnWriteArrayList<String>();
    /** Class names of the activities reported stopped, in order. */
    public static final List<String> activityStops = new CopyOnWriteArrayList<String>();

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId, 0);
    }

    /**
     * The resource id is kept but never read, unlike the library, which loads tracker settings
     * from it.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(null, configResId);
    }

    public void reportActivityStart(Activity activity) {
        activityStarts.add(activity.getClass().getName());
    }

    public void reportActivityStop(Activity activity) {
        activityStops.add(activity.getClass().getName());
    }
}
