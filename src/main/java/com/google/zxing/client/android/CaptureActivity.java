/*
 * Runs a camera preview, decodes each preview frame for a barcode with MultiFormatReader, and
 * passes the first decoded text to lookUp. A barcode typed on the screen opened by the button also
 * goes to lookUp. lookUp asks the network for the goods and ends the activity with the answer. The
 * camera is opened in onResume and released in onPause. The preview is started by whichever of
 * openCamera and surfaceCreated finds the other ready, so the camera and the surface may appear in
 * either order.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

import kr.co.brirebex.brirebex.Api.ApiResponseBarcodeGoods;
import kr.co.brirebex.brirebex.Api.Callback;
import kr.co.brirebex.brirebex.Api.NetworkUtil;
import kr.co.brirebex.brirebex.BarcodeTypeActivity;
import kr.co.brirebex.brirebex.R;

/**
 * Barcode scanner screen: decodes camera preview frames, or takes a barcode typed in
 * BarcodeTypeActivity, looks the goods up and returns kind 101 with the goods page, or kind 100
 * when the shop knows no such goods.
 */
@SuppressWarnings("deprecation")
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback, View.OnClickListener {

    private static final String TAG = "CaptureActivity";
    /**
     * Request code for the typing screen; onActivityResult acts only on answers that carry it.
     */
    private static final int REQUEST_TYPE_BARCODE = 1;

    /**
     * One reader serves every frame; onPreviewFrame resets it after each decode attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceView previewView;
    private Camera camera;
    /**
     * Read once when the camera opens; onPreviewFrame sizes its luminance source from it, so it
     * must match the frames the camera delivers.
     */
    private Camera.Size previewSize;
    private boolean hasSurface = false;
    /**
     * Set when a lookup starts and not cleared here, so frames that arrive while the answer is
     * awaited are dropped until the activity finishes.
     */
    private boolean lookingUp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);

        previewView = (SurfaceView) findViewById(R.id.preview_view);
        previewView.getHolder().addCallback(this);
        findViewById(R.id.btn_type_barcode).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        closeCamera();
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        startActivityForResult(new Intent(this, BarcodeTypeActivity.class), REQUEST_TYPE_BARCODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or empty answer is ignored and scanning goes on; the typed barcode comes
        // back in the "data" extra.
        if (requestCode == REQUEST_TYPE_BARCODE && resultCode == RESULT_OK && data != null) {
            lookUp(data.getStringExtra("data"));
        }
    }

    private void openCamera() {
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            // An open failure is only logged; camera stays null, so the guard below returns and no
            // preview starts.
            Log.w(TAG, "camera open failed: " + e);
        }
        if (camera == null) {
            return;
        }
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        // If the surface is not ready yet, surfaceCreated starts the preview later.
        if (hasSurface) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(previewView.getHolder());
            camera.startPreview();
        } catch (IOException e) {
            Log.w(TAG, "camera preview failed: " + e);
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is removed before stop and release so that no frame reaches
            // onPreviewFrame for a released camera. camera is then nulled so that surfaceCreated
            // and a later close see no camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared; the camera itself is released in onPause.
        hasSurface = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Once a barcode is decoded, later frames are skipped so that only one lookup runs.
        if (lookingUp) {
            return;
        }
        // Decodes the whole frame: offset 0,0, full preview width and height, not mirrored,
        // reading its leading width×height bytes as luminance.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height, 0, 0, previewSize.width, previewSize.height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            lookUp(result.getText());
        } catch (ReaderException e) {
            // no barcode in this frame
        } finally {
            // Clears the reader's state whether or not a barcode was found, so the next frame
            // starts fresh.
            reader.reset();
        }
    }

    private void lookUp(String barcode) {
        lookingUp = true;
        NetworkUtil.getBarcodeGoods(barcode, new Callback() {
            @Override
            public void callback(Object object) {
                final ApiResponseBarcodeGoods goods = (ApiResponseBarcodeGoods) object;
                // setResult and finish run on the UI thread, whatever thread the callback arrives
                // on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent result = new Intent();
                        // A null response or any code other than INIT_OK gives kind 100 with no
                        // data.
                        if (goods != null && goods.code == ApiResponseBarcodeGoods.INIT_OK) {
                            result.putExtra("kind", 101);
                            result.putExtra("data", goods.goodsUrl);
                        } else {
                            result.putExtra("kind", 100);
                        }
                        // RESULT_OK is returned in both cases; the caller tells them apart by
                        // kind.
                        setResult(RESULT_OK, result);
                        finish();
                    }
                });
            }
        });
    }
}
