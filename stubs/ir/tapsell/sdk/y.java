package ir.tapsell.sdk;

import android.util.Log;

/**
 * Stand-in for the ad SDK's logger: writes to Android's log, verbose messages at the lowest level.
 */
public class y {
    public static void a(boolean verbose, String tag, String message) {
        Log.println(verbose ? Log.VERBOSE : Log.DEBUG, tag, message);
    }

    public static void b(boolean verbose, String message) {
        b(verbose, "Tapsell", message);
    }

    public static void b(boolean verbose, String tag, String message) {
        Log.println(verbose ? Log.VERBOSE : Log.INFO, tag, message);
    }
}
