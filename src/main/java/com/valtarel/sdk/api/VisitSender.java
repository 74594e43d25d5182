/*
 * Posts stored visits to the server as one batch and deletes them once the reply code is "000".
 * sendVisit calls buildRequest, which queries visits using the sender_count key, turns each row
 * into a vTime/vCode object, appends the optional new visit and records the row ids in sentIds.
 * Those ids are copied before posting, so the callback deletes just the rows this request carried.
 */
package com.valtarel.sdk.api;

import android.content.Context;
import android.database.Cursor;

import com.valtarel.sdk.network.ApiClient;
import com.valtarel.sdk.util2.DataKeyUtil;
import com.valtarel.sdk.util2.DateUtils;
import com.valtarel.sdk.util2.StringUtils;
import com.valtarel.sdk.model.TimeRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitSender extends RequestBase {

    String[] sentIds = null;

    public VisitSender(Context context){
        super(context);
    }

    private JSONObject buildRequest(String vCode){
        JSONArray params = new JSONArray();
        JSONObject body =  new JSONObject();
        JSONObject json = new JSONObject();
        try{
            // A non-numeric sender_count throws NumberFormatException past this catch; sendVisit's
            // catch then ends the call with no request and no callback.
            int sendCount = Integer.valueOf(DataKeyUtil.readDbKey(context, "sender_count"));
            Cursor cursor = database.queryVisits(sendCount);
            cursor.moveToFirst();
            int recordCount = cursor.getCount();
            sentIds = new String[recordCount];
            if(recordCount > 0){
                for(int i=0; i < recordCount; i++){
                    TimeRecord visit = new TimeRecord(cursor);
                    sentIds[i] = visit.id;
                    json = new JSONObject();
                    json.put("vTime", visit.time);
                    json.put("vCode", visit.key);
                    params.put(json);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            // The new visit gets the current time and no row id, so it is not in sentIds: with
            // three stored rows and vCode set, params holds four objects and sentIds three ids.
            if(!StringUtils.isEmpty(vCode)){
                json = new JSONObject();
                json.put("vTime",  DateUtils.currentDateTime());
                json.put("vCode", vCode);
                params.put(json);
            }

            body.put("sessionId", DataKeyUtil.readDbKey(context, "session_id"));
            body.put("params", params);
        }catch(JSONException je){
            je.printStackTrace();
        }
        return body;
    }

    private boolean deleteSent(JSONObject json, String[] sentIds){
        if(!StringUtils.anyEmpty(sentIds)){
            for(int i=0; i < sentIds.length; i++){
                database.deleteVisit(sentIds[i]);
            }
        }
        return true;
    }

    public void sendVisit(String vCode, final ApiClient.ApiCallback callback){
        try {
            JSONObject body = buildRequest(vCode);
            final String[] ids = sentIds;
            network.postRequest("visit.m", body, new ApiClient.ApiCallback() {
                @Override
                public void onResult(String code, JSONObject json) {
                    // On other codes the rows stay stored for a later request; the caller's
                    // callback runs either way.
                    if("000".equals(code)) {
                        deleteSent(json, ids);
                    }
                    if(callback != null)
                        callback.onResult(code, json);
                }
            });
        }catch (Exception je){
            je.printStackTrace();
        }
    }

}
