package ir.tapsell.sdk.models;

/**
 * Stand-in for the ad SDK's platforms.
 */
public enum SdkPlatformEnum {
    TAPSELL
}
