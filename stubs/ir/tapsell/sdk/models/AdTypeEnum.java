package ir.tapsell.sdk.models;

/**
 * Stand-in for the ad SDK's ad types.
 */
public enum AdTypeEnum {
    NATIVE_BANNER
}
