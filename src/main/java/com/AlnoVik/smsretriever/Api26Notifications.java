/*
 * Each method forwards its arguments unchanged to a platform constructor and returns the new
 * object. Callers on devices below API 26 must not invoke the three factory methods.
 */
package com.alnovik.smsretriever;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.content.Context;

/**
 * Static helpers that construct notification objects. The id-taking builder, the channel and the
 * group constructors all require API 26 or later.
 */
public final class Api26Notifications {
    /**
     * id is the notification channel that notifications from this builder are posted to.
     */
    public static Notification.Builder newBuilder(Context context, String id) {
        return new Notification.Builder(context, id);
    }

    public static NotificationChannel newChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static NotificationChannelGroup newChannelGroup(String id, CharSequence name) {
        return new NotificationChannelGroup(id, name);
    }

    /**
     * Does nothing.
     */
    public static void doNothing() {
    }
}
