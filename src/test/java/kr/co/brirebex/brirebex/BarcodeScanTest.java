package kr.co.brirebex.brirebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScanTest {

    private static final String SHOP = "https://m.shop.example";

    @Rule
    public AppHost host = new AppHost();

    private MainActivity main;
    private CaptureActivity capture;

    @Before
    public void openScanner() {
        // With the camera granted up front, checkCameraPermission starts CaptureActivity at once
        // instead of asking, so open finds it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();
        main.checkCameraPermission();
        capture = AppHost.open(main, CaptureActivity.class);
        host.shop.addGoods("8801234567893", "/goods/view.do?goodsCode=G100");
    }

    /** A 640x480 NV21 preview frame showing the EAN-13 barcode. */
    private static byte[] frame(String ean) throws Exception {
        BitMatrix code = new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, 600, 200);
        // NV21 is a 640x480 luma plane followed by half as many chroma bytes: 640*480*3/2 =
        // 460800. Every byte starts at 255, white.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 600; x++) {
                // Bars are drawn into the luma plane only, offset by (640-600)/2 = 20 columns and
                // (480-200)/2 = 140 rows so the 600x200 code sits centred.
                if (code.get(x, y)) nv21[(140 + y) * 640 + 20 + x] = 0;
            }
        }
        return nv21;
    }

    private String pageAfterScan() throws Exception {
        // Capture finishes by itself once it has a code; the bounded wait must see that before its
        // result is handed to MainActivity, which then loads the page.
        assertTrue(AppHost.await(() -> capture.isFinishing()));
        AppHost.back(capture, main);
        return shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void scannedFrameOpensTheGoodsPage() throws Exception {
        SurfaceView preview = capture.findViewById(R.id.preview_view);
        // Robolectric never creates the surface, so each registered callback is told by hand,
        // after which the camera preview is running.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // The camera is private to CaptureActivity, so reflection fetches it to drive the shadow's
        // preview callback.
        Field field = CaptureActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(capture);
        assertTrue(shadowOf(camera).isPreviewing());
        // An all-black frame holds no barcode, so capture must keep running.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        assertFalse(capture.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame("8801234567893"));
        assertEquals(SHOP + "/goods/view.do?goodsCode=G100", pageAfterScan());
    }

    private BarcodeTypeActivity type(String barcode) {
        BarcodeTypeActivity typing = AppHost.open(capture, BarcodeTypeActivity.class);
        ((EditText) typing.findViewById(R.id.input_barcode)).setText(barcode);
        typing.findViewById(R.id.popup_input_complete).performClick();
        return typing;
    }

    @Test
    public void typedBarcodeIsCheckedThenLooked() throws Exception {
        capture.findViewById(R.id.btn_type_barcode).performClick();
        // Eleven digits are too few: the typing screen stays open and shows the
        // correct_goods_barcode error.
        BarcodeTypeActivity typing = type("88012345678");
        assertFalse(typing.isFinishing());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(typing.getString(R.string.correct_goods_barcode), shadowOf(error).getMessage().toString());

        capture.findViewById(R.id.btn_type_barcode).performClick();
        // Thirteen characters with a letter among them are refused as well.
        typing = type("880123456789x");
        assertFalse(typing.isFinishing());

        capture.findViewById(R.id.btn_type_barcode).performClick();
        typing = type("8801234567893");
        // A valid 13-digit code closes the typing screen; its result goes back to capture, which
        // then finishes with it.
        assertTrue(typing.isFinishing());
        AppHost.back(typing, capture);
        assertEquals(SHOP + "/goods/view.do?goodsCode=G100", pageAfterScan());
    }

    @Test
    public void unknownBarcodeOpensTheSearchPage() throws Exception {
        capture.findViewById(R.id.btn_type_barcode).performClick();
        BarcodeTypeActivity typing = type("4006381333931");
        AppHost.back(typing, capture);
        // A code the shop does not know still lands on the shop, at the search page.
        assertEquals(SHOP + "/search/web/jsp/search_page.jsp", pageAfterScan());
    }
}
