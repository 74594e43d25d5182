// Stand-in for IGAWorks' IgawReceiver: keeps the install referrers it receives.
package com.igaworks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IgawReceiver extends BroadcastReceiver {

    /** The "referrer" extra of every broadcast received, in order. */
    public static final List<String> referrers = new CopyOnWriteArrayList<String>();

    @Override
    public void onReceive(Context context, Intent intent) {
        referrers.add(intent.getStringExtra("referrer"));
    }
}
