/*
 * Sends tracking events as GET requests and keeps failed ones in the event database. sendTrack
 * runs an AsyncTask whose background step builds the params and calls network.getRequest on the
 * server URL joined with the image name. A non-000 result stores the event type and serialized
 * params as a SettingRecord, and every result reaches the caller's callback through
 * publishProgress. For view events buildTrackParams also updates page_view_last, so each page view
 * carries the one before it.
 */
package com.valtarel.sdk.api;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.valtarel.sdk.model.SettingRecord;
import com.valtarel.sdk.network.ApiClient;
import com.valtarel.sdk.util2.AppInfoUtil;
import com.valtarel.sdk.util2.DataKeyUtil;
import com.valtarel.sdk.util2.DeviceUtil;
import com.valtarel.sdk.util2.SdkInfo;
import com.valtarel.sdk.util2.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 추적 요청 class
 */
public class TrackRequest extends RequestBase {
    /**
     * 생성자.
     * @param context  Context
     */
    public TrackRequest(Context context) {
        super(context);
    }

    /**
     * Builds a flat parameter map in which system and data are sent as JSON strings rather than
     * nested objects. A view event whose data lacks pageName raises JSONException, which makes
     * this return null.
     */
    private JSONObject buildTrackParams(String eventType, JSONObject data) {
        try {
            JSONObject params = new JSONObject();
            params.put("sid", "tas");
            params.put("p", "a");
            params.put("ts", String.valueOf(System.currentTimeMillis()));
            params.put("t", eventType);
            params.put("maId", AppInfoUtil.getUniqueId(context));
            params.put("ssId", SdkInfo.getOrCreateUuid());
            params.put("cw", String.valueOf(context.getResources().getDisplayMetrics().widthPixels));
            params.put("ch", String.valueOf(context.getResources().getDisplayMetrics().heightPixels));
            params.put("key", SdkInfo.getChannelKey(context));
            params.put("userId", DataKeyUtil.readDbKey(context, "user_id"));

            // Inner try so a failure on one system field keeps the fields added so far and the
            // rest of the event is still built.
            JSONObject systemJO = new JSONObject();
            try {
                systemJO.put("appVer", DeviceUtil.getAppVersion(context));
                systemJO.put("osVer", "Android " + DeviceUtil.getOsVersion());
                systemJO.put("device", DeviceUtil.getModel());
                systemJO.put("carrierName", SdkInfo.getNetworkOperator(context));
                systemJO.put("locale", SdkInfo.getLocaleTag(context));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            params.put("system", systemJO.toString());
            params.put("data", data.toString());

            // For view events, currPage becomes the lastPage of the next view: viewing A then B
            // sends B with A's pathname and timestamp as lastPage, while the first view sends an
            // empty lastPage.
            if ("view".equals(eventType)) {
                JSONObject pageInfo = new JSONObject();

                JSONObject currPage = new JSONObject();
                currPage.put("pathname", data.getString("pageName"));
                currPage.put("timestamp", System.currentTimeMillis());

                String lastPageStr = DataKeyUtil.readDbKey(context, "page_view_last");

                JSONObject lastPage = null;
                if (StringUtils.isEmpty(lastPageStr)) {
                    lastPage = new JSONObject();
                } else {
                    lastPage = new JSONObject(lastPageStr);
                }

                pageInfo.put("currPage", currPage);
                pageInfo.put("lastPage", lastPage);
                pageInfo.put("pagename", data.getString("pageName"));
                pageInfo.put("pagetitle", data.getString("pageName"));
                pageInfo.put("hostname", "app://" + context.getPackageName());

                if (!StringUtils.isEmpty(DataKeyUtil.readDbKey(context, "push_msg_id"))) {
                    pageInfo.put("inflowId", DataKeyUtil.readDbKey(context, "push_msg_id"));
                }

                // Written while building, before any answer, so a failed send still advances the
                // last page.
                DataKeyUtil.writeDbKey(context, "page_view_last", currPage.toString());

                params.put("pageInfo", pageInfo.toString());
            }

            return params;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean onTrackSent(JSONObject responseJO) {
        return false;
    }

    /**
     * 추적 요청
     * @param eventType 이벤트 명
     * @param data JSON 데이터
     * @param callback ApiCallback
     */
    public void sendTrack(final String eventType, final JSONObject data, final ApiClient.ApiCallback callback) {

        // doInBackground runs off the main thread, while onProgressUpdate runs on the main thread,
        // so the caller's callback is invoked there.
        new AsyncTask<String, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(String... params) {
                return track(params);
            }

            protected void onProgressUpdate(Object... params) {
                if (callback != null) {
                    callback.onResult((String)params[0], (JSONObject)params[1]);
                }
            }

            protected Boolean track(String... params) {
                try {
                    String serverUrl = SdkInfo.getServerUrl(context) + SdkInfo.getImageName(context);

                    Cursor cursor = eventDatabase.queryAllEvents();

                    cursor.moveToFirst();

                    if (cursor.getCount() > 0) {
                        for (int i = 0; i < cursor.getCount(); i++) {
                            new SettingRecord(cursor);
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();

                    // Kept final so the failure path stores exactly the params that were sent.
                    final JSONObject pendingData = buildTrackParams(eventType, data);

                    network.getRequest(serverUrl, pendingData, new ApiClient.ApiCallback() {

                        @Override
                        public void onResult(String code, JSONObject json) {

                            // 실패 시 요청 데이터 보관
                            if ("000".equals(code)) {
                                onTrackSent(json);
                            } else {
                                // Stored with the event type as key and the whole params JSON as
                                // value, so the saved copy keeps its original ts.
                                SettingRecord record = new SettingRecord();
                                record.key = eventType;
                                record.value = pendingData.toString();
                                eventDatabase.insertEventData(record);
                            }

                            // 결과 콜백 호출
                            publishProgress(code, json);
                        }

                    });

                    // True only means the request was issued; the outcome arrives through the
                    // callback.
                    return true;
                } catch (Exception e) {
                    // Any exception here, including a null data, is logged, false is returned and
                    // the caller's callback is not called.
                    e.printStackTrace();
                }

                return false;
            }
        }.execute();
    }
}
