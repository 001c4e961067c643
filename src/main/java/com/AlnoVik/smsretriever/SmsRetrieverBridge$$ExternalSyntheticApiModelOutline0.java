package com.alnovik.smsretriever;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.content.Context;

/**
 * Static helpers that construct notification objects. The id-taking builder, the channel and the
 * group constructors all require API 26 or later.
 */
public final /* synthetic */ class SmsRetrieverBridge$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ Notification.Builder m(Context context, String id) {
        return new Notification.Builder(context, id);
    }

    public static /* synthetic */ NotificationChannel m(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static /* synthetic */ NotificationChannelGroup m(String id, CharSequence name) {
        return new NotificationChannelGroup(id, name);
    }

    /**
     * Does nothing.
     */
    public static /* synthetic */ void m() {
    }
}
