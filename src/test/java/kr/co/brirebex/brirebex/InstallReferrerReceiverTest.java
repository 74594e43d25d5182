/*
 * Checks that one INSTALL_REFERRER broadcast, limited to the app's own package, reaches both
 * IgawReceiver and CampaignTrackingReceiver, each of which records the referrer string in a static
 * list that the test reads after the main looper has run.
 */
package kr.co.brirebex.brirebex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.igaworks.IgawReceiver;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {

    @Test
    public void installReferrerReachesBothAnalyticsReceivers() {
        // Both lists are static, so they are emptied first; the single-element assertions then
        // count only this broadcast.
        IgawReceiver.referrers.clear();
        CampaignTrackingReceiver.referrers.clear();
        Application app = RuntimeEnvironment.getApplication();

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=shop&utm_medium=banner"));
        // The receivers are dispatched through the main looper, so it is idled before the lists
        // are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("utm_source=shop&utm_medium=banner"), IgawReceiver.referrers);
        assertEquals(Collections.singletonList("utm_source=shop&utm_medium=banner"), CampaignTrackingReceiver.referrers);
    }
}
