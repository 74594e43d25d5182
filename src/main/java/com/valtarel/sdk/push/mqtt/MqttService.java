/*
 * Runs a short-lived service that connects to an MQTT broker, waits for one message, hands it to
 * PushReceiver as a broadcast and then stops itself. Each start reads the user id, app key and
 * wake-up time, then runs ConnectTask on the serial executor. In ConnectTask, onPreExecute builds
 * the shared static client if none exists and doInBackground connects it, optionally through a
 * socket factory built from a stored certificate. Then onPostExecute subscribes to the app-key
 * topic. A timer stops the service after the wake-up time if no message has arrived; on Android O
 * and later the service holds a foreground notification.
 */
package com.valtarel.sdk.push.mqtt;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.valtarel.sdk.network.ApiClient;
import com.valtarel.sdk.api.SignKeyRequest;
import com.valtarel.sdk.util2.AppInfoUtil;
import com.valtarel.sdk.util2.AssetProperties;
import com.valtarel.sdk.util2.DataKeyUtil;
import com.valtarel.sdk.util2.Logger;
import com.valtarel.sdk.util2.PrefManager;
import com.valtarel.sdk.push.PushReceiver;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

public class MqttService extends Service {
    /**
     * Fallback in milliseconds when the asset value is missing or is not an integer.
     */
    private final int defaultWakeUpMillis = 60000;
    private MqttConnection connection;
    private Timer timer = null;
    private String topic;
    private long wakeUpMillis;
    private PrefManager prefs;
    /**
     * Set after every startForeground attempt, even one that threw, and cleared when the service
     * stops itself.
     */
    private boolean foreground = false;
    private String appUserId;

    public MqttService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Logger.logInfo("MQTTService onCreate()");
        super.onCreate();
        // On O and later a service started with startForegroundService must call startForeground
        // soon, so it is done here and repeated on each onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo("MQTT onDestroy()");
        // Cancels whichever timer is currently referenced, either the timeout or a sign-key retry.
        if (timer != null) timer.cancel();
        try {
            if (foreground) {
                stopForeground(true);
            }
        } catch (Exception e) {
            Logger.logError(e.toString());
        }
        foreground = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Logger.logInfo(foreground ? "isForeground : true" : "isForeground : false");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
        Logger.logInfo("MQTT onStartCommand()");


        prefs = new PrefManager(getApplicationContext());
        appUserId = AppInfoUtil.getAppUserId(getApplicationContext());

        // The app key serves both as the subscription topic and as the MQTT password.
        topic = AppInfoUtil.getAppKey(getApplicationContext());
        try {
            // A value of "30000" gives a 30-second window; a missing asset or non-integer text
            // falls back to 60000 ms.
            wakeUpMillis = Integer.parseInt(AssetProperties.getAssetValue(getApplicationContext(), "mqtt_wakeup_time"));
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            wakeUpMillis = defaultWakeUpMillis;
        }
        Logger.logInfo("MQTT WakeUpTime = " + wakeUpMillis + "ms");

