/*
 * Sends SDK API calls through the shared Volley queue and reports every outcome to an ApiCallback.
 * postRequest() checks lock, deny and license flags, network and URL, and logs the request. If
 * device certification is not complete, it runs certification first and re-sends the call
 * afterward. It then encrypts the JSON parameters into one form field "d" and posts to the server
 * URL. handleResponse() decrypts the reply, stores the API log, enforces a 30-minute gap between
 * calls, and maps code "000" to success. On an expired session it re-certifies and repeats the
 * post. getRequest() sends the parameters unencrypted as a query string and retries failed calls
 * through the shared retryCount.
 */
package com.valtarel.sdk.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.valtarel.sdk.api.DeviceCertRequest;
import com.valtarel.sdk.crypto.StringDecryptor;
import com.valtarel.sdk.crypto.StringEncryptor;
import com.valtarel.sdk.database.PmsDatabase;
import com.valtarel.sdk.model.LogRecord;
import com.valtarel.sdk.util2.AppInfoUtil;
import com.valtarel.sdk.util2.DataKeyUtil;
import com.valtarel.sdk.util2.DateUtils;
import com.valtarel.sdk.util2.DeviceUtil;
import com.valtarel.sdk.util2.Logger;
import com.valtarel.sdk.util2.PrefManager;
import com.valtarel.sdk.util2.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 기본 네트워크 호출(Get 형식과 Post 형식).
 */
public class ApiClient {
    private final Context context;
    private final PrefManager prefs;
    private final PmsDatabase database;
    private final RequestQueueManager requestQueue;

    /**
     * Last certification status read by postRequest(); it is overwritten on each call.
     */
    private String certStatus;

    /**
     * Shared by all getRequest() calls on this client. It counts re-sends after errors and goes
     * back to 0 on success or on the final failure.
     */
    private int retryCount;

    public ApiClient(Context context) {
        this.context = context;
        prefs = new PrefManager(context);
        database = PmsDatabase.getInstance(context);
        requestQueue = RequestQueueManager.getInstance();
    }

    /**
     * Chooses the decryption key for a reply: the fixed key for certification URLs, otherwise the
     * stored key from AppInfoUtil. This mirrors encryptPayload().
     */
    private String getEncKey(String url) {
        String encKey = null;
        if(isDeviceCertUrl(url)) {
            encKey = "ENC_KEY_PLACEHOLDER";
        }
        else {
            encKey = AppInfoUtil.getDefaultPrefValue(context);
        }
        return encKey;
    }

    /**
     * A certification payload is encrypted once with the fixed key. Any other payload is encrypted
     * with the stored key, wrapped as {"id": appUserId, "data": ...}, and that wrapper is
     * encrypted again with the fixed key.
     */
    private String encryptPayload(String url, String packetJsonString) throws ApiException, JSONException {
        String encryptedParam = null;
        if(isDeviceCertUrl(url)) {
            encryptedParam = StringEncryptor.encrypt(packetJsonString, "ENC_KEY_PLACEHOLDER");
        }
        else {
            JSONObject packetJson = new JSONObject();
            String appUserId = AppInfoUtil.getAppUserId(context);
            String encKey = AppInfoUtil.getDefaultPrefValue(context);

            // Both values only exist after a successful certification, so an uncertified call
            // fails here with code 901.
            if(StringUtils.anyEmpty(new String[] { appUserId, encKey }))
                throw new ApiException("901", "appUserId or encKey is null, have to call deviceCert before");

            packetJson.put("id", appUserId);
            packetJson.put("data", StringEncryptor.encrypt(packetJsonString, encKey));
            encryptedParam = StringEncryptor.encrypt(packetJson.toString(), "ENC_KEY_PLACEHOLDER");
        }
        return encryptedParam;
    }

