/*
 * Simulates Play Services and the Android host around SmsRetrieverBridge. smsRetrieved builds the
 * broadcast, startAndDeliver starts the bridge and delivers that broadcast while the start call's
 * own failure is held back, and Calls records what the listener heard. await polls the main looper
 * for listener calls that arrive late. installSignature replaces the application's package info,
 * so it must run before the app signature is read.
 */
package com.alnovik.smsretriever;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Status;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Plays Play Services and the Android host around SmsRetrieverBridge, for the tests and the example. */
public final class PlayServicesHost {
    private PlayServicesHost() {}

    /** Records each listener call as "sms: text", "timeout" or "error: reason". */
    public static class Calls extends ArrayList<String> implements SmsRetrieverBridge.Listener {
        public void onSmsReceived(String messageBody) { add("sms: " + messageBody); }
        public void onTimeout() { add("timeout"); }
        public void onError(String reason) { add("error: " + reason); }
    }

    /** The broadcast that Play Services sends: a status, and the message when there is one. */
    public static Intent smsRetrieved(int statusCode, String message) {
        // A null message still puts the extra, with the value null.
        return new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
    }

    /**
     * Starts the bridge and delivers the broadcast before the start call's failure (Play Services
     * is absent here) can reach the main looper; returns what start returned.
     */
    public static boolean startAndDeliver(SmsRetrieverBridge bridge, SmsRetrieverBridge.Listener listener, Intent broadcast) {
        Application app = RuntimeEnvironment.getApplication();
        // Making a client first brings Play Services' "GoogleApiHandler" thread into being, so
        // that the search below can find its looper.
        SmsRetriever.getClient(app);
        Looper apiHandler = null;
        // If no looper has that name, apiHandler stays null.
        for (Looper looper : ShadowLooper.getAllLoopers())
            if ("GoogleApiHandler".equals(looper.getThread().getName()))
                apiHandler = looper;
        // While this looper is paused, start's failure stays queued there. The finally block
        // unpauses it even when start throws, so later code finds the handler running.
        shadowOf(apiHandler).pause();
        try {
            boolean started = bridge.start(listener);
            app.sendBroadcast(broadcast, SmsRetriever.SEND_PERMISSION);
            // Robolectric runs broadcast receivers on the main looper, so idling it here delivers
            // the SMS before start's result is returned.
            ShadowLooper.idleMainLooper();
            return started;
        } finally {
            shadowOf(apiHandler).unPause();
        }
    }

    /** Runs the main looper until the calls reach count, for up to 5 s. */
    public static void await(List<String> calls, int count) throws InterruptedException {
        // Polls every 5 ms. On timeout it returns without failing, so the caller's assertion then
        // sees the short list.
        for (long end = System.currentTimeMillis() + 5000; calls.size() < count && System.currentTimeMillis() < end; Thread.sleep(5))
            ShadowLooper.idleMainLooper();
    }

    /** Installs the app's package as signed with the given certificate. */
    public static void installSignature(Signature signature) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        // The package then reports exactly this one certificate.
        shadowOf(info.signingInfo).setSignatures(new Signature[] {signature});
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
