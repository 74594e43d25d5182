package com.valtarel.sdk.api;

import android.content.Context;
import android.database.Cursor;

import com.valtarel.sdk.model.QuantityUnitRecord;
import com.valtarel.sdk.network.ApiClient;
import com.valtarel.sdk.util2.DataKeyUtil;
import com.valtarel.sdk.util2.DateUtils;
import com.valtarel.sdk.util2.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchase 요청하는 class
 */
public class PurchaseRequest extends RequestBase {
    
    /**
     * Holds the ids of the rows included in the last build; requestPurchase hands them to
     * clearPurchased, so it deletes exactly what that request sent.
     */
    String[] senderIds = null;

    /**
     * 생성자.
     * @param context  Context
     */
    public PurchaseRequest(Context context) {
        super(context);
    }

    /**
     * API에 넘겨줄 Parameter 생성
     * @param pCode 상품코드
     * @param pCount 상품개수
     * @param unitPrice 상품금액
     * @return JSONObject - invoke param
     */
    private JSONObject buildPurchaseParams(String pCode, String pCount, String unitPrice) {
        JSONArray pListJA = new JSONArray();
        JSONObject params = new JSONObject();

        try {
            // The sender_count key limits how many stored purchases are sent. If it is missing or
            // not numeric, the exception is not a JSONException, so it reaches requestPurchase's
            // catch and no request is sent.
            Cursor cursor = database.queryPurchases(Integer.valueOf(DataKeyUtil.readDbKey(context, "sender_count")));
            cursor.moveToFirst();

            int size = cursor.getCount();

            senderIds = new String[size];

            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    QuantityUnitRecord record = new QuantityUnitRecord(cursor);
                    
                    senderIds[i] = record.id;

                    JSONObject pInfoJO = new JSONObject();
                    pInfoJO.put("pTime", record.time);
                    pInfoJO.put("itemCode", record.key);
                    pInfoJO.put("itemQuantity", record.quantity);
                    pInfoJO.put("units", record.units);
                    pListJA.put(pInfoJO);

                    cursor.moveToNext();
                }
            }
            cursor.close();

            // The new purchase is appended only when all three values are non-empty. Otherwise
            // only the stored backlog is sent.
            if (!StringUtils.isEmpty(pCode) && !StringUtils.isEmpty(pCount) && !StringUtils.isEmpty(unitPrice)) {
                JSONObject pInfoJO = new JSONObject();
                pInfoJO.put("pTime", DateUtils.currentDateTime());
                pInfoJO.put("itemCode", pCode);
                pInfoJO.put("itemQuantity", pCount);
                pInfoJO.put("units", unitPrice);
                pListJA.put(pInfoJO);
            }

            params.put("sessionId", DataKeyUtil.readDbKey(context, "session_id"));
            params.put("params", pListJA);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return params;
    }

    private boolean clearPurchased(JSONObject responseJO, String[] senderIds) {

        // Rows are deleted only after the server answers "000", so a failed send leaves them to be
        // sent again next time. requestPurchase passes the ids of its own build.
        if (!StringUtils.anyEmpty(senderIds)) {
            for (int i = 0; i < senderIds.length; i++) {
                database.deletePurchase(senderIds[i]);
            }
        }

        return true;
    }

    /**
     * Purchase를 요청한다.
     * @param pCode 상품코드
     * @param pCount 상품수량
     * @param unitPrice 상품가격
     * @param callback ApiCallback
     */
    public void requestPurchase(String pCode, String pCount, String unitPrice, final ApiClient.ApiCallback callback) {
        try {

            JSONObject params = buildPurchaseParams(pCode, pCount, unitPrice);
            final String[] ids = senderIds;
            network.postRequest("purchase.m", params, new ApiClient.ApiCallback() {

                @Override
                public void onResult(String code, JSONObject json) {
                    // 성공 시
                    if ("000".equals(code)) {
                        clearPurchased(json, ids);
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
