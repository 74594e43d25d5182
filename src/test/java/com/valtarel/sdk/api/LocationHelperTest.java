/*
 * Checks that LocationHelper saves nothing for the first two network fixes and saves the third,
 * and that a read-message request made while location_flag is Y sends the saved latitude.
 */
package com.valtarel.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.valtarel.sdk.SdkRule;
import com.valtarel.sdk.model.GeoRecord;
import com.valtarel.sdk.util2.DataKeyUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {
    @Rule public SdkRule sdk = new SdkRule();

    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void thirdFixIsSavedAndReadsCarryItWhenLocationIsOn() throws Exception {
        // With both permissions granted and both providers on, the helper can register for
        // updates.
        shadowOf(sdk.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        final ShadowLocationManager lm = shadowOf((LocationManager) sdk.app.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        new LocationHelper(sdk.app).requestLocation();
        // Fixes sent before the helper's network listener is registered would be lost, so the test
        // waits for it first.
        assertTrue(SdkRule.await(() -> !lm.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty()));
        lm.simulateLocation(fix(37.1, 127.1));
        lm.simulateLocation(fix(37.2, 127.2));
        // A condition that never holds runs every round of await, which gives a save of either
        // earlier fix time to happen before the check.
        SdkRule.await(() -> false);
        // A latitude of 0.0 shows that no fix has been saved.
        assertEquals(0.0, new GeoRecord(sdk.app).latitude, 0);
        lm.simulateLocation(fix(37.5665, 126.978));
        // A non-empty createdAt marks the record as saved.
        assertTrue(SdkRule.await(() -> !new GeoRecord(sdk.app).createdAt.isEmpty()));
        assertEquals(37.5665, new GeoRecord(sdk.app).latitude, 1e-9);
        assertEquals(126.978, new GeoRecord(sdk.app).longitude, 1e-9);

        // Turns on location sending, so the readMsg.m post carries the saved fix.
        DataKeyUtil.writeDbKey(sdk.app, "location_flag", "Y");
        SdkRule.Result r = new SdkRule.Result();
        new ReadMsgRequest(sdk.app).requestReadMsg(new JSONArray().put(new JSONObject().put("msgId", "m1")), r);
        assertEquals("000", r.await());
        assertEquals(37.5665, sdk.server.received("readMsg.m").get(0).getDouble("lat"), 1e-9);
    }
}
