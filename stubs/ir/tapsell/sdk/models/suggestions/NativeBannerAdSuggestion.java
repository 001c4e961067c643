package ir.tapsell.sdk.models.suggestions;

/**
 * Stand-in for the ad network's native-banner ad: an icon and a creative with two images.
 */
public class NativeBannerAdSuggestion {
    private final String iconUrl;
    private final Creative creative;

    public NativeBannerAdSuggestion(String iconUrl, String landscapeStaticImageUrl, String portraitStaticImageUrl) {
        this.iconUrl = iconUrl;
        this.creative = new Creative(landscapeStaticImageUrl, portraitStaticImageUrl);
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public Creative getCreative() {
        return creative;
    }

    public static class Creative {
        private final String landscapeStaticImageUrl;
        private final String portraitStaticImageUrl;

        Creative(String landscapeStaticImageUrl, String portraitStaticImageUrl) {
            this.landscapeStaticImageUrl = landscapeStaticImageUrl;
            this.portraitStaticImageUrl = portraitStaticImageUrl;
        }

        public String getLandscapeStaticImageUrl() {
            return landscapeStaticImageUrl;
        }

        public String getPortraitStaticImageUrl() {
            return portraitStaticImageUrl;
        }
    }
}
