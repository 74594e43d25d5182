/*
 * Handles a push-open broadcast. It reports the message as read to the push SDK's server, then
 * picks a destination URL and launches MainActivity with it. The URL is the "l" field of the JSON
 * in the "d" extra if there is one, else the plain "l" extra, else a fixed default site. It is
 * passed both as the "pURL" extra and as the intent data. The launch goes through a one-shot
 * PendingIntent that is sent at once.
 */
package kr.co.brirebex.brirebex;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.valtarel.sdk.api.ReadMsgRequest;
import com.valtarel.sdk.model.PushMessage;
import com.valtarel.sdk.util2.AppInfoUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotiReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("PushNotiReceiver", "onReceive");

        // APMS 제공 파라미터 Parse class
        PushMessage push = new PushMessage(intent.getExtras());

        // 메세지 확인 전송
        JSONArray readList = new JSONArray();
        // The read report is a one-entry array built from this message's id. The listener is null,
        // so whether the report succeeds is never seen.
        readList.put(AppInfoUtil.buildMsgJson(push.msgId));
        ReadMsgRequest readMsgRequest = new ReadMsgRequest(context);
        readMsgRequest.requestReadMsg(readList, null);

        // push service로부터 받은 내용으로 이동할 URL을 설정하여 MainActivity를 띄운다.
        Intent mainIntent = new Intent(context, MainActivity.class);
        // SINGLE_TOP lets a MainActivity already on top get the intent through onNewIntent instead
        // of a second copy starting.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (intent.getStringExtra("d") != null) {
            String value = intent.getStringExtra("d") ;
            String url = "https://m.brirebex.co.kr";

            try {
                // getString throws when "l" is absent, so a "d" payload without "l" falls into the
                // catch and gets the default. An empty "l" also keeps the default through the
                // length check.
                JSONObject json = new JSONObject(value);

                // l 파라미터에 값이 있을 경우 참조함.
                String eachUrl = json.getString("l");

                // 각 푸시 별 별도 URL이 지정 된 경우 참조
                if (eachUrl != null && eachUrl.length() != 0)
                    url = eachUrl;

                mainIntent.putExtra("pURL", url);
                mainIntent.setData(Uri.parse(url));
            } catch (JSONException e) {
                Log.d("PushNotiReceiver", "PMS.KEY_DATA push data json parsing exception");
                url = "https://m.brirebex.co.kr";
                mainIntent.putExtra("pURL", url);
                mainIntent.setData(Uri.parse(url));
            }
        } else if(intent.getStringExtra("l") != null) {
            // Reached only when there is no "d" extra, and the "l" value is used as is, without
            // parsing.
            mainIntent.putExtra("pURL", intent.getStringExtra("l"));
            mainIntent.setData(Uri.parse(intent.getStringExtra("l")));
        } else {
            mainIntent.putExtra("pURL", "https://m.brirebex.co.kr");
            mainIntent.setData(Uri.parse("https://m.brirebex.co.kr"));
        }
        // With request code 0 and FLAG_ONE_SHOT the PendingIntent can be sent only once.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_ONE_SHOT);
        try {
            // Any failure from send() is only logged, and then no activity opens.
            pendingIntent.send();
        } catch (Exception e) {
            Log.d("PushNotiReceiver", "push receiver activity send exception: " + e.getStackTrace());
        }
    }
}
