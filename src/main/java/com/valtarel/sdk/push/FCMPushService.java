/*
 * Receives Firebase data messages and passes on only those whose sender matches the app's
 * configured project id. A matching payload is re-sent as a local broadcast to PushReceiver, with
 * the data map serialized as one JSON string. Messages from other senders are logged and dropped.
 * Send results for upstream messages are logged and then handed to the base class.
 */
package com.valtarel.sdk.push;

import android.content.Intent;

import com.valtarel.sdk.util2.AppInfoUtil;
import com.valtarel.sdk.util2.Logger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class FCMPushService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {

        try {
            Logger.logInfo("FCM OnMessageReceived From : " + message.getFrom());
            Logger.logInfo("Message data payload: " + message.getData());

            // Any exception from the sender check, the JSON conversion or the broadcast is caught
            // below, so that message is logged and lost, not retried.
            if (AppInfoUtil.getGcmProjectId(this).equals(message.getFrom())) {
                Intent intent = new Intent(getApplicationContext(), PushReceiver.class);
                intent.setAction("com.google.android.c2dm.intent.RECEIVE");
                intent.addCategory(getApplication().getPackageName());
                // The whole data map goes into a single extra as JSON text. The message id travels
                // in a separate extra.
                intent.putExtra("org.mosquitto.android.mqtt.MSG", new JSONObject(message.getData()).toString());
                intent.putExtra("message_id", message.getMessageId());
                sendBroadcast(intent);
            } else {
                Logger.logError("No Match SenderID");
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

    }

    @Override
    public void onMessageSent(String message_id) {
        Logger.logError("onMessageSent() " + message_id);
        super.onMessageSent(message_id);
    }

    @Override
    public void onSendError(String message_id, Exception e) {
        Logger.logError("onSendError() " + message_id + ", " + e.toString());
        super.onSendError(message_id, e);
    }

}
