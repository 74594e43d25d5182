/*
 * Runs ApiClient's gatekeeping against SdkApiServer. Covered are certification before the first
 * call, licence, lock and deny refusals (906, 907, 908), missing params (905), no network (902),
 * repeating a call after an expired session, keeping simultaneous posts apart, and counting GET
 * retries separately for each client.
 */
package com.valtarel.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.valtarel.sdk.SdkRule;
import com.valtarel.sdk.api.ConfigRequest;
import com.valtarel.sdk.api.LoginRequest;
import com.valtarel.sdk.database.PmsDatabase;
import com.valtarel.sdk.model.LogRecord;
import com.valtarel.sdk.util2.AppInfoUtil;
import com.valtarel.sdk.util2.DataKeyUtil;
import com.valtarel.sdk.util2.DateUtils;
import com.valtarel.sdk.util2.PrefManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    @Rule public SdkRule sdk = new SdkRule();

    /**
     * Sends setConfig with msgFlag N and quiet hours 2200 to 0800, then waits for the code.
     */
    private String setConfig() throws Exception {
        SdkRule.Result r = new SdkRule.Result();
        new ConfigRequest(sdk.app).requestSetConfig("N", "Y", "N", "2200", "0800", r);
        return r.await();
    }

    private String login() throws Exception {
        SdkRule.Result r = new SdkRule.Result();
        new LoginRequest(sdk.app).requestLogin("member1", null, r);
        return r.await();
    }

    @Test
    public void setConfigCertifiesFirstThenStoresTheServersFlags() throws Exception {
        Application app = sdk.app;
        // The first call certifies the device before posting setConfig.m.
        assertEquals("000", setConfig());

        JSONObject cert = sdk.server.received("deviceCert.m").get(0);
        assertEquals("brirebex-app-key", cert.getString("appKey"));
        assertEquals(AppInfoUtil.getUniqueId(app), cert.getString("uuid"));
        // The app user id is stored from the certification answer.
        assertEquals("u1", AppInfoUtil.getAppUserId(app));
        assertEquals(16, AppInfoUtil.getDefaultPrefValue(app).length());
        assertEquals("2200", sdk.server.received("setConfig.m").get(0).getString("etqStart"));
        assertEquals("N", DataKeyUtil.readDbKey(app, "msg_flag"));
        // The flags are stored locally once setConfig succeeds.
        assertEquals("0800", DataKeyUtil.readDbKey(app, "etq_end"));
    }

    @Test
    public void pendingLicenceRefuses906AndExpiredLicenceOrHalt907() throws Exception {
        // A pending licence in the cert answer refuses the call with 906 before setConfig.m is
        // posted.
        sdk.server.answer("deviceCert.m", "license", "P");
        assertEquals("906", setConfig());
        assertEquals(0, sdk.server.received("setConfig.m").size());

        // Stored licence flag E, and later licence A with the SDK lock Y, each refuse with 907;
        // setConfig.m is still never posted.
        AppInfoUtil.setLicenseFlag(sdk.app, "E");
        assertEquals("907", setConfig());
        AppInfoUtil.setLicenseFlag(sdk.app, "A");
        AppInfoUtil.setSdkLockFlag(sdk.app, "Y");
        assertEquals("907", setConfig());
        assertEquals(0, sdk.server.received("setConfig.m").size());
    }

    @Test
    public void appDenyRefuses908ButStillTakesSetConfig() throws Exception {
        sdk.server.answer("deviceCert.m", "appDeny", "Y");
        sdk.server.answer("deviceCert.m", "notiFlag", "N");
        // An app deny in the cert answer refuses login with 908, stores the deny flag and posts
        // nothing.
        assertEquals("908", login());
        assertEquals("Y", AppInfoUtil.getAppDenyFlag(sdk.app));
        assertEquals(0, sdk.server.received("loginPms.m").size());

        // setConfig still goes through while the app is denied.
        assertEquals("000", setConfig());
    }

    @Test
    public void missingParamsRefuse905AndNoNetwork902() throws Exception {
        SdkRule.Result r = new SdkRule.Result();
        // Null params are refused with 905.
        new ApiClient(sdk.app).postRequest("loginPms.m", null, r);
        assertEquals("905", r.await());

        ConnectivityManager cm = (ConnectivityManager) sdk.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals("902", login());
        assertEquals(0, sdk.server.received("loginPms.m").size());
    }

    @Test
    public void expiredSessionCertifiesAgainThenRepeatsTheCall() throws Exception {
        assertEquals("000", login());
        // 1800001 ms is 30 minutes plus 1 ms, just past the session limit.
        new PrefManager(sdk.app).putString("pref_last_api_time", String.valueOf(System.currentTimeMillis() - 1800001L));

        SdkRule.Result r = new SdkRule.Result();
        new LoginRequest(sdk.app).requestLogin("member1", null, r);
        assertEquals("000", r.await());
        assertEquals(2, sdk.server.received("deviceCert.m").size());
        // A second certification and three loginPms posts: one for the first login and two for
        // this one, which is repeated after the new certification.
        assertEquals(3, sdk.server.received("loginPms.m").size());
    }

    @Test
    public void expiredSessionWhoseCertFailsAnswersTheCaller() throws Exception {
        assertEquals("000", login());
        new PrefManager(sdk.app).putString("pref_last_api_time", String.valueOf(System.currentTimeMillis() - 1800001L));
        sdk.server.answer("deviceCert.m", "code", "101");
        // When re-certification fails, its code 101 goes back to the caller in place of the call's
        // answer.
        assertEquals("101", login());
    }

    @Test
    public void postsInFlightTogetherKeepTheirOwnLogAndRepeatTheirOwnParams() throws Exception {
        assertEquals("000", login());
        DataKeyUtil.writeDbKey(sdk.app, "api_log_flag", "Y");
        ApiClient client = new ApiClient(sdk.app);
        SdkRule.Result r1 = new SdkRule.Result(), r2 = new SdkRule.Result();
        client.postRequest("loginPms.m", new JSONObject().put("custId", "member1"), r1);
        client.postRequest("setConfig.m", new JSONObject().put("msgFlag", "N"), r2);
        assertEquals("000", r1.await());
        assertEquals("000", r2.await());
        List<String> apis = new ArrayList<>();
        Cursor c = PmsDatabase.getInstance(sdk.app).queryLogs("A", DateUtils.currentDate());
        while (c.moveToNext()) apis.add(new LogRecord(c).api);
        c.close();
        Collections.sort(apis);
        // Each post logs its own api, so both names appear once, sorted.
        assertEquals("[loginPms, setConfig]", apis.toString());

        new PrefManager(sdk.app).putString("pref_last_api_time", String.valueOf(System.currentTimeMillis() - 1800001L));
        r1 = new SdkRule.Result();
        r2 = new SdkRule.Result();
        client.postRequest("loginPms.m", new JSONObject().put("custId", "member1"), r1);
        client.postRequest("setConfig.m", new JSONObject().put("msgFlag", "N"), r2);
        assertEquals("000", r1.await());
        assertEquals("000", r2.await());
        List<JSONObject> logins = sdk.server.received("loginPms.m");
        // Four posts: one from login, one from the first pair, and two from the second pair
        // (posted, then repeated after the session expired).
        assertEquals(4, logins.size());
        // The repeated login carries its own custId, not the other post's params.
        assertEquals("member1", logins.get(3).optString("custId"));
    }

    @Test
    public void getRetriesAreCountedForEachClient() throws Exception {
        SdkRule.Result r1 = new SdkRule.Result(), r2 = new SdkRule.Result();
        new ApiClient(sdk.app).getRequest(sdk.server.url() + "missing.gif", new JSONObject().put("t", "a"), r1);
        new ApiClient(sdk.app).getRequest(sdk.server.url() + "missing.gif", new JSONObject().put("t", "b"), r2);
        assertEquals("902", r1.await());
        assertEquals("902", r2.await());
        int a = 0;
        for (JSONObject q : sdk.server.received("missing.gif")) if ("a".equals(q.getString("t"))) a++;
        // Each client tries its own GET three times, so there are 3 hits with t=a and 6 in all;
        // the retry counts are not shared between clients.
        assertEquals(3, a);
        assertEquals(6, sdk.server.received("missing.gif").size());
    }

    @Test
    public void getRetriesTwiceThenAnswers902() throws Exception {
        SdkRule.Result r = new SdkRule.Result();
        new ApiClient(sdk.app).getRequest(sdk.server.url() + "missing.gif", new JSONObject().put("t", "view"), r);
        assertEquals("902", r.await());
        // One try plus two retries makes three hits before 902 is answered.
        assertEquals(3, sdk.server.received("missing.gif").size());
    }
}
