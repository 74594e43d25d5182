/*
 * Drives the push popup screen under Robolectric after a fresh device registration, covering both
 * its text layout and its rich layout. Each test builds the popup from an intent that carries the
 * message id "i", the type "t" ("T" for text, "H" for HTML) and a body, which is "notiMsg" for
 * text and "message" for HTML. The test then presses views found by their tags and checks the
 * read-list pref, the broadcasts sent, the activities started and the requests the SdkRule server
 * recorded. The @Before step must run before any popup is built.
 */
package com.valtarel.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.valtarel.sdk.NotificationHandler;
import com.valtarel.sdk.SdkManager;
import com.valtarel.sdk.SdkRule;
import com.valtarel.sdk.util2.AppInfoUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import kr.co.brirebex.brirebex.MainActivity;
import kr.co.brirebex.brirebex.PushNotiReceiver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushPopupActivityTest {
    @Rule
    public final SdkRule sdk = new SdkRule();

    /** The popup settings as the app saves them at device registration (MainActivity.setupPms). */
    @Before
    public void registerDevice() throws Exception {
        // Clears SdkManager's instance and notificationHandler fields and NotificationHandler's
        // instance field by reflection, so no singleton left by an earlier test in the same JVM
        // leaks into this one. set(null, null) works only because all three fields are static.
        for (String[] f : new String[][] {{SdkManager.class.getName(), "instance"}, {SdkManager.class.getName(), "notificationHandler"},
                {NotificationHandler.class.getName(), "instance"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Registration runs after the reset, so the singletons are rebuilt with the popup settings
        // this class relies on.
        Robolectric.buildActivity(MainActivity.class).setup().get().registerDevice();
    }

    /**
     * Runs the popup through create, start and resume with the push as its launch intent, then
     * returns the live activity.
     */
    private static PushPopupActivity show(Intent push) {
        return Robolectric.buildActivity(PushPopupActivity.class, push).setup().get();
    }

    @Test
    public void textPopupButtonsRunTheSavedListeners() throws Exception {
        // Type "T" selects the plain-text layout, and its body is found again through the
        // ContentTextView tag.
        Intent push = new Intent().putExtra("i", "m-text").putExtra("notiMsg", "Hello").putExtra("t", "T");
        PushPopupActivity popup = show(push);
        View root = popup.getWindow().getDecorView();
        assertEquals("Hello", ((TextView) root.findViewWithTag("ContentTextView")).getText().toString());

        // button2 is expected to do three things: finish the popup, add "m-text" to the
        // "read_list" pref, and send a broadcast to PushNotiReceiver carrying the same id as its
        // newest broadcast.
        root.findViewWithTag("button2").performClick();
        assertTrue(popup.isFinishing());
        assertTrue(AppInfoUtil.getJsonArrayPref(sdk.app, "read_list").toString().contains("m-text"));
        List<Intent> sent = shadowOf(sdk.app).getBroadcastIntents();
        // The newest broadcast is the one checked, because earlier ones from registration stay in
        // the shadow's list.
        Intent detail = sent.get(sent.size() - 1);
        assertEquals(PushNotiReceiver.class.getName(), detail.getComponent().getClassName());
        assertEquals("m-text", detail.getStringExtra("i"));

        // A second popup is built from the same intent because the first one is already finishing,
        // and its button1 must close it too.
        PushPopupActivity again = show(push);
        again.getWindow().getDecorView().findViewWithTag("button1").performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void newPushReplacesTheShownPopup() throws Exception {
        // setup() shows the first push, and newIntent then delivers a second push to that same
        // activity instance while it is on screen.
        ActivityController<PushPopupActivity> popup = Robolectric.buildActivity(PushPopupActivity.class,
                new Intent().putExtra("i", "m-1").putExtra("notiMsg", "Hello").putExtra("t", "T")).setup();
        popup.newIntent(new Intent().putExtra("i", "m-2").putExtra("notiMsg", "Second").putExtra("t", "T"));

        ArrayList<View> hello = new ArrayList<>();
        // An empty search for "Hello" proves the first message's text left the view tree, not only
        // that "Second" was added to it.
        popup.get().getWindow().getDecorView().findViewsWithText(hello, "Hello", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(hello.isEmpty());
    }

    @Test
    public void changeBroadcastUpdatesTheTextPopupAndSkipsAnotherKind() throws Exception {
        // The decor view is kept so the same popup's text can be read after both broadcasts.
        View root = show(new Intent().putExtra("i", "m-text").putExtra("notiMsg", "Hello").putExtra("t", "T")).getWindow().getDecorView();
        sdk.app.sendBroadcast(new Intent("receiver_popup_change").putExtra("i", "m-2").putExtra("notiMsg", "Changed").putExtra("t", "T"));
        // Idling the main looper after each send makes the popup's receiver handle that change
        // before the next one is sent.
        shadowOf(Looper.getMainLooper()).idle();
        // The second change is a rich ("H") push. The final check that the text still reads
        // "Changed" shows that a change of another kind leaves the text popup untouched.
        sdk.app.sendBroadcast(new Intent("receiver_popup_change").putExtra("i", "m-3").putExtra("message", "<p>rich</p>").putExtra("t", "H"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Changed", ((TextView) root.findViewWithTag("ContentTextView")).getText().toString());
    }

    @Test
    public void richPopupReportsTheClickAndOpensTheTouchedLink() throws Exception {
        // Type "H" makes the popup load the HTML from "message" into the ContentWebView through
        // loadDataWithBaseURL, which the shadow records.
        View popup = show(new Intent().putExtra("i", "m-rich").putExtra("t", "H")
                .putExtra("message", "<html><body><a href=\"https://m.shop.example/r\">sale</a></body></html>")).getWindow().getDecorView();
        WebView page = popup.findViewWithTag("ContentWebView");
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("sale"));

        ((RichMessageBridge) shadowOf(page).getJavascriptInterface("pms")).addRichClick("m-rich", "2", "H");

        // The click report is sent asynchronously, so the test waits until both clickMsg.m and
        // readMsg.m reach the server. linkSeq "2" arrives as the same string.
        assertTrue(SdkRule.await(() -> !sdk.server.received("clickMsg.m").isEmpty() && !sdk.server.received("readMsg.m").isEmpty()));
        JSONObject click = sdk.server.received("clickMsg.m").get(0).getJSONArray("clicks").getJSONObject(0);
        assertEquals("m-rich", click.getString("msgId"));
        assertEquals("2", click.getString("linkSeq"));
        assertEquals("m-rich", sdk.server.received("readMsg.m").get(0).getJSONArray("reads").getJSONObject(0).getString("msgId"));

        // An ACTION_DOWN at (1,1) is dispatched before the client is asked about the URL. In this
        // order the client is expected to start an outside ACTION_VIEW activity for the link and
        // add the message to the read list.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://m.shop.example/r");
        Intent open = shadowOf(sdk.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://m.shop.example/r", open.getDataString());
        assertTrue(AppInfoUtil.getJsonArrayPref(sdk.app, "read_list").toString().contains("m-rich"));

        // the rich popup's button runs the rich listener (MainActivity's: the detail to the noti receiver)
        popup.findViewWithTag("button1").performClick();
        // The newest broadcast again targets PushNotiReceiver, which shows that the rich layout's
        // button1 sends the same detail as the text popup's button2.
        List<Intent> sent = shadowOf(sdk.app).getBroadcastIntents();
        assertEquals(PushNotiReceiver.class.getName(), sent.get(sent.size() - 1).getComponent().getClassName());
    }
}