        // Without a user id there is no client id or user name to connect with, so the service
        // stops at once.
        if (appUserId == null || appUserId.trim().length() <= 0) {
            Logger.logDebug("AppUserId is null");
            foreground = false;
            stopSelf();
        } else {
            connection = new MqttConnection(this);
            connection.setKeepAliveTime(computeKeepAliveTime());
            // SERIAL_EXECUTOR runs connect tasks one after another, so two quick starts do not
            // work on the shared client at the same time.
            new ConnectTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            // A repeated start replaces the earlier timeout instead of adding a second one.
            if (timer != null) timer.cancel();
            timer = new Timer();
            timer.schedule(new TimeoutTask(), wakeUpMillis);
        }
        // Once the service stops or is killed, the system does not restart it by itself; a new
        // start intent is needed.
        return START_NOT_STICKY;
    }

    /**
     * 랜덤값 생성
     */
    private int randomBetween(int min, int max) {
        // Math.random() is in [0, 1), so the product lies in [0, max - min + 1) and the cast gives
        // each integer from min to max inclusive; for 0 and 60 that is 0 to 60.
        return (int) (Math.random() * ((max - min) + 1)) + min;
    }

    private int computeKeepAliveTime() {
        // With a stored keep-alive of "240" the result falls between 240 and 300 seconds; text
        // that is not an integer makes Integer.valueOf throw NumberFormatException.
        int result = randomBetween(0, 60) + Integer.valueOf(AppInfoUtil.getMqttKeepAlive(getApplicationContext()));
        Logger.logDebug("Keep Alive Time -> " + result + "s");
        return result;
    }

    private void retrySignKey() {
        // Requests the sign key again for the app key; whatever result code comes back, the
        // callback cancels and clears the current timer reference.
        new SignKeyRequest(getApplicationContext()).requestSignKey(AppInfoUtil.getAppKey(getApplicationContext()), new ApiClient.ApiCallback() {
            @Override
            public void onResult(String code, JSONObject json) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }
        });
    }

    /**
     * Scheduled once per start with the wake-up delay; if nothing has stopped the service by then,
     * it releases the connection and stops.
     */
    class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            Logger.logInfo("Request timeout");
            disconnectAndStop();
        }
    }

    class SignKeyRetryTask extends TimerTask {
        @Override
        public void run() {
            retrySignKey();
        }
    }

    /**
     * Builds a minimal ongoing notification and promotes the service to the foreground with
     * notification id 1.
     */
    private void startForegroundNotification() {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// 오레오
            NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when absent, with IMPORTANCE_NONE so it stays silent;
            // later calls reuse it.
            NotificationChannel notificationChannel = manager.getNotificationChannel("FOREGROUND_SERVICE_ID");
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel("FOREGROUND_SERVICE_ID", "FOREGROUND_SERVICE", NotificationManager.IMPORTANCE_NONE);
                manager.createNotificationChannel(notificationChannel);
            }
            builder = new NotificationCompat.Builder(this, "FOREGROUND_SERVICE_ID");
        } else {
            builder = new NotificationCompat.Builder(getApplicationContext());
        }

        int smallIconResId = AppInfoUtil.getIconResId(getApplicationContext());
        Logger.logInfo("small icon :" + smallIconResId);
        // A non-positive id means no icon was found, so no small icon is set.
        if (smallIconResId > 0) {
            builder.setSmallIcon(smallIconResId);
        }

        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setOngoing(true);
        try {
            // An exception here is logged instead of ending the service.
            startForeground(1, builder.build());
        } catch (Exception e) {
            Logger.logError(e.getMessage());
        }
        foreground = true;
    }

    private class ConnectTask extends AsyncTask<Void, Void, Void> {

        /**
         * Filled only in onPreExecute when a new client is created; otherwise they keep these
         * initial values.
         */
        URI uri = null;
        String scheme = null;
        String serverHost = null;
        int serverPort = -1;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Runs off the main thread; an already connected client is left alone, and a null
                // client, left by a failed onPreExecute, means nothing is done.
                if (mqttClient != null) {
                    if (!mqttClient.isConnected()) {
                        mqttClient.setCallback(mqttCallback);
                        MqttConnectOptions options = new MqttConnectOptions();
                        // The scheme is read from the client's own server URI, so only an "ssl"
                        // URL turns on the certificate-based socket factory.
                        if ("ssl".equals(URI.create(mqttClient.getServerURI()).getScheme())) {
                            try {
                                String ssl_key = DataKeyUtil.readDbKey(MqttService.this.getApplicationContext(), "ssl_sign_key");
                                String ssl_pass = DataKeyUtil.readDbKey(MqttService.this.getApplicationContext(), "ssl_sign_pass");
                                // The stored key text is turned into certificate bytes with the
                                // platform default charset.
                                ByteArrayInputStream bais = new ByteArrayInputStream(ssl_key.getBytes());
                                options.setSocketFactory(SslSocketFactories.createSocketFactoryFromCert(bais, ssl_pass));
                            } catch (Exception e) {
                                Logger.logError(e.getMessage() + " / retry in progress..");
                                // request the sign key again after a random delay, limited by the stored retry count
                                int retryCount = prefs.getInt("retrySsl");
                                // RestartReceiver resets the counter to -1. Retries then run at -1
                                // and at 0, storing 0 and then 1, after which none is scheduled
                                // until the next reset.
                                if (retryCount != 1) {
                                    // randomBetween(0, 300) seconds gives a delay from 0 to 300000
                                    // ms.
                                    int delay = 1000 * randomBetween(0, 300);
                                    Logger.logDebug("Timer = " + delay + "ms");
                                    // Replaces the reference to the timeout timer, which is then
                                    // never cancelled by retrySignKey.
                                    timer = new Timer();
                                    timer.schedule(new SignKeyRetryTask(), delay);
                                    prefs.putInt("retrySsl", (retryCount + 1));
                                }
                            }
                        }
                        // The connect still goes ahead after a failed certificate load, only
                        // without the custom socket factory.
                        options.setCleanSession(true);
                        // A fresh random keep-alive is drawn here, separate from the one given to
                        // the connection object in onStartCommand.
                        options.setKeepAliveInterval(computeKeepAliveTime());
                        options.setUserName(appUserId);
                        options.setPassword(MqttService.this.topic.toCharArray());
                        // connect blocks this background thread until it succeeds or throws; a
                        // failure is only logged, and onPostExecute then reports not connected.
                        mqttClient.connect(options);
                    }
                }
            } catch (Exception e) {
                Logger.logError(e.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            super.onPostExecute(res);
            try {
                if (mqttClient != null) {
                    if (mqttClient.isConnected()) {
                        Logger.logInfo("MQTT onPostExecute Connected !!!!");
                        // Subscribes to the app-key topic with QoS 1, so the broker delivers each
                        // message at least once.
                        mqttClient.subscribe(new String[]{MqttService.this.topic}, new int[]{1});
                    } else {
                        Logger.logInfo("MQTT onPostExecute Not Connected !!!!");
                    }
                } else {
                    Logger.logDebug("onPostExecute mClient is null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // The server URL is parsed only when no static client exists yet; a reused client
                // keeps the URL, and so the scheme, it was made with.
                if (mqttClient == null) {
                    uri = new URI(AppInfoUtil.getMqttServerUrl(getApplicationContext()));
                    scheme = uri.getScheme();
                    serverHost = uri.getHost();
                    serverPort = uri.getPort();
                    Logger.logInfo("MQTT onPreExecute !!!! " + scheme + "://" + serverHost + ":" + serverPort);
                    // The user id doubles as the client id, and in-flight messages are kept only
                    // in memory.
                    mqttClient = new MqttClient(scheme + "://" + serverHost + ":" + serverPort, appUserId, new MemoryPersistence());
                }
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
        }
    }

    /**
     * Paho calls these methods on its own thread, not on the main thread.
     */
    private MqttCallback mqttCallback = new MqttCallback() {
        @Override
        public void connectionLost(Throwable cause) {
            Logger.logInfo("MQTT connectionLost !!!! ");
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            if (null != token) {
                Logger.logDebug("deliveryComplete : " + token.toString());
            }
        }

        @Override
        public void messageArrived(String topicName, MqttMessage message) {
            if (null != message && message.getPayload() != null) {

                // The payload bytes are decoded with the platform default charset.
                final String messageBody = new String(message.getPayload());
                Logger.logInfo("MQTT messageArrived !!!! " + messageBody);

                // An explicit intent, so the message text is delivered to PushReceiver only.
                Intent intent = new Intent(getApplicationContext(), PushReceiver.class);
                intent.setAction("org.mosquitto.android.mqtt.MSGRECVD");
                intent.putExtra("org.mosquitto.android.mqtt.MSG", messageBody);
                getApplicationContext().sendBroadcast(intent);

                // disconnect the client outside of the callback thread
                new Thread() {
                    public void run() {
                        super.run();
                        try {
                            if(mqttClient!=null) {
                                if(mqttClient.isConnected()) {
                                    mqttClient.disconnect();
                                }
                            }
                        } catch (MqttException e) {
                            e.printStackTrace();
                        } finally {
                            // Clearing the static client after the disconnect attempt makes the
                            // next ConnectTask build a new one.
                            mqttClient = null;
                        }
                    }


                }.start();


                // Runs at once, without waiting for the disconnect thread, so the service ends
                // after the first message.
                disconnectAndStop();
            } else {
                Logger.logInfo("MQTT message is null");
            }
        }
    };

    /**
     * Static, so one client is shared by every instance of the service and outlives a stop and
     * restart while the process lives.
     */
    private static MqttClient mqttClient;

    private void disconnectAndStop() {
        try {
            // Released once and then cleared, so a later timeout or message finds nothing to
            // release.
            if (connection != null) {
                connection.release();
                connection = null;
            }

        } catch (Exception e) {
            Logger.logError(e.toString());
        }
        // With the flag cleared here, onDestroy skips its stopForeground call.
        foreground = false;
        stopSelf();
    }
}
