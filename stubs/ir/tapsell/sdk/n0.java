package ir.tapsell.sdk;

import ir.tapsell.sdk.models.AdTypeEnum;
import ir.tapsell.sdk.models.SdkPlatformEnum;

/**
 * Stand-in for the ad SDK's ad request: a zone, an ad type and the SDK's platform.
 */
public class n0 {
    public final String zoneId;
    public final AdTypeEnum adType;
    public final SdkPlatformEnum platform;

    n0(String zoneId, AdTypeEnum adType, SdkPlatformEnum platform) {
        this.zoneId = zoneId;
        this.adType = adType;
        this.platform = platform;
    }

    /** Builds a request. */
    public static class a_2 {
        private String zoneId;
        private AdTypeEnum adType;
        private SdkPlatformEnum platform;

        public a_2 a(String zoneId) {
            this.zoneId = zoneId;
            return this;
        }

        public a_2 a(AdTypeEnum adType) {
            this.adType = adType;
            return this;
        }

        public a_2 a(SdkPlatformEnum platform) {
            this.platform = platform;
            return this;
        }

        public n0 a() {
            return new n0(zoneId, adType, platform);
        }
    }
}
