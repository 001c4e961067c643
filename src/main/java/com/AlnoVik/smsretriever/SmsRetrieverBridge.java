package com.alnovik.smsretriever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Thin bridge over Google's {@code com.google.android.gms.auth.api.phone.SmsRetriever}.
 *
 * <p>Lifecycle:
 * <ol>
 *   <li>{@link #start(Listener)} — register a one-shot broadcast receiver and call
 *       {@code SmsRetrieverClient.startSmsRetriever()}. The listener fires once on the
 *       first matching SMS, on a hard error, or after Play Services' timeout.</li>
 *   <li>{@link #stop()} — release the receiver manually if you cancel before any callback
 *       (e.g. user navigated away).</li>
 * </ol>
 */
public final class SmsRetrieverBridge {
    public interface Listener {
        /** Called when an SMS arrives. */
        void onSmsReceived(String messageBody);
        /** Called when Play Services gave up after its timeout window. */
        void onTimeout();
        /** Called on unexpected error inside the receiver or when the start call failed. */
        void onError(String reason);
    }

    private static final String TAG = "MenchicoSmsRetriever";
    /**
     * Nine digest bytes encode to exactly 12 base64 characters with no padding; the first 11 are
     * kept, which is 66 bits of the hash.
     */
    private static final int NUM_HASHED_BYTES = 9;
    private static final int NUM_BASE64_CHAR = 11;

    private final Context appContext;
    /**
     * Guards receiver, session and listener. Every read or write of these three happens while
     * holding it.
     */
    private final Object lock = new Object();

    private BroadcastReceiver receiver;
    /**
     * Bumped on every start. Callbacks carry the value they were created with, so ones from an
     * earlier session are dropped in claim.
     */
    private int session;
    private Listener listener;

    public SmsRetrieverBridge(Context context) {
        if (context == null) throw new IllegalArgumentException("context == null");
        // Keeps only the application context, so the bridge never holds on to an Activity.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Start a new retrieval session. Any previous in-flight session is cancelled first,
     * which guarantees the previous listener will not be invoked.
     *
     * @return true if the receiver was registered and the start call was issued.
     *         false means registering the receiver or issuing the start call failed —
     *         no listener callback will fire, so the caller should not wait on it.
     */
    public boolean start(Listener l) {
        if (l == null) return false;
        final int currentSession;
        synchronized (lock) {
            // Runs before the counter moves, so the previous listener is cleared and its receiver
            // unregistered before the new one exists.
            stopLocked();
            session += 1;
            currentSession = session;
            listener = l;
            // Captures currentSession rather than reading the field, so a late broadcast to this
            // receiver is tied to the session that registered it.
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handleBroadcast(currentSession, intent);
                }
            };
            IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
            try {
                // The export flag overload exists from API 33. The broadcast is sent from the Play
                // Services process, so the receiver must be exported, and SEND_PERMISSION limits
                // who may send it.
                if (Build.VERSION.SDK_INT >= 33) {
                    appContext.registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
                } else {
                    appContext.registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null);
                }
            } catch (Throwable t) {
                Log.e(TAG, "registerReceiver failed", t);
                // Clears the listener as well, so the false return and the missing callback agree.
                stopLocked();
                return false;
            }
        }

        // Issued outside the lock, so a slow client call does not block stop or claim on other
        // threads.
        try {
            SmsRetrieverClient client = SmsRetriever.getClient(appContext);
            client.startSmsRetriever()
                  .addOnFailureListener(new OnFailureListener() {
                      @Override
                      public void onFailure(Exception e) {
                          // This may run long after a newer start. claim then sees a different
                          // session and drops the error.
                          deliverError(currentSession, "startSmsRetriever failed: " + e.getMessage());
                      }
                  });
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "startSmsRetriever threw", t);
            synchronized (lock) {
                // Only tears down if no other start has replaced this session in the meantime.
                if (session == currentSession) stopLocked();
            }
            return false;
        }
    }

    /** Cancel the in-flight session. Listener will NOT be invoked after this returns. */
    public void stop() {
        synchronized (lock) {
            stopLocked();
        }
    }

    /**
     * Compute the 11-character app hash Google requires on outbound OTP messages.
     * Returns null when the signing certificate cannot be loaded.
     *
     * <p>SHA-256 over {@code "<packageName> <sigChars>"}, take first 9 bytes,
     * base64-no-padding-no-wrap, take first 11 chars.
     */
    public String getAppSignature() {
        try {
            String packageName = appContext.getPackageName();
            Signature[] signatures = getSignatures(packageName);
            if (signatures == null || signatures.length == 0) return null;
            // Only the first signer is hashed. toCharsString gives the signature as hex text.
            return hash(packageName, signatures[0].toCharsString());
        } catch (Throwable t) {
            Log.e(TAG, "getAppSignature failed", t);
            return null;
        }
    }

    private Signature[] getSignatures(String packageName) throws PackageManager.NameNotFoundException {
        PackageManager pm = appContext.getPackageManager();
        // API 28 added signingInfo. Older releases only expose the deprecated signatures array.
        if (Build.VERSION.SDK_INT >= 28) {
            @SuppressWarnings("deprecation")
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            if (info.signingInfo == null) return null;
            return info.signingInfo.getApkContentsSigners();
        } else {
            @SuppressWarnings("deprecation")
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return info.signatures;
        }
    }

    private void handleBroadcast(int originSession, Intent intent) {
        if (intent == null) return;
        // A foreign action is ignored without ending the session. The malformed cases below do end
        // it with an error.
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) return;
        Bundle extras = intent.getExtras();
        if (extras == null) {
            deliverError(originSession, "broadcast without extras");
            return;
        }
        Object statusObj = extras.get(SmsRetriever.EXTRA_STATUS);
        if (!(statusObj instanceof Status)) {
            deliverError(originSession, "broadcast without status");
            return;
        }
        Status status = (Status) statusObj;
        int code = status.getStatusCode();
        // Any status other than SUCCESS or TIMEOUT is reported as an error carrying the numeric
        // code.
        if (code == CommonStatusCodes.SUCCESS) {
            String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
            if (message == null) {
                deliverError(originSession, "success without message body");
                return;
            }
            deliverMessage(originSession, message);
        } else if (code == CommonStatusCodes.TIMEOUT) {
            deliverTimeout(originSession);
        } else {
            deliverError(originSession, "status code " + code);
        }
    }

    private void deliverMessage(int originSession, String message) {
        Listener l = claim(originSession);
        // The listener is called after claim has released the lock and unregistered the receiver,
        // so it may call start or stop.
        if (l != null) l.onSmsReceived(message);
    }

    private void deliverTimeout(int originSession) {
        Listener l = claim(originSession);
        if (l != null) l.onTimeout();
    }

    private void deliverError(int originSession, String reason) {
        Listener l = claim(originSession);
        if (l != null) l.onError(reason);
    }

    /** Atomic check-and-clear so a stale receiver can never call into the wrong listener. */
    private Listener claim(int originSession) {
        synchronized (lock) {
            // A null listener means the session already delivered or was stopped. This makes every
            // session fire at most once.
            if (originSession != session || listener == null) return null;
            Listener l = listener;
            stopLocked();
            return l;
        }
    }

    /**
     * Caller must hold lock. This is idempotent: with no receiver it only clears the listener.
     */
    private void stopLocked() {
        listener = null;
        if (receiver != null) {
            try {
                // Throws IllegalArgumentException when the receiver is not registered, which is
                // why that case is swallowed.
                appContext.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignore) {
                // Already unregistered — harmless.
            } catch (Throwable t) {
                Log.e(TAG, "unregisterReceiver failed", t);
            }
            receiver = null;
        }
    }

    private static String hash(String packageName, String signature) throws Exception {
        String appInfo = packageName + " " + signature;
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.update(appInfo.getBytes(Charset.forName("UTF-8")));
        byte[] hashSignature = messageDigest.digest();
        // For example, the 32-byte SHA-256 digest is cut to 9 bytes, which base64 turns into 12
        // characters, then cut to 11.
        hashSignature = Arrays.copyOfRange(hashSignature, 0, NUM_HASHED_BYTES);
        String base64Hash = Base64.encodeToString(
            hashSignature,
            Base64.NO_PADDING | Base64.NO_WRAP
        );
        base64Hash = base64Hash.substring(0, NUM_BASE64_CHAR);
        return base64Hash;
    }
}
