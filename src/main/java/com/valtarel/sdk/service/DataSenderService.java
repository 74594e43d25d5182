package com.valtarel.sdk.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.content.BroadcastReceiver;

import com.valtarel.sdk.network.ApiClient;
import com.valtarel.sdk.api.CartRequest;
import com.valtarel.sdk.api.PurchaseRequest;
import com.valtarel.sdk.api.SessionEndRequest;
import com.valtarel.sdk.api.VisitSender;
import com.valtarel.sdk.util2.AppInfoUtil;
import com.valtarel.sdk.util2.DataKeyUtil;
import com.valtarel.sdk.util2.DateUtils;
import com.valtarel.sdk.util2.Logger;
import com.valtarel.sdk.util2.PrefManager;
import com.valtarel.sdk.database.PmsDatabase;

import org.json.JSONObject;

/**
 * 서버로 데이터를 보내 주기 위한 서비스
 *
 */
public class DataSenderService extends Service {

    private Context context = null;         // 공통으로 사용할 context
    private PmsDatabase database = null;    // 로컬 DB
    private BroadcastReceiver alarmReceiver = null;     // Alarm Receiver(주기 설정을 위함)
    private PendingIntent alarmIntent = null;       // Alarm 발생 시 보낼 Intent
    private volatile boolean alarmRegistered = false;

