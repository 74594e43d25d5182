/*
 * Turns an incoming push broadcast, from either the MQTT client or FCM, into a stored record, an
 * in-app broadcast, a status-bar notification and, optionally, a popup. onReceive copies the
 * fields of a JSON MQTT payload into the intent extras. handleAutoCancel then drops the message
 * inside configured quiet hours and, for image pushes, loads the image asynchronously before
 * calling handleMessage. handleMessage validates the message and skips a message id it has already
 * stored. showNotification then picks the image or text builder from the imageLoaded field that
 * the image callback set. Settings come from asset properties and database keys, and on Oreo and
 * later the notification channel is rebuilt whenever those settings no longer match it.
 */
package com.valtarel.sdk.push;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.valtarel.sdk.SdkManager;
import com.valtarel.sdk.cache.BitmapCache;
import com.valtarel.sdk.util2.AppInfoUtil;
import com.valtarel.sdk.util2.AssetProperties;
import com.valtarel.sdk.util2.DataKeyUtil;
import com.valtarel.sdk.util2.DateUtils;
import com.valtarel.sdk.util2.DeviceUtil;
import com.valtarel.sdk.util2.Logger;
import com.valtarel.sdk.util2.StringUtils;
import com.valtarel.sdk.database.PmsDatabase;
import com.valtarel.sdk.model.MessageRecord;
import com.valtarel.sdk.model.PushMessage;
import com.valtarel.sdk.network.RequestQueueManager;
import com.valtarel.sdk.push.mqtt.RestartReceiver;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 브로드캐스트로 수신된 fcm/private mqtt push message를 처리한다.
 *
 * 1. 광고/마케팅 수신 여부 판단
 * 2. push receiver 로 broadcast 전달(앱에서 후처리 필요 시)
 * 3. notiPopup Activity 처리
 * 4. db에 메시지 저장
 * 5. notification drawer 표시
 */

public class PushReceiver extends BroadcastReceiver {

    // notificationId 를 0과 1은 예약된 값으로 사용하지 않는다.
    private static int notificationIdCounter = 2;

    /**
     * Obtained in handleMessage only when the screen_wakeup_flag asset is "Y", and kept as a field
     * only so the wake lock can be created from it.
     */
    private PowerManager powerManager; // screen on
    /**
     * Created in handleMessage and kept as a field so releaseWakeLockTask can release the same
     * lock 30 seconds later.
     */
    private PowerManager.WakeLock wakeLock; // screen on

    /**
     * Bitmap delivered by the image listener in handleAutoCancel and drawn as the big picture in
     * showImageNotification; it stays null when no image arrived.
     */
    private Bitmap pushImage;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * this receiver; it is used only to schedule releaseWakeLockTask.
     */
    private final Handler handler = new Handler();
    /**
     * Set to true only after a non-null bitmap arrives and to false on a load error.
     * showNotification reads it, so it must be set before handleMessage runs for the current
     * message.
     */
    private boolean imageLoaded = false; // 이미지 유무에 따라 TEXT or IMAGE 여부 결정하기 위한 변수




