/*
 * Checks the service that uploads stored visit, cart and purchase rows and reports the end of a
 * session. Tests store rows in PmsDatabase and send "SENDER.START" or "SENDER.STOP" through
 * SenderSeviceReceiver, then run the service it starts. The scheduled alarm is fired by
 * broadcasting "APMS_ALARM". The tests then read what the SdkRule server recorded, the rows left
 * in the DBs, the alarm schedule, and whether the service stopped itself.
 */
package com.valtarel.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.valtarel.sdk.SdkManager;
import com.valtarel.sdk.SdkRule;
import com.valtarel.sdk.api.TrackRequest;
import com.valtarel.sdk.database.TasDatabase;
import com.valtarel.sdk.database.PmsDatabase;
import com.valtarel.sdk.util2.AppInfoUtil;
import com.valtarel.sdk.util2.DateUtils;

import java.util.Arrays;

import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DataSenderServiceTest {
    @Rule public SdkRule sdk = new SdkRule();

    /**
     * Inserts one row with a fixed KEY and TIME. The first optional value goes to QUANTITY and the
     * second to UNITS, so store(t, k) sets neither and store(t, k, "1", "15000") sets both.
     */
    private void store(String table, String key, String... more) {
        ContentValues v = new ContentValues();
        v.put("KEY", key);
        v.put("TIME", "20240101120000");
        if (more.length > 0) v.put("QUANTITY", more[0]);
        if (more.length > 1) v.put("UNITS", more[1]);
        PmsDatabase.getInstance(sdk.app).insertRow(v, table);
    }

    /** Sends the broadcast to the SDK's receiver and runs the service it starts. */
    private ServiceController<DataSenderService> broadcast(String action, ServiceController<DataSenderService> running) {
        Application app = sdk.app;
        // onReceive is called directly; the receiver must start the service with the same action
        // it was given.
        new SenderSeviceReceiver().onReceive(app, new Intent(action));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(action, started.getAction());
        // A controller is built only when none is passed in, so later actions reach the same
        // service instance.
        if (running == null) running = Robolectric.buildService(DataSenderService.class, started).create();
        running.withIntent(started).startCommand(0, 1);
        return running;
    }

    private void fireAlarm() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) sdk.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        // The alarm must fall about 60000 ms from now, with 5000 ms of slack for the time the test
        // takes. The test then broadcasts the alarm's action itself instead of advancing the
        // clock.
        assertEquals(System.currentTimeMillis() + 60000, next.getTriggerAtMs(), 5000);
        sdk.app.sendBroadcast(new Intent("APMS_ALARM"));
    }

    @Test
    public void startSendsStoredVisitsCartsAndPurchasesOnTheAlarmAndStopEndsTheSession() throws Exception {
        Application app = sdk.app;
        // Creates the SdkManager singleton for the app before any broadcast reaches the service.
        SdkManager.getInstance(app);
        store("TBL_VISIT", "v1");
        store("TBL_CART", "g1", "2");
        store("TBL_PURCHASE", "g2", "1", "15000");
        // Sets the track flag to "Y"; the session-end request checked after STOP is sent with this
        // flag on.
        AppInfoUtil.setAppTrackFlag(app, "Y");

        long started = System.currentTimeMillis();
        ServiceController<DataSenderService> service = broadcast("SENDER.START", null);
        // The start time is bracketed before and after START, and the later check accepts the
        // formatted time of either bound.
        long startedBy = System.currentTimeMillis();
        fireAlarm();
        final PmsDatabase db = PmsDatabase.getInstance(app);
        // Upload is asynchronous, so the test waits until all three tables are empty before
        // checking one request per endpoint.
        assertTrue(SdkRule.await(() -> db.countRows("TBL_VISIT") + db.countRows("TBL_CART") + db.countRows("TBL_PURCHASE") == 0));
        assertEquals("v1", sdk.server.received("visit.m").get(0).getJSONArray("params").getJSONObject(0).getString("vCode"));
        assertEquals("2", sdk.server.received("cart.m").get(0).getJSONArray("params").getJSONObject(0).getString("itemQuantity"));
        assertEquals(1, sdk.server.received("purchase.m").size());

        long stopped = System.currentTimeMillis();
        broadcast("SENDER.STOP", service);
        assertTrue(SdkRule.await(() -> shadowOf(service.get()).isStoppedBySelf()));
        JSONObject end = sdk.server.received("t.gif").get(0);
        assertEquals("ssEnd", end.getString("t"));
        JSONObject data = new JSONObject(end.getString("data"));
        assertTrue(Arrays.asList(DateUtils.formatDateTime(started), DateUtils.formatDateTime(startedBy)).contains(data.getString("startTime")));
        // durSeconds must equal the whole seconds between start and stop, within one.
        assertEquals((stopped - started) / 1000, Long.parseLong(data.getString("durSeconds")), 1);
        // Stopping must also remove the scheduled alarm.
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        broadcast("SENDER.STOP", service);
        // The condition never holds, so this call only lets time pass. The count that follows then
        // shows that the second STOP sent no new session end.
        SdkRule.await(() -> false);
        assertEquals(1, sdk.server.received("t.gif").size());
    }

    @Test
    public void aFailedSessionEndIsNotSentAgainWhenTheStoppedServiceIsDestroyed() throws Exception {
        SdkManager.getInstance(sdk.app);
        AppInfoUtil.setAppTrackFlag(sdk.app, "Y");
        ServiceController<DataSenderService> service = broadcast("SENDER.START", null);
        ConnectivityManager cm = (ConnectivityManager) sdk.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // Removing both network infos makes the device look offline, so the session end cannot be
        // sent.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        broadcast("SENDER.STOP", service);
        assertTrue(SdkRule.await(() -> shadowOf(service.get()).isStoppedBySelf()));
        // Destroys the service after it has already stopped, so the count below also covers
        // whatever onDestroy does.
        service.destroy();
        // AsyncTasks run one at a time: this one ends after any session end queued before it.
        SdkRule.Result later = new SdkRule.Result();
        new TrackRequest(sdk.app).sendTrack("later", new JSONObject(), later);
        later.await();
        int ends = 0;
        Cursor c = TasDatabase.getInstance(sdk.app).queryAllEvents();
        while (c.moveToNext()) if ("ssEnd".equals(c.getString(c.getColumnIndex("KEY")))) ends++;
        c.close();
        // Exactly one "ssEnd" row means the unsent end was kept once and not added again when the
        // service was destroyed.
        assertEquals(1, ends);
    }

    @Test
    public void stopWithoutTrackingCancelsTheAlarmAndStopsTheService() throws Exception {
        SdkManager.getInstance(sdk.app);
        // No track flag is set here, yet STOP must still stop the service and leave no alarm.
        ServiceController<DataSenderService> service = broadcast("SENDER.START", null);
        broadcast("SENDER.STOP", service);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(shadowOf((AlarmManager) sdk.app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void aStickyRestartWithoutAnIntentSetsTheAlarmAgain() throws Exception {
        SdkManager.getInstance(sdk.app);
        store("TBL_VISIT", "v1");
        // A null intent, as in a sticky restart, must still schedule the alarm, and that alarm
        // then uploads the stored visit.
        Robolectric.buildService(DataSenderService.class).create().get().onStartCommand(null, 0, 1);
        fireAlarm();
        assertTrue(SdkRule.await(() -> sdk.server.received("visit.m").size() == 1));
    }

    @Test
    public void rowsStayWhenTheServerRefuses() throws Exception {
        Application app = sdk.app;
        SdkManager.getInstance(app);
        store("TBL_VISIT", "v1");
        // The visit.m answer carries "code" "500"; the row must stay in the DB so a later run can
        // send it again.
        sdk.server.answer("visit.m", "code", "500");

        broadcast("SENDER.START", null);
        fireAlarm();
        assertTrue(SdkRule.await(() -> sdk.server.received("visit.m").size() == 1));
        // Lets time pass after the refused upload, so any late deletion would show in the count.
        SdkRule.await(() -> false);
        assertEquals(1, PmsDatabase.getInstance(app).countRows("TBL_VISIT"));
    }
}
