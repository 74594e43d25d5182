/*
 * Carries the app's server traffic. A lazily built OkHttp client copies the WebView's cookies onto
 * every request, and a Retrofit service built on it exposes the ApiList endpoints. Each public
 * call method enqueues one request and reports the parsed body through a Callback, or null on most
 * failures. Other helpers test for an active network, probe the server with a plain connection on
 * a worker thread, and build the device name sent at registration. The shared client and service
 * are created on first use and kept in static fields for the life of the process.
 */
package kr.co.brirebex.brirebex.Api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import kr.co.brirebex.brirebex.MainActivity;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NetworkUtil {

    public static String TAG = "NetworkUtil";

    /**
     * Built once by getApiService and reused by every call method.
     */
    private static ApiList apiService;
    /**
     * Built once by getOkHttpClient; it is the only client the Retrofit service uses.
     */
    private static okhttp3.OkHttpClient okHttpClient;

    /**
     * Upper-cases only the first character and leaves the rest as is, so "acme" becomes "Acme";
     * null or empty input gives "" instead of an exception.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * True only when an active network exists and reports connected; a network that is still
     * connecting gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectionManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectionManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Answers with a Boolean through the callback. With no active network it answers false at once
     * on the calling thread. Otherwise it answers after a request on a new thread, so the callback
     * then runs off the main thread and must not touch views directly.
     */
    public static void checkServerConnection(final Context context, final Callback callback) {
        ConnectivityManager connectionManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectionManager.getActiveNetworkInfo();
        if(activeNetwork != null && activeNetwork.isConnected())
        {
            Log.d(TAG, "SERVER_HOST: https://m.shop.example");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean serverConnected = false;
                    try {
                        // Requests the server root; only an HTTP 200 counts as reachable, so any
                        // other status yields false.
                        URL url = new URL("https://m.shop.example");
                        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                        connection.setRequestProperty("User-Agent", "Android Application");
                        connection.setRequestProperty("Connection", "close");
                        // Only the connect phase is limited, to 10 seconds.
                        connection.setConnectTimeout(10000);
                        connection.connect();
                        serverConnected = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? true : false;
                        connection.disconnect();
                        Log.d(TAG, "SERVER_HOST: " + serverConnected);
                    } catch (MalformedURLException e) {
                        Log.d(TAG, "MalformedURLException");
                    } catch (IOException e) {
                        Log.d(TAG, "IOException");
                    }
                    callback.callback(serverConnected);
                }
            }).start();
        }
        else {
            callback.callback(false);
        }
    }

    /**
     * Lazily builds the shared client. The interceptor reads cookies when each request is sent,
     * not when the client is built, so every request carries the current WebView cookies.
     */
    private static OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new okhttp3.Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        okhttp3.Request original = chain.request();

                        // Request customization: add request headers
                        okhttp3.Request.Builder requestBuilder = original.newBuilder();

                        // Add cookie from Cookie Manager
                        String cookie = NetworkUtil.getCookieFromAppCookieManager("https://m.shop.example");

                        // With no cookie the request goes out unchanged; header() replaces any
                        // Cookie header already set instead of adding a second one.
                        if(cookie != null) {
                            requestBuilder.header("Cookie", cookie);
                        }

                        okhttp3.Request request = requestBuilder.build();

                        return chain.proceed(request);
                    }
                })
                .connectTimeout(3, TimeUnit.MINUTES)
                .followRedirects(true)
                .readTimeout(3, TimeUnit.MINUTES)
                .retryOnConnectionFailure(false)
                .writeTimeout(3, TimeUnit.MINUTES)
                .build();
        }
        return okHttpClient;
    }

    /**
     * Builds the Retrofit service once on the shared client with Gson conversion; later calls
     * return the same instance.
     */
    public static ApiList getApiService() {

        if (apiService == null) {

            Retrofit.Builder builder = new Retrofit.Builder()
                    .baseUrl("https://m.shop.example")
                    .client(getOkHttpClient())
                    .addConverterFactory(GsonConverterFactory.create());

            Retrofit retrofit = builder.build();
            apiService = retrofit.create(ApiList.class);
        }

        return apiService;

    }

    /**
     * Registers the device token with the OS release, the device name, an empty uuid, and push
     * consent as "1" or "0". The callback gets the parsed body only on an HTTP success. On an
     * error status or a transport failure it is not called at all; the failure is only logged.
     */
    public static void initDevice(
        String deviceToken,
        boolean pushYn,
        final Callback callback) {

        Call<ApiResponseInitDevice> call =
                NetworkUtil
                        .getApiService()
                        .initDevice(
                                deviceToken,
                                "android",
                                Build.VERSION.RELEASE,
                                NetworkUtil.getDeviceName(),
                                "", // unique device id
                                pushYn == true ? "1" : "0");
        // Retrofit on Android delivers these callbacks on the main thread, so callers can update
        // the UI from them.
        call.enqueue(new retrofit2.Callback<ApiResponseInitDevice>() {
            @Override
            public void onResponse(
                    Call<ApiResponseInitDevice> call,
                    Response<ApiResponseInitDevice> response) {
                if (response.isSuccessful()) {
                    ApiResponseInitDevice deviceStatus = response.body();
                    Log.i(TAG, "INIT DEVICE RESULT: " + new Gson().toJson(deviceStatus));
                    if(callback != null)
                        callback.callback(deviceStatus);
                } else {
                    int statusCode  = response.code();
                    Log.d(TAG, "FAIL: initDevice: " + response.errorBody().toString());
                    ResponseBody errorBody = response.errorBody();
                }
            }
            @Override
            public void onFailure(Call<ApiResponseInitDevice> call, Throwable t) {
                Log.d(TAG, "FAIL: initDevice: " + t.toString());
            }
        });
    }

    /**
     * Also stores the result in MainActivity.loginStatus before invoking the callback; a failed
     * check stores and passes null.
     */
    public static void getLoginStatus(final Callback callback) {

        Call<ApiResponseLoginStatus> call =
                NetworkUtil
                        .getApiService()
                        .getLoginStatus();
                        call.enqueue(new retrofit2.Callback<ApiResponseLoginStatus>() {
            @Override
            public void onResponse(
                    Call<ApiResponseLoginStatus> call,
                    Response<ApiResponseLoginStatus> response) {
                // Only a 2xx status counts here; the body can still report logYn as NOT_LOGGED_IN,
                // which callers must check.
                if (response.isSuccessful()) {
                    ApiResponseLoginStatus loginStatus = response.body();
                    MainActivity.loginStatus = loginStatus;
                    Log.i(TAG, "STATUS: " + new Gson().toJson(loginStatus));
                    if(callback != null)
                        callback.callback(loginStatus);
                } else {
                    int statusCode  = response.code();
                    Log.d(TAG, "FAIL: getLoginStatus: " + response.errorBody().toString());
                    ResponseBody errorBody = response.errorBody();
                    MainActivity.loginStatus = null;
                    if(callback != null)
                        callback.callback(null);
                }
            }
            @Override
            public void onFailure(Call<ApiResponseLoginStatus> call, Throwable t) {
                Log.d(TAG, "FAIL: getLoginStatus: " + t);
                MainActivity.loginStatus = null;
                if(callback != null)
                    callback.callback(null);
            }
        });
    }

    /**
     * Ends the server session. The callback gets the parsed ApiResponseLogout on an HTTP success
     * and null on an error status or a transport failure; WebView cookies are not touched here.
     */
    public static void logout(final Callback callback) {

        Call<ApiResponseLogout> call =
                NetworkUtil
                        .getApiService()
                        .logout();
        call.enqueue(new retrofit2.Callback<ApiResponseLogout>() {
            @Override
            public void onResponse(
                    Call<ApiResponseLogout> call,
                    Response<ApiResponseLogout> response) {
                // An HTTP success does not by itself mean the logout worked; the outcome is in
                // logoutYn, to be compared with LOGOUT_SUCCESS.
                if (response.isSuccessful()) {
                    ApiResponseLogout logoutStatus = response.body();
                    if(callback != null)
                        callback.callback(logoutStatus);
                } else {
                    int statusCode  = response.code();
                    Log.d(TAG, "FAIL: logout: " + response.errorBody().toString());
                    ResponseBody errorBody = response.errorBody();
                    if(callback != null)
                        callback.callback(null);
                }
            }
            @Override
            public void onFailure(Call<ApiResponseLogout> call, Throwable t) {
                Log.d(TAG, "FAIL: logout: " + t);
                if(callback != null)
                    callback.callback(null);
            }
        });
    }

    /**
     * Looks up goods by a scanned barcode, with the same contract: the parsed body on 2xx, null
     * otherwise. Whether a product was found is carried by the body's code, not by the HTTP
     * status.
     */
    public static void getBarcodeGoods(
        String barcode,
        final Callback callback) {

        Call<ApiResponseBarcodeGoods> call =
                NetworkUtil
                        .getApiService()
                        .getBarcodeGoods(barcode);
        call.enqueue(new retrofit2.Callback<ApiResponseBarcodeGoods>() {
            @Override
            public void onResponse(
                    Call<ApiResponseBarcodeGoods> call,
                    Response<ApiResponseBarcodeGoods> response) {
                if (response.isSuccessful()) {
                    ApiResponseBarcodeGoods barcodeGoods = response.body();
                    if(callback != null)
                        callback.callback(barcodeGoods);
                } else {
                    int statusCode  = response.code();
                    Log.d(TAG, "FAIL: getBarcodeGoods: " + response.errorBody().toString());
                    ResponseBody errorBody = response.errorBody();
                    if(callback != null)
                        callback.callback(null);
                }
            }
            @Override
            public void onFailure(Call<ApiResponseBarcodeGoods> call, Throwable t) {
                Log.d(TAG, "FAIL: getBarcodeGoods: " + t);
                if(callback != null)
                    callback.callback(null);
            }
        });
    }

    /**
     * Fetches order details for an order number. The callback gets the
     * ApiCommerceOrderProductResult on 2xx and null on an error status or failure, so callers must
     * null-check before reading returnCode or the arrays.
     */
    public static void orderProduct(
        String orderNo,
        final Callback callback) {

        Call<ApiCommerceOrderProductResult> call =
                NetworkUtil
                        .getApiService()
                        .orderProduct(orderNo);
        call.enqueue(new retrofit2.Callback<ApiCommerceOrderProductResult>() {
            @Override
            public void onResponse(
                    Call<ApiCommerceOrderProductResult> call,
                    Response<ApiCommerceOrderProductResult> response) {
                if (response.isSuccessful()) {
                    ApiCommerceOrderProductResult orderStatus = response.body();
                    if(callback != null)
                        callback.callback(orderStatus);
                } else {
                    int statusCode  = response.code();
                    Log.d(TAG, "FAIL: orderProduct: " + response.errorBody().toString());
                    ResponseBody errorBody = response.errorBody();
                    if(callback != null)
                        callback.callback(null);
                }
            }
            @Override
            public void onFailure(Call<ApiCommerceOrderProductResult> call, Throwable t) {
                Log.d(TAG, "FAIL: orderProduct: " + t);
                if(callback != null)
                    callback.callback(null);
            }
        });
    }

    /**
     * Same pattern for a cancelled order: ApiCommerceOrderCancelResult on 2xx, null otherwise,
     * with returnCode to be checked against AGREE_OK.
     */
    public static void orderCancel(
        String orderNo,
        final Callback callback) {

        Call<ApiCommerceOrderCancelResult> call =
                NetworkUtil
                        .getApiService()
                        .orderCancel(orderNo);
        call.enqueue(new retrofit2.Callback<ApiCommerceOrderCancelResult>() {
            @Override
            public void onResponse(
                    Call<ApiCommerceOrderCancelResult> call,
                    Response<ApiCommerceOrderCancelResult> response) {
                if (response.isSuccessful()) {
                    ApiCommerceOrderCancelResult orderCancelStatus = response.body();
                    if(callback != null)
                        callback.callback(orderCancelStatus);
                } else {
                    int statusCode  = response.code();
                    Log.d(TAG, "FAIL: orderCancel: " + response.errorBody().toString());
                    ResponseBody errorBody = response.errorBody();
                    if(callback != null)
                        callback.callback(null);
                }
            }
            @Override
            public void onFailure(Call<ApiCommerceOrderCancelResult> call, Throwable t) {
                Log.d(TAG, "FAIL: orderCancel: " + t);
                if(callback != null)
                    callback.callback(null);
            }
        });
    }

    /**
     * Avoids repeating the maker when the model already begins with it. Manufacturer "acme" with
     * model "acme X1" gives "Acme X1", and model "X1" also gives "Acme X1". startsWith is
     * case-sensitive, so "Acme" with model "acme X1" gives "Acme acme X1".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Passes the full URL to the cookie lookup; the URL is parsed only to reject malformed input,
     * which yields null.
     */
    public static String getCookieFromAppCookieManager(String url)
    {
        // Enables cookies for file: URLs app-wide; the platform expects this static setting before
        // the CookieManager instance is first created, so it comes first.
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager cookieManager = CookieManager.getInstance();
        if(cookieManager == null)
            return null;
        try {
            new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
        // Null when the WebView holds no cookie for the URL, in which case the interceptor adds no
        // Cookie header.
        String cookieStr = cookieManager.getCookie(url);
        if(cookieStr == null)
            return null;
        return cookieStr;
    }

}
