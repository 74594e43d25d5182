/*
 * Configures and drives a notification popup through one PopupSettings helper. create() stores the
 * package name, detail flag and default title in static fields and builds a single instance. Its
 * constructor prepares the helper and, when the detail flag is set, applies and saves a default
 * layout. The setters pass styling, button counts, labels, layout names and listeners to the
 * helper, and save() persists them. The listener fields close the popup activity, broadcast to the
 * app's receiver, or open the stored URL with a VIEW intent; the last two first append the message
 * to the read list.
 */
package com.valtarel.sdk;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valtarel.sdk.util2.AppInfoUtil;
import com.valtarel.sdk.util2.AssetProperties;
import com.valtarel.sdk.util2.Logger;
import com.valtarel.sdk.util2.PopupSettings;

import java.io.Serializable;

public class NotificationHandler implements Serializable {
    /**
     * The one instance handed out by create(); nothing in this class sets it back to null.
     */
    private static NotificationHandler instance;
    /**
     * These statics are read by initHelper() and applyDefaults(). create() overwrites them on
     * every call, even when the instance already exists, so a later applyDefaults() uses the
     * newest default text.
     */
    private static Boolean showDetail = false;
    private static String packageName = "";
    private static String defaultText = "";
    /**
     * Holds all popup configuration. Every setter and getActivity() dereference it, so the
     * constructor sets it before any of them can run.
     */
    public PopupSettings activityHelper = null;

    public NotificationHandler(Context context) {
        initHelper(context);
    }

    /**
     * Static values are assigned before the instance check because the constructor reads them
     * through initHelper().
     */
    public static NotificationHandler create(Context context, String package_name, Boolean show_detail, String default_text) {
        showDetail = show_detail;
        packageName = package_name;
        defaultText = default_text;

        // Only the first call constructs. Later calls return the existing instance, whose helper
        // keeps the package name and detail flag from that first call.
        if (instance == null)
            instance = new NotificationHandler(context);

        return instance;
    }

    /**
     * The package name must be set on the helper before applyDefaults() runs, because
     * applyDefaults() ends with save().
     */
    private void initHelper(Context context) {
        this.activityHelper = new PopupSettings();
        this.activityHelper.initPreferences(context);
        this.activityHelper.setPackageName(packageName);
        if (NotificationHandler.showDetail) {
            // Inside this branch showDetail is true, so the XML-layout flag is always set to false
            // here.
            setUseXmlLayout(!NotificationHandler.showDetail);
            applyDefaults();
        }
    }

