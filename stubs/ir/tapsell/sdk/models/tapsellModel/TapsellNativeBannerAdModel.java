package ir.tapsell.sdk.models.tapsellModel;

import ir.tapsell.sdk.models.suggestions.NativeBannerAdSuggestion;

/**
 * Stand-in for the ad SDK's native-banner ad model, which holds the ad network's suggestion.
 */
public class TapsellNativeBannerAdModel {
    private NativeBannerAdSuggestion adSuggestion;

    public void setAdSuggestion(NativeBannerAdSuggestion adSuggestion) {
        this.adSuggestion = adSuggestion;
    }

    public NativeBannerAdSuggestion getAdSuggestion() {
        return adSuggestion;
    }
}
