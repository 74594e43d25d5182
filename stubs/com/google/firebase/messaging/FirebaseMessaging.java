// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: keeps every upstream message sent.
package com.google.firebase.messaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final List<RemoteMessage> sent = new ArrayList<RemoteMessage>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Only stored in this stub; the library hands the message to Google Play services for
     * delivery.
     */
    public synchronized void send(RemoteMessage message) {
        sent.add(message);
    }

    /**
     * The messages sent so far, oldest first.
     */
    public synchronized List<RemoteMessage> getSentMessages() {
        return Collections.unmodifiableList(new ArrayList<RemoteMessage>(sent));
    }
}
