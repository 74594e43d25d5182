/*
 * Gives each Robolectric test a fresh SDK. before() clears the static instance fields of both
 * databases and SdkManager through reflection, fixes the device's ANDROID_ID and starts an
 * SdkApiServer that the app is pointed at; after() stops it. Static await polls a condition while
 * idling the main looper. Result records an ApiCallback answer that a test can wait for.
 */
package com.valtarel.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.valtarel.sdk.network.ApiClient;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import standin.SdkApiServer;

/** Test support: the SDK API stand-in pointed at by the SDK, a device id, bounded waits. */
public class SdkRule extends ExternalResource {
    public Application app;
    public SdkApiServer server;

    @Override
    protected void before() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        // Without this reset, singletons from an earlier test in the same JVM would carry over,
        // along with their context and data.
        for (String db : new String[] {"com.valtarel.sdk.database.PmsDatabase", "com.valtarel.sdk.database.TasDatabase", "com.valtarel.sdk.SdkManager"}) {
            java.lang.reflect.Field f = Class.forName(db).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f0c2a9e7b31d846");
        server = SdkApiServer.start();
        server.pointAt(app);
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Idles the main looper until the condition holds (at most about 15 s). */
    public static boolean await(Callable<Boolean> done) throws Exception {
        // Each of the 300 rounds advances the main looper by 50 ms and sleeps 25 ms of real time.
        // That is 15 s of looper time and at least 7.5 s of wall time for background threads.
        for (int i = 0; i < 300; i++) {
            if (done.call()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        // One last check after the loop counts a condition met during the final idle; otherwise it
        // returns false instead of throwing.
        return done.call();
    }

    /** A callback that keeps the result code; await(code) waits for it. */
    public static class Result implements ApiClient.ApiCallback {
        public final AtomicReference<String> code = new AtomicReference<>();
        public volatile JSONObject json;

        @Override
        public void onResult(String resultCode, JSONObject resultJson) {
            // json is written before code, and await watches code, so a caller that sees the code
            // also sees the json.
            json = resultJson;
            // A null result code is stored as the text "null" so that await can tell "answered
            // with null" from "not answered yet".
            code.set(resultCode == null ? "null" : resultCode);
        }

        public String await() throws Exception {
            SdkRule.await(() -> code.get() != null);
            return code.get();
        }
    }
}
