/*
 * Exercises the settings screen reached from MainActivity: the login line for member, guest and
 * logged-out users, the latest and current versions, logout and login through the result returned
 * to MainActivity, the push switch and its setConfig.m requests, and the camera shortcut. Each
 * test starts from the MainActivity built in startApp and enters settings through openSettings.
 * The AppHost rule's shop and sdk servers script the replies and record what the app sent.
 */
package kr.co.brirebex.brirebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import kr.co.brirebex.brirebex.Api.VersionCheckUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * The origin under which cookies are set and read, and the prefix of the URLs that lastUrl is
     * compared with.
     */
    private static final String SHOP = "https://m.shop.example";

    @Rule
    public AppHost host = new AppHost();

    private MainActivity main;

    @Before
    public void startApp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setup may already have started other activities; clearing them keeps openSettings from
        // mistaking one of them for the settings screen.
        shadowOf(main).clearNextStartedActivities();
    }

    private SettingActivity openSettings() throws Exception {
        main.openSettings();
        // openSettings on MainActivity only triggers the start, so this waits until something has
        // actually been started before AppHost.open takes the SettingActivity.
        assertTrue(AppHost.await(() -> shadowOf(main).peekNextStartedActivity() != null));
        return AppHost.open(main, SettingActivity.class);
    }

    private static String text(SettingActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private String lastUrl() {
        return shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void memberSeesNameAndVersionsAndLogsOut() throws Exception {
        host.shop.setLatestVersion("1.2.0");
        CookieManager.getInstance().setCookie(SHOP, host.shop.login("kim01", "S0001", "Kim Min"));
        SettingActivity settings = openSettings();
        // The name "Kim Min" passed to login comes back with its space removed, as "KimMin 님".
        assertEquals("KimMin 님", text(settings, R.id.login_info_text));
        // The latest version arrives from the shop asynchronously and is polled for, while the
        // current version, 1.0.0, is already set.
        assertTrue(AppHost.await(() -> "1.2.0".equals(text(settings, R.id.latest_version_textview))));
        assertEquals("1.0.0", text(settings, R.id.current_version_textview));

        settings.findViewById(R.id.login_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The logout takes effect once the result reaches MainActivity: the cookie for SHOP is
        // gone, the shop has seen POST /app/logout.do, and the WebView reloads the index page.
        AppHost.back(settings, main);
        assertTrue(AppHost.await(() -> CookieManager.getInstance().getCookie(SHOP) == null));
        assertTrue(host.shop.requests().contains("POST /app/logout.do"));
        assertEquals(SHOP + "/defaults/index.do", lastUrl());
    }

    @Test
    public void latestVersionWithALineBreakOrTextIsShown() throws Exception {
        host.shop.setLatestVersion("1.0-beta\n");
        SettingActivity settings = openSettings();
        // startsWith accepts whatever follows 1.0-beta, such as the line break. The compareVersion
        // check shows that "1.0.1\n" still ranks above 1.0.0.
        assertTrue(AppHost.await(() -> text(settings, R.id.latest_version_textview).startsWith("1.0-beta")));
        assertEquals(VersionCheckUtil.NEEDS_UPDATE, VersionCheckUtil.compareVersion("1.0.0", "1.0.1\n"));
    }

    @Test
    public void guestAndLoggedOutTexts() throws Exception {
        CookieManager.getInstance().setCookie(SHOP, host.shop.login(null, null, "Lee Bo"));
        // A login with a null id and number gives the guest form: the "비회원" prefix, followed by
        // the name with its space stripped.
        assertEquals("비회원 LeeBo 님", text(openSettings(), R.id.login_info_text));

        CookieManager.getInstance().removeAllCookies(null);
        SettingActivity settings = openSettings();
        // With no cookies, the line falls back to login_text, and the button then sends
        // MainActivity to the login page.
        assertEquals(settings.getString(R.string.login_text), text(settings, R.id.login_info_text));
        settings.findViewById(R.id.login_btn).performClick();
        AppHost.back(settings, main);
        assertEquals(SHOP + "/defaults/login.do", lastUrl());
    }

    @Test
    public void pushSwitchSendsConfigAndKeepsIt() throws Exception {
        SettingActivity settings = openSettings();
        View on = settings.findViewById(R.id.push_on);
        View off = settings.findViewById(R.id.push_off);
        assertEquals(View.VISIBLE, off.getVisibility());

        // The off view is the visible one while push is off, and clicking it turns push on, so
        // exactly one setConfig.m is awaited.
        off.performClick();
        assertTrue(AppHost.await(() -> host.sdk.received("setConfig.m").size() == 1));
        assertEquals(View.VISIBLE, on.getVisibility());
        assertTrue(settings.getSharedPreferences("B-Shopping_Prefs", Context.MODE_PRIVATE).getBoolean("push_agree_flag", false));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(settings.getString(R.string.app_name)));
        JSONObject config = host.sdk.received("setConfig.m").get(0);
        // The flags and the start are joined: msgFlag Y + notiFlag Y + mktFlag Y + etqStart 2200
        // gives YYY2200.
        assertEquals("YYY2200", config.getString("msgFlag") + config.getString("notiFlag") + config.getString("mktFlag") + config.getString("etqStart"));

        on.performClick();
        assertTrue(AppHost.await(() -> host.sdk.received("setConfig.m").size() == 2));
        assertEquals(View.VISIBLE, off.getVisibility());
        // The default here is true, so reading false proves the flag was written as false and is
        // not just missing.
        assertFalse(settings.getSharedPreferences("B-Shopping_Prefs", Context.MODE_PRIVATE).getBoolean("push_agree_flag", true));
        config = host.sdk.received("setConfig.m").get(1);
        assertEquals("YNN", config.getString("msgFlag") + config.getString("notiFlag") + config.getString("mktFlag"));
    }

    @Test
    public void cameraShortcutOpensTheAppSettings() throws Exception {
        SettingActivity settings = openSettings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.camera_off).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.camera_on).getVisibility());
        settings.findViewById(R.id.camera_off).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:kr.co.brirebex.brirebex", intent.getDataString());
        assertTrue(settings.isFinishing());

        // Once CAMERA is granted, a freshly opened settings screen shows camera_on instead of
        // camera_off.
        shadowOf(settings.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        assertEquals(View.VISIBLE, openSettings().findViewById(R.id.camera_on).getVisibility());
    }
}
