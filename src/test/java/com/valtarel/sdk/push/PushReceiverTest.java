/*
 * Feeds pushes into the SDK by two routes: an FCM messaging intent sent to the messaging service
 * declared in the manifest, and an MQTT broadcast sent to PushReceiver. It then checks what each
 * push leaves behind: the upstream acknowledgement, the stored message, the app broadcast, the
 * notification and its channel, and the toast. The @Before step stores quiet hours and consent
 * flags that let pushes pass. Single tests override the quiet-hour keys or the payload to cover
 * dropping, missing quiet hours, duplicates, incomplete messages and image downloads.
 */
package com.valtarel.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.valtarel.sdk.SdkRule;
import com.valtarel.sdk.database.PmsDatabase;
import com.valtarel.sdk.push.mqtt.MqttService;
import com.valtarel.sdk.util2.AppInfoUtil;
import com.valtarel.sdk.util2.DataKeyUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    @Rule
    public final SdkRule sdk = new SdkRule();

    private NotificationManager notifications;

    @Before
    public void allowPushes() {
        // what deviceCert.m's answer and the consent leave in the DB: quiet hours that never hold
        DataKeyUtil.writeDbKey(sdk.app, "etq_start", "2359");
        // quietHoursDropThePush reverses this pair to 0000–2359, which covers the whole day.
        DataKeyUtil.writeDbKey(sdk.app, "etq_end", "0000");
        // Both flags are "Y"; the checks on stored messages, notifications and the toast are made
        // with these values in place.
        DataKeyUtil.writeDbKey(sdk.app, "noti_flag", "Y");
        DataKeyUtil.writeDbKey(sdk.app, "alert_flag", "Y");
        // Fetched once per test so cancelAll and the shadow queries act on the same manager.
        notifications = (NotificationManager) sdk.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A private-server push, as MqttService hands it to PushReceiver. */
    static void receiveFromMqtt(Context c, JSONObject msg) {
        // The intent names PushReceiver explicitly, so only that receiver gets it, and the whole
        // JSON message travels as one string extra.
        c.sendBroadcast(new Intent(c, PushReceiver.class).setAction("org.mosquitto.android.mqtt.MSGRECVD")
                .putExtra("org.mosquitto.android.mqtt.MSG", msg.toString()));
        // Idling runs the receiver's onReceive before the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> appBroadcasts() {
        List<Intent> all = shadowOf(sdk.app).getBroadcastIntents();
        // Filters the list in place, down to the SDK's push action, so the counts and indexes that
        // follow refer only to delivered pushes.
        all.removeIf(i -> !"com.valtarel.sdk.push".equals(i.getAction()));
        return all;
    }

    @Test
    public void fcmMessageIsAckedStoredBroadcastAndNotified() throws Exception {
        // The sender is the app's project id and "google.message_id" becomes the RemoteMessage id.
        // The remaining extras, including popupFlag "Y" and a "d" JSON with link "l", arrive as
        // data fields.
        Intent fcm = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(sdk.app.getPackageName())
                .putExtra("from", AppInfoUtil.getGcmProjectId(sdk.app)).putExtra("google.message_id", "0:fcm-1")
                .putExtra("i", "m-fcm").putExtra("notiTitle", "Sale").putExtra("notiMsg", "Today only")
                .putExtra("t", "T").putExtra("popupFlag", "Y").putExtra("d", "{\"l\":\"https://m.shop.example/e\"}");
        // The messaging service class is found by resolving the intent against the manifest; it is
        // then created and started with that intent.
        ResolveInfo service = sdk.app.getPackageManager().resolveService(fcm, 0);
        Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), fcm)
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        List<RemoteMessage> acks = FirebaseMessaging.getInstance().getSentMessages();
        // The newest upstream message is the acknowledgement. It reuses the incoming message id
        // and carries the push data as a JSON string under "data".
        RemoteMessage ack = acks.get(acks.size() - 1);
        assertEquals("0:fcm-1", ack.getMessageId());
        assertEquals("m-fcm", new JSONObject(ack.getData().get("data")).getString("i"));
        assertNotNull(PmsDatabase.getInstance(sdk.app).getMessageByMsgId("m-fcm"));
        assertEquals("m-fcm", appBroadcasts().get(0).getStringExtra("i"));
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Sale", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The channel id used by the notification must name a channel that has already been
        // created.
        assertNotNull(notifications.getNotificationChannel(n.getChannelId()));
        assertEquals("Today only", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quietHoursDropThePush() throws Exception {
        // 0000 to 2359 spans the whole day, so this push falls inside quiet hours and must be
        // neither stored nor notified.
        DataKeyUtil.writeDbKey(sdk.app, "etq_start", "0000");
        DataKeyUtil.writeDbKey(sdk.app, "etq_end", "2359");
        receiveFromMqtt(sdk.app, new JSONObject().put("i", "m-quiet").put("notiTitle", "a").put("notiMsg", "b").put("t", "T"));

        assertNull(PmsDatabase.getInstance(sdk.app).getMessageByMsgId("m-quiet"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void pushWithNoQuietHoursIsHandled() throws Exception {
        // none stored, or the same start and end (the refusal's 0000-0000)
        for (String none : new String[] {"", "0000"}) {
            // The empty value gives the id "m-open" and "0000" gives "m-open0000", so each round
            // checks its own message.
            DataKeyUtil.writeDbKey(sdk.app, "etq_start", none);
            DataKeyUtil.writeDbKey(sdk.app, "etq_end", none);
            receiveFromMqtt(sdk.app, new JSONObject().put("i", "m-open" + none).put("notiTitle", "a").put("notiMsg", "b").put("t", "T"));

            assertNotNull(PmsDatabase.getInstance(sdk.app).getMessageByMsgId("m-open" + none));
        }
    }

    @Test
    public void repeatedPushIsHandledOnce() throws Exception {
        JSONObject msg = new JSONObject().put("i", "m-twice").put("notiTitle", "a").put("notiMsg", "b").put("t", "T");
        receiveFromMqtt(sdk.app, msg);
        // Clearing the first notification means an empty list after the second delivery shows the
        // repeat posted nothing. Together with a single app broadcast, this proves the message id
        // was handled only once.
        notifications.cancelAll();
        receiveFromMqtt(sdk.app, msg);

        assertEquals(1, appBroadcasts().size());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void pushMissingItsFieldsRestartsMqtt() throws Exception {
        // This push has only "i" and "t", with no title or text, so it is not stored and the
        // receiver starts MqttService again.
        receiveFromMqtt(sdk.app, new JSONObject().put("i", "m-bare").put("t", "T"));

        assertNull(PmsDatabase.getInstance(sdk.app).getMessageByMsgId("m-bare"));
        Intent started = shadowOf(sdk.app).getNextStartedService();
        assertEquals(MqttService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void imagePushShowsThePicture() throws Exception {
        // An 8x4 PNG is served from a local MockWebServer, so the picture's width can be matched
        // against 8.
        BufferedImage image = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        MockWebServer images = new MockWebServer();
        images.enqueue(new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(png.toByteArray())));
        images.start();
        try {
            receiveFromMqtt(sdk.app, new JSONObject().put("i", "m-img").put("notiTitle", "New").put("notiMsg", "look")
                    .put("t", "T").put("notiImg", images.url("/p.png").toString()));
            // The image is fetched in the background, so the test waits for a notification. The
            // wait's result is not asserted; get(0) on the next line fails if nothing was posted.
            SdkRule.await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());

            Bitmap picture = shadowOf(notifications).getAllNotifications().get(0).extras.getParcelable(Notification.EXTRA_PICTURE);
            assertEquals(8, picture.getWidth());
            // takeRequest confirms the download used the exact path from "notiImg".
            assertEquals("/p.png", images.takeRequest().getPath());
        } finally {
            // Shutting down in finally frees the server's port even when an assertion fails.
            images.shutdown();
        }
    }
}
