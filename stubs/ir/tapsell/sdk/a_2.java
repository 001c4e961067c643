package ir.tapsell.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ad network's server: it answers a request with the suggestion that its caller
 * (the example or a test, playing the ad network) gave for the request's zone, else it fails.
 */
public class a_2 {
    private static final Map<String, Object> ads = new HashMap<String, Object>();

    /** The ad network's part: the suggestion for the zone's requests, or null for none. */
    public static synchronized void serve(String zoneId, Object adSuggestion) {
        ads.put(zoneId, adSuggestion);
    }

    @SuppressWarnings("unchecked")
    public static <T> void b(Context context, n0 adRequest, l0<T> listener) {
        Object adSuggestion;
        synchronized (a_2.class) {
            adSuggestion = ads.get(adRequest.zoneId);
        }
        if (adSuggestion == null)
            listener.onFailed("no ad for zone " + adRequest.zoneId);
        else
            listener.a((T) adSuggestion);
    }
}
