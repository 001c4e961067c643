/*
 * Static helpers that put ad data into views: a rating into a RatingBar or RateStarView, text into
 * a TextView, and images through Glide or Picasso. Glide is chosen when m1.c accepts Glide's class
 * name, otherwise Picasso when it accepts Picasso's, and nothing loads if neither does. A
 * process-wide bitmap cache links the prefetch method a(Context, String, a0) to the view loaders.
 * On API levels up to M, a load without forceDownload only sets the cached bitmap for its URL, so
 * that URL must have been prefetched first. b() empties that cache.
 */
package ir.tapsell.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.collection.LruCache;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import ir.tapsell.sdk.nativeads.views.RateStarView;

public abstract class c0 {

    /**
     * Entry sizes are counted in KiB, so the limit, 4 MiB, is given in the same unit. For example,
     * a 1000x500 ARGB_8888 bitmap of 2,000,000 bytes counts as 1953.
     */
    private static final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(4 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Integer division rounds down, so a bitmap under 1024 bytes counts as 0 and never
            // pushes other entries out.
            return value.getByteCount() / 1024;
        }
    };

    public static void a(View view, float rating) {
        if (view == null)
            return;

        // Other view types are left untouched; setIsIndicator(true) keeps the user from changing
        // the shown rating.
        if (view instanceof RatingBar) {
            RatingBar ratingBar = (RatingBar) view;
            ratingBar.setRating(rating);
            ratingBar.setIsIndicator(true);
        } else if (view instanceof RateStarView) {
            RateStarView rateStarView = (RateStarView) view;
            rateStarView.setRate(rating);
        }
    }

    public static void a(View view, String text) {
        if (view == null)
            return;

        // Null text is shown as empty; any view that is not null must be a TextView, or the cast
        // throws ClassCastException.
        if (text == null)
            text = "";

        ((TextView) view).setText(text);
    }

    public static void d(final ImageView view, final String url, final Drawable placeholder, boolean forceDownload) {
        c(view, url, placeholder, forceDownload);
    }

    public static void c(final ImageView view, final String url, final Drawable placeholder, boolean forceDownload) {
        // A null view, or a null or empty URL, returns without loading or clearing anything.
        if (view == null || url == null || url.isEmpty())
            return;

        if (m1.c("com.bumptech.glide.Glide")) {
            loadWithGlide(view, url, placeholder, forceDownload);
        } else if (m1.c("com.squareup.picasso.Picasso")) {
            loadWithPicasso(view, url, placeholder, forceDownload);
        }
    }

    // Downloads the bitmap into the cache; the listener fires once two bitmaps are cached, or is
    // told of each download that fails.
    public static void a(final Context context, final String url, final a0 listener) {
        // Readiness is judged by the whole shared cache, not by this call. Two prefetches of
        // different URLs into an empty cache fire a() on the second arrival. A third new URL
        // brings the size to 3 and fires nothing. Re-downloading an already cached URL while two
        // entries are held replaces it, keeps the size at 2 and fires a() again.
        if (m1.c("com.bumptech.glide.Glide")) {
            Glide.with(context)
                    .asBitmap()
                    .load(url)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(final Bitmap resource, final Transition<? super Bitmap> transition) {
                            bitmapCache.put(url, resource);
                            if (bitmapCache.snapshot().size() == 2)
                                listener.a();
                        }

                        @Override
                        public void onLoadFailed(final Drawable errorDrawable) {
                            listener.onFailed("image download failed: " + url);
                        }
                    });
        } else if (m1.c("com.squareup.picasso.Picasso")) {
            // Picasso answers a null URL with onPrepareLoad alone, so that failure is told here.
            if (url == null) {
                listener.onFailed("image download failed: " + url);
                return;
            }
            Picasso.get()
                    .load(url)
                    .into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            bitmapCache.put(url, bitmap);
                            if (bitmapCache.snapshot().size() == 2)
                                listener.a();
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            listener.onFailed("image download failed: " + url);
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {}
                    });
        }
    }

    public static void b() {
        // After this, cache-only loads on M and below get null and clear their view until the URLs
        // are prefetched again.
        bitmapCache.evictAll();
    }


    private static void loadWithGlide(final ImageView view, final String url, final Drawable placeholder, boolean forceDownload) {
        y.a(false,"NativeUtils","loadWidthGlide: " + url);

        // Above M, or when forced, the image is fetched with the placeholder, and its decoded
        // resource is kept in Glide's disk cache.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M || forceDownload) {
            Glide.with(view.getContext().getApplicationContext())
                    .load(url)
                    .placeholder(placeholder)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(view);
        } else {
            // A URL missing from the cache gives null, which clears the view; the placeholder is
            // not used on this path.
            view.setImageBitmap(bitmapCache.get(url));
        }
    }

    private static void loadWithPicasso(final ImageView view, final String url, final Drawable placeholder, boolean forceDownload) {
        y.a(false, "NativeUtils", "loadWidthPicasso: " + url);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M || forceDownload) {
            RequestCreator creator = Picasso.get()
                    .load(url);
            // Unlike the Glide path, a null placeholder is simply not set.
            if (placeholder != null)
                creator.placeholder(placeholder);
            creator.into(view);
        } else {
            view.setImageBitmap(bitmapCache.get(url));
        }
    }
}