    /**
     * Builds the tap action as a broadcast, not an activity start. When the noti_receiver_class
     * asset names a loadable class, the intent is explicit. Otherwise an action intent is used,
     * taken from noti_receiver or the fixed default and limited to this app's package.
     * FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent. Single notifications
     * therefore share request code 0, and earlier ones open with the newest bundle. Grouped
     * notifications on Nougat and later use their own notificationId, so each keeps its own
     * extras.
     */
    private PendingIntent makePendingIntent(Context context, Bundle bundle, int notificationId) {
        Intent innerIntent = null;

        // receiver 클래스가 지정된 경우
        String receiverClass = AssetProperties.getAssetValue(context, "noti_receiver_class");
        if (receiverClass != null) {
            try {
                // A ClassNotFoundException here is only logged, which leaves innerIntent null so
                // the action-based fallback below takes over.
                Class<?> receiver = Class.forName(receiverClass);
                innerIntent = new Intent(context, receiver).putExtras(bundle);
            } catch (ClassNotFoundException e) {
                Logger.logError(e.getMessage());
            }
        }
        // 클래스로 intent를 만들지 못한 경우 action으로 지정
        if (innerIntent == null) {
            Logger.logDebug("makePendingIntent innerIntent is null");
            receiverClass = AssetProperties.getAssetValue(context, "noti_receiver");
            if (receiverClass == null) {
                receiverClass = "com.pms.sdk.notification";
            }
            Logger.logDebug("makePendingIntent receiverClass : " + receiverClass);
            innerIntent = new Intent(receiverClass).putExtras(bundle);
            // Restricting the implicit intent to this package keeps the broadcast from reaching
            // receivers in other apps.
            innerIntent.setPackage(context.getPackageName());
        }

        PendingIntent pendingIntent = null;

        // Below Nougat the request code is always 0, whatever the group flag says.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //그룹핑 노티인 경우에만 고유 아이디 부여
            if ("Y".equals(AssetProperties.getAssetValue(context, "noti_group_flag"))) {
                pendingIntent = PendingIntent.getBroadcast(context, notificationId, innerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }//단일 노티인 경우 동일 아이디 부여
            else {
                pendingIntent = PendingIntent.getBroadcast(context, 0, innerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, innerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return pendingIntent;
    }

    /**
     * oreo channel : 채널이 없으면 생성하고, 설정이 다르면 새 채널로 교체한다.
     *
     * @return 사용할 채널 id
     */
    @TargetApi(Build.VERSION_CODES.O)
    private String createOrUpdateChannel(Context context, NotificationManager notificationManager, String currentChannel) {

        // Starts from the stored channel id. Returns the same id when the channel already matches
        // the settings, otherwise the id of a newly created channel.
        String channelString = currentChannel;
        // Returns null when no channel with this id exists yet, which selects the creation branch
        // below.
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(currentChannel);

        //============================================================

        boolean isShowBadge = "Y".equals(AssetProperties.getAssetValue(context, "noti_o_badge"));

        // 1. notification setting
        boolean isPlaySound = "Y".equals(DataKeyUtil.readDbKey(context, "ring_flag"));
        // Sound and vibration come from database keys while badge and grouping come from asset
        // properties; both sources are compared together against the channel.
        boolean isEnableVibe = "Y".equals(DataKeyUtil.readDbKey(context, "vibe_flag"));
        boolean isGroup = "Y".equals(AssetProperties.getAssetValue(context, "noti_group_flag"));

        // 2. current state : in case of device is mute mode
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Read but not used in any decision here; only the notification stream volume decides
        // mute.
        int returnedRingerMode = audio.getRingerMode();  // 1: vibrate mode, 2: ring mode
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final int alarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        final int ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        // Mute means only that the notification stream volume is 0. A device in vibrate mode with
        // a non-zero notification volume still gets a channel with sound when ring_flag is "Y".
        boolean mute = (alarmVolume == 0);

        // 3. noti print
        Logger.logDebug("AppSetting isShowBadge " + AssetProperties.getAssetValue(context, "noti_o_badge") +
                " isPlaySound " + DataKeyUtil.readDbKey(context, "ring_flag") +
                " isEnableVibe " + DataKeyUtil.readDbKey(context, "vibe_flag") +
                " isGroup " + AssetProperties.getAssetValue(context, "noti_group_flag") +
                " isAlarmVolume " + alarmVolume
        );

        //============================================================

        if (notificationChannel == null) { // 채널이 없는 경우
            // First-time path: the channel is created under the id passed in, and that id is not
            // written back to the database here. A default "0" therefore stays unstored until a
            // later mismatch saves a new id.
            Logger.logDebug("notification initialized");
            notificationChannel = new NotificationChannel(channelString, AppInfoUtil.getAppName(context), NotificationManager.IMPORTANCE_HIGH);// MID,NONE으로 설정할 경우 Heads-up notification이 발생하지 않음!!!

            notificationChannel.setShowBadge(isShowBadge);//배지
            notificationChannel.enableVibration(isEnableVibe);//진동 여부
            notificationChannel.setLightColor(1);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);//채널 중요도
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            if (isEnableVibe) {
                // Passed to setVibrationPattern, which reads the array as alternating off and on
                // durations starting with a delay: 1000 ms wait, then 1000 ms vibration.
                long[] vibration = new long[]{1000, 1000};
                notificationChannel.setVibrationPattern(vibration);
            }

            if (isPlaySound && !mute) {
                Uri soundUri;
                try {
                    // A result of 0 or less is turned into an exception on purpose. Both a missing
                    // resource id and any lookup failure then end in the same catch, which falls
                    // back to the default notification sound.
                    int notiSound = AppInfoUtil.getNotiSoundResId(context);
                    if (notiSound > 0) {
                        soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + notiSound);
                        Logger.logDebug("notiSound " + notiSound + " uri " + soundUri.toString());
                    } else {
                        throw new Exception("default ringtone is set");
                    }
                } catch (Exception e) {
                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Logger.logError(e.getMessage());
                }
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build();

                // The sound must be set before createNotificationChannel, because an app cannot
                // change a channel's sound after creation. That is why a mismatch later leads to a
                // new channel id rather than an update.
                notificationChannel.setSound(soundUri, audioAttributes);
                Logger.logDebug("setChannelSound ring with initialize notichannel");

            } else {
                // A null sound makes the channel silent; the existing-channel branch later reads
                // this null as sound off.
                notificationChannel.setSound(null, null);
                Logger.logDebug("setChannelSound muted with initialize notichannel");
            }

            notificationManager.createNotificationChannel(notificationChannel);
            // 그룹이 설정된 경우 채널에 추가
            if (isGroup) {
                // The group uses the same id as the channel. The channel is submitted a second
                // time so it is attached to the new group.
                NotificationChannelGroup group = new NotificationChannelGroup(channelString, "com.valtarel.sdk.notification_type");
                notificationManager.createNotificationChannelGroup(group);
                notificationChannel.setGroup(channelString);
                notificationManager.createNotificationChannel(notificationChannel);
            }

        } else { // 채널은 이미 있는 경우

            // The stored channel exists, so its current settings are read back and compared with
            // the desired ones.
            Logger.logDebug("notification is exist");

            // 1. channel
            boolean isBadgeOn = notificationChannel.canShowBadge();
            boolean isSoundOn = false;

            // Only the presence of a sound counts. The URI comparison below is logged but does not
            // influence the match, so changing only the custom sound resource does not recreate
            // the channel.
            if (notificationChannel.getSound() != null) {

                Uri setSoundUri;

                int notiSound = AppInfoUtil.getNotiSoundResId(context);
                if (notiSound > 0) {
                    setSoundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + notiSound);
                } else {
                    setSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                Logger.logDebug("channel : " + notificationChannel.getSound().toString() + " set : " + setSoundUri.toString());

                // 채널에 소리가 설정되어 있으면 사운드 사용 중으로 본다.
                isSoundOn = true;
            }

            boolean isVibeOn = notificationChannel.shouldVibrate();
            // Any channel group of this app counts as grouping on, not only the one named after
            // this channel.
            boolean isGroupOn = notificationManager.getNotificationChannelGroups().size() > 0 ? true : false;
            Logger.logDebug("ChannelSetting isShowBadge " + (isBadgeOn ? "Y" : "N") +
                    " isPlaySound " + (isSoundOn ? "Y" : "N") +
                    " isEnableVibe " + (isVibeOn ? "Y" : "N") +
                    " isGroupOnChannel " + (isGroupOn ? "Y" : "N")
            );

            // 2. 설정 값과 동일한 경우 그대로 사용
            if ((isShowBadge == isBadgeOn) &&
                    ((isPlaySound == true && mute != true) == isSoundOn) &&
                    (isEnableVibe == isVibeOn) && (isGroup == isGroupOn)) {
                // Example: badge "Y", ring "Y", vibe "N", group unset and notification volume 5.
                // An existing channel with badge on, a sound, no vibration and no groups matches
                // on all four terms, so the id is reused unchanged.
                return channelString;
            }
            // 다를 경우 기존 채널을 삭제하고 신규 제작
            else {
                Logger.logDebug("notification setting is not matched");

                int channelNumber = 0;
                // Deleting the old channel and creating one under a new id is how sound and
                // vibration change, since an existing channel keeps them.
                notificationManager.deleteNotificationChannel(channelString);//채널 제거
                if (isGroupOn) {
                    // The group removed is the one whose id equals the old channel id.
                    notificationManager.deleteNotificationChannelGroup(channelString);//그룹 제거
                }
                try {
                    // A non-numeric stored id fails to parse, channelNumber stays 0 and the new id
                    // becomes "1".
                    channelNumber = Integer.parseInt(channelString);
                } catch (Exception e) {
                    Logger.logDebug("currentChannel parsing " + e.getMessage());
                }
                // Example: a stored "0" becomes "1" after ring_flag is switched off, and "1" later
                // becomes "2". The numeric increment keeps the new id different from the deleted
                // one.
                channelString = channelNumber + 1 + "";
                Logger.logDebug("newchannelString : " + channelString);
                //================================================================================================

                notificationChannel = new NotificationChannel(channelString, AppInfoUtil.getAppName(context), NotificationManager.IMPORTANCE_HIGH);// MID,NONE으로 설정할 경우 Heads-up notification이 발생하지 않음!!!

                notificationChannel.setShowBadge(isShowBadge);//배지
                notificationChannel.enableVibration(isEnableVibe);//진동 여부
                notificationChannel.setLightColor(1);
                notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);//채널 중요도
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                if (isEnableVibe) {
                    long[] vibration = new long[]{1000, 1000};
                    notificationChannel.setVibrationPattern(vibration);
                }

                if (isPlaySound && !mute) {
                    Uri soundUri;
                    try {
                        int notiSound = AppInfoUtil.getNotiSoundResId(context);
                        if (notiSound > 0) {
                            soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + notiSound);
                            Logger.logDebug("notiSound " + notiSound + " uri " + soundUri.toString());
                        } else {
                            throw new Exception("default ringtone is set");
                        }
                    } catch (Exception e) {
                        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Logger.logError(e.getMessage());
                    }
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .build();

                    notificationChannel.setSound(soundUri, audioAttributes);
                    Logger.logDebug("setChannelSound ring with initialize notichannel");

                } else {
                    notificationChannel.setSound(null, null);
                    Logger.logDebug("setChannelSound muted with initialize notichannel");
                }

                // The rebuild repeats the creation steps of the first-time branch, using the new
                // id.
                notificationManager.createNotificationChannel(notificationChannel);
                // 그룹이 설정된 경우 채널에 추가
                if (isGroup) {
                    NotificationChannelGroup group = new NotificationChannelGroup(channelString, "com.valtarel.sdk.notification_type");
                    notificationManager.createNotificationChannelGroup(group);
                    notificationChannel.setGroup(channelString);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                //============================================================
                DataKeyUtil.writeDbKey(context, "noti_channel_id", channelString);

                //============================================================

            }
        }

        // Reached on the first-time creation path and after a rebuild.
        return channelString;
    }


