package ir.tapsell.sdk;

/**
 * Stand-in for the ad SDK's listener that is told when an ad's images are all cached, or that one
 * of them failed to download.
 */
public interface a0 {
    void a();

    void onFailed(String errorMsg);
}
