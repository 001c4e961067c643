package ir.tapsell.sdk;

/**
 * Stand-in for the ad SDK's listener that is told when an ad's images are all cached.
 */
public interface a0 {
    void a();
}
