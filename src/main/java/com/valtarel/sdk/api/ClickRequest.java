/*
 * Posts a JSON array of click records to clickMsg.m under a "clicks" key and passes the server
 * status and response to an optional callback.
 */
package com.valtarel.sdk.api;

import android.content.Context;

import com.valtarel.sdk.network.ApiClient.ApiCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClickRequest extends RequestBase {

    public ClickRequest(Context context) {
        super(context);
    }

    private boolean onClickResponse(JSONObject response){

        return  true;
    }

    public JSONObject buildClickParams(JSONArray clicks) {
        JSONObject params = new JSONObject();
        try {
            params.put("clicks", clicks);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return params;
    }


    public void sendClicks(JSONArray clicks, final ApiCallback callback) {
        try {
            network.postRequest("clickMsg.m", buildClickParams(clicks), new ApiCallback() {
                @Override
                public void onResult(String resultCode, JSONObject response) {
                    // The callback runs for every status; the caller in DeviceCertRequest clears
                    // its stored click_list only when it receives "000".
                    if("000".equals(resultCode)){
                        onClickResponse(response);
                    }
                    if (callback != null) {
                        callback.onResult(resultCode, response);
                    }
                }
            });
        } catch (Exception e) {
            // If posting throws, the error is only printed and the callback is never called.
            e.printStackTrace();
        }
    }
}
