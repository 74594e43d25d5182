/*
 * Reports read messages to the server and mirrors the read state locally. requestReadMsg builds
 * params from the reads array, adding stored coordinates and an address only when location_flag is
 * Y, and posts readMsg.m. On 000 it marks each msgId read, recomputes group counts once, and then
 * calls the caller's callback with every result.
 */
package com.valtarel.sdk.api;

import android.content.Context;

import com.valtarel.sdk.database.PmsDatabase;
import com.valtarel.sdk.model.GeoRecord;
import com.valtarel.sdk.network.ApiClient;
import com.valtarel.sdk.util2.AppInfoUtil;
import com.valtarel.sdk.util2.DataKeyUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>읽은 메시지 요청 class</p>
 *
 */
public class ReadMsgRequest extends RequestBase {

    /**
     * 생성자.
     * @param context  Context
     */
    public ReadMsgRequest(Context context) {
        super(context);
    }

    private boolean onReadResult(JSONObject responseJO) {

        return true;
    }

    /**
     * 읽은 메시지 요청 param 생성
     * @param reads JSONArray
     * @return JSONObject - invoke data
     */
    public JSONObject buildReadParams(JSONArray reads) {
        GeoRecord geoRecord = new GeoRecord(context);

        try {
            JSONObject params = new JSONObject();
            params.put("reads", reads);

            // If readDbKey returns null this throws, the catch logs it and the method returns
            // null, and requestReadMsg then posts that null as its params.
            if (DataKeyUtil.readDbKey(context, "location_flag").equals("Y")) {
                JSONArray geoAddress = AppInfoUtil.getLocationAddress(context, geoRecord.latitude, geoRecord.longitude);
                params.put("lat", geoRecord.latitude);
                params.put("lng", geoRecord.longitude);
                params.put("geoAddr", geoAddress);
            }

            return params;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 읽은 메시지를 서버에 알린다.
     * @param reads JSONArray
     * @param callback ApiCallback
     */
    public void requestReadMsg(final JSONArray reads, final ApiClient.ApiCallback callback) {
        try {
            final JSONObject params = buildReadParams(reads);

            network.postRequest("readMsg.m", params, new ApiClient.ApiCallback() {
                @Override
                public void onResult(String code, JSONObject json) {

                    // 성공 시
                    if ("000".equals(code)) {

                        PmsDatabase database = PmsDatabase.getInstance(context);

                        // Each entry needs a msgId string; a bad entry is logged and skipped so
                        // the rest are still marked, e.g. with three reads where the second lacks
                        // msgId, the first and third are marked.
                        for (int i = 0; i < reads.length(); i++) {
                            try {
                                JSONObject readJO = reads.getJSONObject(i);
                                database.markRead(readJO.getString("msgId"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Runs once after all marks so the counts reflect the whole batch.
                        database.updateGroupCounts();

                        onReadResult(json);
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
