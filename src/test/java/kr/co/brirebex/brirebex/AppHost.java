package kr.co.brirebex.brirebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.SdkApiServer;
import standin.ShopServer;

/** Test support: the shop and SDK stand-ins, activities started and finished as Android would, bounded waits. */
public class AppHost extends ExternalResource {
    public ShopServer shop;
    public SdkApiServer sdk;

    @Override
    protected void before() throws Throwable {
        // The login status is static and outlives an activity, so it is reset before every test.
        MainActivity.loginStatus = null;
        // A fixed ANDROID_ID means every run reads the same device id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "3b8e0f1a62c4d907");
        shop = ShopServer.start();
        sdk = SdkApiServer.start();
        // Runs after start(), so the server exists before the application is pointed at it.
        sdk.pointAt(RuntimeEnvironment.getApplication());
    }

    @Override
    protected void after() {
        shop.stop();
        sdk.stop();
    }

    /** Starts the activity that caller started last, checking its class. */
    public static <T extends Activity> T open(Activity caller, Class<T> type) {
        // getNextStartedActivity consumes the intent, so each started activity can be opened only
        // once.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertNotNull("nothing started by " + caller, intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() drives the activity through create, start and resume, as a real launch would.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the result of a finished activity to its caller. */
    public static void back(Activity done, Activity caller) {
        ShadowActivity shadow = shadowOf(done);
        // The request is found by the intent the finished activity was built with. This only works
        // for activities built by open(), whose intent is the one the caller started.
        shadowOf(caller).receiveResult(done.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    /** Runs the main looper until the condition holds (about 15 s at most). */
    public static boolean await(Callable<Boolean> done) throws Exception {
        return com.valtarel.sdk.SdkRule.await(done);
    }
}
