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
import com.google.firebase.messaging.d;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFCMInstanceID extends FirebaseInstanceIdService {

    public static void sendUpStreamMessage(final Context _context, String message_id, Intent _data) {
        Logger.logError("upStreamMsg() message_id = " + message_id);

        PushMessage pushMsg = new PushMessage(_data.getExtras());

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
        com.google.firebase.messaging.a_2.a().a(new d.a_2(
                AppInfoUtil.getGcmProjectId(_context) + "@gcm.googleapis.com").a(message_id)
                .b("upStream").a("data", pushMsgObj.toString()).a("res_date", DateUtils.currentDateTime()).a(600).a()
        );
    }

    @Override
    public void a() {
        super.a();
        DataKeyUtil.writeDbKey(this, "registration_id", FirebaseInstanceId.a().d());
        Logger.logInfo("Device registered, registration ID = " + FirebaseInstanceId.a().d());
    }

    /**
     * Get a device token.
     */
    public static String getToken() {
        String token = null;
        try {
            token = FirebaseInstanceId.a().d();
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        Logger.logInfo("GetToken = " + token);
        return token;
    }
}
