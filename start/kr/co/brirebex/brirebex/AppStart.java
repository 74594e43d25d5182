package kr.co.brirebex.brirebex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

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

/**
 * The start: Robolectric plays the host. It starts the app from the manifest's launcher intent,
 * starts each activity the app starts and delivers its result, and runs the main looper until the
 * app waits for the user. Each screen in front is printed and saved as a PNG under target/start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private final Deque<Activity> stack = new ArrayDeque<>();
    private final File out = new File("target/start");
    private int shot = 0;

    @Test
    public void start() throws Exception {
        out.mkdirs();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        launch(launch);
        run();
    }

    private void launch(Intent intent) throws Exception {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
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
            if (started != null && started.getComponent() != null
                    && started.getComponent().getPackageName().equals(front.getPackageName())) {
                show(front);
                launch(started);
                continue;
            }
            if (front.isFinishing()) {
                show(front);
                stack.pop();
                Activity caller = stack.peek();
                if (caller == null) return front;
                shadowOf(caller).receiveResult(front.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
                continue;
            }
            Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
            if (next.isZero() || next.toMillis() - android.os.SystemClock.uptimeMillis() > 10000) {
                show(front);
                return front;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, next.toMillis() - android.os.SystemClock.uptimeMillis())));
        }
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(out, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        WebView web = findWebView(root);
        System.out.println("screen " + shot + ": " + activity.getClass().getName()
                + (web != null ? ", WebView asked to load " + shadowOf(web).getLastLoadedUrl() : "")
                + " -> " + png.getPath());
    }

    private static WebView findWebView(View view) {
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
