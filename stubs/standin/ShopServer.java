// Stand-in for the shop's server at https://m.shop.example: the app API (ApiList), the login form and plain pages.
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * The shop's server, kept in memory. {@link #start()} makes this JVM reach it for every https
 * address: it sets https.proxyHost/https.proxyPort to this server, which tunnels CONNECT to its TLS
 * side, and javax.net.ssl.trustStore to a store holding its certificate for m.shop.example (one
 * certificate a JVM, as the JVM keeps its first default SSL context).
 *
 * <p>Answers, from its data and the request:
 * <ul>
 * <li>POST /app/initdevice.do: stores the posted fields ({@link #devices()}); status 200.</li>
 * <li>POST /app/logincheck.do: logYn 1 with custName, smemID, memID of the session named by the
 * Cookie header (JSESSIONID), else logYn 0.</li>
 * <li>POST /app/logout.do: ends that session; logoutYn 1, or 0 when there was none.</li>
 * <li>POST /app/androidVersion.do: the latest version as a JSON string ({@link #setLatestVersion}).</li>
 * <li>POST /app/barcodegoods.do (barcodeNo): code 200 with goodsUrl ({@link #addGoods}), else code 404.</li>
 * <li>POST /adbrix/scheme.do?method=order (orderNo): returnCode 200 with orderGoods, orderReceipts,
 * payMehod ({@link #addOrder}); method=orderCancel: returnCode 200 with orderGoods and shipcost,
 * once an order; an unknown order gets returnCode 0.</li>
 * <li>GET /defaults/login.do: the login form, posting memId and passwd to /defaults/loginProc.do,
 * which for an account of {@link #addAccount} sets the JSESSIONID cookie and redirects to
 * /member/loginsuccess.jsp (a wrong password gets the form again).</li>
 * <li>Any other GET: a plain page, 200.</li>
 * </ul>
 * {@link #requests()} lists "METHOD path" of each request.
 */
public class ShopServer {

    public static final String HOST = "m.shop.example";
    private static final String COOKIE = "JSESSIONID";
    private static HandshakeCertificates certificates;

    private final MockWebServer server = new MockWebServer();
    private final Map<String, String[]> accounts = new HashMap<>(); // memId -> password, smemId, custName
    private final Map<String, String[]> sessions = new HashMap<>(); // session -> memId, smemId, custName
    private final Map<String, String> goods = new HashMap<>();
    private final Map<String, JSONObject> orders = new HashMap<>();
    private final List<String> cancelled = new ArrayList<>();
    private final List<Map<String, String>> devices = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private volatile String latestVersion = "1.0.0";

    public static ShopServer start() throws Exception {
        ShopServer shop = new ShopServer();
        shop.server.useHttps(trust().sslSocketFactory(), true);
        shop.server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        shop.server.setDispatcher(shop.new Handler());
        shop.server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(shop.server.getPort()));
        return shop;
    }

    private static synchronized HandshakeCertificates trust() throws Exception {
        if (certificates == null) {
            HeldCertificate held = new HeldCertificate.Builder().addSubjectAlternativeName(HOST).build();
            certificates = new HandshakeCertificates.Builder().heldCertificate(held).build();
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry(HOST, held.certificate());
            File file = File.createTempFile("shop-trust", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, "standin".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        }
        return certificates;
    }

    /** A session of a member (smemId and custName as the shop keeps them); returns "JSESSIONID=value". */
    public synchronized String login(String memId, String smemId, String custName) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, new String[]{memId, smemId, custName});
        return COOKIE + "=" + id;
    }

    /** An account the login form accepts. */
    public synchronized void addAccount(String memId, String password, String smemId, String custName) {
        accounts.put(memId, new String[]{password, smemId, custName});
    }

    /** Goods found by barcode; goodsUrl is a path on the shop, e.g. /goods/view.do?goodsCode=1. */
    public synchronized void addGoods(String barcode, String goodsUrl) {
        goods.put(barcode, goodsUrl);
    }

    /** Adds one goods line to an order (made on its first line, with its receipt and pay method). */
    public synchronized void addOrder(String orderNo, String payMethod, double totalDcAmt, double shipcost, String goodsCode, String goodsName, int salePrice, int qty) {
        try {
            JSONObject order = orders.get(orderNo);
            if (order == null) {
                order = new JSONObject()
                        .put("orderGoods", new JSONArray())
                        .put("orderReceipts", new JSONArray().put(new JSONObject().put("shipcost", shipcost).put("totalDcAmt", totalDcAmt)))
                        .put("payMehod", new JSONArray().put(new JSONObject().put("payMethod", payMethod)));
                orders.put(orderNo, order);
            }
            order.getJSONArray("orderGoods").put(new JSONObject().put("goods_code", goodsCode).put("goods_name", goodsName)
                    .put("sale_price", salePrice).put("order_qty", qty).put("dc_amt", 0));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setLatestVersion(String version) {
        latestVersion = version;
    }

    /** The fields of each initdevice post, in order. */
    public List<Map<String, String>> devices() {
        synchronized (devices) {
            return new ArrayList<>(devices);
        }
    }

    /** "METHOD path" of each request, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        try {
            server.shutdown();
        } catch (IOException e) {
            // already down
        }
    }

    private class Handler extends Dispatcher {

        @Override
        public MockResponse peek() {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            if ("CONNECT".equals(request.getMethod())) {
                return new MockResponse();
            }
            requests.add(request.getMethod() + " " + request.getPath());
            try {
                synchronized (ShopServer.this) {
                    return answer(request);
                }
            } catch (Exception e) {
                return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
            }
        }
    }

    private MockResponse answer(RecordedRequest request) throws Exception {
        String path = request.getRequestUrl().encodedPath();
        Map<String, String> form = form(request.getBody().readUtf8());
        String session = session(request.getHeader("Cookie"));
        if ("GET".equals(request.getMethod())) {
            return "/defaults/login.do".equals(path) ? page(loginForm("")) : page("<p>" + path + "</p>");
        }
        switch (path) {
            case "/app/initdevice.do":
                devices.add(form);
                return json(new JSONObject().put("code", "200").put("message", "OK").put("status", 200));
            case "/app/logincheck.do": {
                String[] s = sessions.get(session);
                JSONObject body = new JSONObject().put("logYn", s == null ? 0 : 1);
                if (s != null) {
                    body.put("memID", s[0]).put("smemID", s[1]).put("custName", s[2]);
                }
                return json(body);
            }
            case "/app/logout.do":
                return json(new JSONObject().put("logoutYn", session != null && sessions.remove(session) != null ? 1 : 0));
            case "/app/androidVersion.do":
                return json(JSONObject.quote(latestVersion));
            case "/app/barcodegoods.do": {
                String barcode = form.get("barcodeNo");
                String url = goods.get(barcode);
                if (url == null) {
                    return json(new JSONObject().put("code", 404).put("message", "no goods").put("barcodeNo", barcode));
                }
                return json(new JSONObject().put("code", 200).put("message", "OK").put("barcodeNo", barcode).put("goodsUrl", url));
            }
            case "/adbrix/scheme.do": {
                String orderNo = form.get("orderNo");
                JSONObject order = orders.get(orderNo);
                boolean cancel = "orderCancel".equals(request.getRequestUrl().queryParameter("method"));
                if (order == null || cancel && cancelled.contains(orderNo)) {
                    return json(new JSONObject().put("returnCode", 0));
                }
                JSONObject body = new JSONObject(order.toString()).put("returnCode", 200);
                if (cancel) {
                    cancelled.add(orderNo);
                    body = new JSONObject().put("returnCode", 200).put("orderGoods", order.get("orderGoods"))
                            .put("shipcost", order.getJSONArray("orderReceipts").getJSONObject(0).getDouble("shipcost"));
                }
                return json(body);
            }
            case "/defaults/loginProc.do": {
                String[] account = accounts.get(form.get("memId"));
                if (account == null || !account[0].equals(form.get("passwd"))) {
                    return page(loginForm("<p>wrong id or password</p>"));
                }
                String cookie = login(form.get("memId"), account[1], account[2]);
                return new MockResponse().setResponseCode(302).addHeader("Set-Cookie", cookie + "; Path=/")
                        .addHeader("Location", "https://" + HOST + "/member/loginsuccess.jsp");
            }
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    private static String loginForm(String message) {
        return message + "<form method=\"post\" action=\"/defaults/loginProc.do\">"
                + "<input name=\"memId\"><input name=\"passwd\" type=\"password\"><button>login</button></form>";
    }

    private static MockResponse page(String body) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><body>" + body + "</body></html>");
    }

    private static MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    private static String session(String cookieHeader) {
        if (cookieHeader == null) {
            return null;
        }
        for (String part : cookieHeader.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && COOKIE.equals(kv[0])) {
                return kv[1];
            }
        }
        return null;
    }

    private static Map<String, String> form(String body) throws UnsupportedEncodingException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return form;
    }
}
