package kr.co.brirebex.brirebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.igaworks.adbrix.IgawAdbrix;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    private static final String HOME = "https://m.shop.example/defaults/index.do";

    private static String loadedAtStart(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling runs the loads the activity posted to the main looper while starting.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    @Test
    public void deepLinksOpenTheirPageAtStart() {
        // Cleared because the kakao link's deeplinkOpen event is read at index 0.
        IgawAdbrix.events.clear();
        assertEquals("https://m.shop.example/goods/1.do",
                loadedAtStart(new Intent(Intent.ACTION_MAIN).putExtra("pURL", "https://m.shop.example/goods/1.do")));
        // A javascript: pURL is not loaded; the home page is.
        assertEquals(HOME, loadedAtStart(new Intent(Intent.ACTION_MAIN).putExtra("pURL", "javascript:alert(1)")));

        String kakao = "kakaobrirebex://kakaolink?url=https%3A%2F%2Fm.shop.example%2Fgoods%2F2.do";
        assertEquals("https://m.shop.example/goods/2.do", loadedAtStart(view(kakao)));
        assertEquals("deeplinkOpen", IgawAdbrix.events.get(0).name);
        // The event's id is the whole incoming link, not the decoded target.
        assertEquals(kakao, IgawAdbrix.events.get(0).id);

        assertEquals("https://m.shop.example/goods/3.do", loadedAtStart(view("brirebex://m.shop.example/goods/3.do")));
    }

    @Test
    public void deepLinksOpenTheirPageOnANewIntent() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = controller.get().findViewById(R.id.webview);

        // A new intent on the running activity follows the same rules as one it was started with.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("pURL", "https://m.shop.example/goods/4.do"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://m.shop.example/goods/4.do", shadowOf(web).getLastLoadedUrl());

        controller.newIntent(view("kakaobrirebex://kakaolink?url=https%3A%2F%2Fm.shop.example%2Fgoods%2F5.do"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://m.shop.example/goods/5.do", shadowOf(web).getLastLoadedUrl());

        controller.newIntent(view("brirebex://m.shop.example/goods/6.do"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://m.shop.example/goods/6.do", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void linksToOtherSitesStayOnTheShop() {
        // A target on another host falls back to home for each link form.
        assertEquals(HOME, loadedAtStart(new Intent(Intent.ACTION_MAIN).putExtra("pURL", "https://other.example/goods/1.do")));
        assertEquals(HOME, loadedAtStart(view("kakaobrirebex://kakaolink?url=https%3A%2F%2Fother.example%2Fgoods%2F2.do")));
        assertEquals(HOME, loadedAtStart(view("brirebex://other.example/goods/3.do")));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("pURL", "https://other.example/goods/4.do"));
        // Neither new intent changes the page: the last loaded URL is still the home page from
        // startup.
        controller.newIntent(view("brirebex://other.example/goods/5.do"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HOME, shadowOf((WebView) controller.get().findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void backWalksBackThenASecondBackWithinTheWaitExits() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Two history entries let the first back press go back instead of asking to exit.
        shadowOf(web).pushEntryToHistory(HOME);
        shadowOf(web).pushEntryToHistory("https://m.shop.example/goods/1.do");

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(HOME, web.getUrl());
        assertFalse(activity.isFinishing());

        // On the first page, back only shows the finish_message toast.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(activity.getString(R.string.finish_message), ShadowToast.getTextOfLatestToast());
        // A press 1.9 s later is past the wait, so it counts as a new first press and the activity
        // stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(activity.isFinishing());

        // Pressed again at once, inside the wait, back finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }
}
