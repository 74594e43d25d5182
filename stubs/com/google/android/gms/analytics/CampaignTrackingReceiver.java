// Stand-in for Google Analytics' CampaignTrackingReceiver: keeps the install referrers it receives.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    /** The "referrer" extra of every broadcast received, in order. */
    public static final List<String> referrers = new CopyOnWriteArrayList<String>();

    /**
     * Only records the referrer, unlike the library, which passes it on for campaign tracking.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        referrers.add(intent.getStringExtra("referrer"));
    }
}
