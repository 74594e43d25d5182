/*
 * Closes the current session by sending an ssEnd track event carrying start time, end time,
 * duration and device details. requestSessionEnd does nothing unless session_start_falg is Y. On
 * 000 onSessionEnded resets both session flags to N and clears the stored start time, so a second
 * call without a new session start returns early.
 */
package com.valtarel.sdk.api;

import android.content.Context;

import com.valtarel.sdk.network.ApiClient;
import com.valtarel.sdk.util2.AppInfoUtil;
import com.valtarel.sdk.util2.DataKeyUtil;
import com.valtarel.sdk.util2.DateUtils;
import com.valtarel.sdk.util2.DeviceUtil;
import com.valtarel.sdk.util2.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>세션 종료 요청 class</p>
 *
 */
public class SessionEndRequest extends RequestBase {

    /**
     * 생성자.
     * @param context Context
     */
    public SessionEndRequest(Context context) {
        super(context);
    }

    /**
     * durSeconds is the milliseconds since pref_system_start_time divided by 1000 and truncated:
     * with a stored start of 1,000,000 and currentMillis of 1,125,500 it is 125. Any JSONException
     * makes this return null instead of partial params.
     */
    private JSONObject buildSessionEndParams(Long currentMillis) {
        JSONObject addJO = new JSONObject();

        String startTime = null;
        String endTime = null;
        Long durSeconds = -1L;

        try {
            startTime = storage.getString("pref_start_time");
            endTime = DateUtils.formatDateTime(currentMillis);
            
            durSeconds = (long) ((double) (currentMillis - storage.getLong("pref_system_start_time")) / 1000);

            addJO.put("device", DeviceUtil.getModel());
            addJO.put("appKey", AppInfoUtil.getAppKey(context));
            addJO.put("appVersion", DeviceUtil.getAppVersion(context));
            addJO.put("endTime", endTime);
            addJO.put("durSeconds", String.valueOf(durSeconds));
            addJO.put("startTime", startTime);
            addJO.put("jailBreak", DeviceUtil.isRooted());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return addJO;
    }

    /**
     * 세션 종료 요청 결과.
     * @param responseJO JSONObject
     * @return 성공 여부
     */
    private boolean onSessionEnded(JSONObject responseJO) {
        DataKeyUtil.writeDbKey(context, "session_start_falg", "N");
        DataKeyUtil.writeDbKey(context, "session_end_falg", "N");
        storage.putString("pref_start_time", "");

        return true;
    }

    /**
     * 세션 종료 요청
     * @param callback ApiCallback
     */
    public void requestSessionEnd(final ApiClient.ApiCallback callback) {
        try {
            Logger.logError(DataKeyUtil.readDbKey(context, "session_start_falg"));

            if (!"Y".equals(DataKeyUtil.readDbKey(context, "session_start_falg"))) {
                return;
            }

            // Captured once and passed in, so endTime and durSeconds come from the same instant.
            Long currentMillis = System.currentTimeMillis();

            // Sent through TrackRequest, whose sendTrack works in a background task, so this
            // callback and the caller's run later, after the result arrives.
            new TrackRequest(context).sendTrack("ssEnd", buildSessionEndParams(currentMillis), new ApiClient.ApiCallback() {

                @Override
                public void onResult(String code, JSONObject json) {

                    // 성공 시
                    if ("000".equals(code)) {
                        onSessionEnded(json);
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
