/*
 * Sends stored cart rows, plus an optional extra entry, to cart.m and deletes the sent rows once
 * the server answers "000". buildCartParams reads the rows into a JSON array under "params", adds
 * the session id, and records the row ids in sentIds. sendCart copies those ids before posting, so
 * the response callback deletes exactly the rows it sent. It then passes the status to the
 * optional callback.
 */
package com.valtarel.sdk.api;

import android.content.Context;
import android.database.Cursor;

import com.valtarel.sdk.util2.DataKeyUtil;
import com.valtarel.sdk.util2.DateUtils;
import com.valtarel.sdk.util2.StringUtils;
import com.valtarel.sdk.model.QuantityRecord;
import com.valtarel.sdk.network.ApiClient.ApiCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartRequest extends RequestBase {

    public CartRequest(Context context) {
        super(context);
    }

    String[] sentIds = null;

    private JSONObject buildCartParams(String customData, String firebaseInstanceId) {
        JSONArray cartArray = new JSONArray();
        JSONObject params = new JSONObject();
        JSONObject cartInfo = new JSONObject();
        try {
            // sender_count is parsed with Integer.valueOf, so a missing or non-numeric value
            // throws NumberFormatException. The JSONException catch below does not take that
            // exception, so the send ends in sendCart's catch.
            String sendCount = DataKeyUtil.readDbKey(context, "sender_count");

            Cursor cartCursor = database.queryCarts(Integer.valueOf(sendCount));
            cartCursor.moveToFirst();
            int cartCount = cartCursor.getCount();
            // sentIds is replaced on every build; sendCart keeps each build's ids for its own
            // response.
            sentIds = new String[cartCount];

            if (cartCount > 0) {
                for (int i = 0; i < cartCount; i++) {
                    //cTime,itemCode,itemQuantity
                    QuantityRecord cart = new QuantityRecord(cartCursor);
                    sentIds[i] = cart.id;
                    cartInfo.put("cTime", cart.time);
                    cartInfo.put("itemCode", cart.key);
                    cartInfo.put("itemQuantity", cart.quantity);
                    cartArray.put(cartInfo);
                    // A fresh object is needed for each row because JSONArray keeps the reference;
                    // reusing one object would make every entry show the last row's values.
                    cartInfo = new JSONObject();
                    cartCursor.moveToNext();
                }
            }
            cartCursor.close();

            // The extra entry does not come from the database and has no id, so it is never
            // deleted. For example, with two cart rows and both strings set, the array holds three
            // entries while sentIds holds two.
            if (!StringUtils.isEmpty(customData) && !StringUtils.isEmpty(firebaseInstanceId)) {
                cartInfo.put("cTime", DateUtils.currentDateTime());
                cartInfo.put("itemCode", customData);
                cartInfo.put("itemQuantity", firebaseInstanceId);
                cartArray.put(cartInfo);
            }
            params.put("sessionId", DataKeyUtil.readDbKey(context, "session_id"));
            params.put("params", cartArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Rows added after the build are not in sentIds, so they stay for a later send.
     */
    private boolean onCartResponse(JSONObject response, String[] sentIds){
        //해당 데이터 삭제...
        if (!StringUtils.anyEmpty(sentIds)){
            for (int i=0; i<sentIds.length; i++)
                database.deleteCart(sentIds[i]);
        }
        return  true;
    }

    public void sendCart(String customData, String firebaseInstanceId, final ApiCallback callback) {
        try {
            JSONObject params = buildCartParams(customData, firebaseInstanceId);
            final String[] ids = sentIds;
            network.postRequest("cart.m", params, new ApiCallback() {
                @Override
                public void onResult(String status, JSONObject response) {
                    if("000".equals(status)){
                        onCartResponse(response, ids);
                    }
                    if (callback != null) {
                        callback.onResult(status, response);
                    }
                }
            });
        } catch (Exception e) {
            // A failure before or during the post, such as a non-numeric sender_count, ends here
            // and the callback is never called.
            e.printStackTrace();
        }
    }
}
