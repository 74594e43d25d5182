/*
 * Handles the Firebase device token and sends upstream messages back to the project's sender id.
 * onTokenRefresh saves each new token under the "registration_id" key. getToken reads the current
 * token on demand. sendUpStreamMessage rebuilds a PushMessage from an intent's extras and sends
 * its fields as one JSON string, together with a timestamp.
 */
package com.valtarel.sdk.push;

import android.content.Context;
import android.content.Intent;

import com.valtarel.sdk.model.PushMessage;
import com.valtarel.sdk.util2.AppInfoUtil;
import com.valtarel.sdk.util2.DataKeyUtil;
import com.valtarel.sdk.util2.DateUtils;
import com.valtarel.sdk.util2.Logger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFCMInstanceID extends FirebaseInstanceIdService {

    public static void sendUpStreamMessage(final Context context, String message_id, Intent intent) {
        Logger.logError("upStreamMsg() message_id = " + message_id);

        PushMessage pushMsg = new PushMessage(intent.getExtras());

        JSONObject pushMsgObj = new JSONObject();
        try {
            pushMsgObj.put("i", pushMsg.msgId);
            pushMsgObj.put("notiTitle", pushMsg.notiTitle);
            pushMsgObj.put("notiMsg", pushMsg.notiMsg);
            pushMsgObj.put("notiImg", pushMsg.notiImg);
            pushMsgObj.put("message", pushMsg.message);
            pushMsgObj.put("sound", pushMsg.sound);
            pushMsgObj.put("t", pushMsg.msgType);
            pushMsgObj.put("d", pushMsg.data);
        } catch (JSONException e) {
            Logger.logError(e.getMessage());
        }
        FirebaseMessaging.getInstance().send(new RemoteMessage.Builder(
                AppInfoUtil.getGcmProjectId(context) + "@gcm.googleapis.com").setMessageId(message_id)
                .setMessageType("upStream").addData("data", pushMsgObj.toString()).addData("res_date", DateUtils.currentDateTime()).setTtl(600).build()
        );
    }

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        // The token is stored before it is logged, so other code that reads "registration_id" sees
        // the refreshed value.
        DataKeyUtil.writeDbKey(this, "registration_id", FirebaseInstanceId.getInstance().getToken());
        Logger.logInfo("Device registered, registration ID = " + FirebaseInstanceId.getInstance().getToken());
    }

    /**
     * Get a device token.
     */
    public static String getToken() {
        // Starts as null, so a failed lookup returns null instead of throwing. Callers must handle
        // null.
        String token = null;
        try {
            token = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        Logger.logInfo("GetToken = " + token);
        return token;
    }
}
