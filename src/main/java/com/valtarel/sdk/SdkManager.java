/*
 * Keeps one process-wide SdkManager that stores SDK options as "Y"/"N" and number strings through
 * DataKeyUtil and AppInfoUtil. getInstance() reloads the logger flag and tag and replaces the held
 * Context on every call. It builds the instance only once, and on that first build seeds defaults
 * for any option key that is still empty. The setters write with the most recent Context, so
 * getInstance() must run before them. initNotificationHandler() creates the static
 * NotificationHandler that getNotificationHandler() returns, and clearInstance() resets
 * certificate and session state before dropping the instance.
 */
package com.valtarel.sdk;

import android.content.Context;

import com.valtarel.sdk.database.PmsDatabase;
import com.valtarel.sdk.util2.AppInfoUtil;
import com.valtarel.sdk.util2.DataKeyUtil;
import com.valtarel.sdk.util2.Logger;
import com.valtarel.sdk.util2.StringUtils;

import java.io.Serializable;

/**
 * SDK 관련 정보를 Preference 에 저장.
 */
public class SdkManager implements Serializable {

    private static SdkManager instance = null;
    /**
     * Static and separate from the instance: it stays null until initNotificationHandler() runs,
     * and clearInstance() leaves it in place.
     */
    private static NotificationHandler notificationHandler;

    private Context context = null;
    private PmsDatabase preferenceStore = null;

    private SdkManager(Context context) {
        preferenceStore = PmsDatabase.getInstance(context);
        Logger.logInfo("Version:2.1.2,UpdateDate:201810221730");

        //SDK 옵션에 대한 기본값 설정
        initDefaultPreferences(context);
    }

    /**
     * Each call refreshes the logging settings from the given Context, even when the instance
     * already exists.
     */
    public static SdkManager getInstance(Context context) {

        Logger.logDebug("getInstance:projectId=" + AppInfoUtil.getGcmProjectId(context));

        Logger.loadDebugFlag(context);
        Logger.loadLogTag(context);

        if (instance == null) {
            instance = new SdkManager(context);
        }

        // Runs on every call, so later setters use the Context from the newest getInstance() call.
        instance.setContext(context);
        return instance;
    }

    public static NotificationHandler getNotificationHandler() {
        return notificationHandler;
    }

    /**
     * SDK 옵션에 대한 기본값 설정.
     */
    private void initDefaultPreferences(Context context) {
        // Each key gets its default only when its stored value is empty, so values saved by
        // earlier runs or setters survive a new instance. For example, a stored "N" for vibe_flag
        // is kept, while a missing one becomes "Y".
        String value;

        value = DataKeyUtil.readDbKey(context, "ring_flag");
        if (StringUtils.isEmpty(value))
            DataKeyUtil.writeDbKey(context, "ring_flag", "Y");

        value = DataKeyUtil.readDbKey(context, "vibe_flag");
        if (StringUtils.isEmpty(value))
            DataKeyUtil.writeDbKey(context, "vibe_flag", "Y");

        value = DataKeyUtil.readDbKey(context, "alert_flag");
        if (StringUtils.isEmpty(value))
            DataKeyUtil.writeDbKey(context, "alert_flag", "Y");

        value = DataKeyUtil.readDbKey(context, "max_user_msg_id");
        if (StringUtils.isEmpty(value))
            DataKeyUtil.writeDbKey(context, "max_user_msg_id", "-1");

        value = DataKeyUtil.readDbKey(context, "immediately_sender");
        if (StringUtils.isEmpty(value))
            DataKeyUtil.writeDbKey(context, "immediately_sender", "N");

        value = DataKeyUtil.readDbKey(context, "sender_time");
        if (StringUtils.isEmpty(value))
            DataKeyUtil.writeDbKey(context, "sender_time", "60");

        value = DataKeyUtil.readDbKey(context, "sender_count");
        if (StringUtils.isEmpty(value))
            DataKeyUtil.writeDbKey(context, "sender_count", "50");
    }

    /**
     * 인스턴스 삭제.
     *
     * @return 성공 여부
     */
    public static boolean clearInstance() {
        // If no instance exists, instance.context throws a NullPointerException, which the catch
        // turns into a false result.
        try {
            AppInfoUtil.setDeviceCertStatus(instance.context, "devicecert_pending");
            DataKeyUtil.writeDbKey(instance.context, "session_start_falg", "N");
            DataKeyUtil.writeDbKey(instance.context, "session_end_falg", "N");

            // Only the singleton is cleared; the next getInstance() builds a new one and re-runs
            // the default seeding.
            instance = null;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Context 설정.
     */
    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * @param push true(ON),false(OFF)
     */
    public void setPushEnabled(Boolean push) {
        // Passes the flag unchanged to AppInfoUtil; its storage format is decided there.
        AppInfoUtil.setPopupActivityFlag(context, push);
    }

    public void initNotificationHandler(Boolean show_detail, String default_text) {
        // Uses the package name of the Context held from the last getInstance() call.
        notificationHandler = NotificationHandler.create(context, context.getPackageName(), show_detail, default_text);
    }

    /**
     * 알림음 여부 설정.
     *
     * @param flag true(ON),false(OFF)
     */
    public void setRingEnabled(boolean flag) {
        // Stored as "Y" or "N", the same form that initDefaultPreferences() seeds.
        DataKeyUtil.writeDbKey(context, "ring_flag", flag ? "Y" : "N");
    }

    /**
     * @param flag true(ON),false(OFF)
     */
    public void setMarketingEnabled(Boolean flag) {
        AppInfoUtil.setNotiOrPopupSetting(context, flag);
    }

    /**
     * 단말의 진동여부 설정.
     *
     * @param flag true(ON),false(OFF)
     */
    public void setVibeEnabled(boolean flag) {
        DataKeyUtil.writeDbKey(context, "vibe_flag", flag ? "Y" : "N");
    }

    /**
     * 알림 표시 여부 설정.
     *
     * @param flag true(ON),false(OFF)
     */
    public void setAlertEnabled(boolean flag) {
        DataKeyUtil.writeDbKey(context, "alert_flag", flag ? "Y" : "N");
    }
}
