/*
 * Tests the main screen's WebChromeClient and ImageUploader under Robolectric: JavaScript alert
 * and confirm dialogs, the WebView file chooser, and picture uploads. Each test builds a fresh
 * MainActivity, takes the chrome client Robolectric recorded on its WebView, and drives dialogs
 * and activity results through shadows. File chooser results need a WebView provider, so one is
 * installed by reflection for that test and removed afterwards. Uploads read files through the
 * Pictures content provider, whose static authority-to-file map the helpers fill before each pick,
 * and the outcome is read as the javascript: URL last loaded into the WebView.
 */
package kr.co.brirebex.brirebex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;

@RunWith(RobolectricTestRunner.class)
public class BandaiChromeClientTest {

    private MainActivity activity;
    private WebView web;
    private WebChromeClient chrome;
    private ShadowActivity shadow;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = activity.findViewById(R.id.webview);
        chrome = shadowOf(web).getWebChromeClient();
        shadow = shadowOf(activity);
        // Starts made while the activity was set up are dropped, so the getNext calls below see
        // only what each test triggers.
        shadow.clearNextStartedActivities();
    }

    /**
     * Clicks one button of the most recent AlertDialog, then idles the main looper so any work the
     * click posted has run before the test checks the JsResult.
     */
    private AlertDialog press(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void alertAndConfirmAnswerThePage() {
        final List<Boolean> answers = new ArrayList<Boolean>();
        JsResult.ResultReceiver page = new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult result) {
                answers.add(result.getResult());
            }
        };
        // True means the client shows its own dialog; the page's JsResult is answered only when
        // that dialog's positive button is pressed.
        assertTrue(chrome.onJsAlert(web, "https://m.shop.example", "Saved", new JsResult(page)));
        AlertDialog alert = press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Saved", shadowOf(alert).getMessage().toString());
        assertEquals(activity.getString(R.string.confirm), alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        assertTrue(chrome.onJsConfirm(web, "https://m.shop.example", "Delete?", new JsResult(page)));
        // On the confirm dialog, the button in the negative slot carries the confirm label, and
        // pressing it confirms, so both answers collected so far are true.
        AlertDialog confirm = press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.confirm), confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(2, answers.size());
        assertTrue(answers.get(0) && answers.get(1));

        // Pressing the positive slot on a confirm dialog cancels the result instead, as the
        // shadow's wasCancelled shows.
        JsResult refused = new JsResult(page);
        chrome.onJsConfirm(web, "https://m.shop.example", "Delete?", refused);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(((ShadowJsResult) Shadow.extract(refused)).wasCancelled());
    }

    /** Robolectric has no WebView provider: this one's statics read the chooser's result as the WebView does. */
    private static void installWebViewStatics(Object provider) throws Exception {
        // The field is private and static, so reflection puts the provider where WebViewFactory
        // looks it up; FileChooserParams.parseResult then reaches this provider's statics.
        Field installed = WebViewFactory.class.getDeclaredField("sProviderInstance");
        installed.setAccessible(true);
        installed.set(null, provider);
    }

    @Test
    public void fileChooserHandsThePickToThePageOrNullOnCancel() throws Exception {
        // The statics proxy reads its first two arguments as result code and Intent: on RESULT_OK
        // it wraps the Intent's data in a one-element array, otherwise it returns null.
        final Object statics = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebViewFactoryProvider.Statics.class}, (proxy, method, args) ->
                        (int) args[0] == Activity.RESULT_OK ? new Uri[] {((Intent) args[1]).getData()} : null);
        // The provider proxy returns the statics from every method, so getStatics yields them.
        installWebViewStatics(Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebViewFactoryProvider.class}, (proxy, method, args) -> statics));
        try {
            chooseAndCancel();
        } finally {
            // The provider is static, so it is set back to null even when an assertion fails,
            // keeping it out of other tests.
            installWebViewStatics(null);
        }
    }

    private void chooseAndCancel() {
        final List<Uri[]> picks = new ArrayList<Uri[]>();
        ValueCallback<Uri[]> page = new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] value) {
                picks.add(value);
            }
        };
        Uri picture = Uri.parse("content://media/external/images/media/7");

        // Even with null params the client opens a chooser and returns true, meaning it will call
        // page itself later.
        assertTrue(chrome.onShowFileChooser(web, page, null));
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        // The chooser is started for a result under code 106 and wraps a GET_CONTENT request for
        // images in EXTRA_INTENT.
        assertEquals(106, chooser.requestCode);
        Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        // RESULT_OK with the picture passes through the installed statics, so the page receives
        // exactly {picture}.
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture));
        assertArrayEquals(new Uri[] {picture}, picks.get(0));

        chrome.onShowFileChooser(web, page, null);
        // A cancelled chooser still calls the page, with null, so the second round adds a second
        // entry.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, picks.size());
        assertNull(picks.get(1));
    }

    /** Pictures as their providers show them: the path (_data) of the authority's file, else no path column. */
    public static class Pictures extends ContentProvider {
        static final Map<String, File> files = new HashMap<String, File>();

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = files.get(uri.getAuthority());
            MatrixCursor cursor = new MatrixCursor(new String[] {file == null ? "document_id" : "_data"});
            if (file != null) cursor.addRow(new Object[] {file.getAbsolutePath()});
            return cursor;
        }
        public String getType(Uri uri) { return "image/png"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A picture file holding its own name. */
    private File picture(String authority, String name) throws Exception {
        // The file's content is its own name in UTF-8, which is what lets sent build the expected
        // Base64 from the name alone.
        File file = new File(activity.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(name.getBytes("UTF-8"));
        out.close();
        files(authority, file);
        return file;
    }

    private static void files(String authority, File file) {
        Pictures.files.put(authority, file);
        // Registers a provider for this authority; a null file leaves the authority registered but
        // without any path.
        Robolectric.setupContentProvider(Pictures.class, authority);
    }

    private static String sent(File file, String escapedName) throws Exception {
        // Expected script: the file bytes as Base64 without line breaks, the fixed image/png type,
        // and the name as it must appear inside a JavaScript string.
        return "javascript:setImageData(\"" + Base64.encodeToString(file.getName().getBytes("UTF-8"), Base64.NO_WRAP)
                + "\", \"image/png\", \"" + escapedName + "\");";
    }

    /** Picks the picture in the chooser the page opened; returns the script sent to the page. */
    private String upload(String uri) throws Exception {
        // The blank page comes first so the wait below cannot stop on the javascript: URL left by
        // an earlier upload.
        web.loadUrl("about:blank");
        ImageUploader.getInstance(activity, web).openFileChooser();
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        // The uploader's chooser uses request code 104; its result is delivered straight to the
        // activity's shadow.
        assertEquals(104, chooser.requestCode);
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
        // The script may load only after later main-looper work or another thread finishes, so the
        // loop idles the looper and sleeps, for at most 500 rounds of 10 ms; on timeout the last
        // URL is returned and the assertion fails.
        for (int i = 0; i < 500 && !shadowOf(web).getLastLoadedUrl().startsWith("javascript:"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void imageUploaderSendsThePictureToSetImageData() throws Exception {
        File file = picture("kr.co.brirebex.brirebex.pictures", "pic\"1\"%22\n.png");
        // The later getInstance call in upload, with the test's WebView, must send the script
        // there and not to this throwaway view made first.
        ImageUploader.getInstance(activity, new WebView(activity)); // an earlier screen's uploader
        // Worked escape: the name pic"1"%22, a newline, .png is expected as pic\"1\"%2522\n.png,
        // so each quote gets a backslash, % becomes %25 and the newline becomes \n.
        assertEquals(sent(file, "pic\\\"1\\\"%2522\\n.png"), upload("content://kr.co.brirebex.brirebex.pictures/images/1"));
    }

    @Test
    public void imageUploaderFindsTheFileOfADocument() throws Exception {
        File media = picture("media", "media.png");
        File download = picture("com.android.providers.downloads.documents", "download.png");
        // The media documents authority is registered with no file, so its query gives no _data;
        // the expected media.png shows the uploader then reads the file through the media
        // authority, while the downloads document answers with its own path.
        files("com.android.providers.media.documents", null);
        assertEquals(sent(media, "media.png"), upload("content://com.android.providers.media.documents/document/image%3A1"));
        assertEquals(sent(download, "download.png"), upload("content://com.android.providers.downloads.documents/document/msf%3A7"));
    }
}