    /**
     * Returns true only when the server code is "000". On failure, the callback gets the parsed
     * code and JSON when parsing got that far; otherwise it gets nulls. For example, an empty
     * reply reaches the catch as code 903 with resultCode and result still null.
     */
    private boolean handleResponse(final String url, final JSONObject params, LogRecord apiLog, String response, final ApiCallback callback) {
        String resultCode = null;
        String message = null;
        JSONObject result = null;

        try {
            if (response == null || "".equals(response))
                throw new ApiException("903", "not response");

            Logger.logDebug(" result:" + response);

            // Falls back to the raw text when decryption fails, so plain-JSON replies, such as the
            // error JSON built in postRequest(), still parse below.
            String decryptResult = decryptResponse(url, response);
            Logger.logDebug(" result decrypted String:" + decryptResult);

            if(apiLog != null) {
                apiLog.result = decryptResult;
                // The log is stored only when the "api_log_flag" key is "Y"; apiLog is null for
                // collectLog.m requests.
                if("Y".equals(DataKeyUtil.readDbKey(context, "api_log_flag"))) {
                    database.insertLog(apiLog);
                }
            }

            long now = System.currentTimeMillis();

            //deviceCert 제외
            if(url.indexOf("deviceCert.m") < 0) {
                long lastApiTime = Long.parseLong(prefs.getString("pref_last_api_time"));
                long diffTime = now - lastApiTime;
                Logger.logInfo(" diffTime:" + diffTime);
                // 1800000 ms is 30 minutes. If the last call was at t, a reply at t + 1800001 is
                // refused as code 105 and the stored time is not updated.
                if(lastApiTime + 1800000L < now) {
                    throw new ApiException("105", "expired session");
                }
            }
            // Reached only when the session check passed, so every accepted reply, including
            // certification replies, restarts the 30-minute window.
            prefs.putString("pref_last_api_time", now+"");

            result = new JSONObject(decryptResult);
            resultCode = result.getString("code");
            message = result.getString("msg");
            if("000".equals(resultCode)) {
                Logger.logInfo("API:success");
                if(callback != null) {
                    callback.onResult(resultCode, result);
                }
                return true;
            }
            else {
                // A non-"000" code goes to the catch with resultCode and result already set, so
                // the callback receives the server's own code and JSON.
                throw new ApiException(resultCode, message);
            }
        }
        catch (Exception e) {
            Logger.logError(e.getMessage());
            // An expired session triggers a fresh certification. Only if it succeeds is the
            // original post sent again, and that post's outcome goes to the same callback.
            if(e instanceof ApiException && "105".equals(((ApiException)e).getCode())) {
                //re-deviceCert
                AppInfoUtil.setDeviceCertStatus(context, "devicecert_pending");
                DeviceCertRequest deviceCert = new DeviceCertRequest(context);
                deviceCert.requestDeviceCert(null, new ApiCallback() {
                    @Override
                    public void onResult(String resultCode, JSONObject resultJson) {
                        try {
                            if("000".equals(resultCode)) {
                                AppInfoUtil.setDeviceCertStatus(context, "devicecert_complete");
                                postRequest(url, params, callback);
                            }
                            else if(callback != null) {
                                callback.onResult(resultCode, resultJson);
                            }
                        }
                        catch (Exception e) {
                            Logger.logError(e.getMessage());
                        }
                    }
                });
                // Returns false at once; the retried result arrives later through the callback.
                return false;
            }
            else {
                if(callback != null)
                    callback.onResult(resultCode, result);
                return false;
            }
        }
    }

    /**
     * 응답 복호화. 실패하면 원문을 돌려준다.
     */
    private String decryptResponse(String url, String response) {
        try {
            String decryptResult = StringDecryptor.decrypt(response, getEncKey(url));
            if(decryptResult != null)
                response = decryptResult;
        }
        catch(Exception e) {
        }
        return response;
    }

    private boolean isDeviceCertUrl(String url) {
        return url.indexOf("deviceCert.m") > -1;
    }

    /**
     * 파라메터를 쿼리 문자열로 붙인 URL 구성.
     */
    public String buildGetUrl(JSONObject params, String url) {

        // Counter used only to leave out the "&" before the first pair.
        int count = 1;
        StringBuilder sb = new StringBuilder();

        Iterator<?> keys = params.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next().toString();

                String value = params.getString(key);
                // Only values are URL-encoded, not keys. For example, {"a":"x y"} with url "u"
                // gives "u?a=x+y".
                value = URLEncoder.encode(value, "UTF-8");
                if (count == 1)
                    sb.append(key + "=" + value);
                else
                    sb.append("&" + key + "=" + value);
                count++;
            }
            Logger.logInfo("params(GET) = " + sb.toString());

