// Stand-in for IGAWorks' IgawCommon: keeps the applications that turned on session tracking.
package com.igaworks;

import android.app.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IgawCommon {

    /** Class names of the applications that called autoSessionTracking, in order. */
    public static final List<String> sessionTrackedApps = new CopyOnWriteArrayList<String>();

    public static void autoSessionTracking(Application application) {
        sessionTrackedApps.add(application.getClass().getName());
    }
}
