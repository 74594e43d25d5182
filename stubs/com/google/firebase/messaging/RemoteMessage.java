// Stand-in for Firebase Cloud Messaging's RemoteMessage: a message received from, or sent upstream to, FCM.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    /**
     * A received message: "from", "google.message_id" and the data pairs as string extras.
     */
    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    /**
     * FCM's RemoteMessage falls back to a "message_id" extra when this one is missing; this stub
     * does not, and gives null.
     */
    public String getMessageId() {
        return bundle.getString("google.message_id");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // FCM also leaves out "gcm."-prefixed keys and "collapse_key" from the data; this stub
            // keeps them.
            if (value instanceof String && !key.startsWith("google.") && !"from".equals(key)
                    && !"message_type".equals(key)) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public static class Builder {
        private final Bundle bundle = new Bundle();

        public Builder(String to) {
            bundle.putString("google.to", to);
        }

        public Builder setMessageId(String messageId) {
            bundle.putString("google.message_id", messageId);
            return this;
        }

        public Builder setMessageType(String messageType) {
            bundle.putString("message_type", messageType);
            return this;
        }

        public Builder addData(String key, String value) {
            bundle.putString(key, value);
            return this;
        }

        public Builder setTtl(int ttl) {
            bundle.putInt("google.ttl", ttl);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(new Bundle(bundle));
        }
    }
}