            // Assigned only after the whole loop succeeds, so on an encoding or JSON error the URL
            // comes back without any query. Empty params still give a trailing "?".
            url = url + "?" + sb.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return url;
    }


    /**
     * Post 요청 방식.
     *
     * @throws JSONException
     */
    synchronized public void postRequest(final String url, final JSONObject params, final ApiCallback callback) throws JSONException {
        Logger.logInfo("API:request=" + url);
        try {
            // 0. SDK 만료 체크
            if("Y".equals(AppInfoUtil.getSdkLockFlag(context))) {
                throw new ApiException("907", "SDK License Expired");
            }

            // 0. SDK 종료 체크(푸시 동의 여부에 따른 차단).
            if("Y".equals(AppInfoUtil.getAppDenyFlag(context))) {
                // With the deny flag set, every call except setConfig.m is blocked while either
                // the notification or the marketing flag is "N".
                if(!url.equals("setConfig.m")) {
                    if(("N".equals(DataKeyUtil.readDbKey(context, "noti_flag")) || "N".equals(DataKeyUtil.readDbKey(context, "mkt_flag")))) {
                        throw new ApiException("908", "APP Deny");
                    }
                }
            }
            if("E".equals(AppInfoUtil.getLicenseFlag(context))) {
                throw new ApiException("907", "SDK License Expired");
            }
            else if("P".equals(AppInfoUtil.getLicenseFlag(context))) {
                String yesterday = DataKeyUtil.readDbKey(context, "license_yesterday");
                String today = DateUtils.currentDate();
                boolean flag = false;
                try {
                    flag = DateUtils.isAfter(yesterday, today);
                }
                catch(Exception e) {
                }
                // While the license is pending, only deviceCert.m may proceed, and only when
                // DateUtils.isAfter(yesterday, today) returns true. It then records today, so the
                // next pending check compares against today.
                if (!url.equals("deviceCert.m") || !flag) {
                    throw new ApiException("906", "SDK License Pending");
                }
                else {
                    DataKeyUtil.writeDbKey(context, "license_yesterday", today);
                }
            }

            boolean isLogging = !url.equals("collectLog.m") ? true : false;
            final LogRecord apiLog = isLogging ? new LogRecord() : null;
            if (isLogging) {
                apiLog.date = DateUtils.currentDate();
                apiLog.time = DateUtils.currentTime();
                apiLog.logType = "A";
                // Drops the last two characters: "deviceCert.m" is logged as "deviceCert".
                apiLog.api = url.substring(0, url.length() - 2);
                apiLog.param = String.valueOf(params);
            }
            // 2. 네트워크 상태 체크
            if (!DeviceUtil.isWifiConnected(context) && !DeviceUtil.isMobileNetworkConnected(context)) {
                throw new ApiException("902", "network not available");
            }
            // 3. URL 체크
            if (url == null || "".equals(url))
                throw new ApiException("904", "url is null");

            // 8. Server Url 구성
            String SERVER_URL = AppInfoUtil.getApiServerUrl(context);
            Logger.logDebug(" SERVER_URL + url = " + SERVER_URL + url);

            // 0. 디바이스인증 보장
            certStatus = AppInfoUtil.getDeviceCertStatus(context);
            Logger.logDebug(" DeviceCert Status -> " + certStatus);
            // Certification and log calls skip this step, so neither can wait on certification
            // itself. Every other call waits until certification is complete.
            if(!"devicecert_complete".equals(certStatus) && !"deviceCert.m".equals(url) && !"collectLog.m".equals(url)) {
                //deviceCert
                AppInfoUtil.setDeviceCertStatus(context, "devicecert_progress");
                DeviceCertRequest deviceCert = new DeviceCertRequest(context);
                deviceCert.requestDeviceCert(null, new ApiCallback() {
                    @Override
                    public void onResult(String resultCode, JSONObject resultJson) {
                        try {
                            // 10-2. deviceCert 성공
                            if ("000".equals(resultCode)) {
                                AppInfoUtil.setDeviceCertStatus(context, "devicecert_complete");
                                // Re-enters postRequest() with the same arguments. The status is
                                // now complete, so this pass goes on to send the request.
                                postRequest(url, params, callback);
                            }
                            //10-3. deviceCert 실패
                            else {
                                AppInfoUtil.setDeviceCertStatus(context, "devicecert_fail");
                                if (callback != null) {
                                    callback.onResult(resultCode, resultJson);
                                }
                            }
                        }
                        catch (Exception e) {
                            Logger.logError(e.getMessage());
                        }
                    }
                });
                // Returns without sending; the callback is answered later by the certification
                // result.
                return;
            }

            // 4. 파라메터 체크
            if (params == null || "".equals(params.toString()))
                throw new ApiException("905", "params are null");

            Logger.logDebug(" params(json) = " + params.toString());

            final String encryptedParam = encryptPayload(url, params.toString());

            Logger.logDebug(" encryptedParam:" + encryptedParam);

            StringRequest request = new StringRequest(Request.Method.POST, SERVER_URL + url, new Response.Listener<String>(){
                @Override
                public void onResponse(String response) {
                    handleResponse(url, params, apiLog, response, callback);
                }
            }, new Response.ErrorListener(){
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        JSONObject errorResult = new JSONObject();
                        errorResult.put("code", "902");
                        errorResult.put("msg", error.getMessage());
                        // Network errors are shaped as a code-902 JSON and routed through
                        // handleResponse(). They are not encrypted, so decryption falls back to
                        // this text and the caller gets code 902 with the error message.
                        handleResponse(url, params, apiLog, errorResult.toString(), callback);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // The server receives a single form field "d" that holds the encrypted
                    // payload.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("d", encryptedParam);
                    Logger.logDebug(" params(map):" + params.toString());
                    return params;
                }
            };

            // Requests are never cached. They carry a shared tag and marker that identify them in
            // the queue.
            request.setShouldCache(false);
            request.setTag("APMS-Base-Msg-api");
            request.addMarker("APMS-Base-Msg-api");

            requestQueue.addRequest(request);
        }
        catch(Exception e) {
            // Any failure before enqueueing becomes a {code, msg} JSON. ApiException keeps its own
            // code; any other exception is reported as 902.
            String code;
            if(e instanceof ApiException)
                code = ((ApiException)e).getCode();
            else
                code = "902";

            String msg;
            if(e instanceof ApiException)
                msg = ((ApiException)e).getDetailMessage();
            else
                msg = e.getMessage();

            JSONObject errorResult = new JSONObject();
            errorResult.put("code", code);
            errorResult.put("msg", msg);

            Logger.logError(msg);

            if(callback != null)
                callback.onResult(code, errorResult);
        }
    }

    /**
     * Get 요청 방식.
     *
     * @throws JSONException
     */
    synchronized public void getRequest(final String url, final JSONObject params, final ApiCallback callback) throws JSONException {
        Logger.logInfo("API:request=" + url);
        try {
            // SDK 만료 체크
            if("E".equals(AppInfoUtil.getLicenseFlag(context)) || "Y".equals(AppInfoUtil.getSdkLockFlag(context))) {
                throw new ApiException("907", "SDK License Expired");
            }

            if("P".equals(AppInfoUtil.getLicenseFlag(context))) {
                String yesterday = DataKeyUtil.readDbKey(context, "license_yesterday");
                String today = DateUtils.currentDate();
                boolean flag = false;
                try {
                    flag = DateUtils.isAfter(yesterday, today);
                }
                catch(Exception e) {
                }
                if (!url.equals("deviceCert.m") || !flag) {
                    throw new ApiException("906", "SDK License Pending");
                }
                else {
                    DataKeyUtil.writeDbKey(context, "license_yesterday", today);
                }
            }

            if(!DeviceUtil.isWifiConnected(context) && !DeviceUtil.isMobileNetworkConnected(context))
                throw new ApiException("902", "network not available");

            if(url == null || "".equals(url))
                throw new ApiException("904", "url is null");

            String SERVER_URL = buildGetUrl(params, url);

            Logger.logDebug("SERVER_URL + Params = " + SERVER_URL);

            StringRequest request = new StringRequest(Request.Method.GET, SERVER_URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The response body is ignored; every success is reported as "000" with an
                    // empty JSON object.
                    Logger.logInfo("API:success");
                    retryCount = 0;
                    if(null != callback)
                        callback.onResult("000", new JSONObject());
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        // With the increment after the asynchronous re-send, one call is sent at
                        // most three times. Failures at retryCount 0 and 1 re-send; the third
                        // failure reports 902 and resets the counter.
                        if (retryCount < 2) {
                            Logger.logError("Re Call");
                            getRequest(url, params, callback);
                            retryCount++;
                        }
                        else {
                            Logger.logError("Call Fail");
                            JSONObject errorResult = new JSONObject();
                            errorResult.put("code", "902");
                            errorResult.put("msg", error.getMessage());
                            if (null != callback) {
                                callback.onResult("902", errorResult);
                            }
                            retryCount = 0;
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }) {
            };

            request.setShouldCache(false);
            request.setTag("APMS-Base-Msg-api");
            request.addMarker("APMS-Base-Msg-api");

            requestQueue.addRequest(request);
        }
        catch(Exception e) {
            String code;
            if(e instanceof ApiException)
                code = ((ApiException)e).getCode();
            else
                code = "902";

            String msg;
            if(e instanceof ApiException)
                msg = ((ApiException)e).getDetailMessage();
            else
                msg = e.getMessage();

            JSONObject errorResult = new JSONObject();
            errorResult.put("code", code);
            errorResult.put("msg", msg);
            Logger.logError(msg);
            if(callback != null)
                callback.onResult(code, errorResult);
        }
    }

    /**
     * 응답 결과 콜백 인터페이스.
     */
    public interface ApiCallback {
        void onResult(String resultCode, JSONObject resultJson);
    }
}
