/*
 * Shows a received push message as a popup window that closes itself. onCreate loads
 * PopupSettings, sizes the popup to 80% of the shorter screen side, registers a receiver for
 * in-place content updates, and then calls showPopup. showPopup builds the popup either from
 * inflated XML layouts or from code. It shows text or a WebView depending on the message type ("H"
 * or "L" versus any other value). Then it starts a one-second Timer countdown that finishes the
 * activity. The builders share the fields pushMsg, web, contentText, settings and the reusable
 * params. Touching the WebView resets the countdown.
 */
package com.valtarel.sdk.push;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtarel.sdk.model.PushMessage;
import com.valtarel.sdk.util2.AppInfoUtil;
import com.valtarel.sdk.util2.AssetProperties;
import com.valtarel.sdk.util2.DeviceUtil;
import com.valtarel.sdk.util2.Logger;
import com.valtarel.sdk.util2.PopupSettings;
import com.valtarel.sdk.util2.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PushPopupActivity extends Activity {

    /**
     * Static pointer to the most recently created instance. It is handed to settings so that
     * listeners defined there can reach the popup.
     */
    private static Activity gActivity = null;
    private LayoutInflater inflater = null;
    private Context context = null;

    private String[] buttonNames = null;

    private RelativeLayout rootLayout = null;
    /**
     * Scratch layout params. Each builder assigns a new object before using it, so no builder may
     * rely on a value left by another.
     */
    private LayoutParams params = null;

    private WebView web = null;
    private TextView contentText = null;
    private PushMessage pushMsg = null;
    /**
     * Replaced in onNewIntent, because a cancelled java.util.Timer cannot schedule new tasks.
     */
    private Timer timer = null;

    /**
     * Background resources indexed by button position. createButton reads entry i for button i, so
     * the array must cover the button count.
     */
    private int[] buttonResIds = null;
    private int textButtonCount = 0;
    private int richButtonCount = 0;
    private int popupWidth = 0;

    private PopupSettings settings = null;

    /**
     * Countdown length in milliseconds, read from assets in onCreate. It stays 0 when the asset
     * value is empty.
     */
    private int showingTime = 0;
    /**
     * Atomic because the Timer thread decrements it while the UI thread's touch listener resets
     * it.
     */
    private final AtomicInteger remainingTime = new AtomicInteger(0);

    /**
     * Updates the popup already on screen when "receiver_popup_change" arrives, without rebuilding
     * the layout or restarting the countdown. A text message only changes contentText, and "H" or
     * "L" only reload web. When the matching view was never built, nothing changes.
     */
    BroadcastReceiver popupReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context receiverContext, Intent intent) {

            pushMsg = new PushMessage(intent.getExtras());

            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    Logger.logError("Push Popup Receiver!!!");

                    if ("T".equals(pushMsg.msgType) && contentText != null) {
                        contentText.setText(pushMsg.notiMsg);
                    } else if (("H".equals(pushMsg.msgType) || "L".equals(pushMsg.msgType)) && web != null) {
                        // Blanks the previous page before the new content loads.
                        web.loadData("", "Text/html", "UTF8");
                        // An "L" message whose text starts with "http" is loaded as a URL.
                        // Anything else is rendered as inline HTML.
                        if ("L".equals(pushMsg.msgType) && pushMsg.message.startsWith("http")) {
                            web.loadUrl(pushMsg.message);
                        } else {
                            web.loadDataWithBaseURL(null, pushMsg.message, "text/html", "utf-8", null);
                        }

                    }

                }
            });
        }
    };

    /**
     * Builds the code-made text popup as a vertical stack: an optional top bar, the message text,
     * and then the button row. When both background keys exist, the color wins over the resource.
     * A color that cannot be parsed is logged and the default background stays.
     */
    private View getTextPopup(String title) {
        Logger.logInfo("getTextPopup");

        android.widget.LinearLayout ContentLayout = new android.widget.LinearLayout(context);
        params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        params.weight = 1f;
        ContentLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
        ContentLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        try {

            if (settings.settings.containsKey("content_background_color")) {
                ContentLayout.setBackgroundColor(Color.parseColor(settings.getContentBackgroundColor()));
            } else if (settings.settings.containsKey("content_background_res_id")) {
                ContentLayout.setBackgroundResource(settings.getContentBackgroundResId());
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(15, 15, 15, 15);

        // Stored in the field so popupReceiver can later replace the text in place.
        contentText = new TextView(context);
        contentText.setLayoutParams(params);

        try {
            // An invalid color string or setting makes parseColor throw. The text then keeps the
            // default color, and the size call is skipped.
            contentText.setTextColor(Color.parseColor(settings.getContentTextColor()));
            contentText.setTextSize(settings.getContentTextSize());
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        contentText.setText(title);

        if (settings.getTopLayoutFlag()) {
            ContentLayout.addView(getTopLayout());
        }

        ContentLayout.addView(contentText);
        ContentLayout.addView(getFunctionTextBtnArea());

        return ContentLayout;
    }

    /**
     * Wraps one bottom button in a LinearLayout and always returns that wrapper. With exactly two
     * buttons, each gets weight 50 so they split the row evenly. Any other count uses a fixed
     * width of half the popup, e.g. 864 px wide gives 432 px per button.
     */
    private View createButton(String name, final int index, int btnCount) {

        LinearLayout FunctionBtnLayout = new LinearLayout(context);

        if (btnCount == 2) {
            params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
            params.weight = 50;
        } else {
            params = new LayoutParams(popupWidth / 2, LayoutParams.WRAP_CONTENT);
        }

        params.setMargins(15, 15, 15, 15);

        FunctionBtnLayout.setLayoutParams(params);

        View view = null;
        // With a resource background, the wrapper itself is the clickable view and the label is
        // optional. Otherwise a platform Button inside the wrapper receives the clicks.
        if (settings.settings.containsKey("bottom_btn_res_id")) {
            FunctionBtnLayout.setBackgroundResource(buttonResIds[index]);

            if (settings.getBottomBtnTextState()) {
                FunctionBtnLayout.addView(createButtonLabel(name));
            }

            view = FunctionBtnLayout;
        } else {
            Button btn = new Button(context);
            btn.setText(name);

            FunctionBtnLayout.addView(btn, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            view = btn;
        }

        // Rich messages ("H" or "L") call the rich listener at this index. All other types call
        // the text listener.
        if ("H".equals(pushMsg.msgType) || "L".equals(pushMsg.msgType)) {

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    settings.getBottomBtnRichClickListener(index).onClick();
                }
            });

        } else {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    settings.getBottomBtnTextClickListener(index).onClick();
                }
            });
        }

        return FunctionBtnLayout;
    }

    /**
     * Copies the button counts, resources and names out of settings. It must run before
     * getFunctionTextBtnArea and createButton, which read these fields. Only the code-built path
     * calls it.
     */
    private void initDefaultPopup() {
        textButtonCount = settings.getBottomTextBtnCount();
        richButtonCount = settings.getBottomRichBtnCount();
        buttonResIds = settings.getBottomBtnResId();
        buttonNames = settings.getBottomBtnTextName();
    }

    /**
     * Finds the inflated views through settings by view-type code and tag. Code 1 is used for the
     * content text. Buttons come from two parallel arrays, and the button at position i is wired
     * to text click listener i. The tag array must be at least as long as the type array.
     */
    private void getXMLTextPopup(View view, String title) {
        Logger.logInfo("getXMLTextPopup");

        contentText = (TextView) settings.findView(view, 1, "ContentTextView");
        contentText.setText(title);

        String[] textBtnType = settings.getXmlTextButtonType();
        String[] textBtnTag = settings.getXmlTextButtonTagName();

        for (int i = 0; i < textBtnType.length; i++) {

            final int num = i;

            View v = settings.findView(view, settings.toViewType(textBtnType[num]), textBtnTag[num]);
            v.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    settings.getBottomBtnTextClickListener(num).onClick();
                }
            });
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(final ProgressBar bar, final String data) {

        web.clearCache(true);
        web.clearHistory();
        web.clearFormData();

        try {
            web.setBackgroundColor(android.R.style.Theme_Translucent);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        web.setHorizontalScrollBarEnabled(false);
        web.setVerticalScrollBarEnabled(false);

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setGeolocationEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setPluginState(WebSettings.PluginState.ON);

        web.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.logError("webViewClient:url=" + url);

                // Before any touch, this client blocks only "pms:" URLs by returning true. Every
                // other URL loads inside the WebView.
                if (url.startsWith("pms:")) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);

                bar.setProgress(progress);
                // The bar is hidden once loading reaches 100 and is not shown again for later
                // loads.
                if (progress >= 100) {
                    bar.setVisibility(View.GONE);
                }
            }
        });

        RichMessageBridge webInterface = new RichMessageBridge(context);
        // Exposes the bridge object to page JavaScript under the global name "pms".
        web.addJavascriptInterface(webInterface, "pms");

        Logger.logInfo("url: " + data);

        // Runs at once when called on the UI thread, which holds for calls from onCreate and
        // onNewIntent. Otherwise the load is queued there.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Chooses the content. An "L" message starting with "http" loads as a URL. An "H"
                // message that parses as XML with a non-empty "dlink" element loads that link. In
                // every other case the data plus the bundled asset script is rendered as HTML
                // against a fixed base URL.
                if ("L".equals(pushMsg.msgType) && data.startsWith("http")) {
                    web.loadUrl(data);
                } else {
                    String html = null;

                    if ("H".equals(pushMsg.msgType)) {
                        HashMap<String, String> map = parseHtml(data);
                        if (map != null) {
                            html = map.get("dlink");
                        }
                    }

                    // a non-empty "dlink" element redirects the popup to that link
                    if (html != null && !StringUtils.isEmpty(html)) {
                        web.loadUrl(html);
                    } else {
                        String js = AppInfoUtil.readAssetScript(context, "apms-sdk.js");

                        // The script is appended after the message markup, so it runs after the
                        // message's own elements are parsed.
                        web.loadDataWithBaseURL("tms://pms.sdk.example/", removeTargetDensity(data + js),
                                "text/html", "utf-8", null);
                    }
                }
            }
        });

        // Returns false, so the WebView still handles each touch normally. Any non-move event
        // swaps in a client that stores each later navigation URL in settings, calls the web-link
        // listener and blocks the load. From then on the "pms:" rule above no longer applies.
        web.setOnTouchListener(new OnTouchListener() {

            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {

                // A touch sets the countdown back to the full time. For example, with 5000 ms
                // configured and 2000 left, a tap restores 5000.
                if (remainingTime.get() < showingTime) {
                    remainingTime.set(showingTime);
                }

                if (event.getAction() != MotionEvent.ACTION_MOVE) {
                    ((WebView) v).setWebViewClient(new WebViewClient() {
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            Logger.logError("webViewClient:url=" + url);
                            PushPopupActivity.this.settings.setPrefWebLinkUrl(url);
                            PushPopupActivity.this.settings.getWebLinkRichTouchListener().onTouch();
                            return true;
                        }
                    });
                }

                return false;
            }
        });
    }

    /**
     * Builds the optional title bar. A title type of "text" adds a styled TextView and "image"
     * adds a scaled ImageView. Any other value returns the bar with no child.
     */
    private View getTopLayout() {
        LinearLayout TopLayout = new LinearLayout(context);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        TopLayout.setOrientation(LinearLayout.VERTICAL);
        TopLayout.setLayoutParams(params);
        TopLayout.setPadding(15, 15, 15, 15);

        try {
            if (settings.settings.containsKey("top_background_color")) {
                TopLayout.setBackgroundColor(Color.parseColor(settings.getTopBackgroundColor()));
            } else if (settings.settings.containsKey("top_background_res_id")) {
                TopLayout.setBackgroundResource(settings.getTopBackgroundResId());
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        View view = null;
        // Setting errors inside each branch are logged, and the view is still added without that
        // styling.
        if ("text".equals(settings.getTopTitleType())) {

            TextView textView = new TextView(context);
            textView.setLayoutParams(params);
            textView.setGravity(Gravity.CENTER);
            view = textView;

            try {
                textView.setTextColor(Color.parseColor(settings.getTopTextColor()));
                textView.setTextSize(settings.getTopTextSize());
                textView.setText(settings.getTopTitleTextData());
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
        } else if ("image".equals(settings.getTopTitleType())) {

            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view = imageView;

            try {
                imageView.setImageResource(settings.getTopTitleResId());
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
        } else return TopLayout;

        TopLayout.addView(view);
        return TopLayout;
    }

    /**
     * Builds the code-made rich popup: an optional top bar, the WebView, its progress bar, and
     * then the buttons, in that order. The WebView and progress bar share one params object with
     * weight 1. setupWebView runs before the views are attached, and the load can start at that
     * point.
     */
    private View getRichPopup(String title) {
        Logger.logInfo("getRichPopup");
        params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        params.weight = 1;

        // ContentLayout 생성
        android.widget.LinearLayout ContentLayout = new android.widget.LinearLayout(context);
        ContentLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
        ContentLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        try {
            if (settings.settings.containsKey("content_background_color")) {
                ContentLayout.setBackgroundColor(Color.parseColor(settings.getContentBackgroundColor()));
            } else if (settings.settings.containsKey("content_background_res_id")) {
                ContentLayout.setBackgroundResource(settings.getContentBackgroundResId());
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.weight = 1f;

        // Kept in the field so setupWebView, popupReceiver, onResume and onDestroy can reach it.
        web = new WebView(context);
        web.setLayoutParams(params);

        ProgressBar Bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        Bar.setProgress(50);
        Bar.setLayoutParams(params);

        setupWebView(Bar, title);

        if (settings.getTopLayoutFlag()) {
            ContentLayout.addView(getTopLayout());
        }

        ContentLayout.addView(web);
        ContentLayout.addView(Bar);

        ContentLayout.addView(getFunctionTextBtnArea());

        return ContentLayout;
    }

    /**
     * Binds the inflated rich layout. Code 4 looks up the progress bar and code 3 the WebView. web
     * is set before setupWebView, which reads the field. Buttons are wired the same way as in the
     * text variant, but to the rich listeners.
     */
    private void getXMLRichPopup(View view, String title) {
        Logger.logInfo("getXMLRichPopup");

        ProgressBar Bar = (ProgressBar) settings.findView(view, 4, "ContentProgressBar");
        web = (WebView) settings.findView(view, 3, "ContentWebView");

        setupWebView(Bar, title);

        String[] richBtnType = settings.getXmlRichButtonType();
        String[] richBtnTag = settings.getXmlRichButtonTagName();

        for (int i = 0; i < richBtnType.length; i++) {

            final int num = i;

            View v = settings.findView(view, settings.toViewType(richBtnType[num]), richBtnTag[num]);
            v.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    settings.getBottomBtnRichClickListener(num).onClick();
                }
            });
        }
    }

    /**
     * Builds the centered horizontal button row. It makes one button per configured rich or text
     * count, chosen by message type, and takes each label from buttonNames[i], so the names array
     * must cover the count. A count of 0 returns an empty row.
     */
    private View getFunctionTextBtnArea() {
        LinearLayout view = new LinearLayout(context);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        view.setLayoutParams(params);

        // 버튼 배치 수행.
        view.setOrientation(LinearLayout.HORIZONTAL); // 수평으로 버튼 배치.
        view.setGravity(Gravity.CENTER); // 버튼들을 레이어의 가운데로 배치.

        try {
            if (settings.settings.containsKey("bottom_Background_color")) {
                view.setBackgroundColor(Color.parseColor(settings.getBottomBackgroundColor()));
            } else if (settings.settings.containsKey("bottom_Background_res_id")) {
                view.setBackgroundResource(settings.getBottomBackgroundResId());
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        int BtnCount = 0;

        if ("H".equals(pushMsg.msgType) || "L".equals(pushMsg.msgType)) {
            BtnCount = richButtonCount;
        } else {
            BtnCount = textButtonCount;
        }

        LinearLayout[] FunctionBtnLayout = new LinearLayout[BtnCount];

        if (BtnCount != 0) {
            for (int i = 0; i < BtnCount; i++) {
                FunctionBtnLayout[i] = (LinearLayout) createButton(buttonNames[i], i, BtnCount);
                view.addView(FunctionBtnLayout[i]);
            }
        }

        return view;
    }

    // Parsing the html
    private HashMap<String, String> parseHtml(String html_str) {

        Logger.logDebug("parserHtml data : " + html_str);
        HashMap<String, String> map = new HashMap<String, String>();
        StringBuffer sBuffer = new StringBuffer();

        try {
            XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();

            XmlPullParser xmlPullParser = xmlFactory.newPullParser();
            // Uses the platform default charset for the bytes. A null encoding lets the parser
            // detect it.
            xmlPullParser.setInput(new ByteArrayInputStream(html_str.getBytes()), null);

            int eventType = xmlPullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        // StringBuffer.delete clamps its end index to the current length, so
                        // passing the capacity empties the buffer.
                        sBuffer.delete(0, sBuffer.capacity());
                        break;

                    case XmlPullParser.TEXT:
                        String strSAppend = xmlPullParser.getText();
                        sBuffer.append(strSAppend);
                        Logger.logDebug("sBuffer : " + sBuffer.toString() + " / strSAppend : " + strSAppend);
                        break;

                    case XmlPullParser.END_TAG:

                        String endTag = xmlPullParser.getName();

                        if (endTag != null && !endTag.isEmpty()) {
                            String strSBuffer = sBuffer.toString();
                            Logger.logDebug("endTag : " + endTag + " / strSBuffer : " + strSBuffer);
                            map.put(endTag, strSBuffer);
                        }
                        break;

                }

                eventType = xmlPullParser.next();
            }

        } catch (XmlPullParserException e) {
            Logger.logError(e.getMessage());
            return null;
        } catch (IOException e) {
            Logger.logError(e.getMessage());
            return null;
        }

        return map;
    }

    /**
     * Label drawn over a resource-backed button when settings enable button text. A bad color is
     * logged and the text keeps the default color. The text size is applied even then.
     */
    private View createButtonLabel(String message) {
        TextView textview = new TextView(context);
        textview.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        textview.setText(message);

        try {
            textview.setTextColor(Color.parseColor(settings.getBottomBtnTextColor()));
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }

        textview.setGravity(Gravity.CENTER);
        textview.setPadding(10, 10, 10, 10);
        textview.setTextSize(settings.getBottomBtnTextSize());

        return textview;
    }

    /**
     * Above API 16, strips only the exact text ", target-densitydpi=device-dpi". For example,
     * "width=device-width, target-densitydpi=device-dpi" becomes "width=device-width". Other
     * spellings are left unchanged.
     */
    private String removeTargetDensity(String htmlCont) {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && htmlCont.indexOf("target-densitydpi") != -1) {
            htmlCont = htmlCont.replace(", target-densitydpi=device-dpi", "");
        }
        return htmlCont;
    }

    /**
     * Parses the intent, records the message id as read, builds the popup into rootLayout, and
     * starts the countdown. A NullPointerException while building is logged, and the countdown
     * still starts, so the activity still closes itself later.
     */
    public void showPopup(Intent intent) {

        if (context == null) {
            context = this;
        }

        pushMsg = new PushMessage(intent.getExtras());
        Logger.logInfo(pushMsg + "");

        settings.setReadList(pushMsg.msgId);

        View popup = null;
        // When settings give no choice, the popup uses the XML layouts.
        boolean XMLFlag = settings.getXmlAndDefaultFlag() != null ? settings.getXmlAndDefaultFlag() : true;

        try {

            if (XMLFlag) {

                if ("H".equals(pushMsg.msgType) || "L".equals(pushMsg.msgType)) // XML
                // Rich
                // layout
                {
                    popup = inflater.inflate(settings.getLayoutRichResId(), null);
                    getXMLRichPopup(popup, pushMsg.message);
                } else // XML Text Layout
                {
                    popup = inflater.inflate(settings.getLayoutTextResId(), null);
                    getXMLTextPopup(popup, pushMsg.notiMsg);
                }

                rootLayout.addView(popup);

            } else {

                // Must come before the builders below, because they read the button counts and
                // names it fills.
                initDefaultPopup();

                LinearLayout popupMiddleLayout = new LinearLayout(context);
                popup = popupMiddleLayout;
                params = new LayoutParams(popupWidth, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                popupMiddleLayout.setLayoutParams(params);
                popupMiddleLayout.setOrientation(LinearLayout.VERTICAL);

                if (settings.settings.containsKey("popup_background_color")) {
                    popupMiddleLayout.setBackgroundColor(Color.parseColor(settings.getPopupBackgroundColor()));
                } else if (settings.settings.containsKey("popup_background_res_id")) {
                    popupMiddleLayout.setBackgroundResource(settings.getPopupBackgroundResId());
                }

                if ("H".equals(pushMsg.msgType) || "L".equals(pushMsg.msgType)) {
                    popupMiddleLayout.addView(getRichPopup(pushMsg.message));
                } else {
                    popupMiddleLayout.addView(getTextPopup(pushMsg.notiMsg));
                }

                rootLayout.addView(popup);

            }
        } catch (NullPointerException e) {
            Logger.logError(e.getMessage());
        }

        // Starts a fixed-delay task every 1000 ms on the Timer thread. For example, with 5000 ms
        // the value falls 5000, 4000 … 0, -1000 over six ticks, and the seventh tick, at about 6
        // s, finishes the activity. With 0 ms, the popup closes after about 1 s.
        remainingTime.set(showingTime);
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (remainingTime.get() > -1) {
                    remainingTime.addAndGet(-1000);
                } else {
                    timer.cancel();
                    finish();
                }
            }
        }, 0, 1000);

    }

    /**
     * Order matters here. Settings and popupWidth must exist before showPopup builds views. The
     * receiver is registered before the first popup appears. setContentView comes last and shows
     * rootLayout with the popup already added.
     */
    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Allows the popup to appear over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context = PushPopupActivity.this;

        settings = new PopupSettings();
        settings.initPreferences(context);

        // Fills the map that the containsKey checks read. Without it, every optional background
        // would be skipped.
        settings.settings = settings.getSettings();
        gActivity = this;
        settings.setPopupActivity(gActivity);

        int[] screenArr = DeviceUtil.getScreenSize(PushPopupActivity.this);
        // Uses the shorter screen side, so the width is the same in both orientations. For
        // example, 1080x1920 gives 1080, and popupWidth becomes 864.
        int screenSize = (screenArr[0] < screenArr[1]) ? screenArr[0] : screenArr[1];

        popupWidth = (int) Math.round(screenSize * 0.8); // 팝업 사이즈 조절.

        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout = new RelativeLayout(this);
        rootLayout.setLayoutParams(relativeParams);
        rootLayout.setGravity(Gravity.CENTER);
        rootLayout.setPadding(50, 50, 50, 50);

        timer = new Timer();

        if (!StringUtils.isEmpty(AssetProperties.getAssetValue(context, PushPopupActivity.PUSH_POPUP_SHOWING_TIME))) {
            // A value that is not numeric makes Integer.valueOf throw NumberFormatException here,
            // inside onCreate.
            showingTime = Integer.valueOf(AssetProperties.getAssetValue(context, PushPopupActivity.PUSH_POPUP_SHOWING_TIME));
        }
        // From API 33, the receiver is registered as not exported. Older versions instead require
        // senders to hold the app's DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(popupReceiver, new IntentFilter("receiver_popup_change"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(popupReceiver, new IntentFilter("receiver_popup_change"), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        showPopup(getIntent());
        this.setContentView(rootLayout);

    }

    /**
     * Stops the countdown, blanks any page in the WebView, and unregisters the receiver that
     * onCreate registered on the same context.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        timer.cancel();

        if (web != null) {
            web.loadData("", "Text/html", "UTF8");
        }

        context.unregisterReceiver(popupReceiver);
    }

    /**
     * Reuses the running popup for a new message. It removes the old views and replaces the
     * cancelled timer, because a cancelled Timer cannot be rescheduled. showPopup then rebuilds
     * and restarts the countdown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        rootLayout.removeAllViews();
        timer.cancel();
        timer = new Timer();
        showPopup(intent);
    }

    /**
     * Resumes the WebView through reflection. When web is null, as for text popups, invoking the
     * instance method throws, and the exception is silently ignored.
     */
    @Override
    protected void onResume() {

        try {
            WebView.class.getMethod("onResume").invoke(web);
            web.resumeTimers();
        } catch (Exception e) {

        }

        super.onResume();
        overridePendingTransition(0, 0);
    }

    /**
     * Asset property key for the countdown length in milliseconds.
     */
    private static final String PUSH_POPUP_SHOWING_TIME = "push_popup_showing_time";
}