    /**
     * alarm을 통해 서버로 송신 시작
     *
     * @param context	서비스 시작에 사용할 context
     */
    public static void startSender(Context context)
    {
        // The action string picks between scheduled sending and session end in onStartCommand.
        Intent intent = new Intent(context, DataSenderService.class);
        intent.setAction("SENDER.START");
        try
        {
            // Android may refuse to start a service from the background with
            // IllegalStateException. It is only logged, so the sender silently does not start.
            context.startService(intent);
        }
        catch (IllegalStateException e)
        {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * alarm을 통해 서버로 송신 중지
     *
     * @param context	서비스 시작에 사용할 context
     */
    public static void stopSender(Context context)
    {
        Intent intent = new Intent(context, DataSenderService.class);
        intent.setAction("SENDER.STOP");
        try
        {
            // The stop request goes through startService too, so that onStartCommand can end the
            // session before the service stops itself.
            context.startService(intent);
        }
        catch (IllegalStateException e)
        {
            Logger.logError(e.getMessage());
        }
    }

    /**
     * DB데이터 전송을 위한 Alarm 설정
     */
    private synchronized void startSending()
    {
        // Marks the session started with the values SessionEndRequest reads when it ends.
        long startMillis = System.currentTimeMillis();
        DataKeyUtil.writeDbKey(context, "session_start_falg", "Y");
        PrefManager storage = new PrefManager(context);
        storage.putString("pref_start_time", DateUtils.formatDateTime(startMillis));
        storage.putLong("pref_system_start_time", startMillis);

        registerAlarm();
    }

    /**
     * session 종료 api 호출 후 Alarm 해제 및 서비스 중지
     */
    private synchronized void uploadAndStop()
    {
        try
        {
            // When the track flag is not "Y", no session end is requested, and the alarm is
            // cancelled and the service stopped at once.
            if("Y".equals(AppInfoUtil.getAppTrackFlag(context)))
            {
                // session 종료 api 호출
                new SessionEndRequest(context).requestSessionEnd(new ApiClient.ApiCallback() {
                    @Override
                    public void onResult(String code, JSONObject json) {
                        // The alarm is cancelled and the service stopped only once the session end
                        // call answers, so a pending alarm can still fire before that.
                        unregisterAlarm();
                        stopSelf();
                    }
                });
            }
            else
            {
                unregisterAlarm();
                stopSelf();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * 로컬 DB에 데이터가 있는 경우 서버로 송신
     */
    private synchronized void sendAllTables()
    {
        Logger.logInfo("DB Data Count Check!!!");

        // 방문
        if (database.countRows("TBL_VISIT") > 0)
        {
            // Callbacks are empty, and each sender reads its own rows from the database. The count
            // checks only skip network calls for empty tables.
            new VisitSender(context).sendVisit("", new ApiClient.ApiCallback() {
                @Override
                public void onResult(String code, JSONObject json) {
                }
            });
        }

        // 장바구니
        if (database.countRows("TBL_CART") > 0)
        {
            new CartRequest(context).sendCart("", "", new ApiClient.ApiCallback() {
                @Override
                public void onResult(String code, JSONObject json) {
                }
            });
        }

        // 구매
        if (database.countRows("TBL_PURCHASE") > 0)
        {
            new PurchaseRequest(context).requestPurchase("", "", "", new ApiClient.ApiCallback() {
                @Override
                public void onResult(String code, JSONObject json) {
                }
            });
        }

        // sender_time holds seconds, so "60" becomes 60000 ms. AlarmManager.set fires only once,
        // so rescheduling here after every pass is what makes sending repeat. A missing or
        // non-numeric value throws NumberFormatException.
        scheduleAlarm(Integer.valueOf(DataKeyUtil.readDbKey(context, "sender_time")) * 1000);
    }

    /*********************************************************************************************
     *
     *  Alarm을 이용한 주기 설정
     *
     ********************************************************************************************/
    /**
     * Alarm 설정
     */
    public void registerAlarm()
    {
        Logger.logDebug("Register alarmreceiver to APMS Alarm APMS_ALARM");
        int delay = Integer.valueOf(DataKeyUtil.readDbKey(context, "sender_time"));

        // The receiver is registered before the alarm is scheduled, so the first broadcast has
        // somewhere to land.
        context.registerReceiver(alarmReceiver, new IntentFilter("APMS_ALARM"));

        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
        // a later cancel matches the scheduled alarm.
        alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent("APMS_ALARM"),PendingIntent.FLAG_UPDATE_CURRENT);

        scheduleAlarm(delay*1000);

        // unregisterAlarm checks this flag so it does not unregister a receiver that was never
        // registered.
        alarmRegistered = true;
    }

    /**
     * 다음 Alarm 예약
     * @param delay	현재 시각부터의 지연 시간(ms)
     */
    public void scheduleAlarm(long delay)
    {
        long firstTime = System.currentTimeMillis();
        firstTime += delay;
        Logger.logDebug("Schedule next alarm at " + firstTime);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and can wake the device. Changing the system clock moves
        // the next send.
        am.set(AlarmManager.RTC_WAKEUP,firstTime,alarmIntent);
    }

    /**
     * Alarm 취소
     */
    public void unregisterAlarm()
    {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // A service created by the stop request itself has set no alarm here.
        if (alarmIntent != null) am.cancel(alarmIntent);

        Logger.logDebug("Unregister alarmreceiver to APMS Alarm APMS_ALARM");
        // The flag is cleared before unregistering, so a second call does nothing even if the
        // first one threw.
        if (alarmRegistered)
        {
            alarmRegistered = false;
            try
            {
                // This throws when the receiver is already gone, and that case is ignored.
                context.unregisterReceiver(alarmReceiver);
            }
            catch (IllegalArgumentException e)
            {
            }
        }
    }

    /*********************************************************************************************
     *
     *  onCreate 부터 종료까지
     *
     ********************************************************************************************/

    /**
     * Alarm 설정에서 호출될 BroadcastReceiver 생성
     */
    class AlarmReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logInfo("APMS Receive!!!");
            // onReceive runs on the main thread and shares this object's lock with onStartCommand.
            sendAllTables();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        context = this;
        database = PmsDatabase.getInstance(getApplicationContext());
        alarmReceiver = new AlarmReceiver();
    }

    @Override
    public void onDestroy() {
        try {
            // Destroying the service also tries to end the session unless a stop already did
            // (that clears the alarm), and any failure is swallowed so super.onDestroy still runs.
            if (alarmRegistered) uploadAndStop();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startID) {
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startID)
    {
        Logger.logDebug("onStartCommand:" + flags + "," + startID + "," + intent);
        try {
            // Any value other than "Y" means scheduled mode. With "Y", every start command ends
            // the session instead of scheduling.
            if("Y".equals(DataKeyUtil.readDbKey(getApplicationContext(), "immediately_sender")) == false)
            {
                // After a sticky restart the intent is null, and the alarm is set up again.
                String action = intent == null ? null : intent.getAction();
                if (intent == null)
                {
                    registerAlarm();
                }
                else if (action != null)
                {
                    if (action.equals("SENDER.START"))
                    {
                        startSending();
                    }
                    else if (action.equals("SENDER.STOP"))
                    {
                        uploadAndStop();
                    }
                }
            }
            else {
                uploadAndStop();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // START_STICKY makes the system recreate the service after it is killed, passing a null
        // intent.
        return START_STICKY;
    }

}
