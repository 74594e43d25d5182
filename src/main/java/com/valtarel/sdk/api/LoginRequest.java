/*
 * Sends a login for a customer id and records the result locally. requestLogin stores the id under
 * cust_id, clears the database through release when the id differs from the last successfully
 * logged-in one, builds params and posts loginPms.m. On code 000 saveLoginInfo copies the etq and
 * flag values into the key store before the caller's callback runs with the code and json.
 */
package com.valtarel.sdk.api;

import android.content.Context;

import com.valtarel.sdk.model.CustomerDateRecord;
import com.valtarel.sdk.network.ApiClient;
import com.valtarel.sdk.util2.AppInfoUtil;
import com.valtarel.sdk.util2.DataKeyUtil;
import com.valtarel.sdk.util2.DateUtils;
import com.valtarel.sdk.util2.Logger;
import com.valtarel.sdk.util2.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>로그인 요청 class</p>
 *
 */
public class LoginRequest extends RequestBase {

    /**
     * 생성자.
     * @param context  Context
     */
    public LoginRequest(Context context) {
        super(context);
    }

    /**
     * Records the current customer id under logined_cust_id only on success, which is the value
     * requestLogin compares against next time. A missing field stops copying at that field,
     * leaving earlier keys written and later ones unchanged, yet true is still returned.
     */
    private boolean saveLoginInfo(JSONObject responseJO) {
        if (!StringUtils.isEmpty(AppInfoUtil.getCustId(context))) {
            DataKeyUtil.writeDbKey(context, "logined_cust_id", AppInfoUtil.getCustId(context));
        }
        
        try {
            DataKeyUtil.writeDbKey(context, "etq_start", responseJO.getString("etqStart"));
            DataKeyUtil.writeDbKey(context, "etq_end", responseJO.getString("etqEnd"));
            DataKeyUtil.writeDbKey(context, "msg_flag", responseJO.getString("msgFlag"));
            DataKeyUtil.writeDbKey(context, "noti_flag", responseJO.getString("notiFlag"));
            DataKeyUtil.writeDbKey(context, "mkt_flag", responseJO.getString("mktFlag"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * API 호출에 필요한 Parameters 생성.
     * @param custId 회원 ID
     * @param userDataJO userData
     * @return JSONObject - invoke param
     */
    public JSONObject buildLoginParams(String custId, JSONObject userDataJO) {
        try {
            JSONObject params = new JSONObject();
            params.put("custId", custId);

            // When checkLogin passes for the current customer, Y is sent and a login-check row
            // with the current time is inserted; that row is written while building params, before
            // the request is sent or answered.
            if (database.checkLogin(AppInfoUtil.getCustId(context))) {
                params.put("loginCheck", "Y");
                
                CustomerDateRecord loginCheckRecord = new CustomerDateRecord();
                loginCheckRecord.custId = AppInfoUtil.getCustId(context);
                loginCheckRecord.date = DateUtils.currentDateTime();
                database.insertLoginCheck(loginCheckRecord);
            } else {
                params.put("loginCheck", "N");
            }

            // When userDataJO is null the userData key is left out rather than sent as JSON null.
            if (userDataJO != null) {
                params.put("userData", userDataJO);
            }
            return params;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 로그인을 요청한다.
     * @param custId 회원 ID
     * @param userDataJO userData
     * @param callback ApiCallback
     */
    public void requestLogin(String custId, JSONObject userDataJO, final ApiClient.ApiCallback callback) {

        try {
            // Written before the comparison and the request, so it stays stored even if the
            // request later fails.
            DataKeyUtil.writeDbKey(context, "cust_id", custId);

            // A null custId throws here and the catch below swallows it, so no request is sent;
            // any stored value other than custId counts as a new user and triggers release.
            if (!custId.equals(DataKeyUtil.readDbKey(context, "logined_cust_id"))) {
                Logger.logInfo("LoginPms:new user");
                database.release();
            }

            network.postRequest("loginPms.m", buildLoginParams(custId, userDataJO), new ApiClient.ApiCallback() {
                @Override
                public void onResult(String code, JSONObject json) {

                    // Only 000 updates stored state; the caller's callback receives every code
                    // with its json.
                    if ("000".equals(code)) {
                        saveLoginInfo(json);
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
