/*
 * Exercises this package's ad classes under Robolectric. a_2.serve decides what a zone's request
 * gets, b0 objects are built and asked for an ad, and the fields inherited from m0 show the
 * outcome; views and image caching go through c0's static methods. Images load on other threads,
 * so the tests write real PNG files into a temporary folder and poll with idleUntil instead of
 * idling once. One test changes Build.VERSION.SDK_INT and restores it in finally, because the
 * field is static and a changed value would carry into later tests.
 */
package ir.tapsell.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import ir.tapsell.sdk.models.suggestions.NativeBannerAdSuggestion;
import ir.tapsell.sdk.nativeads.views.RateStarView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class NativeBannerTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /** Writes a small PNG of one colour and returns its file URL. */
    public static String pngUrl(File dir, String name, int rgb) throws IOException {
        // The 8x6 default lets a test assert an intrinsic width of 8.
        return pngUrl(dir, name, rgb, 8, 6);
    }

    static String pngUrl(File dir, String name, int rgb, int width, int height) throws IOException {
        // TYPE_INT_RGB has no alpha channel, so the top byte of rgb is ignored.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                image.setRGB(x, y, rgb);
        File file = new File(dir, name + ".png");
        ImageIO.write(image, "png", file);
        return "file://" + file.getAbsolutePath();
    }

    /** Runs the main looper while Glide's threads work, until done or 10 s. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms. On timeout it returns without failing, so the next assertion reports
        // what is missing.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(5))
            ShadowLooper.idleMainLooper();
    }

    @Before
    public void emptyCache() {
        c0.b();
    }

    @Test
    public void requestKeepsTheZonesAdOrLogsTheFailure() {
        NativeBannerAdSuggestion ad = new NativeBannerAdSuggestion("icon", "landscape", "portrait");
        a_2.serve("zone-1", ad);
        b0 store = new b0(app, "zone-1", CacheSize.SMALL, 0);
        store.d((n0) null);
        // The kept model must wrap the very object that was served. One permit on h means one
        // arrival was signalled, j of 1 means one ad is ready, and k of 0 means the request has
        // ended.
        assertSame(ad, store.keptAds.get(0).getAdSuggestion());
        assertEquals(1, store.h.availablePermits());
        assertEquals(1, store.j);
        assertEquals(0, store.k.get());

        b0 empty = new b0(app, "zone-2", CacheSize.SMALL, 0);
        // zone-2 was never served, so a_2.b answers onFailed("no ad for zone zone-2"). That text
        // is expected in a log line tagged RepositoryManager, the tag that m0 passes to y.b.
        empty.d((n0) null);
        assertTrue(empty.keptAds.isEmpty());
        assertEquals(0, empty.k.get());
        assertTrue(ShadowLog.getLogsForTag("RepositoryManager").stream().anyMatch(log -> log.msg.contains("no ad for zone zone-2")));
    }

    @Test
    public void bindsRatingTextAndImageIntoViews() throws Exception {
        RatingBar bar = new RatingBar(app);
        c0.a(bar, 3.5f);
        assertEquals(3.5f, bar.getRating(), 0);
        assertTrue(bar.isIndicator());
        RateStarView stars = new RateStarView(app);
        c0.a(stars, 4f);
        assertEquals(4f, stars.getRate(), 0);
        TextView text = new TextView(app);
        c0.a(text, "x");
        assertEquals("x", text.getText().toString());
        // Null text is expected to empty the view, not to throw.
        c0.a(text, null);
        assertEquals("", text.getText().toString());

        ImageView image = new ImageView(app);
        // Layout params of 8x6 match the PNG, so an intrinsic width of 8 can be asserted.
        image.setLayoutParams(new ViewGroup.LayoutParams(8, 6));
        c0.c(image, pngUrl(folder.getRoot(), "banner", 0x3366cc), null, false);
        idleUntil(() -> image.getDrawable() != null);
        assertEquals(8, image.getDrawable().getIntrinsicWidth());
        ImageView untouched = new ImageView(app);
        // An empty URL is expected to leave the view without a drawable.
        c0.c(untouched, "", null, false);
        assertNull(untouched.getDrawable());
    }

    @Test
    public void cacheTellsTheListenerOnceBothImagesAreInOrOfEachFailure() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        AtomicInteger failures = new AtomicInteger();
        a0 listener = new a0() {
            public void a() {
                calls.incrementAndGet();
            }

            public void onFailed(String errorMsg) {
                failures.incrementAndGet();
            }
        };
        String icon = pngUrl(folder.getRoot(), "icon", 0xcc3333);
        String image = pngUrl(folder.getRoot(), "image", 0x33cc33);
        // Both images go to the same listener, and a() is expected once for the pair. The sleep
        // and the extra idle give a second a() time to arrive, so the check below would catch it.
        c0.a(app, icon, listener);
        c0.a(app, image, listener);
        idleUntil(() -> calls.get() > 0);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertEquals(1, calls.get());

        // After c0.b(), caching the same two URLs again must call a() once more, for a total of 2.
        c0.b();
        c0.a(app, icon, listener);
        c0.a(app, image, listener);
        idleUntil(() -> calls.get() > 1);
        assertEquals(2, calls.get());

        // A missing file and a null URL are each expected to give one onFailed and no extra a().
        c0.a(app, "file://" + folder.getRoot() + "/missing.png", listener);
        c0.a(app, null, listener);
        idleUntil(() -> failures.get() > 1);
        assertEquals(2, failures.get());
        assertEquals(2, calls.get());
    }

    @Test
    public void onApi23TheAdIsReadyOnlyOnceIconAndLandscapeImageAreCachedAndAFailedOneIsLogged() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static and final, so reflection sets it; the original value comes back in
        // finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            String landscape = pngUrl(folder.getRoot(), "landscape", 0x3333cc);
            String portrait = pngUrl(folder.getRoot(), "portrait", 0xcccc33);
            a_2.serve("zone-3", new NativeBannerAdSuggestion(pngUrl(folder.getRoot(), "icon", 0xcc3333), landscape, portrait));
            b0 store = new b0(app, "zone-3", CacheSize.SMALL, 0);
            store.d((n0) null);
            // Right after the request nothing is ready yet; j reaches 1 only later, off this
            // thread.
            assertEquals(0, store.j);
            idleUntil(() -> store.j == 1);
            assertEquals(1, store.j);

            ImageView shown = new ImageView(app);
            c0.c(shown, landscape, null, false);
            // A cached URL is expected to bind a BitmapDrawable with a bitmap. The portrait image
            // was never cached, so its bitmap is null. A drawable of another type would fail the
            // cast instead.
            assertNotNull(((BitmapDrawable) shown.getDrawable()).getBitmap());
            c0.c(shown, portrait, null, false);
            assertNull("the portrait image was not cached", ((BitmapDrawable) shown.getDrawable()).getBitmap());

            // Past 4 MiB the least recently used bitmap leaves the cache.
            String first = pngUrl(folder.getRoot(), "first", 0x339933, 1024, 600);
            // At 4 bytes a pixel, each 1024x600 bitmap takes 2,457,600 bytes, so the two together
            // pass 4 MiB (4,194,304 bytes).
            String second = pngUrl(folder.getRoot(), "second", 0x993399, 1024, 600);
            for (String url : new String[] {first, second}) {
                c0.a(app, url, store);
                // Rebinding until the view shows a bitmap confirms that this URL has reached the
                // cache before the next one is added.
                idleUntil(() -> {
                    c0.c(shown, url, null, false);
                    return ((BitmapDrawable) shown.getDrawable()).getBitmap() != null;
                });
            }
            c0.c(shown, first, null, false);
            assertNull(((BitmapDrawable) shown.getDrawable()).getBitmap());

            // zone-4's icon URL points at no file, so its failure must appear in the
            // RepositoryManager log.
            a_2.serve("zone-4", new NativeBannerAdSuggestion("file:///missing.png", landscape, portrait));
            new b0(app, "zone-4", CacheSize.SMALL, 0).d((n0) null);
            BooleanSupplier failureLogged = () -> ShadowLog.getLogsForTag("RepositoryManager").stream().anyMatch(log -> log.msg.contains("zone zone-4: image download failed"));
            idleUntil(failureLogged);
            assertTrue(failureLogged.getAsBoolean());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
