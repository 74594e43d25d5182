package com.valtarel.sdk.api;

import android.content.Context;

import com.valtarel.sdk.network.ApiClient;
import com.valtarel.sdk.util2.AppInfoUtil;
import com.valtarel.sdk.util2.DataKeyUtil;

import org.json.JSONObject;

/**
 * Config 설정 요청
 */
public class ConfigRequest extends RequestBase {

    /**
     * 생성자.
     * @param context  Context
     */
    public ConfigRequest(Context context) {
        super(context);
    }

    /**
     * SetConfig 호출 결과 처리.
     * @param responseJO JSONObject
     * @return 성공 여부
     */
    private boolean saveConfig(JSONObject responseJO) {
        // Keys written before a missing field keep their new values. Returning false reports the
        // partial write, but the caller ignores the result.
        try {
            DataKeyUtil.writeDbKey(context, "msg_flag", responseJO.getString("msgFlag"));
            DataKeyUtil.writeDbKey(context, "noti_flag", responseJO.getString("notiFlag"));
            DataKeyUtil.writeDbKey(context, "mkt_flag", responseJO.getString("mktFlag"));
            DataKeyUtil.writeDbKey(context, "etq_start", responseJO.getString("etqStart"));
            DataKeyUtil.writeDbKey(context, "etq_end", responseJO.getString("etqEnd"));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * SetConfig API 호출에 필요한 Param 생성.
     * @param msgFlag msgFlag
     * @param notiFlag notiFlag
     * @param mktFlag 마케팅 알림 수신 여부
     * @param etqStart etqStart
     * @param etqEnd etqEnd
     * @return JSONObject - invoke param
     */
    public JSONObject buildConfigParams(String msgFlag, String notiFlag, String mktFlag, String etqStart, String etqEnd) {
        try {
            JSONObject params = new JSONObject();
            params.put("msgFlag", msgFlag);
            params.put("notiFlag", notiFlag);
            params.put("mktFlag", mktFlag);
            params.put("etqStart", etqStart);
            params.put("etqEnd", etqEnd);

            return params;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * SetConfig 호출
     * @param msgFlag msgFlag
     * @param notiFlag notiFlag
     * @param mktFlag 마케팅 알림 수신 여부
     * @param etqStart etqStart
     * @param etqEnd etqEnd
     * @param callback ApiCallback
     */
    public void requestSetConfig(final String msgFlag, final String notiFlag, String mktFlag, String etqStart, String etqEnd, final ApiClient.ApiCallback callback) {
        try {
            // When the app's deny flag is "Y" and either flag is being turned on, both flags are
            // stored locally right away, before the server replies and even if the request fails.
            if ("Y".equals(AppInfoUtil.getAppDenyFlag(context))) {
                if ("Y".equals(notiFlag) || "Y".equals(mktFlag)) {
                    DataKeyUtil.writeDbKey(context, "noti_flag", notiFlag);
                    DataKeyUtil.writeDbKey(context, "mkt_flag", mktFlag);
                }
            }

            network.postRequest("setConfig.m", buildConfigParams(msgFlag, notiFlag, mktFlag, etqStart, etqEnd), new ApiClient.ApiCallback() {

                @Override
                public void onResult(String code, JSONObject json) {

                    // 성공 시
                    if ("000".equals(code)) {
                        saveConfig(json);
                    }

                    // 결과 콜백 호출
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
