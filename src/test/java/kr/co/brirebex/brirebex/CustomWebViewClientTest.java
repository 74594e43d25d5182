package kr.co.brirebex.brirebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.zxing.client.android.CaptureActivity;
import com.igaworks.adbrix.IgawAdbrix;
import com.igaworks.commerce.IgawCommerce;
import com.igaworks.commerce.IgawCommerceProductModel;

import java.net.URLEncoder;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CustomWebViewClientTest {

    @Rule
    public final AppHost host = new AppHost();

    private MainActivity activity;
    private WebView web;
    private WebViewClient client;
    private ShadowActivity shadow;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = activity.findViewById(R.id.webview);
        client = shadowOf(web).getWebViewClient();
        shadow = shadowOf(activity);
        shadow.clearNextStartedActivities();
        // The events list is static and outlives tests; clearing it lets each test read events by
        // index from zero.
        IgawAdbrix.events.clear();
    }

    /**
     * Asserts the URL was taken over, then returns the activity it started, or null if none was.
     */
    private Intent follow(String url) {
        assertTrue(url, client.shouldOverrideUrlLoading(web, url));
        return shadow.getNextStartedActivity();
    }

    private static String adbrix(String action, String data) throws Exception {
        // The data JSON is URL-encoded as a page would put it into the query.
        return "brirebex://analysis?t=adbrix&action=" + action + "&data=" + URLEncoder.encode(data, "UTF-8");
    }

    @Test
    public void phoneMailSmsAndVideoLinksOpenTheirApps() {
        Intent dial = follow("tel:0212345678");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());

        Intent mail = follow("mailto:help@shop.example");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@shop.example", mail.getDataString());

        // The body is URL-decoded and -- becomes a newline:
        // see%20this--https%3A%2F%2Fm.shop.example turns into see this, a newline, then the shop
        // URL.
        Intent sms = follow("sms:01012345678?body=see%20this--https%3A%2F%2Fm.shop.example");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("see this\nhttps://m.shop.example", sms.getStringExtra("sms_body"));
        // A link without a body still gives an empty sms_body, not a missing one.
        assertEquals("", follow("sms:01012345678").getStringExtra("sms_body"));

        for (String video : new String[] {"https://cdn.example/a.mp4", "https://cdn.example/live.m3u8"}) {
            Intent play = follow(video);
            assertEquals(Intent.ACTION_VIEW, play.getAction());
            assertEquals(video, play.getDataString());
            assertEquals("video/*", play.getType());
        }

        // Shop pages return false so the WebView loads them itself, and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://m.shop.example/goods/1.do"));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void intentLinkOpensTheAppElseTheMarketSearch() throws Exception {
        String url = "intent://pay?x=1#Intent;scheme=shoppay;package=com.pay.example;end";
        // With no app resolving the intent, its package becomes a market search for
        // pname:com.pay.example.
        assertEquals("market://search?q=pname:com.pay.example", follow(url).getDataString());

        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.pay.example";
        info.activityInfo.name = "com.pay.example.Pay";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(Intent.parseUri(url, Intent.URI_INTENT_SCHEME), info);
        Intent open = follow(url);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("shoppay://pay?x=1", open.getDataString());

        // An intent: URI without a package is left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, "intent:#Intent;q.x=1;end"));
    }

    @Test
    public void cardAndBankSchemesOpenTheirApps() {
        // These schemes are handed out unchanged as ACTION_VIEW.
        for (String url : new String[] {"ispmobile://TID=1234", "kftc-bankpay://eftpay?x=1", "market://details?id=com.card.example"}) {
            Intent open = follow(url);
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(url, open.getDataString());
        }
        // The card site's https page is not intercepted.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://ansimclick.hyundaicard.com/pay"));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void scanAsksForTheCameraThenOpensTheScanner() {
        assertTrue(client.shouldOverrideUrlLoading(web, "brirebex://scan"));
        // Without the camera permission the link asks for it under code 202; Robolectric records
        // the request as an ACTION_REQUEST_PERMISSIONS start, which is why exactly one started
        // intent comes before null.
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(202, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(asked.requestedPermissions));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivity().getAction());
        assertNull(shadow.getNextStartedActivity());

        // A granted answer opens the scanner for a result under code 102.
        activity.onRequestPermissionsResult(202, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult scan = shadow.getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(102, scan.requestCode);

        // With the permission already held, the link starts the scanner with a plain start, so it
        // shows up in getNextStartedActivity.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(client.shouldOverrideUrlLoading(web, "brirebex://scan"));
        assertEquals(CaptureActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openpcOpensTheBrowser() {
        Intent open = follow("brirebex://openpc?www.shop.example/goods/1.do");
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://www.shop.example/goods/1.do", open.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(web, "brirebex://home"));
        assertTrue(client.shouldOverrideUrlLoading(web, "brirebex://openpc"));
        assertNull(shadow.getNextStartedActivity());
    }

    /**
     * Polls the events list until an event with this name and id exists and returns the last
     * match; ids are compared with equals, so an event with a null id never matches.
     */
    private IgawAdbrix.Event awaitEvent(final String name, final String id) throws Exception {
        final IgawAdbrix.Event[] found = new IgawAdbrix.Event[1];
        assertTrue(name + " " + id, AppHost.await(() -> {
            for (IgawAdbrix.Event event : IgawAdbrix.events) {
                if (event.name.equals(name) && id.equals(event.id)) found[0] = event;
            }
            return found[0] != null;
        }));
        return found[0];
    }

    @Test
    public void settingOpensSettingsAfterTheLoginStatus() throws Exception {
        CookieManager.getInstance().setCookie("https://m.shop.example", host.shop.login("mem1", "smem1", "Kim"));
        assertTrue(client.shouldOverrideUrlLoading(web, "brirebex://setting"));
        final ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
        // Polled rather than read once, since the start may come only after the login status
        // arrives; the assignment inside the lambda keeps the match.
        assertTrue(AppHost.await(() -> (opened[0] = shadow.getNextStartedActivityForResult()) != null));
        assertEquals(SettingActivity.class.getName(), opened[0].intent.getComponent().getClassName());
        assertEquals(101, opened[0].requestCode);
        assertEquals("Kim", MainActivity.loginStatus.custName);
    }

    @Test
    public void orderFinAndCancelReportTheShopsOrder() throws Exception {
        // Each row is one goods line of an order; O1 has two lines sharing payment code 01,
        // discount 1500 and charge 2500, which its purchase event carries once.
        host.shop.addOrder("O1", "01", 1500, 2500, "G1", "Cap", 12000, 2);
        host.shop.addOrder("O1", "01", 1500, 2500, "G2", "Bag", 30000, 1);
        host.shop.addOrder("O2", "04", 0, 0, "G3", "Pen", 900, 1);
        host.shop.addOrder("O3", "07", 0, 0, "G3", "Pen", 900, 1);
        follow("brirebex://analysis?t=adbrix&action=order_fin&order_no=O1");
        // order_fin yields a purchaseBulk event keyed by the order number, with every line as a
        // product.
        IgawAdbrix.Event bought = awaitEvent("purchaseBulk", "O1");
        assertEquals(IgawCommerce.IgawPaymentMethod.CreditCard, bought.paymentMethod);
        assertEquals(1500, bought.discount, 0);
        assertEquals(2500, bought.charge, 0);
        assertEquals(2, bought.products.size());
        assertEquals("G1", bought.products.get(0).productID);
        assertEquals("Cap", bought.products.get(0).productName);
        assertEquals(12000, bought.products.get(0).price, 0);
        assertEquals(2, bought.products.get(0).quantity);

        follow("brirebex://analysis?t=adbrix&action=order_fin&order_no=O2");
        // Payment code 04 maps to BankTransfer and 07 to ETC.
        assertEquals(IgawCommerce.IgawPaymentMethod.BankTransfer, awaitEvent("purchaseBulk", "O2").paymentMethod);
        follow("brirebex://analysis?t=adbrix&action=order_fin&order_no=O3");
        assertEquals(IgawCommerce.IgawPaymentMethod.ETC, awaitEvent("purchaseBulk", "O3").paymentMethod);

        // order_cancel reports refundBulk for the same order, with the charge of 2500 and both
        // products in line order.
        follow("brirebex://analysis?t=adbrix&action=order_cancel&order_no=O1");
        IgawAdbrix.Event refund = awaitEvent("refundBulk", "O1");
        assertEquals(2500, refund.charge, 0);
        assertEquals(Arrays.asList("G1", "G2"), Arrays.asList(refund.products.get(0).productID, refund.products.get(1).productID));
    }

    @Test
    public void loginSuccessReportsTheLoginToAnalyticsAndTheSdk() throws Exception {
        CookieManager.getInstance().setCookie("https://m.shop.example", host.shop.login("mem1", "smem1", "Kim"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://m.shop.example/member/loginsuccess.jsp"));
        awaitEvent("login", "smem1");
        assertTrue(AppHost.await(() -> !host.sdk.received("loginPms.m").isEmpty()));
        assertEquals("mem1", host.sdk.received("loginPms.m").get(0).getString("custId"));
        assertEquals(1, MainActivity.loginStatus.logYn);
    }

    @Test
    public void categoryViewCarriesOneToFiveLevels() throws Exception {
        String[] names = {"cat1Name", "cat2Name", "cat3Name", "cat4Name", "cat5Name"};
        // Each pass sends one open_cat with the first levels names filled and the rest empty, and
        // expects the names deepest first: for levels = 3 the data holds c1, c2, c3 and two empty
        // names, and the event lists c3, c2, c1. One event per pass puts it at index levels - 1.
        for (int levels = 1; levels <= 5; levels++) {
            org.json.JSONObject data = new org.json.JSONObject();
            String[] expected = new String[levels];
            for (int i = 0; i < 5; i++) {
                data.put(names[i], i < levels ? "c" + (i + 1) : "");
            }
            for (int i = 0; i < levels; i++) {
                expected[i] = "c" + (levels - i);
            }
            follow(adbrix("open_cat", data.toString()));
            IgawAdbrix.Event event = IgawAdbrix.events.get(levels - 1);
            assertEquals("categoryView", event.name);
            assertEquals(Arrays.asList(expected), event.category.categories);
        }
    }

    @Test
    public void goodsEventsCarryThePagesValues() throws Exception {
        // The category string is split on || into levels in order: Wear||Hats gives [Wear, Hats].
        follow(adbrix("display_goods", "{\"id\":\"G1\",\"name\":\"Cap\",\"price\":12000,\"dcamt\":1000,\"category\":\"Wear||Hats\"}"));
        follow(adbrix("display_goods", "{\"id\":\"G1\",\"name\":\"Cap\",\"price\":12000,\"dcamt\":1000,\"category\":\"Wear\"}"));
        follow(adbrix("display_goods", "{\"id\":\"G1\",\"name\":\"Cap\",\"price\":12000,\"dcamt\":1000,\"category\":\"Wear||Hats||Caps\"}"));
        follow(adbrix("add_cart", "{\"id\":\"G2\",\"name\":\"Bag\",\"price\":30000,\"qty\":2,\"dcamt\":500,\"category\":\"Bags\"}"));
        follow(adbrix("add_wish", "{\"id\":\"G3\",\"name\":\"Pen\",\"price\":900,\"qty\":1,\"dcamt\":0,\"category\":\"Office\"}"));

        // Each action produced exactly one event, in call order.
        assertEquals(5, IgawAdbrix.events.size());
        assertEquals(Arrays.asList("Wear", "Hats"), IgawAdbrix.events.get(0).products.get(0).category.categories);
        assertEquals(Arrays.asList("Wear"), IgawAdbrix.events.get(1).products.get(0).category.categories);
        assertEquals(Arrays.asList("Wear", "Hats", "Caps"), IgawAdbrix.events.get(2).products.get(0).category.categories);
        IgawCommerceProductModel viewed = IgawAdbrix.events.get(0).products.get(0);
        assertEquals("productView", IgawAdbrix.events.get(0).name);
        assertEquals("G1", viewed.productID);
        assertEquals("Cap", viewed.productName);
        assertEquals(12000, viewed.price, 0);
        assertEquals(1000, viewed.discount, 0);
        // Prices are reported in Korean won.
        assertEquals(IgawCommerce.Currency.KR_KRW, viewed.currency);

        IgawAdbrix.Event cart = IgawAdbrix.events.get(3);
        assertEquals("addToCart", cart.name);
        assertEquals("G2", cart.products.get(0).productID);
        assertEquals(2, cart.products.get(0).quantity);
        assertEquals(Arrays.asList("Bags"), cart.products.get(0).category.categories);
        IgawAdbrix.Event wish = IgawAdbrix.events.get(4);
        assertEquals("addToWishList", wish.name);
        assertEquals("Pen", wish.products.get(0).productName);
    }

    @Test
    public void shareGoodsNamesEachChannel() throws Exception {
        String[] ch = {"kakao", "fb", "line", "sms", "urlcopy", "band"};
        // band has no channel of its own and maps to ETC.
        IgawCommerce.IgawSharingChannel[] expected = {IgawCommerce.IgawSharingChannel.KakaoTalk,
                IgawCommerce.IgawSharingChannel.Facebook, IgawCommerce.IgawSharingChannel.Line,
                IgawCommerce.IgawSharingChannel.SMS, IgawCommerce.IgawSharingChannel.copyUrl,
                IgawCommerce.IgawSharingChannel.ETC};
        for (int i = 0; i < ch.length; i++) {
            follow(adbrix("share_goods", "{\"ch\":\"" + ch[i] + "\",\"id\":\"G4\",\"name\":\"Mug\",\"price\":5000,\"dcamt\":0,\"category\":\"Kitchen\"}"));
            IgawAdbrix.Event share = IgawAdbrix.events.get(i);
            assertEquals("share", share.name);
            assertEquals(expected[i], share.channel);
            assertEquals("G4", share.products.get(0).productID);
        }
    }

    @Test
    public void malformedAdbrixDataIsLoggedAndSkipped() throws Exception {
        for (String action : new String[] {"open_cat", "display_goods", "add_cart", "add_wish", "share_goods"}) {
            // Truncated JSON for every action, and below a non-numeric price, must produce no
            // event at all.
            follow(adbrix(action, "{\"id\":"));
        }
        follow(adbrix("add_cart", "{\"id\":\"G2\",\"name\":\"Bag\",\"price\":\"many\",\"qty\":2,\"dcamt\":0,\"category\":\"Bags\"}"));
        assertTrue(IgawAdbrix.events.isEmpty());
    }

    @Test
    public void logoutClearsLoginAndCookies() {
        CookieManager.getInstance().setCookie("https://m.shop.example", "JSESSIONID=abc");
        // A logged-in status and a session cookie are set up so the logout page must clear both.
        MainActivity.loginStatus = new kr.co.brirebex.brirebex.Api.ApiResponseLoginStatus(1);

        // The logout page itself still loads in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://m.shop.example/member/logout.jsp"));
        assertNull(MainActivity.loginStatus);
        assertNull(CookieManager.getInstance().getCookie("https://m.shop.example"));
    }

    @Test
    public void progressBarShowsWhileAPageLoads() {
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        // Finishing a page hides the bar at 100; starting the next one shows it again from 0.
        client.onPageFinished(web, "https://m.shop.example/defaults/index.do");
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(100, bar.getProgress());

        client.onPageStarted(web, "https://m.shop.example/goods/1.do", null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(0, bar.getProgress());
    }
}
