package ir.tapsell.sdk;

/**
 * Stand-in for the ad SDK's choice of how many ads a zone keeps.
 */
public enum CacheSize {
    SMALL, MEDIUM, LARGE
}
