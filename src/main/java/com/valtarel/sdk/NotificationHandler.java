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
    private static NotificationHandler instance;
    private static Boolean showDetail = false;
    private static String packageName = "";
    private static String defaultText = "";
    public PopupSettings activityHelper = null;

    public NotificationHandler(Context context) {
        initHelper(context);
    }

    public static NotificationHandler create(Context context, String package_name, Boolean show_detail, String default_text) {
        showDetail = show_detail;
        packageName = package_name;
        defaultText = default_text;

        if (instance == null)
            instance = new NotificationHandler(context);

        return instance;
    }

    private void initHelper(Context context) {
        this.activityHelper = new PopupSettings();
        this.activityHelper.initPreferences(context);
        this.activityHelper.setPackageName(packageName);
        if (NotificationHandler.showDetail) {
            setCancelable(!NotificationHandler.showDetail);
            showDefault();
        }
    }

    private void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(2438256);
    }

    public Activity getActivity() {
        return this.activityHelper.getPopupActivity();
    }

    public void setBarColor(int color) {
        this.activityHelper.setBottomTextBtnCount(color);
    }

    public void setBarColorRgb(int r, int g, int b) {
        this.activityHelper.setTopTextColor(r, g, b);
    }

    public void setBarColorArgb(int a, int r, int g, int b) {
        this.activityHelper.setPopupBackgroundColor(a, r, g, b);
    }
    
    public void setOpenAction(PopupSettings.TouchListener touch) {
        this.activityHelper.setWebLinkRichTouchListener(touch);
    }

    public void setStatusVisible(Boolean visible) {
        this.activityHelper.setTopLayoutFlag(visible);
    }

    public void setBodyText(String text) {
        this.activityHelper.setTopTitleType(text);
    }
    
    public void setButtons(PopupSettings.ClickListener ... buttons) {
        this.activityHelper.setBottomBtnTextClickListener(buttons);
    }
    
    public void setLabels(String ... labels) {
        this.activityHelper.setBottomBtnTextName(labels);
    }

    public String getUrl() {
        return this.activityHelper.getPrefWebLinkUrl();
    }
    
    public void setTextSize(int size) {
        this.activityHelper.setBottomRichBtnCount(size);
    }
    
    public void setTextColor(int r, int g, int b) {
        this.activityHelper.setContentTextColor(r, g, b);
    }

    public void setAutoDismiss(Boolean dismiss) {
        this.activityHelper.setBottomBtnTextState(dismiss);
    }

    public void setButtonLabel(String label) {
        this.activityHelper.setTopTitleTextData(label);
    }

    public void setButtonTexts(String ... dismiss) {
        this.activityHelper.setXmlTextButtonType(dismiss);
    }

    public void setButtonActions(PopupSettings.ClickListener ... click) {
        this.activityHelper.setBottomBtnRichClickListener(click);
    }

    public void show() {
        this.activityHelper.persist();
    }

    public void setCancelable(Boolean cancelable) {
        this.activityHelper.setXmlAndDefaultFlag(cancelable);
    }

    public void setTitle(String title) {
        this.activityHelper.setLayoutTextResByName(title);
    }
    
    public void setItems(String ... items) {
        this.activityHelper.setXmlTextButtonTagName(items);
    }

    public void showDefault() {
        setBarColorArgb(128, 128, 128, 200);
        setStatusVisible(true);
        setBodyText("text");
        setBarColorRgb(255, 255, 255);
        setButtonLabel(defaultText);
        setTextColor(255, 255, 255);
        setBarColor(2);
        setTextSize(1);
        setAutoDismiss(false);
        setLabels("닫기", "자세히 보기");
        setButtons(closeAction, closeAndExitAction);
        setButtonActions(closeAction);
        setOpenAction(openUrlAction);
        show();
    }

    public void setMessage(String message) {
        this.activityHelper.setLayoutRichResByName(message);
    }
    
    public void setMessages(String ... messages) {
        this.activityHelper.setXmlRichButtonType(messages);
    }

    public void setExtras(String ... extras) {
        this.activityHelper.setXmlRichButtonTagName(extras);
    }

    public void markRead() {
        Logger.logDebug(String.format("msgId:%s", this.activityHelper.getReadList()));
        AppInfoUtil.appendToPrefArray(getActivity(), "read_list", AppInfoUtil.buildMsgJson(this.activityHelper.getReadList()));
    }

    public void dispatchReceiver() {
        Logger.logDebug(String.format("msgId:%s", this.activityHelper.getReadList()));
        AppInfoUtil.appendToPrefArray(getActivity(), "read_list", AppInfoUtil.buildMsgJson(this.activityHelper.getReadList()));

        Intent innerIntent = null;
        String innerClassName = AssetProperties.getAssetValue(getActivity(), "noti_receiver_class");
        if (innerClassName != null) {
            try {
                Class<?> innerClass = Class.forName(innerClassName);
                innerIntent = new Intent(getActivity(), innerClass).putExtras(getActivity().getIntent().getExtras());
            }
            catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (innerIntent == null) {
            Logger.logDebug("innerIntent is null");

            String receiverName = AssetProperties.getAssetValue(getActivity(), "noti_receiver");
            if (receiverName == null)
                receiverName = "com.pms.sdk.notification";
            Logger.logDebug("receiverClass : " + receiverName);
            innerIntent = new Intent(receiverName).putExtras(this.activityHelper.getPopupActivity().getIntent().getExtras());
            innerIntent.setPackage(getActivity().getPackageName());
        }
        getActivity().sendBroadcast(innerIntent);
        cancelNotification(getActivity());
    }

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
            markRead();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(2013331456);
            intent.setData(Uri.parse(getUrl()));
            getActivity().startActivity(intent);
        }
    };
}
