/*
 * Turns a native banner ad suggestion into a TapsellNativeBannerAdModel and readies its images.
 * d(n0) sends the request through a_2.b, building a default NATIVE_BANNER/TAPSELL request when
 * none is given; success goes to a(NativeBannerAdSuggestion), failure goes to d(String), and both
 * then call b with the same request. On API levels above M, a() runs at once. On M and below, the
 * icon and a landscape-first image are prefetched through c0.a with this object as listener, and
 * c0 calls a() once its cache holds two bitmaps, or onFailed for each failed download.
 */
package ir.tapsell.sdk;

import android.content.Context;
import android.os.Build;

import ir.tapsell.sdk.models.AdTypeEnum;
import ir.tapsell.sdk.models.SdkPlatformEnum;
import ir.tapsell.sdk.models.suggestions.NativeBannerAdSuggestion;
import ir.tapsell.sdk.models.tapsellModel.TapsellNativeBannerAdModel;

/**
 *
 * SDK internal ad-fetch pipeline for native banner ads
 *
 */
public class b0 extends m0<TapsellNativeBannerAdModel, NativeBannerAdSuggestion> implements a0 {


    public b0(Context context, String zoneId, CacheSize cacheSize, int cacheRefreshRate) {
        super(context, zoneId, cacheSize, cacheRefreshRate);
    }

    // Landscape image first, portrait as fallback.
    private String landscapeFirstImageUrl(TapsellNativeBannerAdModel nativeBanner) {
        String imageUrl = nativeBanner.getAdSuggestion().getCreative().getLandscapeStaticImageUrl();
        y.a(true, "RepositoryManager", "use landscape image");
        // A null landscape URL falls back to portrait; if both are null, the result is null.
        if (imageUrl == null){
            imageUrl = nativeBanner.getAdSuggestion().getCreative().getPortraitStaticImageUrl();
            y.a(true, "RepositoryManager", "use portrait image");
        }
        return imageUrl;
    }


    /**
     * True picks portrait first and false picks landscape first; the only caller here passes
     * false.
     */
    private String imageUrl(TapsellNativeBannerAdModel nativeBanner, boolean use1V1Image) {
        if (use1V1Image)
            return portraitFirstImageUrl(nativeBanner);
        else
            return landscapeFirstImageUrl(nativeBanner);
    }

    // Portrait image first, landscape as fallback.
    private String portraitFirstImageUrl(TapsellNativeBannerAdModel nativeBanner) {
        String imageUrl = nativeBanner.getAdSuggestion().getCreative().getPortraitStaticImageUrl();
        y.a(true, "RepositoryManager", "use portrait image");
        if (imageUrl == null){
            imageUrl = nativeBanner.getAdSuggestion().getCreative().getLandscapeStaticImageUrl();
            y.a(true, "RepositoryManager", "use landscape image");
        }
        return imageUrl;
    }

    @Override
    public void a() {
        // Reached directly on API levels above M, or from c0 once two bitmaps are cached; c()
        // always runs before b().
        c();
        b();
    }

    @Override
    public void onFailed(String errorMsg) {
        d(errorMsg);
    }

    public void a(NativeBannerAdSuggestion adSuggestion) {
        y.b(false, "successful ad request");
        if (j <= 1) h.release();

        TapsellNativeBannerAdModel nativeBannerAd = new TapsellNativeBannerAdModel();
        nativeBannerAd.setAdSuggestion(adSuggestion);
        a(nativeBannerAd);
        // Above M, the image loaders in c0 fetch from the network, so no prefetch is needed. On M
        // and below they read only c0's bitmap cache, so both images must be downloaded first.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
            a();
        } else {
            // Each of the two downloads reports failure on its own, so onFailed, and with it
            // d(String), can run twice for one ad.
            c0.a(super.i, nativeBannerAd.getAdSuggestion().getIconUrl(), this);
            c0.a(super.i, imageUrl(nativeBannerAd, false), this);
        }
    }

    @Override
    public void d(n0 adRequest) {
        y.b(false, "RepositoryManager", "request ad ...");
        final n0 currentRequest = adRequest != null ? adRequest : new n0.a_2()
                .a(super.b)
                .a(AdTypeEnum.NATIVE_BANNER)
                .a(SdkPlatformEnum.TAPSELL)
                .a();

        if (k.get() == 0)
            k.set(1);
        a_2.b(super.i, currentRequest, new l0<NativeBannerAdSuggestion>() {
            @Override
            public void a(NativeBannerAdSuggestion adSuggestion) {
                b0.this.a(adSuggestion);
                b0.this.b(currentRequest);
            }

            @Override
            public void onFailed(String errorMsg) {
                b0.this.d(errorMsg);
                b0.this.b(currentRequest);
            }
        });
    }
}
