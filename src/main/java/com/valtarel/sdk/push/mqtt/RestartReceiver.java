/*
 * Starts MqttService in response to a broadcast, after resetting the stored SSL and general retry
 * counters to -1. The action only picks a log message: "MQTT.START", "MQTT.FORCE_START" and any
 * other non-null action all start the service, while a null intent or action starts nothing.
 */
package com.valtarel.sdk.push.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.valtarel.sdk.util2.Logger;
import com.valtarel.sdk.util2.PrefManager;

public class RestartReceiver extends BroadcastReceiver {
    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        if (intent != null) {
            Logger.logDebugTagged("MQTT", "RestartReceiver " + intent);
            String intentAction = intent.getAction();
            if (intentAction != null) {
                PrefManager prefs = new PrefManager(context);
                // Starting from -1, MqttService can schedule two sign-key retries before its
                // counter reaches 1.
                prefs.putInt("retrySsl", -1);
                prefs.putInt("retryCount", -1);
                Intent service;
                if (intentAction.equals("MQTT.START")) {
                    Logger.logDebugTagged("MQTT", "DeviceCert->RestartReceiver->MQTTService");
                } else if (intentAction.equals("MQTT.FORCE_START")) {
                    Logger.logDebugTagged("MQTT", "PushReceiver->RestartReceiver->MQTTService");
                }
                service = new Intent(context, MqttService.class);
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // From Android O the service has to be started as a foreground service,
                        // which MqttService meets by calling startForeground in onCreate.
                        context.startForegroundService(service);
                    } else {
                        context.startService(service);
                    }
                } catch (Exception e) {
                    // A failed start is only logged; the counters stay reset.
                    Logger.logError("service is not started! " + e.getMessage());
                }
            } else {
                Logger.logDebugTagged("MQTT", "RestartReceiver intent action is null");
            }
        } else {
            Logger.logDebugTagged("MQTT", "RestartReceiver intent is null");
        }
    }
}
