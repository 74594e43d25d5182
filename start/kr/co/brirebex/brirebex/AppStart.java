/*
 * Keeps its own back stack of Robolectric activities. launch resolves an intent and pushes the
 * built activity. run drives the main looper, follows same-package starts and pops finished
 * activities, handing each result to its caller until the front activity sits idle. start answers
 * the permission and consent prompts between runs. awaitDialog and awaitSent wait for replies
 * posted from the servers' threads by alternating looper time with real sleeps.
 */
package kr.co.brirebex.brirebex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valtarel.sdk.push.mqtt.MqttServiceTest;
import com.valtarel.sdk.util2.DataKeyUtil;

import io.moquette.broker.Server;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SdkApiServer;
import standin.ShopServer;

/**
 * The start: Robolectric plays the host. It starts the stand-ins (the shop, the SDK's API, an MQTT
 * broker on 127.0.0.1) and writes the SDK's server settings, starts the app from the manifest's
 * launcher intent, starts each activity the app starts and delivers its result, and runs the main
 * looper until the app waits for the user. There it acts as the user would at start-up: agrees on
 * the permission screen, grants the permissions asked for, agrees in the push consent dialog; then
 * runs on to the screen that waits for the user. Each screen in front (and each dialog) is printed
 * and saved as a PNG under target/start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Activities in start order, with the one in front on top; launch pushes onto it, and run
     * reads and pops from it.
     */
    private final Deque<Activity> stack = new ArrayDeque<>();
    private final File out = new File("target/start");
    /**
     * A running count used as the two-digit prefix of each PNG name.
     */
    private int shot = 0;
    /**
     * The last dialog drawn, so that run draws each dialog only the first time it finds it
     * showing.
     */
    private Dialog shown;

    @Test
    public void start() throws Exception {
        out.mkdirs();
        android.app.Application app = RuntimeEnvironment.getApplication();
        ShopServer shop = ShopServer.start();
        SdkApiServer sdk = SdkApiServer.start();
        Server broker = MqttServiceTest.startBroker(app);
        // The broker's address is read back from the SDK's stored key mqtt_server_tcp_url after
        // the broker has started.
        System.out.println("stand-in: MQTT broker " + DataKeyUtil.readDbKey(app, "mqtt_server_tcp_url"));
        try {
            // A fixed ANDROID_ID is written before launch, so every run starts with the same
            // device id.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9a1c3e5f7b2d4068");
            sdk.pointAt(app);
            System.out.println("stand-ins: shop https://" + ShopServer.HOST + " (proxy port "
                    + System.getProperty("https.proxyPort") + "), SDK API " + sdk.url());
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            launch(launch);
            Activity front = run();
            // The permission screen is answered only when it is the activity in front after the
            // first run.
            if (front instanceof PermissionActivity) {
                System.out.println("user: agrees on the permission screen");
                front.findViewById(R.id.per_button2).performClick();
                front = run();
            }
            // This is read from the front activity after the run; null means that no runtime
            // permission was asked for, and the grant step is skipped.
            ShadowActivity.PermissionsRequest asked = shadowOf(front).getLastRequestedPermission();
            if (asked != null) {
                System.out.println("user: grants " + String.join(", ", asked.requestedPermissions));
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                // One PERMISSION_GRANTED entry is made per requested permission, in the same
                // order, so the result arrays line up.
                int[] granted = new int[asked.requestedPermissions.length];
                java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                front.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                // run returns once the looper queue is empty, which can happen before the device
                // cert reply has been posted from another thread, so awaitDialog keeps polling
                // until a dialog shows.
                awaitDialog();
                front = run();
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                System.out.println("user: agrees in the dialog");
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                // Waits for setConfig.m and the shop's device registration, so the toast and the
                // printed calls include them.
                awaitSent(sdk, shop);
                front = run();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            System.out.println("waits for the user: " + front.getClass().getName());
            System.out.println("SDK API calls: deviceCert " + sdk.received("deviceCert.m").size()
                    + ", setConfig " + sdk.received("setConfig.m") + "; shop: " + shop.requests()
                    + ", devices " + shop.devices());
        } finally {
            // The servers are stopped whether the run succeeds or throws.
            broker.stopServer();
            sdk.stop();
            shop.stop();
        }
    }

    /** The SDK's device cert answers on the main looper: runs it until a dialog shows (about 15 s at most). */
    private static void awaitDialog() throws Exception {
        // Each pass advances the looper clock by 50 ms and sleeps 25 ms of real time so that other
        // threads can post; 300 passes give at most 15 s of looper time and 7.5 s of wall time.
        for (int i = 0; i < 300 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    /** Waits (bounded) until the consent's setConfig and initDevice have reached the stand-ins. */
    private static void awaitSent(SdkApiServer sdk, ShopServer shop) throws Exception {
        // Uses the same polling as awaitDialog and ends once SdkApiServer has a setConfig.m
        // request and ShopServer has a registered device.
        for (int i = 0; i < 300 && (sdk.received("setConfig.m").isEmpty() || shop.devices().isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    private void launch(Intent intent) throws Exception {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // The class comes from the resolved ActivityInfo, so both explicit and implicit intents
        // work; setup then takes the activity through create, start and resume.
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        stack.push(Robolectric.buildActivity(type, intent).setup().get());
    }

    /** Runs the host until nothing is left to do; returns the activity that waits for the user. */
    private Activity run() throws Exception {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Activity front = stack.peek();
            ShadowActivity shadow = shadowOf(front);
            Intent started = shadow.getNextStartedActivity();
            // Only starts inside the app's own package are followed; an intent such as the system
            // details page, which targets another package, is left alone.
            if (started != null && started.getComponent() != null
                    && started.getComponent().getPackageName().equals(front.getPackageName())) {
                show(front);
                launch(started);
                continue;
            }
            // A finishing activity is drawn one last time and popped. Its result code and data go
            // to the activity below it, and with nothing below, it is returned as the final
            // screen.
            if (front.isFinishing()) {
                show(front);
                stack.pop();
                Activity caller = stack.peek();
                if (caller == null) return front;
                shadowOf(caller).receiveResult(front.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
                continue;
            }
            Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
            // A zero time is taken as an empty queue, and a task more than 10 s ahead also stops
            // the host rather than jumping over the wait; either way, the front screen and any new
            // dialog are drawn.
            if (next.isZero() || next.toMillis() - android.os.SystemClock.uptimeMillis() > 10000) {
                show(front);
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing() && dialog != shown) {
                    shown = dialog;
                    draw(dialog.getWindow().getDecorView(), "dialog", "dialog over " + front.getClass().getName());
                }
                return front;
            }
            // Otherwise, the clock advances to the next task: with the clock at 3000 ms and a task
            // due at 4500 ms, it idles 1500 ms. The 1 ms minimum keeps a task that is due now from
            // stalling the loop.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, next.toMillis() - android.os.SystemClock.uptimeMillis())));
        }
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // If the window contains a WebView, the description also gets the URL it was last asked to
        // load.
        WebView web = findWebView(root);
        draw(root, activity.getClass().getSimpleName(), activity.getClass().getName()
                + (web != null ? ", WebView asked to load " + shadowOf(web).getLastLoadedUrl() : ""));
    }

    /** Draws a window's decor view (a dialog's at its own height) to a PNG and prints the screen. */
    private void draw(View root, String name, String description) throws Exception {
        boolean dialog = name.equals("dialog");
        // Activities are measured at exactly 720 by 1280. A dialog is 640 wide and at most 1280
        // high, so its PNG is only as tall as its content.
        root.measure(View.MeasureSpec.makeMeasureSpec(dialog ? 640 : 720, View.MeasureSpec.EXACTLY),
                dialog ? View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST)
                        : View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The counter is raised first, so the third picture, if it shows a LaunchActivity, is
        // saved as 03-LaunchActivity.png.
        File png = new File(out, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen " + shot + ": " + description + " -> " + png.getPath());
    }

    private static WebView findWebView(View view) {
        // A depth-first search that returns the first WebView in child order, or null if the tree
        // has none.
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
