/*
 * Walks the start-up path of a new user. MainActivity starts the LaunchActivity splash and then
 * PermissionActivity, and it requests phone-state and storage permissions with request code 201.
 * It then sends one deviceCert.m request and shows a push consent dialog. answer checks what each
 * consent choice sends as setConfig.m and as the shop's device registration, and it checks the
 * dated toast. The other tests cover refused permissions, no network and a rooted device, and each
 * of them ends with MainActivity finishing.
 */
package kr.co.brirebex.brirebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Rule
    public AppHost host = new AppHost();

    /**
     * The two permissions that startToConsent grants and reports back as granted.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Launch, splash, permission screen agreed, permissions granted: the consent dialog. */
    private AlertDialog startToConsent() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LaunchActivity splash = AppHost.open(main, LaunchActivity.class);
        // The splash finishes on its own after a delay; 1500 ms of looper time is enough here, as
        // the isFinishing check confirms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(splash.isFinishing());
        AppHost.back(splash, main);

        PermissionActivity permission = AppHost.open(main, PermissionActivity.class);
        // per_button2 agrees; per_button1, used in refusingPermissionsLeaves, makes MainActivity
        // finish instead.
        permission.findViewById(R.id.per_button2).performClick();
        AppHost.back(permission, main);
        assertEquals(201, shadowOf(main).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Robolectric does not call this callback by itself, so the grant is applied to the
        // application and then reported to MainActivity by hand, with matching code and arrays.
        main.onRequestPermissionsResult(201, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(1, host.sdk.received("deviceCert.m").size());
        AlertDialog consent = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.title_push), shadowOf(consent).getTitle().toString());
        return consent;
    }

    private void answer(AlertDialog consent, int button, String flags, String quiet, String pushYn, int toast) throws Exception {
        // Earlier setConfig.m requests are counted so that the request caused by this click can be
        // read at that index.
        int sent = host.sdk.received("setConfig.m").size();
        consent.getButton(button).performClick();
        // Both effects of the click arrive asynchronously, so the test waits for the new
        // setConfig.m and for the shop's device registration.
        assertTrue(AppHost.await(() -> host.sdk.received("setConfig.m").size() > sent && !host.shop.devices().isEmpty()));
        JSONObject config = host.sdk.received("setConfig.m").get(sent);
        assertEquals(flags, config.getString("msgFlag") + config.getString("notiFlag") + config.getString("mktFlag"));
        assertEquals(quiet, config.getString("etqStart") + "-" + config.getString("etqEnd"));
        Map<String, String> device = host.shop.devices().get(0);
        assertEquals(pushYn, device.get("pushYn"));
        assertEquals("android", device.get("deviceType"));
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The toast is the given format string, filled with the app name and today's date as
        // yyyy.MM.dd.
        assertEquals(String.format(app.getString(toast), app.getString(R.string.app_name), new SimpleDateFormat("yyyy.MM.dd").format(new Date())),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void agreeingTurnsPushOn() throws Exception {
        // The negative button agrees: all three flags are Y, the window is 2200-0800 and pushYn is
        // 1.
        answer(startToConsent(), DialogInterface.BUTTON_NEGATIVE, "YYY", "2200-0800", "1", R.string.push_agree_yes);
    }

    @Test
    public void refusingTurnsPushOff() throws Exception {
        // The positive button refuses: the flags are NNN, the window is 0000-0000 and pushYn is 0.
        answer(startToConsent(), DialogInterface.BUTTON_POSITIVE, "NNN", "0000-0000", "0", R.string.push_agree_no);
    }

    @Test
    public void refusingPermissionsLeaves() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LaunchActivity splash = AppHost.open(main, LaunchActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        AppHost.back(splash, main);
        PermissionActivity permission = AppHost.open(main, PermissionActivity.class);
        permission.findViewById(R.id.per_button1).performClick();
        AppHost.back(permission, main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void noNetworkShowsADialogAndLeaves() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network is the no-connection case; the dialog is already up when setup
        // returns.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(main.getString(R.string.connection_check), shadowOf(dialog).getTitle().toString());
        LaunchActivity splash = AppHost.open(main, LaunchActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        AppHost.back(splash, main);
        // A new intent carrying pURL arrives while the dialog is showing; pressing the positive
        // button must still finish MainActivity.
        controller.newIntent(new android.content.Intent().putExtra("pURL", "https://m.shop.example/goods/1.do"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void rootedDeviceShowsADialogAndLeaves() throws Exception {
        // With the build tags set to test-keys, MainActivity shows a dialog with this fixed
        // message during setup.
        ShadowBuild.setTags("test-keys");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("루팅된 폰입니다.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
