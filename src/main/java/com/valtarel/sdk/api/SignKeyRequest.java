/*
 * Fetches a sign key and password from getSignKey.m and stores them as ssl_sign_key and
 * ssl_sign_pass when the server answers 000, then passes every result on to the caller's callback.
 * The request carries the app key and the MQTT server URL read through AppInfoUtil.
 */
package com.valtarel.sdk.api;

import android.content.Context;

import com.valtarel.sdk.network.ApiClient;
import com.valtarel.sdk.util2.AppInfoUtil;
import com.valtarel.sdk.util2.DataKeyUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SignKey 요청하는 class
 */
public class SignKeyRequest extends RequestBase {

    /**
     * 생성자.
     * @param context  Context
     */
    public SignKeyRequest(Context context) {
        super(context);
    }

    /**
     * SignKey API Response 처리
     * @param responseJO JSONObject - invoke data
     * @return 성공 여부
     */
    private boolean saveSignKey(JSONObject responseJO) {
        // If signKey is missing nothing is stored; if only signPw is missing the key is stored
        // without the password. True is returned either way.
        try {
            DataKeyUtil.writeDbKey(context, "ssl_sign_key", responseJO.getString("signKey"));
            DataKeyUtil.writeDbKey(context, "ssl_sign_pass", responseJO.getString("signPw"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * API에 넘겨줄 Parameter 생성
     * @param appImageName appImageName
     * @return JSONObject - invoke param
     */
    public JSONObject buildSignKeyParams(String appImageName) {
        try {
            JSONObject params = new JSONObject();
            params.put("appKey", AppInfoUtil.getAppKey(context));
            params.put("pUrl", AppInfoUtil.getMqttServerUrl(context));
            return params;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sign Key를 요청한다.
     * @param appImageName appImageName
     * @param callback ApiCallback
     */
    public void requestSignKey(String appImageName, final ApiClient.ApiCallback callback) {
        try {
            // If building fails, buildSignKeyParams returns null and that null is posted as the
            // params.
            network.postRequest( "getSignKey.m", buildSignKeyParams(appImageName), new ApiClient.ApiCallback() {
                @Override
                public void onResult(String code, JSONObject json) {

                    if ("000".equals(code)) {
                        saveSignKey(json);
                    }

                    if (callback != null) {
                        callback.onResult(code, json);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
