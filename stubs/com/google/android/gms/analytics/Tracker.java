// Stand-in for Google Analytics' Tracker: keeps every hit sent, with the screen name set at the time.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tracker {

    /** Key under which a hit carries the tracker's screen name. */
    public static final String SCREEN_NAME = "&cd";

    /** Every hit sent by any tracker, in order. */
    public static final List<Map<String, String>> hits = new CopyOnWriteArrayList<Map<String, String>>();

    public final String trackingId;
    public final int configResId;
    public String screenName;

    Tracker(String trackingId, int configResId) {
        this.trackingId = trackingId;
        this.configResId = configResId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Nothing leaves the process in this stub; the library queues the hit for upload.
     */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        if (screenName != null) {
            hit.put(SCREEN_NAME, screenName);
        }
        hits.add(hit);
    }
}
