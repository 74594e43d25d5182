// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the service a received message is handed to.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * What the service host does with a message from FCM: the intent's extras ("from",
     * "google.message_id" and the data pairs) become the RemoteMessage handed to onMessageReceived.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any extras become a received message, and onMessageSent and onSendError are never
        // called, unlike the library.
        if (intent != null && intent.getExtras() != null) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, Exception exception) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