    private void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the posted notification with this fixed ID and no tag; it only has an effect if
        // the notification was shown under the same ID.
        notificationManager.cancel(2438256);
    }

    public Activity getActivity() {
        // Returns the popup activity held by the helper. markRead(), dispatchReceiver() and the
        // listeners dereference it, so a popup activity must be set before they run.
        return this.activityHelper.getPopupActivity();
    }

    public void setTextButtonCount(int count) {
        this.activityHelper.setBottomTextBtnCount(count);
    }

    public void setTitleTextColor(int r, int g, int b) {
        this.activityHelper.setTopTextColor(r, g, b);
    }

    public void setBackgroundColor(int r, int g, int b, int a) {
        this.activityHelper.setPopupBackgroundColor(r, g, b, a);
    }
    
    public void setOpenAction(PopupSettings.TouchListener touch) {
        this.activityHelper.setWebLinkRichTouchListener(touch);
    }

    public void setTitleVisible(Boolean visible) {
        this.activityHelper.setTopLayoutFlag(visible);
    }

    public void setTitleType(String type) {
        this.activityHelper.setTopTitleType(type);
    }
    
    public void setTextButtonActions(PopupSettings.ClickListener ... actions) {
        this.activityHelper.setBottomBtnTextClickListener(actions);
    }
    
    public void setLabels(String ... labels) {
        this.activityHelper.setBottomBtnTextName(labels);
    }

    public String getUrl() {
        return this.activityHelper.getPrefWebLinkUrl();
    }
    
    public void setRichButtonCount(int count) {
        this.activityHelper.setBottomRichBtnCount(count);
    }
    
    public void setTextColor(int r, int g, int b) {
        this.activityHelper.setContentTextColor(r, g, b);
    }

    public void setButtonTextVisible(Boolean visible) {
        this.activityHelper.setBottomBtnTextState(visible);
    }

    public void setTitleText(String text) {
        this.activityHelper.setTopTitleTextData(text);
    }

    public void setTextButtonViewTypes(String ... viewTypes) {
        this.activityHelper.setXmlTextButtonType(viewTypes);
    }

    public void setRichButtonActions(PopupSettings.ClickListener ... actions) {
        this.activityHelper.setBottomBtnRichClickListener(actions);
    }

    public void save() {
        this.activityHelper.persist();
    }

    public void setUseXmlLayout(Boolean useXml) {
        this.activityHelper.setXmlAndDefaultFlag(useXml);
    }

    public void setTextLayout(String layoutName) {
        this.activityHelper.setLayoutTextResByName(layoutName);
    }
    
    public void setTextButtonTags(String ... tags) {
        this.activityHelper.setXmlTextButtonTagName(tags);
    }

    public void applyDefaults() {
        // Grey in RGBA with alpha 200 of 255, so the popup background is partly transparent.
        setBackgroundColor(128, 128, 128, 200);
        setTitleVisible(true);
        setTitleType("text");
        setTitleTextColor(255, 255, 255);
        setTitleText(defaultText);
        setTextColor(255, 255, 255);
        // The counts match what follows: two text buttons get two labels and two actions, and one
        // rich button gets one action.
        setTextButtonCount(2);
        setRichButtonCount(1);
        setButtonTextVisible(false);
        setLabels("닫기", "자세히 보기");
        // The first text button only closes the popup; the second also sends the read broadcast
        // before closing.
        setTextButtonActions(closeAction, closeAndExitAction);
        setRichButtonActions(closeAction);
        setOpenAction(openUrlAction);
        // Runs last so the persisted settings include every value set above.
        save();
    }

    public void setRichLayout(String layoutName) {
        this.activityHelper.setLayoutRichResByName(layoutName);
    }
    
    public void setRichButtonViewTypes(String ... viewTypes) {
        this.activityHelper.setXmlRichButtonType(viewTypes);
    }

    public void setRichButtonTags(String ... tags) {
        this.activityHelper.setXmlRichButtonTagName(tags);
    }

    public void markRead() {
        // Appends a JSON entry built from the helper's read list to the "read_list" preference
        // array, using the popup activity as the Context.
        Logger.logDebug(String.format("msgId:%s", this.activityHelper.getReadList()));
        AppInfoUtil.appendToPrefArray(getActivity(), "read_list", AppInfoUtil.buildMsgJson(this.activityHelper.getReadList()));
    }

    public void dispatchReceiver() {
        Logger.logDebug(String.format("msgId:%s", this.activityHelper.getReadList()));
        // Records the read message before broadcasting, exactly as markRead() does.
        AppInfoUtil.appendToPrefArray(getActivity(), "read_list", AppInfoUtil.buildMsgJson(this.activityHelper.getReadList()));

        Intent innerIntent = null;
        // An optional class name from the assets. When it is set and loadable, the broadcast is
        // sent explicitly to that class, with the extras of the intent that started the popup
        // activity.
        String innerClassName = AssetProperties.getAssetValue(getActivity(), "noti_receiver_class");
        if (innerClassName != null) {
            try {
                Class<?> innerClass = Class.forName(innerClassName);
                innerIntent = new Intent(getActivity(), innerClass).putExtras(getActivity().getIntent().getExtras());
            }
            catch (ClassNotFoundException e) {
                // A missing class is only printed; innerIntent stays null and the action-based
                // fallback below is used instead.
                e.printStackTrace();
            }
        }
        // Fallback: an implicit broadcast whose action comes from the "noti_receiver" asset, or
        // the built-in action name when that asset is absent.
        if (innerIntent == null) {
            Logger.logDebug("innerIntent is null");

            String receiverName = AssetProperties.getAssetValue(getActivity(), "noti_receiver");
            if (receiverName == null)
                receiverName = "com.pms.sdk.notification";
            Logger.logDebug("receiverClass : " + receiverName);
            innerIntent = new Intent(receiverName).putExtras(this.activityHelper.getPopupActivity().getIntent().getExtras());
            // Restricts the implicit broadcast to this app's own package, so only its receivers
            // get it.
            innerIntent.setPackage(getActivity().getPackageName());
        }
        getActivity().sendBroadcast(innerIntent);
        // After the broadcast, the status-bar notification is removed as well.
        cancelNotification(getActivity());
    }

    /**
     * Instance field initializers run before the constructor body, whatever their position in the
     * source. So these listeners already exist when the constructor's initHelper() calls
     * applyDefaults().
     */
    private final PopupSettings.ClickListener closeAction = new PopupSettings.ClickListener() {
        @Override
        public void onClick() {
            getActivity().finish();
        }
    };
    private final PopupSettings.ClickListener closeAndExitAction = new PopupSettings.ClickListener() {
        @Override
        public void onClick() {
            dispatchReceiver();
            getActivity().finish();
        }
    };
    private final PopupSettings.TouchListener openUrlAction = new PopupSettings.TouchListener() {
        @Override
        public void onTouch() {
            // Records the message as read before leaving the popup for the URL.
            markRead();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Opens the URL in a new task with no history entry and no transition animation.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.setData(Uri.parse(getUrl()));
            getActivity().startActivity(intent);
        }
    };
}
