/*
 * Runs SDK request classes against SdkApiServer and checks both what they post and what they keep
 * locally. Covered are login and sign-key storage, deviceCert follow-ups (flag sync, read and
 * click lists, daily log upload), cart rows deleted only for the request that sent them, the
 * per-day shape of log parameters, and tracking events that are kept when sending fails.
 */
package com.valtarel.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.valtarel.sdk.SdkRule;
import com.valtarel.sdk.database.PmsDatabase;
import com.valtarel.sdk.database.TasDatabase;
import com.valtarel.sdk.model.LogRecord;
import com.valtarel.sdk.util2.DataKeyUtil;
import com.valtarel.sdk.util2.DateUtils;
import com.valtarel.sdk.util2.PrefManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
    @Rule public SdkRule sdk = new SdkRule();

    @Test
    public void loginAndSignKeyKeepWhatTheServerAnswers() throws Exception {
        Application app = sdk.app;
        SdkRule.Result r = new SdkRule.Result();
        // Login stores the customer id and sets noti_flag to Y.
        new LoginRequest(app).requestLogin("member1", null, r);
        assertEquals("000", r.await());
        assertEquals("member1", sdk.server.received("loginPms.m").get(0).getString("custId"));
        assertEquals("member1", DataKeyUtil.readDbKey(app, "logined_cust_id"));
        assertEquals("Y", DataKeyUtil.readDbKey(app, "noti_flag"));

        r = new SdkRule.Result();
        new SignKeyRequest(app).requestSignKey("img", r);
        assertEquals("000", r.await());
        // The sign key and password are stored exactly as the server answered them.
        assertEquals(r.json.getString("signKey"), DataKeyUtil.readDbKey(app, "ssl_sign_key"));
        assertEquals(r.json.getString("signPw"), DataKeyUtil.readDbKey(app, "ssl_sign_pass"));
    }

    @Test
    public void certSendsTheStoredFlagsWhenTheyDifferFromTheServers() throws Exception {
        // A stored msg_flag of N differs from the server's value, so certification follows with a
        // setConfig.m post carrying N.
        DataKeyUtil.writeDbKey(sdk.app, "msg_flag", "N");
        // A null callback is accepted; the test waits on the server side instead.
        new DeviceCertRequest(sdk.app).requestDeviceCert(null, null);
        assertTrue(SdkRule.await(() -> sdk.server.received("setConfig.m").size() == 1));
        assertEquals("N", sdk.server.received("setConfig.m").get(0).getString("msgFlag"));
    }

    @Test
    public void cartAnswerDeletesOnlyTheRowsItsOwnRequestSent() throws Exception {
        SdkRule.Result r = new SdkRule.Result();
        // Certifies first so that the cart sends do not start with a certification.
        new DeviceCertRequest(sdk.app).requestDeviceCert(null, r);
        assertEquals("000", r.await());
        DataKeyUtil.writeDbKey(sdk.app, "sender_count", "50");
        PmsDatabase db = PmsDatabase.getInstance(sdk.app);
        ContentValues v = new ContentValues();
        v.put("KEY", "g1");
        v.put("TIME", "20240101120000");
        v.put("QUANTITY", "1");
        db.insertRow(v, "TBL_CART");
        CartRequest cart = new CartRequest(sdk.app);
        SdkRule.Result sent = new SdkRule.Result();
        // This send covers only the g1 row present now.
        cart.sendCart("", "", sent);

        v.put("KEY", "g2");
        db.insertRow(v, "TBL_CART");
        ConnectivityManager cm = (ConnectivityManager) sdk.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With both network types null, the second send, which would cover g2, is refused with
        // 902.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        SdkRule.Result failed = new SdkRule.Result();
        cart.sendCart("", "", failed);
        assertEquals("902", failed.await());
        assertEquals("000", sent.await());
        // The first send's 000 answer deleted g1 only; g2, added after it was sent, stays.
        assertEquals(1, db.countRows("TBL_CART"));
    }

    @Test
    public void certSendsReadAndClickListsAndClearsThemOn000() throws Exception {
        final PrefManager pref = new PrefManager(sdk.app);
        // Reads are stored as a JSON array of ids and clicks as an array of objects with msgId.
        pref.putString("read_list", new JSONArray().put("m1").toString());
        pref.putString("click_list", new JSONArray().put(new JSONObject().put("msgId", "m2")).toString());

        new DeviceCertRequest(sdk.app).requestDeviceCert(null, null);
        // Both lists are emptied once their posts succeed.
        assertTrue(SdkRule.await(() -> pref.getString("read_list").isEmpty() && pref.getString("click_list").isEmpty()));

        List<JSONObject> reads = sdk.server.received("readMsg.m");
        // Certification makes two readMsg.m posts; the second one carries the stored m1.
        assertEquals(2, reads.size());
        assertEquals("m1", reads.get(1).getJSONArray("reads").getJSONObject(0).getString("msgId"));
        assertEquals("m2", sdk.server.received("clickMsg.m").get(0).getJSONArray("clicks").getJSONObject(0).getString("msgId"));
    }

    @Test
    public void certUploadsEarlierDaysLogsAndDeletesThem() throws Exception {
        Application app = sdk.app;
        // Subtracts one day's 86400000 ms (24×60×60×1000) from today's yyyyMMdd date to get the
        // previous day's date string.
        String yesterday = new java.text.SimpleDateFormat("yyyyMMdd").format(
                new java.text.SimpleDateFormat("yyyyMMdd").parse(DateUtils.currentDate()).getTime() - 86400000L);
        LogRecord log = new LogRecord();
        log.date = yesterday;
        log.time = "101500";
        log.logType = "A";
        log.api = "setConfig";
        log.param = "{}";
        log.result = "{\"code\":\"000\"}";
        PmsDatabase.getInstance(app).insertLog(log);
        // Marks the previous day as the last day handled, so certification finds earlier-day logs
        // to upload.
        DataKeyUtil.writeDbKey(app, "yesterday", yesterday);
        // Makes the deviceCert.m answer ask for API log collection.
        sdk.server.answer("deviceCert.m", "collectApiLogFlag", "Y");

        new DeviceCertRequest(app).requestDeviceCert(null, null);
        // The stored "yesterday" key moving to today marks the upload step as done.
        assertTrue(SdkRule.await(() -> DateUtils.currentDate().equals(DataKeyUtil.readDbKey(app, "yesterday"))));

        JSONObject sent = sdk.server.received("collectLog.m").get(0);
        // Logs are grouped under their date in apiLogs.
        assertEquals("setConfig", sent.getJSONObject("apiLogs").getJSONArray(yesterday).getJSONObject(0).getString("api"));
        Cursor c = PmsDatabase.getInstance(app).queryLogs("A", yesterday);
        // Uploaded logs are deleted from the database.
        assertEquals(0, c.getCount());
        c.close();
    }

    private static LogRecord log(String date, String type, String text) {
        LogRecord log = new LogRecord();
        log.date = date;
        log.time = "101500";
        log.logType = type;
        log.api = text;
        // Both api and privateLog hold the text, so one record can serve as either log type.
        log.privateLog = text;
        return log;
    }

    @Test
    public void logParamsKeepEachDaysLogsUnderItsDateAndEndEachDaysPrivateLog() throws Exception {
        Application app = sdk.app;
        String today = DateUtils.currentDate();
        String day2 = new java.text.SimpleDateFormat("yyyyMMdd").format(
                new java.text.SimpleDateFormat("yyyyMMdd").parse(today).getTime() - 86400000L);
        String day1 = new java.text.SimpleDateFormat("yyyyMMdd").format(
                new java.text.SimpleDateFormat("yyyyMMdd").parse(today).getTime() - 2 * 86400000L);
        // Each of the two earlier days gets one API log (A) and one private log (P).
        for (String day : new String[] {day1, day2}) {
            PmsDatabase.getInstance(app).insertLog(log(day, "A", "setConfig"));
            PmsDatabase.getInstance(app).insertLog(log(day, "P", "home"));
        }
        DataKeyUtil.writeDbKey(app, "api_log_flag", "Y");
        DataKeyUtil.writeDbKey(app, "private_log_flag", "Y");

        // Starting from day1, both earlier days appear in the parameters.
        JSONObject params = new LogRequest(app).buildLogParams(day1);
        assertEquals(1, params.getJSONObject("apiLogs").getJSONArray(day1).length());
        assertEquals(1, params.getJSONObject("apiLogs").getJSONArray(day2).length());
        // Each day's private log object carries an S entry.
        assertTrue(params.getJSONObject("privateLogs").getJSONObject(day1).has("S"));
        assertTrue(params.getJSONObject("privateLogs").getJSONObject(day2).has("S"));
    }

    @Test
    public void trackSendsTheGetAndKeepsTheEventWhenItFails() throws Exception {
        Application app = sdk.app;
        SdkRule.Result r = new SdkRule.Result();
        new TrackRequest(app).sendTrack("view", new JSONObject().put("pageName", "home"), r);
        assertEquals("000", r.await());
        // The tracking hit is a t.gif GET whose t parameter is the event type.
        JSONObject hit = sdk.server.received("t.gif").get(0);
        assertEquals("view", hit.getString("t"));
        assertEquals("brirebex-channel", hit.getString("key"));
        // The page info is sent as JSON text, with pageName turned into pagename.
        assertEquals("home", new JSONObject(hit.getString("pageInfo")).getString("pagename"));

        // With the server stopped, the next hit fails after its retries and is answered with 902.
        sdk.server.stop();
        r = new SdkRule.Result();
        new TrackRequest(app).sendTrack("cart", new JSONObject().put("item", "g1"), r);
        assertEquals("902", r.await());
        Cursor c = TasDatabase.getInstance(app).queryAllEvents();
        // The failed event is kept as exactly one row in TasDatabase, keyed by its type.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("cart", c.getString(c.getColumnIndexOrThrow("KEY")));
        // VALUE holds JSON whose data field is itself JSON text, so it is parsed twice.
        assertEquals("g1", new JSONObject(new JSONObject(c.getString(c.getColumnIndexOrThrow("VALUE"))).getString("data")).getString("item"));
        c.close();
    }
}
