// Stand-in for the Android support library's NotificationCompat: builds a platform Notification.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat {
    public static final int PRIORITY_MAX = Notification.PRIORITY_MAX;

    public static class Builder {
        final Notification.Builder platform;

        /**
         * Needs the API 26 platform constructor, unlike the library's builder, which keeps the
         * channel id itself and also works on older levels.
         */
        public Builder(Context context, String channelId) {
            platform = new Notification.Builder(context, channelId);
        }

        public Builder(Context context) {
            platform = new Notification.Builder(context);
        }

        public Builder setNumber(int number) {
            platform.setNumber(number);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            platform.setContentIntent(intent);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            platform.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            platform.setContentText(text);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            platform.setContentTitle(title);
            return this;
        }

        public Builder setTicker(CharSequence ticker) {
            platform.setTicker(ticker);
            return this;
        }

        public Builder setLights(int argb, int onMs, int offMs) {
            platform.setLights(argb, onMs, offMs);
            return this;
        }

        public Builder setPriority(int priority) {
            platform.setPriority(priority);
            return this;
        }

        public Builder setSound(Uri sound) {
            platform.setSound(sound);
            return this;
        }

        public Builder setColor(int argb) {
            platform.setColor(argb);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            platform.setSmallIcon(icon);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            platform.setLargeIcon(icon);
            return this;
        }

        public Builder setDefaults(int defaults) {
            platform.setDefaults(defaults);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            platform.setOngoing(ongoing);
            return this;
        }

        public Builder setGroup(String groupKey) {
            platform.setGroup(groupKey);
            return this;
        }

        public Builder setGroupSummary(boolean isGroupSummary) {
            platform.setGroupSummary(isGroupSummary);
            return this;
        }

        /**
         * Takes only BigTextStyle in this stub; the library's setStyle accepts any
         * NotificationCompat.Style.
         */
        public Builder setStyle(BigTextStyle style) {
            platform.setStyle(style.platform);
            return this;
        }

        public Notification build() {
            return platform.build();
        }
    }

    public static class BigTextStyle {
        final Notification.BigTextStyle platform;

        public BigTextStyle() {
            platform = new Notification.BigTextStyle();
        }

        public BigTextStyle(Builder builder) {
            platform = new Notification.BigTextStyle(builder.platform);
        }

        public BigTextStyle setBigContentTitle(CharSequence title) {
            platform.setBigContentTitle(title);
            return this;
        }

        public BigTextStyle bigText(CharSequence text) {
            platform.bigText(text);
            return this;
        }
    }
}
