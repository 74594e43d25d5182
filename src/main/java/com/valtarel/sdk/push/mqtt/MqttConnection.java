package com.valtarel.sdk.push.mqtt;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake while MqttService waits for a message: a partial wake lock, held for at most
 * the keep alive time and released when the service stops.
 */
public class MqttConnection {
    private final PowerManager.WakeLock wakeLock;

    public MqttConnection(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "valtarel:mqtt");
        // Not reference-counted: repeated acquires extend a single hold instead of stacking, and
        // one release ends it.
        wakeLock.setReferenceCounted(false);
    }

    /**
     * Holds the wake lock for the keep alive time, in seconds.
     */
    public void setKeepAliveTime(int seconds) {
        // The lock lapses by itself after the timeout. The 1000L keeps the product a long; for
        // example, 60 gives 60000 ms.
        wakeLock.acquire(seconds * 1000L);
    }

    public void release() {
        // Does nothing when the timeout has already ended the hold or release has already run.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
