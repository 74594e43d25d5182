/*
 * Drives a push message end to end. An MQTT message-received broadcast goes to PushReceiver, and a
 * notification is posted. Tapping that notification must open MainActivity with the message's link
 * in the pURL extra and report the message as read to the server held by SdkRule.
 */
package kr.co.brirebex.brirebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valtarel.sdk.SdkRule;
import com.valtarel.sdk.push.PushReceiver;
import com.valtarel.sdk.util2.DataKeyUtil;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushNotiReceiverTest {
    @Rule
    public final SdkRule sdk = new SdkRule();

    @Test
    public void tappedPushIsReportedReadAndOpensItsLink() throws Exception {
        // The etq_start, etq_end and noti_flag keys are stored before the broadcast; with them in
        // place, the test expects a notification at index 0.
        DataKeyUtil.writeDbKey(sdk.app, "etq_start", "2359");
        DataKeyUtil.writeDbKey(sdk.app, "etq_end", "0000");
        DataKeyUtil.writeDbKey(sdk.app, "noti_flag", "Y");
        String push = new JSONObject().put("i", "m-tap").put("notiTitle", "Sale").put("notiMsg", "Today only").put("t", "T")
                .put("d", new JSONObject().put("l", "https://m.shop.example/event/7").toString()).toString();
        sdk.app.sendBroadcast(new Intent(sdk.app, PushReceiver.class).setAction("org.mosquitto.android.mqtt.MSGRECVD")
                .putExtra("org.mosquitto.android.mqtt.MSG", push));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) sdk.app.getSystemService(Context.NOTIFICATION_SERVICE);

        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(sdk.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://m.shop.example/event/7", opened.getStringExtra("pURL"));
        // The read report arrives asynchronously, so the test polls until readMsg.m has at least
        // one request before it checks reads[0].msgId.
        assertTrue(SdkRule.await(() -> !sdk.server.received("readMsg.m").isEmpty()));
        assertEquals("m-tap", sdk.server.received("readMsg.m").get(0).getJSONArray("reads").getJSONObject(0).getString("msgId"));
    }
}
