/*
 * Exposes two methods to JavaScript running in a WebView: one tells the page to replace links, the
 * other records a click on a rich message. A click is queued under the "click_list" preference,
 * its message is reported as read, and then the whole queue is sent to the server.
 */
package com.valtarel.sdk.push;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.valtarel.sdk.network.ApiClient;
import com.valtarel.sdk.api.ClickRequest;
import com.valtarel.sdk.api.ReadMsgRequest;
import com.valtarel.sdk.util2.AppInfoUtil;
import com.valtarel.sdk.util2.DateUtils;
import com.valtarel.sdk.util2.Logger;
import com.valtarel.sdk.util2.PrefManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class RichMessageBridge {
    private final Context context;

    public RichMessageBridge(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public boolean isReplaceLink() {
        Logger.logInfo("call isReplaceLink");
        // Always true; no state is read.
        return true;
    }

    @JavascriptInterface
    public void addRichClick(String msgId, String linkSeq, String msgPushType) {
        Logger.logInfo("call onRichClick");

        //click send
        JSONObject json = new JSONObject();
        try {
            json.put("msgId", msgId);
            json.put("linkSeq", linkSeq);
            json.put("msgPushType", msgPushType);
            json.put("workday", DateUtils.currentDateTime());
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        Logger.logDebug(String.format("msgId:%s,linkSeq:%s,pushMsgId:%s", msgId, linkSeq, msgPushType));
        // The record is appended even if one of the puts above failed, in which case it lacks the
        // later fields.
        AppInfoUtil.appendToPrefArray(context, "click_list", json);
        Logger.logDebug("clickList:" + AppInfoUtil.getJsonArrayPref(context, "click_list"));

        //ReadMsg
        JSONArray msgArr = new JSONArray();
        msgArr.put(AppInfoUtil.buildMsgJson(msgId));
        new ReadMsgRequest(context).requestReadMsg(msgArr, null);

        // Sends every queued click, not just this one, so entries left from earlier failed sends
        // go out together with the new click.
        new ClickRequest(context).sendClicks(AppInfoUtil.getJsonArrayPref(context, "click_list"), new ApiClient.ApiCallback() {
            @Override
            public void onResult(String code, JSONObject body) {
                if ("000".equals(code)) {
                    // Any other code leaves the list in place, so its entries are sent again with
                    // the next click.
                    new PrefManager(context).putString("click_list", "");
                }
            }
        });
    }
}
