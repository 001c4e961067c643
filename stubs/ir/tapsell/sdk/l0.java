package ir.tapsell.sdk;

/**
 * Stand-in for the ad SDK's listener of one ad request.
 */
public interface l0<T> {
    void a(T adSuggestion);

    void onFailed(String errorMsg);
}
