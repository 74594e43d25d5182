/*
 * Declares the Retrofit endpoints that NetworkUtil.getApiService turns into HTTP calls against the
 * shop server. Each method returns a Call that is enqueued elsewhere, and Gson maps its JSON body
 * onto the named response type.
 */
package kr.co.brirebex.brirebex.Api;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiList {

    @FormUrlEncoded
    @POST("/app/initdevice.do")
    Call<ApiResponseInitDevice> initDevice(
        @Field("deviceToken") String deviceToken,
        @Field("deviceType") String deviceType,
        @Field("deviceOs") String deviceOs,
        @Field("deviceModel") String deviceModel,
        @Field("uuid") String uuid,
        @Field("pushYn") String pushYn);

    /**
     * Posts the same path and fields as initDevice and differs only in the type the response is
     * parsed into.
     */
    @FormUrlEncoded
    @POST("/app/initdevice.do")
    Call<ApiResponseAgreePush> agreePush(
        @Field("deviceToken") String deviceToken,
        @Field("deviceType") String deviceType,
        @Field("deviceOs") String deviceOs,
        @Field("deviceModel") String deviceModel,
        @Field("uuid") String uuid,
        @Field("pushYn") String pushYn);

    @POST("/app/logincheck.do")
    Call<ApiResponseLoginStatus> getLoginStatus();

    @POST("/app/logout.do")
    Call<ApiResponseLogout> logout();

    @POST("/app/androidVersion.do")
    Call<String> getLatestVersion();

    @FormUrlEncoded
    @POST("/app/barcodegoods.do")
    Call<ApiResponseBarcodeGoods> getBarcodeGoods(@Field("barcodeNo") String barcodeNo);

    /**
     * The method query parameter in the path picks the action, so order and cancel share one
     * endpoint and each sends only the order number as a form field.
     */
    @FormUrlEncoded
    @POST("/adbrix/scheme.do?method=order")
    Call<ApiCommerceOrderProductResult> orderProduct(@Field("orderNo") String orderNo);

    @FormUrlEncoded
    @POST("/adbrix/scheme.do?method=orderCancel")
    Call<ApiCommerceOrderCancelResult> orderCancel(@Field("orderNo") String orderNo);

}
