// Stand-in for the SDK's API server (POST <name>.m with the encrypted field d) and its tracking GET endpoint.
package standin;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valtarel.sdk.crypto.StringDecryptor;
import com.valtarel.sdk.crypto.StringEncryptor;
import com.valtarel.sdk.util2.AssetProperties;
import com.valtarel.sdk.util2.DataKeyUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small HTTP server on 127.0.0.1 that answers what the SDK's ApiClient sends, from the request and
 * its own state (users by uuid, each user's encKey and config). Error codes of its own: "101" unknown
 * appUserId, "103" a payload that does not decrypt, "104" readMsg items that are not objects, "404"
 * an unknown api. It gives no licence, lock or deny verdict unless a test adds one with answer().
 * pointAt() also serves the tracking GET (asset tas_image_name; any other name gets 404) on url() and on
 * the port the asset tas_server_url names: one listener per JVM, opened by pointAt (if the port is free),
 * handing each hit to the stand-in pointed at last, and closed by that one's stop().
 */
public class SdkApiServer {
    private static final String CERT_KEY = "ENC_KEY_PLACEHOLDER";
    private static final byte[] GIF = {71, 73, 70, 56, 57, 97, 1, 0, 1, 0, 0, 0, 0, 44, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 0, 59};

    private final HttpServer server;
    private static HttpServer trackServer;
    private static SdkApiServer trackTarget;
    private volatile String imageName;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, List<JSONObject>> received = new HashMap<>();
    private final Map<String, Map<String, String>> extras = new HashMap<>();
    private final Map<String, String> idByUuid = new HashMap<>();
    private final Map<String, String> keyById = new HashMap<>();
    private final Map<String, JSONObject> configById = new HashMap<>();
    private final Map<String, String[]> signByAppKey = new HashMap<>();

    private SdkApiServer(HttpServer server) {
        this.server = server;
    }

    public static SdkApiServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final SdkApiServer s = new SdkApiServer(http);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                s.serve(ex);
            }
        });
        http.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Writes the SDK's DB keys server_url and app_key, and opens the tracking listener. */
    public void pointAt(Context c) {
        DataKeyUtil.writeDbKey(c, "server_url", url());
        DataKeyUtil.writeDbKey(c, "app_key", AssetProperties.getAssetValue(c, "app_key"));
        imageName = AssetProperties.getAssetValue(c, "tas_image_name");
        synchronized (SdkApiServer.class) {
            trackTarget = this;
            if (trackServer != null) return;
            try {
                URI tas = new URI(AssetProperties.getAssetValue(c, "tas_server_url"));
                trackServer = HttpServer.create(new InetSocketAddress(tas.getHost(), tas.getPort()), 0);
                trackServer.createContext("/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange ex) throws IOException {
                        SdkApiServer target;
                        synchronized (SdkApiServer.class) {
                            target = trackTarget;
                        }
                        target.serve(ex);
                    }
                });
                trackServer.start();
            } catch (Exception e) {
                trackServer = null;
                System.err.println("SdkApiServer: no tracking listener: " + e);
            }
        }
    }

    /** Decrypted params of each call of api ("setConfig.m"), or the query of each tracking GET ("t.gif"). */
    public List<JSONObject> received(String api) {
        synchronized (received) {
            List<JSONObject> list = received.get(api);
            return list == null ? new ArrayList<JSONObject>() : new ArrayList<>(list);
        }
    }

    /** Adds key=value to later answers of api (it overrides a computed field of the same name). */
    public void answer(String api, String key, String value) {
        synchronized (extras) {
            if (!extras.containsKey(api)) extras.put(api, new LinkedHashMap<String, String>());
            extras.get(api).put(key, value);
        }
    }

    public void stop() {
        server.stop(0);
        synchronized (SdkApiServer.class) {
            if (trackTarget != this) return;
            if (trackServer != null) trackServer.stop(0);
            trackServer = null;
            trackTarget = null;
        }
    }

    private void keep(String api, JSONObject params) {
        synchronized (received) {
            if (!received.containsKey(api)) received.put(api, new ArrayList<JSONObject>());
            received.get(api).add(params);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String api = path.substring(path.lastIndexOf('/') + 1);
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                keep(api, query(ex.getRequestURI().getRawQuery()));
                if (api.equals(imageName)) {
                    send(ex, "image/gif", GIF);
                } else {
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                }
                return;
            }
            String d = form(read(ex.getRequestBody())).get("d");
            send(ex, "text/plain", answerPost(api, d).getBytes("UTF-8"));
        } catch (Exception e) {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        }
    }

    private synchronized String answerPost(String api, String d) throws Exception {
        String outer = d == null ? null : StringDecryptor.decrypt(d, CERT_KEY);
        if (outer == null) return error("103", "payload does not decrypt");
        if ("deviceCert.m".equals(api)) {
            JSONObject params = new JSONObject(outer);
            keep(api, params);
            String uuid = params.optString("uuid");
            String id = idByUuid.get(uuid);
            if (id == null) {
                id = "u" + (idByUuid.size() + 1);
                idByUuid.put(uuid, id);
                keyById.put(id, token(16));
                configById.put(id, new JSONObject().put("msgFlag", "Y").put("notiFlag", "Y").put("mktFlag", "Y")
                        .put("etqStart", "0000").put("etqEnd", "0000"));
            }
            JSONObject res = ok(configById.get(id)).put("appUserId", id).put("encKey", keyById.get(id))
                    .put("collectApiLogFlag", "N").put("collectPrivateLogFlag", "N").put("privateFlag", "N").put("privateProtocol", "T");
            return StringEncryptor.encrypt(withExtras(api, res).toString(), CERT_KEY);
        }
        JSONObject wrap;
        try {
            wrap = new JSONObject(outer);
        } catch (Exception e) {
            return error("103", "payload is not json");
        }
        String id = wrap.optString("id");
        String key = keyById.get(id);
        if (key == null) return error("101", "unknown appUserId");
        String inner = StringDecryptor.decrypt(wrap.optString("data"), key);
        if (inner == null) return error("103", "payload does not decrypt");
        JSONObject params = new JSONObject(inner);
        keep(api, params);
        JSONObject config = configById.get(id);
        JSONObject res;
        if ("setConfig.m".equals(api)) {
            for (String f : new String[] {"msgFlag", "notiFlag", "mktFlag", "etqStart", "etqEnd"}) {
                if (params.has(f)) config.put(f, params.getString(f));
            }
            res = ok(config);
        } else if ("loginPms.m".equals(api)) {
            config.put("custId", params.optString("custId"));
            res = ok(config);
        } else if ("getSignKey.m".equals(api)) {
            String appKey = params.optString("appKey");
            if (!signByAppKey.containsKey(appKey)) signByAppKey.put(appKey, new String[] {token(24), token(12)});
            res = ok(null).put("signKey", signByAppKey.get(appKey)[0]).put("signPw", signByAppKey.get(appKey)[1]);
        } else if ("readMsg.m".equals(api)) {
            JSONArray reads = params.optJSONArray("reads");
            boolean objects = reads != null;
            for (int i = 0; objects && i < reads.length(); i++) objects = reads.get(i) instanceof JSONObject;
            res = objects ? ok(null) : new JSONObject().put("code", "104").put("msg", "reads must be objects");
        } else if (api.matches("clickMsg\\.m|cart\\.m|purchase\\.m|visit\\.m|collectLog\\.m")) {
            res = ok(null);
        } else {
            res = new JSONObject().put("code", "404").put("msg", "unknown api " + api);
        }
        return StringEncryptor.encrypt(withExtras(api, res).toString(), key);
    }

    private JSONObject ok(JSONObject fields) throws Exception {
        JSONObject res = fields == null ? new JSONObject() : new JSONObject(fields.toString());
        return res.put("code", "000").put("msg", "success");
    }

    private JSONObject withExtras(String api, JSONObject res) throws Exception {
        synchronized (extras) {
            Map<String, String> add = extras.get(api);
            if (add != null) for (Map.Entry<String, String> e : add.entrySet()) res.put(e.getKey(), e.getValue());
        }
        return res;
    }

    private static String error(String code, String msg) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg).toString();
    }

    private String token(int n) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(abc.charAt(random.nextInt(abc.length())));
        return sb.toString();
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static JSONObject query(String raw) throws Exception {
        JSONObject q = new JSONObject();
        if (raw != null) for (Map.Entry<String, String> e : form(raw).entrySet()) q.put(e.getKey(), e.getValue());
        return q;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
