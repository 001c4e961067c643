package ir.tapsell.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the ad SDK's ad store of one zone, the base of b0: it keeps the ad models that
 * arrive for the zone and counts those that are ready to show.
 *
 * @param <T> the ad model kept
 * @param <S> the ad network's suggestion that a model is made from
 */
public abstract class m0<T, S> {
    /** The application's context. */
    public final Context i;
    /** The zone id. */
    public final String b;
    /** Released when an ad arrives. */
    public final Semaphore h = new Semaphore(0);
    /** How many kept ads are ready. */
    public int j;
    /** 1 while a request runs, else 0. */
    public final AtomicInteger k = new AtomicInteger();
    /** The kept ad models, oldest first. */
    public final List<T> keptAds = new ArrayList<T>();

    public m0(Context context, String zoneId, CacheSize cacheSize, int cacheRefreshRate) {
        i = context;
        b = zoneId;
    }

    /** Requests an ad; a null request asks for the zone's default. */
    public abstract void d(n0 adRequest);

    /** Keeps an ad model. */
    public void a(T adModel) {
        keptAds.add(adModel);
    }

    /** Marks the kept ads ready. */
    public void c() {
        j = keptAds.size();
    }

    public void b() {
        y.b(false, "RepositoryManager", j + " ads ready for zone " + b);
    }

    /** Ends the request. */
    public void b(n0 adRequest) {
        k.set(0);
    }

    public void d(String errorMsg) {
        y.b(false, "RepositoryManager", "ad request failed for zone " + b + ": " + errorMsg);
    }
}
