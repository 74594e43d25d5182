/*
 * Starts whatever activity the manifest's launcher intent resolves to, as the home screen would.
 * It then checks that the activity's WebView was asked to load the shop's index page and that
 * LaunchActivity is the next activity started.
 */
package kr.co.brirebex.brirebex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherIntentShowsTheHomePage() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("kr.co.brirebex.brirebex");
        // The activity class comes from the resolved ActivityInfo rather than being named, so the
        // test follows whichever launcher activity the manifest declares.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();

        WebView webView = activity.findViewById(R.id.webview);
        assertEquals("https://m.shop.example/defaults/index.do", shadowOf(webView).getLastLoadedUrl());
        assertEquals(LaunchActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
