package com.valtarel.sdk.push;

import android.content.Intent;

import com.valtarel.sdk.util2.AppInfoUtil;
import com.valtarel.sdk.util2.Logger;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.d;

import org.json.JSONObject;

public class FCMPushService extends FirebaseMessagingService {

    @Override
    public void a(d message) {

        try {
            Logger.logInfo("FCM OnMessageReceived From : " + message.a());
            Logger.logInfo("Message data payload: " + message.c());

            if (AppInfoUtil.getGcmProjectId(this).equals(message.a())) {
                Intent intent = new Intent(getApplicationContext(), PushReceiver.class);
                intent.setAction("com.google.android.c2dm.intent.RECEIVE");
                intent.addCategory(getApplication().getPackageName());
                intent.putExtra("org.mosquitto.android.mqtt.MSG", new JSONObject(message.c()).toString());
                intent.putExtra("message_id", message.d());
                sendBroadcast(intent);
            } else {
                Logger.logError("No Match SenderID");
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

    }

    @Override
    public void a(String message_id) {
        Logger.logError("onMessageSent() " + message_id);
        super.a(message_id);
    }

    @Override
    public void a(String message_id, Exception e) {
        Logger.logError("onSendError() " + message_id + ", " + e.toString());
        super.a(message_id, e);
    }

}