    /**
     * Gatekeeper before handleMessage. Quiet hours apply only when both etq_start and etq_end are
     * non-empty; inside them the message is dropped without being stored or shown. For an image
     * push the method returns right after starting the load, and handleMessage runs later from the
     * listener. If setting up the load throws, it falls through to the direct call with
     * imageLoaded unchanged.
     */
    private synchronized void handleAutoCancel(Context context, Intent intent) {
        // 설정된 시간대에 따라 푸시 처리 여부를 결정한다.
        String start = DataKeyUtil.readDbKey(context, "etq_start");
        String end = DataKeyUtil.readDbKey(context, "etq_end");

        Boolean outsideQuietHours = true;
        if (!StringUtils.isEmpty(start) && !StringUtils.isEmpty(end)) {
            // See isOutsideQuietHours for how a window that wraps past midnight is handled.
            outsideQuietHours = this.isOutsideQuietHours(start, end);
        }

        Logger.logInfo("Auto Push Cancel : " + outsideQuietHours);

        if (outsideQuietHours) {
            if (isImagePush(intent.getExtras())) {
                try {
                    RequestQueue queue = RequestQueueManager.getInstance().getQueue();
                    Cache cache = queue.getCache();
                    // Clears the request queue's cache so the image is requested again instead of
                    // being served from that cache.
                    cache.clear();
                    ImageLoader.ImageCache imageCache = new BitmapCache();
                    ImageLoader loader = new ImageLoader(queue, imageCache);
                    // keeps the broadcast alive until the image is in, so the process is not killed first
                    final PendingResult pendingResult = goAsync();
                    loader.get(intent.getStringExtra("notiImg"), new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            // Volley can call onResponse immediately with a null bitmap when the
                            // image is not cached, then again once it loads. Returning on a null
                            // bitmap waits for that second call.
                            if (response == null) {
                                Logger.logError("response is null");
                                return;
                            }
                            if (response.getBitmap() == null) {
                                Logger.logError("bitmap is null");
                                return;
                            }
                            // Both fields are set before handleMessage so that showNotification
                            // picks the image layout.
                            imageLoaded = true;
                            pushImage = response.getBitmap();

                            Logger.logInfo("imageWidth:" + pushImage.getWidth());

                            handleMessage(context, intent);
                            if (pendingResult != null) pendingResult.finish();
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.logError("onErrorResponse:" + error.getMessage());
                            // A failed load still delivers the message, as a text notification.
                            imageLoaded = false;
                            handleMessage(context, intent);
                            if (pendingResult != null) pendingResult.finish();
                        }
                    });
                    // Returning here keeps the direct call below from handling the same message a
                    // second time.
                    return;
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
            }
            // Reached for non-image pushes and when the image loader setup threw.
            handleMessage(context, intent);
        }
    }


    /**
     * Chooses the layout from the imageLoaded field, not from the bundle, so that field must
     * reflect the current message.
     */
    private synchronized void showNotification(Context context, Bundle bundle) {
        Logger.logInfo("showNotification");
        Logger.logInfo("Push Image State ->" + imageLoaded);
        if (imageLoaded) {
            showImageNotification(context, bundle);
        } else {
            showTextNotification(context, bundle);
        }
    }


    /**
     * Decides whether a popup may start. It returns false whenever the keyguard is locked.
     * Otherwise it compares the top process or task name with this app's package. When
     * push_popup_showing_flag is "Y" it also accepts launcher- or locker-like names and a fixed
     * list of other home or search packages.
     */
    @SuppressLint("DefaultLocale")
    private boolean isAppInForeground(Context context) {

        boolean bIsLocked = false;

        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        // Pie and later use isKeyguardLocked; older releases use inKeyguardRestrictedInputMode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            bIsLocked = keyguardManager.isKeyguardLocked();
        } else {
            bIsLocked = keyguardManager.inKeyguardRestrictedInputMode();
        }

        if (bIsLocked) {
            Logger.logDebug("screen is locked");
        } else {
            Logger.logDebug("screen is unlocked");
        }
        if (!bIsLocked) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            String topStr;
            // 맨 위에 실행중인 프로세스(액티비티) 정보를 가져옴.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                Field processStateField = null;
                try {
                    // processState is read by reflection. When the field is missing, state stays
                    // null for every process and topStr becomes an empty string, which matches
                    // nothing below.
                    processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
                } catch (NoSuchFieldException e) {
                    Logger.logError(e.getMessage());
                }
                List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
                ActivityManager.RunningAppProcessInfo currentProcess = null;
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    // Only processes at foreground importance are checked, and the first whose
                    // processState equals 2 is taken as the top one.
                    if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        Integer state = null;
                        try {
                            if (processStateField != null) state = processStateField.getInt(process);
                        } catch (IllegalAccessException e) {
                            Logger.logError(e.getMessage());
                        } catch (IllegalArgumentException e) {
                            Logger.logError(e.getMessage());
                        }
                        if (state != null && state == 2) {
                            currentProcess = process;
                            break;
                        }
                    }
                }
                topStr = currentProcess == null ? "" : currentProcess.processName;
            } else {
                // Before Lollipop the first entry of getRunningTasks is treated as the top task,
                // and its top activity's package is used.
                List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(10);
                topStr = runningTasks.get(0).topActivity.getPackageName();
            }
            Logger.logError("TOP Activity : " + topStr);
            // 팝업 체크 기능 (런쳐/잠금화면에서 수신 가능 체크)
            if ("Y".equals(AssetProperties.getAssetValue(context, "push_popup_showing_flag"))) {
                // case : 홈 런쳐 | 구글 런쳐 | 잠금화면 | 캐시슬라이드 런쳐 등 ..
                if (topStr.toLowerCase().indexOf("launcher") != -1 || topStr.toLowerCase().indexOf("locker") != -1 ||
                        topStr.equals("com.google.android.googlequicksearchbox") ||
                        topStr.equals("com.cashslide") ||
                        topStr.equals("com.kakao.home") ||
                        topStr.equals(context.getPackageName())
                        ) {
                    // The two substring checks ignore case; the listed package names and this
                    // app's own package must match exactly.
                    return true;
                }
            } else {
                // TOP Activity 가 현재 앱과 같을 경우
                if (topStr.equals(context.getPackageName())) {
                    // Without the showing flag, only this app's own package counts as foreground.
                    return true;
                }
            }
        }
        // Also the result whenever the screen is locked.
        return false;
    }

    /**
     * True only on API 16 or later when notiImg is non-empty and contains "http" anywhere. Each
     * failing case is thrown and caught so its reason is logged before returning false; a null
     * bundle also ends in the catch.
     */
    private boolean isImagePush(Bundle bundle) {
        try {
            if (!DeviceUtil.isSdkAtLeast16()) {
                throw new Exception("wrong os version");
            }
            String notiImg = bundle.getString("notiImg");
            Logger.logInfo("notiImg:" + notiImg);
            if (notiImg == null || "".equals(notiImg) || notiImg.indexOf("http") == -1) {
                throw new Exception("no image type");
            }
            return true;
        } catch (Exception e) {
            Logger.logError("isImagePush:" + e.getMessage());
            return false;
        }

    }

    /**
     * 지정된 시간대에서 발송(false), 지정된 시간대 이외에서 발송(true)
     */

    private boolean isOutsideQuietHours(String start, String end) {
        // Start, end and the current time are compared as plain integers, so all three must use
        // the same numeric format.
        int sTime = Integer.valueOf(start);
        int eTime = Integer.valueOf(end);
        int curTime = Integer.valueOf(DateUtils.currentHourMinute());
        Logger.logError(sTime + ", " + eTime + ", " + curTime);
        // Example for a same-day window: start 900, end 1800 and current 1200 give 900 > 1200
        // false and 1800 < 1200 false, so the push is held. A current time of 2000 gives true.
        if (sTime < eTime) { // 이전 시간 비교
            return (sTime > curTime || eTime < curTime); // 지정된 시간 이외
        } else { // 다음날
            // Example for a window across midnight: start 2200, end 700 and current 1200 give 700
            // <= 1200 and 2200 >= 1200, so true. Current 2300 fails 2200 >= 2300, so false. Equal
            // start and end always return true, meaning no quiet period.
            return sTime == eTime || (eTime <= curTime && sTime >= curTime); //지정된 시간 이외 (시작과 끝이 같으면 지정된 시간 없음)
        }

    }

    /**
     * Core delivery once the quiet-hour and image checks pass. It rejects messages missing any of
     * msgId, notiTitle, notiMsg or msgType and ignores a msgId already in the database. It records
     * new ids and broadcasts the message within the app. Only when noti_flag or mkt_flag is "Y"
     * does it wake the screen, post the notification and possibly show a popup. The record is
     * inserted before any display step, so a repeated message id is not displayed again.
     */
    private synchronized void handleMessage(Context context, Intent intent) {
        Bundle msgBundle = intent.getExtras();
        SdkManager sdkManager = SdkManager.getInstance(context);
        PushMessage pushMsg = new PushMessage(msgBundle);
        Logger.logInfo("onMessage pushMsg : " + pushMsg);
        // check msgId, pushTitle, pushMssage
        if (StringUtils.isEmpty(pushMsg.msgId) ||
                StringUtils.isEmpty(pushMsg.notiTitle) ||
                StringUtils.isEmpty(pushMsg.notiMsg) ||
                StringUtils.isEmpty(pushMsg.msgType)
                ) {
            // When AppInfoUtil's config value is "Y", an invalid message also triggers an explicit
            // MQTT.FORCE_START broadcast to RestartReceiver.
            Logger.logInfo("msgId or notiTitle or notiMsg or msgType is null");
            Logger.logInfo("MQTT_FLAG -> " + AppInfoUtil.getConfigValueOrEmpty(context));
            if ("Y".equals(AppInfoUtil.getConfigValueOrEmpty(context))) {
                Intent mqttIntent = new Intent(context, RestartReceiver.class);
                mqttIntent.setAction("MQTT.FORCE_START");
                context.sendBroadcast(mqttIntent);
            }
            return; // 유효성 검사
        }
        // 메시지 저장
        PmsDatabase db = PmsDatabase.getInstance(context);
        MessageRecord msgRecord = null;
        // Looks up by msgId; the equals check below also requires the returned record to carry the
        // same id.
        msgRecord = db.getMessageByMsgId(pushMsg.msgId);
        // 메세지 중복인경우에는 아무 처리도 하지 않는다.
        if (msgRecord != null && msgRecord.msgId.equals(pushMsg.msgId)) {
            // already exist msg
            Logger.logInfo("already exist msg");
            return;
        }
        Logger.logInfo("msg inserted");
        // Only the id and fixed defaults are set here: unread, not deleted, group code "999999"
        // and expire date "0".
        msgRecord = new MessageRecord();
        msgRecord.readYn = "N";
        msgRecord.delYn = "N";
        msgRecord.msgGroupCode = "999999";
        msgRecord.expireDate = "0";
        msgRecord.msgId = pushMsg.msgId;
        db.insertMessageRecord(msgRecord);

        // BROADCAST FOR RECEIVED MESSAGE
        Intent pushIntent = null;
        // Uses the same explicit-class-then-action fallback as makePendingIntent, with the action
        // com.valtarel.sdk.push on both paths.
        String pushReceiverClass = AssetProperties.getAssetValue(context, "push_receiver_class");
        if (pushReceiverClass != null) {
            try {
                Class<?> receiver = Class.forName(pushReceiverClass);
                pushIntent = new Intent(context, receiver).putExtras(msgBundle);
                pushIntent.setAction("com.valtarel.sdk.push");
            } catch (ClassNotFoundException e) {
                Logger.logError(e.getMessage());
            }
        }
        if (pushIntent == null) {
            pushIntent = new Intent("com.valtarel.sdk.push").putExtras(msgBundle);
        }
        if (pushIntent != null) {
            // SDK package name 으로 등록된 broadcast receiver 만 수신 (SDK 기본 Listener)
            pushIntent.addCategory(context.getPackageName());
            pushIntent.setPackage(context.getPackageName());
            context.sendBroadcast(pushIntent);
        }
        Logger.logInfo("NOTI FLAG : " + DataKeyUtil.readDbKey(context, "noti_flag"));
        // Either consent flag enables display. Without both, the message is still stored and
        // broadcast but nothing is shown.
        if ("Y".equals(DataKeyUtil.readDbKey(context, "noti_flag")) ||
                "Y".equals(DataKeyUtil.readDbKey(context, "mkt_flag"))
                ) {

            // 스크린 Wakeup
            if ("Y".equals(AssetProperties.getAssetValue(context, "screen_wakeup_flag"))) {

                powerManager = (PowerManager) context.getSystemService(context.POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Tag");

                // 화면이 꺼져 있으면 깨우고 30초 후 해제
                if (!powerManager.isScreenOn()) {
                    // Acquired only when the screen is off; the Handler releases it 30 seconds
                    // later through releaseWakeLockTask.
                    wakeLock.acquire();
                    handler.postDelayed(releaseWakeLockTask, 30 * 1000L);
                }

            }

            Logger.logInfo("version code :" + Build.VERSION.SDK_INT);


            // PUSH를 수신 한  경우 : Notification Drawer 표시 및 사운드, 바이브 발생.
            showNotification(context, msgBundle);


            Logger.logInfo("ALERT FLAG : " + DataKeyUtil.readDbKey(context, "alert_flag"));

            Logger.logInfo("NOT POPUP FLAG : " + pushMsg.popupFlag);

            // 팝업 플래그와 수신 동의가 모두 있는 경우에만 popup 처리
            if ("Y".equals(pushMsg.popupFlag) && "Y".equals(DataKeyUtil.readDbKey(context, "alert_flag"))) {
                // The popup needs both the message's own popupFlag and the user's alert_flag.
                showPopup(context, msgBundle);
            }
        }
    }

    /**
     * Builds a text notification with NotificationCompat and applies channel, badge, sound, icons,
     * vibration and optional big-text style. How it posts depends on the API level and
     * noti_group_flag. Oreo and later post under a fresh id, cancelling everything first when the
     * flag is "N". Nougat with grouping posts into the group. All other cases reuse one fixed id,
     * so each new notification replaces the previous one.
     */
    @SuppressLint("InlinedApi")
    private synchronized void showTextNotification(Context context, Bundle bundle) {
        Logger.logInfo("showNotificationTextStyle");
        PushMessage pushMessage = new PushMessage(bundle);

        // create unique notification ID
        int notificationId = nextNotificationId();

        int smallIconId = 0;
        int largeIconId = 0;
        String backColor = null;
        // here the builder object is used to construct
        // notification object
        NotificationCompat.Builder notificationBuilder = null;
        // here the notificationManger object is used for
        // notifying the build object of notification builder
        NotificationManager notificationManager = null;

        //Notification Drawer 객체를 생성한다.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // oreo channel
        String channelString = DataKeyUtil.readDbKey(context, "noti_channel_id");

        // An empty stored channel id starts at "0"; createOrUpdateChannel may replace it.
        if (StringUtils.isEmpty(channelString)) {
            channelString = "0";
        }


        // Greater than N_MR1 means Oreo and later, where a channel id is required; the number is
        // set to 0 there instead of the unread count used below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            channelString = createOrUpdateChannel(context, notificationManager, channelString);
            notificationBuilder = new NotificationCompat.Builder(context, channelString); // oreo 이상은 channel 주입
            notificationBuilder.setNumber(0);

        } else
        {
            notificationBuilder = new NotificationCompat.Builder(context);
            // Before Oreo the badge number is the unread message count from the database.
            notificationBuilder.setNumber(PmsDatabase.getInstance(context).countUnread()); // 뱃지 숫자
        }

        // notificationId is passed so grouped notifications on Nougat and later get distinct
        // request codes; see makePendingIntent.
        notificationBuilder.setContentIntent(this.makePendingIntent(context, bundle, notificationId));
        notificationBuilder.setAutoCancel(true); // 클릭시 상태바에서 자동 삭제

        // push message 문자열
        notificationBuilder.setContentText(pushMessage.notiMsg);//내용

        // push title 문자열
        notificationBuilder.setContentTitle(pushMessage.notiTitle);//제목

        notificationBuilder.setTicker(pushMessage.notiMsg);

        notificationBuilder.setLights(1, 1000, 2000);

        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        // 벨 모드, 디바이스 무음 여부
        final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Ringer mode gates the sound below: only RINGER_MODE_NORMAL lets it be set.
        int returnedRingerMode = audio.getRingerMode();  // 1: vibrate mode, 2: ring mode
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final int alarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        final int ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

        // 수신시 알람 설정에 따른 알람 재생
        if (returnedRingerMode == AudioManager.RINGER_MODE_NORMAL && ("Y".equals(DataKeyUtil.readDbKey(context, "ring_flag")) || StringUtils.isEmpty(DataKeyUtil.readDbKey(context, "ring_flag")))) {

            // Sound is set only when the ringer mode is normal, ring_flag is "Y" or empty, and the
            // notification volume is above 0. An empty ring_flag counts as on.
            if (alarmVolume != 0) {
                try {
                    // 알림 볼륨으로 벨 볼륨을 맞춘 뒤 3초 후 원래대로 되돌린다.
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, (alarmVolume != 0) ? alarmVolume : 1, 0);
                    // Example: ring volume 2 and notification volume 6 raise the ring stream to 6
                    // for 3 seconds, then the task restores 2 and cancels its own Timer so the
                    // Timer thread ends.
                    final Timer volumeTimer = new Timer();
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            audioManager.setStreamVolume(AudioManager.STREAM_RING, ringVolume, 0);
                            volumeTimer.cancel();
                        }
                    };
                    volumeTimer.schedule(timerTask, 3 * 1000);
                    int resId = AppInfoUtil.getNotiSoundResId(context);
                    Logger.logDebug("notiSound : " + resId);
                    Uri soundUri;
                    // 리소스를 우선적으로 참조한다.
                    if (resId > 0) {
                        soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
                    } else {
                        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    }
                    notificationBuilder.setSound(soundUri);
                } catch (Exception e) {
                    Logger.logError(e.getMessage());
                }
            }
        }

        // ICON
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {//5.0이상부터 small icon & large icon을 모두 쓴다
            // Lollipop and later use a separate small icon plus a large icon and an accent color.
            // Earlier releases use the large icon resource as the small icon and set no large
            // icon.
            smallIconId = AppInfoUtil.getIconResId(context);
            largeIconId = AppInfoUtil.getLargeIconResId(context);
            backColor = AppInfoUtil.getNotiBack(context);
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // getNotiBack must return a valid color string such as "#RRGGBB".
            notificationBuilder.setColor(Color.parseColor(backColor));
        } else {
            smallIconId = AppInfoUtil.getLargeIconResId(context);
        }

        Logger.logInfo("small icon :" + smallIconId);
        // A resource id of 0 or less skips setSmallIcon.
        if (smallIconId > 0) {
            notificationBuilder.setSmallIcon(smallIconId); //7.0이상 스몰 아이콘 -> 알파 적용 권장
        }

        Logger.logInfo("large icon :" + largeIconId);
        if (largeIconId > 0) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconId));
        }

        // vibration
        if ("Y".equals(DataKeyUtil.readDbKey(context, "vibe_flag")) || StringUtils.isEmpty(DataKeyUtil.readDbKey(context, "vibe_flag"))) {
            // An empty vibe_flag counts as on, the same as ring_flag.
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        Notification notification = null;

        Logger.logInfo("BIG_TEXT MODE : " + AssetProperties.getAssetValue(context, "big_text_mode"));
        if ("Y".equals(AssetProperties.getAssetValue(context, "big_text_mode"))) {

            // Big-text style shows the full title and message when the notification is expanded;
            // it is applied only when the big_text_mode asset is "Y".
            NotificationCompat.BigTextStyle bigTextNotiStyle = new NotificationCompat.BigTextStyle(notificationBuilder);
            bigTextNotiStyle.setBigContentTitle(pushMessage.notiTitle);
            bigTextNotiStyle.bigText(pushMessage.notiMsg);

            notificationBuilder.setStyle(bigTextNotiStyle);// big style

        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if ("N".equals(AssetProperties.getAssetValue(context, "noti_group_flag"))) {
                // With grouping explicitly "N", all of this app's notifications are cleared first
                // so only the newest stays. Any other value, including unset, keeps older ones.
                notificationManager.cancelAll();
            }
            notification = notificationBuilder.build();
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && "Y".equals(AssetProperties.getAssetValue(context, "noti_group_flag"))) {
            //Group Setting
            notificationBuilder.setGroup("com.valtarel.sdk.notification_type");
            // The summary is updated before the new notification is posted, so its count covers
            // only notifications already showing.
            updateGroupSummary(context, notificationManager);
            notification = notificationBuilder.build();
        } else {
            // Fixed id for this path, so each new notification replaces the previous one; the
            // notificationId drawn above is not used for posting.
            notificationManager.notify(2438256, notificationBuilder.build());
            return;
        }
        // create and issue the notification
        notificationManager.notify(notificationId, notification);
    }

    //==========================================================================================

    @SuppressLint("NewApi")
    private synchronized void showImageNotification(Context context, Bundle bundle) {
        // Image counterpart of showTextNotification, built with the framework Notification.Builder
        // and BigPictureStyle. Settings are applied the same way, but the content text may come
        // from getNotiContent. Every API level posts under a fresh notificationId instead of a
        // fixed id.
        Logger.logInfo("showNotificationImageStyle");
        PushMessage pushMessage = new PushMessage(bundle);

        // create unique notification ID
        int notificationId = nextNotificationId();

        // A configured content string replaces the raw message in the collapsed view; the raw
        // message still appears as the ticker and as the expanded summary text.
        String alertMessage = AppInfoUtil.getNotiContent(context);
        if (StringUtils.isEmpty(alertMessage)) {
            alertMessage = pushMessage.notiMsg; // RawData
        }

        int smallIconId = 0;
        int largeIconId = 0;
        String backColor = null;
        // here the builder object is used to construct
        // notification object
        Notification.Builder notificationBuilder = null;
        // here the notificationManger object is used for
        // notifying the build object of notification builder
        NotificationManager notificationManager = null;

        //Notification Drawer 객체를 생성한다.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // oreo channel
        String channelString = DataKeyUtil.readDbKey(context, "noti_channel_id");
        if (StringUtils.isEmpty(channelString)) {
            channelString = "0";
        }


        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {

            channelString = createOrUpdateChannel(context, notificationManager, channelString);
            // The channel is chosen the same way as in the text path.
            notificationBuilder = new Notification.Builder(context, channelString); // oreo 이상은 channel 주입
            notificationBuilder.setNumber(0);
        } else
        {
            notificationBuilder = new Notification.Builder(context);
            notificationBuilder.setNumber(PmsDatabase.getInstance(context).countUnread());
        }

        notificationBuilder.setContentIntent(this.makePendingIntent(context, bundle, notificationId));
        notificationBuilder.setAutoCancel(true); // 클릭시 상태바에서 자동 삭제

        // push message 문자열
        notificationBuilder.setContentText(alertMessage);//내용

        // push title 문자열
        notificationBuilder.setContentTitle(pushMessage.notiTitle);//제목

        notificationBuilder.setTicker(pushMessage.notiMsg);

        notificationBuilder.setLights(0xFF00FF00, 1000, 2000);
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);

        // 벨 모드, 디바이스 무음 여부
        final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int returnedRingerMode = audio.getRingerMode();  // 1: vibrate mode, 2: ring mode
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final int alarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        final int ringVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        // 푸시 수신시 알람 관련 처리
        Logger.logInfo("noti => " + alarmVolume);
        if (returnedRingerMode == AudioManager.RINGER_MODE_NORMAL && ("Y".equals(DataKeyUtil.readDbKey(context, "ring_flag")) || StringUtils.isEmpty(DataKeyUtil.readDbKey(context, "ring_flag")))) {

            if (alarmVolume != 0) {

                // 알림 볼륨으로 벨 볼륨을 맞춘 뒤 3초 후 원래대로 되돌린다.
                audioManager.setStreamVolume(AudioManager.STREAM_RING, (alarmVolume != 0) ? alarmVolume : 1, 0);
                // The same 3-second ring-volume swap as in the text path, restored by the Timer
                // task.
                final Timer volumeTimer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, ringVolume, 0);
                        volumeTimer.cancel();
                    }
                };
                volumeTimer.schedule(timerTask, 3 * 1000);
                int resId = AppInfoUtil.getNotiSoundResId(context);
                Logger.logDebug("notiSound : " + resId);
                Uri soundUri;
                // 리소스를 우선적으로 참조한다.
                if (resId > 0) {
                    soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
                } else {
                    soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }
                notificationBuilder.setSound(soundUri);
            }
        }

        // ICON
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            smallIconId = AppInfoUtil.getIconResId(context);
            largeIconId = AppInfoUtil.getLargeIconResId(context);
            backColor = AppInfoUtil.getNotiBack(context);
            // Has the same color-string requirement as in the text path.
            notificationBuilder.setColor(Color.parseColor(backColor));

        } else {
            smallIconId = AppInfoUtil.getLargeIconResId(context);
        }

        Logger.logInfo("small icon :" + smallIconId);
        if (smallIconId > 0) {
            notificationBuilder.setSmallIcon(smallIconId); //7.0이상 스몰 아이콘 -> 알파 적용 권장
        }

        Logger.logInfo("large icon :" + largeIconId);
        if (largeIconId > 0) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconId));
        }
        // vibration
        if ("Y".equals(DataKeyUtil.readDbKey(context, "vibe_flag")) || StringUtils.isEmpty(DataKeyUtil.readDbKey(context, "vibe_flag"))) {
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        // Only logged; a null pushImage is still passed to bigPicture below.
        if (pushImage == null) {
            Logger.logError("mPushImage is null");
        }

        // The expanded view shows the image with the title and the raw message as summary text,
        // whatever content text was chosen above.
        notificationBuilder.setStyle(new Notification.BigPictureStyle(notificationBuilder)
                .bigPicture(pushImage).setBigContentTitle(pushMessage.notiTitle).setSummaryText(pushMessage.notiMsg));

        Notification notification = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Same "N" rule as the text path: older notifications are cleared only when grouping
            // is explicitly off.
            if ("N".equals(AssetProperties.getAssetValue(context, "noti_group_flag"))) {
                notificationManager.cancelAll();
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && "Y".equals(AssetProperties.getAssetValue(context, "noti_group_flag"))) {
            //Group Setting
            notificationBuilder.setGroup("com.valtarel.sdk.notification_type");
            updateGroupSummary(context, notificationManager);
        }

        // Every branch, including pre-Nougat, reaches this single notify with the fresh id, so
        // older image notifications are not replaced.
        notification = notificationBuilder.build();

        // create and issue the notification
        notificationManager.notify(notificationId, notification);

    }
    //==========================================================================================

    /**
     * 설정에 따라 토스트 또는 팝업 Activity로 푸시 메시지를 보여준다.
     */
    private synchronized void showPopup(Context context, Bundle bundle) {
        // Shows a short toast when isNotiOrPopupSetting is true and msgType is "T"; otherwise it
        // starts the configured popup activity. msgType is non-empty here because handleMessage
        // rejects empty values first. Any exception is logged and swallowed, so a popup failure
        // does not affect the notification already posted.
        try {
            PushMessage pushMessage = new PushMessage(bundle);
            // 설정이 있고 T 타입 메시지인 경우 토스트로 표시
            if (AppInfoUtil.isNotiOrPopupSetting(context) &&
                    pushMessage.msgType.equals("T")
                    ) {
                Toast toast = Toast.makeText(context, pushMessage.notiMsg, Toast.LENGTH_SHORT);
                toast.show();
            } else {
                Class<?> activity = null;
                // push_popup_activity must be set even to reach the built-in PushPopupActivity,
                // which is used only when the named class cannot be loaded.
                String pushPopupActivity = AssetProperties.getAssetValue(context, "push_popup_activity");
                // 팝업 display activity 설정이 없을 경우에는 아무 처리도 하지 않는다.
                if (StringUtils.isEmpty(pushPopupActivity)) {
                    return;
                }
                try {
                    activity = Class.forName(pushPopupActivity);
                } catch (ClassNotFoundException e) {
                    Logger.logError(e.getMessage());
                    activity = PushPopupActivity.class;
                }
                Logger.logInfo("pushPopupActivity :" + pushPopupActivity);
                Intent showIntent = new Intent(context, activity);
                // required to call startActivity from a broadcast receiver not in activity context
                showIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                showIntent.putExtras(bundle);
                // isPopupActivity가 아니면 항상, 맞으면 포그라운드일 때만 실행
                if (!AppInfoUtil.isPopupActivity(context) ||
                        isAppInForeground(context)) {
                    // When isPopupActivity is true, the activity starts only if isAppInForeground
                    // passes, and that also requires an unlocked screen.
                    context.startActivity(showIntent);
                }
            }
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * Posted by handleMessage with a 30-second delay. The isHeld check skips a lock that was never
     * acquired or is already released, since releasing an unheld reference-counted lock throws.
     */
    private final Runnable releaseWakeLockTask = new Runnable() {
        @Override
        public void run() {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    };

    /**
     * Returns the current value of the static counter, which all instances share, and advances it.
     * The counter starts at 2, so calls return 2, 3, 4 and so on. Id 1 is kept for the group
     * summary; if the counter ever holds 1, that value is passed over and the next one returned.
     */
    public int nextNotificationId() {
        int currentIdValue = notificationIdCounter;
        notificationIdCounter++;
        // skip #1, which is reserved for summary only
        if (currentIdValue == 1) {
            currentIdValue = notificationIdCounter;
            notificationIdCounter++;
        }
        return currentIdValue;
    }

    /* 액티브 notification level 에서 group summary 를 update or cancel */
    @TargetApi(Build.VERSION_CODES.M)
    protected void updateGroupSummary(Context context, NotificationManager currentnotificationManager) {
        //notification group 처리
        StatusBarNotification[] statusBarNotifications = currentnotificationManager.getActiveNotifications();
        // Counts this app's active notifications, minus one for the summary with id 1 if present.
        // Example: ids 1, 5 and 6 give 3 - 1 = 2, so the summary is posted; ids 1 and 5 give 1, so
        // it is cancelled.
        int activeNotifications = statusBarNotifications.length;
        //Notification group 사용 시 group summary noti는 count에서 제외해야한다.
        for (StatusBarNotification statusBarNotification : statusBarNotifications) {
            if (statusBarNotification.getId() == 1) {
                activeNotifications--;
                break;
            }
        }

        if (activeNotifications > 1) {
            // The summary carries only the group key, summary flag, auto-cancel and icon; no title
            // or text is set on it here.
            NotificationCompat.Builder summaryNoti = new NotificationCompat.Builder(context)
                    .setStyle(new NotificationCompat.BigTextStyle())
                    .setGroup("com.valtarel.sdk.notification_type")
                    .setGroupSummary(true)
                    .setAutoCancel(true);

            int iconId = AppInfoUtil.getIconResId(context);
            if (iconId > 0) {
                summaryNoti.setSmallIcon(iconId);
            }

            //group summary noti는 고정 Id 사용
            currentnotificationManager.notify(1, summaryNoti.build());
        } else {
            // Cancelling id 1 when no summary is showing has no effect.
            currentnotificationManager.cancel(1);
        }
    }

    /**
     * Entry point for every broadcast this receiver gets. Registration intents are ignored. Other
     * intents get MQTT JSON fields copied into their extras, and an FCM delivery carrying
     * message_id is passed to GetFCMInstanceID. All of them then reach handleAutoCancel.
     */
    @Override
    public synchronized void onReceive(Context context, Intent intent) {

        Logger.logInfo("onReceive() -> " + intent.toString());

        // Registration Intent 는 처리하지 않는다.
        if (!"com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            //fcm/mqtt receive intent
            try {
                // FCM intents lack this extra, so parsing fails inside the try and the exception
                // is only logged; those intents keep their own extras.
                String strMsgObj = intent.getStringExtra("org.mosquitto.android.mqtt.MSG");

                JSONObject msgObj = new JSONObject(strMsgObj);

                Logger.logDebug("msgObj : " + msgObj.toString());


                if (msgObj.has("i")) {
                    // Each known key is copied as a string only when present, so downstream code
                    // reads MQTT and FCM messages through the same extra names.
                    intent.putExtra("i", msgObj.getString("i"));
                }

                if (msgObj.has("notiTitle")) {
                    intent.putExtra("notiTitle", msgObj.getString("notiTitle"));
                }

                if (msgObj.has("t")) {
                    intent.putExtra("t", msgObj.getString("t"));
                }

                if (msgObj.has("notiMsg")) {
                    intent.putExtra("notiMsg", msgObj.getString("notiMsg"));
                }
                if (msgObj.has("message")) {
                    intent.putExtra("message", msgObj.getString("message"));
                }
                if (msgObj.has("sound")) {
                    intent.putExtra("sound", msgObj.getString("sound"));
                }
                if (msgObj.has("notiImg")) {
                    intent.putExtra("notiImg", msgObj.getString("notiImg"));
                }

                if (msgObj.has("popupFlag")) {
                    intent.putExtra("popupFlag", msgObj.getString("popupFlag"));
                }
                if (msgObj.has("d")) {
                    intent.putExtra("d", msgObj.getString("d"));
                }

            } catch (Exception ex) {
                Logger.logError(ex.getMessage());
            }

            // Apart from the FCM message_id step, both branches only log; an intent with any other
            // action still falls through to handleAutoCancel.
            if (intent.getAction().equals("org.mosquitto.android.mqtt.MSGRECVD")) {
                Logger.logInfo("onReceive:receive from private server");
            } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
                Logger.logInfo("onReceive:receive from FCM");

                // The upstream call gets the message id and the intent only for FCM intents that
                // carry message_id.
                if (intent.hasExtra("message_id")) {
                    String msgId = intent.getStringExtra("message_id");
                    GetFCMInstanceID.sendUpStreamMessage(context, msgId, intent);
                }

            }
            handleAutoCancel(context, intent);
        }
    }
}
