/*
 * Decides what happens to each URL the WebView tries to load. It opens dialer, mail, SMS and video
 * intents, and passes store, security, card-payment and messaging schemes to external apps. It
 * runs in-app commands that arrive through the app's own scheme and forwards commerce events from
 * the page to the IgawAdbrix commerce API. Reaching the login-success page reports the login, and
 * reaching the logout page clears the static login state and cookies on MainActivity. Page start
 * and finish show and hide the progress bar. Every app-level action goes through the static
 * MainActivity.instance, so it must be set before any page loads.
 */
package kr.co.brirebex.brirebex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.valtarel.sdk.api.LoginRequest;
import com.valtarel.sdk.network.ApiClient;
import com.igaworks.adbrix.IgawAdbrix;
import com.igaworks.commerce.IgawCommerce;
import com.igaworks.commerce.IgawCommerceProductCategoryModel;
import com.igaworks.commerce.IgawCommerceProductModel;

import java.net.URISyntaxException;

import kr.co.brirebex.brirebex.Api.Callback;
import kr.co.brirebex.brirebex.Api.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomWebViewClient extends WebViewClient
{
    private String tag = getClass().getSimpleName();
    /**
     * Holds the id taken from the most recent openpc command. It stays empty until such a command
     * arrives, and it is public so other code can read it.
     */
    public String pcId = "";

    /**
     * Returns true when the app has handled the URL itself and false when the WebView should load
     * it. Branches are tried in this order: tel, login success, logout, app scheme, intent:, the
     * external-app list, then sms, mailto and video. The first match wins, so a URL that matches
     * an earlier branch never reaches a later one.
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url)
    {
        Context context = view.getContext();
        Log.i(tag, "shouldOverrideUrlLoading" + url);


        // Only the tel, mailto and video branches assign this. Those branches fall through to the
        // shared startActivity at the end, and every other branch returns before reaching it.
        Intent intent;
        if (url.startsWith("tel:"))
        {
            intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        } else
        {
            // Returns false so the success page keeps loading in the WebView while the login
            // status is fetched asynchronously.
            if (url.contains("loginsuccess.jsp"))
            {
                NetworkUtil.getLoginStatus(new Callback() {
                    @Override
                    public void callback(Object obj)
                    {
                        // Reads the static MainActivity.loginStatus at the moment the callback
                        // runs. If it is null, custId stays null and the commerce login is
                        // skipped, but the login request is still sent with a null id.
                        String custId = null;
                        if (MainActivity.loginStatus != null)
                        {
                            custId = MainActivity.loginStatus.memID;
                            IgawAdbrix.Commerce.login(MainActivity.instance, MainActivity.loginStatus.smemID);
                        }

                        LoginRequest request = new LoginRequest(MainActivity.instance);
                        // The result code and JSON are ignored, so the outcome of this request has
                        // no effect here.
                        request.requestLogin(custId, null, new ApiClient.ApiCallback() {
                            @Override
                            public void onResult(String resultCode, JSONObject resultJson)
                            {

                            }
                        });
                    }
                });

                return false;
            }
            // There is no return after clearing the state. The logout URL goes on through the
            // remaining checks and, unless it matches a later pattern, reaches the final false so
            // the WebView loads the page.
            if (url.contains("logout.jsp"))
            {
                MainActivity.loginStatus = null;
                MainActivity.instance.clearCookies();
            }


            // The scheme comes from the R.string.app_scheme resource. This branch always returns
            // true, so app-scheme URLs never load in the WebView, even when the command is unknown
            // or malformed.
            if (url.startsWith(context.getString(R.string.app_scheme) + "://"))
            {
                // Splitting "<scheme>://scan" gives tokens[1] = "scan". A URL with nothing after
                // "://" yields a single token because split drops trailing empty strings, so no
                // command runs.
                String[] tokens = url.split("://");
                if (tokens.length >= 2)
                {
                    if (tokens[1].equals("setting"))
                    {
                        Log.d(tag, "setting");
                        MainActivity.instance.openSettings();
                    } else if (tokens[1].equals("scan"))
                    {
                        MainActivity.instance.checkCameraPermission();
                    } else if (tokens[1].length() > 7 && tokens[1].substring(0, 6).equals("openpc"))
                    {
                        pcId = tokens[1].substring(7);
                        MainActivity.instance.openHttpUrl(pcId);
                    } else if (tokens[1].startsWith("analysis?t=adbrix"))
                    {
                        // Analytics commands carry an action and a JSON data parameter in the
                        // query of the full URL. Fields are read by name, and a missing field or
                        // malformed JSON throws JSONException. The exception is printed and that
                        // event is not sent.
                        Uri uri = Uri.parse(url);
                        String action = uri.getQueryParameter("action");
                        String data = null;
                        switch (action)
                        {
                            case "open_cat":
                                data = uri.getQueryParameter("data");
                                try
                                {
                                    JSONObject json = new JSONObject(data);
                                    IgawCommerceProductCategoryModel category = null;
                                    // Picks the deepest non-empty level, starting at cat5Name, and
                                    // passes the names deepest first. For example, empty cat5Name
                                    // and cat4Name with cat3Name "Shirts" give create("Shirts",
                                    // cat2Name, cat1Name). cat1Name is read without a check, so
                                    // when it is absent the event is dropped through the catch.
                                    if (json.has("cat5Name") && !TextUtils.isEmpty(json.getString("cat5Name")))
                                    {
                                        category = IgawCommerceProductCategoryModel.create(json.getString("cat5Name"), json.getString("cat4Name"), json.getString("cat3Name"), json.getString("cat2Name"), json.getString("cat1Name"));
                                    } else
                                    {
                                        if (json.has("cat4Name") && !TextUtils.isEmpty(json.getString("cat4Name")))
                                        {
                                            category = IgawCommerceProductCategoryModel.create(json.getString("cat4Name"), json.getString("cat3Name"), json.getString("cat2Name"), json.getString("cat1Name"));
                                        } else
                                        {
                                            if (json.has("cat3Name") && !TextUtils.isEmpty(json.getString("cat3Name")))
                                            {
                                                category = IgawCommerceProductCategoryModel.create(json.getString("cat3Name"), json.getString("cat2Name"), json.getString("cat1Name"));
                                            } else
                                            {
                                                if (json.has("cat2Name") && !TextUtils.isEmpty(json.getString("cat2Name")))
                                                {
                                                    category = IgawCommerceProductCategoryModel.create(json.getString("cat2Name"), json.getString("cat1Name"));
                                                } else
                                                {
                                                    category = IgawCommerceProductCategoryModel.create(json.getString("cat1Name"));
                                                }
                                            }
                                        }
                                    }
                                    IgawAdbrix.Commerce.categoryView(MainActivity.instance, category);
                                } catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                                break;
                            case "display_goods":
                                data = uri.getQueryParameter("data");
                                try
                                {
                                    JSONObject json = new JSONObject(data);
                                    // The regex "[|][|]" matches a literal "||". For example,
                                    // "Top||Shirts" gives two parts and create("Top", "Shirts").
                                    // One part gives a single-level category. Three or more parts
                                    // use the first three and ignore the rest.
                                    String[] categoryArray = json.getString("category").split("[|][|]");
                                    IgawCommerceProductCategoryModel category = null;
                                    if (categoryArray.length == 2)
                                        category = IgawCommerceProductCategoryModel.create(categoryArray[0], categoryArray[1]);
                                    else if (categoryArray.length == 1)
                                        category = IgawCommerceProductCategoryModel.create(categoryArray[0]);
                                    else {
                                        category = IgawCommerceProductCategoryModel.create(categoryArray[0], categoryArray[1], categoryArray[2]);
                                    }
                                    // price and dcamt are read with getInt, and the currency is
                                    // always Korean won. Unlike the cart and wish events, no
                                    // quantity is set.
                                    IgawCommerceProductModel product = new IgawCommerceProductModel().setProductID(json.getString("id")).setProductName(json.getString("name")).setPrice(json.getInt("price")).setDiscount(json.getInt("dcamt")).setCurrency(IgawCommerce.Currency.KR_KRW).setCategory(category);
                                    IgawAdbrix.Commerce.productView(MainActivity.instance, product);
                                } catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                                break;
                            case "add_cart":
                                data = uri.getQueryParameter("data");
                                try
                                {
                                    JSONObject json = new JSONObject(data);
                                    // Cart and wish events take the category string whole as a
                                    // single level and add the qty field as the quantity.
                                    IgawCommerceProductCategoryModel category = IgawCommerceProductCategoryModel.create(json.getString("category"));
                                    IgawCommerceProductModel product = new IgawCommerceProductModel().setProductID(json.getString("id")).setProductName(json.getString("name")).setPrice(json.getInt("price")).setQuantity(json.getInt("qty")).setDiscount(json.getInt("dcamt")).setCurrency(IgawCommerce.Currency.KR_KRW).setCategory(category);
                                    IgawAdbrix.Commerce.addToCart(MainActivity.instance, product);
                                } catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                                break;
                            case "add_wish":
                                data = uri.getQueryParameter("data");
                                try
                                {
                                    JSONObject json = new JSONObject(data);
                                    IgawCommerceProductCategoryModel category = IgawCommerceProductCategoryModel.create(json.getString("category"));
                                    IgawCommerceProductModel product = new IgawCommerceProductModel().setProductID(json.getString("id")).setProductName(json.getString("name")).setPrice(json.getInt("price")).setQuantity(json.getInt("qty")).setDiscount(json.getInt("dcamt")).setCurrency(IgawCommerce.Currency.KR_KRW).setCategory(category);
                                    IgawAdbrix.Commerce.addToWishList(MainActivity.instance, product);
                                } catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                                break;
                            case "order_fin":
                                // The order number is passed straight to MainActivity without any
                                // JSON parsing. A missing order_no parameter arrives as null.
                                String orderId = uri.getQueryParameter("order_no");
                                MainActivity.instance.reportOrder(orderId);
                                break;
                            case "order_cancel":
                                String cancelOrderId = uri.getQueryParameter("order_no");
                                MainActivity.instance.reportCancel(cancelOrderId);
                                break;
                            case "share_goods":
                                data = uri.getQueryParameter("data");
                                try
                                {
                                    JSONObject json = new JSONObject(data);
                                    IgawCommerce.IgawSharingChannel channel;
                                    // Maps the ch field to a sharing channel. Any unlisted value,
                                    // such as "email", becomes ETC.
                                    switch (json.getString("ch"))
                                    {
                                        case "kakao":
                                            channel = IgawCommerce.IgawSharingChannel.KakaoTalk;
                                            break;
                                        case "fb":
                                            channel = IgawCommerce.IgawSharingChannel.Facebook;
                                            break;
                                        case "line":
                                            channel = IgawCommerce.IgawSharingChannel.Line;
                                            break;
                                        case "sms":
                                            channel = IgawCommerce.IgawSharingChannel.SMS;
                                            break;
                                        case "urlcopy":
                                            channel = IgawCommerce.IgawSharingChannel.copyUrl;
                                            break;
                                        default:
                                            channel = IgawCommerce.IgawSharingChannel.ETC;
                                            break;
                                    }
                                    IgawCommerceProductCategoryModel category = IgawCommerceProductCategoryModel.create(json.getString("category"));
                                    IgawCommerceProductModel product = new IgawCommerceProductModel().setProductID(json.getString("id")).setProductName(json.getString("name")).setPrice(json.getInt("price")).setDiscount(json.getInt("dcamt")).setCurrency(IgawCommerce.Currency.KR_KRW).setCategory(category);
                                    IgawAdbrix.Commerce.share(MainActivity.instance, channel, product);
                                    break;
                                } catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }
                }
                return true;
            } else if (url.startsWith("intent:"))
            {
                try
                {
                    Intent intentScheme;
                    try
                    {
                        // Intent.parseUri with URI_INTENT_SCHEME builds an Intent from the
                        // "#Intent;...;end" part of the URL, including its package and data. A
                        // syntax error returns false, so the WebView gets the raw URL.
                        intentScheme = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        Log.d(tag, "intent getScheme     +++===>"+intentScheme.getScheme());
                        Log.d(tag, "intent getDataString +++===>"+intentScheme.getDataString());
                    } catch (URISyntaxException ex)
                    {
                        Log.e(tag, "Bad URI " + url + ":" + ex.getMessage());
                        return false;
                    }

                    // If no installed activity resolves the parsed intent and the intent names a
                    // package, the store search for that package opens instead.
                    if (context.getPackageManager().resolveActivity(intentScheme, 0) == null)
                    {
                        String packageName = intentScheme.getPackage();
                        if (packageName != null)
                        {
                            Uri uri = Uri.parse("market://search?q=pname:" + packageName);
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    uri));
                            return true;
                        }
                    }

                    // Otherwise only the intent's data string is opened as a new VIEW intent, and
                    // the parsed action, extras and component are not carried over. Any exception,
                    // such as when no app handles the data, falls to the outer catch and returns
                    // false.
                    Uri uri = Uri.parse(intentScheme.getDataString());
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            uri));
                    return true;
                } catch (Exception e)
                {
                    return false;
                }
            } else if (url.contains("http://market.android.com") ||
                    url.contains("vguard") ||
                    url.contains("smshinhanansimclick://") ||
                    url.contains("smhyundaiansimclick://") ||
                    url.contains("smshinhancardusim://") ||
                    url.contains("shinhan-sr-ansimclick://") ||
                    url.contains("market://") ||
                    url.contains("tstore://") ||
                    url.contains("v3mobile") ||
                    url.contains("ahnlabv3mobile:") ||
                    url.contains("https://ansimclick.hyundaicard.com") ||
                    url.contains("droidxantivirus") ||
                    url.contains("hanaansim://") ||
                    url.endsWith("ansimclick") ||
                    url.contains("ansimclick") ||
                    url.contains("http://m.ahnlab.com/kr/site/download") ||
                    url.contains("visasktsecurity://") ||
                    url.contains("kakaolink:") ||
                    url.contains("ilkansimmobilevaccine://") ||
                    url.contains("hdcardappcardansimclick://") ||
                    url.contains("lottesmartpay://") ||
                    url.contains("ansimclickscard://") ||
                    url.contains("mpocket.online.ansimclick://") ||
                    url.contains("vguardstart://") ||
                    url.contains("kftc-bankpay://") ||
                    url.contains("ispmobile://") ||
                    url.contains("kakaotalk://") ||
                    url.endsWith(".apk"))
            {
                // URLs matching the fixed list of store, security, card-payment and messaging
                // patterns go to whichever app handles them through a VIEW intent. If no app is
                // installed, startActivity throws and the catch returns false so the WebView tries
                // the URL. The https card host is also matched by "ansimclick", so it is excluded
                // first here and loaded in the WebView.
                try
                {
                    if (url.contains("https://ansimclick.hyundaicard.com"))
                        return false;
                    Context appContext = view.getContext();
                    Uri uri = Uri.parse(url);
                    appContext.startActivity(new Intent(Intent.ACTION_VIEW,
                            uri));
                    return true;
                } catch (Exception e)
                {
                    Log.d(tag, "app intent execute exception");
                    return false;
                }
            } else
            {
                // For the remaining URLs, sms is delegated to MainActivity.sendSms and its boolean
                // is returned unchanged. mailto and video URLs build intents that are started
                // below. Everything else, including ordinary http pages, returns false and loads
                // in the WebView.
                Uri uri = Uri.parse(url);
                if (url.startsWith("sms:"))
                {
                    return MainActivity.instance.sendSms(view.getContext(), uri);
                }

                if (url.startsWith("mailto:"))
                {
                    intent = new Intent(Intent.ACTION_SENDTO, uri);
                } else if (url.endsWith(".mp4") || url.endsWith(".m3u8"))
                {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "video/*");
                } else
                {
                    return false;
                }
            }
        }
        context.startActivity(intent);
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        // Fills the bar and hides it through the progressBar field on MainActivity.instance.
        // Together with onPageStarted, this keeps the bar visible only while a page loads.
        MainActivity.instance.progressBar.setProgress(100);
        MainActivity.instance.progressBar.setVisibility(View.GONE);

        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        // Looks up the bar by id on each start, makes it visible and resets it to 0.
        ProgressBar progressBar = (ProgressBar) MainActivity.instance.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        progressBar.setProgress(0);

        super.onPageStarted(view, url, favicon);
    }
}
