/*
 * Turns a WebView's JavaScript alert and confirm calls into native dialogs that cannot be
 * dismissed, and routes file upload requests to an image picker started by MainActivity. It
 * reaches MainActivity only through its static instance. For an upload, it puts the page's
 * callback in a MainActivity field and starts the picker with request code 106 for the array
 * callback or 105 for the single Uri callback. That pairing of code and field is how the picker
 * result gets back to the page. New windows are refused and prompts are left to WebView's default
 * handling.
 */
package kr.co.brirebex.brirebex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class BandaiChromeClient extends WebChromeClient {
    /**
     * The tag comes from the runtime class, so a subclass would log under its own simple name.
     */
    private String tag = this.getClass().getSimpleName();
    @SuppressLint("NewApi")
    Context context;

    @SuppressLint("NewApi")
    public BandaiChromeClient(Context __context) {
        this.context = __context;
    }

    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Returning true tells WebView the request is handled, but resultMsg is never sent, so no
        // child WebView is attached and no window opens.
        Log.d(tag, "onCreateWindow");
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // Returning true means this client owns the JsResult, and the page stays blocked until
        // confirm() is called. Because the dialog is not cancelable, the button is the only way to
        // resolve it.
        new AlertDialog.Builder(view.getContext()).setTitle("")
                .setMessage(message)
                .setPositiveButton(MainActivity.instance.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                }).setCancelable(false).create().show();
        return true;
    }
    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        // The negative slot carries the confirm label and calls confirm(), so JavaScript confirm()
        // returns true; the positive slot carries the cancel label and returns false.
        new AlertDialog.Builder(view.getContext()).setTitle("")
                .setMessage(message)
                .setNegativeButton(MainActivity.instance.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                })
                .setPositiveButton(MainActivity.instance.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                }).setCancelable(false).create().show();
        return true;
    }
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // Returning false hands the prompt to WebView's default behavior.
        return false;
    }
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }

    // 파일 첨부 기능 5.0 이상
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

        // On API 19 and 20 the request is claimed but no picker starts and the callback is left
        // unanswered.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT || android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            return true;
        }

        Log.d(tag, "5.0+");
        // The array callback is kept on MainActivity, since the picker result arrives there and
        // not in this client.
        MainActivity.instance.uploadCallbackArray = filePathCallback;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Only images are offered, whatever accept types fileChooserParams lists.
        intent.setType("image/*");

        MainActivity.instance.startActivityForResult(Intent.createChooser(intent, "File Chooser"), 106);

        return true;
	}

    // 파일 첨부 기능 3.0 미만
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        // Forwards with an empty accept type, which the two-argument overload does not read.
        Log.d(tag, "3.0 <");

        openFileChooser(uploadMsg, "");
    }

    // 파일 첨부 기능 3.0 이상
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        // Same API 19 and 20 exclusion as onShowFileChooser: it returns without starting a picker
        // or answering uploadMsg.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT || android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            return;
        }

        Log.d("MainActivity", "3.0+");

        // Goes into a separate field from the array callback, and request code 105 tells the two
        // apart.
        MainActivity.instance.uploadCallback = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        MainActivity.instance.startActivityForResult(Intent.createChooser(intent, "File Chooser"), 105);
	}

    // 파일 첨부 기능 4.1 이상
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // The capture hint is dropped and acceptType is passed on unused.
        Log.d(tag, "4.1+");

        openFileChooser(uploadMsg, acceptType);
	}
}
